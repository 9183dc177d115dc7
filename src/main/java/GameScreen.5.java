import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    // Breaks the text into positioned text runs, inline images and line offsets.
    // Control codes are written as a code char followed by decimal digits and ':'.
    private static void layoutText(int tag, int fontId, String text, int maxWidth, int maxHeight, boolean remember, boolean centered) {
        // Resets the scroll line, line count, key state and scroll position, so a new layout
        // always opens at its first line.
        menuIndex3 = 0;
        itemOffset = 0;
        clearKeyState();
        bonusCount = 0;
        startDrag(0, 0);
        int lastYield = (int) System.currentTimeMillis();
        // Cleared while the arrays are rebuilt, so paintLines draws nothing if flushFrame repaints
        // mid-layout. Set again only once layout ends.
        laidOut = false;

        if (remember) {
            animPhase = tag;
            drawDialog = fontId;
            bonus = maxWidth;
            ammo = maxHeight;
            dialogText = text;
            dialogFlag = centered;
        }

        canvasWidth = tag;
        currentText = null;
        currentText = text;
        comboCount2 = maxHeight;
        columnCount = 0;
        pendingAction = 0;
        maxLineWidth = 0;

        int runCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int lineHeight = getFontHeight(fontId);
        int spaceWidth = measureText(fontId, " ");
        int rowHeight = 0;
        int align = centered ? 2 : 0;
        lineOffsets[0] = 0;
        int lineCount = 1;
        int cursorX = 0;
        int rightEdge = maxWidth;
        int glyphIndex = 0;
        int floatLeft = 0;
        int floatRight = maxWidth;
        int floatBottom = -1;
        int glyphVStart = 0;
        int glyphHStart = 0;
        int wordWidth = 0;
        int runVStart = 0;
        int alignChanged = 0;
        int runHStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            // The condition reduces to !inputLocked || !forceRedraw. While it holds, a frame is
            // flushed at least every 250 ms of layout work.
            if ((!inputLocked || !forceRedraw && inputLocked) && (int) (System.currentTimeMillis() - lastYield) > 250) {
                animating = true;
                flushFrame();
                lastYield = (int) System.currentTimeMillis();
            }
            char c = text.charAt(pos);
            pos++;
            int breakLine = 0;
            int lineFeed = 0;
            switch (c) {
                case '\n':
                    // A newline first moves lineY down so the next line starts below any floating
                    // image.
                    if (lineY < floatBottom - rowHeight)
                        lineY = floatBottom - rowHeight;
                    floatBottom = -1;
                    breakLine = 1;
                    lineFeed = 1;
                    break;

                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    int codeStart = pos - 1;
                    int code = 0;
                    // Every control code must end with ':'. Without it, charAt runs past the end
                    // of the text. The digits are read as decimal, with 48 being '0'; for example
                    // "12:" gives code 12.
                    for (; text.charAt(pos) != ':'; pos++)
                        code = code * 10 + (text.charAt(pos) - 48);
                    pos++;
                    if (c != '\u0019' && c != '\u001c') {
                        if (c == '\u001b') {
                            // Color markers are offset by 16383 so paintLines can tell them from
                            // font markers. For example, code 2 is stored as -16386, and
                            // paintLines reads it back as 16385 - 16383 = 2.
                            textRuns[runCount++] = (short) -(code + 1 + 16383);
                            break;
                        }
                        // A font marker is one negative short: code 0 is stored as -1, code 5 as
                        // -6.
                        textRuns[runCount++] = (short) -(code + 1);
                        spaceWidth = measureText(fontId = sizeForType(code), " ");
                        lineHeight = getFontHeight(fontId);
                        // A font change at the start of a line sets the row height to the new
                        // font's height.
                        if (cursorX == lineStartX)
                            rowHeight = lineHeight;
                        break;
                    }
                    // Image size packed as width << 16 | height.
                    int size = colorForCode(code);
                    int imageWidth = size >> 16 & 0xffff;
                    int imageHeight = size & 0xffff;
                    if (c == '\u0019') {
                        itemX = cursorX;
                        // An inline image that overflows moves to the next line, where pos =
                        // codeStart reads the code again. An image wider than the whole line is
                        // placed anyway, so layout still moves forward.
                        if ((cursorX += imageWidth) > rightEdge && maxWidth >= imageWidth) {
                            pos = codeStart;
                            breakLine = 1;
                            break;
                        }
                        // Each image takes 4 shorts: code, x, y, height. glyphRuns holds at most
                        // 10 images per layout.
                        glyphRuns[glyphIndex++] = (short) code;
                        glyphRuns[glyphIndex++] = (short) itemX;
                        glyphRuns[glyphIndex++] = (short) lineY;
                        glyphRuns[glyphIndex++] = (short) imageHeight;
                        if (rowHeight < imageHeight)
                            rowHeight = imageHeight;
                        lineEndX = cursorX;
                        if (pos == length)
                            breakLine = 1;
                        break;
                    }
                    // A floating image is placed only at the start of a line. Elsewhere the line
                    // is closed and the code is read again on the next one.
                    if (cursorX == 0) {
                        switch (align) {
                            case 0:
                                itemX = 0;
                                floatLeft = imageWidth;
                                cursorX = imageWidth;
                                break;

                            case 1: {
                                int left = maxWidth - imageWidth;
                                itemX = left;
                                floatRight = left;
                                rightEdge = left;
                                break;
                            }

                            case 2:
                                itemX = (maxWidth - imageWidth) / 2;
                                rowHeight = imageHeight;
                                breakLine = 1;
                                lineFeed = 1;
                                // A centered block image adds a line offset for every font line it
                                // covers, so paging can stop inside it. For example, lineHeight 12
                                // and image 30 add offsets at lineY+12 and lineY+24.
                                for (int y = lineHeight; y < imageHeight; y += lineHeight) {
                                    lineOffsets[lineCount] = (short) (lineY + y);
                                    lineCount++;
                                }
                                break;

                            default:
                                break;
                        }
                        lineStartX = cursorX;
                        // Lines keep the narrowed edges until they pass the image bottom, with a 2
                        // pixel margin.
                        floatBottom = lineY + imageHeight + 2;
                        glyphRuns[glyphIndex++] = (short) code;
                        glyphRuns[glyphIndex++] = (short) itemX;
                        glyphRuns[glyphIndex++] = (short) lineY;
                        glyphRuns[glyphIndex++] = (short) imageHeight;
                        glyphVStart = glyphIndex;
                        glyphHStart = glyphIndex;
                        break;
                    }
                    breakLine = 1;
                    lineFeed = 1;
                    pos = codeStart;
                    break;
                }

                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = 1;
                    nextAlign = c - 20;
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX)
                        breakLine = 1;
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX)
                        breakLine = 1;
                    break;

                case ' ':
                    // A space at the start of a line takes no width. A run of spaces counts as
                    // one.
                    if (cursorX > lineStartX)
                        cursorX += spaceWidth;
                    for (; pos < length && text.charAt(pos) == ' '; pos++) ;
                    break;

                default: {
                    pos--;
                    int wordStart = pos;
                    int lastFit = -1;
                    int available = rightEdge - cursorX;
                    int breakAfter = 0;
                    int fullWidth = floatRight - floatLeft;
                    // Words joined by single spaces stay in one run while they fit. lastFit is the
                    // last space where the text up to it still fit.
                    for (; pos <= length; pos++) {
                        int next = pos == length ? -1 : (int) text.charAt(pos);
                        if (next == 32 || next == 10 || next == 9
                                || next >= 19 && next <= 28 || next == -1) {
                            int width = measureText(fontId, text.substring(wordStart, pos));
                            if (width > available) {
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    // If the rest after the last fitting space would fit an empty
                                    // line, the line breaks after this run.
                                    if (next == 32 && width - wordWidth < fullWidth)
                                        breakAfter = 1;
                                    break;
                                }
                                // The word does not fit the room left but fits a fresh line, so
                                // the line breaks before it.
                                if (available < fullWidth && width < fullWidth) {
                                    pos = wordStart;
                                    breakLine = 1;
                                    break;
                                }
                                // The word is wider than a whole line: cut it where it stops fitting.
                                pos = wordStart + 1;
                                int partWidth = measureText(fontId, text.substring(wordStart, pos));
                                int prevWidth = partWidth;
                                for (; partWidth < available; partWidth = measureText(fontId, text.substring(wordStart, pos))) {
                                    pos++;
                                    prevWidth = partWidth;
                                }
                                wordWidth = prevWidth;
                                // No character fits at all. If the word fits a fresh line, the
                                // line breaks. Otherwise one character is taken, so layout always
                                // moves forward.
                                if (wordStart == --pos) {
                                    if (partWidth < fullWidth) {
                                        breakLine = 1;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = measureText(fontId, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = width;
                            if (next != 32) {
                                // Trailing spaces before a newline, a tab or a control code are
                                // not measured.
                                for (; text.charAt(pos - 1) == ' '; pos--) ;
                                int trimmedWidth = 0;
                                if (pos > wordStart)
                                    trimmedWidth = measureText(fontId, text.substring(wordStart, pos));
                                wordWidth = trimmedWidth;
                                break;
                            }
                        }
                    }

                    if (breakLine == 0) {
                        itemX = cursorX;
                        lineEndX = cursorX += wordWidth;
                        // A text run takes 6 shorts: start, length, x, y, width, height. A
                        // non-negative first short marks a run, a negative one a 1-short marker.
                        // All values must fit in a short.
                        textRuns[runCount++] = (short) wordStart;
                        textRuns[runCount++] = (short) (pos - wordStart);
                        textRuns[runCount++] = (short) itemX;
                        textRuns[runCount++] = (short) lineY;
                        textRuns[runCount++] = (short) wordWidth;
                        textRuns[runCount++] = (short) lineHeight;
                        if (breakAfter != 0)
                            breakLine = 1;
                        if (rowHeight < lineHeight)
                            rowHeight = lineHeight;
                    }
                    break;
                }
            }
            // The end of the text always closes the last line.
            if (pos == length)
                breakLine = 1;

            if (alignChanged != 0 || breakLine != 0) {
                if (maxLineWidth < cursorX)
                    maxLineWidth = cursorX;
                if (align != 0) {
                    // Right alignment shifts by the full free space. Centering shifts by half,
                    // rounded up; for example, 7 free pixels gives a shift of 4.
                    int shift = rightEdge - lineEndX;
                    if (align == 2)
                        shift = (shift + 1) / 2;
                    // The scan skips 1-short markers and steps over 6-short runs.
                    while (runHStart < runCount) {
                        if (textRuns[runHStart] >= 0) {
                            textRuns[runHStart + 2] += shift;
                            runHStart += 6;
                            continue;
                        }
                        runHStart++;
                    }
                    for (; glyphHStart < glyphIndex; glyphHStart += 4)
                        glyphRuns[glyphHStart + 1] += shift;

                    // After a right-aligned part, further text on the same line fills the space to
                    // the left of the shifted runs.
                    if (align == 1) {
                        maxLineWidth = rightEdge;
                        cursorX = lineStartX;
                        rightEdge = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                } else {
                    // Left-aligned runs need no shift. They are only marked as done.
                    runHStart = runCount;
                    glyphHStart = glyphIndex;
                }
                lineStartX = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }
            if (breakLine != 0) {
                // Center every run of the finished line vertically within the row.
                while (runVStart < runCount) {
                    if (textRuns[runVStart] >= 0) {
                        textRuns[runVStart + 3] += (rowHeight - textRuns[runVStart + 5]) / 2;
                        runVStart += 6;
                        continue;
                    }
                    runVStart++;
                }
                for (; glyphVStart < glyphIndex; glyphVStart += 4)
                    glyphRuns[glyphVStart + 2] += (rowHeight - glyphRuns[glyphVStart + 3]) / 2;

                lineY += rowHeight;
                rowHeight = lineHeight;
                // Full width returns only once lineY has passed the floating image.
                if (lineY > floatBottom) {
                    cursorX = 0;
                    rightEdge = maxWidth;
                    floatLeft = 0;
                    floatRight = maxWidth;
                } else {
                    cursorX = floatLeft;
                    rightEdge = floatRight;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                lineOffsets[lineCount] = (short) lineY;
                lineCount++;
            }
        }
        // Adds lines until the text height covers a floating image that reaches past the last
        // line.
        while (lineY <= floatBottom) {
            lineY += lineHeight;
            lineOffsets[lineCount] = (short) lineY;
            lineCount++;
        }
        textHeight = lineY;
        columnCount = runCount;
        glyphCount = glyphIndex;
        itemOffset = lineCount;
        // Find the first line of the last full page.
        while (lineCount > 1) {
            lineCount--;
            // Example: offsets 0,12,24,36,48 with maxHeight 30 stop at lineCount 3. The view
            // starting at line index 2 (offset 24) is the last scroll position.
            if (lineOffsets[itemOffset - 1] - lineOffsets[lineCount - 1] > maxHeight) {
                lineCount++;
                break;
            }
        }

        pendingAction = lineCount;
        laidOut = true;
        animating = false;
    }

    // Draws the laid-out text runs and inline images, clipped to the text box.
    private static void paintLines(int fontId, int x, int y, int scrollY) {
        if (!laidOut)
            return;
        int color = graphics.getColor();
        int baseFont = fontId;
        int index = 0;
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        int clipRight = savedClipX + savedClipWidth;
        int clipBottom = savedClipY + savedClipHeight;
        int top = y - 1;
        // The box height, minus twice the anchor's offset from the box top, plus a 1 pixel margin
        // at top and bottom.
        int bottom = top + boxHeight - (anchorY - boxY << 1) + 2;
        int left = savedClipX < 0 ? 0 : savedClipX;
        int clipTop = top > savedClipY ? top : savedClipY;
        // The clip's right edge is capped at 176.
        setClipRect(left, clipTop, (176 < clipRight ? 176 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - clipTop);
        while (index < columnCount) {
            if (textRuns[index] >= 0) {
                int runY = textRuns[index + 3] - scrollY;
                if (runY > -textRuns[index + 5] && runY <= comboCount2) {
                    int drawY = runY + y;
                    int drawX = x + textRuns[index + 2];
                    short start = textRuns[index];
                    drawText(fontId, currentText.substring(start, start + textRuns[index + 1]), drawX, drawY, 20);
                } else if (runY >= 0) {
                    break;
                }
                index += 6;
                continue;
            }

            // Negative entries switch the font or, above 16383, the text color.
            int code = -textRuns[index] - 1;
            if (code < 16383) {
                fontId = code == 0 ? baseFont : sizeForType(code);
            } else {
                code -= 16383;
                // Color code 0 restores the color in effect on entry, 2 sets a fixed color, and
                // any other code sets 0.
                graphics.setColor(code == 0 ? color : code == 2 ? 10027008 : 0);
            }
            index++;
        }

        for (int i = 0; i < glyphCount; i += 4) {
            int glyphY = glyphRuns[i + 2] - scrollY;
            if (glyphY >= -glyphRuns[i + 3] && glyphY < comboCount2) {
                int drawX = x + glyphRuns[i + 1];
                short glyph = glyphRuns[i];
                int drawY = glyphY + y;
                int positionCode = glyph;
                if (glyph >= 10 && positionCode <= 12) {
                    drawFrame(positionCode + 609 - 10, drawX, drawY, 20, 0);
                } else if (positionCode >= 15 && positionCode <= 29) {
                    drawFrame(positionCode + 48 - 15, drawX, drawY, 20, 0);
                } else if (positionCode == 30) {
                    drawFrame(71 + activeColumn, drawX, drawY, 20, 0);
                } else if (positionCode >= 40 && positionCode <= 41) {
                    drawFrame(128 + (positionCode - 40), drawX, drawY, 20, 0);
                } else if (positionCode >= 100 && positionCode <= 113) {
                    // animTime advances once for each animated image drawn.
                    animTime += frameDelta;
                    if (positionCode == 100) {
                        positionCode++;
                        int firstCode = positionCode;
                        int step = animTime >> 10;
                        byte entryCount = levelData[frameTable[worldIndex * 10 + levelIndex]];
                        int nonEmpty = 0;
                        for (int k = 0; k < entryCount; k++) {
                            if ((levelData[k + 1 + frameTable[worldIndex * 10 + levelIndex]] & 0xff) > 0)
                                nonEmpty++;
                        }
                        // Cycles through codes 101 up to 100 + nonEmpty - 1, one step every 1024
                        // units of animTime. For example, nonEmpty 4 gives 101, 102, 103.
                        positionCode = firstCode + step % (nonEmpty - 1);
                    }
                    // Each code has 4 frames, picked by bits 8-9 of animPhase2.
                    drawFrame(76 + (positionCode - 100 - 1 << 2) + (animPhase2 >> 8 & 3), drawX, drawY, 20, 0);
                } else if (positionCode == 120) {
                    // Blinks on bit 9 of animTime: shown for 512 units, hidden for 512.
                    if (((animTime += frameDelta) >> 9 & 1) == 0)
                        drawText(3, textTable[174], drawX, drawY, 20);
                } else if (positionCode == 121 && !isLoading) {
                    // Count the shown value up towards the target.
                    int target = bestScore3;
                    int current = currentCount;
                    // Moves 1/256 of the gap per unit of frameDelta, always at least 1. For
                    // example, gap 1000 with frameDelta 64 moves 250. The result never passes the
                    // target.
                    int step = (target - current) * frameDelta >> 8;
                    if (step <= 1)
                        step = 1;
                    int next = current + step;
                    if (next > target)
                        next = target;
                    currentCount = next;
                    String s1 = insertSeparators(String.valueOf(currentCount), textTable[34]);
                    graphics.setColor(10027008);
                    drawText(3, s1, drawX, drawY, 20);
                    // While still counting, each frame has a 1-in-2 chance of spawning a burst.
                    if (currentCount != bestScore3 && (nextRandom() & 1) == 0) {
                        spawnBurst(3, drawX + (nextRandom() & 0x1f), drawY + (getFontHeight(3) >> 1), 1);
                    }
                }
            } else if (glyphY >= 0) {
                break;
            }
        }

        // Restores the clip and color from entry, so nothing leaks to later drawing.
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        graphics.setColor(color);
    }

    // Lays out the text inside a padded box and computes the box and page metrics.
    private static void setupPageView(int fontId, String text, int x, int y, int width, int height, int padX, int padY, int alignFlags, boolean remember) {
        boolean flag = remember;
        int innerHeight = height - (padY << 1);
        int innerWidth = width - (padX << 1);
        // Leaves 2 pixels of width spare. comboCount2 becomes innerHeight.
        layoutText(-1, fontId, text, innerWidth - 2, innerHeight, flag, true);
        if ((visibleLines = innerHeight / getFontHeight(fontId)) < 1)
            visibleLines = 1;
        bgColor = 1;
        // Counts pages in bgColor. menuIndex3 serves as the current page's first line here and is
        // reset to 0 below.
        for (int j = 1; j < itemOffset; j++) {
            if (lineOffsets[j] - lineOffsets[menuIndex3] >= comboCount2) {
                menuIndex3 = j - 1;
                bgColor++;
            }
        }

        keyRepeat = pendingAction - 1;
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        anchorX = boxX;
        anchorY = boxY;
        int oq = textHeight;
        if (oq < boxHeight)
            anchorY += boxHeight - oq >> 1;
        if (alignFlags != 0) {
            // The box shrinks vertically only when all text fits one page. Flags 4 and 8 together
            // center it, 4 alone moves it to the bottom, 8 alone keeps it at the top.
            if (bgColor == 1) {
                int i = height - (padY << 1) - oq;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    boxY += i >> 1;
                    boxHeight -= i;
                } else if ((alignFlags & 4) != 0) {
                    boxY = anchorY = boxY + boxHeight - oq;
                    boxHeight = oq;
                } else if ((alignFlags & 8) != 0) {
                    anchorY = boxY;
                    boxHeight = oq;
                }
            }
            int j = width - (padX << 1) - maxLineWidth;
            // Flags 1 and 2 together center the width on the widest line. Flag 1 alone trims half
            // the spare width from the left, flag 2 alone half from the right.
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                boxX += j >> 1;
                boxWidth -= j;
            } else if ((alignFlags & 1) != 0) {
                boxX += j >> 1;
                boxWidth -= j >> 1;
            } else if ((alignFlags & 2) != 0) {
                boxWidth -= j >> 1;
            }
        }
        // Turns the inner text box back into the outer box by adding the padding again.
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        hintX = fontId;
        menuIndex3 = 0;
        if (remember) {
            savedX = boxX;
            savedY = boxY;
            enemyCount = boxWidth;
            drawParticles = boxHeight;
            bossHealth = anchorX;
            savedAnchorY = anchorY;
        }
    }

    // Scrolls the page view by one line for key 4 (back) or key 2 (forward).
    private static boolean scrollByKey(int i) {
        // The scroll position is kept as lineOffsets scaled by 1024. On key 4, a position between
        // lines first snaps back to the current line.
        if (i == 4 && (bonusCount & 0x3ff) != 0 && !isOverDragThreshold()) {
            startDrag(250, -(bonusCount - (lineOffsets[menuIndex3] << 10)));
            return true;
        }
        if (i == 2) {
            // Returns false at either end, with the line index clamped to 0..keyRepeat.
            if (++menuIndex3 > keyRepeat) {
                menuIndex3 = keyRepeat;
                return false;
            }
        } else if (i == 4 && --menuIndex3 < 0) {
            menuIndex3 = 0;
            return false;
        }
        startDrag(250, (lineOffsets[menuIndex3] << 10) - bonusCount);
        return true;
    }

    // Moves the box so that its anchor lands on the given point.
    private static void shiftContent(int i, int j) {
        // The box moves by the same amount as the anchor, so their offset stays the same.
        int k = i - anchorX;
        int l = j - anchorY;
        anchorX = i;
        anchorY = j;
        boxX += k;
        boxY += l;
    }

    // Returns the position of the char in the given table's character list, or 0.
    private static int indexOfChar(int i, char c) {
        // The list for table i lies between the bounds stored at 47 + i - 3 and 47 + i - 2,
        // starting at index 51. i must be at least 3.
        for (int j = 0; j < cellFlags[47 + (i + 1 - 3)] - cellFlags[47 + (i - 3)]; j++)
            if (cellFlags[51 + (cellFlags[47 + (i - 3)] + j)] == c)
                return j;

        // Also returned when the char is missing, so it cannot be told apart from position 0.
        return 0;
    }

    // Returns a non-negative random int.
    private static int nextRandom() {
        if (random == null)
            random = new Random();
        // Clearing the sign bit keeps the result non-negative. The generator is created on first
        // use.
        return random.nextInt() & 0x7fffffff;
    }

    // Inserts the separator between groups of three digits.
    private static String insertSeparators(String s, String s1) {
        StringBuffer stringbuffer = new StringBuffer();
        int i = s.length();
        // The leading group holds length % 3 digits. For example, "1234567" gives 1, then 234,
        // then 567 with the separator between each. "123456" gives no empty leading group.
        int j = i % 3;
        stringbuffer.append(s.substring(0, j));
        for (; j < i; j += 3) {
            if (j > 0)
                stringbuffer.append(s1);
            stringbuffer.append(s.substring(j, j + 3));
        }

        s = stringbuffer.toString();
        return s;
    }

    // Maps a kind and a table row to a frame index; -1 when there is none.
    private static int getFontMetric(int i, int j) {
        // Rows of levelTable are 16 ints wide, and column 1 is read. The value 999 counts as 0.
        int k = levelTable[(j << 4) + 1];
        if (k == 999)
            k = 0;
        switch (i) {
            case 0: // '\0'
                return k + 47;

            case 2: // '\002'
                return 60;

            case 5: // '\005'
                return -1;

            default:
                return -1;
        }
    }

    // Core runtime fields.
    private static int[] imgBuf;
    private static int frameCounter;

    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static Font largeFont = Font.getFont(64, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private static Font largeFont2 = Font.getFont(64, Font.STYLE_BOLD, 16);
    private static int selectedIndex = -1;

    private static int lastKey = -1;
    private static int clipX, clipY, clipWidth, clipHeight;

    private static int animPhase2;
    private static int frameDelta;

    private static boolean hasSelection;

    private static short[] cellFlags;
    private static boolean animating;

    private static String[] textTable = new String[183];

    private static boolean[] flagTable = new boolean[20];
    private static Graphics graphics;
    private static boolean inputLocked;
    private static boolean forceRedraw;
    private static int bonusCount;

    private static String currentText;
    private static short[] textRuns = new short[1740];

    private static short[] lineOffsets = new short[290];

    private static short[] glyphRuns = new short[40];
    private static int columnCount;
    private static int glyphCount;
    private static int pendingAction;
    private static int itemOffset;
    private static int comboCount2;
    private static int textHeight;

    private static int canvasWidth;
    private static int animPhase;
    private static int visibleLines;

    private static int bgColor;
    private static int keyRepeat;

    private static int drawDialog;
    private static int bonus;
    private static int ammo;
    private static String dialogText;
    private static boolean dialogFlag;
    private static int savedX, savedY, enemyCount, drawParticles, bossHealth, savedAnchorY;
    private static int boxX, boxY, boxWidth, boxHeight, anchorX, anchorY, maxLineWidth, hintX, menuIndex3;
    private static boolean laidOut;
    private static Random random;
    private static int[] levelTable;
    private static byte levelIndex;
    private static byte worldIndex;
    private static int currentCount;
    private static int bestScore3;
    private static byte[] levelData;
    private static int[] frameTable;
    private static int animTime;
    private static byte activeColumn;

    private static boolean isLoading;

}
