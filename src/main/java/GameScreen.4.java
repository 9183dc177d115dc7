import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] pixelData;
   private static int readPos;
   private static int readLength;
   private static byte[] iendTag = "IEND".getBytes();
   private static byte[] idatTag = "IDAT".getBytes();
   private static byte[] chunkBuffer = new byte[4096];
   private static byte[] dataBuffer = new byte[11883];
   private static int loadStep;
   private static boolean imagesLoaded;
   private static int loadIndex;
   private static int[] trigTable = new int[720];
   private static Font boldFont = Font.getFont(64, 1, 0);
   private static Font smallFont2 = Font.getFont(0, 0, 8);
   private static int heldKey = -1;
   private static int lastKey = -1;
   private static Graphics gameGraphics = null;
   private static int tickCount;
   private static int lastTick;
   private static int frameCount;
   private static int fpsTimer;
   private static int sleepTime;
   private static int currentTime;
   private static int previousTime;
   private static int frameDelta;
   private static int keyStates;
   private static int keyPressedMask;
   private static int keyReleasedMask;
   private static int lastKeyMask;
   private static byte[] optionBytes;
   private static short[] cellFlags;
   private static int[] colorPalette;
   private static boolean animating;
   private static DataInputStream dataStream;
   private static String[] textTable = new String[183];
   private static boolean[] flagTable = new boolean[20];
   private static Graphics graphics;
   private static boolean isPaused;
   private static boolean inputLocked;
   private static boolean needsRepaint;
   private static GameMidlet midlet;
   private static GameScreen instance;
   private static boolean drawMenuBackground;
   private static boolean showingGame;
   private static boolean isTimedMode;
   private static boolean dialogShown;
   private static int lastPushedIndex;
   private static int[] hudPositions = new int[5];
   private static int[] laneTargets = new int[5];
   private static int[] menuItems = new int[9];
   private static int menuIndex;
   private static int scoreD;
   private static int itemCount;
   private static int menuPhase;
   private static int bestScore;
   private static int cameraY;
   private static int comboCount;
   private static int menuTimer;
   private static int cashTotal;
   private static int lastLevel;
   private static int menuState;
   private static int bonusCount;
   private static int bonusBase;
   private static int dragDelta;
   private static int dragStartY;
   private static int dragTarget;
   private static int Scene;
   private static int frameCounter2;
   private static int pendingScroll;
   private static int backIndex;
   private static int savedScroll;
   private static String currentText;
   private static short[] lineOffsets = new short[290];
   private static int columnCount;
   private static int pageIndex;
   private static int boxY;
   private static int anchorX;
   private static int anchorY;
   private static int menuIndex3;
   private static int drawMode;
   private static int drawDirection;
   private static byte worldIndex;
   private static int currentCount;
   private static int bestScore3;
   private static int originY;
   private static int bonusRight;
   private static int bonusMark;
   private static boolean hasShownIntro;
   private static int lastScrollPos;
   private static int cellCol;
   private static int focusIndex;
   private static byte activeColumn;
   private static int columnScroll;
   private static int drawY;
   private static int hasBack;
   private static int backOffset;
   private static boolean isLoading;
   private static int baseScore;
   private static byte detailIndex;
   private static int detailScroll;
   private static int detailPosA;
   private static int detailPosB;
   private static int detailPosC;
   private static byte currentRow;
   private static byte cellCursor;
   private static int mode;
   private static int[] particleData;
   private static int particleCount2;
   private static int animPhase2;
   private static int shakeTimer;
   private static int cameraY2;
   private static int cameraVelocity;
   private static int crashCount;

   private static void handleCommand(int command, int param) {
      // each command is a record of four shorts: kind, argument, state, text index
      short kind = cellFlags[1633 + (command << 2)];
      short value = cellFlags[1633 + ((command << 2) + 1)];
      if (param == 1 && command == 11) {
         openPromoLink();
      }

      if (kind == 1 && param == 1) {
         pushMenu(value);
      }

      if (kind == 4 && param == 1) {
         // Flips the option between 0 and 1. This assumes the stored byte is one of those values.
         optionBytes[value] = (byte)(1 - optionBytes[value]);
         saveOptions();
      }

      // Unlike the other kinds, kind 5 saves for any param, so slider changes are stored as well.
      if (kind == 5) {
         saveOptions();
      }

      if (kind == 2 && param == 1 && checkTriggerEvent(command)) {
         if (command == 6) {
            showingGame = true;
         }

         if (command == 5) {
            destroyMidlet();
         }

         if (command == 8) {
            popMenu();
         }

         if (command == 9) {
            // Re-runs the last pushed command as activated before closing the dialog.
            // lastPushedIndex must not be 9, or this call repeats itself.
            handleCommand(lastPushedIndex, 1);
            dialogShown = false;
            setPendingScroll(backIndex, false);
         }

         if (command == 10) {
            dialogShown = false;
            setPendingScroll(backIndex, false);
         }
      }

      if (kind == 3 && param == 1 && checkTriggerEvent(command)) {
         switch (command) {
            case 1:
               if (countFilledSlots(0) == 0) {
                  activeColumn = 0;
                  detailIndex = 0;
                  baseScore = sumSlotCounts(0);
                  showMenu();
                  showingGame = true;
               } else {
                  pushMenu(12);
               }
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            default:
               break;
            case 7:
               showingGame = true;
               saveState();
               markFinished();
               break;
            case 13:
               beginTurn();
               setMode(11, 0);
               showingGame = true;
               break;
            case 18:
               resetBoard();
               resetState3();
               popMenu();
               break;
            case 19:
               startLevel(true);
               showingGame = true;
         }
      }
   }

   private static void layoutMenu() {
      int entry = hudPositions[menuIndex];
      short base = cellFlags[entry + 1619];
      menuPhase = cellFlags[base + 1555];
      bestScore = cellFlags[1555 + (base + 1)];
      itemCount = 0;
      cameraY = 0;
      setPendingScroll(0, false);
      int lineHeight = getFontHeight(4);
      // cashTotal is the number of visible rows. If randomDelay() returns 38 and the line height
      // is 16, (198 - 38) / 16 gives 10 rows.
      cashTotal = (198 - randomDelay()) / lineHeight;

      // keep the selected item inside the visible window
      while(cameraY > scoreD) {
         --cameraY;
      }

      // cameraY starts at 0, so only this loop moves the window. Selection 12 with 10 visible rows
      // gives cameraY 3, which puts the selection on the last visible row.
      while(cameraY + cashTotal <= scoreD) {
         ++cameraY;
      }

      if (menuPhase == 0) {
         int firstIndex = -1;

         // A menu record at 1555 + base holds the phase, a value copied to lastScrollPos, the item
         // count, then the item ids. An id of -1 is skipped.
         for(int idx = 3; idx < cellFlags[1555 + (base + 2)] + 3; ++idx) {
            short itemId;
            // State 2 hides an item, 0 makes it selectable and 1 draws it greyed. firstIndex
            // remembers the first selectable item.
            if ((itemId = cellFlags[1555 + (base + idx)]) != -1 && cellFlags[1633 + ((itemId << 2) + 2)] != 2) {
               menuItems[itemCount] = itemId;
               if (firstIndex == -1 && cellFlags[1633 + ((itemId << 2) + 2)] == 0) {
                  firstIndex = itemCount;
               }

               ++itemCount;
            }
         }

         // A remembered selection that is not selectable moves to the first selectable item, if
         // there is one.
         if (cellFlags[1633 + ((menuItems[scoreD] << 2) + 2)] != 0 && firstIndex > -1) {
            scoreD = firstIndex;
         }
      } else if (menuPhase == 1) {
         String text = "";
         short textType = cellFlags[1555 + (base + 2)];
         short textArg = cellFlags[1555 + (base + 3)];
         switch (textType) {
            case 1:
               text = textTable[textArg];
               if (entry == 3) {
                  text = text + "\n\n" + textTable[110];
               }
               break;
            case 2:
            default:
               break;
            case 3:
               if (textArg < 256) {
                  short argCopy = textArg;
                  text = textArg == 0 ? textTable[33] + textTable[108] + "\n\n" + textTable[110] : "";
               }
         }

         setupPageView(4, text, 17, randomDelay(), 142, 198 - randomDelay(), 0, 0, 0, false);
         setPendingScroll(-1, false);
         ++itemCount;
      } else if (menuPhase == 2) {
         int command = entry;
         int speed = 1;
         if (command == 12) {
            speed = 2;
         }

         if (command != 11) {
            startTransition(activeColumn + 1, 1, speed);
         }

         setPhase(2);
         switch (command) {
            case 11:
               buildRotationMatrix(28672);
               currentRow = -1;
               cellCursor = 0;
               detailPosB = 0;
               detailPosC = 0;
               detailPosA = 0;
               showPrompt();
               break;
            case 12:
               if (activeColumn != worldIndex) {
                  int level = sumSlotCounts(worldIndex);
                  baseScore = level;
                  currentCount = level;
                  bestScore3 = level;
               } else {
                  currentCount = baseScore;
                  bestScore3 = sumSlotCounts(worldIndex);
               }

               activeColumn = worldIndex;
               columnScroll = 0;
               drawY = 0;
               cellCol = 0;
               startTransition(activeColumn + 1, 1, 2);
               hasBack = 0;
               isLoading = false;
               // focusIndex still holds the previously shown command here. It is overwritten only
               // after the switch.
               if (focusIndex == -2) {
                  backOffset = 0;
                  hasBack = 1;
                  activeColumn = 4;
               }

               prepareLevelSelect();
               break;
            case 13:
               int filled;
               if ((filled = countFilledSlots(activeColumn)) >= 10) {
                  filled = 9;
               }

               detailIndex = (byte)filled;
               detailScroll = 0;
         }

         focusIndex = command;
      }

      int command = entry;
      lastScrollPos = bestScore;
      // Commands 11, 12 and 13 start their own transitions above, so the default transition is
      // skipped for them.
      if (command != 12 && command != 13 && command != 11) {
         startTransition(0, 1, 1);
      }

      if (command == 0 && !hasShownIntro) {
         hasShownIntro = true;
      }

      if (bonusMark >= 0) {
         int pendingMark;
         if ((pendingMark = bonusMark) == 12) {
            int lastId = pendingMark;
            comboCount = pendingMark;
         }

         bonusMark = -1;
      }

      updateScrollBounds();
   }

   private static void pushMenu(int entry) {
      if (menuIndex >= 0) {
         // Each level's selection is kept in laneTargets so popMenu can restore it. hudPositions
         // and laneTargets have five slots, which limits nesting to five levels.
         laneTargets[menuIndex] = scoreD;
      }

      ++menuIndex;
      hudPositions[menuIndex] = entry;
      scoreD = 0;
      layoutMenu();
   }

   private static void popMenu() {
      --menuIndex;
      scoreD = laneTargets[menuIndex];
      layoutMenu();
   }

   private static int findItemIndex(int entry, int itemId) {
      short base = cellFlags[entry + 1619];

      for(int i = 0; i < cellFlags[1555 + (base + 2)]; ++i) {
         if (cellFlags[1555 + (base + 3 + i)] == itemId) {
            return i;
         }
      }

      return -1;
   }

   private static int maxItemWidth() {
      if (menuPhase != 0) {
         return 0;
      } else {
         // measureItem reads the item at scoreD, so scoreD is borrowed for each item and restored
         // afterwards.
         int savedIndex = scoreD;
         int maxWidth = 0;

         for(int i = 0; i < itemCount; ++i) {
            scoreD = i;
            int width;
            if ((width = measureItem(4)) > maxWidth) {
               maxWidth = width;
            }
         }

         scoreD = savedIndex;
         return maxWidth;
      }
   }

   private static int measureItem(int size) {
      int offset = menuItems[scoreD] << 2;
      short argIndex = cellFlags[1633 + (offset + 1)];
      StringBuffer buffer = new StringBuffer();
      buffer.append(textTable[cellFlags[1633 + (offset + 3)]]);
      if (cellFlags[offset + 1633] == 4) {
         buffer.append(" : ");
         buffer.append(optionBytes[argIndex] != 0 ? textTable[8] : textTable[9]);
      } else if (cellFlags[offset + 1633] == 5) {
         buffer.append(" : ");
         int width = measureText(4, buffer.toString()) + 40 + 2 + 2;
         int half;
         // The half line height is made odd before doubling. Line height 20 gives half 10, raised
         // to 11, which adds 22. Height 18 gives 9 and adds 18.
         if (((half = getFontHeight(4) >> 1) & 1) == 0) {
            ++half;
         }

         return width + half * 2;
      }

      return measureText(4, buffer.toString());
   }

   private static void openPromoLink() {
      boolean opened;
      // The midlet is closed only when the URL was opened.
      if (opened = openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
         destroyMidlet();
      }

   }

   private static void updateScrollBounds() {
      if (menuPhase == 0) {
         int lineHeight = getFontHeight(4);
         // lastLevel is the y of the selected row when a list is shown. It is -1 for a text page
         // or while a dialog is open.
         lastLevel = randomDelay() + (scoreD - cameraY) * lineHeight;
      } else {
         lastLevel = -1;
      }

      if (dialogShown) {
         lastLevel = -1;
      }

   }

   private static void drawScrollArrows(boolean showUp, boolean showDown) {
      if (!animating) {
         boolean down = showDown;
         boolean up = showUp;
         int arrowY = randomDelay();
         if (menuPhase == 0) {
            arrowY = randomDelay();
         } else if (isLoading || mode == 0) {
            arrowY = boxY;
         }

         if (up) {
            drawFrame(69, 88, arrowY, 33, 0);
         }

         if (down) {
            drawFrame(69, 88, 219, 33, 5);
         }

      }
   }

   private static int iconForCommand(int command) {
      int icon;
      switch(command) {
         case 0:
         case 3:
            icon = 66;
            break;
         case 1:
         case 6:
            icon = 65;
            break;
         case 2:
         case 5:
         default:
            icon = -1;
            break;
         case 4:
            icon = 63;
            break;
         case 7:
            icon = 63;
            break;
         case 131:
            icon = 67;
            break;
         case 46:
            icon = 62;
            break;
         case 42:
            icon = 64;
      }

      int result = icon;
      if (icon != -1) {
         return result;
      } else {
         return -1;
      }
   }

   private static void drawSoftKeys(int leftCmd, int rightCmd) {
      if (!animating) {
         int leftIcon = -1;
         int rightIcon = -1;
         // the high 16 bits may carry an explicit icon index plus one
         if (leftCmd != -1 && leftCmd >> 16 != 0) {
            leftIcon = (leftCmd >> 16) - 1;
         }

         if (rightCmd != -1 && rightCmd >> 16 != 0) {
            rightIcon = (rightCmd >> 16) - 1;
         }

         if (leftIcon == -1) {
            // Only the low 16 bits select the command. A result of -1 means the label from
            // textTable is drawn instead.
            leftIcon = iconForCommand(leftCmd & '\uffff');
         }

         if (rightIcon == -1) {
            rightIcon = iconForCommand(rightCmd & '\uffff');
         }

         // An icon replaces the text, and clearing the command stops its label being drawn. For
         // example, ((63 + 1) << 16) | 3 draws frame 63 instead of the icon mapped to command 3.
         if (leftIcon != -1) {
            drawFrame(leftIcon, 3, 217, 36, 0);
            leftCmd = -1;
         }

         if (rightIcon != -1) {
            drawFrame(rightIcon, 173, 217, 40, 0);
            rightCmd = -1;
         }

         graphics.setColor(0);
         if (leftCmd != -1) {
            drawText(3, textTable[leftCmd], 2, 219, 36);
         }

         if (rightCmd != -1) {
            drawText(3, textTable[rightCmd], 174, 219, 40);
         }

      }
   }

   private static void renderFrame() {
      setClipRect(0, 0, 176, 220);
      if (dialogShown) {
         updateTransition();
         int rowY = anchorY;
         graphics.setColor(0);
         paintLines(4, anchorX, rowY, bonusCount >> 10);
         boolean canUp = false;
         if (menuIndex3 > 0 || bonusCount > 0) {
            canUp = true;
         }

         boolean canDown = false;
         if (menuIndex3 < columnCount - 1) {
            canDown = true;
         }

         drawScrollArrows(canUp, canDown);
         drawSoftKeys(0, 1);
      } else if (isTimedMode) {
         animPhase2 += frameDelta;
         // Once shakeTimer passes 8500, the screen feeds itself a key press instead of drawing
         // this frame.
         if ((shakeTimer += frameDelta) > 8500) {
            instance.keyPressed(cellFlags[19] - 50);
         } else {
            fillBackground(bonusRight);
            if (crashCount != 0) {
               // Each time animPhase2 passes 256, a new particle spawns above the top edge at a
               // random x.
               if (animPhase2 > 256) {
                  spawnParticle(nextRandom() % 176 - 12, -24 - originY, 1 + (nextRandom() & 7), 512, 0);
                  animPhase2 = 0;
               }

               // cameraY2 is the ball's y in 12-bit fixed point. 450560 is 110 << 12, the same y
               // used for the still frame before the fall. On reaching it, the velocity reverses
               // at half strength, so each bounce is lower.
               if ((cameraY2 += cameraVelocity * frameDelta) > 450560) {
                  cameraY2 = 450560;
                  cameraVelocity = -(cameraVelocity >> 1);
               }

               // Gravity adds 4 per elapsed time unit to the velocity, whichever way the ball is
               // moving.
               cameraVelocity += frameDelta << 2;
               updateParticles(frameDelta);

               for(int p = 0; p < particleCount2; ++p) {
                  int pIdx = p;
                  int px = particleData[pIdx << 3];
                  int py = particleData[(pIdx << 3) + 1];
                  int centerX = 360448;
                  int camY = cameraY2;
                  int dx = px - centerX;
                  int dy = py - camY;
                  int radius = 159744;
                  int distSq;
                  int moved;
                  // Positions and the ball centre use 12 fractional bits: 360448 is 88 << 12 and
                  // 159744 is 39 << 12. Offsets are shifted down by 6 before squaring so the
                  // products fit in an int, and 2496 is the radius shifted the same way. Particles
                  // outside the circle are left alone.
                  if ((distSq = (dx >> 6) * (dx >> 6) + (dy >> 6) * (dy >> 6)) > 2496 * 2496) {
                     moved = 0;
                  } else {
                     // push the particle out to the radius
                     int root;
                     int scale;
                     // distSq carries 12 fractional bits. After >> 4 its root carries 4, and << 8
                     // brings the distance back to 12 bits. It is floored at 4096, one whole unit,
                     // so the divisions below never use a near-zero length.
                     if ((scale = (root = isqrt(distSq >> 4)) << 8) < 4096) {
                        scale = 4096;
                     }

                     int delta = radius - scale;
                     // stepX and stepY form the unit vector from the centre in 12-bit fixed point.
                     // Scaling it by radius - scale moves the particle exactly onto the circle. A
                     // particle 20 units right of centre has scale 81920 and stepX 4096, so it
                     // moves 19 units out, to 39.
                     int stepX = (dx << 6) / (scale >> 6);
                     int stepY = (dy << 6) / (scale >> 6);
                     int offX = stepX * delta;
                     int offY = stepY * delta;
                     int shiftX = offX >> 12;
                     int shiftY = offY >> 12;
                     particleData[pIdx << 3] = px + shiftX;
                     particleData[(pIdx << 3) + 1] = py + shiftY;
                     moved = 1;
                  }

                  if (moved != 0) {
                     int q = p;
                     int qx = particleData[q << 3];
                     int qy = particleData[(q << 3) + 1];
                     int qCenter = 360448;
                     int qCam = cameraY2;
                     int vx = particleData[(q << 3) + 2];
                     int vy = particleData[(q << 3) + 3];
                     int fx = -(vx >> 1);
                     int fy = -(vy >> 1);
                     int rx = qCenter - qx;
                     int ry = qCam - qy;
                     int ex = fx - vx;
                     int ey = fy - vy;
                     // For rx in 0..63, rx >> 6 would be zero in the slope division. Forcing 64
                     // makes that divisor 1.
                     if (rx > -64 && rx < 64) {
                        rx = 64;
                     }

                     int slope = (ry << 6) / (rx >> 6);
                     int force;
                     int dv = ((force = (-(ex + (slope >> 6) * (ey >> 6)) << 6) / (4096 + (slope >> 6) * (slope >> 6) >> 6)) >> 6) * 60;
                     int adj = (slope >> 6) * (dv >> 6);
                     particleData[(q << 3) + 2] = vx - dv;
                     particleData[(q << 3) + 3] = vy - adj;
                  }
               }

               drawFrame(602, 88, 152 + (cameraY2 >> 12), 3, 0);
               setViewOffset(88, cameraY2 >> 12);
               drawSpinningShape(16777215, frameDelta);
               renderParticles();
               drawFrame(0, 88, cameraY2 >> 12, 3, 0);
            } else {
               drawFrame(602, 88, 110, 3, 0);
               // Until crashCount becomes nonzero, the shape sits at y 110. After 2500 units of
               // animPhase2, the falling and bouncing branch takes over.
               if (animPhase2 > 2500) {
                  ++crashCount;
                  animPhase2 = 0;
               }
            }
         }

         drawSoftKeys(107, -1);
      } else {
         drawMenuBackground = true;
         updateTransition();
         int rowStart = randomDelay();
         int hoverCmd = -1;
         boolean canUp = false;
         boolean canDown = false;
         int rightCmd;
         // The right soft key shows 4 when nested below the root menu, 7 at the root while input
         // is locked, and otherwise 6.
         if (menuIndex > 0) {
            rightCmd = 4;
         } else if (inputLocked) {
            rightCmd = 7;
         } else {
            rightCmd = 6;
         }

         switch (menuPhase) {
            case 0:
               for(int i = cameraY; i < itemCount && i - cameraY < cashTotal; ++i) {
                  int base = menuItems[i] << 2;
                  short kind = cellFlags[base + 1633];
                  short argIdx = cellFlags[1633 + (base + 1)];
                  short flagVal = cellFlags[1633 + (base + 2)];
                  short textIdx = cellFlags[1633 + (base + 3)];
                  String label = textTable[textIdx];
                  int color = 0;
                  if (kind == 4) {
                     String prefix = label + " : ";
                     if (optionBytes[argIdx] == 1) {
                        label = prefix + textTable[8];
                     } else {
                        label = prefix + textTable[9];
                     }
                  }

                  int labelX = 88;
                  if (kind == 5) {
                     label = label + " : ";
                     int labelW;
                     int startX;
                     // The label and the 40-wide bar are centred as one block around x 88, with
                     // the bar starting where the label ends. For labelW 60 the block is 100 wide,
                     // startX is 98 and labelX is 68, so the label spans 38 to 98 and the bar 98
                     // to 138.
                     labelX = (startX = 88 - ((labelW = measureText(4, label)) + 40 >> 1) + labelW) - (labelW >> 1);
                     drawBar(startX, rowStart, 40, getFontHeight(4), optionBytes[argIdx]);
                  }

                  if (flagVal == 1) {
                     color = 5592405;
                  } else if (i == scoreD) {
                     color = 10027008;
                     if (kind == 4) {
                        hoverCmd = 5;
                     } else if (kind == 5) {
                        int sel = 0;
                        if (optionBytes[argIdx] != 0) {
                           sel = 1;
                        }

                        // The slider's hover command is 8 or 9, depending on whether the option is
                        // nonzero.
                        hoverCmd = sel + 8;
                     } else {
                        hoverCmd = 3;
                     }
                  }

                  graphics.setColor(color);
                  drawText(4, label, labelX, rowStart, 17);
                  if ((kind == 5 || kind == 6) && i == scoreD) {
                     int baseCopy = base;
                     int rowCopy = rowStart;
                     int unusedA = 1;
                     int unusedB = 1;
                     if (!animating) {
                        int rowBase = rowCopy;
                        int showLeft = 1;
                        int showRight = 1;
                        int textW = measureItem(4);
                        int lineH;
                        if (menuPhase != 0) {
                           lineH = 0;
                        } else {
                           lineH = getFontHeight(4);
                           int lineCopy = lineH;
                        }

                        int lineDelta = lineH;
                        // Centres a 21-tall frame on the line, with arrows at both ends of the
                        // measured item.
                        int arrowOff = lineH - 21 >> 1;
                        graphics.setColor(16729413);
                        if (showRight != 0) {
                           drawFrame(1, 88 - (textW >> 1), rowBase + arrowOff, 17, 4);
                        }

                        if (showLeft != 0) {
                           drawFrame(1, 88 + (textW >> 1), rowBase + arrowOff, 17, 0);
                        }
                     }
                  }

                  rowStart += getFontHeight(4);
               }

               if (cameraY > 0) {
                  canUp = true;
               }

               if (cameraY < itemCount - cashTotal) {
                  canDown = true;
               }

               drawScrollArrows(canUp, canDown);
               drawSoftKeys(hoverCmd, rightCmd);
               break;
            case 1:
               graphics.setColor(0);
               paintLines(4, 17, randomDelay(), bonusCount >> 10);
               boolean canUp2 = false;
               if (menuIndex3 > 0 || bonusCount > 0) {
                  canUp2 = true;
               }

               boolean canDown2 = false;
               if (menuIndex3 < columnCount - 1) {
                  canDown2 = true;
               }

               drawScrollArrows(canUp2, canDown2);
               drawSoftKeys(-1, rightCmd);
               break;
            case 2:
               int entry = hudPositions[menuIndex];
               drawMode = -1;
               drawDirection = 4;
               drawMenuBackground = false;
               switch(entry) {
                  case 11:
                     if (currentRow != -1) {
                        drawMode = 42;
                     }

                     drawPlayField();
                     break;
                  case 12:
                     drawMode = 3;
                     drawSettings();
                     break;
                  case 13:
                     drawMode = 3;
                     drawStats();
               }

               drawSoftKeys(drawMode, drawDirection);
         }

      }
   }

   private static boolean isOverDragThreshold() {
      boolean over = false;
      // True while a timed drag started by startDrag is still running.
      if (dragStartY + dragDelta > currentTime) {
         over = true;
      }

      return over;
   }

   private static void startDrag(int delta, int startY) {
      bonusBase = bonusCount;
      dragStartY = currentTime;
      dragTarget = startY;
      dragDelta = delta;
      // Starting a timed drag drops any remaining glide speed.
      Scene = 0;
   }

   private static void addDragDelta(int delta) {
      Scene += delta;
      // A speed change clears dragTarget, so the hold branch in updateScroll does not jump.
      dragTarget = 0;
   }

   private static void clampScroll() {
      if (bonusCount < 0) {
         bonusCount = 0;
      } else if (bonusCount > lineOffsets[columnCount - 1] << 10) {
         bonusCount = lineOffsets[columnCount - 1] << 10;
      }

   }

   private static void updateScroll() {
      if (currentText != null) {
         int dist;
         int sideDiff;
         if (dragStartY + dragDelta > currentTime && dragDelta != 0) {
            // eased movement over the drag duration
            int rawDiff = currentTime - dragStartY;
            if ((sideDiff = rawDiff - (dragDelta >> 1)) < 0) {
               dist = -sideDiff;
            } else {
               dist = sideDiff;
            }

            int bounce;
            // With dragDelta as the duration, offset follows a quadratic ease-in-out from 0 to
            // dragDelta. For dragDelta 200: rawDiff 0 gives offset 0, 50 gives 25, 100 gives 100
            // and 200 gives 200, so bonusCount ends exactly at bonusBase + dragTarget.
            int bounced = (bounce = (dragDelta >> 1) - dist) * bounce / (dragDelta >> 1);
            int rest = (dragDelta >> 1) - bounced;
            if (sideDiff < 0) {
               rest = -rest;
            }

            int offset = rest + (dragDelta >> 1);
            // Multiplying before dividing keeps precision, so offset * dragTarget must stay within
            // int range.
            bonusCount = bonusBase + offset * dragTarget / dragDelta;
         } else {
            if (Scene != 0) {
               // apply and decay the scroll speed in 10 ms steps
               for(frameCounter2 += frameDelta; frameCounter2 > 10; frameCounter2 -= 10) {
                  // bonusBase follows bonusCount during the glide, so a later hold or drag starts
                  // from where the glide stopped.
                  bonusCount += Scene;
                  bonusBase = bonusCount;
                  // Each 10-unit step keeps 920/1024 of the speed, so 100 becomes 89. Speeds
                  // between -10 and 10 snap to zero so the glide ends.
                  if ((Scene = Scene * 920 >> 10) > -10 && Scene < 10) {
                     Scene = 0;
                  }

                  clampScroll();
               }
            } else {
               // With no glide speed, the view holds at bonusBase plus dragTarget.
               bonusCount = bonusBase + dragTarget;
            }

            clampScroll();

            for(int i = 0; i < columnCount; ++i) {
               // bonusCount carries 10 fractional bits, so it is shifted down before it is
               // compared with each line's pixel offset. The test reads lineOffsets[i + 1], so the
               // entry after the last line must be filled. If no line matches, menuIndex3 keeps
               // its old value.
               if (lineOffsets[i] <= bonusCount >> 10 && lineOffsets[i + 1] > bonusCount >> 10) {
                  menuIndex3 = i;
                  break;
               }
            }
         }

      }
   }

   private static void setPendingScroll(int value, boolean setBase) {
      if (setBase) {
         // savedScroll changes only when setBase is true. pendingScroll always changes.
         savedScroll = value;
      }

      pendingScroll = value;
   }
}
