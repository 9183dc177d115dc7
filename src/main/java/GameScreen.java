import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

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
                tickFrame(2, index);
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
            readFully(start, size, dataBuffer);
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

    // Fonts 3 to 15 are bitmap fonts drawn from sprites; 16 is the system small font
    private static void drawText(int font, String text, int x, int y, int anchor) {
        if ((font & 0x7f) >= 3 && (font & 0x7f) < 16) {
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
        if (fontId >= 3 && fontId < 16) {
            int penX = x;
            for (int i = 0; i < text.length(); i++) {
                int glyph = indexOfChar(fontId, text.charAt(i));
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
        if ((font & 0x7f) >= 3 && (font & 0x7f) < 16) {
            int fontId = font & 0x7f;
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                int glyph = indexOfChar(fontId, text.charAt(i));
                width += bufferCache[cellFlags[35 + (fontId - 3)] + glyph];
            }
            return width;
        }
        return fontFor(font).stringWidth(text);
    }

    /**
     * The arguments passed to Font.getFont are MIDP face, style and size values: proportional bold
     * small, medium and large, and system plain small. Ids 3 to 15, used for bitmap fonts, get
     * the default font, which is what MIDP's setFont(null) stands for; MicroEmulator fails on null.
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
                return Font.getDefaultFont();
        }
    }

    private static int fontHeight(int font) {
        int fontId;
        if ((fontId = font & 0x7f) >= 3 && fontId < 16) {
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
            flushFrame();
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
    private static void readFully(int offset, int count, byte[] buf) throws IOException {
            int read;
            // read may return fewer bytes than asked, so the loop continues until count bytes have
            // been placed from offset on.
            for (; count > 0; count -= read) {
                read = dataStream.read(buf, offset, count);
                offset += read;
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
                                                if (!handleAchievementKey(item)) {
                                                    break;
                                                }
                                                break handled;
                                            case 12: {
                                                int item3 = item;
                                                // Keys are ignored while busyTimer runs. During
                                                // loading only the 196616 group is accepted, and it
                                                // just ends loading.
                                                if (busyTimer == 0) {
                                                    if (hasBack) {
                                                        if (matchesKey(item3, 196616)) {
                                                            hasBack = false;
                                                            drawHeader();
                                                        }
                                                    } else {
                                                        byte fromCol;
                                                        byte toCol;
                                                        int dir;
                                                        // With hasBack set to 1, any key moves the selection
                                                        // from the active column back to column 0.
                                                        if (detailRow == 1) {
                                                            fromCol = activeColumn;
                                                            toCol = 0;
                                                            dir = -1;
                                                        } else {
                                                            if (matchesKey(item3, 131085)) {
                                                                backOffset = currentCount;
                                                                setPendingScroll(0, true);
                                                                popMenu();
                                                                break handled;
                                                            }
                                                            byte fromCol2 = activeColumn;
                                                            byte drop = stepValue(item3, activeColumn, 0, 4, true);
                                                            if (matchesKey(item3, 196616)) {
                                                                backOffset = currentCount;
                                                                openSelectedScreen();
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
                                                    if (hasBack) {
                                                        if (matchesKey(item4, 196616)) {
                                                            hasBack = false;
                                                            setPendingScroll(0, true);
                                                        }
                                                    } else if (matchesKey(item4, 196616)) {
                                                        byte oldDetail = detailIndex;
                                                        byte limit = keyState[activeColumn];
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
                    if (matchesKey(key, 131085) && (mode != 0 || (entry = cardSlots[levelIndex3 & 7]).type != 1)) {
                        paused = true;
                        resetToMenu();
                    } else {
                        switch (mode) {
                            case 0:
                                handleDialogKey(item);
                                break;
                            case 1:
                            case 10: {
                                int item5 = item;
                                if (matchesKey(item, 44)) {
                                    addDialog(0, 1, buildItemText(""), -1, 0, 0);
                                    break;
                                }
                                if (selectedCell2 != -1) {
                                    int item6 = item5;
                                    if (matchesKey(item5, 131083)) {
                                        moveSelection(cursorCol, cursorRow);
                                        break;
                                    }
                                    // Standing on the selected cell forces cursorPhase 6, so the
                                    // lookups read directionTable[24] to [27].
                                    if ((cursorCol << 16 | cursorRow) == selectedCell2) {
                                        cursorPhase = 6;
                                    }
                                    // directionTable holds four targets per phase, in the order of
                                    // groups 131072, 131078, 131074 and 131076.
                                    if (matchesKey(item6, 131072)) {
                                        selectCursorSlot(directionTable[cursorPhase << 2]);
                                        break;
                                    }
                                    if (matchesKey(item6, 131078)) {
                                        selectCursorSlot(directionTable[(cursorPhase << 2) + 1]);
                                        break;
                                    }
                                    if (matchesKey(item6, 131074)) {
                                        selectCursorSlot(directionTable[(cursorPhase << 2) + 2]);
                                        break;
                                    }
                                    if (matchesKey(item6, 131076)) {
                                        selectCursorSlot(directionTable[(cursorPhase << 2) + 3]);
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
                                if (handleAchievementKey(item)) {
                                    int nextBefore = nextScreen;
                                    // Screen 11 is followed by screen 1.
                                    if (nextScreen == 11) {
                                        nextScreen = 1;
                                    }
                                    setScreen(nextScreen, 0);
                                    // After screen 0, the current slot's kind is applied, or
                                    // nextScreen again when kind is -1. The slot's icon is then
                                    // dropped and the ring moves on, opening the next dialog while
                                    // slots remain.
                                    if (nextBefore == 0) {
                                        CardSlot slot;
                                        if ((slot = cardSlots[levelIndex3 & 7]).nextScreen != -1) {
                                            setScreen(slot.nextScreen, 0);
                                        } else {
                                            setScreen(nextScreen, 0);
                                        }
                                        slot.label = null;
                                        setPendingScroll(0, true);
                                        pendingLevels--;
                                        levelIndex3++;
                                        if (pendingLevels > 0) {
                                            showNextDialog();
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
                int tw = textWidth(0, (new StringBuffer()).append(textTable[17]).append("...").toString());
                int bw = tw + (tw >> 2);
                int th = smallFont.getHeight();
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
                drawText(0, loadTex, (176 >> 1) - (textWidth(0, (new StringBuffer()).append(textTable[17]).append("...").toString()) >> 1), 220 >> 1, 36);
                // Cleared so the box is drawn once per request; later paints go to drawProgress().
                animating = false;
            } else {
                drawLoadingScreen();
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
            resetState();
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
            menuPhase = -1;
            maxCombo = -1;
            lastLevel = -1;
            achievementPending = -1;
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
            achievementValues = new int[50];
            achievementFlags = new byte[26];
            resetProgress();
            columnColorsAlt = null;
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
            showDetail = false;
            loadTextTable(0);
            assetsLoaded = true;

            loadSpriteGroup(0);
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

            updateTiming();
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
                                if (accumulatedTime - lastPhase > -1) {
                                    lastPhase = accumulatedTime;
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
                                    setScreen(10, ccnt * 100);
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

                                if (selectedCell2 != -1) {
                                    selectCell(selectedCell2, 0, true);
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
                            updateIntro();
                            if (menuState == 0) {
                                scrollRows();
                            }
                            break;
                        }
                        case 6: {
                            advanceFrame();
                            moveSprites(frameDelta);
                            break;
                        }
                        case 8: {
                            checkAutoResume();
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
                    resetState();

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
                    resetState();
                    inputLocked = true;
                    initLevel();
                } else if (dialogText != null) {
                    layoutText(animPhase, drawDialog, dialogText, bonus, ammo, false, dialogFlag);
                    boxX = savedX;
                    boxY = savedY;
                    boxWidth = enemyCount;
                    boxHeight = drawParticles;
                    anchorX = bossHealth;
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
            loadSpriteGroup(1);
            loadTextTable(1);
            return;
        }
        menuActive = false;
        menuIndex = -1;
        if (inputLocked) {
            if (maxCombo == -1) {
                pushMenu(2);
            } else {
                pushMenu(maxCombo);
                maxCombo = -1;
            }
        } else {
            loadSpriteGroup(2);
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
                    backOffset = sumSlotCounts(worldIndex);
                    pendingCount = 0;
                    cellDir = 0;
                    cellMode = 0;
                    searchStep = 0;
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
                    columnColorsAlt = loadIntBlock(0, 124, 44, (int[]) null);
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
                initParticles();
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
            menuActive = true;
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
                  backOffset = sumSlotCounts(0);
                  openSelectedScreen();
                  menuActive = true;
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
               menuActive = true;
               saveState();
               markFinished();
               break;
            case 13:
               openAchievements();
               setScreen(11, 0);
               menuActive = true;
               break;
            case 18:
               discardSave();
               resetState3();
               popMenu();
               break;
            case 19:
               startLevel(true);
               menuActive = true;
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
      int lineHeight = fontHeight(4);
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
               showAchievementText();
               break;
            case 12:
               if (activeColumn != worldIndex) {
                  int level = sumSlotCounts(worldIndex);
                  backOffset = level;
                  currentCount = level;
                  bestScore3 = level;
               } else {
                  currentCount = backOffset;
                  bestScore3 = sumSlotCounts(worldIndex);
               }

               activeColumn = worldIndex;
               columnScroll = 0;
               drawY = 0;
               cellCol = 0;
               startTransition(activeColumn + 1, 1, 2);
               detailRow = 0;
               hasBack = false;
               // focusIndex still holds the previously shown command here. It is overwritten only
               // after the switch.
               if (focusIndex == -2) {
                  detailCol = 0;
                  detailRow = 1;
                  activeColumn = 4;
               }

               drawHeader();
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
         int width = textWidth(4, buffer.toString()) + 40 + 2 + 2;
         int half;
         // The half line height is made odd before doubling. Line height 20 gives half 10, raised
         // to 11, which adds 22. Height 18 gives 9 and adds 18.
         if (((half = fontHeight(4) >> 1) & 1) == 0) {
            ++half;
         }

         return width + half * 2;
      }

      return textWidth(4, buffer.toString());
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
         int lineHeight = fontHeight(4);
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
         } else if (hasBack || mode == 0) {
            arrowY = boxY;
         }

         if (up) {
            drawSprite(69, 88, arrowY, 33, 0);
         }

         if (down) {
            drawSprite(69, 88, 219, 33, 5);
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
            drawSprite(leftIcon, 3, 217, 36, 0);
            leftCmd = -1;
         }

         if (rightIcon != -1) {
            drawSprite(rightIcon, 173, 217, 40, 0);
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
      setClip(0, 0, 176, 220);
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
         shakeTimer += frameDelta;
         // Once shakeTimer passes 8500, the screen feeds itself a key press instead of drawing
         // this frame.
         if ((timeoutTimer += frameDelta) > 8500) {
            instance.keyPressed(cellFlags[19] - 50);
         } else {
            fillBackground(bonusRight);
            if (crashCount != 0) {
               // Each time animPhase2 passes 256, a new particle spawns above the top edge at a
               // random x.
               if (shakeTimer > 256) {
                  spawnParticle(nextRandom() % 176 - 12, -24 - originY, 1 + (nextRandom() & 7), 512, 0);
                  shakeTimer = 0;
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

               drawSprite(602, 88, 152 + (cameraY2 >> 12), 3, 0);
               setViewOffset(88, cameraY2 >> 12);
               drawSpinningShape(16777215, frameDelta);
               renderParticles();
               drawSprite(0, 88, cameraY2 >> 12, 3, 0);
            } else {
               drawSprite(602, 88, 110, 3, 0);
               // Until crashCount becomes nonzero, the shape sits at y 110. After 2500 units of
               // animPhase2, the falling and bouncing branch takes over.
               if (shakeTimer > 2500) {
                  ++crashCount;
                  shakeTimer = 0;
               }
            }
         }

         drawSoftKeys(107, -1);
      } else {
         canSleep = true;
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
                     labelX = (startX = 88 - ((labelW = textWidth(4, label)) + 40 >> 1) + labelW) - (labelW >> 1);
                     drawBar(startX, rowStart, 40, fontHeight(4), optionBytes[argIdx]);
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
                           lineH = fontHeight(4);
                           int lineCopy = lineH;
                        }

                        int lineDelta = lineH;
                        // Centres a 21-tall frame on the line, with arrows at both ends of the
                        // measured item.
                        int arrowOff = lineH - 21 >> 1;
                        graphics.setColor(16729413);
                        if (showRight != 0) {
                           drawSprite(1, 88 - (textW >> 1), rowBase + arrowOff, 17, 4);
                        }

                        if (showLeft != 0) {
                           drawSprite(1, 88 + (textW >> 1), rowBase + arrowOff, 17, 0);
                        }
                     }
                  }

                  rowStart += fontHeight(4);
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
               canSleep = false;
               switch(entry) {
                  case 11:
                     if (currentRow != -1) {
                        drawMode = 42;
                     }

                     drawAchievements();
                     break;
                  case 12:
                     drawMode = 3;
                     updateCards();
                     break;
                  case 13:
                     drawMode = 3;
                     drawList();
               }

               drawSoftKeys(drawMode, drawDirection);
         }

      }
   }

   private static boolean isOverDragThreshold() {
      boolean over = false;
      // True while a timed drag started by startDrag is still running.
      if (dragStartY + dragDelta > animPhase2) {
         over = true;
      }

      return over;
   }

   private static void startDrag(int delta, int startY) {
      pageIndex = bonusCount;
      dragStartY = animPhase2;
      pickedIndex = startY;
      dragDelta = delta;
      // Starting a timed drag drops any remaining glide speed.
      Scene = 0;
   }

   private static void addDragDelta(int delta) {
      Scene += delta;
      // A speed change clears dragTarget, so the hold branch in updateScroll does not jump.
      pickedIndex = 0;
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
         if (dragStartY + dragDelta > animPhase2 && dragDelta != 0) {
            // eased movement over the drag duration
            int rawDiff = animPhase2 - dragStartY;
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
            bonusCount = pageIndex + offset * pickedIndex / dragDelta;
         } else {
            if (Scene != 0) {
               // apply and decay the scroll speed in 10 ms steps
               for(cursorY += frameDelta; cursorY > 10; cursorY -= 10) {
                  // bonusBase follows bonusCount during the glide, so a later hold or drag starts
                  // from where the glide stopped.
                  bonusCount += Scene;
                  pageIndex = bonusCount;
                  // Each 10-unit step keeps 920/1024 of the speed, so 100 becomes 89. Speeds
                  // between -10 and 10 snap to zero so the glide ends.
                  if ((Scene = Scene * 920 >> 10) > -10 && Scene < 10) {
                     Scene = 0;
                  }

                  clampScroll();
               }
            } else {
               // With no glide speed, the view holds at bonusBase plus dragTarget.
               bonusCount = pageIndex + pickedIndex;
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
         cellCount = value;
      }

      cameraX = value;
   }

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
        pendingAction = 0;
        columnCount = 0;
        maxLineWidth = 0;

        int runCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int lineHeight = fontHeight(fontId);
        int spaceWidth = textWidth(fontId, " ");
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
                        spaceWidth = textWidth(fontId = sizeForType(code), " ");
                        lineHeight = fontHeight(fontId);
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
                            int width = textWidth(fontId, text.substring(wordStart, pos));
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
                                int partWidth = textWidth(fontId, text.substring(wordStart, pos));
                                int prevWidth = partWidth;
                                for (; partWidth < available; partWidth = textWidth(fontId, text.substring(wordStart, pos))) {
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
                                    wordWidth = textWidth(fontId, text.substring(wordStart, pos));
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
                                    trimmedWidth = textWidth(fontId, text.substring(wordStart, pos));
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
        menuIndex2 = lineY;
        pendingAction = runCount;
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

        columnCount = lineCount;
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
        setClip(left, clipTop, (176 < clipRight ? 176 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - clipTop);
        while (index < pendingAction) {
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
                    drawSprite(positionCode + 609 - 10, drawX, drawY, 20, 0);
                } else if (positionCode >= 15 && positionCode <= 29) {
                    drawSprite(positionCode + 48 - 15, drawX, drawY, 20, 0);
                } else if (positionCode == 30) {
                    drawSprite(71 + activeColumn, drawX, drawY, 20, 0);
                } else if (positionCode >= 40 && positionCode <= 41) {
                    drawSprite(128 + (positionCode - 40), drawX, drawY, 20, 0);
                } else if (positionCode >= 100 && positionCode <= 113) {
                    // animTime advances once for each animated image drawn.
                    animTime += frameDelta;
                    if (positionCode == 100) {
                        positionCode++;
                        int firstCode = positionCode;
                        int step = animTime >> 10;
                        byte entryCount = levelData[frameTable[worldIndex * 10 + levelIndex]];
                        int nonEmpty = 0;
                        // Entry 0 is the weight of no tile, so only entries 1 on count as tiles.
                        for (int k = 1; k < entryCount; k++) {
                            if ((levelData[k + 1 + frameTable[worldIndex * 10 + levelIndex]] & 0xff) > 0)
                                nonEmpty++;
                        }
                        // Cycles through codes 101 up to 100 + nonEmpty, one step every 1024
                        // units of animTime. For example, nonEmpty 4 gives 101, 102, 103, 104.
                        positionCode = firstCode + step % nonEmpty;
                    }
                    // Each code has 4 frames, picked by bits 8-9 of animPhase2.
                    drawSprite(76 + (positionCode - 100 - 1 << 2) + (animPhase2 >> 8 & 3), drawX, drawY, 20, 0);
                } else if (positionCode == 120) {
                    // Blinks on bit 9 of animTime: shown for 512 units, hidden for 512.
                    if (((animTime += frameDelta) >> 9 & 1) == 0)
                        drawText(3, textTable[174], drawX, drawY, 20);
                } else if (positionCode == 121 && !hasBack) {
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
                        spawnBurst(3, drawX + (nextRandom() & 0x1f), drawY + (fontHeight(3) >> 1), 1);
                    }
                }
            } else if (glyphY >= 0) {
                break;
            }
        }

        // Restores the clip and color from entry, so nothing leaks to later drawing.
        setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        graphics.setColor(color);
    }

    // Lays out the text inside a padded box and computes the box and page metrics.
    private static void setupPageView(int fontId, String text, int x, int y, int width, int height, int padX, int padY, int alignFlags, boolean remember) {
        boolean flag = remember;
        int innerHeight = height - (padY << 1);
        int innerWidth = width - (padX << 1);
        // Leaves 2 pixels of width spare. comboCount2 becomes innerHeight.
        layoutText(-1, fontId, text, innerWidth - 2, innerHeight, flag, true);
        if ((blockHeight = innerHeight / fontHeight(fontId)) < 1)
            blockHeight = 1;
        bgColor = 1;
        // Counts pages in bgColor. menuIndex3 serves as the current page's first line here and is
        // reset to 0 below.
        for (int j = 1; j < itemOffset; j++) {
            if (lineOffsets[j] - lineOffsets[menuIndex3] >= comboCount2) {
                menuIndex3 = j - 1;
                bgColor++;
            }
        }

        keyRepeat = columnCount - 1;
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        anchorX = boxX;
        anchorY = boxY;
        int oq = menuIndex2;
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

    private static void initLevel() {
        cellFlags[1707] = 2;
        if (!soundLoaded) {
            // spawn weight tables of all 5 worlds x 10 levels are packed into one buffer
            levelData = new byte[3500];
            frameTable = new int[50];
            rowLengths = new int[50];
            int offset = 0;
            int index = 0;
            for (int world = 0; world < 5; world++) {
                for (int level = 0; level < 10; level++) {
                    byte[] block;
                    // resourceTable entries are three ints each after offset 52; these start at
                    // entry 55. All 50 blocks must fit in the 3500 bytes.
                    System.arraycopy(block = loadBlock(colorPalette[52 + (index + 55) * 3], colorPalette[52 + ((index + 55) * 3 + 1)],
                            colorPalette[52 + ((index + 55) * 3 + 2)], (byte[]) null), 0, levelData, offset, block.length);
                    frameTable[index] = offset;
                    rowLengths[index] = block.length;
                    offset += block.length;
                    index++;
                }
            }
            soundLoaded = true;
        }
        loadTextTable(3);
        loadSpriteGroup(8);
        if ((spinCount & 0x20) == 0) {
            spinCount |= 0x20;
        }
        hasShownIntro = false;
        loadSpriteGroup(9 + activeColumn);
        // Each theme has 9 frames, starting at 641.
        stripImage = 641 + activeColumn * 9;
        initDialogs();
        initParticles();
        activeSprites = new int[64];
        activeSpriteCount = 0;
        frameThreshold = 300;
        frameAccum = 0;
        if (!slowMode) {
            candidateMoves = new int[12];
            directionTable = loadBlock(0, 0, 28, (byte[]) null);
            short[] offsets = new short[12];
            byte[] raw = loadBlock(0, 28, 24, (byte[]) null);
            // big-endian 16-bit values
            for (int pos = 0; pos < 24; pos += 2) {
                offsets[pos >> 1] = (short) (((raw[pos] & 0xff) << 8) + (raw[pos + 1] & 0xff));
            }
            neighborDeltas = offsets;
            loadIntBlock(0, 52, 56, (int[]) null);
            barPalette = loadIntBlock(0, 108, 16, (int[]) null);
            slowMode = true;
        }
        // isqrt(432) is 20, so barWidth is 20; adding 16 before >> 8 leaves it unchanged.
        barWidth = (isqrt(432) << 8) + 16 >> 8;
        // With barWidth 20: 88 - 70 - 2 = 16.
        originX = 88 - (barWidth * 7 >> 1) - (24 - barWidth >> 1);
        originY = 9;
        originY = 9 + 2;
        // 16 rows of 12 pixels make 192.
        int boardBottom = spriteHeight(stripImage + 4) + 192;
        int slack;
        // Free space below the 220-pixel height pushes the board down.
        if ((slack = 220 - (originY + boardBottom)) > 0) {
            originY += slack;
        }
        int total = boardBottom + spriteHeight(stripImage + 2) - 12;
        // When board and frame fit in 220, the board is centred vertically instead. It never
        // starts above 16.
        if (220 >= total) {
            originY = spriteHeight(stripImage + 2) - 12 + (220 - total >> 1);
        }
        if (originY < 16) {
            originY = 16;
        }
        // With barWidth 20: 160 + 4 - 12 = 152.
        panelLength = (barWidth << 3) + (24 - barWidth) - 12;
        labelOffset = -6 - (barWidth >> 1);
        // frameInset is -6 - 10 = -16, so with boardX 16 frameWidth is the full 176.
        panelOffset = 176 - (originX + labelOffset << 1);
        comboBest = 190;
        pendingMarks = new byte[32];
        particleData2 = new int[32];
        particleCount = 0;
        attemptCount = 0;
        neighbourB = levelIndex;
        // Only the very first entry into world 0 level 1 plays level 0 as attempt 1; firstRun is
        // cleared right after.
        if (worldIndex == 0 && showDetail && levelIndex == 1) {
            neighbourB = 0;
            attemptCount = 1;
        }
        showDetail = false;
        startLevel(false);
        hasPendingMove = true;
        idleTimer = 0;
        hasMenu = false;
        fullRedraw = true;
    }

    private static void releaseLevel() {
        processListA();
        saveState();
        particleData2 = null;
        pendingMarks = null;
        freeDialogs();
        activeSprites = null;
        particleData = null;
        cellFlags[1707] = 0;
    }

    private static void markFinished() {
        if (countFilledSlots(0) > 0) {
            bonusMark = 12;
        }
        hasMenu = true;
    }

    private static void resetState3() {
        levelIndex = 0;
        worldIndex = 0;
        currentSlot = 0;
        for (int world = 0; world < 5; world++) {
            keyState[world] = 0;
        }
        currentSlot |= 5;
        keyState[0] = 1;
        keyState[1] = 1;
        keyState[2] = 1;
        keyState[3] = 1;
        keyState[4] = 1;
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
        byte count = levelData[start + frameTable[worldIndex * 10 + levelIndex]];
        for (int n = 0; n < count; n++) {
            sum += levelData[start + n + 1 + frameTable[worldIndex * 10 + levelIndex]] & 0xff;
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
        switch (levelTable[8 + (worldIndex * 10 + levelIndex << 4)]) {
            case 0:
                return nextRandom() % 13 + 1;
            case 2:
                {
                    int tile;
                    // Index 0, the -1 of an all-zero table and the one-past-the-end index all
                    // yield no tile.
                    if ((tile = decodeSymbol(0)) != 0 && tile < levelData[frameTable[worldIndex * 10 + levelIndex]]) {
                        // With field 11 at 1, only types already on the board, as counted by
                        // layoutCells, may spawn.
                        if (levelTable[11 + (worldIndex * 10 + levelIndex << 4)] == 1 && headerBytes[tile] == 0) {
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
        if (levelTable[8 + (worldIndex * 10 + levelIndex << 4)] == 0) {
            row = nextRandom() & 1;
            column = nextRandom() % (4 - (row & 1));
            tile = nextRandom() % 13 + 1;
        }
        if (levelTable[8 + (worldIndex * 10 + levelIndex << 4)] == 2) {
            row = nextRandom() & 1;
            column = nextRandom() % (4 - (row & 1));
            tile = pickTile();
        }
        if (tile >= 0) {
            dropPiece(column, row, tile, 0, false);
            bonusTimer++;
        }
    }

    private static void tickTimer2() {
        cellCount2++;
        // Bit 8 of field 5 spawns a piece on every call.
        if ((levelTable[5 + (worldIndex * 10 + levelIndex << 4)] & 8) != 0) {
            spawnPiece(0);
        }
        // Bit 1 spawns on every field-6th tick: with field 6 at 4, on ticks 3, 7, 11. Field 6 must
        // not be zero.
        if ((levelTable[5 + (worldIndex * 10 + levelIndex << 4)] & 1) != 0
                && cellCount2 % levelTable[6 + (worldIndex * 10 + levelIndex << 4)] == levelTable[6 + (worldIndex * 10 + levelIndex << 4)] - 1) {
            spawnPiece(0);
        }
        if (bonusFound != 0) {
            int xb = bonusX;
            int yb = bonusY;
            // Codes 3, 4 and 5 place tiles 27, 28 and 29, whose low four bits are types 11, 12 and
            // 13. Any other code is passed as the bonus of a picked tile.
            switch (bonusFound) {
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
                            dropPiece(xb, yb, tile, bonusFound, true);
                            break;
                        }
                        cellGrid[(yb << 2) + xb] = 0;
                        break;
                    }
            }
            bonusFound = 0;
            bonusSeed = 0;
            // A new symbol normally comes every 10 calls. Restarting at 6 brings the next one
            // three calls later.
            spawnCounter = 6;
        }
        if (++spawnCounter > 9) {
            chooseBonus();
        }
    }

    // Rolls the next bonus symbol: every tenth tick, and at once after a clear of several groups.
    private static void chooseBonus() {
        // +1 turns the -1 of an all-zero table into 0.
        bonusSeed = decodeSymbol(dataOffset) + 1;
        spawnCounter = 0;
    }

    private static void applyAutoSpawn() {
        flashTimer++;
        if ((levelTable[5 + (worldIndex * 10 + levelIndex << 4)] & 2) != 0) {
            // Bit 2 of field 5 spawns field-7 pieces per call.
            for (int n = 0; n < levelTable[7 + (worldIndex * 10 + levelIndex << 4)]; n++) {
                spawnPiece(0);
            }
        }
    }

    private static boolean stepBoard() {
        int elementType = worldIndex * 10 + levelIndex;
        byte unlocked = keyState[worldIndex];
        // collect pending score events (type 7)
        for (int s = 0; s < particleCount; s++) {
            int eData;
            // Each event takes 4 ints. The fourth holds the type in its high 16 bits and the
            // amount in its low 16.
            int type = (eData = particleData2[(s << 2) + 3]) >> 16;
            int amount = eData & 0xffff;
            if (type == 7) {
                removeSegment(s);
                addScore(amount);
                // Steps back so the same slot is checked again after removal.
                s--;
            }
        }
        currentCount = bestScore3;
        // Once a new best is recorded, later calls return true without updating anything.
        if (clearFlag) {
            return true;
        }
        boolean result = false;
        clearFlag = false;
        if (levelIndex + 1 >= unlocked) {
            keyState[worldIndex] = (byte) (unlocked + 1);
        }
        // bestScores uses the global index world * 10 + level.
        if (currentCount > achievementValues[elementType]) {
            achievementValues[elementType] = currentCount;
            clearFlag = true;
            result = true;
        }
        saveState();
        return result;
    }

    private static void addScore(int amount) {
        resetPending = true;
        bestScore3 += amount;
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
            headerBytes[type] = 0;
        }
        for (int row = 0; row < 16; row++) {
            for (int column = 0; column < 4; column++) {
                // odd rows have only three cells
                if (column != 3 || (row & 1) != 1) {
                    int id = (row << 2) + column;
                    // typeCounts has 14 slots, so low-nibble types must stay below 14. Empty cells
                    // count under type 0.
                    int type = cellGrid[id] & 0xf;
                    headerBytes[type]++;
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
                int mV = cellGrid[nowId];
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
                    cellGrid[nowId] = mt;
                    cellGrid[moldId] = 0;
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
                    cellGrid[nowId] &= 0xef;
                    cellMarks[nowId] = cellSide;
                    cellMarks[moldId] = cellSide;
                    cellSide++;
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
        int x = cellX(xb, yb) + originX + 12;
        int y = (short) (yb * 12) + originY + 12;
        int id = (yb << 2) + xb;

        spawnSpark(x, y, 512, xb << 16 | yb);
        spawnBurst(2, x, y, 2);

        searchStep = 0;
        int mV;
        int type = (mV = cellGrid[id]) & 0xf;
        int bonus;
        if ((bonus = mV >> 5 & 7) == 1 || bonus == 2) {
            hitCount--;
        }

        // With field 0 at 0, only cells of the type in field 1 count as cleared, 999 meaning any
        // type. Otherwise every erased cell counts.
        if (levelTable[worldIndex * 10 + levelIndex << 4] == 0) {
            if (levelTable[1 + (worldIndex * 10 + levelIndex << 4)] == 999 || levelTable[1 + (worldIndex * 10 + levelIndex << 4)] == type) {
                bestCount++;
            }
        } else {
            bestCount++;
        }

        cellGrid[id] = 0;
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
            } while (cellGrid[(row << 2) + column] != 0);

            // let the piece fall down to the lowest free cell of the column
            for (; row < 32; row += 2) {
                // Rows step by two to keep the same column parity. Passing row 15 or hitting an
                // occupied cell backs up one step, so the piece lands on the lowest free cell,
                // never above the start.
                if (row >= 16 || cellGrid[(row << 2) + column] != 0) {
                    row -= 2;
                    break;
                }
            }
            // 224 is bonus 7 with type 0, so tryMove leaves the landing cell alone and layoutCells
            // counts it as empty.
            cellGrid[(row << 2) + column] = 224;
        }
        searchStep = 0;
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
        cellSide = 1;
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
                int mV = cellGrid[(refY << 2) + mX];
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
                int mV = cellGrid[id];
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
                    int stepX = diffX / frameThreshold;
                    int oX = stepX * frameAccum;
                    int stepY = diffY / frameThreshold;
                    int oY = stepY * frameAccum + (cameraY << 8);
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
                    drawSprite(76 + (type - 1 << 2) + (shadeIndex >> 13 & 3), mX + offX + originX + shiftedX, mY + offY + originY + shiftedY, 20, 0);
                    if (bonus != 0) {
                        drawSprite(bonus + 615 - 1, mX + offX + originX + shiftedX + 12, mY + offY + originY + shiftedY + 12, 3, 0);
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

            unlockAchievement();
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
      return hudPositions[menuIndex] == 0 ? 70 : 1 + fontHeight(4) + fontHeight(4) - 1;
   }

   private static void startTransition(int scene, int param, int mode) {
      // Asking for the scene already shown does nothing. cellIndex keeps the old scene so both can
      // be drawn. Mode 0 slides from param screen widths in 12-bit fixed point (176 << 12 =
      // 720896).
      if (bonusRight != scene) {
         cellMode = mode;
         cellDir = 32768;
         cellCol = 0;
         cellIndex = bonusRight;
         bonusRight = scene;
         sceneParam = param;
         if (mode == 0) {
            cellRow = param * 720896;
         } else {
            cellRow = 0;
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
         cellRow += frameDelta << 9;
         if (cellRow > 35 << 12) {
            cellRow = 35 << 12;
         }

         int stripHeight = cellRow >> 12;

         // reveal the new background in seven growing horizontal strips
         for(int n = 0; n < 7; ++n) {
            // Each strip grows upward from its bottom edge.
            setClip(0, stripY + (35 - stripHeight), 176, stripHeight);
            fillBackground(bonusRight);
            stripY += 35;
         }

         // Without this reset, later drawing would stay clipped to the last strip.
         setClip(0, 0, 176, 220);
      } else {
         fillBackground(cellIndex);
         fillBackground(bonusRight);
         int distance = 0 - cellRow;
         // Each frame closes frameDelta / 75 of the remaining distance. The clamps stop a large
         // frameDelta from overshooting 0.
         int step = distance * frameDelta / 75;
         cellRow += step;
         if (step < 0 && cellRow < 0) {
            cellRow = 0;
         }

         if (step > 0 && cellRow > 0) {
            cellRow = 0;
         }
      }

      for(int y = 0; y < 176; y += 18) {
         drawSprite(68, y, 11, 20, 0);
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
               int height = fontHeight(4) * itemCount;
               if (height > 198 - randomDelay()) {
                  height = 198 - randomDelay();
               }

               listHeight = height;
            }

            int panelHeight = listHeight;
            // When the list starts at 70, the panel still starts at two font heights, so it is
            // lengthened by the gap.
            if (hudPos == 0) {
               panelHeight += 70 - (1 + fontHeight(4) + fontHeight(4) - 1);
            }

            int panelX = 88 - (width >> 1);
            int titleWidth = measureItem(4);
            drawFramedBox(panelX, 1 + fontHeight(4) + fontHeight(4) - 1, width, panelHeight + 3, 12, true, 0, 220);
            drawSprite(61, 88 - (titleWidth >> 1), lastLevel + (fontHeight(4) >> 1), 3, 0);
         }

         if (phase == 1) {
            int height = 220 - randomDelay() - 22;
            drawFramedBox(14, randomDelay(), 148, height, 12, true, 0, 220);
         }
      }

      if (hudPos != 0 || phase != 0) {
         if (lastScrollPos >= 0 && !dialogShown && detailRow == 0) {
            drawText(4, textTable[lastScrollPos], 88, 1, 17);
         }
      } else {
         drawSprite(0, 88, 0, 17, 0);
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
         result = textWidth(3, textTable[174]) << 16 | fontHeight(3);
      } else if (code == 121) {
         result = textWidth(3, insertSeparators(String.valueOf(bestScore3), textTable[34])) << 16 | fontHeight(3);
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
      // For a special cell, colours 1 to 10 are written in turn and then the caller's original
      // value is put back. cellMarks and groupSize are left over from the last fill.
      if (color >= 11) {
         for(int tryColor = 1; tryColor < 11; ++tryColor) {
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
      selectedCell2 = -1;
      selectedCell = -1;
      // State 0 enters state 5 instead of 2 when levelIndex is past this world's filled slots.
      if (state == 0) {
         int slots = countFilledSlots(worldIndex);
         if (levelIndex >= slots) {
            setScreen(5, 0);
            return;
         }
      }
      setScreen(2, 0);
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
                if (bestScore3 >= levelTable[2 + (worldIndex * 10 + levelIndex << 4)] && currentPolicy) {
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
                if (bestScore2 > levelTable[4 + (worldIndex * 10 + levelIndex << 4)]) {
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
            barMode = 0;
            for (int j = 0; j < 4; j++) {
                // animState marks a filled cell in the row just below the boundary.
                if ((cellGrid[(boundary + 1 << 2) + j] & 0x0f) != 0) {
                    barMode = 1;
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
            addDialog(0, 1, textTable[pendingMessage], -1, 0, 0);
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
            achievementValues[i] = 0;
        }
        for (int j = 0; j < 26; j++) {
            achievementFlags[j] = 0;
        }
        resetState3();
    }

     /**
      * Entries visibleSlot*10 through visibleSlot*10+9 belong to one column.
      */
     private static int countFilledSlots(int visibleSlot) {
        int ii = visibleSlot * 10;
        int cc;
        int k = cc = 0;
        for (; k < 10; k++) {
            if (achievementValues[ii + k] > 0) {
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
            total += achievementValues[ii + k];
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
                outputStream.writeInt(achievementValues[i2]);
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
                achievementValues[i2] = loadReader.readInt();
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
        return ok;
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
        return (s = ((sineTable[cellCol >> 1 & 0x1FF] >> 6) * (cellDir >> 6)) >> 12);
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
        if (detailRow == 1 && (detailCol += frameDelta) > 700) {
            if (activeColumn - 1 < 0) {
                detailRow = 0;
                hasBack = true;
                setupPageView(3, textTable[32], 21, 22, 134, 176, 5, 6, 15, true);
                setPendingScroll(-1, true);
                showDetail = true;
            } else {
                changeSelection(activeColumn, activeColumn - 1, -1);
                detailCol = 0;
            }
        }
        int y = randomDelay() - (fontHeight(4) >> 1) + (fadeLevel >> 12);
        int fh = fontHeight(3);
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
            if (activeColumn == j && !hasBack) {
                shiftContent(x, y + 60);
                it = boxHeight;
            }
            drawFramedBox(x, y, 118, it + 60 + 3, 12, true, 0, 220);
            // Keeps the 60-px colour band and sprite inside the card border.
            setClip(x + 2, y, 116, 60);
            graphics.setColor(columnColorsAlt[j]);
            graphics.fillRect(x + 2, y, 118, 60);
            drawSprite(j + 71, x + 59, y, 17, 0);
            // Restores the full 176×220 clip.
            setClip(0, 0, 176, 220);
            graphics.setColor(0);
            if (activeColumn == j && !hasBack) {
                int arrowPress = 0;
                if (menuIndex3 > 0 || bonusCount > 0) {
                    arrowPress = 1;
                }
                int arrowHold = 0;
                if (menuIndex3 < columnCount - 1) {
                    arrowHold = 1;
                }
                drawScrollArrows(arrowPress != 0, arrowHold != 0);
                paintLines(hintX, anchorX, anchorY, bonusCount >> 10);
            }
            x += 139;
        }
        int right = activeColumn + 1;
        int left = activeColumn - 1;
        if (detailRow == 0) {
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
        if (hasBack) {
            drawMode = 3;
            drawDirection = -1;
            int w = boxWidth;
            drawFramedBox(88 - (w >> 1), boxY, w, boxHeight, 39, true, 0, 220);
            graphics.setColor(0);
            paintLines(hintX, anchorX, anchorY, bonusCount >> 10);
            int arrowPress = 0;
            if (menuIndex3 > 0 || bonusCount > 0) {
                arrowPress = 1;
            }
            int arrowHold = 0;
            if (menuIndex3 < columnCount - 1) {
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
        setupPageView(3, message, 21, 0, 2 * 59, fontHeight(3) * 3, 0, 0, 15, true);
        setPendingScroll(-1, true);
    }

    private static void changeSelection(int fromItem, int toItem, int direction) {
        if (fromItem == toItem) {
            return;
        }
        activeColumn = (byte) toItem;
        startTransition(activeColumn + 1, direction, 0);
        openSelectedScreen();
        if (detailRow == 0) {
            // In back mode the score values are left untouched.
            currentCount = bestScore3 = backOffset = sumSlotCounts(activeColumn);
        }
        drawHeader();
    }

    private static void drawList() {
        int fade;
        if ((fade = phaseExpired()) == 1) {
            popMenu();
            return;
        }

        int y = randomDelay() - fontHeight(4);
        int fh = fontHeight(3);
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
        setClip(0, clipTop, 176, clipBot - clipTop);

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
            drawFramedBox(11, i + ey, 2 * 77, 22, mea, true, clipTop + ey, clipBot + ey);
            setClip(0, clipTop + ey, 176, clipBot - clipTop);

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
            } else if ((mea = achievementValues[levelIdx]) > 0) {
                drawSprite(604 + activeColumn, 11, levelOff + 11 + ey - 2, 6, 0);
                String left = textTable[125];
                String right = insertSeparators(mea + "", textTable[34]);
                int y16 = (levelOff + offset) + fh + ey;
                int x16 = 88;
                int l = textWidth(3, left);
                int r = textWidth(3, right);
                int h2 = fontHeight(3);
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
            } else if ((cellCol >> 9 & 3) > 0) {
                drawText(3, textTable[124], 88, (levelOff + offset) + fh + ey, 17);
            }
            // Lifts the title so the larger font 4 centres on the same line.
            int titleOffset = fontHeight(4) - fh >> 1;
            drawText(4, replacePlaceholder(textTable[50], h + 1 + "", 1), 88, (levelOff + offset) + ey - titleOffset, 17);
            i += step;
        }
        setClip(0, 0, 176, 220);
        drawSummary();
    }

    private static void openSelectedScreen() {
        loadSpriteGroup(3 + activeColumn);
    }

    private static void openAchievements() {
        cellCursor = (byte) ((currentRow = activeColumn) * 5);
        lastScrollPos = 51;
        // skip entries that are already unlocked
        while (achievementFlags[cellCursor] == 1) {
            cellCursor++;
        }
        showAchievementText();
    }

    private static void showAchievementText() {
        String text;
        int top;
        if (currentRow != -1) {
            String header = textTable[54];
            byte state = achievementFlags[cellCursor];
            text = replacePlaceholder(header, new StringBuffer("\u0019").append(state + 40).append(":\n").toString(), 3);
            top = 13;
        } else {
            text = replacePlaceholder(textTable[53], "", 3);
            top = 82;
            top += 30;
        }
        // The box height fills down to 24 px above the bottom: top 13 gives 183, top 112 gives 84.
        // Names come from texts[55 + i] and descriptions from texts[81 + i], for 26 entries each.
        setupPageView(3, replacePlaceholder(replacePlaceholder(text, textTable[55 + cellCursor], 1), textTable[81 + cellCursor], 2), 21, top, 134, 220 - top - 24, 5, 6, 15, true);
        // The box is mirrored to the other side so the new text slides in toward the centre.
        detailPosA = -detailPosA;
        detailPosB = 0;
        detailPosC = boxY;
        setPendingScroll(-1, true);
    }

    private static void drawAchievements() {
        // Offsets are 20.12 fixed point. Once the box has slid past 174 px it is refilled and
        // re-enters from the opposite side (showAchievementText negates the offset and targets 0).
        if (detailPosA >> 12 <= -174 || detailPosA >> 12 >= 174) {
            showAchievementText();
        }
        // Icons sit 61 px apart, and the selected one is centred at x = 88. Cursor 2 gives (88 -
        // 122) << 12, i.e. -34 px.
        int targetScroll = 88 - cellCursor * 61 << 12;
        // Each frame covers frameTime / 128 of the remaining distance. The clamps below stop an
        // overshoot when frameTime exceeds 128.
        int scrollStep = (targetScroll - columnScroll) * frameDelta >> 7;
        columnScroll += scrollStep;
        if (scrollStep < 0 && columnScroll < targetScroll) {
            columnScroll = targetScroll;
        }
        if (scrollStep > 0 && columnScroll > targetScroll) {
            columnScroll = targetScroll;
        }
        int iconX = columnScroll >> 12;
        if (currentRow == -1) {
            setViewOffset(88, 82);
            drawSpinningShape(16777215, frameDelta);
            for (int index = 0; index < 26; index++) {
                // Sprite 128 is drawn for state 0 and 129 for state 1.
                drawSprite(achievementFlags[index] + 128, iconX, 82, 3, 0);
                iconX += 61;
            }
        } else {
            drawSoftKeys(3, -1);
        }
        int width = boxWidth;
        int height = boxHeight;
        // Same easing as the icon strip, at frameTime / 48 of the distance per frame, clamped so
        // it never overshoots.
        int slideStep = (detailPosB - detailPosA) * frameDelta / 48;
        detailPosA += slideStep;
        if (slideStep < 0 && detailPosA < detailPosB) {
            detailPosA = detailPosB;
        }
        if (slideStep > 0 && detailPosA > detailPosB) {
            detailPosA = detailPosB;
        }
        shiftContent(26 + (detailPosA >> 12), detailPosC);
        drawFramedBox(boxX, boxY, width, height, 39, true, 0, 220);
        graphics.setColor(10027008);
        paintLines(hintX, anchorX, anchorY, bonusCount >> 10);
        int top = boxY;
        int bounce = lookupShade();
        drawSprite(70, 88 + (width >> 1) + bounce, top + (height >> 1), 6, 4);
        drawSprite(70, 88 - (width >> 1) - bounce, top + (height >> 1), 10, 0);
        boolean canGoBack = false;
        if (menuIndex3 > 0 || bonusCount > 0) {
            canGoBack = true;
        }
        boolean canGoOn = false;
        if (menuIndex3 < columnCount - 1) {
            canGoOn = true;
        }
        drawScrollArrows(canGoBack, canGoOn);
    }

    private static boolean handleAchievementKey(int key) {
        if (currentRow != -1) {
            // These two keys return true before any cursor movement.
            if (matchesKey(key, 44) || matchesKey(key, 131083)) {
                return true;
            }
            int first = currentRow * 5;
            int end = first + 5;
            // only locked entries of the group can be selected
            do {
                // Keeps moving until it lands on an entry with state 0 inside the group's five
                // slots.
                cellCursor = stepValue(key, cellCursor, first, end - 1, false);
            } while (achievementFlags[cellCursor] == 1);
        } else {
            cellCursor = stepValue(key, cellCursor, 0, 25, false);
        }
        if (matchesKey(key, 131076)) {
            // 720896 is 176 << 12, one full screen width in 20.12 fixed point.
            detailPosB = 720896;
        } else if (matchesKey(key, 131078)) {
            detailPosB = -720896;
        }
        return false;
    }

    private static void drawLoadingScreen() {
        graphics.setColor(12445173);
        if (fullRedraw) {
            graphics.fillRect(0, 0, 176, 220);
        } else {
            graphics.fillRect(0, 108, 176, 4);
        }
        if (dataReady) {
            graphics.setColor(0);
            // The ready text blinks on every other loading tick.
            if ((animFrame & 1) == 0) {
                drawText(4, textTable[17], 88, 110, 17);
            }
            return;
        }
        graphics.setColor(6189690);
        int dotX = 78;
        // Draws 0 to 3 dots, cycling with loadingTick.
        for (int dot = 0; dot < (animFrame & 3); dot++) {
            graphics.fillRect(dotX, 110, 4, 4);
            dotX += 5;
        }
    }

    private static void resetIntro() {
        dropDistance = 0;
        dropSpeed = 0;
        achievementPending = -1;
        achievementTimer = 0;
        choiceIndex = 0;
        sparkCount = 0;
        waitTicks = 0;
        shakeX = 0;
        hitCount = 0;
        buildRotationMatrix(0);
        setViewOffset(88, 110);
    }

    private static void drawIntroBackground() {
        setViewOffset(88, 82);
        drawSpinningShape(16777215, frameDelta);
    }

    private static void drawIntroSprite() {
        // One stage per 128 ms once introTimer passes 1024, clamped to 0..5. introTimer 1400 gives
        // 376 >> 7 = 2.
        int stage = dropDistance - 1024 >> 7;
        if (stage < 0) {
            stage = 0;
        }
        if (stage > 5) {
            stage = 5;
        }
        // 565248 = 552 * 1024. After 1024 ms the lift stays at 138 px (>> 12), leaving the sprite
        // at y = 82.
        int lift = 565248;
        if (dropDistance < 1024) {
            lift = 552 * dropDistance;
        }
        if (stage >= 3 && sparkCount < 16) {
            // Up to 16 particles are scattered -32..31 px around (88, 110), one per frame.
            spawnBurst(0, (nextRandom() & 0x3f) - 32 + 88, (nextRandom() & 0x3f) - 32 + 110, 1);
            sparkCount++;
        }
        int spriteY = 220 - (lift >> 12);
        if (stage > 4) {
            drawSprite(worldIndex + 604, 88, spriteY, 3, 0);
        }
    }

    private static void updateIntro() {
        dropDistance += frameDelta;
        if (dropDistance > 2000) {
            energy = 720896;
            addDialog(0, 2, textTable[169], -1, 0, 55);
            return;
        }
        // The scale ramps linearly to 20480 (20 * 1024) over the first 1024 ms.
        int scale = 20480;
        if (dropDistance < 1024) {
            scale = 20 * dropDistance;
        }
        setViewOffset(88, 110);
        buildRotationMatrix(scale);
    }

    private static void unlockAchievement() {
        if (achievementPending >= 0 && achievementFlags[achievementPending] == 0) {
            achievementFlags[achievementPending] = 1;
            // One bit per achievement index; 26 indexes fit in an int.
            claimedMask |= 1 << achievementPending;
            setScreen(9, -1);
        }
    }

    private static int countLocked(int group) {
        int locked = 5;
        int first = group * 5;
        for (int index = first; index < first + 5; index++) {
            if (achievementFlags[index] == 1) {
                locked--;
            }
        }
        return locked;
    }

    private static void checkWinAchievements() {
        // This runs at most once per result. unlockedAchievement stays set until resetIntro puts
        // it back to -1.
        if (achievementPending != -1) {
            return;
        }
        achievementPending = -1;
        achievementTimer = 1;
        // Each world case stops at the first match, so a single result picks at most one
        // achievement.
        switch (worldIndex) {
            case 0:
                if (achievementFlags[0] == 0) {
                    achievementPending = 0;
                    achievementTimer = 2;
                    break;
                }
                if (achievementFlags[4] == 0 && countFilledSlots(0) == 9) {
                    achievementPending = 4;
                    break;
                }
                if (achievementFlags[3] == 0 && levelIndex == 9 && attemptCount == 10 && neighbourB == 0) {
                    achievementPending = 3;
                }
                break;
            case 1:
                if (achievementFlags[9] == 0 && countFilledSlots(1) == 9) {
                    achievementPending = 9;
                    break;
                }
                if (achievementFlags[8] == 0 && countFilledSlots(1) == 9 && attemptCount == 9 && neighbourB == 0) {
                    achievementPending = 8;
                }
                break;
            case 2:
                if (achievementFlags[10] == 0) {
                    if (bestScore2 < 65000) {
                        achievementPending = 10;
                    }
                    break;
                }
                if (achievementFlags[14] == 0 && countFilledSlots(2) == 9) {
                    achievementPending = 14;
                    break;
                }
                if (achievementFlags[13] == 0 && countFilledSlots(2) == 9 && attemptCount == 9 && neighbourB == 0) {
                    achievementPending = 13;
                }
                break;
            case 3:
                if (achievementFlags[19] == 0 && countFilledSlots(3) == 9) {
                    achievementPending = 19;
                }
                break;
            case 4:
                {
                    if (achievementFlags[24] == 0 && countFilledSlots(4) == 9) {
                        achievementPending = 24;
                        break;
                    }
                    if (achievementFlags[23] == 0 && levelIndex - neighbourB == 4 && attemptCount == 5) {
                        achievementPending = 23;
                        break;
                    }
                    if (achievementFlags[21] == 0 && bestScore2 < 35000) {
                        achievementPending = 21;
                    }
                    break;
                }
            default:
                break;
        }
        // The 25 group entries must all be unlocked. The entry picked above is still locked at
        // this point, so entry 25 can only come on a later result.
        if (achievementFlags[25] == 0) {
            int locked = 0;
            for (int group = 0; group < 5; group++) {
                locked += countLocked(group);
            }
            if (locked == 0) {
                achievementPending = 25;
            }
        }
        // With nothing new this time, the result screen is shown, followed by one message per
        // achievement collected in newAchievementMask. Only the last message gets style 3. The
        // mask is then emptied.
        if (achievementPending == -1) {
            int newCount = 0;
            for (int index = 0; index < 26; index++) {
                if ((claimedMask & 1 << index) != 0) {
                    newCount++;
                }
            }
            int style = 3;
            if (claimedMask != 0) {
                style = 1;
            }
            addDialog(2, style, getStatusText(stepBoard(), true), -1, 0, 0);
            int shown = 0;
            for (int index = 0; index < 26; index++) {
                if ((claimedMask & 1 << index) != 0) {
                    shown++;
                    String message = replacePlaceholder(replacePlaceholder(textTable[52], textTable[index + 55], 1), textTable[index + 81], 2);
                    int messageStyle;
                    if (shown == newCount) {
                        messageStyle = 3;
                    } else {
                        messageStyle = 1;
                    }
                    addDialog(0, messageStyle, message, -1, 0, 0);
                }
            }
            claimedMask = 0;
            return;
        }
        unlockAchievement();
    }

    private static void checkLossAchievements() {
        if (achievementPending != -1) {
            return;
        }
        achievementPending = -1;
        achievementTimer = 0;
        waitTicks++;
        if (worldIndex == 1 && waitTicks >= 4 && achievementFlags[6] == 0) {
            achievementPending = 6;
        }
        // worldIndex differs between the two checks, so at most one of them can apply.
        if (worldIndex == 4 && waitTicks >= 2 && achievementFlags[22] == 0) {
            achievementPending = 22;
        }
        unlockAchievement();
    }

    private static void drawLevelPanel(int x, int y) {
        // levelData holds 16 ints per level at base (world * 10 + level) << 4; world 1, level 3
        // gives base 208. The code reads offset 0 as the goal type, 1 as the icon, 2 as the
        // target, 3 as the timed flag, 4 as the time limit in ms, and 10 as the goal row (negative
        // means none).
        int goalRow = levelTable[10 + (worldIndex * 10 + levelIndex << 4)];
        if (goalRow >= 0) {
            int frame = 1;
            if (barMode == 1) {
                frame = 1 + (frameAccum >> 7 & 1);
            }
            drawGoalRow(goalRow, x, y, frame);
        }
        if (levelTable[worldIndex * 10 + levelIndex << 4] == 1) {
            drawGoalRow(levelTable[2 + (worldIndex * 10 + levelIndex << 4)], x, y, 0);
        }
        int width = panelLength;
        int height = comboBest;
        int left = x + labelOffset;
        int drawX = left;
        int top = y;
        // The panel is at least 120 px wide, and narrower content is centred inside that width.
        if (width < 120) {
            drawX = left - (120 - width >> 1);
            width = 120;
        }
        top -= 74;
        drawSprite(stripImage, drawX, top, 20, 0);
        drawSprite(stripImage + 1, drawX, y + height, 20, 0);
        int span = width - 34 + 24;
        // The middle piece is 93 px wide, and each side gets half of the rest. A width of 120
        // gives span 110 and half 9.
        int half = span - 93 + 1 >> 1;
        drawX += 17;
        // tile the top and bottom edges from both sides towards the middle piece
        for (int offset = 0; offset < half; offset += 12) {
            setClip(drawX, 0, half, 220);
            drawSprite(stripImage + 3, drawX + offset, top, 20, 0);
            drawSprite(stripImage + 5, drawX + offset, y + height, 20, 0);
            // The right-hand edges are clipped past the middle piece so tiles from both sides
            // never overlap it.
            setClip(drawX + half + 93, 0, half + 1, 220);
            drawSprite(stripImage + 3, drawX + span - offset, top, 24, 0);
            drawSprite(stripImage + 5, drawX + span - offset, y + height, 24, 0);
        }
        setClip(0, 0, 176, 220);
        drawSprite(stripImage + 2, drawX + half, top, 20, 0);
        drawSprite(stripImage + 4, drawX + half, y + height, 20, 0);
        int titleY = top - 7 + 60;
        int rightX = drawX + span;
        drawSprite(stripImage, rightX, top, 20, 4);
        drawSprite(stripImage + 1, rightX, y + height, 20, 4);
        int fullWidth = panelLength;
        top += 74;
        int barX = left + (barWidth >> 1);
        setClip(0, y, 176, height);
        drawSprite(stripImage + 8, barX, top, 20, 0);
        drawSprite(stripImage + 8, barX + fullWidth + 12 - barWidth, top, 20, 4);
        for (int offset = 16; offset < height - 16; offset += 16) {
            drawSprite(stripImage + 6, barX, top + offset, 20, 0);
            drawSprite(stripImage + 6, barX + fullWidth + 12 - barWidth, top + offset, 20, 4);
        }
        drawSprite(stripImage + 8, barX, top + height, 36, 5);
        drawSprite(stripImage + 8, barX + fullWidth + 12 - barWidth, top + height, 36, 2);
        setClip(0, 0, 176, 220);
        drawSprite(71 + worldIndex, 88, titleY, 33, 0);
        drawSprite(stripImage + 7, 88, titleY, 33, 0);
        height -= 18;
        top += 10;
        int barTop = top;
        barX += 5;
        int barHeight = height;
        int goal = 1;
        int scaledHeight = barHeight << 12;
        int current = 0;
        int rightFill;
        measure: {
            // Goal type 3 jumps out of the block with an empty right bar, skipping the clamp and
            // the division by goal.
            switch (levelTable[worldIndex * 10 + levelIndex << 4]) {
                case 0:
                    current = bestCount;
                    goal = levelTable[2 + (worldIndex * 10 + levelIndex << 4)];
                    break;
                case 2:
                    current = bestScore3 >> 5;
                    // Both value and target are shifted by 5, so their ratio, and hence the fill,
                    // is unchanged.
                    goal = levelTable[2 + (worldIndex * 10 + levelIndex << 4)] >> 5;
                    break;
                case 3:
                    rightFill = 0;
                    break measure;
                case 4:
                    current = countOwned();
                    goal = levelTable[2 + (worldIndex * 10 + levelIndex << 4)];
                    break;
                case 5:
                    current = bestScore2 >> 8;
                    goal = levelTable[4 + (worldIndex * 10 + levelIndex << 4)] >> 8;
                    break;
                default:
                    break;
            }
            if (current > goal) {
                current = goal;
            }
            // This is 12-bit fixed point. With current 5, goal 20 and barHeight 80: 5 * 327680 /
            // 20 = 81920, and >> 12 gives 20 px. Clamping current first keeps the bar at or under
            // full height.
            rightFill = current * scaledHeight / goal >> 12;
        }
        int fullScaled = height << 12;
        int leftFill;
        if (levelTable[3 + (worldIndex * 10 + levelIndex << 4)] != 1) {
            leftFill = 0;
        } else {
            int elapsed = bestScore2 >> 8;
            int limit = levelTable[4 + (worldIndex * 10 + levelIndex << 4)] >> 8;
            if (elapsed > limit) {
                elapsed = limit;
            }
            // The bar starts full and drains linearly to 0 as levelTime reaches the limit; elapsed
            // is clamped so it never goes negative.
            leftFill = fullScaled - elapsed * fullScaled / limit >> 12;
        }
        // flash a bar when its level changes or once its flash interval runs out
        if (rightFill >> 3 != barLastA >> 3) {
            barLastA = rightFill;
            barLevelA = 255;
        }
        int rightRate = -99999;
        if (rightFill != 0) {
            // The flash interval grows as the bar shrinks. With height 64 and fill 16, the rate is
            // 32768 / 16 = 2048 and the bar re-flashes once rightBarFlash drops below -(2048 *
            // 2048 >> 9) = -8192. A full bar gives a rate of 512, so it re-flashes below -512.
            rightRate = (height << 9) / rightFill;
        }
        if (barLevelA < -(rightRate * rightRate >> 9)) {
            barLevelA = 255;
        }
        int leftRate = -99999;
        if (leftFill < height - (height >> 3)) {
            // The left (time) bar re-flashes faster as less time remains, because the rate divides
            // by the emptied height. It is only armed once more than an eighth of the bar has
            // drained.
            leftRate = (height << 9) / (height - leftFill);
        }
        if (barLevelB < -(leftRate * leftRate >> 9)) {
            barLevelB = 255;
        }
        int leftTop = top + (height - leftFill);
        if (barLevelB > 0) {
            // A flash starts at 255, and 255 >> 6 = 3, so flashColors is read at indexes 0..3 and
            // fades as frameTime is subtracted.
            int shade = barLevelB >> 6;
            graphics.setColor(barPalette[shade]);
            graphics.fillRect(barX, leftTop, 2, leftFill);
        } else {
            graphics.setColor(barPalette[0]);
            graphics.fillRect(barX, leftTop, 2, leftFill);
        }
        int rightTop = barTop + (height - rightFill);
        int rightBarX = barX + fullWidth + 12 - barWidth;
        if (barLevelA > 0) {
            int shade = barLevelA >> 6;
            graphics.setColor(barPalette[shade]);
            graphics.fillRect(rightBarX, rightTop, 2, rightFill);
        } else {
            graphics.setColor(barPalette[0]);
            graphics.fillRect(rightBarX, rightTop, 2, rightFill);
        }
        barLevelA -= frameDelta;
        barLevelB -= frameDelta;
        if (levelTable[3 + (worldIndex * 10 + levelIndex << 4)] == 1) {
            drawSprite(59, barX - 5, barTop - 12, 20, 0);
        }
        int icon = getFontMetric(levelTable[worldIndex * 10 + levelIndex << 4], worldIndex * 10 + levelIndex);
        if (icon != -1) {
            drawSprite(icon, barX - 6 + fullWidth + 12 - barWidth, barTop - 12, 20, 0);
        }
    }

    private static void drawGoalRow(int row, int x, int y, int frame) {
        y -= 6;
        // Rows are 12 px apart. Row 0 lands at y - 6 + 12 - 3 = y + 3.
        int rowY = (row + 1) * 12 + y;
        rowY -= 3;
        // The row covers 7 columns and is tiled with 20 px sprites, clipped to that width.
        int rowWidth = barWidth * 7;
        setClip(x, 0, rowWidth, 220);
        for (int tileX = x; tileX < x + rowWidth; tileX += 20) {
            drawSprite(frame + 612, tileX, rowY, 20, 0);
        }
        setClip(0, 0, 176, 220);
    }

    private static void drawGoalLabel(int icon, String label) {
        int labelY = originY - 10;
        int labelX = originX + labelOffset + panelOffset - 5;
        drawSprite(icon, labelX, labelY, 24, 0);
        labelX -= 14;
        graphics.setColor(16777215);
        drawText(5, label, labelX, labelY, 24);
    }

    private static void drawTimeLeft() {
        // Values are in ms, so this is whole seconds left.
        int seconds = (levelTable[4 + (worldIndex * 10 + levelIndex << 4)] - bestScore2) / 1000;
        // blink during the last seconds
        if (seconds <= 5 && (animPhase2 >> 8 & 1) != 0) {
            return;
        }
        int labelY = originY - 10;
        int labelX = originX + labelOffset + panelOffset - 5;
        drawSprite(59, labelX, labelY + 2, 24, 0);
        labelX -= 14;
        graphics.setColor(16777215);
        drawText(5, formatTime(seconds), labelX, labelY, 24);
    }

    private static void drawGoalStatus() {
        switch (levelTable[worldIndex * 10 + levelIndex << 4]) {
            case 0:
                {
                    int remaining = levelTable[2 + (worldIndex * 10 + levelIndex << 4)] - bestCount;
                    if (remaining < 0) {
                        remaining = 0;
                    }
                    // displayedRemaining is 8-bit fixed point and eases toward the real count.
                    scoreSmoothed = approachValue(remaining << 8, scoreSmoothed);
                    int icon = levelTable[1 + (worldIndex * 10 + levelIndex << 4)];
                    // Icon 999 is drawn with icon 0.
                    if (icon == 999) {
                        icon = 0;
                    }
                    drawGoalLabel(icon + 47, new StringBuffer().append(scoreSmoothed >> 8).toString());
                    return;
                }
            case 2:
                {
                    int target = levelTable[2 + (worldIndex * 10 + levelIndex << 4)];
                    drawGoalLabel(60, insertSeparators(new StringBuffer().append(target).toString(), textTable[34]));
                    return;
                }
            case 3:
                {
                    int remaining = headerBytes[levelTable[1 + (worldIndex * 10 + levelIndex << 4)]] - levelTable[2 + (worldIndex * 10 + levelIndex << 4)];
                    if (remaining < 0) {
                        remaining = 0;
                    }
                    scoreSmoothed = approachValue(remaining << 8, scoreSmoothed);
                    int icon = levelTable[1 + (worldIndex * 10 + levelIndex << 4)];
                    if (icon == 999) {
                        icon = 0;
                    }
                    drawGoalLabel(icon + 47, new StringBuffer().append(scoreSmoothed >> 8).toString());
                    return;
                }
            case 4:
            // break and return have the same effect here.
            case 6:
                drawTimeLeft();
                break;
            case 5:
                drawTimeLeft();
                return;
            default:
                break;
        }
    }

    private static void selectCursorSlot(int slot) {
        // Slot 7 means exit, and slot 6 means the default cursor position.
        if (slot == 7) {
            clearSelection();
            return;
        }
        if (slot == 6) {
            cursorCol = selectedCell2 >> 16;
            // x is in the high 16 bits and y in the low 16 bits.
            cursorRow = selectedCell2 & 0xFFFF;
            return;
        }
        int direction = 1;
        // Picking the slot just below the current one searches downward.
        if (slot + 1 == cursorPhase) {
            direction = -1;
        }
        cursorPhase = slot;
        int packed = candidateMoves[cursorPhase];
        cursorCol = packed >> 16;
        cursorRow = packed & 0xFFFF;
        int tries = 0;
        // skip empty slots (-1), falling back to the default position
        do {
            if (packed != -1) {
                return;
            }
            cursorPhase += direction;
            if (cursorPhase > 5) {
                cursorPhase = 0;
            }
            if (cursorPhase < 0) {
                cursorPhase = 5;
            }
            packed = candidateMoves[cursorPhase];
            cursorCol = packed >> 16;
            cursorRow = packed & 0xFFFF;
        } while (++tries < 2);
        selectCursorSlot(6);
    }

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
        drawSprite(617 + (bestScore2 >> 8 & 1), x + 12, y + 12, 3, 0);
        if (selectedCell2 == -1) return;
        
        // Selected cell
        pos = cellOffsetPacked(selectedCell2 >> 16, selectedCell2 & 0xFFFF);
        x = (pos >> 16) + originX + 12;
        y = (pos & 0xFFFF) + originY + 12;
        drawSprite(619, x, y, 3, 0);
        
        // Neighbours
        for (int i = 0; i < 6; ++i) {
            int newPos = candidateMoves[i];
            if (newPos == -1) continue;
            pos = cellOffsetPacked(newPos >> 16, newPos & 0xFFFF);
            int x2 = (pos >> 16) + originX + 12;
            int y2 = (pos & 0xFFFF) + originY + 12;
            drawSprite(619, x2, y2, 3, 0);
        }
    }

    
    private static void clearSelection() {
        selectedCell2 = -1;
        selectedCell = -1;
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
        if (selectedCell == -1) {
            hasPendingMove = false;
        }
        
        int index = (row << 2) + col;
        int tile = cellGrid[index];
        int color = tile & 15;
        
        // Empty cell
        if (color == 0) {
            selectedCell2 = -1;
            return;
        }
        
        // No previous selection
        if (selectedCell2 == -1) {
            selectCell(selectedCell2 = col << 16 | row, 0, true);
            return;
        }
        
        // Previous
        int old_col = selectedCell2 >> 16;
        int old_row = selectedCell2 & 0xFFFF;
        
        // Same cell again deselects
        if (col == old_col && row == old_row) {
            selectedCell2 = -1;
            return;
        }
        
        // A second, different cell only records the target, and only when it is one of the
        // neighbours that selectCell collected; the swap itself happens in tryMove.
        for (int i = 0; i < 6; ++i) {
            if (candidateMoves[i] == (col << 16 | row)) {
                selectedCell = col << 16 | row;
                pendingMove = true;
            }
        }
    }

    private static int tryMove() {
        // Reset on every call, so the blocked cells only hold the pair from the swap made in this
        // call.
        blockedCellA = -1;
        blockedCellB = -1;
        if (!pendingMove) return 0;
        
        int prev_col = selectedCell2 >> 16;
        int prev_row = selectedCell2 & 0xFFFF;
        int new_col = selectedCell >> 16;
        int new_row = selectedCell & 0xFFFF;
        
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
        if (i1 < 0 || k < 0 || (cellGrid[pos1] >> 5 & 7) == 7 || (cellGrid[pos2] >> 5 & 7) == 7) {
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
            processListA();
            checkLossAchievements();
        }
        pendingMessage = 0;
        mode = 8;
        nextScreen = 8;
        
        cellCount2 = 0;
        bestScore2 = 0;
        currentCount = 0;
        bestScore3 = 0;
        moveTotal = 0;
        bestCount = 0;
        cellsCleared = 0;
        flashTimer = 0;
        bonusTimer = 0;
        comboStreak = 0;
        {
            clearFlag = false;
            
            hitCount = 0;
            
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
            
            activeSpriteCount = 0;
            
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
                    ++hitCount;
                }
            }
            
            layoutCells();
        }
        
        // Select state
        pendingMove = false;
        selectedCell2 = -1;
        selectedCell = -1;
        cursorCol = 2;
        cursorRow = 8;
        cursorPhase = 0;
        
        {
            comboStreak = 0;
            pauseCounter = 0;
            
            menuState = 4;
            
            roundOver = 0;
            
            searchStep = 0;
            
            particleCount = 0;
            
            messageFlags = 0;
            messageActive = 0;
            
            barLevelA = 0;
            barLevelB = 0;
            barLastA = 0;
            barMode = 0;
            pendingCount = 0;
            blinkTimer = 0;
            
        }
        bonusSeed = decodeSymbol(dataOffset) + 1;
        spawnCounter = 0;
        
        bonusFound = 0;
        
        activeSpriteCount = 0;
        
        resetState();
        
        claimedMask = 0;
        scrollPhase = 0;
        fillLimit = 0;
        attemptCount++;
        
        // Repeats removal at slot 0 until the count reaches zero.
        for (; particleCount2 > 0; removeParticle(0));
        {
            // The first level of the first world, or a world with no free cells, sets flag 2 and
            // returns before beginTurn.
            if (levelIndex == 0 && worldIndex == 0 || countLocked(worldIndex) == 0) {
                cellFlags[1687] = 2;
                return;
            }
            cellFlags[1687] = 0;
            // attemptCount only grows, so the intro turn in mode 11 runs on the first attempt
            // only.
            if (attemptCount == 1) {
                openAchievements();
                mode = 11;
            }
        }
    }

    
    private static void tickTimer() {
        frameBudget -= frameDelta;
        if (frameBudget <= 0) {
            {
                setScreen(1, 0);
                return;
            }
        }
    }

    private static void paintFrame() {
        // Cell animation never advances more than 500 ms in one frame, so a long stall does not
        // jump the board; modes 9 and 10 freeze it at 0.
        int clampedTime = frameDelta;
        if (clampedTime > 500) {
            clampedTime = 500;
        }
        if (mode == 11) {
            fillLevelBackground();
            
            paintCursor();
            
            drawGoalStatus();
            drawLevelPanel(originX, originY + 6);
            drawSprite(624, 88, originY + 6 + 4 + 29 + comboBest, 17, 0);
            animTime += frameDelta;
            
            drawAchievements();
            drawSoftKeys( -1, 46);
        } else if ((nextScreen != 8) && (mode != 8)) {
            if (mode == 6) {
                fillLevelBackground();
                
                // Board drops in from above
                final int initY = originY;
                // Gravity: speed grows by frameTime << 6 and position by speed * frameTime >> 4,
                // both 20.12 fixed point.
                fallSpeed += frameDelta << 6;
                pixelY += fallSpeed * frameDelta >> 4;
                if (pixelY >= initY << 12) {
                    pixelY = initY << 12;
                    
                    for (int x = 0; x < 16; ++x) {
                        for (int y = 0; y < 4; ++y) {
                            // x is the row here; upper rows get a longer delay, row 0 gets -1280
                            // and row 15 gets -80, so the board settles from the bottom up.
                            setCellVelocity(y, x, -((16 - x) * 80));
                        }
                    }
                    
                    setScreen(1, 0);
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
                                    spawnSpark(wx + originX + 12, (short) (x*12) + originY + 12, 0x05DC, y << 16 | x);
                                }
                            }
                        }
                    }
                }
                // originY is swapped for the falling Y only while cells are drawn and restored
                // right after, so the panel and bonus stay at the rest position.
                originY = pixelY >> 12;
                setClip(originX, 0, panelLength, 220);
                
                drawCells(frameDelta);
                
                originY = initY;
                {
                    drawSprites();
                    
                    final int i = originY + 6 + 4 + 29 + comboBest;
                    
                    drawSprite(624, 88, i, 17, 0);

                    drawLevelPanel(originX, originY + 6);
                    
                    drawSoftKeys( -1, 46);
                }
                return;
            }
            
            if (mode == 10 || mode == 9) {
                clampedTime = 0;
            }
            
            fillLevelBackground();
            
            // Horizontal shake
            final int initX = originX;
            // Shake offset is sine(phase) / 16 * (fillLimit / 64) >> 13, so it fades to nothing as
            // fillLimit decays; originX is put back to initX further down, and everything drawn
            // until then uses the shaken X.
            originX += (sineTable[scrollPhase&0x01FF] << 2 >> 6) * (fillLimit >> 6) >> 13;
            for (int j = 0; j < frameDelta; j += 16) {
                // Each 16 ms of frame time keeps 62/64 of the shake amplitude, e.g. 64000 becomes
                // 62000 after one step; values below 64 drop straight to zero.
                fillLimit = (fillLimit >> 6) * 62;
            }
            scrollPhase += frameDelta << 1;
            
            if (nextScreen != 6 && nextScreen != 8) {
                drawCells(clampedTime);
            }
            
            drawSprite(624, 88, originY + 6 + 4 + 29 + comboBest, 17, 0);
            
            drawSprites();
            renderParticles();
            
            switch (mode) {
                case 1:
                case 10:
                    paintCursor();
                    drawGoalStatus();
                    break;
                default: break;
            }
            
            final int i1 = 0x00FFFFFF;
            drawLevelPanel(originX, originY + 6);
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
                    id += ((originX << 12) - id) * frameDelta >> 9;
                    particleData2[j1 << 2] = id;
                } else {
                    final String line = replacePlaceholder(textTable[176 + itype], new StringBuffer().append(irnd).toString(), 1);
                    final int x = id >> 12;
                    final int width = textWidth(4, line);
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
                
                int oz = idlel + frameDelta;
                final int ol = ilel + frameDelta;
                // Rising speed grows with age, e.g. 50 ms at age 100 lifts 50 * 100 * 24 >> 5 =
                // 3750 units, about 0.9 px.
                final int oy = iy - (frameDelta * ol * 24 >> 5);
                
                // Every 200 ms of the emit timer an effect fires and the timer restarts, keeping
                // it well inside its 16 bits.
                if (oz > 200) {
                    oz = 0;
                    spawnBurst(3, id >> 12, oy >> 12, 1);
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
                final int v1 = (messageSpeed2 - messagePos) * frameDelta >> 7;
                if (messageSpeed == 0) {
                    messagePos += v1;
                    if (v1 > 0 && messagePos > messageSpeed2) {
                        messagePos = messageSpeed2;
                    }
                } else {
                    messageSpeed += frameDelta << 6;
                    messagePos += messageSpeed * frameDelta >> 4;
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
                blinkTimer += frameDelta;
                // Seeds 1 and 2 draw a still frame; larger seeds cycle four frames, one every 256
                // ms.
                if (bonusSeed - 1 < 2) {
                    drawSprite(615 + (bonusSeed - 1), 88, originY - 9, 3, 0);
                } else {
                    drawSprite(76 + (bonusSeed + 8 - 1 << 2) + (blinkTimer >> 8 & 3), 76, originY - 9 - 12, 20, 0);
                }
            }
            
            if (mode == 5) {
                drawIntroBackground();
                drawIntroSprite();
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
                
                drawSpinningShape(0x00FFFFFF, frameDelta << 1);
                
                if (choiceIndex == -1) {
                    final int ecyamt2 = fontHeight(4);
                    int ecxamt = dropDistance >> 3;
                    if (ecxamt > 88) {
                        ecxamt = 88;
                    }
                    drawSprite(129, 88, 220 >> 1, 3, 0);
                    // The clip opens from the screen centre by dropDistance / 8 per side, at most
                    // 88, revealing the text; the full 176 x 220 clip is restored right after.
                    setClip(88 - ecxamt, 0, ecxamt << 1, 220);
                    drawText(4, textTable[55 + achievementPending], 88, 220 - 110 - (ecyamt2 >> 2) + 20, 17);
                    setClip(0, 0, 176, 220);
                }
                dropDistance += frameDelta * dropSpeed;
                if (dropDistance < 0) {
                    achievementPending = -1;
                    setScreen(1, 0);
                    // Timer 0 moves to state 10 with 400, timer 2 opens the status menu, any other
                    // value calls chooseAction.
                    if (achievementTimer == 0) {
                        setScreen(10, 400);
                    } else if (achievementTimer == 2) {
                        focusIndex = -2;
                        addDialog(0, 9, textTable[148], -1, 0, 0);
                        addDialog(0, 4, getStatusText(stepBoard(), true), -1, 0, 0);
                    } else {
                        checkWinAchievements();
                    }
                }
            }

            {
                // Draw entity
                if (mode != 0) {
                    drawEntities();
                }
                
                drawGoalStatus();
                
                int xspacing = originX; {
                    xspacing += labelOffset + 5;
                }
                
                graphics.setColor(0x00FFFFFF);
                final int yspacing = originY - 10;
                final int textYSpacing = 20;
                drawText(5, insertSeparators(new StringBuffer().append(currentCount).toString(), textTable[34]), xspacing, yspacing, textYSpacing);
                
                originX = initX;
                
                final boolean ended = menuState == 0 && nextScreen == 5;
                if (mode == 0) {
                    if (ended) {
                        drawIntroBackground();
                        drawIntroSprite();
                    }
                    paintDialog();
                    drawEntities();
                } else {
                    drawSoftKeys( 131, 46);
                }
            }
        } else {
            // In this branch pixelCamX holds the board's Y in 20.12 fixed point.
            final int drawY = pixelCamX >> 12;
            fillBackground(worldIndex + 1);
            
            idleTimer += frameDelta;
            
            final int i2 = -((comboBest + 74) - 220 << 12);

            // Timeline: up to 1000 ms slide to the intro Y, then add the menu item once, then at
            // 1400 ms possibly skip ahead, and after 1500 ms slide back to originY.
            if (idleTimer > 1500) {
                // Slide back to the board origin
                final int to = originY << 12;
                // Each frame closes frameTime / 256 of the remaining gap, e.g. 64 ms closes a
                // quarter.
                pixelCamX += (to - pixelCamX) * frameDelta >> 8;
                
            } else if (idleTimer > 1400) {
                if (i2 > (74 << 12)) {
                    idleTimer = 1500 + 2000;
                }
                
            } else if (idleTimer > 1000) {
                // introTimer guards the menu item so it is added only once.
                if (introTimer == 0) {
                    final String option = buildItemText("");
                    addDialog(0, 8, option, -1, 0, 0);
                    introTimer++;
                }
                
            } else {
                // Slide to the intro position, 20.12 fixed point
                final int to = 74 << 12;
                pixelCamX += (to - pixelCamX) * frameDelta >> 8;
            }
            drawSprite(624, 88, drawY + 6 + 4 + 29 + comboBest, 17, 0);
            drawLevelPanel(originX, drawY + 6);
            if (mode == 0) {
                // Cancels the increment above, so the intro timeline holds still while mode is 0.
                idleTimer -= frameDelta;
                paintDialog();
                
            }
            drawSoftKeys( -1, 46);
        }
    }

    private static void setScreen(int screen, int arg) {
        if (mode == 11) {
            setPendingScroll(0, true);
        }

        nextScreen = mode;
        mode = screen;

        switch (screen) {
            case 2:
                if (menuState == 0) {
                    checkWinAchievements();
                    break;
                }
                addDialog(1, 7, getStatusText(false, true), -1, 0, 0);
                return;
            case 3:
                // Each world has 10 levels; after the last, a dialog leads to screen 4 instead.
                if (levelIndex + 1 < 10) {
                    levelIndex++;
                    startLevel(false);
                    break;
                }
                addDialog(0, 4, textTable[173], -1, 0, 0);
                return;
            case 4:
                markFinished();
                break;
            case 5:
                resetIntro();
                return;
            case 9: {
                dropDistance = 0;
                dropSpeed = 1;
                choiceIndex = arg;
                if (arg == -1) {
                    for (int i = 0; i < 8; i++) {
                        // Offsets span -32..31 around 88,110, the centre of the 176x220 screen.
                        spawnBurst(0, (nextRandom() & 0x3f) - 32 + 88, (nextRandom() & 0x3f) - 32 + 110, 1);
                    }
                    setViewOffset(88, 110);
                    break;
                }
                // arg packs x in the high and y in the low 16 bits
                setViewOffset(arg >> 16, arg & 0xFFFF);
                dropDistance = 1024;
                dropSpeed = -2;
                return;
            }
            case 10:
                if (nextScreen == 1) {
                    if (frameBudget < arg) {
                        frameBudget = arg;
                    }
                    break;
                }
                // Screen 10 only records a result when entered from screen 1. Otherwise the switch
                // is undone, and prevScreen still holds the old screen.
                mode = nextScreen;
                return;
            default:
                break;
        }
    }

    private static void initDialogs() {
        cardSlots = new CardSlot[8];
        for (int i = 0; i < 8; i++) {
            cardSlots[i] = new CardSlot();
        }
        pendingLevels = 0;
        levelIndex3 = 0;
        energy = 0;
    }

    private static void freeDialogs() {
        // A call before initDialogs, or a second call, returns at once.
        if (cardSlots == null) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            cardSlots[i].label = null;
            cardSlots[i] = null;
        }
        cardSlots = null;
    }

    private static void addDialog(int type, int nextScreen, String text, int iconIndex, int extra, int data) {
        // New entries go behind the queued ones, wrapping within the 8 slots. Only the first entry
        // is shown at once; later ones are shown by handleDialogKey when the head is removed.
        int slot = (levelIndex3 & 7) + pendingLevels;
        pendingLevels++;
        CardSlot entry = cardSlots[slot & 7];
        entry.type = (byte) type;
        entry.nextScreen = (byte) nextScreen;
        entry.label = text;
        entry.frameOffset = 0;
        entry.data = data;
        if (pendingLevels == 1) {
            showNextDialog();
        }
    }

    private static void showNextDialog() {
        CardSlot entry = cardSlots[levelIndex3 & 7];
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
        int minHeight = fontHeight(4) + fontHeight(3) + 12;
        if (height < minHeight) {
            height = minHeight;
        }
        setupPageView(3, entry.label, 11, top, 154, height, 5, 6, 15, true);
        if (inputLocked) {
            setPendingScroll(-1, true);
        }
        // The screen shown before the dialog stays in prevScreen, which a dialog with nextScreen
        // -1 returns to.
        setScreen(0, 0);
    }

    private static void handleDialogKey(int key) {
        CardSlot entry = cardSlots[levelIndex3 & 7];
        switch (entry.type) {
            case 2:
                // On a type 2 dialog, the first key only completes the page; a later key dismisses
                // it as for type 0.
                if (currentCount != bestScore3) {
                    currentCount = bestScore3;
                    return;
                }
                // falls through
            case 0:
                if (!matchesKey(key, 44) && !matchesKey(key, 131083)) {
                    return;
                }
                break;
            case 1: {
                // Key 131085 declines: nextScreen 7 becomes 4 and anything else becomes 13,
                // without starting a level.
                if (matchesKey(key, 131085)) {
                    entry.nextScreen = entry.nextScreen == 7 ? (byte) 4 : (byte) 13;
                    break;
                }
                if (!matchesKey(key, 44) && !matchesKey(key, 131083)) {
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
            setScreen(nextScreen, 0);
        }
        entry.label = null;
        setPendingScroll(0, true);
        pendingLevels--;
        levelIndex3++;
        if (pendingLevels > 0) {
            showNextDialog();
        }
    }

    private static void paintDialog() {
        CardSlot entry = cardSlots[levelIndex3 & 7];
        setPendingScroll(-1, true);
        if (entry.data != 0) {
            // Slide the box in, easing by the frame time
            int step = energy * frameDelta >> 9;
            energy -= step;
            shiftContent(16 + (energy >> 12), 137);
        } else {
            shiftContent(16, 110 - (boxHeight >> 1));
        }
        drawFramedBox(boxX, boxY, boxWidth, boxHeight, 39 + entry.frameOffset, true, 0, 220);
        graphics.setColor(0);
        paintLines(hintX, anchorX, anchorY, bonusCount >> 10);

        // Draw scroll indicators (arrows if content overflows)
        boolean canScrollUp = false;
        if (menuIndex3 > 0 || bonusCount > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        if (menuIndex3 < columnCount - 1) {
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
        if (hasMenu) {
            if (entry.type == 1) {
                handleDialogKey(43);
                return;
            }
            handleDialogKey(103);
        }
    }

    private static void advanceFrame() {
        frameAccum += frameDelta;
        // Subtracting rather than zeroing keeps the remainder: with threshold 100, 95 + 30 gives
        // one tick and 25 left. There is at most one tick per frame, and a total equal to the
        // threshold waits a frame.
        if (frameAccum > frameThreshold) {
            tickTimer2();
            layoutCells();
            frameAccum -= frameThreshold;
        }
    }

    private static void checkAutoResume() {
        if (idleTimer > 2500) {
            int levelNumber = worldIndex * 10 + levelIndex;
            boolean welcomeShown = false;
            if (levelNumber == 0 && countFilledSlots(0) == 0) {
                addDialog(0, 6, textTable[145], -1, 0, 0);
                addDialog(0, 6, textTable[146], -1, 0, 0);
                welcomeShown = true;
            }
            boolean hintShown = false;
            boolean tutorialShown = false;
            if ((achievementBits & 0x1000) == 0) {
                for (int i = 0; i < 3; i++) {
                    // A nonzero save byte at +3..+5 for this level triggers texts[147], shown only
                    // once because of uiFlags bit 0x1000.
                    if ((levelData[dataOffset + i + 3 + frameTable[worldIndex * 10 + levelIndex]] & 0xff) != 0) {
                        achievementBits |= 0x1000;
                        addDialog(0, 6, textTable[147], -1, 0, 0);
                        tutorialShown = true;
                        break;
                    }
                }
            }
            if (tutorialShown) {
                hintShown = true;
            }
            // levelTable holds 16 ints per level, so level 12 reads index 14 + 192.
            if (levelTable[14 + (worldIndex * 10 + levelIndex << 4)] == 1 && attemptCount == 1) {
                addDialog(0, 6, textTable[141], -1, 0, 0);
                achievementBits |= 4;
                hintShown = true;
            }
            for (int i = 0; i < 64; i++) {
                if ((cellGrid[i] & 0xf) != 10) {
                    continue;
                }
                if ((achievementBits & 0x800) == 0) {
                    addDialog(0, 6, textTable[140], -1, 0, 0);
                    achievementBits |= 0x800;
                    hintShown = true;
                }
                break;
            }
            // Every dialog queued here leads to screen 6. With none queued, go there directly and
            // set prevScreen too, so a later return stays on screen 6.
            if (!hintShown && !welcomeShown) {
                setScreen(6, 0);
                nextScreen = 6;
            }
            return;
        }
        // introStep moves from 1 to 2 once, after 1500 ms.
        if (idleTimer > 1500 && introTimer == 1) {
            introTimer++;
        }
    }

    private static void fillBackground(int index) {
        if (columnColorsAlt != null) {
            graphics.setColor(columnColorsAlt[index + 5]);
        } else {
            graphics.setColor(12445173);
        }
        graphics.fillRect(0, 0, 176, 220);
    }

    private static void fillLevelBackground() {
        if (columnColorsAlt != null) {
            // Without columnColors the current colour is kept.
            graphics.setColor(columnColorsAlt[worldIndex + 6]);
        }
        graphics.fillRect(0, 0, 176, 220);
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
        setClip(x, top, w, len);
    }

    // Draws a box from nine frames: corners, tiled edges and tiled centre
    private static void drawFramedBox(int startX, int startY, int w, int h, int frameIdx, boolean customSize,
            int minTop, int maxBot) {
        // Frames relative to frameIdx: -1 is the centre, 0/2/5/7 the corners, 1 the top, 3 the
        // left, 4 the right and 6 the bottom edge. Corners sit outside the w x h area.
        drawSprite(frameIdx, startX, startY, 40, 0);
        drawSprite(frameIdx + 2, startX + w, startY, 36, 0);
        drawSprite(frameIdx + 5, startX, startY + h, 24, 0);
        drawSprite(frameIdx + 7, startX + w, startY + h, 20, 0);

        int fw = spriteWidth(frameIdx + 1);
        int fh = spriteHeight(frameIdx + 1);

        // Clips to the top edge, left edge and centre so tiles stop at the box edges; the clamp
        // keeps drawing within minTop..maxBot.
        setClipClamped(startX - fw, startY - fh, w + fw, h + fh, minTop, maxBot);

        for (int x = startX; x < w + startX; x += fw) {
            drawSprite(frameIdx + 1, x, startY, 36, 0);
        }

        for (int y = startY; y < h + startY; y += fw) {
            drawSprite(frameIdx + 3, startX, y, 24, 0);

            for (int x2 = startX; x2 < w + startX; x2 += fw) {
                drawSprite(frameIdx - 1, x2, y, 20, 0);
            }
        }

        setClipClamped(startX, startY, w + fh, h, minTop, maxBot);

        for (int y = startY; y < h + startY; y += fw) {
            drawSprite(frameIdx + 4, startX + w, y, 20, 0);
        }

        setClipClamped(startX, startY, w, h + fh, minTop, maxBot);

        for (int x = startX; x < w + startX; x += fw) {
            drawSprite(frameIdx + 6, x, startY + h, 20, 0);
        }

        // Restores the full-screen clip for later drawing.
        setClip(0, 0, 176, 220);
    }

    // ---- Particle pool ----

    private static void initParticles() {
        particleData = new int[128];
        particleCount2 = 0;
    }

    private static void spawnParticle(int x, int y, int type, int lifetime, int power) {
        // The pool holds 16 particles of 8 ints each; further spawns are dropped.
        if (particleCount2 >= 16) {
            return;
        }
        int idx = particleCount2;
        // The random offset is -524288..524287, so speedX is -393216..393215. Vertical speed is
        // negative, so particles start moving up; power 10 gives -30720.
        int ang = (nextRandom() & 0xFFFFF) - 524288;
        int speedX = (ang * 24) >> 5;

        // Positions are 20.12 fixed point holding the centre, 12 px inside a 24 px sprite.
        // Rendering subtracts the 12 again.
        particleData[idx << 3] = ((x + originX + 12) << 12);
        particleData[(idx << 3) + 1] = ((y + originY + 12) << 12);
        particleData[(idx << 3) + 2] = speedX;
        particleData[(idx << 3) + 3] = (-(power * 24)) << 7;
        particleData[(idx << 3) + 4] = type;
        particleData[(idx << 3) + 5] = lifetime;
        particleCount2++;
    }

    /**
     * The last particle moves into the freed slot, so order isn't kept and a caller looping
     * forward must revisit the slot.
     */
    private static void removeParticle(int slot) {
        int last = particleCount2 - 1;
        if (slot == last) {
            particleCount2--;
        } else {
            particleData[slot << 3] = particleData[last << 3];
            particleData[(slot << 3) + 1] = particleData[(last << 3) + 1];
            particleData[(slot << 3) + 2] = particleData[(last << 3) + 2];
            particleData[(slot << 3) + 3] = particleData[(last << 3) + 3];
            particleData[(slot << 3) + 5] = particleData[(last << 3) + 5];
            particleData[(slot << 3) + 4] = particleData[(last << 3) + 4];
            particleCount2--;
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
            for (int i = 0; i < particleCount2; i++) {
                if (particleData[(i << 3) + 5] < 256) {
                    return;
                }
                int leftX = originX;
                int rightX = 176 - originX;
                int bottomY = originY + 192 + 24;

                int px = particleData[i << 3];
                int py = particleData[(i << 3) + 1];
                int vx = particleData[(i << 3) + 2];
                int vy = particleData[(i << 3) + 3];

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

                particleData[i << 3] = px;
                particleData[(i << 3) + 1] = py;
                particleData[(i << 3) + 2] = vx;
                particleData[(i << 3) + 3] = vy;

                for (int j = i + 1; j < particleCount2; j++) {
                    // Push overlapping particles apart
                    int ax = particleData[i << 3];
                    int ay = particleData[(i << 3) + 1];
                    int bx = particleData[j << 3];
                    int by = particleData[(j << 3) + 1];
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

                        particleData[i << 3] = ax + pushX;
                        particleData[(i << 3) + 1] = ay + pushY;
                        particleData[j << 3] = bx - pushX;
                        particleData[(j << 3) + 1] = by - pushY;

                        contact = true;
                    } else {
                        contact = false;
                    }

                    if (contact) {
                        // Exchange velocity along the line between the two particles
                        int x1 = particleData[i << 3];
                        int y1 = particleData[(i << 3) + 1];
                        int x2 = particleData[j << 3];
                        int y2 = particleData[(j << 3) + 1];
                        int vx1 = particleData[(i << 3) + 2];
                        int vy1 = particleData[(i << 3) + 3];
                        int vx2 = particleData[(j << 3) + 2];
                        int vy2 = particleData[(j << 3) + 3];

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

                        particleData[(j << 3) + 2] = vx2 + impulseX;
                        particleData[(j << 3) + 3] = vy2 + impulseY;
                        particleData[(i << 3) + 2] = vx1 - impulseX;
                        particleData[(i << 3) + 3] = vy1 - impulseY;
                    }
                }

                // Apply gravity and move
                px = particleData[i << 3];
                py = particleData[(i << 3) + 1];
                vx = particleData[(i << 3) + 2];
                // Gravity adds about 19900 per 16 ms step (16 * 20400000 >> 14).
                vy = particleData[(i << 3) + 3] + (dt * 20400000 >> 5 >> 9);

                // Moves with the unclamped velocity; the clamp below only takes effect on the next
                // step.
                particleData[i << 3] = px + (vx * dt >> 9);
                particleData[(i << 3) + 1] = py + (vy * dt >> 9);

                int maxVel = 1048576;
                if (vx > maxVel)
                    vx = maxVel;
                if (vx < -maxVel)
                    vx = -maxVel;
                if (vy > maxVel)
                    vy = maxVel;
                if (vy < -maxVel)
                    vy = -maxVel;
                particleData[(i << 3) + 2] = vx;
                particleData[(i << 3) + 3] = vy;
            }
        }

        // Drop particles that fell below the play area
        for (int i = 0; i < particleCount2; i++) {
            int y = particleData[(i << 3) + 1];
            if ((y >> 12) - 12 >= originY + 192 + 24) {
                removeParticle(i);
                i--;
            }
        }
    }

    private static void renderParticles() {
        for (int i = 0; i < particleCount2; i++) {
            int px = (particleData[i << 3] >> 12) - 12;
            int py = (particleData[(i << 3) + 1] >> 12) - 12;

            // Types start at 1, with four frames per type: type 2 uses frame 80.
            drawSprite(76 + (particleData[(i << 3) + 4] - 1 << 2), px, py, 20, 0);

            int age = particleData[(i << 3) + 5];
            if (age < 512 && age >= 0) {
                // During the first 512 ms, one of frames 620..623 is drawn over the sprite. Age
                // only advances here, so it counts painted time.
                drawSprite(620 + (age >> 7), px, py, 20, 0);
            }
            particleData[(i << 3) + 5] = age + frameDelta;
        }
    }

    private static void spawnBullet(int col, int row, int type) {
        // With 8 objects active, the cell is cleared instead of spawning.
        if (activeSpriteCount >= 8) {
            cellGrid[(row << 2) + col] = 0;
            return;
        }
        int idx = activeSpriteCount;

        // Slot 2 packs the column in the high and the row in the low 16 bits. Columns 0 and 1 move
        // left (-1); the others move right.
        activeSprites[(idx << 3) + 2] = (col << 16) | row;
        int dir = 1;
        if (col < 2) {
            dir = -1;
        }
        activeSprites[(idx << 3) + 5] = dir;

        int loc = cellOffsetPacked(col, row);
        int sx = loc >> 16;
        int sy = loc & 0xFFFF;

        activeSprites[idx << 3] = ((sx + originX + 12) << 12);
        activeSprites[(idx << 3) + 1] = ((sy + originY + 12) << 12);
        activeSprites[(idx << 3) + 3] = 0;
        activeSprites[(idx << 3) + 4] = type;
        activeSpriteCount++;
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

    private static int collideSprites() {
        boolean aux = true;
        boolean spawned = false;
        for (int i = 0; i < activeSpriteCount; i++) {
            short attr = (short)activeSprites[(i << 3) + 4];
            if (activeSprites[(i << 3) + 3] == 0) {
                continue;
            }
            // cell position packed as (x << 16) | y
            int cellIdx = activeSprites[(i << 3) + 2];
            int cx = cellIdx >> 16;
            int cy = cellIdx & 65535;
            // Cell index is cy * 4 + cx. spriteAttrs uses 8 shorts per cell at this same index.
            int old = ((cy << 2) + cx);
            cellGrid[old] = (short)attr;
            cellMarks[old] = 0;
            spriteAttrs[old << 3] = cellX(cx, cy);
            // This equals cy * 96; cy = 5 gives 480.
            spriteAttrs[(old << 3) + 1] = (short)((short)(cy * 12) << 3);
            spriteAttrs[(old << 3) + 2] = (short)-480;
            spriteAttrs[(old << 3) + 3] = (short)0;
            if ((attr >> 5) != 0) {
                int fx = activeSprites[(i << 3)] >> 12;
                int fy = activeSprites[(i << 3) + 1] >> 12;
                setScreen(9, (fx << 16) | fy);
                aux = false;
                queueNotice(attr);
                hitCount++;
            } else if ((attr & 15) >= 11) {
                int f = attr & 15;
                int fx = activeSprites[(i << 3)] >> 12;
                int fy = activeSprites[(i << 3) + 1] >> 12;
                setScreen(9, (fx << 16) | fy);
                aux = false;
                addSegment(fx, fy, f - 11 + 4, 0);
                queueNotice(f);
            } else if (attr == 10 && (achievementBits & 2048) == 0) {
                addDialog(0, 1, textTable[140], -1, 0, 0);
                achievementBits |= 2048;
            }
            spawned = true;
            setCellVelocity(cx, cy + 2, -512);
            setCellVelocity(cx, cy + 4, -256);
            // The neighbours one and three rows below sit to the left on even rows and to the
            // right on odd rows.
            if ((cy & 1) == 0) {
                setCellVelocity(cx, cy + 1, -384);
                setCellVelocity(cx - 1, cy + 1, -384);
                setCellVelocity(cx, cy + 3, -192);
                setCellVelocity(cx - 1, cy + 3, -192);
            } else {
                setCellVelocity(cx, cy + 1, -384);
                setCellVelocity(cx + 1, cy + 1, -384);
                setCellVelocity(cx, cy + 3, -192);
                setCellVelocity(cx + 1, cy + 3, -192);
            }
            if (i != activeSpriteCount - 1) {
                for (int j = 0; j < 8; j++) {
                    // Removal copies the last sprite over this one, so slot order is not kept.
                    activeSprites[(i << 3) + j] = activeSprites[((activeSpriteCount - 1) << 3) + j];
                }
                activeSpriteCount--;
            } else {
                activeSpriteCount--;
            }
            // Re-examine this slot, which now holds what was the last sprite. If it was the last
            // sprite, the shrunken count ends the loop.
            i--; // check same slot again
        }
        // The random sequence advances once per call that removed anything, not once per sprite.
        if (spawned) {
            nextRandom();
        }
        // Returns 1 if any removed sprite raised a notice, otherwise 0.
        return aux ? 0 : 1;
    }

    private static void moveSprites(int dt) {
        for (int i = 0; i < activeSpriteCount; i++) {
            activeSprites[(i << 3) + 3] += dt;
        }
    }

    private static void drawSprites() {
        // Clips to a band centred horizontally (originX = 16 gives x 16..160). The full 176x220
        // clip is restored afterwards.
        setClip(originX, 0, 176 - (originX << 1), 220);
        for (int i = 0; i < activeSpriteCount; i++) {
            int x = activeSprites[i << 3];
            int y = activeSprites[(i << 3) + 1];
            int t = activeSprites[(i << 3) + 3];
            int attr = activeSprites[(i << 3) + 4];
            int dt = 300 - t;
            if (dt < 0) {
                dt = 0;
            }
            // dy = dt² * 3, scaled by field 5. When t = 0, dt = 300, giving 270000 per unit of
            // field 5.
            int dy = (dt * dt * 24) >> 3;
            dy *= activeSprites[(i << 3) + 5];
            dt *= 24;
            int nx = (x + dy);
            // Rises by dt * 1536 in 20.12 fixed point; dt = 300 lifts the sprite 112.5 px.
            int ny = (y - (dt << 6));
            int fx = nx >> 12;
            int fy = ny >> 12;
            if ((attr & 15) >= 11) {
                spawnBurst(2, fx, fy, 1);
            }
            fx -= 12;
            fy -= 12;
            drawSprite(76 + (((attr & 15) - 1) << 2), fx, fy, 20, 0);
        }
        setClip(0, 0, 176, 220);
    }

    private static void removeSegment(int index) {
        // With a single segment the index is taken to be 0 and the store is simply emptied.
        if (particleCount == 1) {
            particleCount = 0;
            return;
        }
        // The last segment is copied into the freed slot, so order is not kept.
        int dst = index << 2;
        int src = ((particleCount - 1) << 2);
        for (int k = 0; k < 4; k++) {
            particleData2[dst + k] = particleData2[src + k];
        }
        particleCount--;
    }

    private static void addSegment(int x, int y, int rank, int data) {
        // The store holds at most 8 segments. Further requests are dropped.
        if (particleCount >= 8) {
            return;
        }
        if (y < 55) {
            y = 55;
        }
        // Rank 7 segments are pushed down one font line at a time until none lies within a line of
        // an existing segment.
        if (rank == 7) {
            int step = fontHeight(5);
            for (int i = 0; i < particleCount; i++) {
                int dist = y - (particleData2[(i << 2) + 1] >> 12);
                if (dist < 0) {
                    dist = -dist;
                }
                if (dist < step) {
                    y += step;
                    i = -1;
                }
            }
        }
        particleData2[particleCount << 2] = x << 12;
        particleData2[(particleCount << 2) + 1] = y << 12;
        particleData2[(particleCount << 2) + 2] = 0;
        // data must fit in the low 16 bits, or it overwrites rank.
        particleData2[(particleCount << 2) + 3] = ((rank << 16) | (data));
        particleCount++;
    }

    private static void showMessage(int id, String text) {
        messageActive = id;
        messageText = text;
        messageFlags = (messageFlags | id);
        messageWidth = textWidth(4, messageText);
        // Starts half the text width to the left, in 20.12 fixed point; a width of 80 gives
        // -163840.
        messagePos = -(((messageWidth >> 1) << 12));
        // 88 << 12.
        messageSpeed2 = 360448;
        messageSpeed = 0;
    }

    private static void queueMessage(int value, String text, int low, int high, int id) {
        if (value <= 0) {
            return;
        }
        // Reaching high also sets flag 2, so the lower-threshold message is not shown afterwards.
        // If both are reached at once, the high one replaces the low one.
        if ((messageFlags & 2) == 0 && value >= low) {
            showMessage(2, replacePlaceholder(textTable[id], text, 1));
        }
        if ((messageFlags & 4) == 0 && value >= high) {
            showMessage(4, replacePlaceholder(textTable[id], text, 1));
            messageFlags = (messageFlags | 2);
        }
    }

    private static void showProgressMessage() {
        if (messageActive != 0) {
            return;
        }
        int gap;
        // levelTable holds 16 ints per level and 10 levels per world. Field 0 selects the goal
        // kind.
        if (levelTable[(worldIndex * 10 + levelIndex) << 4] == 5) {
            gap = levelTable[4 + ((worldIndex * 10 + levelIndex) << 4)] - bestScore2;
            // Rounds down to a multiple of 5 thousandths; a gap of 23456 becomes 20.
            gap = (gap / 5000 * 5);
            // The two thresholds are half and three quarters of the target; a target of 40 gives
            // 20 and 30.
            queueMessage(bestScore2, formatTime(gap), levelTable[4 + ((worldIndex * 10 + levelIndex) << 4)] >> 1, levelTable[4 + ((worldIndex * 10 + levelIndex) << 4)] - (levelTable[4 + ((worldIndex * 10 + levelIndex) << 4)] >> 2), 135);
            return;
        }
        if ((messageFlags & 1) == 0 && levelTable[3 + ((worldIndex * 10 + levelIndex) << 4)] == 1) {
            if (levelTable[(worldIndex * 10 + levelIndex) << 4] == 2 && bestScore3 > levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)]) {
                messageFlags = (messageFlags | 1);
                return;
            }
            if (bestScore2 >= levelTable[4 + ((worldIndex * 10 + levelIndex) << 4)] - 15000) {
                showMessage(1, textTable[132]);
                return;
            }
        }
        if (levelTable[(worldIndex * 10 + levelIndex) << 4] == 0) {
            gap = levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] - bestCount;
            if (gap > 0) {
                queueMessage(bestCount, "" + gap, levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] >> 1, levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] - (levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] >> 2), 133);
            }
        } else if (levelTable[(worldIndex * 10 + levelIndex) << 4] == 3) {
            gap = headerBytes[levelTable[1 + ((worldIndex * 10 + levelIndex) << 4)]] - levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)];
            if (gap > 0) {
                queueMessage(headerBytes[levelTable[1 + ((worldIndex * 10 + levelIndex) << 4)]], "" + gap, levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] >> 1, levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] - (levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] >> 2), 133);
            }
        } else if (levelTable[(worldIndex * 10 + levelIndex) << 4] == 2) {
            gap = levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] - bestScore3;
            if (gap > 0) {
                queueMessage(bestScore3, "" + gap, levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] >> 1, levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] - (levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] >> 2), 134);
            }
        }
    }

    private static void setViewOffset(int x, int y) {
        viewX = x;
        viewY = y;
    }

    private static void buildRotationMatrix(int radius) {
        pathHead = 5;
        int a = 0;
        for (int i = 0; i < 5; i++) {
            int s = sineTable[a & 511] >> 6;
            int c = sineTable[((a + 128)) & 511] >> 6;
            pathNodes[i << 2] = ((s * (radius >> 6)));
            pathNodes[(i << 2) + 1] = ((c * (radius >> 6)));
            // 102 * 5 = 510, close to the 512 steps of a full turn, so the five points sit about
            // evenly around the circle. Adding 128 reads the cosine.
            a += 102;
        }
    }

    private static void drawFace(int a, int b, int c) {
        int ax = pathNodes[(a << 2) + 2];
        int ay = pathNodes[(a << 2) + 3];
        int bx = pathNodes[(b << 2) + 2];
        int by = pathNodes[(b << 2) + 3];
        int cx = pathNodes[(c << 2) + 2];
        int cy = pathNodes[(c << 2) + 3];
        // The colour is forced fully opaque for DirectGraphics.
        DirectUtils.getDirectGraphics(graphics).fillTriangle((ax >> 12) + viewX, (ay >> 12) + viewY, (bx >> 12) + viewX, (by >> 12) + viewY, (cx >> 12) + viewX, (cy >> 12) + viewY, graphics.getColor() & 16777215 | -16777216);
    }

    private static void drawSmoothFace(int a, int b, int c) {
        int ax = pathNodes[(a << 2) + 2];
        int ay = pathNodes[(a << 2) + 3];
        int bx = pathNodes[(b << 2) + 2];
        int by = pathNodes[(b << 2) + 3];
        int cx = pathNodes[(c << 2) + 2];
        int cy = pathNodes[(c << 2) + 3];
        // The third corner is the midpoint of a and b, minus c.
        DirectUtils.getDirectGraphics(graphics).fillTriangle((ax >> 12) + viewX, (ay >> 12) + viewY, (bx >> 12) + viewX, (by >> 12) + viewY, (((ax + bx) >> 1) - cx >> 12) + viewX, (((ay + by) >> 1) - cy >> 12) + viewY, graphics.getColor() & 16777215 | -16777216);
    }

    private static void drawSpinningShape(int color, int speed) {
        graphics.setColor(color);
        pathTail += speed;
        int idx = pathTail >> 3;
        int s = sineTable[idx & 511] >> 2;
        int c = sineTable[((idx + 128)) & 511] >> 2;
        for (int i = 0; i < pathHead; i++) {
            int x0 = pathNodes[i << 2];
            int y0 = pathNodes[(i << 2) + 1];
            int rx = c >> 6;
            int cx = x0 >> 6;
            int x1 = (rx * cx);
            rx = s >> 6;
            cx = y0 >> 6;
            int cy = (rx * cx);
            // Standard rotation: x' = c*x - s*y and y' = s*x + c*y. Both inputs are pre-shifted so
            // the products stay within int range.
            int x2 = x1 - cy;
            cy = s >> 6;
            rx = x0 >> 6;
            x1 = (cy * rx);
            cy = c >> 6;
            rx = y0 >> 6;
            int y2 = x1 + (cy) * rx;
            pathNodes[(i << 2) + 2] = x2;
            pathNodes[(i << 2) + 3] = y2;
        }
        drawFace(0, 1, 4);
        drawFace(1, 3, 4);
        drawFace(1, 2, 3);
        drawSmoothFace(0, 1, 3);
        drawSmoothFace(1, 2, 4);
        drawSmoothFace(2, 3, 0);
        drawSmoothFace(3, 4, 1);
        drawSmoothFace(4, 0, 2);
    }

    private static void moveListEntry(byte[] list, int handle) {
        unlinkFromList(list, handle);
        appendToList(listHeadData, handle);
    }

    private static void processListA() {
        byte handle = colBytes[0];
        while (handle != -1) {
            // The next handle is read before the move, because moveListEntry rewrites this entry's
            // next link.
            byte next = dirBytes[(handle << 2) + 1];
            moveListEntry(colBytes, handle);
            handle = next;
        }
    }

    private static void updateEntities() {
        byte handle = colBytes[0];
        while (handle != -1) {
            byte next = dirBytes[(handle << 2) + 1];
            int life = edgeTable[(handle << 3) + 6] -= frameDelta;
            // Only entities whose life has dropped to 1023 or below move. Fresh ones keep their
            // spawn position until then.
            if (life <= 1023) {
                int parent = edgeTable[(handle << 3) + 2];
                if (parent < 0) {
                    int x = edgeTable[handle << 3];
                    int y = edgeTable[(handle << 3) + 1];
                    int vx = edgeTable[(handle << 3) + 3];
                    int vy = edgeTable[(handle << 3) + 4];
                    // The position uses the velocity from before this frame's acceleration, and
                    // the new vy is stored only if the entity stays alive.
                    int ox = (x + vx * frameDelta);
                    int oy = (y + vy * frameDelta);
                    int ovy = (vy + edgeTable[(handle << 3) + 5] * frameDelta);
                    // Free entities are released once their life runs out, or once they are more
                    // than 16 px off the left edge or at 236 px or lower (220 + 16).
                    if (life <= 0 || (ox >> 12) < -16 || (oy >> 12) >= 236) {
                        moveListEntry(colBytes, handle);
                    } else {
                        edgeTable[handle << 3] = ox;
                        edgeTable[(handle << 3) + 1] = oy;
                        edgeTable[(handle << 3) + 4] = ovy;
                    }
                } else {
                    if (life <= 0) {
                        moveListEntry(colBytes, handle);
                    } else {
                        // attached to a cell: follow its on-screen position
                        int cell = cellOffsetPacked(parent >> 16, parent & 65535);
                        int c = (cell >> 16) + 12;
                        int r = (cell & 65535) + 12;
                        // The cell's own vertical offset (spriteAttrs field 3, >> 8) is added, so
                        // an attached entity follows a cell while it slides. The index matches the
                        // (y * 4 + x) * 8 layout written in collideSprites.
                        r += (spriteAttrs[((((parent & 65535) << 2) + (parent >> 16)) << 3) + 3] >> 8);
                        edgeTable[handle << 3] = ((c + originX)) << 12;
                        edgeTable[(handle << 3) + 1] = ((r + originY)) << 12;
                    }
                }
            }
            handle = next;
        }
    }

    private static void drawEntities() {
        byte handle = colBytes[0];
        while (handle != -1) {
            int x = edgeTable[handle << 3] >> 12;
            int y = edgeTable[(handle << 3) + 1] >> 12;
            int hue = colorTable[edgeTable[(handle << 3) + 7] & 255];
            int bright = hue >>> 24;
            hue &= 16777215;
            int life = edgeTable[(handle << 3) + 6];
            // The walk stops at the first entity whose life is still above 1023, so no entity
            // after it in the list is drawn in this frame.
            if (life > 1023) {
                break;
            }
            // Java binds the shift before the &, so this is hue + bright - ((life >> shift) &
            // bright), where shift is the byte at bits 8-15. For example, bright 15, shift 6 and
            // life 640 give hue + 5, and the value climbs toward hue + bright as life runs down.
            drawSprite(hue + bright - (life >> (edgeTable[(handle << 3) + 7] >> 8 & 255) & bright), x, y, 3, 0);
            handle = dirBytes[(handle << 2) + 1];
        }
    }

    private static int spawnEntity(int x, int y, int angle, int speed, int accel, int life, int hue, int material, int tex) {
        byte[] arr = colBytes;
        byte idx = listHeadData[1];
        if (idx == -1) {
            idx = -1;
        } else {
            // The entry is taken from field 0 of the free list's tail, not from the tail handle
            // itself.
            idx = dirBytes[idx << 2];
            unlinkFromList(listHeadData, idx);
            appendToList(arr, idx);
        }
        byte slot = idx;
        if (idx == -1) {
            // Returns -1 and changes nothing when the free list is empty.
            return -1;
        }
        edgeTable[slot << 3] = x << 12;
        edgeTable[(slot << 3) + 1] = y << 12;
        edgeTable[(slot << 3) + 2] = tex;
        if (speed != 0) {
            // The horizontal index is not masked, so angle must already be within 0..511. A speed
            // of 0 leaves the entity stationary.
            edgeTable[(slot << 3) + 3] = sineTable[angle] / speed;
            edgeTable[(slot << 3) + 4] = sineTable[((angle)+128) & 511] / speed;
        } else {
            edgeTable[(slot << 3) + 3] = 0;
            edgeTable[(slot << 3) + 4] = 0;
        }
        edgeTable[(slot << 3) + 5] = accel;
        edgeTable[(slot << 3) + 6] = life;
        // Field 7 packs hue in bits 0-7 and material in bits 8-15. Both must fit in 8 bits, or
        // they spill into each other or into the upper bits.
        edgeTable[(slot << 3) + 7] &= -256;
        edgeTable[(slot << 3) + 7] |= hue;
        edgeTable[(slot << 3) + 7] &= -65281;
        edgeTable[(slot << 3) + 7] = ((edgeTable[(slot << 3) + 7]) | (int)material << 8);
        return slot;
    }

    private static void initList(byte[] arr) {
        arr[0] = -1;
        arr[1] = -1;
        arr[2] = 0;
    }

    /**
     * List headers are [head, tail, count]. Each dirBytes entry keeps next at +1 and prev at +2,
     * with -1 ending the chain, and handles must fit in a byte.
     */
    private static void appendToList(byte[] arr, int idx) {
        int off = idx << 2;
        if (arr[0] == -1) {
            arr[0] = (byte)idx;
            arr[1] = (byte)idx;
            dirBytes[off + 1] = -1;
            dirBytes[off + 2] = -1;
        } else {
            int otherOff = arr[1] << 2;
            dirBytes[otherOff + 1] = (byte)idx;
            dirBytes[off + 2] = arr[1];
            dirBytes[off + 1] = -1;
            arr[1] = (byte)idx;
        }
        arr[2]++;
    }

    /**
     * Does not clear the removed entry's own links. The caller relinks it straight away.
     */
    private static void unlinkFromList(byte[] list, int handle) {
        int off = handle << 2;
        byte left = dirBytes[off + 2];
        byte right = dirBytes[off + 1];
        if (left != -1) {
            dirBytes[(left << 2) + 1] = right;
        } else {
            list[0] = right;
        }
        if (right != -1) {
            dirBytes[(right << 2) + 2] = left;
        } else {
            list[1] = left;
        }
        list[2]--;
    }

    private static void spawnBurst(int hue, int x, int y, int amount) {
        for (int i = 0; i < amount; i++) {
            // The angle is 225..288 and the speed divisor is 16..47. Life 1024 keeps a new
            // particle still until its first countdown.
            int r = 288 - (nextRandom() & 63) & 511;
            int p = 16 + (nextRandom() & 31);
            spawnEntity(x, y, r, p, 1, 1024, hue, 5, -1);
        }
    }

    private static void spawnSpark(int x, int y, int life, int tex) {
        // Stationary, and attached to the packed cell given as tex.
        spawnEntity(x, y, 0, 0, 0, life, 1, 7, tex);
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        instance.setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(instance);
    }
}
