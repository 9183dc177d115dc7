import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * levelTable holds 16 ints per level and 10 levels per world, indexed as (world*10+level)<<4. The
 * offsets read here are 0 goal type, 1 mode group or headerBytes index, 2 goal target, 3 limit
 * type, 4 limit value, 5 flag bits, 10 boundary row and 14 icon switch.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] palette;
    private static int bgR;
    private static int bgG;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static int animTimer;
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static int clipY;
    private static int clipWidth;
    private static int dialogX;
    private static int frameDelta;
    private static boolean inSeq;
    private static int startTime;
    private static byte[] optionBytes;
    private static byte[] bufferCache;
    private static int[] colorPalette;
    private static boolean animating;

    /* ─── Localized string table ─── */
    private static String[] textTable = new String[183];

    private static boolean flagsVisible;
    private static Graphics graphics;
    private static boolean paintPending = false;
    private static boolean backBufferDirty;
    private static ByteArrayOutputStream pngBuffer;
    private static DataOutputStream outputStream;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream loadReader;
    private static int[] hudPositions = new int[5];
    private static int[] laneTargets = new int[5];
    private static int bestScore;
    private static int cameraY;
    private static int comboCount;
    private static int maxCombo;
    private static int cashTotal;
    private static int lastLevel;
    private static int scrollSpeed;
    private static int bonusCount;
    private static int columnCount;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int anchorX;
    private static int anchorY;
    private static int boxFont;
    private static int envelope;
    private static int[] levelTable;
    private static int frameMode;
    private static int framePointer;
    private static short[] sineTable;
    private static byte levelIndex;
    private static byte worldIndex;
    private static byte currentSlot;
    private static byte[] keyState;
    private static int elapsedTime;
    private static int currentCount;
    private static int scoreTotal;
    private static int bestCount;
    private static int flashTimer;
    private static int comboStreak;
    private static int[] cellGrid;
    private static byte[] headerBytes;
    private static int[] columnColors;
    private static int wavePhase;
    private static int waveAmplitude;
    private static int roundOver;
    private static int pauseCounter;
    private static int messageTimer;
    private static int pendingMessage;
    private static int[] slotCounts;
    private static byte[] achievementFlags;
    private static int achievementBits;
    private static int fadeLevel;
    private static int busyTimer;
    private static byte activeColumn;
    private static int columnScroll;
    private static int hasBack;
    private static int backOffset;
    private static boolean isLoading;
    private static boolean cheatEnabled;
    private static int baseScore;
    private static byte detailIndex;
    private static int detailScroll;
    private static int animState;

    /**
     * Fills placeholders 1 to 7 in order: world name, level number, goal text, suffix, goal-type
     * label, flag-2 note and limit text. Every placeholder is always filled, with "" when unused.
     */
    private static String buildItemText(String suffix) {
        String s = replacePlaceholder(textTable[149], textTable[35 + worldIndex], 1);
        String s2 = replacePlaceholder(s, (levelIndex + 1) + "", 2);
        String s3;
        // Here `<<` binds looser than `+`, so world 2, level 3 gives 23<<4 = 368.
        int goalType = levelTable[worldIndex * 10 + levelIndex << 4];
        int modeGroup;
        // Group 999 with goal type 0 selects goal text 150. 999 is then mapped to 0 below, so
        // placeholder 2 still gets text 161.
        if ((modeGroup = levelTable[1 + (worldIndex * 10 + levelIndex << 4)]) == 999 && goalType == 0) {
            s3 = replacePlaceholder(textTable[150], levelTable[2 + (worldIndex * 10 + levelIndex << 4)] + "", 1);
        } else {
            s3 = replacePlaceholder(textTable[goalType + 151], levelTable[2 + (worldIndex * 10 + levelIndex << 4)] + "", 1);
        }
        if (modeGroup != 0) {
            if (modeGroup == 999) {
                modeGroup = 0;
            }
            // Groups above 14 have no text and leave placeholder 2 unfilled.
            if (modeGroup <= 14) {
                s3 = replacePlaceholder(s3, textTable[modeGroup + 161], 2);
            }
        }
        String s4 = replacePlaceholder(s2, s3, 3);
        String s5 = replacePlaceholder(s4, suffix, 4);

        String typeName = "";
        switch (levelTable[worldIndex * 10 + levelIndex << 4]) {
            case 2:
                typeName = textTable[143];
                break;
            case 3:
                typeName = textTable[142];
                break;
            default:
                typeName = "";
                break;
        }

        String s6 = replacePlaceholder(s5, typeName, 5);

        if ((levelTable[5 + (worldIndex * 10 + levelIndex << 4)] & 2) != 0) {
            s6 = replacePlaceholder(s6, textTable[144], 6);
        } else {
            s6 = replacePlaceholder(s6, "", 6);
        }

        String endString = null;
        switch (levelTable[3 + (worldIndex * 10 + levelIndex << 4)]) {
            case 1:
                // Limit type 1 stores milliseconds and is shown in seconds, so 90000 becomes
                // formatTime(90).
                endString = replacePlaceholder(textTable[158], formatTime(levelTable[4 + (worldIndex * 10 + levelIndex << 4)] / 1000), 1);
                break;
            case 2:
                endString = replacePlaceholder(textTable[159], levelTable[4 + (worldIndex * 10 + levelIndex << 4)] + "", 1);
                break;
            default:
                endString = "";
                break;
        }

        return replacePlaceholder(s6, endString, 7);
    }

    /**
     * Counts nonzero headerBytes entries 1 to 13. Entry 0 is never counted.
     */
    private static int countOwned() {
        int ac = 0;
        for (int i = 1; i < 14; i++) {
            if (headerBytes[i] != 0) {
                ac++;
            }
        }
        return ac;
    }

    /**
     * Enters state 0 and returns true when the level's goal is met. Goal types not listed, such as
     * 5, never succeed here.
     */
    private static boolean checkLevelGoal(boolean currentPolicy) {
        switch (levelTable[worldIndex * 10 + levelIndex << 4]) {
            case 0:
                if (bestCount >= levelTable[2 + (worldIndex * 10 + levelIndex << 4)]) {
                    setState(0);
                    return true;
                }
                break;
            case 1:
                // Rows 0 through the target row, inclusive, must have an empty low nibble. Odd
                // rows have only three cells, so column 3 is skipped there.
                for (int y = 0; y <= levelTable[2 + (worldIndex * 10 + levelIndex << 4)]; y++) {
                    for (int x = 0; x < 4; x++) {
                        if ((x == 3 && (y & 1) == 1) || (cellGrid[(y << 2) + x] & 0x0f) == 0) {
                            continue;
                        }
                        return false;
                    }
                }
                setState(0);
                return true;
            case 2:
                // The score goal only counts when currentPolicy is true. updateStage passes true
                // once the time limit has passed.
                if (scoreTotal >= levelTable[2 + (worldIndex * 10 + levelIndex << 4)] && currentPolicy) {
                    setState(0);
                    return true;
                }
                break;
            case 3:
                // Offset 1 chooses which headerBytes entry is compared with the target.
                if (headerBytes[levelTable[1 + (worldIndex * 10 + levelIndex << 4)]] <= levelTable[2 + (worldIndex * 10 + levelIndex << 4)]) {
                    setState(0);
                    return true;
                }
                break;
            case 4:
                int ownedCount;
                if ((ownedCount = countOwned()) <= levelTable[2 + (worldIndex * 10 + levelIndex << 4)]) {
                    setState(0);
                    return true;
                }
                break;
            case 6:
                boolean foundBad = false;
                // Checks cells 60 to 62, the first three cells of row 15.
                for (int i = 0; i < 4; i++) {
                    if (i == 3) {
                        continue;
                    }
                    if ((cellGrid[i + 60] & 0x0f) == 10) {
                        foundBad = true;
                        break;
                    }
                }
                if (foundBad) {
                    setState(0);
                }
                return foundBad;
        }
        return false;
    }

    /**
     * Once roundOver is set, state 1 is entered only after comboStreak reaches 0.
     */
    private static void updateStage() {
        if (roundOver != 0) {
            if (comboStreak == 0) {
                setState(1);
            }
            return;
        }
        switch (levelTable[3 + (worldIndex * 10 + levelIndex << 4)]) {
            case 1:
                if (elapsedTime > levelTable[4 + (worldIndex * 10 + levelIndex << 4)]) {
                    // Goal 5 is won by outlasting the limit. Goal 2 gets a final score check, and
                    // any other goal ends the round.
                    if (levelTable[worldIndex * 10 + levelIndex << 4] == 5) {
                        setState(0);
                    } else if (levelTable[worldIndex * 10 + levelIndex << 4] == 2
                            && checkLevelGoal(true)) {
                        return;
                    } else {
                        roundOver = 1;
                    }
                }
                break;
            case 2:
                // Limit type 2 ends the round once flashTimer reaches the limit value.
                if (flashTimer >= levelTable[4 + (worldIndex * 10 + levelIndex << 4)]) {
                    roundOver = 1;
                }
                break;
        }
        int boundary;
        // Flag bit 8 or a negative boundary row disables the overflow check.
        if ((levelTable[5 + (worldIndex * 10 + levelIndex << 4)] & 8) == 0
                && (boundary = levelTable[10 + (worldIndex * 10 + levelIndex << 4)]) >= 0) {
            // pauseCounter packs one 8-bit counter per column
            for (int i = 0; i < 4; i++) {
                int shift2 = i << 3;
                int v = pauseCounter >> shift2 & 0xff;
                // `<<` binds tighter than `^`, so this clears only this column's byte. For column
                // 1 the mask is 0xFFFF00FF.
                int mask = 0xffffffff ^ 0xff << shift2;
                if ((cellGrid[(boundary << 2) + i] & 0x0f) != 0) {
                    // A boundary cell that stays filled for more than 3 consecutive calls triggers
                    // state 2. The break skips storing that column's byte.
                    if (++v > 3) {
                        setState(2);
                        break;
                    }
                } else {
                    v = 0;
                }
                pauseCounter = (pauseCounter &= mask) | v << shift2;
            }
            animState = 0;
            for (int j = 0; j < 4; j++) {
                // animState marks a filled cell in the row just below the boundary.
                if ((cellGrid[(boundary + 1 << 2) + j] & 0x0f) != 0) {
                    animState = 1;
                    return;
                }
            }
        }
    }

    private static void tickMessage() {
        // messageTimer counts down by frameDelta, and the queued text is shown only after it runs
        // out.
        if ((messageTimer -= frameDelta) > 0) {
            return;
        }
        if (pendingMessage != 0) {
            addMenuItem(0, 1, textTable[pendingMessage], -1, 0, 0);
            pendingMessage = 0;
        }
    }

    /**
     * Each notice is shown at most once, gated by bits 7 to 10 of achievementBits. Any index other
     * than 11 to 13 maps to text 139.
     */
    private static void queueNotice(int messageIndex) {
        if (messageIndex == 12) {
            if ((achievementBits & 0b10000000) == 0) {
                messageTimer = 1000;
                pendingMessage = 136;
                achievementBits |= 0b10000000;
            }
            return;
        }
        if (messageIndex == 13) {
            if ((achievementBits & 0b1000000000) == 0) {
                messageTimer = 1000;
                pendingMessage = 138;
                achievementBits |= 0b1000000000;
            }
            return;
        }
        if (messageIndex == 11) {
            if ((achievementBits & 0b100000000) == 0) {
                messageTimer = 1000;
                pendingMessage = 137;
                achievementBits |= 0b100000000;
            }
            return;
        }
        if ((achievementBits & 0b10000000000) == 0) {
            messageTimer = 1000;
            pendingMessage = 139;
            achievementBits |= 0b10000000000;
        }
    }

    private static void resetProgress() {
        achievementBits = 0;
        // The 50 slots are 5 columns of 10 levels each, matching countFilledSlots and saveState.
        for (int i = 0; i < 50; i++) {
            slotCounts[i] = 0;
        }
        for (int j = 0; j < 26; j++) {
            achievementFlags[j] = 0;
        }
        resetProgressState();
    }

     /**
      * Entries visibleSlot*10 through visibleSlot*10+9 belong to one column.
      */
     private static int countFilledSlots(int visibleSlot) {
        int ii = visibleSlot * 10;
        int cc;
        int k = cc = 0;
        for (; k < 10; k++) {
            if (slotCounts[ii + k] > 0) {
                cc++;
            }
        }
        return cc;
    }

    private static int sumSlotCounts(int visibleSlot) {
        int ii = visibleSlot * 10;
        int total;
        int k = total = 0;
        for (; k < 10; k++) {
            total += slotCounts[ii + k];
        }
        return total;
    }

    /**
     * The record layout in order is world, level and slot bytes, then 5 keyState bytes, 50 ints,
     * 26 flag bytes and one int, for 238 bytes. loadState reads in the same order, so both must
     * change together.
     */
    private static boolean saveState() {
        try {
            pngBuffer = new ByteArrayOutputStream();
            outputStream = new DataOutputStream(pngBuffer);
            outputStream.writeByte(worldIndex);
            outputStream.writeByte(levelIndex);
            outputStream.writeByte(currentSlot);
            for (int i = 0; i < 5; i++) {
                outputStream.writeByte(keyState[i]);
            }
            for (int i2 = 0; i2 < 50; i2++) {
                outputStream.writeInt(slotCounts[i2]);
            }
            for (int i3 = 0; i3 < 26; i3++) {
                outputStream.writeByte(achievementFlags[i3]);
            }
            outputStream.writeInt(achievementBits);
        } catch (Exception ignored) {
        }
        byte[] bytes = pngBuffer.toByteArray();
        pngBuffer = null;
        outputStream = null;
        saveRecord("s", bytes);
        // optionBytes[2] marks that a save record exists, and loadState checks it first.
        optionBytes[2] = 1;
        saveOptions();
        return true;
    }

    private static boolean loadState() {
        if (optionBytes[2] == 0) {
            return false;
        }
        byte[] bytes;
        if ((bytes = loadRecord("s")) == null) {
            return false;
        }
        boolean ok = false;
        try {
            loadBuffer = new ByteArrayInputStream(bytes);
            loadReader = new DataInputStream(loadBuffer);
            worldIndex = loadReader.readByte();
            levelIndex = loadReader.readByte();
            currentSlot = loadReader.readByte();
            for (int i = 0; i < 5; i++) {
                keyState[i] = loadReader.readByte();
            }
            for (int i2 = 0; i2 < 50; i2++) {
                slotCounts[i2] = loadReader.readInt();
            }
            for (int i3 = 0; i3 < 26; i3++) {
                achievementFlags[i3] = loadReader.readByte();
            }
            achievementBits = loadReader.readInt();
            loadBuffer = null;
            loadReader = null;
            ok = true;
        } catch (Exception ignored) {
        }
        // A record that fails to read resets progress and clears the save flag rather than keeping
        // partly read values.
        if (!ok) {
            discardSave();
        }
        return true;
    }

     private static void discardSave() {
        resetProgress();
        optionBytes[2] = 0;
    }

    private static void setPhase(int phase) {
        busyTimer = phase;
        if (phase == 2) {
            // 901120 is 220<<12. Positions here are 12-bit fixed point, and the fade starts a full
            // 220-pixel screen height away.
            fadeLevel = 901120;
        }
    }

    private static int lookupShade() {
        int s;
        // The table has 512 entries. Both factors are shifted right by 6 before multiplying so the
        // product fits in an int, which scales the result by 2^-24 overall.
        return (s = ((sineTable[wavePhase >> 1 & 0x1FF] >> 6) * (waveAmplitude >> 6)) >> 12);
    }

    private static int phaseExpired() {
        // Each call moves fadeLevel by frameDelta*2816, about 0.69 px per frameDelta unit. For
        // example, frameDelta 40 covers 220 px in 8 calls. Phase 2 stops at 0 and clears
        // busyTimer, while phase 1 runs on to -220 px and then keeps returning 1.
        if (busyTimer == 2 && (fadeLevel -= (frameDelta << 8) * 11) < 0) {
            fadeLevel = 0;
            busyTimer = 0;
            return 0;
        } else if (busyTimer == 1 && (fadeLevel -= (frameDelta << 8) * 11) < -901120) {
            return 1;
        }
        return 0;
    }

    private static byte clampAdd(byte v, int minV, int maxV, int add) {
        byte r;
        // The sum is narrowed to a byte before comparing, so v+add must stay within -128..127.
        if ((r = (byte) (v + add)) > maxV) {
            r = (byte) maxV;
        } else if (r < minV) {
            r = (byte) minV;
        }
        return r;
    }

    private static byte stepValue(int key, byte v, int min, int max, boolean saturate) {
        int d;
        // The first key code steps down and the second steps up. Any other key returns v
        // unchanged.
        if (matchesKey(key, 131076)) {
            d = -1;
        } else {
            if (!matchesKey(key, 131078)) {
                return v;
            }
            d = 1;
        }
        if (saturate) {
            return clampAdd(v, min, max, d);
        }

        // wrap around instead of clamping
        byte r;
        if ((r = (byte) (v + d)) < min) {
            r = (byte) max;
        } else if (r > max) {
            r = (byte) min;
        }
        return r;
    }

    private static int approachValue(int target, int current) {
        int step;
        // The step is never above -1, so the value only falls, and a current below target snaps to
        // target. For example, target 0, current 1000 and frameDelta 64 give a step of -250 and a
        // result of 750.
        if ((step = (target - current) * frameDelta >> 8) >= -1) {
            step = -1;
        }
        if ((current += step) < target) {
            current = target;
        }
        return current;
    }

    private static void updateCards() {
        int fade;
        // When the slide-out finishes, the chosen column becomes the world and play starts at
        // level 0.
        if ((fade = phaseExpired()) == 1) {
            levelIndex = 0;
            worldIndex = activeColumn;
            pushMenu(13);
            return;
        }
        // In back mode the selection moves one column left every 700 units of backOffset. At
        // column 0 it opens the loading page instead.
        if (hasBack == 1 && (backOffset += frameDelta) > 700) {
            if (activeColumn - 1 < 0) {
                hasBack = 0;
                isLoading = true;
                setupPageView(3, textTable[32], 21, 22, 134, 176, 5, 6, 15, true);
                setPendingScroll(-1, true);
                cheatEnabled = true;
            } else {
                changeSelection(activeColumn, activeColumn - 1, -1);
                backOffset = 0;
            }
        }
        int y = getContentTop() - (getFontHeight(4) >> 1) + (fadeLevel >> 12);
        int fh = getFontHeight(3);
        // Cards are 139 px apart. This target puts the selected card's left edge at x 29, which
        // centres its 118-px width on the 176-px screen.
        int menuScroll = -(activeColumn * 139 - 27 - 2) << 12;
        // Eases by the difference times frameDelta/128 per frame. The two clamps prevent overshoot
        // when frameDelta is large.
        int scrollStep = (menuScroll - columnScroll) * frameDelta >> 7;
        columnScroll += scrollStep;
        if (scrollStep < 0 && columnScroll < menuScroll) {
            columnScroll = menuScroll;
        }
        if (scrollStep > 0 && columnScroll > menuScroll) {
            columnScroll = menuScroll;
        }
        int x = columnScroll >> 12;
        for (int j = 0; j < 5; j++) {
            int filled = countFilledSlots(j);
            int it = fh * 3;
            if (filled == 0) {
                it = fh;
            }
            if (activeColumn == j && !isLoading) {
                drawFrameSelect(x, y + 60);
                it = boxHeight;
            }
            drawFrame(x, y, 118, it + 60 + 3, 12, true, 0, 220);
            // Keeps the 60-px colour band and sprite inside the card border.
            setClipRect(x + 2, y, 116, 60);
            graphics.setColor(columnColors[j]);
            graphics.fillRect(x + 2, y, 118, 60);
            drawSprite(j + 71, x + 59, y, 17, 0);
            // Restores the full 176×220 clip.
            setClipRect(0, 0, 176, 220);
            graphics.setColor(0);
            if (activeColumn == j && !isLoading) {
                int arrowPress = 0;
                if (envelope > 0 || bonusCount > 0) {
                    arrowPress = 1;
                }
                int arrowHold = 0;
                if (envelope < columnCount - 1) {
                    arrowHold = 1;
                }
                drawScrollArrows(arrowPress != 0, arrowHold != 0);
                paintLines(boxFont, anchorX, anchorY, bonusCount >> 10);
            }
            x += 139;
        }
        int right = activeColumn + 1;
        int left = activeColumn - 1;
        if (hasBack == 0) {
            int shift = lookupShade();
            // The side arrows sit at the card edges, 29 and 147, and bob by the shade offset.
            if (right < 5) {
                drawSprite(70, shift + 147, y + 30, 6, 4);
            }
            if (left >= 0) {
                drawSprite(70, 29 - shift, y + 30, 10, 0);
            }
        }
        updateEntities();
        drawEntities();
        drawSummary();
    }

    private static void drawSummary() {
        if (isLoading) {
            frameMode = 3;
            framePointer = -1;
            int w = boxWidth;
            drawFrame(88 - (w >> 1), boxY, w, boxHeight, 39, true, 0, 220);
            graphics.setColor(0);
            paintLines(boxFont, anchorX, anchorY, bonusCount >> 10);
            int arrowPress = 0;
            if (envelope > 0 || bonusCount > 0) {
                arrowPress = 1;
            }
            int arrowHold = 0;
            if (envelope < columnCount - 1) {
                arrowHold = 1;
            }
            drawScrollArrows(arrowPress != 0, arrowHold != 0);
        }
    }

    private static void drawHeader() {
        byte ac;
        int count;
        String message;
        // achievementFlags holds 5 entries per column, so this column uses ac*5 to ac*5+4.
        if ((count = countFilledSlots(ac = activeColumn)) != 0) {
            int unlocked = 0;
            for (int base = ac * 5, i = 0; i < 5; i++) {
                if (achievementFlags[base + i] > 0) {
                    unlocked++;
                }
            }
            message = replacePlaceholder(textTable[120], count + "", 1);
            message = replacePlaceholder(message, unlocked + "", 2);
        } else {
            message = textTable[ac + 126];
        }
        setupPageView(3, message, 21, 0, 2 * 59, getFontHeight(3) * 3, 0, 0, 15, true);
        setPendingScroll(-1, true);
    }

    private static void changeSelection(int fromItem, int toItem, int direction) {
        if (fromItem == toItem) {
            return;
        }
        activeColumn = (byte) toItem;
        startTransition(activeColumn + 1, direction, 0);
        refreshColumn();
        if (hasBack == 0) {
            // In back mode the score values are left untouched.
            currentCount = scoreTotal = baseScore = sumSlotCounts(activeColumn);
        }
        drawHeader();
    }

    private static void drawList() {
        int fade;
        if ((fade = phaseExpired()) == 1) {
            popMenu();
            return;
        }

        int y = getContentTop() - getFontHeight(4);
        int fh = getFontHeight(3);
        int step = fh + 22;
        // At least two rows are always shown, even on a short screen.
        int maxVisibleLines = (220 - y - 44) / step;
        if (maxVisibleLines < 2) {
            maxVisibleLines = 2;
        }
        int eo = lookupShade();
        int ey = fadeLevel >> 12;
        // Arrows appear only when rows exist above or below the selection, which ranges over
        // indices 0 to 9.
        if (detailIndex > 0) {
            drawSprite(69, 88, y + ey - eo, 17, 0);
        }
        int min = y + (22 + (fh >> 1));
        int top = min;
        if (detailIndex < 9) {
            drawSprite(69, 88, eo + 219, 33, 5);
        }
        int clipTop = min - (fh >> 1);
        int clipBot = min + maxVisibleLines * step - (fh >> 1);
        setClipRect(0, clipTop, 176, clipBot - clipTop);

        // The target keeps the selected row centred and never scrolls above the first row. It is
        // stored in 12-bit fixed point.
        int scrollOff = step * (detailIndex - (maxVisibleLines >> 1));
        if (scrollOff < 0) {
            scrollOff = 0;
        }
        scrollOff = (scrollOff << 12) - detailScroll;

        // Each frame moves frameDelta/256 of the remaining distance, capped at 4096, which means
        // 1. For example, frameDelta 64 covers a quarter of the distance.
        int scrollSpeed = frameDelta << 4;
        if (scrollSpeed > 4096) {
            scrollSpeed = 4096;
        }
        detailScroll += (scrollOff >> 6) * (scrollSpeed >> 6);
        int i;
        if ((i = min - (detailScroll >> 12)) > top) {
            i = top;
        }

        // This bound keeps the list from scrolling past the last of the 10 rows.
        int se = top - step * (10 - maxVisibleLines);
        if (i < se) {
            i = se;
        }

        for (int h = 0; h < 10; ++h) {
            byte unlockedCount = keyState[activeColumn];
            // Frame style 30 marks an unlocked row, 21 a locked row at or beyond the keyState
            // count, and 12 the selected row.
            int mea = 30;
            if (h >= unlockedCount) {
                mea = 21;
            }
            if (h == detailIndex) {
                mea = 12;
            }
            int levelIdx = 10 * activeColumn + h;
            drawFrame(11, i + ey, 2 * 77, 22, mea, true, clipTop + ey, clipBot + ey);
            setClipRect(0, clipTop + ey, 176, clipBot - clipTop);

            int showNum;
            // -1 means this level has no icon.
            if ((showNum = levelTable[(levelIdx << 4) + 14] == 1 ? 58 : getFontMetric(levelTable[levelIdx << 4], levelIdx)) != -1) {
                drawSprite(showNum, 165, (i + 11) - (fh >> 1) + ey, 10, 0);
            }
            switch (levelTable[(levelIdx << 4) + 3]) {
                case 0:
                    showNum = -1;
                    break;
                case 1:
                    showNum = 59;
                    break;
                default:
                    showNum = -1;
                    break;
            }
            if (showNum != -1) {
                drawSprite(showNum, 165, (i + 11) + (fh >> 1) + ey, 10, 0);
            }
            // Centres two text lines vertically in the 22-px row.
            int offset = 22 - (fh << 1) >> 1;
            int levelOff = i;
            graphics.setColor(0);
            if (h >= unlockedCount) {
                drawSprite(603, 11, levelOff + 11 + ey, 6, 0);
                drawText(3, textTable[123], 88, (levelOff + offset) + fh + ey, 17);
            } else if ((mea = slotCounts[levelIdx]) > 0) {
                drawSprite(604 + activeColumn, 11, levelOff + 11 + ey - 2, 6, 0);
                String left = textTable[125];
                String right = insertSeparators(mea + "", textTable[34]);
                int y16 = (levelOff + offset) + fh + ey;
                int x16 = 88;
                int l = measureText(3, left);
                int r = measureText(3, right);
                int h2 = getFontHeight(3);
                int total = l + r;
                int startX = x16 - (total >> 1) + l;
                // too wide for one line: put the value under the label
                if (total > 77 * 2) {
                    drawText(3, left, x16 - (l >> 1), y16, 20);
                    drawText(3, right, x16 - (r >> 1), y16 + h2, 20);
                } else {
                    drawText(3, left, x16 - (total >> 1), y16, 20);
                    drawText(3, right, startX, y16, 20);
                }
            } else if ((wavePhase >> 9 & 3) > 0) {
                drawText(3, textTable[124], 88, (levelOff + offset) + fh + ey, 17);
            }
            // Lifts the title so the larger font 4 centres on the same line.
            int titleOffset = getFontHeight(4) - fh >> 1;
            drawText(4, replacePlaceholder(textTable[50], h + 1 + "", 1), 88, (levelOff + offset) + ey - titleOffset, 17);
            i += step;
        }
        setClipRect(0, 0, 176, 220);
        drawSummary();
    }

}
