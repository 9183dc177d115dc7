import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Canvas, game loop and resource loader in one class. Nearly all state is static and reached
 * through instance, and queued key codes are kept offset by 50.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int frameCounter;
    private static int scrollY;
    /**
     * Four-byte PNG chunk type names.
     */
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] pngTransparencyTag = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean isLoading2 = false;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[11883];
    private static boolean pendingRedraw;
    private static byte[] altBuffer = new byte[11883];
    private static Image[] frameImages = new Image[720];
    /**
     * 64 is FACE_PROPORTIONAL, 1 is STYLE_BOLD and 8 is SIZE_SMALL; 16 below asks for SIZE_LARGE.
     */
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font largeFont2 = Font.getFont(64, 1, 16);
    private static int selectedIndex = -1;
    private static int lastKey = -1;
    private static int clipX;
    private static int clipY;
    private static int dialogX;
    private static int animPhase2;
    private static int accumulatedTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int blinkTime;
    private static int maxScroll;
    private static int coins;
    private static int sampleCount;
    private static int frameSpeed;
    private static int startTime;
    private static int[] pickCounts = new int[4];
    private static byte[] optionBytes;
    private static short[] cellFlags;
    private static int[] colorPalette;
    private static boolean assetsLoaded;
    private static DataInputStream dataStream;
    /**
     * The length must match the 183 strings read by loadTextTable.
     */
    private static String[] textTable = new String[183];
    /**
     * Paired with flagTable by index: true marks a press, false a release.
     */
    private static int[] keyQueue = new int[20];
    /**
     * Indexed by raw key code plus 50, as keyPressed stores it.
     */
    private static boolean[] keyDown = new boolean[111];
    private static boolean[] flagTable = new boolean[20];
    private static int queueSize = 0;
    private static boolean flagsVisible;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static boolean paintPending = false;
    private static boolean backBufferDirty;
    private static DataOutputStream outputStream;
    private static boolean inputLocked;
    private static boolean forceRedraw;
    public static boolean inBackground;
    private static boolean renderPending;
    private static boolean fullRedraw;
    private static GameScreen instance;
    private static int lastInputMillis;
    private static Object inputLock = new Object();
    private static boolean menuActive;
    private static boolean isTimedMode;
    private static boolean dialogShown;
    private static boolean canExit;
    private static int[] hudPositions = new int[5];
    private static int[] menuItems = new int[9];
    private static int menuIndex;
    private static int scoreD;
    private static int itemCount;
    private static int menuPhase;
    private static int lastNodeIndex;
    private static int bonusCount;
    private static int pageIndex;
    private static int cameraX;
    private static short[] glyphRuns = new short[40];
    private static int columnCount;
    private static int bgColor;
    private static int drawDialog;
    private static int menuIndex3;
    private static byte levelIndex;
    private static byte worldIndex;
    private static byte[] ruleTable;
    private static int currentCount;
    private static int[] cellGrid;
    private static int busyTimer;
    private static byte activeColumn;
    private static int drawY;
    private static int hasBack;
    private static boolean isLoading;
    private static int baseScore;
    private static byte detailIndex;
    private static int lastTickTime;
    private static byte animFrame;
    private static int selectedCell;
    private static int cursorCol;
    private static int cursorRow;
    private static int cursorPhase;
    private static byte[] directionTable;
    private static int mode;
    private static int nextScreen;
    private static boolean paused;
    private static CardSlot[] levelSlots;
    private static byte pendingLevels;
    private static byte levelIndex3;
    private static int idleTimer;

    // Advances the frame clock and smooths the per-frame time step.
    private static void updateTiming() {
        // dialogX counts calls. coins keeps the clock from before this update, and maxScroll gets
        // the milliseconds since startTime.
        dialogX++;
        coins = animPhase2;
        int delta = (maxScroll = (int) System.currentTimeMillis() - startTime) - coins;
        // Shifts the four-sample history left so pickCounts[3] always holds the newest elapsed
        // time.
        for (int i = 0; i < 3; i++) {
            pickCounts[i] = pickCounts[i + 1];
        }
        pickCounts[3] = maxScroll;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // Average interval over the last four samples at most, taken as newest minus oldest
            // held. Samples 0, 16, 33, 50 give 50 / 3 = 16 ms.
            frameSpeed = (maxScroll - pickCounts[4 - sampleCount]) / (sampleCount - 1);
        } else {
            frameSpeed = 0;
        }
        frameDelta = animPhase2;
        // Advances the smoothed clock by the predicted step, then closes a quarter of the gap to
        // real time. The shift binds after the subtraction. Example: animPhase2 100, frameSpeed 16
        // and elapsed 124 give 116 + (8 >> 2) = 118, so frameDelta is 18.
        frameDelta = (animPhase2 = (animPhase2 += frameSpeed) + (maxScroll - animPhase2 >> 2)) - frameDelta;
        // A jump of more than a second either way against the previous clock is not applied; a
        // fixed 10 ms step replaces it.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }
        // The quarter correction can pull the clock backwards, but a negative step is never passed
        // on.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (forceRedraw) {
            // accumulatedTime only grows while forceRedraw is set.
            accumulatedTime += frameDelta;
        }
        // The blink flag flips after more than 300 ms of smoothed time.
        if (animPhase2 - blinkTime > 300) {
            blinkOn = !blinkOn;
            blinkTime = animPhase2;
        }
    }

    private static void saveOptions() {
        saveRecord("ropt", optionBytes);
    }

    // Advances timing while assets load and refreshes the display every 300 ms.
    private static void tickFrame(int ticks, int flags) {
        // Does nothing until assetsLoaded is set. After that, the loading frame is redrawn at most
        // once per 300 ms of smoothed time.
        if (!assetsLoaded) {
            return;
        }
        updateTiming();
        if (animPhase2 - lastTickTime > 300) {
            drawLoadingFrame();
            lastTickTime = animPhase2;
            animFrame++;
        }
        fullRedraw = true;
    }

    // Called when the canvas is hidden; pauses the game.
    public final void hideNotify() {
        paused = true;
        if (isTimedMode && !dialogShown) {
            // Injects a press of the first key of group 196627. Subtracting 50 cancels the offset
            // that keyPressed adds, so the queued code equals cellFlags[19].
            instance.keyPressed(cellFlags[19] - 50);
        }
        fullRedraw = true;
        // Hiding while forceRedraw is set also returns to the menu.
        if (forceRedraw) {
            resetToMenu();
        }
        inBackground = true;
    }

    // Called when the canvas is shown again; clears input and requests a redraw.
    public final void showNotify() {
        clearKeyState();
        fullRedraw = true;
        renderPending = true;
        if (isTimedMode && !dialogShown) {
            // Same synthetic press as in hideNotify, sent on return while the timed screen shows
            // no dialog.
            instance.keyPressed(cellFlags[19] - 50);
        }
        inBackground = false;
    }

    // Loads the first stored record from a RecordStore by name.
    private static byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] bytes = null;
        try {
            // Returns null when the store does not exist (it is not created here) or record 1
            // cannot be read. The store is closed in every case.
            bytes = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e1) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e1) {
        }
        return bytes;
    }

    // Writes data to a RecordStore, replacing the first record or adding it.
    private static boolean saveRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            // Record IDs in a new store start at 1, so either branch leaves the data in record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e1) {
            // Any failure, including null data, yields false. Close failures do not change the
            // result.
            ok = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e1) {
        }
        return ok;
    }

    // Closes the currently open resource stream.
    private static void closeResource() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e1) {
            }
            dataStream = null;
        }
    }

    // Opens a resource file and skips ahead to the requested offset.
    private static void openResource(String name, long length) {
        try {
            // Keeps the loading display animating while resources open.
            tickFrame(4, (int) length);
            closeResource();
            DataInputStream stream = new DataInputStream(((Object) instance).getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).toString()));
            // skip may consume fewer bytes than asked, so it repeats until the whole offset is
            // passed.
            for (; length > 0L; length -= stream.skip(length)) {
            }
            dataStream = stream;
            return;
        } catch (Exception e1) {
            // On failure dataStream stays null, because the previous stream was already closed.
            return;
        }
    }

    // Reads exactly the requested number of bytes into the buffer.
    private static void readFully(int offset, int count, byte[] buf) {
        try {
            int read;
            // read may return fewer bytes than asked, so the loop continues until count bytes have
            // been placed from offset on.
            for (; count > 0; count -= read) {
                read = dataStream.read(buf, offset, count);
                offset += read;
            }
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    // Loads a block of bytes from an indexed resource file.
    private static byte[] loadBlock(int blockId, int offset, int size, byte[] unused) {
        // The returned array is always exactly size bytes.
        byte[] bytes = new byte[size];
        try {
            if (false) {
                throw (IOException) null;
            }
            openResource(new StringBuffer("b").append(blockId).toString(), offset);
            readFully(0, size, bytes);
            closeResource();
        } catch (IOException e1) {
        }
        return bytes;
    }

    // Loads a block of bytes and interprets it as an array of ints.
    private static int[] loadIntBlock(int blockId, int offset, int size, int[] unused) {
        int[] result = new int[size >> 2];
        byte[] bytes = loadBlock(blockId, offset, size, null);
        // Big-endian: bytes 00 00 01 2C give 300. size must be a multiple of 4, or the last read
        // goes past the array.
        for (int i = 0; i < size; i += 4) {
            result[i >> 2] = ((bytes[i] & 0xff) << 24) + ((bytes[i + 1] & 0xff) << 16) + ((bytes[i + 2] & 0xff) << 8)
                    + (bytes[i + 3] & 0xff);
        }
        return result;
    }

    // Loads and caches the string table.
    private static void loadTextTable(int index) {
        // The table is loaded as a whole. A non-null entry at the index taken from cellFlags[index
        // + 825] counts as loaded.
        if (textTable[cellFlags[index + 825]] != null) {
            return;
        }
        try {
            // The strings start at offset colorPalette[0] in resource "l". Exactly 183 are read,
            // matching the length of textTable.
            openResource("l", colorPalette[0]);
            for (int i = 0; i < 183; i++) {
                textTable[i] = dataStream.readUTF();
            }
            closeResource();
            return;
        } catch (Exception e1) {
            // On error the remaining entries stay null, so a later call may read the table again.
            return;
        }
    }

    // Replaces a "%n" placeholder in a string with the given value.
    private static String replacePlaceholder(String text, String value, int index) {
        String placeholder = new StringBuffer("%").append(index).toString();
        int pos;
        // Only the first occurrence is replaced, and the text is returned unchanged when the
        // placeholder is missing. Example: index 1 with "5" turns "x%1y" into "x5y".
        if ((pos = text.indexOf(placeholder)) == -1) {
            return text;
        }
        String result;
        return result = new StringBuffer().append(text.substring(0, pos)).append(value)
                .append(text.substring(pos + placeholder.length(), text.length())).toString();
    }

    // Releases all currently held keys and clears the key queue.
    private static void clearKeyState() {
        // Pending releases are dropped along with presses, and keyDown is cleared so no key stays
        // held.
        queueSize = 0;
        for (int i = 0; i < 111; i++) {
            keyDown[i] = false;
        }
    }

    // Queues a key press and wakes any thread waiting on user input.
    public final void keyPressed(int key) {
        // Any key refreshes lastInputMillis and wakes threads waiting on inputLock, including a
        // key that is rejected below.
        lastInputMillis = (int) System.currentTimeMillis();
        synchronized (inputLock) {
            inputLock.notifyAll();
        }
        int low = 0;
        // Only raw codes -50 through 60 are kept. They are stored shifted by 50 into 0 to 110, the
        // range of keyDown. Example: KEY_NUM5 (53) is stored as 103.
        if (key + 50 >= 111) {
            low = 1;
        }
        int high = 0;
        if (key < -50) {
            high = 1;
        }
        if ((low | high) != 0) {
            return;
        }
        flagsVisible = true;
        // The queue holds 20 entries. Once 19 are pending, every pending event and held key is
        // discarded so the next write stays in bounds.
        if (queueSize >= 19) {
            clearKeyState();
        }
        key += 50;
        keyQueue[queueSize] = key;
        flagTable[queueSize] = true;
        queueSize++;
    }

    // Queues a key release event for the given key code.
    public final void keyReleased(int key) {
        // Releases are range-checked like presses, but they do not refresh lastInputMillis or wake
        // waiting threads.
        int low = 0;
        if (key + 50 >= 111) {
            low = 1;
        }
        int high = 0;
        if (key < -50) {
            high = 1;
        }
        if ((low | high) != 0) {
            return;
        }
        flagsVisible = true;
        if (queueSize >= 19) {
            clearKeyState();
        }
        key += 50;
        keyQueue[queueSize] = key;
        flagTable[queueSize] = false;
        queueSize++;
    }

    // Handles every key event queued since the last frame.
    private static void processKeyQueue() {
        // Press events mark the key held and are dispatched; release events only clear the held
        // flag. The queue is emptied after the loop even if dispatch changed state partway
        // through.
        for (int idx = 0; idx < queueSize; idx++) {
            int key = keyQueue[idx];
            if (flagTable[idx]) {
                keyDown[key] = true;
                if (cameraX != 0) {
                    if (cameraX == 0) {
                        continue;
                    }
                    int keyCode = key;
                    int action;
                    // With odd cameraX, the two scroll groups scroll the view and consume the key
                    // before any menu or game handling.
                    if ((cameraX & 1) == 1) {
                        if (matchesKey(keyCode, 131087)) {
                            scrollByKey(4);
                            action = 1;
                        } else if (matchesKey(keyCode, 131089)) {
                            scrollByKey(2);
                            action = 1;
                        } else {
                            action = 0;
                        }
                    } else {
                        action = 0;
                    }
                    if (action != 0) {
                        continue;
                    }
                }
                if (!forceRedraw) {
                    int keyCode = key;
                    if (!menuActive) {
                        if (dialogShown) {
                            if (matchesKey(keyCode, 196627)) {
                                handleCommand(9, 1);
                            }
                            if (matchesKey(keyCode, 131094)) {
                                handleCommand(10, 1);
                            }
                            if (matchesKey(keyCode, 131087) && --lastNodeIndex < 0) {
                                lastNodeIndex = 0;
                            }
                            if (matchesKey(keyCode, 131089) && ++lastNodeIndex >= bgColor - 1) {
                                lastNodeIndex = bgColor - 1;
                            }
                        } else if (isTimedMode) {
                            if (canExit && matchesKey(keyCode, 262171)) {
                                isTimedMode = false;
                                loadMenuState();
                                clearKeyState();
                            }
                        } else {
                            switch (menuPhase) {
                                case 0: {
                                    int action = 0;
                                    if (matchesKey(keyCode, 131087)) {
                                        action = -1;
                                    }
                                    if (matchesKey(keyCode, 131089)) {
                                        action = 1;
                                    }
                                    // Steps in the chosen direction with wraparound, and keeps
                                    // stepping past items whose flag word at cellFlags[1633 + item
                                    // * 4 + 2] is nonzero. Example: item 3 reads cellFlags[1647].
                                    while (action != 0) {
                                        // Restarts the blink so the new highlight shows at once.
                                        blinkOn = true;
                                        blinkTime = animPhase2;
                                        if ((scoreD += action) < 0) {
                                            scoreD = itemCount - 1;
                                        }
                                        if (scoreD >= itemCount) {
                                            scoreD = 0;
                                        }
                                        short next;
                                        if ((next = cellFlags[1633 + ((menuItems[scoreD] << 2) + 2)]) == 0) {
                                            action = 0;
                                        }
                                    }
                                    int item = menuItems[scoreD];
                                    if (!matchesKey(keyCode, 196627) && !matchesKey(keyCode, 131103) && !matchesKey(keyCode, 131105)) {
                                        break;
                                    }
                                    // The same item gets step 1 from the confirm group, step 2
                                    // from group 131103 and step 3 from group 131105.
                                    int step = 1;
                                    if (!matchesKey(keyCode, 196627)) {
                                        if (matchesKey(keyCode, 131103)) {
                                            step = 2;
                                        } else if (matchesKey(keyCode, 131105)) {
                                            step = 3;
                                        }
                                    }
                                    handleCommand(item, step);
                                    break;
                                }
                                case 1: {
                                    int cmd = hudPositions[menuIndex];
                                    int item = keyCode;
                                    int handled;
                                    // On page 5 every key is consumed here. Other pages fall
                                    // through to the back-key handling below.
                                    if (cmd == 5) {
                                        int cmd2 = hudPositions[menuIndex];
                                        int item2 = item;
                                        if (matchesKey(item, 131089)) {
                                            if (menuIndex3 < columnCount - 1) {
                                                scrollByKey(2);
                                            }
                                        } else if (matchesKey(item2, 131087)) {
                                            if (menuIndex3 > 0 || bonusCount > 0) {
                                                scrollByKey(4);
                                            }
                                        } else if (matchesKey(item2, 131094)) {
                                            popMenu();
                                        } else if (matchesKey(item2, 196627)) {
                                            int cmd3 = cmd2;
                                            if (cmd2 == 5) {
                                                openPromoLink();
                                            } else {
                                                destroyMidlet();
                                            }
                                        }
                                        handled = 1;
                                    } else {
                                        handled = 0;
                                    }
                                    if (handled == 0) {
                                        break;
                                    }
                                    continue;
                                }
                                case 2: {
                                    int cmd = hudPositions[menuIndex];
                                    int item = keyCode;
                                    handled:
                                    {
                                        switch (cmd) {
                                            // When tryMove returns false, the key falls through to
                                            // the back-key check after the switch.
                                            case 11:
                                                if (!tryMove(item)) {
                                                    break;
                                                }
                                                break handled;
                                            case 12: {
                                                int item3 = item;
                                                // Keys are ignored while busyTimer runs. During
                                                // loading only the 196616 group is accepted, and it
                                                // just ends loading.
                                                if (busyTimer == 0) {
                                                    if (isLoading) {
                                                        if (matchesKey(item3, 196616)) {
                                                            isLoading = false;
                                                            drawHeader();
                                                        }
                                                    } else {
                                                        byte fromCol;
                                                        byte toCol;
                                                        int dir;
                                                        // With hasBack set to 1, any key moves the selection
                                                        // from the active column back to column 0.
                                                        if (hasBack == 1) {
                                                            fromCol = activeColumn;
                                                            toCol = 0;
                                                            dir = -1;
                                                        } else {
                                                            if (matchesKey(item3, 131085)) {
                                                                baseScore = currentCount;
                                                                setPendingScroll(0, true);
                                                                popMenu();
                                                                break handled;
                                                            }
                                                            byte fromCol2 = activeColumn;
                                                            byte drop = dropPiece(item3, activeColumn, 0, 4, true);
                                                            if (matchesKey(item3, 196616)) {
                                                                baseScore = currentCount;
                                                                showMenu();
                                                                drawY = 0;
                                                                setPhase(1);
                                                                setPendingScroll(0, true);
                                                                break handled;
                                                            }
                                                            fromCol = fromCol2;
                                                            toCol = drop;
                                                            dir = matchesKey(item3, 131076) ? -1 : 1;
                                                        }
                                                        changeSelection(fromCol, toCol, dir);
                                                    }
                                                }
                                                break handled;
                                            }
                                            case 13: {
                                                int item4 = item;
                                                if (busyTimer == 0) {
                                                    if (isLoading) {
                                                        if (matchesKey(item4, 196616)) {
                                                            isLoading = false;
                                                            setPendingScroll(0, true);
                                                        }
                                                    } else if (matchesKey(item4, 196616)) {
                                                        byte oldDetail = detailIndex;
                                                        byte limit = ruleTable[activeColumn];
                                                        // The choice is accepted only when it is below the
                                                        // limit stored in ruleTable for the active column;
                                                        // otherwise detailIndex is left as it was.
                                                        if (detailIndex < limit) {
                                                            levelIndex = detailIndex;
                                                            worldIndex = activeColumn;
                                                            menuActive = true;
                                                        } else {
                                                            detailIndex = (byte) oldDetail;
                                                        }
                                                    } else {
                                                        if (matchesKey(item4, 131085)) {
                                                            setPhase(1);
                                                        }
                                                        byte oldDetail = detailIndex;
                                                        int limit = 9;
                                                        int zero = 0;
                                                        byte current = oldDetail;
                                                        byte moved;
                                                        // The 131072 and 131074 groups move detailIndex by
                                                        // one through clampAdd, with bounds 0 and 9.
                                                        detailIndex = (byte) (moved = matchesKey(item4, 131072) ? clampAdd(current, 0, 9, -1)
                                                                : matchesKey(item4, 131074) ? clampAdd(current, 0, 9, 1) : current);
                                                    }
                                                }
                                                break handled;
                                            }
                                            default:
                                                break;
                                        }
                                        if (matchesKey(item, 131085)) {
                                            popMenu();
                                        }
                                    }
                                    // Scroll keys restart the blink so the highlight stays visible
                                    // while moving.
                                    if (!matchesKey(keyCode, 131087) && !matchesKey(keyCode, 131089)) {
                                        continue;
                                    }
                                    blinkOn = true;
                                    blinkTime = animPhase2;
                                    continue;
                                }
                                default:
                                    break;
                            }
                            // Back group. From the top menu it sends command 6 when inputLocked is
                            // set and 5 otherwise; from any deeper menu it sends 8.
                            if (matchesKey(keyCode, 131094)) {
                                if (menuIndex == 0) {
                                    if (inputLocked) {
                                        handleCommand(6, 1);
                                    } else {
                                        handleCommand(5, 1);
                                    }
                                } else {
                                    handleCommand(8, 1);
                                }
                            }
                        }
                    }
                } else {
                    int keyCode = key;
                    int item = key;
                    CardSlot entry;
                    // The 131085 group pauses and returns to the menu, except in mode 0 when the
                    // current slot's state is 1. Slots are used as a ring of eight through
                    // levelIndex3 & 7.
                    if (matchesKey(key, 131085) && (mode != 0 || (entry = levelSlots[levelIndex3 & 7]).state != 1)) {
                        paused = true;
                        resetToMenu();
                    } else {
                        switch (mode) {
                            case 0:
                                handleKey(item);
                                break;
                            case 1:
                            case 10: {
                                int item5 = item;
                                if (matchesKey(item, 44)) {
                                    addMenuItem(0, 1, buildItemText(""), -1, 0, 0);
                                    break;
                                }
                                if (selectedCell != -1) {
                                    int item6 = item5;
                                    if (matchesKey(item5, 131083)) {
                                        moveSelection(cursorCol, cursorRow);
                                        break;
                                    }
                                    // Standing on the selected cell forces cursorPhase 6, so the
                                    // lookups read directionTable[24] to [27].
                                    if ((cursorCol << 16 | cursorRow) == selectedCell) {
                                        cursorPhase = 6;
                                    }
                                    // directionTable holds four targets per phase, in the order of
                                    // groups 131072, 131078, 131074 and 131076.
                                    if (matchesKey(item6, 131072)) {
                                        selectItem(directionTable[cursorPhase << 2]);
                                        break;
                                    }
                                    if (matchesKey(item6, 131078)) {
                                        selectItem(directionTable[(cursorPhase << 2) + 1]);
                                        break;
                                    }
                                    if (matchesKey(item6, 131074)) {
                                        selectItem(directionTable[(cursorPhase << 2) + 2]);
                                        break;
                                    }
                                    if (matchesKey(item6, 131076)) {
                                        selectItem(directionTable[(cursorPhase << 2) + 3]);
                                    }
                                    break;
                                }
                                // Cells are stored at row * 4 + col, giving four columns by
                                // sixteen rows. Vertical moves step two rows, which keeps the row
                                // parity.
                                if (matchesKey(item5, 131074)) {
                                    if (cursorRow < 14) {
                                        cursorRow += 2;
                                        // Selection keys pack the cursor as col << 16 | row;
                                        // column 2, row 5 gives 131077.
                                        selectCell(cursorCol << 16 | cursorRow, 0, true);
                                    }
                                    break;
                                }
                                if (matchesKey(item5, 131072)) {
                                    if (cursorRow > 1) {
                                        int row = cursorRow - 2;
                                        // Moving up happens only onto a cell whose low four bits
                                        // are nonzero. Otherwise the cursor stays where it is and
                                        // is selected again.
                                        if ((cellGrid[(row << 2) + cursorCol] & 0xf) != 0) {
                                            cursorRow = row;
                                        }
                                        selectCell(cursorCol << 16 | cursorRow, 0, true);
                                    }
                                    break;
                                }
                                if (matchesKey(item5, 131078)) {
                                    int col1 = cursorCol;
                                    int row1 = cursorRow;
                                    // Sideways moves pass to a neighbouring row of the other
                                    // parity. From an even row the cursor cannot move on from
                                    // column 3.
                                    if ((cursorRow & 1) == 0) {
                                        if (cursorCol == 3) {
                                            break;
                                        }
                                        if (cursorRow > 0) {
                                            row1--;
                                        } else {
                                            if (cursorRow >= 15) {
                                                break;
                                            }
                                            row1++;
                                        }
                                    } else {
                                        if (cursorCol >= 3) {
                                            break;
                                        }
                                        row1--;
                                        col1++;
                                    }
                                    // Landing on an empty cell drops the cursor two more rows, but
                                    // only while it is above row 14.
                                    if ((cellGrid[(row1 << 2) + col1] & 0xf) != 0) {
                                        cursorRow = row1;
                                        cursorCol = col1;
                                    } else {
                                        cursorRow = row1;
                                        cursorCol = col1;
                                        if (cursorRow < 14) {
                                            cursorRow += 2;
                                        }
                                    }
                                    selectCell(cursorCol << 16 | cursorRow, 0, true);
                                    break;
                                }
                                if (matchesKey(item5, 131076)) {
                                    int col1 = cursorCol;
                                    int row1 = cursorRow;
                                    if ((cursorRow & 1) == 1) {
                                        if (cursorRow <= 0) {
                                            break;
                                        }
                                        row1--;
                                    } else {
                                        if (cursorCol <= 0) {
                                            break;
                                        }
                                        if (cursorRow > 0) {
                                            row1--;
                                            col1--;
                                        } else {
                                            row1++;
                                            col1--;
                                        }
                                    }
                                    if ((cellGrid[(row1 << 2) + col1] & 0xf) != 0) {
                                        cursorRow = row1;
                                        cursorCol = col1;
                                    } else {
                                        cursorRow = row1;
                                        cursorCol = col1;
                                        if (cursorRow < 14) {
                                            cursorRow += 2;
                                        }
                                    }
                                    selectCell(cursorCol << 16 | cursorRow, 0, true);
                                    break;
                                }
                                if (matchesKey(item5, 131083)) {
                                    moveSelection(cursorCol, cursorRow);
                                }
                                break;
                            }
                            case 8:
                                // A key press sets idleTimer to 5000 once it has passed 1000.
                                if (idleTimer > 1000) {
                                    idleTimer = 5000;
                                }
                                break;
                            case 11:
                                if (tryMove(item)) {
                                    int nextBefore = nextScreen;
                                    // Screen 11 is followed by screen 1.
                                    if (nextScreen == 11) {
                                        nextScreen = 1;
                                    }
                                    applyMode(nextScreen, 0);
                                    // After screen 0, the current slot's kind is applied, or
                                    // nextScreen again when kind is -1. The slot's icon is then
                                    // dropped and the ring moves on, opening the next dialog while
                                    // slots remain.
                                    if (nextBefore == 0) {
                                        CardSlot slot;
                                        if ((slot = levelSlots[levelIndex3 & 7]).kind != -1) {
                                            applyMode(slot.kind, 0);
                                        } else {
                                            applyMode(nextScreen, 0);
                                        }
                                        slot.icon = null;
                                        setPendingScroll(0, true);
                                        pendingLevels--;
                                        levelIndex3++;
                                        if (pendingLevels > 0) {
                                            startDialog();
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
            }
        }
        queueSize = 0;
    }

    // Tests whether a key, or any key of a key group, is held down.
    private static boolean isKeyGroupDown(int group) {
        // Same group encoding as matchesKey. Group entries of 111 or more are skipped because
        // keyDown has no slot for them.
        if (group >= 65536) {
            for (int i = 0; i < group >> 16; i++) {
                short code;
                if ((code = cellFlags[(group & (char) -1) + i]) < 111 && keyDown[code]) {
                    return true;
                }
            }
            return false;
        }
        if (group < 111) {
            return keyDown[group];
        }
        return false;
    }

    // Tests whether a raw key code matches a key or key range specifier.
    private static boolean matchesKey(int keyCode, int code) {
        if (code < 65536) {
            boolean same = false;
            if (keyCode == code) {
                same = true;
            }
            return same;
        }
        // Codes of 65536 and above name a key group. The high 16 bits count its entries and the
        // low 16 bits index cellFlags. Example: 131087 is 2 << 16 | 15 and matches cellFlags[15]
        // or cellFlags[16].
        for (int i = 0; i < code >> 16; i++) {
            if (cellFlags[(code & (char) -1) + i] == keyCode) {
                return true;
            }
        }
        return false;
    }

    // Ensures the off-screen back buffer is allocated and repainted to the canvas.
    private void createBackBuffer() {
        // The 176 by 220 buffer is made once and then reused. serviceRepaints blocks until the
        // queued paint has run.
        if (backBuffer == null || backGraphics == null) {
            backGraphics = (backBuffer = Image.createImage(176, 220)).getGraphics();
        }
        backBufferDirty = false;
        paintPending = true;
        repaint();
        serviceRepaints();
    }

}
