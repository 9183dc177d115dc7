import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] valueTable;
   private static int status;
   private static byte[] pngEndChunk = "IEND".getBytes();
   private static byte[] pngDataChunk = "IDAT".getBytes();
   private static byte[] chunkBuffer = new byte[4096];
   private static byte[] resourceData = new byte[11883];
   private static int loadedResource = -1;
   private static int readPosition;
   private static int readLimit;
   private static int frameDelta;
   private static byte[] rawBytes;
   private static boolean initialized;
   private static DataInputStream input;
   private static String[] textTable = new String[183];
   private static int[] slotValues = new int[20];
   private static Image offscreenImage;
   private static Graphics graphics;
   private static ByteArrayOutputStream pngOutput;
   private static boolean repaintNeeded;
   private static int tickCount;
   private static boolean dialogShown;
   private static int[] hudPositions = new int[5];
   private static int menuIndex;
   private static int itemCount;
   private static int menuPhase;
   private static int lastLevel;
   private static int auxValue;
   /**
    * Each level uses 16 ints, with 10 levels per world. The base is (worldIndex * 10 + levelIndex)
    * << 4, so world 1, level 2 starts at 192. Entry 0 is a mode, entry 1 a target colour (999 for
    * any), entry 9 the minimum group length, entry 12 a bonus length and entry 14 the move search
    * switch.
    */
   private static int[] levelTable;
   private static byte levelIndex;
   private static byte worldIndex;
   private static int bestScore2;
   private static int currentCount;
   private static int bestScore3;
   private static boolean autoPlay;
   private static int moveTotal;
   private static int bestCount;
   private static int cellsCleared;
   /**
    * The board is 4 columns by 16 rows, indexed (row << 2) + col. Bits 0 to 3 are the colour (0
    * empty, 11 and up special), bit 4 is the lock and bits 5 to 7 the bonus.
    */
   private static int[] cellGrid;
   /**
    * Entries are packed as col << 8 | row.
    */
   private static short[] groupCells;
   private static short[] activeCells;
   private static int activeCount;
   private static byte[] cellMarks;
   private static int groupSize;
   private static int originX;
   private static int originY;
   private static int blockedCellA;
   private static int blockedCellB;
   private static int groupCount;
   private static int cellsTotal;
   /**
    * Four bytes per queued cell: column, row, type, unused.
    */
   private static byte[] pendingMarks;
   private static int pendingCount;
   private static int bonusSeed;
   private static int bonusFound;
   private static int bonusX;
   private static int bonusY;
   private static int cellRow;
   private static int lastScrollPos;
   private static int cellIndex;
   private static int transitionOffset;
   private static int sceneParam;
   private static int cellCol;
   private static int cellDir;
   private static int cellMode;
   private static int searchStep;
   private static int menuState;
   private static byte[] achievementFlags;
   private static int hasBack;
   private static int achievementPending;
   private static int achievementTimer;
   private static int shakeX;
   private static int hitCount;
   private static int selectedCell;
   private static int nextSubState;
   /**
    * Entries 0 to 5 and 6 to 11 are cells packed as x << 16 | y; a negative entry is empty.
    */
   private static int[] candidateMoves;
   private static int fillLimit;

   // Removes the current group, scores it and returns its centre packed as x << 16 | y.
   private static int computeGroupCenter() {
      int lastColor = 0;
      int removed = 0;
      int multiplier = 0;
      int sumX = 0;
      int sumY = 0;
      int particleDelay = 0;
      int hasSpecial = 0;
      // Groups of four or more stagger their particles by 64 each. A group of 5 gives -320, -256,
      // -192, -128 and -64.
      if (groupSize > 3) {
         particleDelay = -groupSize << 6;
      }

      for(int n = 0; n < groupSize; ++n) {
         short packed = groupCells[n];
         int col = packed >> 8 & 255;
         int row = packed & 255;
         int index = (row << 2) + col;
         int cell = cellGrid[index];
         int color = cell & 15;
         int alreadyActive = 0;

         // A cell already in activeCells is not scored, counted or given a particle again.
         // activeCount is not reset in this method.
         for(int k = 0; k < activeCount; ++k) {
            if (activeCells[k] == (short)index) {
               alreadyActive = 1;
               break;
            }
         }

         if (alreadyActive == 0) {
            activeCells[activeCount++] = (short)index;
            // Bonus 1 adds 2 and bonus 2 adds 4 to the multiplier, and each such cell lowers
            // hitCount.
            int bonus = cell >> 5 & 7;
            switch(bonus) {
            case 1:
            case 2:
               multiplier += bonus << 1;
               --hitCount;
               break;
            default:
               break;
            }

            short x = cellX(col, row);
            short y = (short)(row * 12);
            sumX += x;
            sumY += y;
            // Colours 12 and up are queued for applyPendingMarks as type colour - 8, so 12 becomes
            // 4 and 13 becomes 5.
            if (color >= 12) {
               int markType = color - 8;
               pendingMarks[pendingCount << 2] = (byte)col;
               pendingMarks[(pendingCount << 2) + 1] = (byte)row;
               pendingMarks[(pendingCount << 2) + 2] = (byte)markType;
               ++pendingCount;
            } else {
               spawnParticle(x, y, color, particleDelay, 190);
               if (particleDelay < 0) {
                  particleDelay += 64;
               }
            }

            // Special colours never become lastColor, so a group of only special cells leaves it
            // at 0.
            if (color < 11) {
               lastColor = color;
            } else {
               hasSpecial = 1;
            }

            ++removed;
         }
      }

      if (removed > 0) {
         groupCount++;
         cellsTotal += removed;
         // The centre cell is the middle entry in fill order, not the geometric centre.
         short centerPacked = groupCells[groupSize >> 1];
         int centerCol = centerPacked >> 8 & 255;
         int centerRow = centerPacked & 255;
         sumX /= removed;
         sumY /= removed;
         sumX += originX + 12;
         sumY += originY + 12;
         int groupLen = groupSize;
         if (levelTable[worldIndex * 10 + levelIndex << 4] == 0) {
            if (levelTable[1 + (worldIndex * 10 + levelIndex << 4)] == 999 || levelTable[1 + (worldIndex * 10 + levelIndex << 4)] == lastColor) {
               bestCount += groupLen;
            }
         } else {
            bestCount += groupLen;
         }

         ++moveTotal;
         cellsCleared += groupLen;
         if (multiplier == 0) {
            multiplier = 1;
         }

         // Every cell beyond the minimum length doubles the score.
         int extra = groupLen - levelTable[9 + (worldIndex * 10 + levelIndex << 4)];
         if (extra < 0) {
            extra = 0;
         }

         autoPlay = true;
         // In modes 0 and 3, a group whose last normal colour misses the target colour scores
         // nothing.
         if ((levelTable[worldIndex * 10 + levelIndex << 4] == 0 || levelTable[worldIndex * 10 + levelIndex << 4] == 3) && levelTable[1 + (worldIndex * 10 + levelIndex << 4)] != 999 && levelTable[1 + (worldIndex * 10 + levelIndex << 4)] != lastColor) {
            autoPlay = false;
         }

         int score = 0;
         if (autoPlay) {
            // For example, minimum 3, a group of 5 and no bonus cells give (300 << 2) * 1 = 1200.
            score = (levelTable[9 + (worldIndex * 10 + levelIndex << 4)] * 100 << extra) * multiplier;
            addSegment(sumX, sumY, 7, score);
         }

         // Only the first qualifying group plants a bonus, because bonusFound then stays non-zero.
         // The centre cell gets all three bonus bits (224).
         if (hasSpecial == 0 && groupLen >= levelTable[12 + (worldIndex * 10 + levelIndex << 4)]) {
            if (bonusSeed != 0 && bonusFound == 0) {
               bonusFound = bonusSeed;
               bonusX = centerCol;
               bonusY = centerRow;
               cellGrid[(centerRow << 2) + centerCol] |= 224;
            }
         }

         spawnBurst(2, sumX, sumY, groupLen);
         int combo = 0;
         if (multiplier > 1) {
            combo = 1;
         }

         // At most one achievement is chosen per group, and only when none is pending. Earlier
         // checks in each world take precedence.
         if (achievementPending == -1) {
            achievementPending = -1;
            achievementTimer = 0;
            switch (worldIndex) {
            case 0:
               if (levelIndex != 0) {
                  if (achievementFlags[2] == 0 && groupLen == 5) {
                     achievementPending = 2;
                     break;
                  }
                  if (achievementFlags[1] == 0 && bestScore2 < 40000 && cellsCleared >= 50) {
                     achievementPending = 1;
                  }
               }
               break;
            case 1: {
               int special = 0;
               if (combo != 0 || hasSpecial != 0) {
                  special = 1;
               }

               if (achievementFlags[7] == 0 && currentCount > 30000) {
                  achievementPending = 7;
                  break;
               }
               if (achievementFlags[5] == 0 && special != 0 && groupLen >= 5) {
                  achievementPending = 5;
               }
               break;
            }
            case 2:
               if (achievementFlags[12] == 0 && score > 4000) {
                  achievementPending = 12;
                  break;
               }
               if (achievementFlags[11] == 0 && groupLen >= 5) {
                  achievementPending = 11;
               }
               break;
            case 3:
               if (achievementFlags[17] == 0 && score >= 10000) {
                  achievementPending = 17;
                  break;
               }
               if (achievementFlags[15] == 0) {
                  // Counts groups of five or more with a multiplier above 1; the fifth such group
                  // sets achievement 15.
                  if (groupLen >= 5 && combo != 0) {
                     shakeX++;
                  }

                  if (shakeX >= 5) {
                     achievementPending = 15;
                     break;
                  }
               }
               if (achievementFlags[16] == 0 && bestScore2 < 60000 && bestScore3 >= 20000) {
                  achievementPending = 16;
                  break;
               }
               if (achievementFlags[18] == 0 && hitCount >= 10) {
                  achievementPending = 18;
               }
               break;
            case 4: {
               int special = 0;
               if (combo != 0 || hasSpecial != 0) {
                  special = 1;
               }

               if (achievementFlags[20] == 0 && groupLen == 5 && special != 0) {
                  achievementPending = 20;
               }
               break;
            }
            default:
               break;
            }

            lockCell();
         }
      }

      // Returns 0 when nothing new was removed.
      return sumX << 16 | sumY;
   }

   // Returns the neighbouring cell packed as x << 16 | y if it can join the group, else -1.
   private static int findNeighbor(int col, int row, int dx, int dy, int color, boolean checkLocked) {
      // Rejects cells off the board, cells already visited, locked cells when checkLocked is set,
      // and cells of a different normal colour. Cells of colour 11 and up join any group, but a
      // start colour of 11 or more accepts only such cells.
      int x = col + dx;
      int y = row + dy;
      if (x >= 0 && x < 4) {
         // odd rows are one cell shorter
         if ((y & 1) == 1 && x == 3) {
            return -1;
         } else if (y >= 0 && y < 16) {
            int index = (y << 2) + x;
            if ((cellMarks[index] & 1) == 1) {
               return -1;
            } else {
               int cell = cellGrid[index];
               int cellColor = cell & 15;
               int locked = 0;
               if (checkLocked) {
                  locked = cell >> 4 & 1;
               }

               if (locked != 0 || cellColor != color && cellColor < 11) {
                  return -1;
               } else {
                  return x << 16 | y;
               }
            }
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   // Collects connected cells of one colour into groupCells; direction bits 1, 2 and 4 select the three hex axes.
   private static void floodFill(int col, int row, int color, int directions, boolean checkLocked) {
      // Each recursive call passes on only the axis it moved along. A fill started with all bits
      // (-1) therefore collects straight lines through the start cell, not every connected cell.
      // rowShift is 0 on even rows and -1 on odd rows, which moves the diagonal neighbours one
      // column on the staggered board.
      int rowShift = -(row & 1);
      int index = (row << 2) + col;
      // 999 means use the start cell's own colour. An empty start cell records nothing and leaves
      // groupSize unchanged.
      if (color == 999) {
         color = cellGrid[index] & 15;
         if (color == 0) {
            return;
         }
      }

      // Once a branch passes a blocked cell or a cell already removed, locked cells further along
      // that branch may join.
      if (blockedCellA == index || blockedCellB == index) {
         checkLocked = false;
      }

      for(int n = 0; n < activeCount; ++n) {
         if (activeCells[n] == (short)index) {
            checkLocked = false;
            break;
         }
      }

      // Callers must clear cellMarks and zero groupSize before each fill, since bit 0 of cellMarks
      // is what stops a cell being added twice.
      groupCells[groupSize++] = (short)(col << 8 | row);
      cellMarks[index] |= 1;
      int next;
      if ((directions & 1) != 0) {
         next = findNeighbor(col, row, 0, 2, color, checkLocked);
         if (next != -1) {
            floodFill(next >> 16, next & '\uffff', color, 1, checkLocked);
         }

         next = findNeighbor(col, row, 0, -2, color, checkLocked);
         if (next != -1) {
            floodFill(next >> 16, next & '\uffff', color, 1, checkLocked);
         }
      }

      if ((directions & 2) != 0) {
         // On an even row axis 2 tries (col - 1, row + 1) and (col, row - 1). On an odd row it
         // tries (col, row + 1) and (col + 1, row - 1).
         next = findNeighbor(col, row, -1 - rowShift, 1, color, checkLocked);
         if (next != -1) {
            floodFill(next >> 16, next & '\uffff', color, 2, checkLocked);
         }

         next = findNeighbor(col, row, -rowShift, -1, color, checkLocked);
         if (next != -1) {
            floodFill(next >> 16, next & '\uffff', color, 2, checkLocked);
         }
      }

      if ((directions & 4) != 0) {
         next = findNeighbor(col, row, -rowShift, 1, color, checkLocked);
         if (next != -1) {
            floodFill(next >> 16, next & '\uffff', color, 4, checkLocked);
         }

         next = findNeighbor(col, row, -1 - rowShift, -1, color, checkLocked);
         if (next != -1) {
            floodFill(next >> 16, next & '\uffff', color, 4, checkLocked);
         }
      }
   }

   private static void applyPendingMarks() {
      for(int n = 0; n < pendingCount; ++n) {
         byte markCol = pendingMarks[n << 2];
         byte markRow = pendingMarks[(n << 2) + 1];
         int row;
         int col;
         // Type 4 erases the cell and the eight around it, with the diagonal column depending on
         // row parity. Type 5 erases rows markRow and markRow + 1 across all columns. Other types
         // do nothing.
         switch(pendingMarks[(n << 2) + 2]) {
         case 4:
            row = markRow;
            col = markCol;
            eraseCell(markCol, markRow);
            eraseCell(col, row + 2);
            eraseCell(col, row - 2);
            eraseCell(col, row - 1);
            eraseCell(col, row + 1);
            eraseCell(col - 1, row);
            eraseCell(col + 1, row);
            if ((row & 1) == 0) {
               eraseCell(col - 1, row - 1);
               eraseCell(col - 1, row + 1);
            } else {
               eraseCell(col + 1, row - 1);
               eraseCell(col + 1, row + 1);
            }

            fillLimit = 4096;
            break;
         case 5:
            for(int y = markRow; y < markRow + 2; ++y) {
               for(int x = 0; x < 4; ++x) {
                  eraseCell(x, y);
               }
            }
            break;
         default:
            break;
         }
      }

      pendingCount = 0;
   }

   /**
    * This is the top offset of the menu list: 70 when the current hudPositions entry is 0,
    * otherwise two font heights (1 + h + h - 1).
    */
   private static int randomDelay() {
      return hudPositions[menuIndex] == 0 ? 70 : 1 + getFontHeight(4) + getFontHeight(4) - 1;
   }

   private static void startTransition(int scene, int param, int mode) {
      // Asking for the scene already shown does nothing. cellIndex keeps the old scene so both can
      // be drawn. Mode 0 slides from param screen widths in 12-bit fixed point (176 << 12 =
      // 720896).
      if (cellRow != scene) {
         cellMode = mode;
         cellDir = 32768;
         cellCol = 0;
         cellIndex = cellRow;
         cellRow = scene;
         sceneParam = param;
         if (mode == 0) {
            transitionOffset = param * 720896;
         } else {
            transitionOffset = 0;
         }
      }
   }

   private static void updateTransition() {
      cellCol += frameDelta;
      // Falls from 32768 by frameDelta * 64 per frame and stops at 2048.
      cellDir -= frameDelta << 6;
      if (cellDir < 2048) {
         cellDir = 2048;
      }

      if (cellMode != 0) {
         fillBackground(cellIndex);
         int stripY = 0;
         // Strips grow by frameDelta / 8 pixels per frame, up to 35 pixels. Seven 35-pixel strips
         // cover the 220-pixel height.
         transitionOffset += frameDelta << 9;
         if (transitionOffset > 35 << 12) {
            transitionOffset = 35 << 12;
         }

         int stripHeight = transitionOffset >> 12;

         // reveal the new background in seven growing horizontal strips
         for(int n = 0; n < 7; ++n) {
            // Each strip grows upward from its bottom edge.
            setClipRect(0, stripY + (35 - stripHeight), 176, stripHeight);
            fillBackground(cellRow);
            stripY += 35;
         }

         // Without this reset, later drawing would stay clipped to the last strip.
         setClipRect(0, 0, 176, 220);
      } else {
         fillBackground(cellIndex);
         fillBackground(cellRow);
         int distance = 0 - transitionOffset;
         // Each frame closes frameDelta / 75 of the remaining distance. The clamps stop a large
         // frameDelta from overshooting 0.
         int step = distance * frameDelta / 75;
         transitionOffset += step;
         if (step < 0 && transitionOffset < 0) {
            transitionOffset = 0;
         }

         if (step > 0 && transitionOffset > 0) {
            transitionOffset = 0;
         }
      }

      for(int y = 0; y < 176; y += 18) {
         drawFrame(68, y, 11, 20, 0);
      }

      int hudPos = hudPositions[menuIndex];
      int phase = menuPhase;
      if (!dialogShown) {
         if (phase == 0) {
            int width = 132;
            // The panel is at least 132 wide, or as wide as the widest item, and is centred on x
            // 88.
            if (132 < maxItemWidth()) {
               width = maxItemWidth();
            }

            int listHeight;
            if (menuPhase != 0) {
               listHeight = 0;
            } else {
               int height = getFontHeight(4) * itemCount;
               if (height > 198 - randomDelay()) {
                  height = 198 - randomDelay();
               }

               listHeight = height;
            }

            int panelHeight = listHeight;
            // When the list starts at 70, the panel still starts at two font heights, so it is
            // lengthened by the gap.
            if (hudPos == 0) {
               panelHeight += 70 - (1 + getFontHeight(4) + getFontHeight(4) - 1);
            }

            int panelX = 88 - (width >> 1);
            int titleWidth = measureItem(4);
            drawPanel(panelX, 1 + getFontHeight(4) + getFontHeight(4) - 1, width, panelHeight + 3, 12, true, 0, 220);
            drawFrame(61, 88 - (titleWidth >> 1), lastLevel + (getFontHeight(4) >> 1), 3, 0);
         }

         if (phase == 1) {
            int height = 220 - randomDelay() - 22;
            drawPanel(14, randomDelay(), 148, height, 12, true, 0, 220);
         }
      }

      if (hudPos != 0 || phase != 0) {
         if (lastScrollPos >= 0 && !dialogShown && hasBack == 0) {
            drawText(4, textTable[lastScrollPos], 88, 1, 17);
         }
      } else {
         drawFrame(0, 88, 0, 17, 0);
      }

   }

   private static int colorForCode(int code) {
      int result = 0;
      if (code >= 10 && code <= 12) {
         result = 7929943;
      } else if (code == 30) {
         result = 7733308;
      } else if (code >= 40 && code <= 41) {
         result = 2687017;
      } else if (code >= 100 && code <= 113) {
         result = 1572888;
      } else if (code >= 15 && code <= 29) {
         result = 786444;
      } else if (code == 120) {
         // Codes 120 and 121 return a text size packed as width << 16 | height, not a colour.
         // Unlisted codes return 0.
         result = measureText(3, textTable[174]) << 16 | getFontHeight(3);
      } else if (code == 121) {
         result = measureText(3, insertSeparators(String.valueOf(bestScore3), textTable[34])) << 16 | getFontHeight(3);
      }

      return result;
   }

   private static int sizeForType(int type) {
      return type != 2 && type != 3 ? 3 : 4;
   }

   // Eight-segment bar; value / 8 segments are drawn filled.
   private static void drawBar(int x, int y, int width, int height, byte value) {
      // For example, width 80 and value 40 give 10-pixel segments, five of them filled, each drawn
      // 9 wide to leave a 1-pixel gap.
      int segmentWidth = width >> 3;
      int filled = value >> 3;
      int segment = 0;
      graphics.setColor(0);
      graphics.fillRect(x - 1, y, width + 2, height + 2);
      graphics.setColor(16729413);

      for(; segment < filled; ++segment) {
         graphics.fillRect(x + 1, y + 1, segmentWidth - 1, height - 2);
         x += segmentWidth;
      }

      graphics.setColor(16767099);

      for(; segment <= 7; ++segment) {
         graphics.fillRect(x + 1, y + 1, segmentWidth - 1, height - 2);
         x += segmentWidth;
      }

   }

   // Checks one board row per call for a playable move; returns 0 once one is found.
   private static int advanceSearch() {
      // When entry 14 is 0 the search is off, and 0 is returned as if a move existed.
      if (levelTable[14 + (worldIndex * 10 + levelIndex << 4)] == 0) {
         return 0;
      } else {
         // Only one row is tested per call. searchStep counts calls since the last success, so a
         // return of 16 or more means every row was tried without finding a move.
         int row = searchStep & 15;

         for(int col = 0; col < 4; ++col) {
            clearFlags();
            groupSize = 0;
            floodFill(col, row, 999, -1, false);
            // A cell whose lines reach half the minimum length is worth trying swaps for.
            if (groupSize >= levelTable[9 + (worldIndex * 10 + levelIndex << 4)] >> 1) {
               boolean found = false;
               selectCell(col << 16 | row, 0, false);
               int color = cellGrid[(row << 2) + col] & 15;
               // A special cell counts as a move at once.
               if (color >= 11) {
                  found = true;
               } else {
                  boolean swapFound = false;

                  search:
                  for(int n = 0; n < 6; ++n) {
                     int candidate = candidateMoves[n];
                     if (candidate >= 0) {
                        int candX = candidate >> 16;
                        int candY = candidate & '\uffff';
                        if ((cellGrid[(candY << 2) + candX] & 15) != color) {
                           selectCell(candX << 16 | candY, 6, false);
                           int index = (candY << 2) + candX;
                           int saved = cellGrid[index];

                           for(int k = 0; k < 6; ++k) {
                              int target = candidateMoves[k + 6];
                              if (target >= 0) {
                                 int targetIndex = ((target & '\uffff') << 2) + (target >> 16);
                                 int other = cellGrid[targetIndex];
                                 // try the swap, test each axis, then undo it
                                 cellGrid[index] = other;
                                 cellGrid[targetIndex] = saved;

                                 // Each axis is tested alone, because the fill follows only
                                 // straight lines.
                                 for(int direction = 1; direction <= 4; direction <<= 1) {
                                    clearFlags();
                                    groupSize = 0;
                                    floodFill(col, row, 999, direction, false);
                                    if (groupSize >= levelTable[9 + (worldIndex * 10 + levelIndex << 4)]) {
                                       swapFound = true;
                                       break;
                                    }
                                 }

                                 // Both cells are restored before any break, so the board ends
                                 // unchanged.
                                 cellGrid[index] = saved;
                                 cellGrid[targetIndex] = other;
                                 if (swapFound) {
                                    found = true;
                                    break search;
                                 }
                              }
                           }
                        }
                     }
                  }
               }

               if (found) {
                  searchStep = 0;
                  return 0;
               }
            }
         }

         return ++searchStep;
      }
   }

   private static boolean canPlace(int color, int col, int row, int directions, int index, int original) {
      boolean found = false;
      // For a special cell, colours 0 to 10 are written in turn and then the caller's original
      // value is put back. cellMarks and groupSize are left over from the last fill.
      if (color >= 11) {
         for(int tryColor = 0; tryColor < 11; ++tryColor) {
            cellGrid[index] = tryColor;
            clearFlags();
            groupSize = 0;
            floodFill(col, row, tryColor, directions, false);
            if (groupSize >= levelTable[9 + (worldIndex * 10 + levelIndex << 4)]) {
               found = true;
               break;
            }
         }

         cellGrid[index] = original;
         if (!found) {
            return false;
         }

         return true;
      } else {
         clearFlags();
         groupSize = 0;
         floodFill(col, row, 999, directions, false);
         if (groupSize >= levelTable[9 + (worldIndex * 10 + levelIndex << 4)]) {
            return true;
         } else {
            return false;
         }
      }
   }

   private static void setState(int state) {
      menuState = state;
      selectedCell = -1;
      nextSubState = -1;
      // State 0 enters state 5 instead of 2 when levelIndex is past this world's filled slots.
      if (state == 0) {
         int slots = countFilledSlots(worldIndex);
         if (levelIndex >= slots) {
            enterState(5, 0);
            return;
         }
      }
      enterState(2, 0);
   }

   private static String getStatusText(boolean withStage, boolean unused) {
      switch(menuState) {
      case 0:
         int resetCount = 1;
         if (resetCount != 0) {
            currentCount = 0;
         } else {
            currentCount = bestScore3;
         }

         String text = replacePlaceholder(textTable[168], formatTime(bestScore2 / 1000), 1);
         if (withStage) {
            text = text + textTable[175];
         }

         return text;
      case 2:
         return textTable[170] + textTable[172];
      case 3:
         return textTable[171] + textTable[172];
      default:
         return textTable[44] + textTable[172];
      }
   }

}
