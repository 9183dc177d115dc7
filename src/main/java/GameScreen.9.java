import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixels;
    private static int imageWidth;
    private static int imageHeight;
    // PNG chunk tags
    private static byte[] paletteChunk = "PLTE".getBytes();
    private static byte[] dataChunk = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] resourceBuffer = new byte[11883];
    private static Font boldFont = Font.getFont(64, 1, 8);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int selectedIndex = -1;
    private static int keyState;
    private static int keyPressed;
    private static int keyRepeat;
    private static int tickCount;
    // time elapsed since the previous frame
    private static int frameTime;
    private static int lastTick;
    private static boolean paused;
    private static boolean loadingDone;
    private static boolean soundEnabled;
    private static String[] texts = new String[183];
    private static boolean[] settings = new boolean[20];
    private static boolean vibrationEnabled;
    private static Graphics graphics;
    private static ByteArrayOutputStream saveOutput;
    private static ByteArrayInputStream saveInput;
    private static boolean repaintNeeded;
    private static boolean clearFullScreen;
    private static int[] scratchValues = new int[5];
    private static int scrollPosition;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int scrollLimit;
    private static int lineHeight;
    private static int lineCount;
    private static int firstLine;
    private static int visibleLines;
    private static int textAreaX;
    private static int textAreaY;
    private static short[] lineStarts = new short[40];
    private static int textAreaWidth;
    private static int textAreaHeight;
    private static int pageCount;
    private static int menuTop;
    private static int menuBottom;
    private static int menuSelection;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int textY;
    private static int textLayout;
    private static int pageIndex;
    // 16 entries per level, indexed by (world * 10 + level) << 4
    private static int[] levelData;
    private static byte levelIndex;
    private static byte worldIndex;
    private static int levelTime;
    private static int progressValue;
    private static int collectedCount;
    private static int streakLength;
    private static int streakStart;
    private static byte[] itemCounts;
    private static int columnWidth;
    private static int animTimer;
    private static int panelX;
    private static int panelY;
    private static int screenMode;
    // 0 = locked, 1 = unlocked
    private static byte[] achievements;
    private static byte selectedCategory;
    private static int iconScroll;
    private static int slideOffset;
    private static int slideTarget;
    private static int slideY;
    private static byte achievementGroup;
    private static byte achievementCursor;
    private static byte loadingTick;
    private static int introTimer;
    private static int introPhase;
    private static int particleCount;
    private static int unlockedAchievement;
    private static int introFrame;
    private static int resultType;
    private static int failCount;
    private static int introCounter;
    private static int introDelay;
    // bit per achievement unlocked since the last result screen
    private static int newAchievementMask;
    private static int panelWidth;
    private static int panelInset;
    private static int panelOffsetX;
    private static int panelHeight;
    private static int panelSprite;
    private static int rightBarFlash;
    private static int leftBarFlash;
    private static int lastRightBarLevel;
    private static int markerStyle;
    private static int displayedRemaining;
    // cursor positions packed as (x << 16) | y
    private static int defaultCursor;
    private static int cursorX;
    private static int cursorY;
    private static int cursorSlot;
    private static int[] cursorSlots;
    private static int[] flashColors;
    private static int transitionOffset;

    private static void openSelectedScreen() {
        setState(3 + selectedCategory);
    }

    private static void openAchievements() {
        achievementCursor = (byte) ((achievementGroup = selectedCategory) * 5);
        screenMode = 51;
        // skip entries that are already unlocked
        while (achievements[achievementCursor] == 1) {
            achievementCursor++;
        }
        showAchievementText();
    }

    private static void showAchievementText() {
        String text;
        int top;
        if (achievementGroup != -1) {
            String header = texts[54];
            byte state = achievements[achievementCursor];
            text = fillPlaceholder(header, new StringBuffer("\u0019").append(state + 40).append(":\n").toString(), 3);
            top = 13;
        } else {
            text = fillPlaceholder(texts[53], "", 3);
            top = 82;
            top += 30;
        }
        // The box height fills down to 24 px above the bottom: top 13 gives 183, top 112 gives 84.
        // Names come from texts[55 + i] and descriptions from texts[81 + i], for 26 entries each.
        openTextBox(3, fillPlaceholder(fillPlaceholder(text, texts[55 + achievementCursor], 1), texts[81 + achievementCursor], 2), 21, top, 134, 220 - top - 24, 5, 6, 15, true);
        // The box is mirrored to the other side so the new text slides in toward the centre.
        slideOffset = -slideOffset;
        slideTarget = 0;
        slideY = boxY;
        scrollTextBox(-1, true);
    }

    private static void drawAchievements() {
        // Offsets are 20.12 fixed point. Once the box has slid past 174 px it is refilled and
        // re-enters from the opposite side (showAchievementText negates the offset and targets 0).
        if (slideOffset >> 12 <= -174 || slideOffset >> 12 >= 174) {
            showAchievementText();
        }
        // Icons sit 61 px apart, and the selected one is centred at x = 88. Cursor 2 gives (88 -
        // 122) << 12, i.e. -34 px.
        int targetScroll = 88 - achievementCursor * 61 << 12;
        // Each frame covers frameTime / 128 of the remaining distance. The clamps below stop an
        // overshoot when frameTime exceeds 128.
        int scrollStep = (targetScroll - iconScroll) * frameTime >> 7;
        iconScroll += scrollStep;
        if (scrollStep < 0 && iconScroll < targetScroll) {
            iconScroll = targetScroll;
        }
        if (scrollStep > 0 && iconScroll > targetScroll) {
            iconScroll = targetScroll;
        }
        int iconX = iconScroll >> 12;
        if (achievementGroup == -1) {
            setBackgroundCenter(88, 82);
            drawBackgroundEffect(16777215, frameTime);
            for (int index = 0; index < 26; index++) {
                // Sprite 128 is drawn for state 0 and 129 for state 1.
                drawSprite(achievements[index] + 128, iconX, 82, 3, 0);
                iconX += 61;
            }
        } else {
            drawBackdrop(3, -1);
        }
        int width = boxWidth;
        int height = boxHeight;
        // Same easing as the icon strip, at frameTime / 48 of the distance per frame, clamped so
        // it never overshoots.
        int slideStep = (slideTarget - slideOffset) * frameTime / 48;
        slideOffset += slideStep;
        if (slideStep < 0 && slideOffset < slideTarget) {
            slideOffset = slideTarget;
        }
        if (slideStep > 0 && slideOffset > slideTarget) {
            slideOffset = slideTarget;
        }
        setTextPosition(26 + (slideOffset >> 12), slideY);
        drawBox(boxX, boxY, width, height, 39, true, 0, 220);
        graphics.setColor(10027008);
        drawText(textLayout, textX, textY, scrollPosition >> 10);
        int top = boxY;
        int bounce = arrowOffset();
        drawSprite(70, 88 + (width >> 1) + bounce, top + (height >> 1), 6, 4);
        drawSprite(70, 88 - (width >> 1) - bounce, top + (height >> 1), 10, 0);
        boolean canGoBack = false;
        if (pageIndex > 0 || scrollPosition > 0) {
            canGoBack = true;
        }
        boolean canGoOn = false;
        if (pageIndex < pageCount - 1) {
            canGoOn = true;
        }
        drawScrollArrows(canGoBack, canGoOn);
    }

    private static boolean handleAchievementKey(int key) {
        if (achievementGroup != -1) {
            // These two keys return true before any cursor movement.
            if (isKey(key, 44) || isKey(key, 131083)) {
                return true;
            }
            int first = achievementGroup * 5;
            int end = first + 5;
            // only locked entries of the group can be selected
            do {
                // Keeps moving until it lands on an entry with state 0 inside the group's five
                // slots.
                achievementCursor = moveCursor(key, achievementCursor, first, end - 1, false);
            } while (achievements[achievementCursor] == 1);
        } else {
            achievementCursor = moveCursor(key, achievementCursor, 0, 25, false);
        }
        if (isKey(key, 131076)) {
            // 720896 is 176 << 12, one full screen width in 20.12 fixed point.
            slideTarget = 720896;
        } else if (isKey(key, 131078)) {
            slideTarget = -720896;
        }
        return false;
    }

    private static void drawLoadingScreen() {
        graphics.setColor(12445173);
        if (clearFullScreen) {
            graphics.fillRect(0, 0, 176, 220);
        } else {
            graphics.fillRect(0, 108, 176, 4);
        }
        if (loadingDone) {
            graphics.setColor(0);
            // The ready text blinks on every other loading tick.
            if ((loadingTick & 1) == 0) {
                drawString(4, texts[17], 88, 110, 17);
            }
            return;
        }
        graphics.setColor(6189690);
        int dotX = 78;
        // Draws 0 to 3 dots, cycling with loadingTick.
        for (int dot = 0; dot < (loadingTick & 3); dot++) {
            graphics.fillRect(dotX, 110, 4, 4);
            dotX += 5;
        }
    }

    private static void resetIntro() {
        introTimer = 0;
        introPhase = 0;
        unlockedAchievement = -1;
        resultType = 0;
        introFrame = 0;
        particleCount = 0;
        failCount = 0;
        introCounter = 0;
        introDelay = 0;
        setBackgroundScale(0);
        setBackgroundCenter(88, 110);
    }

    private static void drawIntroBackground() {
        setBackgroundCenter(88, 82);
        drawBackgroundEffect(16777215, frameTime);
    }

    private static void drawIntroSprite() {
        // One stage per 128 ms once introTimer passes 1024, clamped to 0..5. introTimer 1400 gives
        // 376 >> 7 = 2.
        int stage = introTimer - 1024 >> 7;
        if (stage < 0) {
            stage = 0;
        }
        if (stage > 5) {
            stage = 5;
        }
        // 565248 = 552 * 1024. After 1024 ms the lift stays at 138 px (>> 12), leaving the sprite
        // at y = 82.
        int lift = 565248;
        if (introTimer < 1024) {
            lift = 552 * introTimer;
        }
        if (stage >= 3 && particleCount < 16) {
            // Up to 16 particles are scattered -32..31 px around (88, 110), one per frame.
            spawnParticle(0, (nextRandom() & 0x3f) - 32 + 88, (nextRandom() & 0x3f) - 32 + 110, 1);
            particleCount++;
        }
        int spriteY = 220 - (lift >> 12);
        if (stage > 4) {
            drawSprite(worldIndex + 604, 88, spriteY, 3, 0);
        }
    }

    private static void updateIntro() {
        introTimer += frameTime;
        if (introTimer > 2000) {
            transitionOffset = 720896;
            showMessage(0, 2, texts[169], -1, 0, 55);
            return;
        }
        // The scale ramps linearly to 20480 (20 * 1024) over the first 1024 ms.
        int scale = 20480;
        if (introTimer < 1024) {
            scale = 20 * introTimer;
        }
        setBackgroundCenter(88, 110);
        setBackgroundScale(scale);
    }

    private static void unlockAchievement() {
        if (unlockedAchievement >= 0 && achievements[unlockedAchievement] == 0) {
            achievements[unlockedAchievement] = 1;
            // One bit per achievement index; 26 indexes fit in an int.
            newAchievementMask |= 1 << unlockedAchievement;
            playSound(9, -1);
        }
    }

    private static int countLocked(int group) {
        int locked = 5;
        int first = group * 5;
        for (int index = first; index < first + 5; index++) {
            if (achievements[index] == 1) {
                locked--;
            }
        }
        return locked;
    }

    private static void checkWinAchievements() {
        // This runs at most once per result. unlockedAchievement stays set until resetIntro puts
        // it back to -1.
        if (unlockedAchievement != -1) {
            return;
        }
        unlockedAchievement = -1;
        resultType = 1;
        // Each world case stops at the first match, so a single result picks at most one
        // achievement.
        switch (worldIndex) {
            case 0:
                if (achievements[0] == 0) {
                    unlockedAchievement = 0;
                    resultType = 2;
                    break;
                }
                if (achievements[4] == 0 && bestLevel(0) == 9) {
                    unlockedAchievement = 4;
                    break;
                }
                if (achievements[3] == 0 && levelIndex == 9 && streakLength == 10 && streakStart == 0) {
                    unlockedAchievement = 3;
                }
                break;
            case 1:
                if (achievements[9] == 0 && bestLevel(1) == 9) {
                    unlockedAchievement = 9;
                    break;
                }
                if (achievements[8] == 0 && bestLevel(1) == 9 && streakLength == 9 && streakStart == 0) {
                    unlockedAchievement = 8;
                }
                break;
            case 2:
                if (achievements[10] == 0) {
                    if (levelTime < 65000) {
                        unlockedAchievement = 10;
                    }
                    break;
                }
                if (achievements[14] == 0 && bestLevel(2) == 9) {
                    unlockedAchievement = 14;
                    break;
                }
                if (achievements[13] == 0 && bestLevel(2) == 9 && streakLength == 9 && streakStart == 20) {
                    unlockedAchievement = 13;
                }
                break;
            case 3:
                if (achievements[19] == 0 && bestLevel(3) == 9) {
                    unlockedAchievement = 19;
                }
                break;
            case 4:
                {
                    if (achievements[24] == 0 && bestLevel(4) == 9) {
                        unlockedAchievement = 24;
                        break;
                    }
                    if (achievements[23] == 0 && levelIndex - streakStart == 4 && streakLength == 5) {
                        unlockedAchievement = 23;
                        break;
                    }
                    if (achievements[21] == 0 && levelTime < 35000) {
                        unlockedAchievement = 21;
                    }
                    break;
                }
            default:
                break;
        }
        // The 25 group entries must all be unlocked. The entry picked above is still locked at
        // this point, so entry 25 can only come on a later result.
        if (achievements[25] == 0) {
            int locked = 0;
            for (int group = 0; group < 5; group++) {
                locked += countLocked(group);
            }
            if (locked == 0) {
                unlockedAchievement = 25;
            }
        }
        // With nothing new this time, the result screen is shown, followed by one message per
        // achievement collected in newAchievementMask. Only the last message gets style 3. The
        // mask is then emptied.
        if (unlockedAchievement == -1) {
            int newCount = 0;
            for (int index = 0; index < 26; index++) {
                if ((newAchievementMask & 1 << index) != 0) {
                    newCount++;
                }
            }
            int style = 3;
            if (newAchievementMask != 0) {
                style = 1;
            }
            showMessage(2, style, buildResultText(isNewRecord(), true), -1, 0, 0);
            int shown = 0;
            for (int index = 0; index < 26; index++) {
                if ((newAchievementMask & 1 << index) != 0) {
                    shown++;
                    String message = fillPlaceholder(fillPlaceholder(texts[52], texts[index + 55], 1), texts[index + 81], 2);
                    int messageStyle;
                    if (shown == newCount) {
                        messageStyle = 3;
                    } else {
                        messageStyle = 1;
                    }
                    showMessage(0, messageStyle, message, -1, 0, 0);
                }
            }
            newAchievementMask = 0;
            return;
        }
        unlockAchievement();
    }

    private static void checkLossAchievements() {
        if (unlockedAchievement != -1) {
            return;
        }
        unlockedAchievement = -1;
        resultType = 0;
        failCount++;
        if (worldIndex == 1 && failCount >= 4 && achievements[6] == 0) {
            unlockedAchievement = 6;
        }
        // worldIndex differs between the two checks, so at most one of them can apply.
        if (worldIndex == 4 && failCount >= 2 && achievements[22] == 0) {
            unlockedAchievement = 22;
        }
        unlockAchievement();
    }

    private static void drawLevelPanel(int x, int y) {
        // levelData holds 16 ints per level at base (world * 10 + level) << 4; world 1, level 3
        // gives base 208. The code reads offset 0 as the goal type, 1 as the icon, 2 as the
        // target, 3 as the timed flag, 4 as the time limit in ms, and 10 as the goal row (negative
        // means none).
        int goalRow = levelData[10 + (worldIndex * 10 + levelIndex << 4)];
        if (goalRow >= 0) {
            int frame = 1;
            if (markerStyle == 1) {
                frame = 1 + (animTimer >> 7 & 1);
            }
            drawGoalRow(goalRow, x, y, frame);
        }
        if (levelData[worldIndex * 10 + levelIndex << 4] == 1) {
            drawGoalRow(levelData[2 + (worldIndex * 10 + levelIndex << 4)], x, y, 0);
        }
        int width = panelWidth;
        int height = panelHeight;
        int left = x + panelOffsetX;
        int drawX = left;
        int top = y;
        // The panel is at least 120 px wide, and narrower content is centred inside that width.
        if (width < 120) {
            drawX = left - (120 - width >> 1);
            width = 120;
        }
        top -= 74;
        drawSprite(panelSprite, drawX, top, 20, 0);
        drawSprite(panelSprite + 1, drawX, y + height, 20, 0);
        int span = width - 34 + 24;
        // The middle piece is 93 px wide, and each side gets half of the rest. A width of 120
        // gives span 110 and half 9.
        int half = span - 93 + 1 >> 1;
        drawX += 17;
        // tile the top and bottom edges from both sides towards the middle piece
        for (int offset = 0; offset < half; offset += 12) {
            setClip(drawX, 0, half, 220);
            drawSprite(panelSprite + 3, drawX + offset, top, 20, 0);
            drawSprite(panelSprite + 5, drawX + offset, y + height, 20, 0);
            // The right-hand edges are clipped past the middle piece so tiles from both sides
            // never overlap it.
            setClip(drawX + half + 93, 0, half + 1, 220);
            drawSprite(panelSprite + 3, drawX + span - offset, top, 24, 0);
            drawSprite(panelSprite + 5, drawX + span - offset, y + height, 24, 0);
        }
        setClip(0, 0, 176, 220);
        drawSprite(panelSprite + 2, drawX + half, top, 20, 0);
        drawSprite(panelSprite + 4, drawX + half, y + height, 20, 0);
        int titleY = top - 7 + 60;
        int rightX = drawX + span;
        drawSprite(panelSprite, rightX, top, 20, 4);
        drawSprite(panelSprite + 1, rightX, y + height, 20, 4);
        int fullWidth = panelWidth;
        top += 74;
        int barX = left + (columnWidth >> 1);
        setClip(0, y, 176, height);
        drawSprite(panelSprite + 8, barX, top, 20, 0);
        drawSprite(panelSprite + 8, barX + fullWidth + 12 - columnWidth, top, 20, 4);
        for (int offset = 16; offset < height - 16; offset += 16) {
            drawSprite(panelSprite + 6, barX, top + offset, 20, 0);
            drawSprite(panelSprite + 6, barX + fullWidth + 12 - columnWidth, top + offset, 20, 4);
        }
        drawSprite(panelSprite + 8, barX, top + height, 36, 5);
        drawSprite(panelSprite + 8, barX + fullWidth + 12 - columnWidth, top + height, 36, 2);
        setClip(0, 0, 176, 220);
        drawSprite(71 + worldIndex, 88, titleY, 33, 0);
        drawSprite(panelSprite + 7, 88, titleY, 33, 0);
        height -= 18;
        top += 10;
        int barTop = top;
        barX += 5;
        int barHeight = height;
        int goal = 1;
        int scaledHeight = barHeight << 12;
        int current = 0;
        int rightFill;
        measure: {
            // Goal type 3 jumps out of the block with an empty right bar, skipping the clamp and
            // the division by goal.
            switch (levelData[worldIndex * 10 + levelIndex << 4]) {
                case 0:
                    current = collectedCount;
                    goal = levelData[2 + (worldIndex * 10 + levelIndex << 4)];
                    break;
                case 2:
                    current = progressValue >> 5;
                    // Both value and target are shifted by 5, so their ratio, and hence the fill,
                    // is unchanged.
                    goal = levelData[2 + (worldIndex * 10 + levelIndex << 4)] >> 5;
                    break;
                case 3:
                    rightFill = 0;
                    break measure;
                case 4:
                    current = currentGoalValue();
                    goal = levelData[2 + (worldIndex * 10 + levelIndex << 4)];
                    break;
                case 5:
                    current = levelTime >> 8;
                    goal = levelData[4 + (worldIndex * 10 + levelIndex << 4)] >> 8;
                    break;
                default:
                    break;
            }
            if (current > goal) {
                current = goal;
            }
            // This is 12-bit fixed point. With current 5, goal 20 and barHeight 80: 5 * 327680 /
            // 20 = 81920, and >> 12 gives 20 px. Clamping current first keeps the bar at or under
            // full height.
            rightFill = current * scaledHeight / goal >> 12;
        }
        int fullScaled = height << 12;
        int leftFill;
        if (levelData[3 + (worldIndex * 10 + levelIndex << 4)] != 1) {
            leftFill = 0;
        } else {
            int elapsed = levelTime >> 8;
            int limit = levelData[4 + (worldIndex * 10 + levelIndex << 4)] >> 8;
            if (elapsed > limit) {
                elapsed = limit;
            }
            // The bar starts full and drains linearly to 0 as levelTime reaches the limit; elapsed
            // is clamped so it never goes negative.
            leftFill = fullScaled - elapsed * fullScaled / limit >> 12;
        }
        // flash a bar when its level changes or once its flash interval runs out
        if (rightFill >> 3 != lastRightBarLevel >> 3) {
            lastRightBarLevel = rightFill;
            rightBarFlash = 255;
        }
        int rightRate = -99999;
        if (rightFill != 0) {
            // The flash interval grows as the bar shrinks. With height 64 and fill 16, the rate is
            // 32768 / 16 = 2048 and the bar re-flashes once rightBarFlash drops below -(2048 *
            // 2048 >> 9) = -8192. A full bar gives a rate of 512, so it re-flashes below -512.
            rightRate = (height << 9) / rightFill;
        }
        if (rightBarFlash < -(rightRate * rightRate >> 9)) {
            rightBarFlash = 255;
        }
        int leftRate = -99999;
        if (leftFill < height - (height >> 3)) {
            // The left (time) bar re-flashes faster as less time remains, because the rate divides
            // by the emptied height. It is only armed once more than an eighth of the bar has
            // drained.
            leftRate = (height << 9) / (height - leftFill);
        }
        if (leftBarFlash < -(leftRate * leftRate >> 9)) {
            leftBarFlash = 255;
        }
        int leftTop = top + (height - leftFill);
        if (leftBarFlash > 0) {
            // A flash starts at 255, and 255 >> 6 = 3, so flashColors is read at indexes 0..3 and
            // fades as frameTime is subtracted.
            int shade = leftBarFlash >> 6;
            graphics.setColor(flashColors[shade]);
            graphics.fillRect(barX, leftTop, 2, leftFill);
        } else {
            graphics.setColor(flashColors[0]);
            graphics.fillRect(barX, leftTop, 2, leftFill);
        }
        int rightTop = barTop + (height - rightFill);
        int rightBarX = barX + fullWidth + 12 - columnWidth;
        if (rightBarFlash > 0) {
            int shade = rightBarFlash >> 6;
            graphics.setColor(flashColors[shade]);
            graphics.fillRect(rightBarX, rightTop, 2, rightFill);
        } else {
            graphics.setColor(flashColors[0]);
            graphics.fillRect(rightBarX, rightTop, 2, rightFill);
        }
        rightBarFlash -= frameTime;
        leftBarFlash -= frameTime;
        if (levelData[3 + (worldIndex * 10 + levelIndex << 4)] == 1) {
            drawSprite(59, barX - 5, barTop - 12, 20, 0);
        }
        int icon = goalIcon(levelData[worldIndex * 10 + levelIndex << 4], worldIndex * 10 + levelIndex);
        if (icon != -1) {
            drawSprite(icon, barX - 6 + fullWidth + 12 - columnWidth, barTop - 12, 20, 0);
        }
    }

    private static void drawGoalRow(int row, int x, int y, int frame) {
        y -= 6;
        // Rows are 12 px apart. Row 0 lands at y - 6 + 12 - 3 = y + 3.
        int rowY = (row + 1) * 12 + y;
        rowY -= 3;
        // The row covers 7 columns and is tiled with 20 px sprites, clipped to that width.
        int rowWidth = columnWidth * 7;
        setClip(x, 0, rowWidth, 220);
        for (int tileX = x; tileX < x + rowWidth; tileX += 20) {
            drawSprite(frame + 612, tileX, rowY, 20, 0);
        }
        setClip(0, 0, 176, 220);
    }

    private static void drawGoalLabel(int icon, String label) {
        int labelY = panelY - 10;
        int labelX = panelX + panelOffsetX + panelInset - 5;
        drawSprite(icon, labelX, labelY, 24, 0);
        labelX -= 14;
        graphics.setColor(16777215);
        drawString(5, label, labelX, labelY, 24);
    }

    private static void drawTimeLeft() {
        // Values are in ms, so this is whole seconds left.
        int seconds = (levelData[4 + (worldIndex * 10 + levelIndex << 4)] - levelTime) / 1000;
        // blink during the last seconds
        if (seconds <= 5 && (tickCount >> 8 & 1) != 0) {
            return;
        }
        int labelY = panelY - 10;
        int labelX = panelX + panelOffsetX + panelInset - 5;
        drawSprite(59, labelX, labelY + 2, 24, 0);
        labelX -= 14;
        graphics.setColor(16777215);
        drawString(5, formatNumber(seconds), labelX, labelY, 24);
    }

    private static void drawGoalStatus() {
        switch (levelData[worldIndex * 10 + levelIndex << 4]) {
            case 0:
                {
                    int remaining = levelData[2 + (worldIndex * 10 + levelIndex << 4)] - collectedCount;
                    if (remaining < 0) {
                        remaining = 0;
                    }
                    // displayedRemaining is 8-bit fixed point and eases toward the real count.
                    displayedRemaining = approach(remaining << 8, displayedRemaining);
                    int icon = levelData[1 + (worldIndex * 10 + levelIndex << 4)];
                    // Icon 999 is drawn with icon 0.
                    if (icon == 999) {
                        icon = 0;
                    }
                    drawGoalLabel(icon + 47, new StringBuffer().append(displayedRemaining >> 8).toString());
                    return;
                }
            case 2:
                {
                    int target = levelData[2 + (worldIndex * 10 + levelIndex << 4)];
                    drawGoalLabel(60, appendUnit(new StringBuffer().append(target).toString(), texts[34]));
                    return;
                }
            case 3:
                {
                    int remaining = itemCounts[levelData[1 + (worldIndex * 10 + levelIndex << 4)]] - levelData[2 + (worldIndex * 10 + levelIndex << 4)];
                    if (remaining < 0) {
                        remaining = 0;
                    }
                    displayedRemaining = approach(remaining << 8, displayedRemaining);
                    int icon = levelData[1 + (worldIndex * 10 + levelIndex << 4)];
                    if (icon == 999) {
                        icon = 0;
                    }
                    drawGoalLabel(icon + 47, new StringBuffer().append(displayedRemaining >> 8).toString());
                    return;
                }
            case 4:
            // break and return have the same effect here.
            case 6:
                drawTimeLeft();
                break;
            case 5:
                drawTimeLeft();
                return;
            default:
                break;
        }
    }

    private static void selectCursorSlot(int slot) {
        // Slot 7 means exit, and slot 6 means the default cursor position.
        if (slot == 7) {
            selectExit();
            return;
        }
        if (slot == 6) {
            cursorX = defaultCursor >> 16;
            // x is in the high 16 bits and y in the low 16 bits.
            cursorY = defaultCursor & 0xFFFF;
            return;
        }
        int direction = 1;
        // Picking the slot just below the current one searches downward.
        if (slot + 1 == cursorSlot) {
            direction = -1;
        }
        cursorSlot = slot;
        int packed = cursorSlots[cursorSlot];
        cursorX = packed >> 16;
        cursorY = packed & 0xFFFF;
        int tries = 0;
        // skip empty slots (-1), falling back to the default position
        do {
            if (packed != -1) {
                return;
            }
            cursorSlot += direction;
            if (cursorSlot >= 5) {
                cursorSlot = 0;
            }
            if (cursorSlot < 0) {
                cursorSlot = 5;
            }
            packed = cursorSlots[cursorSlot];
            cursorX = packed >> 16;
            cursorY = packed & 0xFFFF;
        } while (++tries < 2);
        selectCursorSlot(6);
    }
}
