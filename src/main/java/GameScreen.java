import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] palette;

    /*
     *         PNG ENCODING
     */
    // Simple CRC-32 Code
    private static void updateCrc(byte[] data, int length) {
        // The table for the reflected CRC-32 polynomial 0xedb88320 is built once, on first use.
        // crc carries the running value between calls.
        if (palette == null) {
            palette = new int[256];
            for (int i = 0; i < palette.length; i++) {
                int code = i;
                for (int j = 0; j < 8; j++) {
                    if ((code & 1) != 0) {
                        code = 0xedb88320 ^ (code >>> 1);
                    } else {
                        code >>>= 1;
                    }
                }
                palette[i] = code;
            }
        }
        for (int i = 0; i < length; i++) {
            crc = palette[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
    }
    // PNG chunk types
    private static byte[] chunkIhdr =  "IHDR".getBytes();
    private static byte[] plteTag =  "PLTE".getBytes();
    private static byte[] pngTransparencyTag =  "tRNS".getBytes();
    private static byte[] iendTag =  "IEND".getBytes();
    private static byte[] idatTag =  "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean isLoading2 = false;
    // Buffers
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[11883];
    private static int crc;
    private static int frameCounter;
    private static int scrollY;
    private static int animTimer;
    private static boolean pendingRedraw;
    private static int frameCounter2;
    private static int bitCount;
    private static byte[] altBuffer = new byte[11883];
    private static int bitPos;
    private static Image[] frameImages = new Image[720];
    private static int[] frameCodes = new int[720];
    private static int levelIndex2;
	private static Font smallFont = Font.getFont(64, 1, 8);
	private static Font largeFont = Font.getFont(64, 1, 0);
	private static Font largeFont2 = Font.getFont(64, 1, 16);
	private static Font smallFont2 = Font.getFont(0, 0, 8);
	private static int selectedIndex = -1, lastKey = -1;
	private static Graphics gameGraphics = null;
	private static int clipX, clipY, clipWidth, clipHeight;

    /*
	 *
	 *               Variable Declarations
	 *
	 */

    private static int dialogX, animPhase2;
    private static int accumulatedTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int blinkTime;
    private static boolean sampleOn;
    private static int maxScroll;
    private static int coins;
    private static int	sampleCount, frameSpeed,
    startTime;
    private static int[] pickCounts = new int[4];
    private static byte[] optionBytes;
    private static byte[] bufferCache;
    private static short[] cellFlags;
    private static int[] colorPalette;
    private static boolean assetsLoaded;
    private static boolean dataReady;
    private static boolean animating;
    private static int loadingDots;
    // Resource
    private static DataInputStream dataStream;
    // Texts
    private static String[] textTable = new String[183];
    private static int[] keyQueue = new int[20];
    private static boolean[] keyDown = new boolean[111];
    private static boolean[] flagTable = new boolean[20];
    private static int queueSize = 0;
    private static boolean flagsVisible;
    // Rendering
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Graphics graphics;
    private static boolean paintPending = false;
    private static boolean backBufferDirty;
    private static ByteArrayOutputStream pngBuffer;
    private static DataOutputStream outputStream;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream loadReader;
    private static boolean inputLocked;
    private static boolean forceRedraw;
    private static boolean gameOver;
    public static boolean inBackground;
    private static boolean renderPending;
    private static boolean fullRedraw;
    // midlet
    private static GameMidlet midlet;
    // Game Thread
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
    private static int maxCombo;
    private static int cashTotal;
    private static int lastLevel;
    private static int lastNodeIndex;
    private static int bonusCount;
    private static int pageIndex;
    private static int dragDelta;
    private static int dragStartY;
    private static int pickedIndex;
    private static int Scene;
    private static int cursorY;
    private static int cameraX;
    private static int backIndex;
    private static int cellCount;
    private static String currentText;
    private static short[] textRuns = new short[1740];
    private static short[] lineOffsets = new short[290];
    private static short[] glyphRuns = new short[40];
    private static int pendingAction;
    private static int glyphCount;
    private static int columnCount;
    private static int itemOffset;
    private static int comboCount2;
    private static int menuIndex2;
    private static int canvasWidth;
    private static int animPhase;
    private static int blockHeight;
    private static int bgColor;
    private static int keyRepeat;
    private static int drawDialog;
    private static int bonus;
    private static int ammo;
    private static String dialogText;
    private static boolean dialogFlag;
    private static int savedX, savedY;
    private static int enemyCount;
    private static int drawParticles;
    private static int bossHealth;
    private static int savedAnchorY;
    private static int boxX, boxY, boxWidth, boxHeight;
    private static int anchorX, anchorY, maxLineWidth;
    private static int hintX;
    private static int menuIndex3;
    private static boolean laidOut;
    private static Random random;
    private static int[] levelTable;
    private static int spinCount;
    private static boolean hasMenu;
    private static int drawMode;
    private static int drawDirection;
    private static short[] sineTable;
    private static byte levelIndex;
    private static byte worldIndex;
    private static byte currentSlot;
    private static byte[] keyState;
    private static int cellCount2;
    private static int bestScore2;
    private static int currentCount;
    private static int bestScore3;
    private static boolean autoPlay;
    private static int moveTotal;
    private static int bestCount;
    private static int cellsCleared;
    private static int attemptCount;
    private static int neighbourB;
    private static int flashTimer;
    private static int bonusTimer;
    private static int comboStreak;
    private static boolean clearFlag;
    private static byte[] levelData;
    private static int dataOffset;
    private static boolean resetPending;
    private static int[] frameTable;
    private static int[] rowLengths;
    private static boolean soundLoaded;
    private static int[] cellGrid;
    private static short[] spriteAttrs;
    private static short[] groupCells;
    private static short[] activeCells;
    private static int activeCount;
    private static byte[] cellMarks;
    private static byte[] headerBytes;
    private static int barWidth;
    private static int groupSize;
    private static byte cellSide;
    private static int frameThreshold;
    private static int frameAccum;
    private static int originX;
    private static int originY;
    private static int blockedCellA;
    private static int blockedCellB;
    private static int groupCount;
    private static int cellsTotal;
    private static byte[] pendingMarks;
    private static int pendingCount;
    private static int blinkTimer;
    private static int spawnCounter;
    private static int bonusSeed;
    private static int bonusFound;
    private static int bonusX, bonusY;
    private static int animTime;
    private static int bonusRight;
    private static int bonusMark;
    private static boolean hasShownIntro;
    private static int[] columnColorsAlt;
    private static int lastScrollPos;
    private static int cellIndex;
    private static int cellRow;
    private static int sceneParam;
    private static int cellCol;
    private static int cellDir;
    private static int cellMode;
    private static int searchStep;
    private static int menuState;
    private static int roundOver;
    private static int pauseCounter;
    private static int messageTimer;
    private static int pendingMessage;
    private static int[] achievementValues;
    private static byte[] achievementFlags;
    private static int achievementBits;
    private static int focusIndex;
    private static int fadeLevel;
    private static int busyTimer;
    private static byte activeColumn;
    private static int columnScroll;
    private static int drawY;
    private static int detailRow;
    private static int detailCol;
    private static boolean hasBack;
    private static boolean showDetail;
    private static int backOffset;
    private static byte detailIndex;
    private static int baseScore;
    private static int detailScroll;
    private static int detailPosA;
    private static int detailPosB;
    private static int detailPosC;
    private static byte currentRow;
    private static byte cellCursor;
    private static int lastTickTime;
    private static byte animFrame;
    private static int dropDistance;
    private static int dropSpeed;
    private static int sparkCount;
    private static int achievementPending;
    private static int choiceIndex;
    private static int achievementTimer;
    private static int waitTicks;
    private static int shakeX;
    private static int hitCount;
    private static int claimedMask;
    private static int panelLength;
    private static int panelOffset;
    private static int labelOffset;
    private static int comboBest;
    private static int stripImage;
    private static int barLevelA;
    private static int barLevelB;
    private static int barLastA;
    private static int barMode;
    private static int scoreSmoothed;
    private static int selectedCell2;
    private static int selectedCell;
    private static boolean pendingMove;
    private static int cursorCol;
    private static int cursorRow;
    private static int cursorPhase;
    private static boolean slowMode;
    private static int[] candidateMoves;
    private static int[] barPalette;
    private static byte[] directionTable;
    private static short[] neighborDeltas;
    private static boolean hasPendingMove;
    private static int mode;
    private static int nextScreen;
    private static int scrollPhase;
    private static int fillLimit;
    private static int frameBudget;
    private static boolean paused;
    private static int lastPhase;
    private static CardSlot[] cardSlots;
    private static byte pendingLevels;
    private static byte levelIndex3;
    private static int energy;
    private static int pixelY;
    private static int fallSpeed;
    private static int introTimer;
    private static int pixelX;;
    private static int pixelCamX;
    private static int idleTimer;
    private static int[] particleData;
    private static int particleCount2;
    private static int[] activeSprites;
    private static int activeSpriteCount;
    private static int[] particleData2;
    private static int particleCount;
    private static int messageFlags;
    private static int messageActive;
    private static int messagePos;
    private static int messageSpeed;
    private static int messageWidth;
    private static int messageSpeed2;
    private static String messageText;
    private static int[] pathNodes;
    private static int pathHead;
    private static int pathTail;
    private static int viewX;
    private static int viewY;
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

    // Stores a big-endian int in the chunk buffer
    private static void putChunkInt(int offset, int value) {
        chunkBuffer[offset] = (byte) (value >> 24);
        chunkBuffer[offset + 1] = (byte) (value >>> 16);
        chunkBuffer[offset + 2] = (byte) (value >>> 8);
        chunkBuffer[offset + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            dataBuffer[frameCounter++] = data[i];
        }
    }

    private static void appendInt(int value) {
        dataBuffer[frameCounter++] = (byte) (value >> 24);
        dataBuffer[frameCounter++] = (byte) (value >>> 16);
        dataBuffer[frameCounter++] = (byte) (value >>> 8);
        dataBuffer[frameCounter++] = (byte) value;
    }

    // Writes one PNG chunk: length, type, the chunk buffer's data and its CRC
    private static void writeChunk(byte[] type, int length) {
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkBuffer, length);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, length);
        appendInt(~crc);
    }

    // Builds an indexed PNG at the start of the data buffer from the pixels at the given offset
    private static int encodePng(int pixelOffset) {
        frameCounter = 0;
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // After a transpose, pendingRedraw is true, so width and height are swapped.
        int width = pendingRedraw ? bitCount : frameCounter2;
        int height = pendingRedraw ? frameCounter2 : bitCount;
        int paletteIndex = animTimer;
        putChunkInt(0, width);
        putChunkInt(4, height);
        // IHDR fields: 8-bit depth, colour type 3 (indexed), and compression, filter and interlace
        // all 0.
        chunkBuffer[8] = 8;
        chunkBuffer[9] = 3;
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(chunkIhdr, 13);
        // Palette colors are stored as RGB565
        for (int i = 1; i < palettes[paletteIndex].length; i++) {
            short color = palettes[paletteIndex][i];
            int red = color >> 11 & 0x1f;
            chunkBuffer[i * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3f;
            chunkBuffer[i * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1f;
            chunkBuffer[i * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(plteTag, palettes[paletteIndex].length * 3 + 3);
        // A tRNS chunk of one byte sets an alpha only for palette index 0, taken from
        // chunkBuffer[0].
        writeChunk(pngTransparencyTag, 1);
        // This is the pixel offset relative to bitPos. The copy and transform steps place their
        // output at this offset.
        levelIndex2 = pixelOffset - bitPos;
        // zlib header
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(idatTag, 2);
        int adlerA = 1;
        int adlerB = 0;
        int remaining = (width + 1) * height;
        int written = 0;
        // Uncompressed deflate blocks, each row prefixed by filter byte 0
        do {
            int blockSize = remaining;
            // The cap of 4087 leaves room for the 5-byte block header, making 4092 bytes, which
            // fits the 4096-byte chunk buffer.
            if (remaining > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            for (int i = 0; i < blockSize; i++) {
                int value = 0;
                if (written % (width + 1) != 0) {
                    value = dataBuffer[pixelOffset];
                    pixelOffset++;
                }
                written++;
                chunkBuffer[i + 5] = (byte) value;
                // The byte itself is stored as read. Only the Adler-32 sums need the unsigned
                // value 0..255.
                if (value < 0) {
                    value += 256;
                }
                int sumA = adlerA + value;
                int sumB = adlerB + sumA;
                // Both sums are reduced modulo 65521 on every byte, so they stay far below int
                // overflow.
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }
            // Bit 0 of the first header byte marks the final block. The zero bits above it select
            // the stored block type.
            if (remaining == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            // LEN is written little-endian, followed by NLEN, its one's complement, as deflate
            // requires.
            chunkBuffer[1] = (byte) blockSize;
            chunkBuffer[2] = (byte) (blockSize >>> 8);
            chunkBuffer[3] = (byte) (0xffff - blockSize);
            chunkBuffer[4] = (byte) ((0xffff - blockSize) >>> 8);
            writeChunk(idatTag, blockSize + 5);
        } while (remaining > 0);
        // The Adler-32 checksum ends the zlib stream big-endian, in its own IDAT chunk. A PNG
        // decoder joins all IDAT chunks into one stream.
        putChunkInt(0, (adlerB << 16) + adlerA);
        writeChunk(idatTag, 4);
        writeChunk(iendTag, 0);
        scrollY = frameCounter;
        return pixelOffset;
    }

    /**
     * The offset argument is not used; decoding always starts at index 0.
     */
    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }

    // Copies the saved pixels back, mirrored horizontally and/or vertically
    private static void mirrorPixels(boolean flipX, boolean flipY) {
        pendingRedraw = false;
        int step = 1;
        int rowSkip = 0;
        int target = bitPos + levelIndex2;
        int source = levelIndex2;
        if (flipX) {
            step = -1;
            target += frameCounter2 - 1;
            if (!flipY) {
                rowSkip = frameCounter2 << 1;
            }
        }
        if (flipY) {
            target += frameCounter2 * (bitCount - 1);
            if (!flipX) {
                rowSkip = -frameCounter2 << 1;
            }
        }
        for (int row = 0; row < bitCount; row++) {
            for (int col = 0; col < frameCounter2; col++) {
                dataBuffer[target] = altBuffer[source];
                target += step;
                source++;
            }
            target += rowSkip;
        }
    }

    // Copies the saved pixels back with rows and columns swapped
    private static void transposePixels(boolean flipX, boolean flipY) {
        // Marks the dimensions as swapped so encodePng writes the transposed width and height.
        pendingRedraw = true;
        int step = bitCount;
        int rowSkip = -frameCounter2 * bitCount + 1;
        int target = bitPos + levelIndex2;
        int source = levelIndex2;
        if (flipX && flipY) {
            step = -bitCount;
            rowSkip = bitCount * frameCounter2 - 1;
            target += frameCounter2 * bitCount - 1;
        } else if (flipX) {
            rowSkip = -bitCount * frameCounter2 - 1;
            target += bitCount - 1;
        } else if (flipY) {
            rowSkip = bitCount * frameCounter2 + 1;
            step = -bitCount;
            target += bitCount * (frameCounter2 - 1);
        }
        for (int row = 0; row < bitCount; row++) {
            for (int col = 0; col < frameCounter2; col++) {
                dataBuffer[target] = altBuffer[source];
                target += step;
                source++;
            }
            target += rowSkip;
        }
    }

    // Finds the image of a sprite for a transform; code 15 ends the sprite's list
    private static int frameIndex(int sprite, int transform) {
        int index = cellFlags[sprite + 845];
        if (transform != 0) {
            int code;
            do {
                if ((code = frameCodes[index]) == 15) {
                    return index;
                }
                index++;
            } while (code != transform);
            return index;
        }
        return index;
    }

    private static int spriteHeight(int sprite) {
        int index = frameIndex(sprite, 0);
        return frameImages[index].getHeight();
    }

    private static int spriteWidth(int sprite) {
        int index = frameIndex(sprite, 0);
        return frameImages[index].getWidth();
    }

    /**
     * Palettes are read once from resource "p". Each holds a count of colours, but entry 0 is not
     * read and stays 0. A group's images span cellFlags[830 + group] up to cellFlags[830 + group +
     * 1], and the group counts as loaded once its first image exists.
     */
    private static void loadSpriteGroup(int group) {
        int index = cellFlags[group + 830];
        if (!isLoading2) {
            try {
                openResource("p", 0L);
                int count;
                if ((count = dataStream.readByte()) < 0) {
                    count += 256;
                }
                palettes = new short[count][];
                for (int i = 0; i < count; i++) {
                    int colors;
                    if ((colors = dataStream.readByte()) < 0) {
                        colors += 256;
                    }
                    palettes[i] = new short[colors];
                    for (int j = 1; j < colors; j++) {
                        palettes[i][j] = dataStream.readShort();
                    }
                }
                isLoading2 = true;
            } catch (Exception e) {}
        }
        if (frameImages[index] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            for (; index < cellFlags[830 + (group + 1)]; index = decodeSprite(index)) {
                reportProgress(2, index);
            }
            closeResource();
        } catch (Exception e) {}
    }

    // Reads one sprite and creates its image and its transformed copies
    private static int decodeSprite(int index) {
        // Layout read: width, height and a palette byte. Palette byte 255 means 4 bytes per pixel,
        // otherwise 1. The pixels are read to the end of the data buffer so the PNG can be built
        // from offset 0.
        try {
            frameCounter2 = dataStream.readUnsignedShort();
            bitCount = dataStream.readUnsignedShort();
            int size = ((animTimer = dataStream.readUnsignedByte()) == 255 ? frameCounter2 << 2 : frameCounter2) * bitCount;
            int start = 11883 - size - 1;
            readData(start, size, dataBuffer);
            pendingRedraw = false;
            bitPos = start;
            // altBuffer keeps the untouched pixels as the source for every transform.
            for (int i = 0; i < size; i++) {
                altBuffer[i] = dataBuffer[i + start];
            }
            encodePng(start);
            frameImages[index] = createImage(dataBuffer, 0, scrollY);
            int transformCount = dataStream.readByte() & 0xf;
            if (transformCount > 0) {
                int[] transforms = new int[transformCount];
                for (int i = 0; i < transformCount; i++) {
                    transforms[i] = dataStream.readByte();
                }
                // Image index holds the plain sprite. Each transform t is stored at index + 1, and
                // frameCodes[index] records its code. Code 15 closes the list.
                for (int t = 0; t < transformCount; t++) {
                    for (int i = 0; i < levelIndex2; i++) {
                        dataBuffer[i + bitPos] = altBuffer[i];
                    }
                    switch (transforms[t]) {
                        case 1:
                            transposePixels(true, false);
                            break;
                        case 2:
                            mirrorPixels(true, true);
                            break;
                        case 3:
                            transposePixels(false, true);
                            break;
                        case 4:
                            mirrorPixels(true, false);
                            break;
                        case 5:
                            mirrorPixels(false, true);
                            break;
                        case 6:
                            transposePixels(false, false);
                            break;
                        case 7:
                            transposePixels(true, true);
                            break;
                        default:
                            break;
                    }
                    encodePng(bitPos);
                    frameImages[index + 1] = createImage(dataBuffer, 0, scrollY);
                    frameCodes[index] = transforms[t];
                    index++;
                }
                frameCodes[index] = 15;
            }
        } catch (Exception e) {}
        // A sprite with n transforms takes n + 1 image slots.
        return index + 1;
    }

    private static void drawSprite(int sprite, int x, int y, int anchor, int transform) {
        int width = spriteWidth(sprite);
        int height = spriteHeight(sprite);
        // These transforms swap width and height
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, height);
        int image = frameIndex(sprite, transform);
        // The anchor has already been applied, so the image is drawn by its top-left corner.
        graphics.drawImage(frameImages[image], left, top, 0);
    }

    /**
     * The bits follow the MIDP Graphics anchors: HCENTER 1 and RIGHT 8 here, and VCENTER 2 and
     * BOTTOM 32 below. Any other anchor is treated as left or top.
     */
    private static int anchorOffsetX(int anchor, int width) {
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorOffsetY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    // Fonts 3 and above are bitmap fonts drawn from sprites
    private static void drawText(int font, String text, int x, int y, int anchor) {
        if ((font & 0x7f) >= 3) {
            x -= anchorOffsetX(anchor, textWidth(font, text));
            y -= anchorOffsetY(anchor, fontHeight(font));
        }
        Graphics target = graphics;
        int fontId = font & 0x7f;
        // The last Graphics, dialogX and font id are cached so setFont runs only when one of them
        // changes. The top bit of the font value is ignored.
        if (gameGraphics != target || lastKey != dialogX || selectedIndex != fontId) {
            gameGraphics = target;
            lastKey = dialogX;
            selectedIndex = fontId;
            target.setFont(fontFor(fontId));
        }
        // Per-font tables are indexed by fontId - 3. They hold advance widths, x and y offsets,
        // and sprite number plus 1, where 0 means nothing is drawn but the pen still advances.
        // Glyphs are drawn with TOP | LEFT (20), so the anchor is applied to the whole string
        // above.
        if (fontId >= 3) {
            int penX = x;
            for (int i = 0; i < text.length(); i++) {
                int glyph = glyphIndex(fontId, text.charAt(i));
                short sprite;
                if ((sprite = cellFlags[1717 + (cellFlags[1713 + (fontId - 3)] + glyph)]) > 0) {
                    drawSprite(sprite - 1, penX + bufferCache[774 + (cellFlags[39 + (fontId - 3)] + glyph)], y + bufferCache[1548 + (cellFlags[43 + (fontId - 3)] + glyph)], 20,
                            0);
                }
                penX += bufferCache[cellFlags[35 + (fontId - 3)] + glyph];
            }
            return;
        }
        graphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int font, String text) {
        if ((font & 0x7f) >= 3) {
            int fontId = font & 0x7f;
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                int glyph = glyphIndex(fontId, text.charAt(i));
                width += bufferCache[cellFlags[35 + (fontId - 3)] + glyph];
            }
            return width;
        }
        return fontFor(font).stringWidth(text);
    }

    /**
     * The arguments passed to Font.getFont are MIDP face, style and size values: proportional bold
     * small, medium and large, and system plain small. Ids 3 to 15, used for bitmap fonts, get
     * null.
     */
    private static Font fontFor(int font) {
        switch (font & 0x7f) {
            case 0:
                return smallFont;
            case 1:
                return largeFont;
            case 2:
                return largeFont2;
            case 16:
                return smallFont2;
            default:
                return null;
        }
    }

    private static int fontHeight(int font) {
        int fontId;
        if ((fontId = font & 0x7f) >= 3) {
            return bufferCache[2322 + (fontId - 3)];
        }
        switch (fontId) {
            case 0:
                return smallFont.getHeight();
            case 1:
                return largeFont.getHeight();
            case 2:
                return largeFont2.getHeight();
            case 16:
                return smallFont2.getHeight();
            default:
                // Unknown font ids report height -1.
                return -1;
        }
    }

    /**
     * A copy of the clip is kept in the static fields alongside the Graphics clip.
     */
    private static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void resetState() {
        dialogX = 0;
        sampleCount = 0;
        frameDelta = 0;
        accumulatedTime = 0;
        sampleOn = false;
        // Stores milliseconds since startTime, truncated to int.
        animPhase2 = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) {
            pickCounts[i] = 0;
        }
        blinkOn = true;
        blinkTime = 0;
    }
}
