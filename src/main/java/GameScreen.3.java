import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas whose run() drives the update loop on its own thread. All state is static, so only
 * one screen is in use at a time. Frames are drawn into backBuffer and copied to the display in
 * paint().
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] palette;
    private static int paletteSize;
    private static int transparentCount;
    /**
     * Four-byte PNG chunk type tags.
     */
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static byte[] workBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[11883];
    private static int bufferPos;
    private static int chunkStart;
    private static int chunkLength;
    private static byte[] altBuffer = new byte[11883];
    private static Image[] frameImages = new Image[720];
    private static int[] frameCodes = new int[720];
    /**
     * FACE_PROPORTIONAL (64), STYLE_BOLD (1) and SIZE_SMALL (8); font8 below uses SIZE_MEDIUM (0).
     */
    private static Font font24 = Font.getFont(64, 1, 8);
    private static Font font8 = Font.getFont(64, 1, 0);
    private static int selectedIndex = -1;
    private static int previousIndex = -1;
    private static Graphics gameGraphics = null;
    private static int itemCount;
    private static int itemOffset;
    private static int itemStep;
    private static int animPhase2;
    private static int animTime;
    private static int frameDelta;
    private static boolean moveFlag;
    private static int sceneTimer;
    private static int maxScroll;
    private static int coins;
    private static int scrollOffset;
    private static int startTime;
    private static byte[] optionBytes;
    private static byte[] bufferCache;
    private static short[] cellFlags;
    private static int[] colorPalette;
    private static boolean assetsLoaded;
    private static boolean dataReady;
    private static boolean animating;
    private static int loadingDots;
    private static DataInputStream dataStream;
    private static String[] textTable = new String[183];
    private static int[] keyQueue = new int[20];
    private static int queueSize = 0;
    private static boolean flagsVisible;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Graphics graphics;
    private static boolean paintPending = false;
    private static boolean backBufferDirty;
    private static boolean inputLocked;
    private static boolean forceRedraw;
    private static boolean gameOver;
    public static boolean inBackground;
    private static boolean renderPending;
    private static boolean fullRedraw;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastInputMillis;
    private static Object inputLock = new Object();
    private static boolean canSleep;
    private static boolean menuActive;
    private static boolean isTimedMode;
    private static boolean dialogShown;
    private static boolean canExit;
    private static boolean tablesReady;
    private static int lastPushedIndex;
    private static String urlText;
    private static int[] slotValues = new int[5];
    private static int menuIndex;
    private static int scoreD;
    private static int menuTop;
    private static int pendingItem;
    private static int cameraY;
    private static int comboCount;
    private static int lastLevel;
    private static int cashTotal;
    private static int maxCombo;
    private static int lastNodeIndex;
    private static int bonusCount;
    private static int dragStartY;
    private static int menuCount;
    private static int cursorY;
    private static int cameraX;
    private static int backIndex;
    private static int cellCount;
    private static String currentText;
    private static int columnCount;
    private static int savedX;
    private static int savedFlags;
    private static int savedY;
    private static int bonus;
    private static int ammo;
    private static String dialogText;
    private static boolean dialogFlag;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedAnchorX;
    private static int savedAnchorY;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int anchorX;
    private static int anchorY;
    private static int menuIndex3;
    private static int[] levelTable;
    private static int spinCount;
    private static boolean hasMenu;
    private static int drawMode;
    private static int drawDirection;
    private static short[] sineTable;
    private static byte levelIndex;
    private static byte worldIndex;
    private static byte[] keyState;
    private static int bestScore2;
    private static int currentCount;
    private static int bestScore3;
    private static boolean autoPlay;
    private static int comboStreak;
    private static byte[] levelData;
    private static boolean resetPending;
    private static boolean soundLoaded;
    private static int[] cellGrid;
    private static short[] spriteAttrs;
    private static short[] groupCells;
    private static short[] activeCells;
    private static int activeCount;
    private static byte[] cellMarks;
    private static byte[] headerBytes;
    private static int groupSize;
    private static int frameThreshold;
    private static int frameAccum;
    private static int originX;
    private static int originY;
    private static int groupCount;
    private static int cellsTotal;
    private static int cellCol;
    private static int bonusRight;
    private static int bonusMark;
    private static boolean hasShownIntro;
    private static int[] columnColors;
    private static int cellIndex;
    private static int cellRow;
    private static int cellDir;
    private static int cellMode;
    private static int cellPhase;
    private static int menuState;
    private static int[] slotCounts;
    private static byte[] achievementFlags;
    private static int focusIndex;
    private static boolean cheatEnabled;
    private static int baseScore;
    private static int comboBest;
    private static int selectedCell;
    private static int cursorCol;
    private static int cursorRow;
    private static boolean slowMode;
    private static int mode;
    private static boolean paused;
    private static int lastPhase;
    private static int[] particleData;
    private static int[] pathNodes;
    private static int pathHead;
    private static int pathTail;
    private static byte[] listHeadData;
    private static byte[] colBytes;
    private static byte[] dirBytes;
    private static int[] edgeTable;
    private static int[] colorTable;
    private static int shakeTimer;
    private static int timeoutTimer;
    private static int cameraY2;
    private static int cameraVelocity;
    private static int crashCount;

    /**
     * Draws nothing unless the game thread has set paintPending, so each requested frame is
     * painted once. The back buffer is copied with anchor 20 (TOP|LEFT), and backBufferDirty is
     * then set, which is the flag the game thread spins on.
     */
    public final void paint(Graphics g) {
        selectedIndex = -1;
        if (!paintPending) {
            return;
        }
        paintPending = false;
        DirectUtils.getDirectGraphics(backGraphics);
        graphics = backGraphics;

        // gameOver is set only while flushFrame or a loading phase waits. In that state either the
        // loading box or the progress view is drawn.
        if (gameOver) {
            if (animating) {
                String loadTex = textTable[17];
                // The dot count cycles 1, 2, 3 as loadingDots grows.
                for (int dot = 0; dot < 1 + loadingDots % 3; dot++) {
                    loadTex = (new StringBuffer()).append(loadTex).append('.').toString();
                }
                loadingDots++;
                // The width is measured with three dots so the box keeps one size while the dots
                // animate. For example, tw = 80 gives bw = 100 and px = 88 - 50 = 38 on the
                // 176x220 screen.
                int tw = measureText(0, (new StringBuffer()).append(textTable[17]).append("...").toString());
                int bw = tw + (tw >> 2);
                int th = font24.getHeight();
                int px = (176 >> 1) - (bw >> 1);
                int py = (220 >> 1) - (th >> 1) - th;
                graphics.setColor(0);
                // Black shadow offset by (-1, +2) under a white box with a black border, two text
                // lines tall.
                graphics.fillRect(px - 1, py + 2, bw, th << 1);
                graphics.setColor(16777215);
                graphics.fillRect(px, py, bw, th << 1);
                graphics.setColor(0);
                graphics.drawRect(px, py, bw, th << 1);
                drawText(0, loadTex, (176 >> 1) - (measureText(0, (new StringBuffer()).append(textTable[17]).append("...").toString()) >> 1), 220 >> 1, 36);
                // Cleared so the box is drawn once per request; later paints go to drawProgress().
                animating = false;
            } else {
                drawProgress();
            }
        } else if (!forceRedraw) {
            renderFrame();
        } else {
            paintFrame();
            fullRedraw = false;
        }
        g.drawImage(backBuffer, 0, 0, 20);
        backBufferDirty = true;
    }

    /**
     * Does nothing until the previous frame has been shown. Otherwise it switches paint() into the
     * gameOver branch and yields until paint() reports backBufferDirty again.
     */
    private static void flushFrame() {
        if (!backBufferDirty) {
            return;
        }
        renderPending = false;
        gameOver = true;
        instance.createBackBuffer();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!backBufferDirty);
        gameOver = false;
        fullRedraw = true;
    }

    /**
     * platformRequest returns true when the MIDlet must exit before the request can be served, so
     * the app is destroyed then. Returns false only when the request throws.
     */
    private static boolean openUrl(String url) {
        try {
            if (midlet.platformRequest(url)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public final void run() {
        assetsLoaded = false;
        backBufferDirty = true;
        cameraX = 0;
        startDrag(0, 0);
        bonusCount = 0;
        cursorY = 0;
        dragStartY = 0;
        currentText = null;
        try {
            // The reads must follow the resource layout: 2349 bytes, then 2491 shorts, then 367
            // ints. An IOException leaves the remaining tables unfilled.
            openResource("i", 0L);
            bufferCache = new byte[2349];
            readFully(0, 2349, bufferCache);
            cellFlags = new short[2491];
            for (int i = 0; i < 2491; i++) {
                cellFlags[i] = dataStream.readShort();
            }

            colorPalette = new int[367];
            for (int i = 0; i < 367; i++) {
                colorPalette[i] = dataStream.readInt();
            }
            closeResource();
        } catch (IOException e) {
        }
        if (!assetsLoaded) {
            startTime = (int) System.currentTimeMillis();
            animPhase2 = 0;
            maxScroll = 0;
            coins = 0;
            resetState2();
            // Options are kept only if the stored record is exactly 3 bytes; otherwise they are
            // reset to zeros.
            if ((optionBytes = loadRecord("ropt")) == null || optionBytes.length != 3) {
                optionBytes = new byte[3];
                for (int i = 0; i < 3; i++) {
                    optionBytes[i] = 0;
                }
            }
            isTimedMode = true;
            comboCount = -1;
            canExit = false;
            tablesReady = false;
            pendingItem = -1;
            lastLevel = -1;
            maxCombo = -1;
            dialogShown = false;
            bonusRight = 0;
            cellIndex = 0;
            cellRow = 0;
            int unusedOne = 1;
            int unusedFourteen = 14;
            // 512-entry sine table in 1.14 fixed point, index 128 is a quarter turn
            short[] initer = new short[512];
            long x0 = 1073741824L;
            long x1 = 1073660973L;
            initer[128] = 16384;
            initer[129] = 16382;
            for (int i = 2; i < 128; i++) {
                // Chebyshev recurrence x2 = 2cos(t)*x1 - x0, with t one 512th of a turn in 2.30
                // fixed point. 2147321946 / 2^30 is about 1.99985, which is 2cos(t); x0 = 2^30 is
                // cos(0) and x1 is cos(t).
                long x2 = (x1 * 2147321946L >> 30) - x0;
                // Shifting right by 16 turns 2.30 into 1.14. Index 128+i holds cos(i*t), which
                // equals the sine of 128+i steps.
                initer[i + 128 & 0x1ff] = (short) (int) (x2 >> 16);
                x0 = x1;
                x1 = x2;
            }
            // Fills 257..384 from sin(384-i) = -cos(i). For example initer[384] = -16384, and
            // index 256 stays 0.
            for (int i = 127; i >= 0; i--) {
                initer[384 - i & 0x1ff] = (short) -initer[i + 128 & 0x1ff];
            }
            // Fills 385..511, then wraps through & 0x1ff into 0..127, from sin(384+i) =
            // -sin(128+i). Index 0 takes -initer[256], which is 0. Sources and targets never
            // overlap, so the loop order does not matter.
            for (int i = 255; i > 0; i--) {
                initer[i + 384 & 0x1ff] = (short) -initer[i + 128 & 0x1ff];
            }
            sineTable = initer;
            keyState = new byte[5];
            resetState3();
            slotCounts = new int[50];
            achievementFlags = new byte[26];
            resetProgress();
            columnColors = null;
            soundLoaded = false;
            spinCount = 0;
            slowMode = false;
            cellGrid = new int[64];
            cellMarks = new byte[64];
            headerBytes = new byte[14];
            spriteAttrs = new short[512];
            groupCells = new short[32];
            activeCells = new short[32];
            levelData = null;
            cheatEnabled = false;
            loadTextTable(0);
            assetsLoaded = true;

            loadSprites(0);
            dataReady = true;
        }

        inputLocked = false;
        forceRedraw = false;
        gameOver = false;
        renderPending = false;
        fullRedraw = true;
        animating = false;
        inBackground = false;

        loadMenuState();
        updateTiming();

        // Runs until stopGame() nulls gameThread. The null checks after long steps make a stop
        // take effect within the same pass.
        while (gameThread != null) {
            canSleep = false;
            // Polls every 100 ms while the app is in the background.
            while (inBackground) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                if (gameThread == null) {
                    return;
                }
            }

            updateClock();
            processKeyQueue();
            if (gameThread == null) {
                return;
            }

            // Only when cameraX is nonzero and odd: held keys scroll by frameDelta*48 per pass,
            // for example 960 at frameDelta 20. Left is blocked at the first column and right at
            // columnCount - 1.
            if (cameraX != 0 && (cameraX & 1) != 0) {
                if (isKeyGroupDown(131087) && !isOverDragThreshold() && (menuIndex3 > 0 || bonusCount > 0)) {
                    addDragDelta((-frameDelta) * 48);
                }
                if (isKeyGroupDown(131089) && !isOverDragThreshold() && menuIndex3 < columnCount - 1) {
                    addDragDelta(frameDelta * 48);
                }
            }

            if (forceRedraw) {
                int kept;
                // With hasMenu set, kept stays 0 and the level is released further down, returning
                // to the menu.
                if (hasMenu) {
                    kept = 0;
                } else {
                    drawDirection = -1;
                    drawMode = -1;
                    if (paused) {
                        paused = false;
                    }
                    updateEntities();
                    switch (mode) {
                        case 0: {
                            updateParticles(frameDelta);
                            if (menuState == 0) {
                                scrollRows();
                            }
                            break;
                        }
                        case 1: {
                            moveSprites(frameDelta);
                            updateParticles(frameDelta);
                            bestScore2 += frameDelta;
                            currentCount += frameDelta;
                            if (currentCount > bestScore3) {
                                currentCount = bestScore3;
                            }
                            if (resetPending) {
                                // lastPhase only moves forward, to animTime.
                                if (animTime - lastPhase > -1) {
                                    lastPhase = animTime;
                                }
                                resetPending = false;
                            }
                            // Each pass adds at most one frameThreshold to frameAccum. For
                            // example, threshold 500 with delta 1200 adds 500, so at most one
                            // board step runs per pass.
                            int remDt = frameDelta;
                            if (remDt > frameThreshold) {
                                remDt = frameThreshold;
                            }
                            frameAccum += remDt;
                            // A step runs only when frameAccum strictly exceeds the threshold and
                            // collideSprites() does not return 1; otherwise frameAccum is kept for
                            // the next pass.
                            if (frameAccum > frameThreshold && collideSprites() != 1) {
                                layoutCells();
                                groupCount = 0;
                                cellsTotal = 0;
                                int gcx = 0, gcy = 0;
                                // Board is 16 rows of 4 cells, indexed y*4+x in cellGrid's 64
                                // entries. Odd rows skip x == 3, so they hold 3 cells.
                                for (int y = 0; y < 16; y++) {
                                    for (int x = 0; x < 4; x++) {
                                        if ((y & 1) == 1 && x == 3) {
                                            continue;
                                        }
                                        clearAll();
                                        for (int v = 1; v <= 4; v <<= 1) {
                                            groupSize = 0;
                                            floodFill(x, y, 999, v, true);
                                            // minimum group size of the current level
                                            if (groupSize >= levelTable[9 + (worldIndex * 10 + levelIndex << 4)]) {
                                                // The center comes back packed as x << 16 | y. The
                                                // sums are divided by groupCount below to get the
                                                // mean center, so y must stay below 65536.
                                                int ty = computeGroupCenter();
                                                gcx += ty >> 16;
                                                gcy += ty & 0xFFFF;
                                            }
                                        }
                                    }
                                }
                                for (int k = 0; k < activeCount; k++) {
                                    short t = activeCells[k];
                                    // The low 4 bits are the cell value. Values 11 and up are
                                    // tried against every value from 1 to 10.
                                    int cvmin = cellGrid[t] & 0xf;
                                    int cvmax = cvmin + 1;
                                    if (cvmin >= 11) {
                                        cvmin = 1;
                                        cvmax = 11;
                                    }
                                    int walkY = t / 4;
                                    int walkX = t % 4;
                                    clearAll();
                                    for (int v = 1; v <= 4; v <<= 1) {
                                        for (int vt = cvmin; vt < cvmax; vt++) {
                                            groupSize = 0;
                                            floodFill(walkX, walkY, vt, v, false);
                                            if (groupSize >= levelTable[9 + (worldIndex * 10 + levelIndex << 4)]) {
                                                computeGroupCenter();
                                            }
                                        }
                                    }
                                }
                                for (int k = 0; k < activeCount; k++) {
                                    short tk = activeCells[k];
                                    int rawT = cellGrid[tk];
                                    // A cell whose bits 5..7 are all set keeps only that field
                                    // (224 = 7 << 5); every other active cell is cleared to 0.
                                    if ((rawT >> 5 & 7) != 7) {
                                        cellGrid[tk] = 0;
                                    } else {
                                        cellGrid[tk] = 224;
                                    }
                                }

                                activeCount = 0;

                                // groupCount > 0 guards the divisions. The streak rises on each
                                // clearing step, firing segments at 3 and 5, and falls by one on a
                                // step without a clear, never below 0.
                                if (groupCount > 0) {
                                    int ggrp = groupCount;
                                    int ccnt = cellsTotal;
                                    int cxd = gcx / groupCount;
                                    int cyd = gcy / groupCount;
                                    if (++comboStreak == 3) {
                                        addSegment(cxd, cyd, 0, comboStreak);
                                    } else if (comboStreak == 5) {
                                        addSegment(cxd, cyd, 1, comboStreak);
                                    }
                                    if (ggrp > 1 && autoPlay) {
                                        addSegment(cxd, cyd, 2, 0);
                                        chooseBonus();
                                        // 100 points per cleared cell, so 6 cells give 600.
                                        addSegment(88, originY + comboBest, 7, ccnt * 100);
                                    }
                                    awardPoints(10, ccnt * 100);
                                } else if (--comboStreak < 0) {
                                    comboStreak = 0;
                                }
                                // Packed before the calls below, which may change groupCount and
                                // cellsTotal. The low 16 bits are the cleared cell count read
                                // further down.
                                int kept2 = groupCount << 16 | cellsTotal;
                                applyPendingMarks();
                                if (!checkLevelGoal(false)) {
                                    updateStage();
                                }
                                countMoves();
                                int ml = tryMove();
                                if (ml > 0) {
                                    applyAutoSpawn();
                                }
                                if ((kept2 & 0xFFFF) > 0) {
                                    int cnt = kept2 & 0xFFFF;
                                    // Level rows are 16 ints at (worldIndex*10 + levelIndex) << 4;
                                    // world 1, level 2 starts at 192. When bit 2 of field 5 is
                                    // set, cleared cells times field 7 pieces spawn, so 4 cells
                                    // with field 7 = 2 give 8.
                                    if ((levelTable[5 + (worldIndex * 10 + levelIndex << 4)] & 4) != 0) {
                                        for (int k2 = 0; k2 < cnt * levelTable[7 + (worldIndex * 10 + levelIndex << 4)]; k2++) {
                                            spawnPiece(0);
                                        }
                                    }
                                }
                                tickTimer2();

                                if (advanceSearch() > 16) {
                                    setState(3);
                                }

                                if (selectedCell != -1) {
                                    selectCell(selectedCell, 0, true);
                                } else {
                                    // With no selected cell, the cursor is passed packed as col <<
                                    // 16 | row.
                                    selectCell(cursorCol << 16 | cursorRow, 0, true);
                                }
                                // Subtracting rather than zeroing keeps the leftover time for the
                                // next step.
                                frameAccum -= frameThreshold;
                            }
                            showProgressMessage();
                            break;
                        }
                        case 5: {
                            updateParticles(frameDelta);
                            advanceTimer();
                            if (menuState == 0) {
                                scrollRows();
                            }
                            break;
                        }
                        case 6: {
                            updateBonus();
                            moveSprites(frameDelta);
                            break;
                        }
                        case 8: {
                            handleReturn();
                            break;
                        }
                        case 9: {
                            updateParticles(frameDelta);
                            break;
                        }
                        case 10: {
                            updateParticles(frameDelta);
                            tickTimer();
                            break;
                        }
                        default:
                            break;
                    }
                    tickMessage();
                    renderPending = true;
                    kept = 1;
                }
                if (kept == 0) {
                    if (gameThread == null) {
                        return;
                    }
                    releaseLevel();
                    resetState2();

                    inputLocked = false;
                    forceRedraw = false;
                    fullRedraw = true;
                    renderPending = false;
                    loadMenuState();
                    updateTiming();
                }
            } else if (!updateFrame()) {
                if (gameThread == null) {
                    return;
                }
                renderPending = false;
                fullRedraw = true;
                forceRedraw = true;

                if (!inputLocked) {
                    clearUrlText();
                    resetState2();
                    inputLocked = true;
                    initLevel();
                } else if (dialogText != null) {
                    layoutText(savedX, savedY, dialogText, bonus, ammo, false, dialogFlag);
                    boxX = savedBoxX;
                    boxY = savedBoxY;
                    boxWidth = savedBoxWidth;
                    boxHeight = savedBoxHeight;
                    anchorX = savedAnchorX;
                    anchorY = savedAnchorY;
                    cameraX = cellCount;
                }

                updateTiming();
            }

            if (gameThread == null) {
                return;
            }
            updateScroll();
            // Yields until paint() has set backBufferDirty and no pass has seen flagsVisible set.
            // flagsVisible is cleared on every pass, so any setter forces another wait.
            if (renderPending) {
                instance.createBackBuffer();
                do {
                    flagsVisible = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!backBufferDirty || flagsVisible);
                renderPending = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            }
            // Idle: once canSleep is set in this pass and there has been no input for 10 s, waits
            // on inputLock for up to 10 s. If the wait throws, the input time is reset.
            if (!forceRedraw & canSleep) {
                if (lastInputMillis + 10 * 1000 < (int) System.currentTimeMillis()) {
                    synchronized (inputLock) {
                        try {
                            inputLock.wait(10 * 1000);
                        } catch (Exception ex) {
                            lastInputMillis = (int) System.currentTimeMillis();
                        }
                    }
                }
            }
        }
    }

    /**
     * The loop in run() returns at its next gameThread check; options are saved right away.
     */
    public static void stopGame() {
        gameThread = null;
        saveOptions();
    }

    private static void destroyMidlet() {
        GameMidlet app;
        (app = midlet).destroyApp(false);
    }

    private static void resetToMenu() {
        forceRedraw = false;
        fullRedraw = true;
        loadMenuState();
    }

    /**
     * Timed mode loads sprite and text set 1 only. A locked input pushes the pending level menu,
     * or menu 2. Otherwise set 2 is loaded and the shared tables are built once.
     */
    private static void loadMenuState() {
        if (isTimedMode) {
            loadSprites(1);
            loadTextTable(1);
            return;
        }
        menuActive = false;
        menuIndex = -1;
        if (inputLocked) {
            if (lastLevel == -1) {
                pushMenu(2);
            } else {
                pushMenu(lastLevel);
                lastLevel = -1;
            }
        } else {
            loadSprites(2);
            loadTextTable(2);
            if (!tablesReady) {
                int sx = 1;
                int sy = 11;
                int dy = 0;
                int rx = findItemIndex(0, 1);
                // The list starts at 1555 + cellFlags[1619]; offset +2 holds its count and entries
                // begin at +3. Value 11 is inserted at position ry, later entries shift up, the
                // last entry is overwritten and the count is unchanged.
                short head = cellFlags[1619];
                short sxv = cellFlags[1555 + (head + 4 + rx)];
                int tx = 11;
                int ry = findItemIndex(0, sxv);
                int ty = tx;
                short idx2 = cellFlags[0 + 1619];
                // shift the list entries up to make room at position ry
                for (int cnt2 = cellFlags[1555 + (idx2 + 2)] - 1; cnt2 > ry; cnt2--) {
                    cellFlags[1555 + (idx2 + cnt2 + 3)] = cellFlags[1555 + (idx2 + cnt2 + 2)];
                }
                cellFlags[1555 + (idx2 + ry + 3)] = (short) ty;

                if (!tablesReady) {
                    particleData = null;
                    // 50 level rows of 16 ints. 15 are read from the block named by a colorPalette
                    // triple (level 0 uses 67..69), and the 16th stays 0.
                    levelTable = new int[800];
                    for (int i = 0; i < 50; i++) {
                        int li = i << 4;
                        int[] tmp = loadIntBlock(colorPalette[52 + (i + 5) * 3], colorPalette[52 + ((i + 5) * 3 + 1)],
                                colorPalette[52 + ((i + 5) * 3 + 2)], (int[]) null);
                        for (int j = 0; j < 15; j++) {
                            levelTable[li + j] = tmp[j];
                        }
                    }
                    loadState();
                    baseScore = sumSlotCounts(worldIndex);
                    cellCol = 0;
                    cellDir = 0;
                    cellMode = 0;
                    cellPhase = 0;
                    focusIndex = -1;
                    bonusMark = -1;
                    // 48 entries of 4 bytes in dirBytes (192) and 8 ints in edgeTable (384). Each
                    // entry's first byte is its own index, and every entry starts in listHeadData.
                    int groupCount2 = 48;
                    listHeadData = new byte[3];
                    colBytes = new byte[3];
                    initList(listHeadData);
                    initList(colBytes);

                    dirBytes = new byte[192];
                    edgeTable = new int[384];
                    for (int i = 0; i < groupCount2; i++) {
                        dirBytes[i << 2] = (byte) i;
                        appendToList(listHeadData, i);
                    }

                    (colorTable = new int[4])[0] = 117441145;
                    colorTable[1] = 50332268;
                    colorTable[2] = 117441137;
                    colorTable[3] = 117440515;
                    columnColors = loadIntBlock(0, 124, 44, (int[]) null);
                    tablesReady = true;
                }
            }

            pushMenu(0);
            if (comboCount != -1) {
                pushMenu(comboCount);
                comboCount = -1;
            }
        }
    }

    private static void clearUrlText() {
        urlText = null;
    }

    /**
     * In timed mode the session is set up once, guarded by canExit, and the result is always true.
     * Otherwise false means the menu is inactive and the caller starts a level.
     */
    private static boolean updateFrame() {
        if (isTimedMode) {
            if (!canExit && !dialogShown) {
                originX = 0;
                originY = 4;
                shakeTimer = 256;
                cameraY2 = -172032;
                cameraVelocity = 0;
                crashCount = 0;
                timeoutTimer = 0;
                initSession();
                hasShownIntro = true;
                pathNodes = new int[24];
                pathHead = 0;
                pathTail = 0;
                buildRotationMatrix(45056);
                setViewOffset(88, 110);
                buildRotationMatrix(32768);
                canExit = true;
            }
            renderPending = true;

            return true;
        }
        if (menuActive) {
            return false;
        }

        // Moves cameraY so that scoreD falls in [cameraY, cameraY + cashTotal). For example
        // cameraY 0, cashTotal 5 and scoreD 7 give cameraY 3.
        while (cameraY > scoreD) {
            cameraY--;
        }
        while (cameraY + cashTotal <= scoreD) {
            cameraY++;
        }
        updateScrollBounds();

        renderPending = true;

        return true;
    }

    /**
     * Trigger records are 4 shorts at 1633 + index*4: field 1 is the event type and field 3 a text
     * index. Only a type 1 event with no dialog yet shown opens the page and returns false; every
     * other case returns true.
     */
    private static boolean checkTriggerEvent(int triggerIndex) {
        short eventType = cellFlags[1633 + ((triggerIndex << 2) + 1)];
        if (!dialogShown && eventType == 1) {
            dialogShown = true;
            lastPushedIndex = triggerIndex;
            // The current cameraX is kept in backIndex while the page is shown.
            backIndex = cameraX;
            urlText = replacePlaceholder(textTable[2], textTable[cellFlags[1633 + ((triggerIndex << 2) + 3)]], 1);
            setupPageView(4, (new StringBuffer("\u0016")).append(urlText).toString(), 17, randomDelay(), 142,
                    198 - randomDelay(), 0, 0, 0, false);
            setPendingScroll(-1, false);
            lastNodeIndex = 0;
            return false;
        }
        return true;
    }

}
