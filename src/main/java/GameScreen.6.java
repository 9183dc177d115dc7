import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] imagePixels;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] plteTag = "PLTE".getBytes();
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] packBuffer = new byte[11883];
    private static int packLength;
    private static byte[] imageBuffer = new byte[11883];
    private static int imageLength;
    private static int imageOffset;
    private static int loadedPack = -1;
    private static int screenState;
    private static int frameDelta;
    private static boolean pauseRequested;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int[] clipStack = new int[4];
    private static short[] stateTable;
    private static int[] resourceTable;
    private static boolean keyLocked;
    private static int keyState;
    private static String[] texts = new String[183];
    private static boolean[] switches = new boolean[111];
    private static boolean[] keyFlags = new boolean[20];
    private static int ticks = 0;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static boolean fullRedraw;
    private static GameMidlet midlet;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int offsetX;
    private static int offsetY;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int menuTimer;
    private static int[] levelParams;
    private static int loadedFlags;
    private static boolean levelFinished;
    private static byte currentLevel;
    private static byte currentWorld;
    private static byte unlockFlags;
    private static byte[] unlockedLevels;
    private static int spawnTicks;
    private static int lastScore;
    private static int score;
    private static int clearedCount;
    private static int attempt;
    private static int selectedLevel;
    private static int autoSpawnTicks;
    private static int spawnedCount;
    private static boolean newBest;
    private static byte[] levelData;
    private static int weightOffset;
    private static boolean scoreChanged;
    private static int[] levelOffsets;
    private static int[] levelLengths;
    private static boolean levelDataLoaded;
    /**
     * 16 rows of 4 cells at row * 4 + column; odd rows use only columns 0-2. Bits 0-3 hold the
     * type, bit 4 a flag, bits 5-7 the bonus.
     */
    private static int[] cells;
    /**
     * 8 shorts per cell: x and y (y in eighths of a pixel), two motion values, two offsets in
     * 1/256 pixel, shade index and shade amount.
     */
    private static short[] spriteAttrs;
    private static byte[] cellMarks;
    private static byte[] typeCounts;
    private static int barWidth;
    private static int groupSize;
    private static byte nextMark;
    private static int slideDuration;
    private static int slideTime;
    private static int boardX;
    private static int boardY;
    private static byte[] eventFlags;
    private static int symbolTimer;
    private static int currentSymbol;
    private static int pendingDrop;
    private static int pendingDropX;
    private static int pendingDropY;
    private static int finishTimer;
    private static boolean viewportMoved;
    private static int idleTicks;
    private static int[] bestScores;
    private static byte themeIndex;
    private static boolean firstRun;
    private static int bonusCount;
    private static int boardSpan;
    private static int frameWidth;
    private static int frameInset;
    private static int panelY;
    private static int skinFrame;
    private static boolean tablesLoaded;
    private static int[] particleSlots;
    private static int[] headerTable;
    private static byte[] shapeData;
    private static short[] pathTable;
    private static boolean levelRunning;
    private static int runTicks;
    private static int[] trailData;
    private static int[] effectList;
    private static int effectCount;
    private static int[] eventData;
    private static int eventCount;

    private static void initLevel() {
        stateTable[1707] = 2;
        if (!levelDataLoaded) {
            // spawn weight tables of all 5 worlds x 10 levels are packed into one buffer
            levelData = new byte[3500];
            levelOffsets = new int[50];
            levelLengths = new int[50];
            int offset = 0;
            int index = 0;
            for (int world = 0; world < 5; world++) {
                for (int level = 0; level < 10; level++) {
                    byte[] block;
                    // resourceTable entries are three ints each after offset 52; these start at
                    // entry 55. All 50 blocks must fit in the 3500 bytes.
                    System.arraycopy(block = loadBlock(resourceTable[52 + (index + 55) * 3], resourceTable[52 + ((index + 55) * 3 + 1)],
                            resourceTable[52 + ((index + 55) * 3 + 2)], (byte[]) null), 0, levelData, offset, block.length);
                    levelOffsets[index] = offset;
                    levelLengths[index] = block.length;
                    offset += block.length;
                    index++;
                }
            }
            levelDataLoaded = true;
        }
        loadTextTable(3);
        loadSprites(8);
        if ((loadedFlags & 0x20) == 0) {
            loadedFlags |= 0x20;
        }
        viewportMoved = false;
        loadSprites(9 + themeIndex);
        // Each theme has 9 frames, starting at 641.
        skinFrame = 641 + themeIndex * 9;
        setupBoard();
        setupCounters();
        effectList = new int[64];
        effectCount = 0;
        slideDuration = 300;
        slideTime = 0;
        if (!tablesLoaded) {
            particleSlots = new int[12];
            shapeData = loadBlock(0, 0, 28, (byte[]) null);
            short[] offsets = new short[12];
            byte[] raw = loadBlock(0, 28, 24, (byte[]) null);
            // big-endian 16-bit values
            for (int pos = 0; pos < 24; pos += 2) {
                offsets[pos >> 1] = (short) (((raw[pos] & 0xff) << 8) + (raw[pos + 1] & 0xff));
            }
            pathTable = offsets;
            loadIntBlock(0, 52, 56, (int[]) null);
            headerTable = loadIntBlock(0, 108, 16, (int[]) null);
            tablesLoaded = true;
        }
        // isqrt(432) is 20, so barWidth is 20; adding 16 before >> 8 leaves it unchanged.
        barWidth = (isqrt(432) << 8) + 16 >> 8;
        // With barWidth 20: 88 - 70 - 2 = 16.
        boardX = 88 - (barWidth * 7 >> 1) - (24 - barWidth >> 1);
        boardY = 9;
        boardY = 9 + 2;
        // 16 rows of 12 pixels make 192.
        int boardBottom = getFrameHeight(skinFrame + 4) + 192;
        int slack;
        // Free space below the 220-pixel height pushes the board down.
        if ((slack = 220 - (boardY + boardBottom)) > 0) {
            boardY += slack;
        }
        int total = boardBottom + getFrameHeight(skinFrame + 2) - 12;
        // When board and frame fit in 220, the board is centred vertically instead. It never
        // starts above 16.
        if (220 >= total) {
            boardY = getFrameHeight(skinFrame + 2) - 12 + (220 - total >> 1);
        }
        if (boardY < 16) {
            boardY = 16;
        }
        // With barWidth 20: 160 + 4 - 12 = 152.
        boardSpan = (barWidth << 3) + (24 - barWidth) - 12;
        frameInset = -6 - (barWidth >> 1);
        // frameInset is -6 - 10 = -16, so with boardX 16 frameWidth is the full 176.
        frameWidth = 176 - (boardX + frameInset << 1);
        panelY = 190;
        eventFlags = new byte[32];
        eventData = new int[32];
        eventCount = 0;
        attempt = 0;
        selectedLevel = currentLevel;
        // Only the very first entry into world 0 level 1 plays level 0 as attempt 1; firstRun is
        // cleared right after.
        if (currentWorld == 0 && firstRun && currentLevel == 1) {
            selectedLevel = 0;
            attempt = 1;
        }
        firstRun = false;
        startICounter(false);
        levelRunning = true;
        runTicks = 0;
        levelFinished = false;
        fullRedraw = true;
    }

    private static void releaseLevel() {
        processListA();
        saveState();
        eventData = null;
        eventFlags = null;
        releaseBuffers();
        effectList = null;
        trailData = null;
        stateTable[1707] = 0;
    }

    private static void markFinished() {
        if (countFilledSlots(0) > 0) {
            finishTimer = 12;
        }
        levelFinished = true;
    }

    private static void resetState3() {
        currentLevel = 0;
        currentWorld = 0;
        unlockFlags = 0;
        for (int world = 0; world < 5; world++) {
            unlockedLevels[world] = 0;
        }
        unlockFlags |= 5;
        unlockedLevels[0] = 1;
        unlockedLevels[1] = 1;
        unlockedLevels[2] = 1;
        unlockedLevels[3] = 1;
        unlockedLevels[4] = 1;
    }

    // Picks an index from the current level's weight table; -1 when all weights are zero.
    private static int decodeSymbol(int start) {
        // roll is 0..127. The first index whose running unsigned sum exceeds roll wins: weights
        // 32, 96 give 0 for rolls 0-31 and 1 for 32-127. If the weights total less than 128, a
        // high roll yields count, one past the last index.
        int roll = nextRandom() & 0x7f;
        int sum = 0;
        int symbol = 0;
        // The table at offset start in the level's block is a count byte followed by that many
        // weights.
        byte count = levelData[start + levelOffsets[currentWorld * 10 + currentLevel]];
        for (int n = 0; n < count; n++) {
            sum += levelData[start + n + 1 + levelOffsets[currentWorld * 10 + currentLevel]] & 0xff;
            if (roll < sum) {
                break;
            }
            symbol++;
        }
        if (sum == 0) {
            return -1;
        }
        return symbol;
    }

    private static int pickTile() {
        // levelParams holds 16 ints per level at (world * 10 + level) << 4. Field 8 selects random
        // tiles 1..13 (0) or the weight table (2).
        switch (levelParams[8 + (currentWorld * 10 + currentLevel << 4)]) {
            case 0:
                return nextRandom() % 13 + 1;
            case 2:
                {
                    int tile;
                    // Index 0, the -1 of an all-zero table and the one-past-the-end index all
                    // yield no tile.
                    if ((tile = decodeSymbol(0)) != 0 && tile < levelData[levelOffsets[currentWorld * 10 + currentLevel]]) {
                        // With field 11 at 1, only types already on the board, as counted by
                        // layoutCells, may spawn.
                        if (levelParams[11 + (currentWorld * 10 + currentLevel << 4)] == 1 && typeCounts[tile] == 0) {
                            return -1;
                        }
                        return tile;
                    }
                    return -1;
                }
            default:
                return -1;
        }
    }

    private static void spawnPiece(int source) {
        int column = 0;
        int row = 0;
        int tile = 0;
        if (levelParams[8 + (currentWorld * 10 + currentLevel << 4)] == 0) {
            row = nextRandom() & 1;
            column = nextRandom() % (4 - (row & 1));
            tile = nextRandom() % 13 + 1;
        }
        if (levelParams[8 + (currentWorld * 10 + currentLevel << 4)] == 2) {
            row = nextRandom() & 1;
            column = nextRandom() & 4 - (row & 1);
            tile = pickTile();
        }
        if (tile >= 0) {
            dropPiece(column, row, tile, 0, false);
            spawnedCount++;
        }
    }

    private static void tickTimer2() {
        spawnTicks++;
        // Bit 8 of field 5 spawns a piece on every call.
        if ((levelParams[5 + (currentWorld * 10 + currentLevel << 4)] & 8) != 0) {
            spawnPiece(0);
        }
        // Bit 1 spawns on every field-6th tick: with field 6 at 4, on ticks 3, 7, 11. Field 6 must
        // not be zero.
        if ((levelParams[5 + (currentWorld * 10 + currentLevel << 4)] & 1) != 0
                && spawnTicks % levelParams[6 + (currentWorld * 10 + currentLevel << 4)] == levelParams[6 + (currentWorld * 10 + currentLevel << 4)] - 1) {
            spawnPiece(0);
        }
        if (pendingDrop != 0) {
            int xb = pendingDropX;
            int yb = pendingDropY;
            // Codes 3, 4 and 5 place tiles 27, 28 and 29, whose low four bits are types 11, 12 and
            // 13. Any other code is passed as the bonus of a picked tile.
            switch (pendingDrop) {
                case 3:
                    dropPiece(xb, yb, 27, 0, true);
                    break;
                case 4:
                    dropPiece(xb, yb, 28, 0, true);
                    break;
                case 5:
                    dropPiece(xb, yb, 29, 0, true);
                    break;
                default:
                    {
                        int tile;
                        // Tile 10 is never placed here; pickTile is asked again until it gives
                        // another value or -1.
                        for (tile = pickTile(); tile == 10; tile = pickTile()) {}
                        if (tile >= 0) {
                            dropPiece(xb, yb, tile, pendingDrop, true);
                            break;
                        }
                        cells[(yb << 2) + xb] = 0;
                        break;
                    }
            }
            pendingDrop = 0;
            currentSymbol = 0;
            // A new symbol normally comes every 10 calls. Restarting at 6 brings the next one
            // three calls later.
            symbolTimer = 6;
        }
        if (++symbolTimer > 9) {
            // +1 turns the -1 of an all-zero table into 0.
            currentSymbol = decodeSymbol(weightOffset) + 1;
            symbolTimer = 0;
        }
    }

    private static void applyAutoSpawn() {
        autoSpawnTicks++;
        if ((levelParams[5 + (currentWorld * 10 + currentLevel << 4)] & 2) != 0) {
            // Bit 2 of field 5 spawns field-7 pieces per call.
            for (int n = 0; n < levelParams[7 + (currentWorld * 10 + currentLevel << 4)]; n++) {
                spawnPiece(0);
            }
        }
    }

    private static boolean stepBoard() {
        int elementType = currentWorld * 10 + currentLevel;
        byte unlocked = unlockedLevels[currentWorld];
        // collect pending score events (type 7)
        for (int s = 0; s < eventCount; s++) {
            int eData;
            // Each event takes 4 ints. The fourth holds the type in its high 16 bits and the
            // amount in its low 16.
            int type = (eData = eventData[(s << 2) + 3]) >> 16;
            int amount = eData & 0xffff;
            if (type == 7) {
                removeSegment(s);
                addScore(amount);
                // Steps back so the same slot is checked again after removal.
                s--;
            }
        }
        lastScore = score;
        // Once a new best is recorded, later calls return true without updating anything.
        if (newBest) {
            return true;
        }
        boolean result = false;
        newBest = false;
        if (elementType + 1 >= unlocked) {
            unlockedLevels[currentWorld] = (byte) (unlocked + 1);
        }
        // bestScores uses the global index world * 10 + level.
        if (lastScore > bestScores[elementType]) {
            bestScores[elementType] = lastScore;
            newBest = true;
            result = true;
        }
        saveState();
        return result;
    }

    private static void addScore(int amount) {
        scoreChanged = true;
        score += amount;
    }

    private static String formatTime(int seconds) {
        // Negative input shows as 0:00. 75 gives "1:15", 5 gives "0:05".
        if (seconds < 0) seconds = 0;
        int min = 0;
        int sec = 0;
        min = seconds / 60;
        sec = seconds % 60;

        String digits = min + ":";
        if (sec < 10) digits += "0";
        digits += sec;

        return digits;
    }

    // integer square root; large inputs are scaled down by 4 per step
    private static int isqrt(int num) {
        int res = 0;
        int shift = 0;
        // Each quartering halves the root, and res << shift restores it, so low bits are lost:
        // isqrt(50000) gives 222, not 223. Negative input returns 0.
        while (num >= 32768) {
            num >>= 2;
            shift++;
        }
        // Below 32768 the root is at most 181, so tst * tst cannot overflow.
        for (int i = 15; i >= 0; i--) {
            int tst = res | (1 << i);
            int tstsqr = tst * tst;
            if (tstsqr <= num)
                res = res | tst;
        }
        return res << shift;
    }

    private static void clearFlags() {
        for (int pos = 0; pos < 64; pos++) {
            cellMarks[pos] = 0;
        }
    }

    private static void scrollRows() {
        // y is in eighths of a pixel, so 1760 is 220 pixels. Only cell 0 is tested.
        if (spriteAttrs[1] > 1760) return;
        for (int row = 0; row < 16; row++) {
            for (int column = 0; column < 4; column++) {
                spriteAttrs[((row << 2) + column << 3) + 1] += frameDelta;
            }
        }
    }

    private static void layoutCells() {
        for (int type = 0; type < 14; type++) {
            typeCounts[type] = 0;
        }
        for (int row = 0; row < 16; row++) {
            for (int column = 0; column < 4; column++) {
                // odd rows have only three cells
                if (column != 3 || (row & 1) != 1) {
                    int id = (row << 2) + column;
                    // typeCounts has 14 slots, so low-nibble types must stay below 14. Empty cells
                    // count under type 0.
                    int type = cells[id] & 0xf;
                    typeCounts[type]++;
                    spriteAttrs[id << 3] = cellX(column, row);
                    // Row 3 stores 36 << 3 = 288.
                    spriteAttrs[(id << 3) + 1] = (short) ((short) (row * 12) << 3);
                }
            }
        }
    }

    private static int tryMove(int mX, int mY, int dX, int dY, int mt) {
        // Bonus value 7 in bits 5-7 marks a reserved cell (224 from dropPiece), which never moves.
        if ((mt >> 5 & 7) == 7) return 0;

        int nX = mX + dX;
        int nY = mY + dY;

        if ((nX >= 0) && (nX < 4)) {
            if ((nY & 1) == 1 && nX == 3) return 0;
            if (nY >= 0 && nY < 16) {
                int nowId = (nY << 2) + nX;
                int mV = cells[nowId];
                // A diagonal move is refused when the target and the cell two rows below the
                // source share a non-zero mark, meaning one move of this pass already joined them.
                // mY < 14 keeps that cell on the board.
                if ((dY != 2) && (mY < 14)) {
                    int underId = (mY + 2 << 2) + mX;
                    byte markNow = cellMarks[nowId];
                    byte markUnder = cellMarks[underId];
                    if (markNow != 0 && markNow == markUnder) return 0;
                }
                if (mV == 0) {
                    int moldId = (mY << 2) + mX;
                    cells[nowId] = mt;
                    cells[moldId] = 0;
                    spriteAttrs[nowId << 3] = spriteAttrs[moldId << 3];
                    spriteAttrs[(nowId << 3) + 1] = spriteAttrs[(moldId << 3) + 1];
                    short val;
                    // The moved sprite keeps its drawn position and slides into its new cell. Its
                    // index 2 is capped at -384 and index 3 restarts at 0.
                    if ((val = spriteAttrs[(moldId << 3) + 2]) > -384) val = -384;
                    spriteAttrs[(nowId << 3) + 2] = val;
                    spriteAttrs[(nowId << 3) + 3] = 0;
                    // Clears bit 4 on every move; the type in bits 0-3 and the bonus in bits 5-7
                    // are kept.
                    cells[nowId] &= 0xef;
                    cellMarks[nowId] = nextMark;
                    cellMarks[moldId] = nextMark;
                    nextMark++;
                    return 1;
                }
                return 0;
            }
            return 0;
        }
        return 0;
    }

    private static void eraseCell(int xb, int yb) {
        if ((xb < 0) || (yb < 0)) return;
        if (xb == 3 && (yb & 1) == 1) return;
        if ((xb >= 4) || (yb >= 16)) return;

        // +12 centres the effect on the cell.
        int x = cellX(xb, yb) + boardX + 12;
        int y = (short) (yb * 12) + boardY + 12;
        int id = (yb << 2) + xb;

        spawnSpark(x, y, 512, xb << 16 | yb);
        spawnBurst(2, x, y, 2);

        idleTicks = 0;
        int mV;
        int type = (mV = cells[id]) & 0xf;
        int bonus;
        if ((bonus = mV >> 5 & 7) == 1 || bonus == 2) {
            bonusCount--;
        }

        // With field 0 at 0, only cells of the type in field 1 count as cleared, 999 meaning any
        // type. Otherwise every erased cell counts.
        if (levelParams[currentWorld * 10 + currentLevel << 4] == 0) {
            if (levelParams[1 + (currentWorld * 10 + currentLevel << 4)] == 999 || levelParams[1 + (currentWorld * 10 + currentLevel << 4)] == type) {
                clearedCount++;
            }
        } else {
            clearedCount++;
        }

        cells[id] = 0;
    }

    private static void dropPiece(int column, int row, int tile, int bonus, boolean forced) {
        int tries = 0;

        if (!forced) {
            // seek a free column, switching row parity after four tries
            do {
                // The start column itself is tested last. From column 1 in row 0 it tests columns
                // 2, 3 and 0, then switches to the other row parity on the fourth try; after eight
                // failed tries nothing is dropped.
                column++;
                column %= 4 - (row & 1);
                if (++tries == 4) {
                    row++;
                    row &= 1;
                }
                if (tries >= 8) return;
            } while (cells[(row << 2) + column] != 0);

            // let the piece fall down to the lowest free cell of the column
            for (; row < 32; row += 2) {
                // Rows step by two to keep the same column parity. Passing row 15 or hitting an
                // occupied cell backs up one step, so the piece lands on the lowest free cell,
                // never above the start.
                if (row >= 16 || cells[(row << 2) + column] != 0) {
                    row -= 2;
                    break;
                }
            }
            // 224 is bonus 7 with type 0, so tryMove leaves the landing cell alone and layoutCells
            // counts it as empty.
            cells[(row << 2) + column] = 224;
        }
        idleTicks = 0;
        if (bonus != 0) {
            // The bonus goes into bits 5-7 of the tile value, the same layout as cells.
            spawnBullet(column, row, tile | bonus << 5);
            return;
        }
        spawnBullet(column, row, tile);
    }

    private static int cellOffsetPacked(int xb, int yb) {
        int offX = (yb & 1) * barWidth;
        int imgX = (barWidth << 1) * xb;

        // x goes in the high 16 bits and y in the low: barWidth 20, column 1, row 1 gives (60 <<
        // 16) | 12.
        return (offX + imgX << 16) | (yb * 12);
    }

    private static short cellX(int xb, int yb) {
        int offX = (yb & 1) * barWidth;
        int imgX = (barWidth << 1) * xb;
        return (short) (offX + imgX);
    }

    private static int countMoves() {
        int foundMoves = 0;
        clearFlags();
        nextMark = 1;
        // Scans upwards from row 14, since row 15 has nothing below it. Even rows run right to
        // left and odd rows left to right. Marks restart at 1 on each pass, so moves from an
        // earlier pass never block this one.
        for (int refY = 14; refY >= 0; refY--) {
            for (int xm = 0; xm < 4; xm++) {
                if ((refY & 1) == 1 && xm == 3) continue;
                int shift = -(refY & 1);
                int mX = xm;
                if (shift == 0) {
                    mX = 3 - xm;
                }
                int mV = cells[(refY << 2) + mX];
                int mt = mV & 0xf;
                if (mt == 0) continue;
                int result = tryMove(mX, refY, 0, 2, mV);
                foundMoves += result;
                // Odd rows sit half a cell to the right. The diagonal targets are therefore
                // columns c and c+1 below an odd row, and c-1 and c below an even row. Pieces in
                // the left half try the right-hand diagonal first and pieces in the right half the
                // left-hand one, so both lean towards the middle.
                if (mX < 2) {
                    if (result == 0) {
                        result = tryMove(mX, refY, -shift, 1, mV);
                        foundMoves += result;
                    }
                    if (result == 0) {
                        foundMoves += tryMove(mX, refY, -1 - shift, 1, mV);
                    }
                } else {
                    if (result == 0) {
                        result = tryMove(mX, refY, -1 - shift, 1, mV);
                        foundMoves += result;
                    }
                    if (result == 0) {
                        foundMoves += tryMove(mX, refY, -shift, 1, mV);
                    }
                }
            }
        }
        return foundMoves;
    }

    private static void drawCells(int vibrate) {
        int correctY = 0;
        int id = 0;
        for (int row = 0; row < 16; row++) {
            int correctX = (row & 1) * barWidth;
            for (int x = 0; x < 4; x++) {
                if ((row & 1) == 1 && x == 3) {
                    // The skipped slot still takes an id, keeping id = row * 4 + column.
                    id++;
                    continue;
                }
                int mV = cells[id];
                int type = mV & 15;
                int bonus = mV >> 5 & 7;
                int shadeIndex = spriteAttrs[(id << 3) + 6];
                short mX = spriteAttrs[id << 3];
                int mY = spriteAttrs[(id << 3) + 1] >> 3;
                if (type != 0) {
                    int cameraX = spriteAttrs[(id << 3) + 2];
                    int cameraY = spriteAttrs[(id << 3) + 3];
                    // Offsets are 16.16 fixed point, distance * slideTime / slideDuration, so
                    // slideDuration must not be zero. Because the division truncates first, 40
                    // pixels at 150 of 300 gives 19.
                    int diffX = correctX - mX << 16;
                    int diffY = correctY - mY << 16;
                    // slide from the stored position towards the cell's place
                    int stepX = diffX / slideDuration;
                    int oX = stepX * slideTime;
                    int stepY = diffY / slideDuration;
                    int oY = stepY * slideTime + (cameraY << 8);
                    int offX = oX >> 16;
                    int offY = oY >> 16;
                    // Moving cells and types 11 and above restart the shade amount at frameDelta
                    // << 5.
                    if (offX != 0 || offY != 0 || type >= 11) {
                        spriteAttrs[(id << 3) + 7] = (short) (frameDelta << 5);
                    }
                    short sh = spriteAttrs[(id << 3) + 7];
                    int shLeft;
                    // The shade amount shrinks by vibrate/512 of itself per draw (vibrate 256
                    // halves it). It advances the shade only while above 32.
                    if ((shLeft = sh - (sh * vibrate >> 9)) > 32) {
                        shadeIndex += shLeft;
                    }
                    spriteAttrs[(id << 3) + 6] = (short) shadeIndex;
                    spriteAttrs[(id << 3) + 7] = (short) shLeft;
                    int shiftedX = spriteAttrs[(id << 3) + 4] >> 8;
                    int shiftedY = spriteAttrs[(id << 3) + 5] >> 8;
                    // Frame is 76 + 4 * (type - 1) plus one of four shades from bits 13-14 of
                    // shadeIndex.
                    drawFrame(76 + (type - 1 << 2) + (shadeIndex >> 13 & 3), mX + offX + boardX + shiftedX, mY + offY + boardY + shiftedY, 20, 0);
                    if (bonus != 0) {
                        drawFrame(bonus + 615 - 1, mX + offX + boardX + shiftedX + 12, mY + offY + boardY + shiftedY + 12, 3, 0);
                    }
                    if (vibrate != 0) {
                        cameraX += vibrate * 24 >> 3;
                        // Once index 3 reaches -64 or above, it is set to 0 and index 2 reverses
                        // at half size.
                        if ((cameraY += cameraX * vibrate * 24 >> 9) >= -64) {
                            cameraY = 0;
                            cameraX = -(cameraX >> 1);
                        }
                    }
                    spriteAttrs[(id << 3) + 2] = (short) cameraX;
                    spriteAttrs[(id << 3) + 3] = (short) cameraY;
                } else {
                    spriteAttrs[(id << 3) + 2] = 0;
                    spriteAttrs[(id << 3) + 3] = 0;
                }
                id++;
                correctX += barWidth << 1;
            }
            correctY += 12;
        }
    }

    private static void clearAll() {
        clearFlags();
        groupSize = 0;
    }
}
