import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas
implements Runnable {
    private static int[] palette;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] ioBuffer = new byte[4096];
    private static byte[] resourceData = new byte[11883];
    private static int  dataPos;
    private static int  dataLength;
    private static Font smallFont2 = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    private static int  selectedIndex  = -1;
    private static int  lastKey        = -1;
    private static int  menuIndex;
    private static int  menuDepth;
    private static int  menuIndex2;
    private static int  frameTime;
    private static int  clipHeight;
    private static short[] cellFlags;
    private static boolean initialized;
    private static String[] textTable = new String[183];
    private static Image backBuffer;
    private static Graphics graphics;
    private static ByteArrayOutputStream byteStream;
    private static DataOutputStream dataStream;
    private static boolean saveFlag;
    public static boolean inBackground;
    private static GameSupport support;
    private static GameScreen instance;
    private static int  savedY;
    private static int  dialogX;
    private static int  eventState;
    private static int  levelIndex2;
    private static int  comboIndex;
    private static int  roundOver;
    private static int  menuX;
    private static int  bestHorizontal;
    private static int  cellScore;
    private static int  combo;
    private static int  bestScore;
    private static int  moves;
    private static int  bestMoves;
    private static int  bestLocked;
    private static int  cellsLeft;
    private static int  freeRatio;
    private static int  freeRatio2;
    private static int  menuY;
    private static int  totalCount;
    private static int[] levelTable;
    private static short[] sineTable;
    private static byte levelIndex;
    private static byte worldIndex;
    private static byte[] strings;
    private static int  cellsCleared;
    private static int  bestScore2;
    private static int  score;
    private static int  flashTimer;
    private static int  bonusTimer;
    private static int  stateFrame;
    private static int  maxTime;
    private static int  attemptCount;
    private static int  bestScore3;
    private static int  hitCount;
    private static int  animTime;
    private static boolean flagUsed;
    private static byte[] levelData;
    private static int  dataOffset;
    private static boolean resetPending;
    private static int[] frameTable;
    private static int[] rowLengths;
    private static int[] cellGrid;
    private static short[] spriteAttrs;
    private static byte[] cellMarks;
    private static int  originX;
    private static int  originY;
    private static int  blockedCellA;
    private static int  blockedCellB;
    private static int  comboCount2;
    private static int  blinkTimer;
    private static int  spawnCounter;
    private static int  bonusSeed;
    private static int  bonusFound;
    private static int  hintTime;
    private static int  searchStep;
    private static int  menuState;
    private static int  staticIndex;
    private static int  comboStreak;
    private static int  bonus;
    private static int  focusIndex;
    private static int  dropDistance;
    private static int  dropSpeed;
    private static int  achievementPending;
    private static int  choiceIndex;
    private static int  achievementTimer;
    private static int  markedTileCount;
    private static int  pauseCounter;
    private static int  boxWidth;
    private static int  labelOffset;
    private static int  comboBest;
    private static int  barLevelA;
    private static int  barLevelB;
    private static int  barLastA;
    private static int  barMode;
    private static int  selectedCell;
    private static int  nextSubState;
    private static boolean pendingMove;
    private static int  cursorCol;
    private static int  cursorRow;
    private static int  cursorPhase;
    private static int[] candidateMoves;
    private static short[] neighborDeltas;
    private static boolean hasPendingMove;
    private static int  mode;
    private static int  nextScreen;
    private static int  scrollPhase;
    private static int  fillLimit;
    private static int  frameBudget;
    private static int  pixelY;
    private static int  fallSpeed;
    private static int  introTimer;
    private static int  pixelX;
    private static int  pixelCamX;
    private static int  idleTimer;
    private static int  particleCount2;
    private static int  cellCount;
    private static int[] particleData2;
    private static int  particleCount;
    private static int  messageFlags;
    private static int  messageActive;
    private static int  messagePos;
    private static int  messageSpeed;
    private static int  messageWidth;
    private static int  messageSpeed2;
    private static String messageText;

    // Cell positions are packed as col << 16 | row
    private static void paintCursor() {
        // The masks wrap the cursor onto the 4 x 16 board, so moving past an edge lands on the
        // opposite side.
        cursorCol &= 3;
        cursorRow &= 15;
        
        // Step two rows down when the cursor cell is empty
        int col2 = cellGrid[(cursorRow << 2) + cursorCol];
        int h1 = col2 & 15;
        // Two rows down is the same column in the staggered layout; the step is undone when it
        // would leave the board.
        if (h1 == 0 && (cursorRow += 2) >= 16) {
            cursorRow -= 2;
        }
        
        int pos = cellOffsetPacked(cursorCol, cursorRow);
        int x = (pos >> 16) + originX;
        int y = (pos & 0xFFFF) + originY;
        
        // Frames 617 and 618 alternate with bit 8 of bestScore2; the +12 centres the frame on the
        // cell.
        drawFrame(617 + (bestScore2 >> 8 & 1), x + 12, y + 12, 3, 0);
        if (selectedCell == -1) return;
        
        // Selected cell
        pos = cellOffsetPacked(selectedCell >> 16, selectedCell & 0xFFFF);
        x = (pos >> 16) + originX + 12;
        y = (pos & 0xFFFF) + originY + 12;
        drawFrame(619, x, y, 3, 0);
        
        // Neighbours
        for (int i = 0; i < 6; ++i) {
            int newPos = candidateMoves[i];
            if (newPos == -1) continue;
            pos = cellOffsetPacked(newPos >> 16, newPos & 0xFFFF);
            int x2 = (pos >> 16) + originX + 12;
            int y2 = (pos & 0xFFFF) + originY + 12;
            drawFrame(619, x2, y2, 3, 0);
        }
    }
    
    private static void clearSelection() {
        selectedCell = -1;
        nextSubState = -1;
        pendingMove = false;
        hasPendingMove = false;
    }
    
    private static int setNeighbor(int idx, int pos, int col, int row) {
        // Check board size
        if (col < 0 || row < 0 || col >= 4 || row >= 16) {
            candidateMoves[idx + pos] = -1;
            return 0;
        }
        // Skip empty cells
        int col2 = cellGrid[(row << 2) + col];
        int hi1 = col2 & 15;
        if (hi1 == 0) {
            candidateMoves[idx + pos] = -1;
            return 0;
        }
        // Save
        candidateMoves[idx + pos] = ((col << 16) | (row & 0xFFFF));
        return 1;
    }
    
    // Collects the six neighbours of the packed cell; with refresh, also animates them
    private static void selectCell(int newPos, int pass, boolean refresh) {
        int i6;
        int i3;
        int i2;
        int i5;
        int i4;
        int i;
        if (newPos == -1) return;
        int col = newPos >> 16;
        int row = newPos & 0xFFFF;
        if (row >= 16) return;
        
        // Reset the old neighbours
        if (refresh) {
            for (i = 0; i < 6; ++i) {
                int sub = candidateMoves[i];
                if (sub == -1) continue;
                int subRow = sub & 0xFFFF;
                int subCol = sub >> 16;
                int pos = (subRow << 2) + subCol;
                spriteAttrs[(pos << 3) + 4] = 0;
                spriteAttrs[(pos << 3) + 5] = 0;
            }
        }
        
        i = 0 + setNeighbor(0, pass, col, row - 2);
        // Rows are staggered: rows two apart share a column, and odd rows sit half a cell to the
        // right, so the diagonal neighbours of an odd row are at col + 1 and those of an even row
        // at col - 1. E.g. row 5, col 1 gives (1,3), (2,4), (2,6), (1,7), (1,6), (1,4).
        i = i + setNeighbor(1, pass, col + (row & 1), row - 1);
        i2 = i + setNeighbor(2, pass, col + (row & 1), row + 1);
        i3 = i2 + setNeighbor(3, pass, col, row + 2);
        i4 = i3 + setNeighbor(4, pass, col - (1 - (row & 1)), row + 1);
        i5 = i4 + setNeighbor(5, pass, col - (1 - (row & 1)), row - 1);
        i6 = i5;
        
        // No neighbours or empty cell
        if (refresh && (i6 == 0 || (cellGrid[(row << 2) + col] & 15) == 0)) {
            clearSelection();
        }
        
        // Animate the new neighbours
        if (!refresh) return;
        for (i = 0; i < 6; ++i) {
            int candidate = candidateMoves[i];
            if (candidate == -1) continue;
            int candRow = candidate & 0xFFFF;
            int candCol = candidate >> 16;
            int pos = (candRow << 2) + candCol;
            // Neighbour offsets are twice the stored delta for that direction.
            spriteAttrs[(pos << 3) + 4] = (short)(neighborDeltas[i << 1] << 1);
            spriteAttrs[(pos << 3) + 5] = (short)(neighborDeltas[(i << 1) + 1] << 1);
            int cursorPos = (cursorRow << 2) + cursorCol;
            spriteAttrs[(cursorPos << 3) + 7] = 1024;
        }
    }

    private static void moveSelection(int col, int row) {
        // While a move is pending, further selections are ignored until tryMove consumes it.
        if (pendingMove) return;
        if (nextSubState == -1) {
            hasPendingMove = false;
        }
        
        int index = (row << 2) + col;
        int tile = cellGrid[index];
        int color = tile & 15;
        
        // Empty cell
        if (color == 0) {
            selectedCell = -1;
            return;
        }
        
        // No previous selection
        if (selectedCell == -1) {
            selectCell(selectedCell = col << 16 | row, 0, true);
            return;
        }
        
        // Previous
        int old_col = selectedCell >> 16;
        int old_row = selectedCell & 0xFFFF;
        
        // Same cell again deselects
        if (col == old_col && row == old_row) {
            selectedCell = -1;
            return;
        }
        
        // A second, different cell only records the target; the swap itself happens in tryMove.
        nextSubState = col << 16 | row;
        pendingMove = true;
    }

    private static int tryMove() {
        // Reset on every call, so the blocked cells only hold the pair from the swap made in this
        // call.
        blockedCellA = -1;
        blockedCellB = -1;
        if (!pendingMove) return 0;
        
        int prev_col = selectedCell >> 16;
        int prev_row = selectedCell & 0xFFFF;
        int new_col = nextSubState >> 16;
        int new_row = nextSubState & 0xFFFF;
        
        int val = 1;
        boolean swap = true;
        int i = 0;
        int j = new_row;
        int k = new_col;
        int l = prev_row;
        int i1 = prev_col;
        searchStep = 0;
        int pos1 = (l << 2) + i1;
        int pos2 = (j << 2) + k;
        // Mark bits equal to 7 on either cell, or a negative column, forbid the swap.
        if (i1 < 0 || k < 0 || cellGrid[pos1] >> 5 == 7 || cellGrid[pos2] >> 5 == 7) {
            swap = false;
        } else {
            int k1 = j;
            int l1 = k;
            int i2 = l;
            int j2 = i1;
            int k2 = (i2 << 2) + j2;
            int l2 = (k1 << 2) + l1;
            int temp_n_a = cellGrid[k2];
            int temp_n_b = cellGrid[l2];
            int col_a = temp_n_a & 15;
            int col_b = temp_n_b & 15;
            boolean ok = true;
            // Colour 10 on either cell never swaps; the match requirement below applies only when
            // level entry 14 is set and both colours are below 11.
            if (col_a == 10 || col_b == 10) {
                ok = false;
            } else {
                cellGrid[k2] = temp_n_b;
                cellGrid[l2] = temp_n_a;
                int i4 = levelTable[14 + ((worldIndex*10 + levelIndex) << 4)];
                if (i4 != 0 && col_a < 11 && col_b < 11) {
                    ok = false;
                    for (int j4 = 1; j4 <= 4; j4 <<= 1) {
                        // The swap has already been written to cellGrid, so canPlace sees each
                        // colour at its new cell; the loop tries the direction flags 1, 2 and 4
                        // and stops at the first match.
                        if (ok = canPlace(col_b, j2, i2, j4, k2, temp_n_b)) break;
                        if (ok = canPlace(col_a, l1, k1, j4, l2, temp_n_a)) break;
                    }
                    
                    // Undo the swap when it gives no match
                    if (!ok) {
                        cellGrid[k2] = temp_n_a;
                        cellGrid[l2] = temp_n_b;
                    }
                }
            }
            swap = ok;
        }
        
        if (swap) {
            blockedCellA = pos1;
            blockedCellB = pos2;
            
            {
                // 239 clears bit 4 of both swapped tiles and keeps every other bit.
                cellGrid[pos1] &= 239;
                cellGrid[pos2] &= 239;
            }
            
            if (i == 0) {
                // Only the first four sprite words are exchanged, so each sprite keeps its own
                // offsets and flags but takes the other cell's position data.
                i = pos1 << 3;
                int j1 = pos2 << 3;
                short word2 = spriteAttrs[i];
                short word4 = spriteAttrs[i + 1];
                short word8 = spriteAttrs[i + 2];
                short word16 = spriteAttrs[i + 3];
                {
                    spriteAttrs[i] = spriteAttrs[j1];
                    spriteAttrs[i + 1] = spriteAttrs[j1 + 1];
                    spriteAttrs[i + 2] = spriteAttrs[j1 + 2];
                    spriteAttrs[i + 3] = spriteAttrs[j1 + 3];
                    spriteAttrs[j1] = word2;
                    spriteAttrs[j1 + 1] = word4;
                    spriteAttrs[j1 + 2] = word8;
                    spriteAttrs[j1 + 3] = word16;
                }
            }
        } else {
            val = 0;
        }
        // Every pending move is consumed here, whether or not it swapped; the return value is 1
        // after a swap and 0 otherwise.
        clearSelection();
        return val;
    }

    private static void startLevel(boolean trigger) {
        // New game
        if (trigger) {
            resetCanvasAll();
            resetLevel();
        }
        bonus = 0;
        mode = 8;
        nextScreen = 8;
        
        cellsCleared = 0;
        bestScore2 = 0;
        score = 0;
        flashTimer = 0;
        bonusTimer = 0;
        stateFrame = 0;
        maxTime = 0;
        bestScore3 = 0;
        hitCount = 0;
        animTime = 0;
        {
            flagUsed = false;
            
            markedTileCount = 0;
            
            resetPending = false;
            
            // Level data offsets
            final int i = rowLengths[(worldIndex*10 + levelIndex)];
            final int k = levelData[frameTable[(worldIndex*10 + levelIndex)]];
            // Entry 8 of the level row picks where the cell data starts: 0 gives 0, 2 gives 1 + k,
            // anything else 1 + 2k, with k the first byte of the level record.
            dataOffset = 1 + (k << 1);
            
            if (levelTable[(8 + ((worldIndex*10 + levelIndex) << 4))] == 0) {
                dataOffset = 0;
            } else if (levelTable[(8 + ((worldIndex*10 + levelIndex) << 4))] == 2) {
                dataOffset = 1 + k;
            }
            
            final int k1 = i - dataOffset;
            final int l = levelData[dataOffset + frameTable[(worldIndex*10 + levelIndex)]];
            final int start = dataOffset + (1 + l);
            final int i1 = k1 - (1 + l);
            
            cellCount = 0;
            
            int cell = start;
            int i2 = 0;
            for (int x = 0; x < 16; ++x) {
                for (int y = 0; y < 4; ++y) {
                    cellGrid[(x << 2) + y] = 0;
                    cellMarks[(x << 2) + y] = 0;
                }
            }
            
            // Fixed-point 20.12 positions
            pixelY = originY - 192 << 12;
            fallSpeed = 0;
            
            pixelX = originX << 12;
            pixelCamX = originY << 12;
            
            idleTimer = 0;
            introTimer = 0;
            
            // Level cells fill the last i1 slots of the 64-cell grid, so the shape rests on the
            // bottom rows, e.g. i1 = 32 fills cells 32..63, rows 8 to 15.
            for (int ii = 64 - i1; ii < 64; ++ii) {
                cellGrid[ii] = levelData[cell++ + frameTable[(worldIndex*10 + levelIndex)]];
                
                final int tile = cellGrid[ii];
                if ((tile >> 5 & 7) != 0) {
                    ++markedTileCount;
                }
            }
            
            layoutCells();
        }
        
        // Select state
        pendingMove = false;
        selectedCell = -1;
        nextSubState = -1;
        cursorCol = 2;
        cursorRow = 8;
        cursorPhase = 0;
        
        {
            animTime = 0;
            comboStreak = 0;
            
            menuState = 4;
            
            staticIndex = 0;
            
            searchStep = 0;
            
            particleCount = 0;
            
            messageFlags = 0;
            messageActive = 0;
            
            barLevelA = 0;
            barLevelB = 0;
            barLastA = 0;
            barMode = 0;
            comboCount2 = 0;
            blinkTimer = 0;
            
        }
        bonusSeed = nextInt(dataOffset) + 1;
        spawnCounter = 0;
        
        bonusFound = 0;
        
        cellCount = 0;
        
        resetState();
        
        pauseCounter = 0;
        scrollPhase = 0;
        fillLimit = 0;
        attemptCount++;
        
        // Repeats removal at slot 0 until the count reaches zero.
        for (; particleCount2 > 0; removeParticle(0));
        {
            // The first level of the first world, or a world with no free cells, sets flag 2 and
            // returns before beginTurn.
            if (levelIndex == 0 && worldIndex == 0 || countFreeCells(worldIndex) == 0) {
                cellFlags[1687] = 2;
                return;
            }
            cellFlags[1687] = 0;
            // attemptCount only grows, so the intro turn in mode 11 runs on the first attempt
            // only.
            if (attemptCount == 1) {
                beginTurn();
                mode = 11;
            }
        }
    }
    
    private static void tickTimer() {
        frameBudget -= frameTime;
        if (frameBudget <= 0) {
            {
                setState(1, 0);
                return;
            }
        }
    }

    private static void paintFrame() {
        // Cell animation never advances more than 500 ms in one frame, so a long stall does not
        // jump the board; modes 9 and 10 freeze it at 0.
        int clampedTime = frameTime;
        if (clampedTime > 500) {
            clampedTime = 500;
        }
        if (mode == 11) {
            captureY();
            
            paintCursor();
            
            drawStat();
            drawPanel(originX, originY + 6);
            drawFrame(624, 88, originY + 6 + 4 + 29 + comboBest, 17, 0);
            hintTime += frameTime;
            
            updateHint();
            drawSoftKeys( -1, 46);
        } else if ((nextScreen != 8) && (mode != 8)) {
            if (mode == 6) {
                captureY();
                
                // Board drops in from above
                final int initY = originY;
                // Gravity: speed grows by frameTime << 6 and position by speed * frameTime >> 4,
                // both 20.12 fixed point.
                fallSpeed += frameTime << 6;
                pixelY += fallSpeed * frameTime >> 4;
                if (pixelY >= initY << 12) {
                    pixelY = initY << 12;
                    
                    for (int x = 0; x < 16; ++x) {
                        for (int y = 0; y < 4; ++y) {
                            // x is the row here; upper rows get a longer delay, row 0 gets -1280
                            // and row 15 gets -80, so the board settles from the bottom up.
                            setSpriteFrame(y, x, -((16 - x) * 80));
                        }
                    }
                    
                    setState(1, 0);
                    nextScreen = 1;
                    
                    final int id = levelTable[1 + ((worldIndex*10 + levelIndex) << 4)];
                    // Entry 1 of the level row names a colour whose cells burst on landing; 0 and
                    // 999 mean none.
                    if ((id != 0) && (id != 999)) {
                        final int t = id;
                        for (int x = 0; x < 16; ++x) {
                            for (int y = 0; y < 4; ++y) {
                                final int tile = cellGrid[(x << 2) + y] & 15;
                                if (tile == t) {
                                    final int wx = cellX(y, x);
                                    // Rows are 12 px apart.
                                    spawnBurst(wx + originX + 12, (short) (x*12) + originY + 12, 0x05DC, y << 16 | x);
                                }
                            }
                        }
                    }
                }
                // originY is swapped for the falling Y only while cells are drawn and restored
                // right after, so the panel and bonus stay at the rest position.
                originY = pixelY >> 12;
                setClipRect(originX, 0, boxWidth, 220);
                
                drawCells(frameTime);
                
                originY = initY;
                {
                    drawBonus();
                    
                    final int i = originY + 6 + 4 + 29 + comboBest;
                    
                    drawFrame(624, 88, i, 17, 0);

                    drawPanel(originX, originY + 6);
                    
                    drawSoftKeys( -1, 46);
                }
                return;
            }
            
            if (mode == 10 || mode == 9) {
                clampedTime = 0;
            }
            
            captureY();
            
            // Horizontal shake
            final int initX = originX;
            // Shake offset is sine(phase) / 16 * (fillLimit / 64) >> 13, so it fades to nothing as
            // fillLimit decays; originX is put back to initX further down, and everything drawn
            // until then uses the shaken X.
            originX += (sineTable[scrollPhase&0x01FF] << 2 >> 6) * (fillLimit >> 6) >> 13;
            for (int j = 0; j < frameTime; j += 16) {
                // Each 16 ms of frame time keeps 62/64 of the shake amplitude, e.g. 64000 becomes
                // 62000 after one step; values below 64 drop straight to zero.
                fillLimit = (fillLimit >> 6) * 62;
            }
            scrollPhase += frameTime << 1;
            
            if (nextScreen != 6 && nextScreen != 8) {
                drawCells(clampedTime);
            }
            
            drawFrame(624, 88, originY + 6 + 4 + 29 + comboBest, 17, 0);
            
            drawBonus();
            drawBonusFx();
            
            switch (mode) {
                case 1:
                case 10:
                    paintCursor();
                    drawStat();
                    break;
                default: break;
            }
            
            final int i1 = 0x00FFFFFF;
            drawPanel(originX, originY + 6);
            graphics.setColor(i1 & 0x00FFFF00);
            
            // Floating score texts, positions in 20.12 fixed point
            for (int j1 = 0; j1 < particleCount; ++j1) {
                // Each entry holds four ints: x and y in 20.12, emit timer << 16 | age, and type
                // << 16 | value.
                int id = particleData2[j1 << 2];
                final int iy = particleData2[(j1 << 2) + 1];
                final int idlel = particleData2[(j1 << 2) + 2] >> 16;
                final int ilel = particleData2[(j1 << 2) + 2] & 0xFFFF;
                
                final int itype = particleData2[(j1 << 2) + 3] >> 16;
                final int irnd = particleData2[(j1 << 2) + 3] & 0xFFFF;
                
                if (itype == 7) {
                    // Drifts towards the board origin
                    drawText(5, new StringBuffer().append(irnd).toString(), id >> 12, iy >> 12, 17);
                    id += ((originX << 12) - id) * frameTime >> 9;
                    particleData2[j1 << 2] = id;
                } else {
                    final String line = replacePlaceholder(textTable[176 + itype], new StringBuffer().append(irnd).toString(), 1);
                    final int x = id >> 12;
                    final int width = measureText(4, line);
                    int outX = x - (width >> 1);
                    if (outX < 0) {
                        outX = 0;
                    }
                    // Keeps the text inside the 176 px screen width.
                    if (outX + width > 176) {
                        outX -= (outX + width - 176);
                    }
                    drawText(4, line, outX, iy >> 12, 20);
                }
                
                int oz = idlel + frameTime;
                final int ol = ilel + frameTime;
                // Rising speed grows with age, e.g. 50 ms at age 100 lifts 50 * 100 * 24 >> 5 =
                // 3750 units, about 0.9 px.
                final int oy = iy - (frameTime * ol * 24 >> 5);
                
                // Every 200 ms of the emit timer an effect fires and the timer restarts, keeping
                // it well inside its 16 bits.
                if (oz > 200) {
                    oz = 0;
                    emitEffect(3, id >> 12, oy >> 12, 1);
                }
                
                // move
                particleData2[(j1 << 2) + 1] = oy;
                
                particleData2[(j1 << 2) + 2] = oz << 16 | ol;
                
                // Remove when expired or above the board
                if (ol > 1500 || (oy < (originY << 12))) {
                    removeSegment(j1);
                    if (itype == 7) {
                        addScore(irnd);
                    }
                    // The loop index steps back so the same slot is checked again after removal.
                    --j1;
                }
            }
            if (messageActive != 0) {
                graphics.setColor(i1 & 0x00FFFF00);
                
                // The banner eases towards messageSpeed2 by 1/128 of the gap per ms; once that
                // step rounds to 0, messageSpeed turns nonzero and it falls away with the same
                // gravity as the board.
                final int v1 = (messageSpeed2 - messagePos) * frameTime >> 7;
                if (messageSpeed == 0) {
                    messagePos += v1;
                    if (v1 > 0 && messagePos > messageSpeed2) {
                        messagePos = messageSpeed2;
                    }
                } else {
                    messageSpeed += frameTime << 6;
                    messagePos += messageSpeed * frameTime >> 4;
                }
                
                if (v1 == 0) {
                    messageSpeed += 1;
                }
                
                // Deactivates once fully past the right edge of the 176 px screen.
                if ((messagePos >> 12) > 176 + (messageWidth >> 1)) {
                    messageActive = 0;
                } else {
                    drawText(4, messageText, messagePos >> 12, 220 - 110, 17);
                }
            }
            
            if (bonusSeed > 0) {
                blinkTimer += frameTime;
                // Seeds 1 and 2 draw a still frame; larger seeds cycle four frames, one every 256
                // ms.
                if (bonusSeed - 1 < 2) {
                    drawFrame(615 + (bonusSeed - 1), 88, originY - 9, 3, 0);
                } else {
                    drawFrame(76 + (bonusSeed + 8 - 1 << 2) + (blinkTimer >> 8 & 3), 76, originY - 9 - 12, 20, 0);
                }
            }
            
            if (mode == 5) {
                finishLevel();
                tickBoard();
            }

            if (mode == 9) {
                // Scale rises as dropDistance * 40 up to 512, where 512 * 40 = 0x5000 joins the
                // fixed value.
                final int gg = dropDistance < 512 ? dropDistance * 40 : 0x005000;
                // Past 1500 the banner reverses at -2 per ms and the finish below runs once it
                // falls under 0.
                if (dropDistance > 1500) {
                    dropSpeed = -2;
                    dropDistance = 1500;
                }
                buildRotationMatrix(gg);
                
                drawSpinningShape(0x00FFFFFF, frameTime << 1);
                
                if (choiceIndex == -1) {
                    final int ecyamt2 = getFontHeight(4);
                    int ecxamt = dropDistance >> 3;
                    if (ecxamt > 88) {
                        ecxamt = 88;
                    }
                    drawFrame(129, 88, 220 >> 1, 3, 0);
                    // The clip opens from the screen centre by dropDistance / 8 per side, at most
                    // 88, revealing the text; the full 176 x 220 clip is restored right after.
                    setClipRect(88 - ecxamt, 0, ecxamt << 1, 220);
                    drawText(4, textTable[55 + achievementPending], 88, 220 - 110 - (ecyamt2 >> 2) + 20, 17);
                    setClipRect(0, 0, 176, 220);
                }
                dropDistance += frameTime * dropSpeed;
                if (dropDistance < 0) {
                    achievementPending = -1;
                    setState(1, 0);
                    // Timer 0 moves to state 10 with 400, timer 2 opens the status menu, any other
                    // value calls chooseAction.
                    if (achievementTimer == 0) {
                        setState(10, 400);
                    } else if (achievementTimer == 2) {
                        focusIndex = -2;
                        addMenuItem(0, 9, textTable[148], -1, 0, 0);
                        addMenuItem(0, 4, getStatusText(stepBoard(), true), -1, 0, 0);
                    } else {
                        chooseAction();
                    }
                }
            }

            {
                // Draw entity
                if (mode != 0) {
                    drawEntities();
                }
                
                drawStat();
                
                int xspacing = originX; {
                    xspacing += labelOffset + 5;
                }
                
                graphics.setColor(0x00FFFFFF);
                final int yspacing = originY - 10;
                final int textYSpacing = 20;
                drawText(5, insertSeparators(new StringBuffer().append(score).toString(), textTable[34]), xspacing, yspacing, textYSpacing);
                
                originX = initX;
                
                final boolean ended = menuState == 0 && nextScreen == 5;
                if (mode == 0) {
                    if (ended) {
                        finishLevel();
                        tickBoard();
                    }
                    drawBar2();
                    drawEntities();
                } else {
                    drawSoftKeys( 131, 46);
                }
            }
        } else {
            // In this branch pixelCamX holds the board's Y in 20.12 fixed point.
            final int drawY = pixelCamX >> 12;
            drawFrame2(worldIndex + 1);
            
            idleTimer += frameTime;
            
            final int i2 = -((comboBest + 74) - 220 << 12);

            // Timeline: up to 1000 ms slide to the intro Y, then add the menu item once, then at
            // 1400 ms possibly skip ahead, and after 1500 ms slide back to originY.
            if (idleTimer > 1500) {
                // Slide back to the board origin
                final int to = originY << 12;
                // Each frame closes frameTime / 256 of the remaining gap, e.g. 64 ms closes a
                // quarter.
                pixelCamX += (to - pixelCamX) * frameTime >> 8;
                
            } else if (idleTimer > 1400) {
                if (i2 > (74 << 12)) {
                    idleTimer = 1500 + 2000;
                }
                
            } else if (idleTimer > 1000) {
                // introTimer guards the menu item so it is added only once.
                if (introTimer == 0) {
                    final String option = buildItemText("");
                    addMenuItem(0, 8, option, -1, 0, 0);
                    introTimer++;
                }
                
            } else {
                // Slide to the intro position, 20.12 fixed point
                final int to = 74 << 12;
                pixelCamX += (to - pixelCamX) * frameTime >> 8;
            }
            drawFrame(624, 88, drawY + 6 + 4 + 29 + comboBest, 17, 0);
            drawPanel(originX, drawY + 6);
            if (mode == 0) {
                // Cancels the increment above, so the intro timeline holds still while mode is 0.
                idleTimer -= frameTime;
                drawBar2();
                
            }
            drawSoftKeys( -1, 46);
        }
    }
}
