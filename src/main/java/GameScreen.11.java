import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The main game canvas. All state is kept in static fields.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] crcTable;
    private static int pngWidth;
    private static int pngHeight;
    private static int pngCrc;

    // Chunk type names for PNG encoding
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static byte[] chunkBuf = new byte[4096];

    private static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static int levelIndex = -1;
    private static int selectedIndex = -1;
    private static int keyStates;
    private static int keysPressed;
    private static int keysReleased;
    private static int lastFrameTime;

    // Milliseconds elapsed since the previous frame
    private static int deltaT;

    private static int frameCounter;
    private static boolean paused;

    private static String[] texts = new String[183];
    private static boolean[] settings = new boolean[20];

    private static Graphics g;

    private static ByteArrayOutputStream baos;

    private static boolean fullRedraw;
    private static boolean paintPending;
    private static boolean endGamePending;

    private static GameMidlet midlet;

    public static Thread thread;

    private static GameScreen instance;

    private static int gameTime;
    private static int textScroll;
    private static int levelTime;
    private static int bestTime;
    private static int lineCount;

    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuItemHeight;
    private static int menuSelection;
    private static int menuScroll;
    private static int menuItemCount;
    private static int menuFirstItem;

    // Text box bounds
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;

    private static int textX;
    private static int textY;
    private static int textIndex;
    private static int firstLine;

    private static int[] levelTable;

    // When set, the shown dialog is dismissed without waiting for a key
    private static boolean autoDismiss;

    // World/level progression: 10 levels per world
    private static byte curLevel;
    private static byte curWorld;

    private static int pageShown;
    private static int pageTarget;

    private static int attemptCount;

    private static byte[] saveData;
    private static int saveDataOffset;
    private static int[] levelSaveOffsets;

    private static int[] cellGrid;
    private static short[] spriteAttrs;

    private static int stampThreshold;
    private static int stampAccum;

    private static int areaLeft;
    private static int areaTop;

    private static int[] columnColors;

    private static int gameInProgress;
    private static int uiFlags;

    private static int transitionPos;
    private static int transitionStep;
    private static int transitionTarget;

    private static int screenState;
    private static int prevScreen;
    private static int maxResult;

    // ---- Dialog queue: ring buffer of 8 entries ----
    private static CardSlot[] dialogs;
    private static byte dialogCount;
    /**
     * Only the low 3 bits index the ring. When the byte wraps from 127 to -128 the index stays in
     * step, since -128 & 7 is 0.
     */
    private static byte dialogHead;
    private static int dialogSlide;

    private static int introStep;
    private static int autoResumeTs;

    // Particle pool: 8 ints per particle (x, y, vx, vy, type, age, -, -)
    private static int[] pixelData;
    private static int pixelCount;

    // Moving objects: 8 ints per object
    private static int[] objData;
    private static int activeObjCnt;

    private static void setScreen(int screen, int arg) {
        if (screenState == 11) {
            postEvent(0, true);
        }

        prevScreen = screenState;
        screenState = screen;

        switch (screen) {
            case 2:
                if (gameInProgress == 0) {
                    showMainMenu();
                    break;
                }
                addDialog(1, 7, buildMessage(false, true), -1, 0, 0);
                return;
            case 3:
                // Each world has 10 levels; after the last, a dialog leads to screen 4 instead.
                if (curLevel + 1 < 10) {
                    curLevel++;
                    startLevel(false);
                    break;
                }
                addDialog(0, 4, texts[173], -1, 0, 0);
                return;
            case 4:
                showLevelSelect();
                break;
            case 5:
                showHelp();
                return;
            case 9: {
                transitionPos = 0;
                transitionStep = 1;
                transitionTarget = arg;
                if (arg == -1) {
                    for (int i = 0; i < 8; i++) {
                        // Offsets span -32..31 around 88,110, the centre of the 176x220 screen.
                        spawnEffect(0, (nextRandom() & 0x3f) - 32 + 88, (nextRandom() & 0x3f) - 32 + 110, 1);
                    }
                    focusAt(88, 110);
                    break;
                }
                // arg packs x in the high and y in the low 16 bits
                focusAt(arg >> 16, arg & 0xFFFF);
                transitionPos = 1024;
                transitionStep = -2;
                return;
            }
            case 10:
                if (prevScreen == 1) {
                    if (maxResult < arg) {
                        maxResult = arg;
                    }
                    break;
                }
                // Screen 10 only records a result when entered from screen 1. Otherwise the switch
                // is undone, and prevScreen still holds the old screen.
                screenState = prevScreen;
                return;
            default:
                break;
        }
    }

    private static void initDialogs() {
        dialogs = new CardSlot[8];
        for (int i = 0; i < 8; i++) {
            dialogs[i] = new CardSlot();
        }
        dialogCount = 0;
        dialogHead = 0;
        dialogSlide = 0;
    }

    private static void freeDialogs() {
        // A call before initDialogs, or a second call, returns at once.
        if (dialogs == null) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            dialogs[i].label = null;
            dialogs[i] = null;
        }
        dialogs = null;
    }

    private static void addDialog(int type, int nextScreen, String text, int iconIndex, int extra, int data) {
        // New entries go behind the queued ones, wrapping within the 8 slots. Only the first entry
        // is shown at once; later ones are shown by handleDialogKey when the head is removed.
        int slot = (dialogHead & 7) + dialogCount;
        dialogCount++;
        CardSlot entry = dialogs[slot & 7];
        entry.type = (byte) type;
        entry.nextScreen = (byte) nextScreen;
        entry.label = text;
        entry.frameOffset = 0;
        entry.data = data;
        if (dialogCount == 1) {
            showNextDialog();
        }
    }

    private static void showNextDialog() {
        CardSlot entry = dialogs[dialogHead & 7];
        int top;
        if (entry.data != 0) {
            top = 137;
        } else {
            top = 0;
        }
        // Keeps the box at least 22 px from the top. Its height reaches to 22 px above the 220 px
        // bottom, e.g. 61 px for top 137, but never less than rowHeight(4) + rowHeight(3) + 12.
        if (top < 22) {
            top = 22;
        }
        int height = 220 - top - 22;
        int minHeight = rowHeight(4) + rowHeight(3) + 12;
        if (height < minHeight) {
            height = minHeight;
        }
        prepareTextBox(3, entry.label, 11, top, 154, height, 5, 6, 15, true);
        if (fullRedraw) {
            postEvent(-1, true);
        }
        // The screen shown before the dialog stays in prevScreen, which a dialog with nextScreen
        // -1 returns to.
        setScreen(0, 0);
    }

    private static void handleDialogKey(int key) {
        CardSlot entry = dialogs[dialogHead & 7];
        switch (entry.type) {
            case 2:
                // On a type 2 dialog, the first key only completes the page; a later key dismisses
                // it as for type 0.
                if (pageShown != pageTarget) {
                    pageShown = pageTarget;
                    return;
                }
                // falls through
            case 0:
                if (!keyMatches(key, 44) && !keyMatches(key, 131083)) {
                    return;
                }
                break;
            case 1: {
                // Key 131085 declines: nextScreen 7 becomes 4 and anything else becomes 13,
                // without starting a level.
                if (keyMatches(key, 131085)) {
                    entry.nextScreen = entry.nextScreen == 7 ? (byte) 4 : (byte) 13;
                    break;
                }
                if (!keyMatches(key, 44) && !keyMatches(key, 131083)) {
                    return;
                }
                byte next;
                if (entry.nextScreen == 7) {
                    startLevel(true);
                    next = 8;
                } else {
                    next = 13;
                }
                entry.nextScreen = next;
                break;
            }
            default:
                break;
        }
        // The screen switch happens before the head advances. If another dialog is queued,
        // showNextDialog then sets screen 0 again.
        if (entry.nextScreen != -1) {
            setScreen(entry.nextScreen, 0);
        } else {
            setScreen(prevScreen, 0);
        }
        entry.label = null;
        postEvent(0, true);
        dialogCount--;
        dialogHead++;
        if (dialogCount > 0) {
            showNextDialog();
        }
    }

    private static void paintDialog() {
        CardSlot entry = dialogs[dialogHead & 7];
        postEvent(-1, true);
        if (entry.data != 0) {
            // Slide the box in, easing by the frame time
            int step = dialogSlide * deltaT >> 9;
            dialogSlide -= step;
            setTextPosition(16 + (dialogSlide >> 12), 137);
        } else {
            setTextPosition(16, 110 - (boxHeight >> 1));
        }
        drawFramedBox(boxX, boxY, boxWidth, boxHeight, 39 + entry.frameOffset, true, 0, 220);
        g.setColor(0);
        drawTextLines(textIndex, textX, textY, textScroll >> 10);

        // Draw scroll indicators (arrows if content overflows)
        boolean canScrollUp = false;
        if (firstLine > 0 || textScroll > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        if (firstLine < lineCount - 1) {
            canScrollDown = true;
        }
        drawScrollArrows(canScrollUp, canScrollDown);

        // Draw soft-key labels
        switch (entry.type) {
            case 0:
            case 2:
                drawSoftKeys(42, 46);
                break;
            case 1:
                drawSoftKeys(0, 1);
                break;
            default:
                break;
        }

        // Feeds a synthetic key so the dialog is handled during paint; the next queued dialog may
        // be set up here too.
        if (autoDismiss) {
            if (entry.type == 1) {
                handleDialogKey(43);
                return;
            }
            handleDialogKey(103);
        }
    }

    private static void advanceFrame() {
        stampAccum += deltaT;
        // Subtracting rather than zeroing keeps the remainder: with threshold 100, 95 + 30 gives
        // one tick and 25 left. There is at most one tick per frame, and a total equal to the
        // threshold waits a frame.
        if (stampAccum > stampThreshold) {
            advanceClock();
            onClockTick();
            stampAccum -= stampThreshold;
        }
    }

    private static void checkAutoResume() {
        if (autoResumeTs > 2500) {
            int levelNumber = curWorld * 10 + curLevel;
            boolean welcomeShown = false;
            if (levelNumber == 0 && getSavedLevel(0) == 0) {
                addDialog(0, 6, texts[145], -1, 0, 0);
                addDialog(0, 6, texts[146], -1, 0, 0);
                welcomeShown = true;
            }
            boolean hintShown = false;
            boolean tutorialShown = false;
            if ((uiFlags & 0x1000) == 0) {
                for (int i = 0; i < 3; i++) {
                    // A nonzero save byte at +3..+5 for this level triggers texts[147], shown only
                    // once because of uiFlags bit 0x1000.
                    if ((saveData[saveDataOffset + i + 3 + levelSaveOffsets[curWorld * 10 + curLevel]] & 0xff) != 0) {
                        uiFlags |= 0x1000;
                        addDialog(0, 6, texts[147], -1, 0, 0);
                        tutorialShown = true;
                        break;
                    }
                }
            }
            if (tutorialShown) {
                hintShown = true;
            }
            // levelTable holds 16 ints per level, so level 12 reads index 14 + 192.
            if (levelTable[14 + (curWorld * 10 + curLevel << 4)] == 1 && attemptCount == 1) {
                addDialog(0, 6, texts[141], -1, 0, 0);
                uiFlags |= 4;
                hintShown = true;
            }
            for (int i = 0; i < 64; i++) {
                if ((cellGrid[i] & 0xf) != 10) {
                    continue;
                }
                if ((uiFlags & 0x800) == 0) {
                    addDialog(0, 6, texts[140], -1, 0, 0);
                    uiFlags |= 0x800;
                    hintShown = true;
                }
                break;
            }
            // Every dialog queued here leads to screen 6. With none queued, go there directly and
            // set prevScreen too, so a later return stays on screen 6.
            if (!hintShown && !welcomeShown) {
                setScreen(6, 0);
                prevScreen = 6;
            }
            return;
        }
        // introStep moves from 1 to 2 once, after 1500 ms.
        if (autoResumeTs > 1500 && introStep == 1) {
            introStep++;
        }
    }

    private static void fillBackground(int index) {
        if (columnColors != null) {
            g.setColor(columnColors[index + 5]);
        } else {
            g.setColor(12445173);
        }
        g.fillRect(0, 0, 176, 220);
    }

    private static void fillLevelBackground() {
        if (columnColors != null) {
            // Without columnColors the current colour is kept.
            g.setColor(columnColors[curWorld + 6]);
        }
        g.fillRect(0, 0, 176, 220);
    }

    private static void setClipClamped(int x, int y, int w, int h, int minTop, int maxBot) {
        int len = h;
        // Cuts the height at both ends: y 10, h 50, minTop 20 and maxBot 55 give top 20 and height
        // 35.
        if (y + h > maxBot) {
            len -= (y + h) - maxBot;
        }
        int top = y;
        if (y < minTop) {
            len -= minTop - y;
            top = minTop;
        }
        setClipRect(x, top, w, len);
    }

    // Draws a box from nine frames: corners, tiled edges and tiled centre
    private static void drawFramedBox(int startX, int startY, int w, int h, int frameIdx, boolean customSize,
            int minTop, int maxBot) {
        // Frames relative to frameIdx: -1 is the centre, 0/2/5/7 the corners, 1 the top, 3 the
        // left, 4 the right and 6 the bottom edge. Corners sit outside the w x h area.
        drawFrame(frameIdx, startX, startY, 40, 0);
        drawFrame(frameIdx + 2, startX + w, startY, 36, 0);
        drawFrame(frameIdx + 5, startX, startY + h, 24, 0);
        drawFrame(frameIdx + 7, startX + w, startY + h, 20, 0);

        int fw = frameWidth(frameIdx + 1);
        int fh = frameHeight(frameIdx + 1);

        // Clips to the top edge, left edge and centre so tiles stop at the box edges; the clamp
        // keeps drawing within minTop..maxBot.
        setClipClamped(startX - fw, startY - fh, w + fw, h + fh, minTop, maxBot);

        for (int x = startX; x < w + startX; x += fw) {
            drawFrame(frameIdx + 1, x, startY, 36, 0);
        }

        for (int y = startY; y < h + startY; y += fw) {
            drawFrame(frameIdx + 3, startX, y, 24, 0);

            for (int x2 = startX; x2 < w + startX; x2 += fw) {
                drawFrame(frameIdx - 1, x2, y, 20, 0);
            }
        }

        setClipClamped(startX, startY, w + fh, h, minTop, maxBot);

        for (int y = startY; y < h + startY; y += fw) {
            drawFrame(frameIdx + 4, startX + w, y, 20, 0);
        }

        setClipClamped(startX, startY, w, h + fh, minTop, maxBot);

        for (int x = startX; x < w + startX; x += fw) {
            drawFrame(frameIdx + 6, x, startY + h, 20, 0);
        }

        // Restores the full-screen clip for later drawing.
        setClipRect(0, 0, 176, 220);
    }

    // ---- Particle pool ----

    private static void initParticles() {
        pixelData = new int[128];
        pixelCount = 0;
    }

    private static void spawnParticle(int x, int y, int type, int lifetime, int power) {
        // The pool holds 16 particles of 8 ints each; further spawns are dropped.
        if (pixelCount >= 16) {
            return;
        }
        int idx = pixelCount;
        // The random offset is -524288..524287, so speedX is -393216..393215. Vertical speed is
        // negative, so particles start moving up; power 10 gives -30720.
        int ang = (nextRandom() & 0xFFFFF) - 524288;
        int speedX = (ang * 24) >> 5;

        // Positions are 20.12 fixed point holding the centre, 12 px inside a 24 px sprite.
        // Rendering subtracts the 12 again.
        pixelData[idx << 3] = ((x + areaLeft + 12) << 12);
        pixelData[(idx << 3) + 1] = ((y + areaTop + 12) << 12);
        pixelData[(idx << 3) + 2] = speedX;
        pixelData[(idx << 3) + 3] = (-(power * 24)) << 7;
        pixelData[(idx << 3) + 4] = type;
        pixelData[(idx << 3) + 5] = lifetime;
        pixelCount++;
    }

    /**
     * The last particle moves into the freed slot, so order isn't kept and a caller looping
     * forward must revisit the slot.
     */
    private static void removeParticle(int slot) {
        int last = pixelCount - 1;
        if (slot == last) {
            pixelCount--;
        } else {
            pixelData[slot << 3] = pixelData[last << 3];
            pixelData[(slot << 3) + 1] = pixelData[(last << 3) + 1];
            pixelData[(slot << 3) + 2] = pixelData[(last << 3) + 2];
            pixelData[(slot << 3) + 3] = pixelData[(last << 3) + 3];
            pixelData[(slot << 3) + 5] = pixelData[(last << 3) + 5];
            pixelData[(slot << 3) + 4] = pixelData[(last << 3) + 4];
            pixelCount--;
        }
    }

    private static void updateParticles(int elapsed) {
        // Split the elapsed time into steps of at most about 16 ms
        int nseg = elapsed >> 4;
        int dt = elapsed;
        if (nseg == 0) {
            nseg = 1;
        } else {
            dt = elapsed / nseg;
        }

        for (int step = 0; step < nseg; step++) {
            for (int i = 0; i < pixelCount; i++) {
                if (pixelData[(i << 3) + 5] < 256) {
                    return;
                }
                int leftX = areaLeft;
                int rightX = 176 - areaLeft;
                int bottomY = areaTop + 192 + 24;

                int px = pixelData[i << 3];
                int py = pixelData[(i << 3) + 1];
                int vx = pixelData[(i << 3) + 2];
                int vy = pixelData[(i << 3) + 3];

                // Bounce off the side walls
                if ((px >> 12) - 12 < leftX) {
                    // A wall hit reverses vx, keeps 50/64 of the speed and puts the particle back
                    // against the wall.
                    vx = -((vx >> 6) * 50);
                    vy = (vy >> 6) * 50;
                    px = (leftX + 12) << 12;
                } else if ((px >> 12) + 12 > rightX) {
                    vx = -((vx >> 6) * 50);
                    vy = (vy >> 6) * 50;
                    px = (rightX - 12) << 12;
                }

                // Only a fast downward particle bounces off the floor. Slower ones sink past
                // bottomY and are removed by the drop pass.
                if ((py >> 12) - 12 >= 0 && vy > 532480 && (py >> 12) + 12 > bottomY) {
                    vy = -((vy >> 6) * 50);
                    vx = (vx >> 6) * 50;
                }

                pixelData[i << 3] = px;
                pixelData[(i << 3) + 1] = py;
                pixelData[(i << 3) + 2] = vx;
                pixelData[(i << 3) + 3] = vy;

                for (int j = i + 1; j < pixelCount; j++) {
                    // Push overlapping particles apart
                    int ax = pixelData[i << 3];
                    int ay = pixelData[(i << 3) + 1];
                    int bx = pixelData[j << 3];
                    int by = pixelData[(j << 3) + 1];
                    int cx = ax - bx;
                    int cy = ay - by;
                    boolean contact;

                    // Squares are taken in 1/64 px units, so 1536 equals 24 px, the contact
                    // distance between two centres. A negative sum means the squares overflowed,
                    // and the pair is treated as apart.
                    int dist2 = (cx >> 6) * (cx >> 6) + (cy >> 6) * (cy >> 6);
                    if (dist2 >= 0 && dist2 <= 1536 * 1536) {
                        // Converts the distance back to 12-bit fixed point, floored at 1 px so the
                        // divisions below never see zero.
                        int delta = isqrt(dist2 >> 4) << 8;
                        if (delta < 4096) {
                            delta = 4096;
                        }
                        int penetration = 98304 - delta;

                        int ux = (cx << 6) / (delta >> 6);
                        int uy = (cy << 6) / (delta >> 6);

                        // Each particle moves half the overlap along the unit vector, leaving the
                        // pair exactly 24 px apart.
                        int pushX = (ux * penetration) >> 13;
                        int pushY = (uy * penetration) >> 13;

                        pixelData[i << 3] = ax + pushX;
                        pixelData[(i << 3) + 1] = ay + pushY;
                        pixelData[j << 3] = bx - pushX;
                        pixelData[(j << 3) + 1] = by - pushY;

                        contact = true;
                    } else {
                        contact = false;
                    }

                    if (contact) {
                        // Exchange velocity along the line between the two particles
                        int x1 = pixelData[i << 3];
                        int y1 = pixelData[(i << 3) + 1];
                        int x2 = pixelData[j << 3];
                        int y2 = pixelData[(j << 3) + 1];
                        int vx1 = pixelData[(i << 3) + 2];
                        int vy1 = pixelData[(i << 3) + 3];
                        int vx2 = pixelData[(j << 3) + 2];
                        int vy2 = pixelData[(j << 3) + 3];

                        int dx = x2 - x1;
                        int dy = y2 - y1;
                        int dvx = vx2 - vx1;
                        int dvy = vy2 - vy1;
                        // Keeps dx away from zero for the slope division; any tiny dx becomes +64
                        // whatever its sign.
                        if (dx > -64 && dx < 64) {
                            dx = 64;
                        }
                        int slope = (dy << 6) / (dx >> 6);
                        int impulse = (-(dvx + (slope >> 6) * (dvy >> 6)) << 6)
                                / (4096 + (slope >> 6) * (slope >> 6) >> 6);
                        // The 60/64 factor makes the exchange slightly inelastic.
                        int impulseX = (impulse >> 6) * 60;
                        int impulseY = (slope >> 6) * (impulseX >> 6);

                        pixelData[(j << 3) + 2] = vx2 + impulseX;
                        pixelData[(j << 3) + 3] = vy2 + impulseY;
                        pixelData[(i << 3) + 2] = vx1 - impulseX;
                        pixelData[(i << 3) + 3] = vy1 - impulseY;
                    }
                }

                // Apply gravity and move
                px = pixelData[i << 3];
                py = pixelData[(i << 3) + 1];
                vx = pixelData[(i << 3) + 2];
                // Gravity adds about 19900 per 16 ms step (16 * 20400000 >> 14).
                vy = pixelData[(i << 3) + 3] + (dt * 20400000 >> 5 >> 9);

                // Moves with the unclamped velocity; the clamp below only takes effect on the next
                // step.
                pixelData[i << 3] = px + (vx * dt >> 9);
                pixelData[(i << 3) + 1] = py + (vy * dt >> 9);

                int maxVel = 1048576;
                if (vx > maxVel)
                    vx = maxVel;
                if (vx < -maxVel)
                    vx = -maxVel;
                if (vy > maxVel)
                    vy = maxVel;
                if (vy < -maxVel)
                    vy = -maxVel;
                pixelData[(i << 3) + 2] = vx;
                pixelData[(i << 3) + 3] = vy;
            }
        }

        // Drop particles that fell below the play area
        for (int i = 0; i < pixelCount; i++) {
            int y = pixelData[(i << 3) + 1];
            if ((y >> 12) - 12 >= areaTop + 192 + 24) {
                removeParticle(i);
                i--;
            }
        }
    }

    private static void renderParticles() {
        for (int i = 0; i < pixelCount; i++) {
            int px = (pixelData[i << 3] >> 12) - 12;
            int py = (pixelData[(i << 3) + 1] >> 12) - 12;

            // Types start at 1, with four frames per type: type 2 uses frame 80.
            drawFrame(76 + (pixelData[(i << 3) + 4] - 1 << 2), px, py, 20, 0);

            int age = pixelData[(i << 3) + 5];
            if (age < 512 && age >= 0) {
                // During the first 512 ms, one of frames 620..623 is drawn over the sprite. Age
                // only advances here, so it counts painted time.
                drawFrame(620 + (age >> 7), px, py, 20, 0);
            }
            pixelData[(i << 3) + 5] = age + deltaT;
        }
    }

    private static void spawnBullet(int col, int row, int type) {
        // With 8 objects active, the cell is cleared instead of spawning.
        if (activeObjCnt >= 8) {
            cellGrid[(row << 2) + col] = 0;
            return;
        }
        int idx = activeObjCnt;

        // Slot 2 packs the column in the high and the row in the low 16 bits. Columns 0 and 1 move
        // left (-1); the others move right.
        objData[(idx << 3) + 2] = (col << 16) | row;
        int dir = 1;
        if (col < 2) {
            dir = -1;
        }
        objData[(idx << 3) + 5] = dir;

        int loc = cellOffsetPacked(col, row);
        int sx = loc >> 16;
        int sy = loc & 0xFFFF;

        objData[idx << 3] = ((sx + areaLeft + 12) << 12);
        objData[(idx << 3) + 1] = ((sy + areaTop + 12) << 12);
        objData[(idx << 3) + 3] = 0;
        objData[(idx << 3) + 4] = type;
        activeObjCnt++;
    }

    private static int setCellVelocity(int col, int row, int state) {
        // speed is 3/4 of state. Cells are row * 4 + col, with 8 shorts each. Returns 0 when set
        // and -1 when col or row is outside the 4 x 16 grid.
        int speed = (state * 24) >> 5;
        if (col >= 0 && col < 4) {
            // Odd rows have no fourth column
            if ((row & 1) == 1 && col == 3) {
                return -1;
            }
            if (row >= 0 && row < 16) {
                int idx = (row << 2) + col;
                spriteAttrs[(idx << 3) + 2] = (short) speed;
                spriteAttrs[(idx << 3) + 3] = 0;
                return 0;
            }
            return -1;
        }
        return -1;
    }

}
