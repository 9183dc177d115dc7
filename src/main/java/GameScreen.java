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

    private static int[] crcTable;

    /*
     *         PNG ENCODING
     */
    // Simple CRC-32 Code
    private static void updateCrc(byte[] data, int length) {
        // The table for the reflected CRC-32 polynomial 0xedb88320 is built once, on first use.
        // crc carries the running value between calls.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < crcTable.length; i++) {
                int code = i;
                for (int j = 0; j < 8; j++) {
                    if ((code & 1) != 0) {
                        code = 0xedb88320 ^ (code >>> 1);
                    } else {
                        code >>>= 1;
                    }
                }
                crcTable[i] = code;
            }
        }
        for (int i = 0; i < length; i++) {
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
    }
    // PNG chunk types
    private static byte[] chunkIhdr =  "IHDR".getBytes();
    private static byte[] plteTag =  "PLTE".getBytes();
    private static byte[] pngTransparencyTag =  "tRNS".getBytes();
    private static byte[] iendTag =  "IEND".getBytes();
    private static byte[] idatTag =  "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    // Buffers
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[11883];
    private static int crc;
    private static int writeOffset;
    private static int pngLength;
    private static int spritePalette;
    private static boolean dimensionsSwapped;
    private static int pixelWidth;
    private static int pixelHeight;
    private static byte[] savedPixels = new byte[11883];
    private static int pixelStart;
    private static Image[] frameImages = new Image[720];
    private static int[] transformCodes = new int[720];
    private static int relativePixelOffset;
	private static Font smallFont = Font.getFont(64, 1, 8);
	private static Font mediumFont = Font.getFont(64, 1, 0);
	private static Font largeFont = Font.getFont(64, 1, 16);
	private static Font systemFont = Font.getFont(0, 0, 8);
	private static int cachedFontId = -1, cachedFrame = -1;
	private static Graphics cachedGraphics = null;
	private static int clipX, clipY, clipWidth, clipHeight;

    /*
	 *
	 *               Variable Declarations
	 *
	 */

    private static int frameCount, smoothedTime;
    private static int accumulatedTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int blinkTime;
    private static boolean sampleOn;
    private static int realTime;
    private static int previousTime;
    private static int	sampleCount, frameInterval,
    startTime;
    private static int[] sampleTimes = new int[4];
    private static byte[] optionBytes;
    private static byte[] fontMetrics;
    private static short[] dataTable;
    private static int[] resourceTable;
    private static boolean assetsLoaded;
    private static boolean dataReady;
    private static boolean showLoadingBox;
    private static int loadingDots;
    // Resource
    private static DataInputStream dataStream;
    // Texts
    private static String[] textTable = new String[183];
    private static int[] keyQueue = new int[20];
    private static boolean[] keyDown = new boolean[111];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int queueSize = 0;
    private static boolean keyEventQueued;
    // Rendering
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Graphics graphics;
    private static boolean paintPending = false;
    private static boolean frameShown;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream outputStream;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream loadReader;
    private static boolean levelOpen;
    private static boolean playingLevel;
    private static boolean loadingFrame;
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
    private static boolean leavingMenu;
    private static boolean showingSplash;
    private static boolean confirmShown;
    private static boolean splashReady;
    private static boolean tablesReady;
    private static int confirmCommand;
    private static String confirmText;
    private static int[] menuStack = new int[5];
    private static int[] savedSelections = new int[5];
    private static int[] menuItems = new int[9];
    private static int menuDepth;
    private static int selectedItem;
    private static int itemCount;
    private static int menuKind;
    private static int menuTitle;
    private static int firstVisibleItem;
    private static int pendingMenu;
    private static int pendingInGameMenu;
    private static int visibleRows;
    private static int selectedRowY;
    private static int confirmPage;
    private static int textScroll;
    private static int scrollBase;
    private static int dragDuration;
    private static int dragStartTime;
    private static int dragDistance;
    private static int glideSpeed;
    private static int glideTime;
    private static int scrollMode;
    private static int scrollModeBeforeConfirm;
    private static int savedScrollMode;
    private static String currentText;
    private static short[] textRuns = new short[1740];
    private static short[] lineOffsets = new short[290];
    private static short[] glyphRuns = new short[40];
    private static int textRunsLength;
    private static int glyphCount;
    private static int scrollLineCount;
    private static int textLineCount;
    private static int pageHeight;
    private static int textHeight;
    private static int layoutTag;
    private static int savedTag;
    private static int linesPerPage;
    private static int pageCount;
    private static int maxFirstLine;
    private static int savedFontId;
    private static int savedMaxWidth;
    private static int savedMaxHeight;
    private static String savedText;
    private static boolean savedCentered;
    private static int savedBoxX, savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedAnchorX;
    private static int savedAnchorY;
    private static int boxX, boxY, boxWidth, boxHeight;
    private static int anchorX, anchorY, maxLineWidth;
    private static int boxFont;
    private static int firstLine;
    private static boolean laidOut;
    private static Random random;
    private static int[] levelTable;
    private static int loadedFlags;
    private static boolean levelFinished;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static short[] sineTable;
    private static byte levelIndex;
    private static byte worldIndex;
    private static byte currentSlot;
    private static byte[] unlockedLevels;
    private static int stepCount;
    private static int levelTime;
    private static int shownScore;
    private static int levelScore;
    private static boolean groupScored;
    private static int groupsCleared;
    private static int targetCellsCleared;
    private static int cellsCleared;
    private static int attemptCount;
    private static int streakStartLevel;
    private static int movesUsed;
    private static int piecesSpawned;
    private static int comboStreak;
    private static boolean newBestRecorded;
    private static byte[] levelData;
    private static int bonusTableOffset;
    private static boolean scoreChanged;
    private static int[] levelOffsets;
    private static int[] levelLengths;
    private static boolean levelDataLoaded;
    private static int[] cellGrid;
    private static short[] spriteAttrs;
    private static short[] groupCells;
    private static short[] removedCells;
    private static int removedCount;
    private static byte[] cellMarks;
    private static byte[] typeCounts;
    private static int columnWidth;
    private static int groupSize;
    private static byte nextMark;
    private static int slideDuration;
    private static int slideTime;
    private static int originX;
    private static int originY;
    private static int swappedCellA;
    private static int swappedCellB;
    private static int groupCount;
    private static int cellsTotal;
    private static byte[] pendingMarks;
    private static int pendingCount;
    private static int blinkTimer;
    private static int bonusRollTicks;
    private static int nextBonus;
    private static int pendingBonus;
    private static int bonusX, bonusY;
    private static int animTime;
    private static int currentScene;
    private static int menuAfterLevel;
    private static boolean hasShownIntro;
    private static int[] columnColors;
    private static int titleTextIndex;
    private static int previousScene;
    private static int transitionOffset;
    private static int sceneParam;
    private static int transitionTime;
    private static int bobAmplitude;
    private static int transitionMode;
    private static int searchStep;
    private static int levelOutcome;
    private static int roundOver;
    private static int overflowCounters;
    private static int messageTimer;
    private static int pendingMessage;
    private static int[] bestScores;
    private static byte[] achievementFlags;
    private static int shownHints;
    private static int lastMenuCommand;
    private static int slideOffset;
    private static int slidePhase;
    private static byte activeColumn;
    private static int columnScroll;
    private static int drawY;
    private static int worldTour;
    private static int tourTimer;
    private static boolean infoPageOpen;
    private static boolean firstRun;
    private static int shownWorldScore;
    private static byte levelCursor;
    private static int baseScore;
    private static int levelListScroll;
    private static int textSlideX;
    private static int textSlideTargetX;
    private static int textBoxY;
    private static byte achievementGroup;
    private static byte achievementCursor;
    private static int lastTickTime;
    private static byte animFrame;
    private static int screenTime;
    private static int screenTimeStep;
    private static int sparkCount;
    private static int achievementPending;
    private static int bannerOrigin;
    private static int resultType;
    private static int lossCount;
    private static int longComboCount;
    private static int bonusTileCount;
    private static int claimedMask;
    private static int panelLength;
    private static int frameWidth;
    private static int labelOffset;
    private static int frameHeight;
    private static int frameSprite;
    private static int rightBarFlash;
    private static int leftBarFlash;
    private static int lastRightFill;
    private static int overflowWarning;
    private static int displayedRemaining;
    private static int pickedCell;
    private static int swapTarget;
    private static boolean pendingMove;
    private static int cursorCol;
    private static int cursorRow;
    private static int cursorSlot;
    private static boolean boardTablesLoaded;
    private static int[] candidateMoves;
    private static int[] barPalette;
    private static byte[] directionTable;
    private static short[] neighborDeltas;
    private static boolean hasPendingMove;
    private static int mode;
    private static int previousScreen;
    private static int shakePhase;
    private static int shakeAmplitude;
    private static int freezeTime;
    private static boolean paused;
    private static int lastPhase;
    private static CardSlot[] dialogQueue;
    private static byte dialogCount;
    private static byte dialogHead;
    private static int dialogSlide;
    private static int fallY;
    private static int fallSpeed;
    private static int introStep;
    private static int pixelX;;
    private static int introBoardY;
    private static int introTime;
    private static int[] particleData;
    private static int particleCount;
    private static int[] activeSprites;
    private static int activeSpriteCount;
    private static int[] floatingTexts;
    private static int floatingTextCount;
    private static int messageFlags;
    private static int messageActive;
    private static int messagePos;
    private static int messageSpeed;
    private static int messageWidth;
    private static int messageTarget;
    private static String messageText;
    private static int[] shapePoints;
    private static int shapePointCount;
    private static int shapeAngle;
    private static int viewX;
    private static int viewY;
    private static byte[] freeEntityList;
    private static byte[] liveEntityList;
    private static byte[] entityLinks;
    private static int[] entityData;
    private static int[] hueFrames;
    private static int splashTimer;
    private static int timeoutTimer;
    private static int ballY;
    private static int ballVelocity;
    private static int ballDropped;

    // Stores a big-endian int in the chunk buffer
    private static void putChunkInt(int offset, int value) {
        chunkBuffer[offset] = (byte) (value >> 24);
        chunkBuffer[offset + 1] = (byte) (value >>> 16);
        chunkBuffer[offset + 2] = (byte) (value >>> 8);
        chunkBuffer[offset + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            dataBuffer[writeOffset++] = data[i];
        }
    }

    private static void appendInt(int value) {
        dataBuffer[writeOffset++] = (byte) (value >> 24);
        dataBuffer[writeOffset++] = (byte) (value >>> 16);
        dataBuffer[writeOffset++] = (byte) (value >>> 8);
        dataBuffer[writeOffset++] = (byte) value;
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
        writeOffset = 0;
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // After a transpose, dimensionsSwapped is true, so width and height are swapped.
        int width = dimensionsSwapped ? pixelHeight : pixelWidth;
        int height = dimensionsSwapped ? pixelWidth : pixelHeight;
        int paletteIndex = spritePalette;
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
        // This is the pixel offset relative to pixelStart. The copy and transform steps place their
        // output at this offset.
        relativePixelOffset = pixelOffset - pixelStart;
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
        pngLength = writeOffset;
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
        dimensionsSwapped = false;
        int step = 1;
        int rowSkip = 0;
        int target = pixelStart + relativePixelOffset;
        int source = relativePixelOffset;
        if (flipX) {
            step = -1;
            target += pixelWidth - 1;
            if (!flipY) {
                rowSkip = pixelWidth << 1;
            }
        }
        if (flipY) {
            target += pixelWidth * (pixelHeight - 1);
            if (!flipX) {
                rowSkip = -pixelWidth << 1;
            }
        }
        for (int row = 0; row < pixelHeight; row++) {
            for (int col = 0; col < pixelWidth; col++) {
                dataBuffer[target] = savedPixels[source];
                target += step;
                source++;
            }
            target += rowSkip;
        }
    }

    // Copies the saved pixels back with rows and columns swapped
    private static void transposePixels(boolean flipX, boolean flipY) {
        // Marks the dimensions as swapped so encodePng writes the transposed width and height.
        dimensionsSwapped = true;
        int step = pixelHeight;
        int rowSkip = -pixelWidth * pixelHeight + 1;
        int target = pixelStart + relativePixelOffset;
        int source = relativePixelOffset;
        if (flipX && flipY) {
            step = -pixelHeight;
            rowSkip = pixelHeight * pixelWidth - 1;
            target += pixelWidth * pixelHeight - 1;
        } else if (flipX) {
            rowSkip = -pixelHeight * pixelWidth - 1;
            target += pixelHeight - 1;
        } else if (flipY) {
            rowSkip = pixelHeight * pixelWidth + 1;
            step = -pixelHeight;
            target += pixelHeight * (pixelWidth - 1);
        }
        for (int row = 0; row < pixelHeight; row++) {
            for (int col = 0; col < pixelWidth; col++) {
                dataBuffer[target] = savedPixels[source];
                target += step;
                source++;
            }
            target += rowSkip;
        }
    }

    // Finds the image of a sprite for a transform; code 15 ends the sprite's list
    private static int frameIndex(int sprite, int transform) {
        int index = dataTable[sprite + 845];
        if (transform != 0) {
            int code;
            do {
                if ((code = transformCodes[index]) == 15) {
                    return index;
                }
                index++;
            } while (code != transform);
            return index;
        }
        return index;
    }

    private static int spriteHeight(int sprite) {
        return frameImages[frameIndex(sprite, 0)].getHeight();
    }

    private static int spriteWidth(int sprite) {
        return frameImages[frameIndex(sprite, 0)].getWidth();
    }

    /**
     * Palettes are read once from resource "p". Each holds a count of colours, but entry 0 is not
     * read and stays 0. A group's images span dataTable[830 + group] up to dataTable[830 + group +
     * 1], and the group counts as loaded once its first image exists.
     */
    private static void loadSpriteGroup(int group) {
        int index = dataTable[group + 830];
        if (!palettesLoaded) {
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
                palettesLoaded = true;
            } catch (Exception e) {}
        }
        if (frameImages[index] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            for (; index < dataTable[830 + (group + 1)]; index = decodeSprite(index)) {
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
            pixelWidth = dataStream.readUnsignedShort();
            pixelHeight = dataStream.readUnsignedShort();
            int size = ((spritePalette = dataStream.readUnsignedByte()) == 255 ? pixelWidth << 2 : pixelWidth) * pixelHeight;
            int start = 11883 - size - 1;
            readFully(start, size, dataBuffer);
            dimensionsSwapped = false;
            pixelStart = start;
            // savedPixels keeps the untouched pixels as the source for every transform.
            for (int i = 0; i < size; i++) {
                savedPixels[i] = dataBuffer[i + start];
            }
            encodePng(start);
            frameImages[index] = createImage(dataBuffer, 0, pngLength);
            int transformCount = dataStream.readByte() & 0xf;
            if (transformCount > 0) {
                int[] transforms = new int[transformCount];
                for (int i = 0; i < transformCount; i++) {
                    transforms[i] = dataStream.readByte();
                }
                // Image index holds the plain sprite. Each transform t is stored at index + 1, and
                // transformCodes[index] records its code. Code 15 closes the list.
                for (int t = 0; t < transformCount; t++) {
                    for (int i = 0; i < relativePixelOffset; i++) {
                        dataBuffer[i + pixelStart] = savedPixels[i];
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
                    encodePng(pixelStart);
                    frameImages[index + 1] = createImage(dataBuffer, 0, pngLength);
                    transformCodes[index] = transforms[t];
                    index++;
                }
                transformCodes[index] = 15;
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
        // The last Graphics, frameCount and font id are cached so setFont runs only when one of them
        // changes. The top bit of the font value is ignored.
        if (cachedGraphics != target || cachedFrame != frameCount || cachedFontId != fontId) {
            cachedGraphics = target;
            cachedFrame = frameCount;
            cachedFontId = fontId;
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
                if ((sprite = dataTable[1717 + (dataTable[1713 + (fontId - 3)] + glyph)]) > 0) {
                    drawSprite(sprite - 1, penX + fontMetrics[774 + (dataTable[39 + (fontId - 3)] + glyph)], y + fontMetrics[1548 + (dataTable[43 + (fontId - 3)] + glyph)], 20,
                            0);
                }
                penX += fontMetrics[dataTable[35 + (fontId - 3)] + glyph];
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
                width += fontMetrics[dataTable[35 + (fontId - 3)] + glyph];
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
                return mediumFont;
            case 2:
                return largeFont;
            case 16:
                return systemFont;
            default:
                return Font.getDefaultFont();
        }
    }

    private static int fontHeight(int font) {
        int fontId;
        if ((fontId = font & 0x7f) >= 3 && fontId < 16) {
            return fontMetrics[2322 + (fontId - 3)];
        }
        switch (fontId) {
            case 0:
                return smallFont.getHeight();
            case 1:
                return mediumFont.getHeight();
            case 2:
                return largeFont.getHeight();
            case 16:
                return systemFont.getHeight();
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

    private static void resetTiming() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        accumulatedTime = 0;
        sampleOn = false;
        // Stores milliseconds since startTime, truncated to int.
        smoothedTime = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) {
            sampleTimes[i] = 0;
        }
        blinkOn = true;
        blinkTime = 0;
    }

    // Advances the frame clock and smooths the per-frame time step.
    private static void updateTiming() {
        // frameCount counts calls. coins keeps the clock from before this update, and realTime gets
        // the milliseconds since startTime.
        frameCount++;
        previousTime = smoothedTime;
        int delta = (realTime = (int) System.currentTimeMillis() - startTime) - previousTime;
        // Shifts the four-sample history left so sampleTimes[3] always holds the newest elapsed
        // time.
        for (int i = 0; i < 3; i++) {
            sampleTimes[i] = sampleTimes[i + 1];
        }
        sampleTimes[3] = realTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // Average interval over the last four samples at most, taken as newest minus oldest
            // held. Samples 0, 16, 33, 50 give 50 / 3 = 16 ms.
            frameInterval = (realTime - sampleTimes[4 - sampleCount]) / (sampleCount - 1);
        } else {
            frameInterval = 0;
        }
        frameDelta = smoothedTime;
        // Advances the smoothed clock by the predicted step, then closes a quarter of the gap to
        // real time. The shift binds after the subtraction. Example: smoothedTime 100, frameInterval 16
        // and elapsed 124 give 116 + (8 >> 2) = 118, so frameDelta is 18.
        frameDelta = (smoothedTime = (smoothedTime += frameInterval) + (realTime - smoothedTime >> 2)) - frameDelta;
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
        if (playingLevel) {
            // accumulatedTime only grows while playingLevel is set.
            accumulatedTime += frameDelta;
        }
        // The blink flag flips after more than 300 ms of smoothed time.
        if (smoothedTime - blinkTime > 300) {
            blinkOn = !blinkOn;
            blinkTime = smoothedTime;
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
        if (smoothedTime - lastTickTime > 300) {
            flushFrame();
            lastTickTime = smoothedTime;
            animFrame++;
        }
        fullRedraw = true;
    }

    // Called when the canvas is hidden; pauses the game.
    public final void hideNotify() {
        paused = true;
        if (showingSplash && !confirmShown) {
            // Injects a press of the first key of group 196627. Subtracting 50 cancels the offset
            // that keyPressed adds, so the queued code equals dataTable[19].
            instance.keyPressed(dataTable[19] - 50);
        }
        fullRedraw = true;
        // Hiding while playingLevel is set also returns to the menu.
        if (playingLevel) {
            resetToMenu();
        }
        inBackground = true;
    }

    // Called when the canvas is shown again; clears input and requests a redraw.
    public final void showNotify() {
        clearKeyState();
        fullRedraw = true;
        renderPending = true;
        if (showingSplash && !confirmShown) {
            // Same synthetic press as in hideNotify, sent on return while the timed screen shows
            // no dialog.
            instance.keyPressed(dataTable[19] - 50);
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
    private static void openResource(String name, long offset) {
        try {
            // Keeps the loading display animating while resources open.
            tickFrame(4, (int) offset);
            closeResource();
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).toString()));
            // skip may consume fewer bytes than asked, so it repeats until the whole offset is
            // passed.
            for (; offset > 0L; offset -= stream.skip(offset)) {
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
        // The table is loaded as a whole. A non-null entry at the index taken from dataTable[index
        // + 825] counts as loaded.
        if (textTable[dataTable[index + 825]] != null) {
            return;
        }
        try {
            // The strings start at offset resourceTable[0] in resource "l". Exactly 183 are read,
            // matching the length of textTable.
            openResource("l", resourceTable[0]);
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
        return new StringBuffer().append(text.substring(0, pos)).append(value)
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
        int tooHigh = 0;
        // Only raw codes -50 through 60 are kept. They are stored shifted by 50 into 0 to 110, the
        // range of keyDown. Example: KEY_NUM5 (53) is stored as 103.
        if (key + 50 >= 111) {
            tooHigh = 1;
        }
        int tooLow = 0;
        if (key < -50) {
            tooLow = 1;
        }
        if ((tooHigh | tooLow) != 0) {
            return;
        }
        keyEventQueued = true;
        // The queue holds 20 entries. Once 19 are pending, every pending event and held key is
        // discarded so the next write stays in bounds.
        if (queueSize >= 19) {
            clearKeyState();
        }
        key += 50;
        keyQueue[queueSize] = key;
        keyQueuePressed[queueSize] = true;
        queueSize++;
    }

    // Queues a key release event for the given key code.
    public final void keyReleased(int key) {
        // Releases are range-checked like presses, but they do not refresh lastInputMillis or wake
        // waiting threads.
        int tooHigh = 0;
        if (key + 50 >= 111) {
            tooHigh = 1;
        }
        int tooLow = 0;
        if (key < -50) {
            tooLow = 1;
        }
        if ((tooHigh | tooLow) != 0) {
            return;
        }
        keyEventQueued = true;
        if (queueSize >= 19) {
            clearKeyState();
        }
        key += 50;
        keyQueue[queueSize] = key;
        keyQueuePressed[queueSize] = false;
        queueSize++;
    }

    // Handles every key event queued since the last frame.
    private static void processKeyQueue() {
        // Press events mark the key held and are dispatched; release events only clear the held
        // flag. The queue is emptied after the loop even if dispatch changed state partway
        // through.
        for (int idx = 0; idx < queueSize; idx++) {
            int key = keyQueue[idx];
            if (keyQueuePressed[idx]) {
                keyDown[key] = true;
                if (scrollMode != 0) {
                    if (scrollMode == 0) {
                        continue;
                    }
                    int action;
                    // With odd scrollMode, the two scroll groups scroll the view and consume the key
                    // before any menu or game handling.
                    if ((scrollMode & 1) == 1) {
                        if (matchesKey(key, 131087)) {
                            scrollByKey(4);
                            action = 1;
                        } else if (matchesKey(key, 131089)) {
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
                if (!playingLevel) {
                    if (!leavingMenu) {
                        if (confirmShown) {
                            if (matchesKey(key, 196627)) {
                                handleCommand(9, 1);
                            }
                            if (matchesKey(key, 131094)) {
                                handleCommand(10, 1);
                            }
                            if (matchesKey(key, 131087) && --confirmPage < 0) {
                                confirmPage = 0;
                            }
                            if (matchesKey(key, 131089) && ++confirmPage >= pageCount - 1) {
                                confirmPage = pageCount - 1;
                            }
                        } else if (showingSplash) {
                            if (splashReady && matchesKey(key, 262171)) {
                                showingSplash = false;
                                loadMenuState();
                                clearKeyState();
                            }
                        } else {
                            switch (menuKind) {
                                case 0: {
                                    int action = 0;
                                    if (matchesKey(key, 131087)) {
                                        action = -1;
                                    }
                                    if (matchesKey(key, 131089)) {
                                        action = 1;
                                    }
                                    // Steps in the chosen direction with wraparound, and keeps
                                    // stepping past items whose flag word at dataTable[1633 + item
                                    // * 4 + 2] is nonzero. Example: item 3 reads dataTable[1647].
                                    while (action != 0) {
                                        // Restarts the blink so the new highlight shows at once.
                                        blinkOn = true;
                                        blinkTime = smoothedTime;
                                        if ((selectedItem += action) < 0) {
                                            selectedItem = itemCount - 1;
                                        }
                                        if (selectedItem >= itemCount) {
                                            selectedItem = 0;
                                        }
                                        if (dataTable[1633 + ((menuItems[selectedItem] << 2) + 2)] == 0) {
                                            action = 0;
                                        }
                                    }
                                    int item = menuItems[selectedItem];
                                    if (!matchesKey(key, 196627) && !matchesKey(key, 131103) && !matchesKey(key, 131105)) {
                                        break;
                                    }
                                    // The same item gets step 1 from the confirm group, step 2
                                    // from group 131103 and step 3 from group 131105.
                                    int step = 1;
                                    if (!matchesKey(key, 196627)) {
                                        if (matchesKey(key, 131103)) {
                                            step = 2;
                                        } else if (matchesKey(key, 131105)) {
                                            step = 3;
                                        }
                                    }
                                    handleCommand(item, step);
                                    break;
                                }
                                case 1: {
                                    int menuEntry = menuStack[menuDepth];
                                    int handled;
                                    // On page 5 every key is consumed here. Other pages fall
                                    // through to the back-key handling below.
                                    if (menuEntry == 5) {
                                        if (matchesKey(key, 131089)) {
                                            if (firstLine < scrollLineCount - 1) {
                                                scrollByKey(2);
                                            }
                                        } else if (matchesKey(key, 131087)) {
                                            if (firstLine > 0 || textScroll > 0) {
                                                scrollByKey(4);
                                            }
                                        } else if (matchesKey(key, 131094)) {
                                            popMenu();
                                        } else if (matchesKey(key, 196627)) {
                                            if (menuEntry == 5) {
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
                                    int menuEntry = menuStack[menuDepth];
                                    handled:
                                    {
                                        switch (menuEntry) {
                                            // When handleAchievementKey returns false, the key falls through to
                                            // the back-key check after the switch.
                                            case 11:
                                                if (!handleAchievementKey(key)) {
                                                    break;
                                                }
                                                break handled;
                                            case 12: {
                                                // Keys are ignored while slidePhase runs. During
                                                // loading only the 196616 group is accepted, and it
                                                // just ends loading.
                                                if (slidePhase == 0) {
                                                    if (infoPageOpen) {
                                                        if (matchesKey(key, 196616)) {
                                                            infoPageOpen = false;
                                                            layoutCardText();
                                                        }
                                                    } else {
                                                        byte fromCol;
                                                        byte toCol;
                                                        int dir;
                                                        // With worldTour set to 1, any key moves the selection
                                                        // from the active column back to column 0.
                                                        if (worldTour == 1) {
                                                            fromCol = activeColumn;
                                                            toCol = 0;
                                                            dir = -1;
                                                        } else {
                                                            if (matchesKey(key, 131085)) {
                                                                shownWorldScore = shownScore;
                                                                setPendingScroll(0, true);
                                                                popMenu();
                                                                break handled;
                                                            }
                                                            byte oldCol = activeColumn;
                                                            byte steppedCol = stepValue(key, activeColumn, 0, 4, true);
                                                            if (matchesKey(key, 196616)) {
                                                                shownWorldScore = shownScore;
                                                                loadWorldSprites();
                                                                drawY = 0;
                                                                setSlidePhase(1);
                                                                setPendingScroll(0, true);
                                                                break handled;
                                                            }
                                                            fromCol = oldCol;
                                                            toCol = steppedCol;
                                                            dir = matchesKey(key, 131076) ? -1 : 1;
                                                        }
                                                        changeSelection(fromCol, toCol, dir);
                                                    }
                                                }
                                                break handled;
                                            }
                                            case 13: {
                                                if (slidePhase == 0) {
                                                    if (infoPageOpen) {
                                                        if (matchesKey(key, 196616)) {
                                                            infoPageOpen = false;
                                                            setPendingScroll(0, true);
                                                        }
                                                    } else if (matchesKey(key, 196616)) {
                                                        byte oldDetail = levelCursor;
                                                        byte limit = unlockedLevels[activeColumn];
                                                        // The choice is accepted only when it is below the
                                                        // limit stored in unlockedLevels for the active column;
                                                        // otherwise levelCursor is left as it was.
                                                        if (levelCursor < limit) {
                                                            levelIndex = levelCursor;
                                                            worldIndex = activeColumn;
                                                            leavingMenu = true;
                                                        } else {
                                                            levelCursor = oldDetail;
                                                        }
                                                    } else {
                                                        if (matchesKey(key, 131085)) {
                                                            setSlidePhase(1);
                                                        }
                                                        byte oldDetail = levelCursor;
                                                        // The 131072 and 131074 groups move levelCursor by
                                                        // one through clampAdd, with bounds 0 and 9.
                                                        levelCursor = matchesKey(key, 131072) ? clampAdd(oldDetail, 0, 9, -1)
                                                                : matchesKey(key, 131074) ? clampAdd(oldDetail, 0, 9, 1) : oldDetail;
                                                    }
                                                }
                                                break handled;
                                            }
                                            default:
                                                break;
                                        }
                                        if (matchesKey(key, 131085)) {
                                            popMenu();
                                        }
                                    }
                                    // Scroll keys restart the blink so the highlight stays visible
                                    // while moving.
                                    if (!matchesKey(key, 131087) && !matchesKey(key, 131089)) {
                                        continue;
                                    }
                                    blinkOn = true;
                                    blinkTime = smoothedTime;
                                    continue;
                                }
                                default:
                                    break;
                            }
                            // Back group. From the top menu it sends command 6 when levelOpen is
                            // set and 5 otherwise; from any deeper menu it sends 8.
                            if (matchesKey(key, 131094)) {
                                if (menuDepth == 0) {
                                    if (levelOpen) {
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
                    // The 131085 group pauses and returns to the menu, except in mode 0 when the
                    // current slot's type is 1. Slots are used as a ring of eight through
                    // dialogHead & 7.
                    if (matchesKey(key, 131085) && (mode != 0 || dialogQueue[dialogHead & 7].type != 1)) {
                        paused = true;
                        resetToMenu();
                    } else {
                        switch (mode) {
                            case 0:
                                handleDialogKey(key);
                                break;
                            case 1:
                            case 10: {
                                if (matchesKey(key, 44)) {
                                    addDialog(0, 1, buildLevelInfo(""), -1, 0, 0);
                                    break;
                                }
                                if (pickedCell != -1) {
                                    if (matchesKey(key, 131083)) {
                                        moveSelection(cursorCol, cursorRow);
                                        break;
                                    }
                                    // Standing on the selected cell forces cursorSlot 6, so the
                                    // lookups read directionTable[24] to [27].
                                    if ((cursorCol << 16 | cursorRow) == pickedCell) {
                                        cursorSlot = 6;
                                    }
                                    // directionTable holds four targets per phase, in the order of
                                    // groups 131072, 131078, 131074 and 131076.
                                    if (matchesKey(key, 131072)) {
                                        selectCursorSlot(directionTable[cursorSlot << 2]);
                                        break;
                                    }
                                    if (matchesKey(key, 131078)) {
                                        selectCursorSlot(directionTable[(cursorSlot << 2) + 1]);
                                        break;
                                    }
                                    if (matchesKey(key, 131074)) {
                                        selectCursorSlot(directionTable[(cursorSlot << 2) + 2]);
                                        break;
                                    }
                                    if (matchesKey(key, 131076)) {
                                        selectCursorSlot(directionTable[(cursorSlot << 2) + 3]);
                                    }
                                    break;
                                }
                                // Cells are stored at row * 4 + col, giving four columns by
                                // sixteen rows. Vertical moves step two rows, which keeps the row
                                // parity.
                                if (matchesKey(key, 131074)) {
                                    if (cursorRow < 14) {
                                        cursorRow += 2;
                                        // Selection keys pack the cursor as col << 16 | row;
                                        // column 2, row 5 gives 131077.
                                        selectCell(cursorCol << 16 | cursorRow, 0, true);
                                    }
                                    break;
                                }
                                if (matchesKey(key, 131072)) {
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
                                if (matchesKey(key, 131078)) {
                                    int targetCol = cursorCol;
                                    int targetRow = cursorRow;
                                    // Sideways moves pass to a neighbouring row of the other
                                    // parity. From an even row the cursor cannot move on from
                                    // column 3.
                                    if ((cursorRow & 1) == 0) {
                                        if (cursorCol == 3) {
                                            break;
                                        }
                                        if (cursorRow > 0) {
                                            targetRow--;
                                        } else {
                                            if (cursorRow >= 15) {
                                                break;
                                            }
                                            targetRow++;
                                        }
                                    } else {
                                        if (cursorCol >= 3) {
                                            break;
                                        }
                                        targetRow--;
                                        targetCol++;
                                    }
                                    // Landing on an empty cell drops the cursor two more rows, but
                                    // only while it is above row 14.
                                    if ((cellGrid[(targetRow << 2) + targetCol] & 0xf) != 0) {
                                        cursorRow = targetRow;
                                        cursorCol = targetCol;
                                    } else {
                                        cursorRow = targetRow;
                                        cursorCol = targetCol;
                                        if (cursorRow < 14) {
                                            cursorRow += 2;
                                        }
                                    }
                                    selectCell(cursorCol << 16 | cursorRow, 0, true);
                                    break;
                                }
                                if (matchesKey(key, 131076)) {
                                    int targetCol = cursorCol;
                                    int targetRow = cursorRow;
                                    if ((cursorRow & 1) == 1) {
                                        if (cursorRow <= 0) {
                                            break;
                                        }
                                        targetRow--;
                                    } else {
                                        if (cursorCol <= 0) {
                                            break;
                                        }
                                        if (cursorRow > 0) {
                                            targetRow--;
                                            targetCol--;
                                        } else {
                                            targetRow++;
                                            targetCol--;
                                        }
                                    }
                                    if ((cellGrid[(targetRow << 2) + targetCol] & 0xf) != 0) {
                                        cursorRow = targetRow;
                                        cursorCol = targetCol;
                                    } else {
                                        cursorRow = targetRow;
                                        cursorCol = targetCol;
                                        if (cursorRow < 14) {
                                            cursorRow += 2;
                                        }
                                    }
                                    selectCell(cursorCol << 16 | cursorRow, 0, true);
                                    break;
                                }
                                if (matchesKey(key, 131083)) {
                                    moveSelection(cursorCol, cursorRow);
                                }
                                break;
                            }
                            case 8:
                                // A key press sets introTime to 5000 once it has passed 1000.
                                if (introTime > 1000) {
                                    introTime = 5000;
                                }
                                break;
                            case 11:
                                if (handleAchievementKey(key)) {
                                    int nextBefore = previousScreen;
                                    // Screen 11 is followed by screen 1.
                                    if (previousScreen == 11) {
                                        previousScreen = 1;
                                    }
                                    setScreen(previousScreen, 0);
                                    // After screen 0, the current slot's nextScreen is applied, or
                                    // previousScreen again when it is -1. The slot's label is then
                                    // dropped and the ring moves on, opening the next dialog while
                                    // slots remain.
                                    if (nextBefore == 0) {
                                        CardSlot slot;
                                        if ((slot = dialogQueue[dialogHead & 7]).nextScreen != -1) {
                                            setScreen(slot.nextScreen, 0);
                                        } else {
                                            setScreen(previousScreen, 0);
                                        }
                                        slot.label = null;
                                        setPendingScroll(0, true);
                                        dialogCount--;
                                        dialogHead++;
                                        if (dialogCount > 0) {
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
                if ((code = dataTable[(group & (char) -1) + i]) < 111 && keyDown[code]) {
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
    private static boolean matchesKey(int keyCode, int group) {
        if (group < 65536) {
            boolean same = false;
            if (keyCode == group) {
                same = true;
            }
            return same;
        }
        // Codes of 65536 and above name a key group. The high 16 bits count its entries and the
        // low 16 bits index dataTable. Example: 131087 is 2 << 16 | 15 and matches dataTable[15]
        // or dataTable[16].
        for (int i = 0; i < group >> 16; i++) {
            if (dataTable[(group & (char) -1) + i] == keyCode) {
                return true;
            }
        }
        return false;
    }

    // Ensures the off-screen back buffer is allocated and repainted to the canvas.
    private void repaintBackBuffer() {
        // The 176 by 220 buffer is made once and then reused. serviceRepaints blocks until the
        // queued paint has run.
        if (backBuffer == null || backGraphics == null) {
            backGraphics = (backBuffer = Image.createImage(176, 220)).getGraphics();
        }
        frameShown = false;
        paintPending = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws nothing unless the game thread has set paintPending, so each requested frame is
     * painted once. The back buffer is copied with anchor 20 (TOP|LEFT), and frameShown is
     * then set, which is the flag the game thread spins on.
     */
    public final void paint(Graphics g) {
        cachedFontId = -1;
        if (!paintPending) {
            return;
        }
        paintPending = false;
        DirectUtils.getDirectGraphics(backGraphics);
        graphics = backGraphics;

        // loadingFrame is set only while flushFrame or a loading phase waits. In that state either the
        // loading box or the progress view is drawn.
        if (loadingFrame) {
            if (showLoadingBox) {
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
                // Cleared so the box is drawn once per request; later paints go to drawLoadingScreen().
                showLoadingBox = false;
            } else {
                drawLoadingScreen();
            }
        } else if (!playingLevel) {
            renderFrame();
        } else {
            paintFrame();
            fullRedraw = false;
        }
        g.drawImage(backBuffer, 0, 0, 20);
        frameShown = true;
    }

    /**
     * Does nothing until the previous frame has been shown. Otherwise it switches paint() into the
     * loadingFrame branch and yields until paint() reports frameShown again.
     */
    private static void flushFrame() {
        if (!frameShown) {
            return;
        }
        renderPending = false;
        loadingFrame = true;
        instance.repaintBackBuffer();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!frameShown);
        loadingFrame = false;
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
        frameShown = true;
        scrollMode = 0;
        startDrag(0, 0);
        textScroll = 0;
        glideTime = 0;
        dragStartTime = 0;
        currentText = null;
        try {
            // The reads must follow the resource layout: 2349 bytes, then 2491 shorts, then 367
            // ints. An IOException leaves the remaining tables unfilled.
            openResource("i", 0L);
            fontMetrics = new byte[2349];
            readFully(0, 2349, fontMetrics);
            dataTable = new short[2491];
            for (int i = 0; i < 2491; i++) {
                dataTable[i] = dataStream.readShort();
            }

            resourceTable = new int[367];
            for (int i = 0; i < 367; i++) {
                resourceTable[i] = dataStream.readInt();
            }
            closeResource();
        } catch (IOException e) {
        }
        if (!assetsLoaded) {
            startTime = (int) System.currentTimeMillis();
            smoothedTime = 0;
            realTime = 0;
            previousTime = 0;
            resetTiming();
            // Options are kept only if the stored record is exactly 3 bytes; otherwise they are
            // reset to zeros.
            if ((optionBytes = loadRecord("ropt")) == null || optionBytes.length != 3) {
                optionBytes = new byte[3];
                for (int i = 0; i < 3; i++) {
                    optionBytes[i] = 0;
                }
            }
            showingSplash = true;
            pendingMenu = -1;
            splashReady = false;
            tablesReady = false;
            menuKind = -1;
            pendingInGameMenu = -1;
            selectedRowY = -1;
            achievementPending = -1;
            confirmShown = false;
            currentScene = 0;
            previousScene = 0;
            transitionOffset = 0;
            // 512-entry sine table in 1.14 fixed point, index 128 is a quarter turn
            short[] sines = new short[512];
            long x0 = 1073741824L;
            long x1 = 1073660973L;
            sines[128] = 16384;
            sines[129] = 16382;
            for (int i = 2; i < 128; i++) {
                // Chebyshev recurrence x2 = 2cos(t)*x1 - x0, with t one 512th of a turn in 2.30
                // fixed point. 2147321946 / 2^30 is about 1.99985, which is 2cos(t); x0 = 2^30 is
                // cos(0) and x1 is cos(t).
                long x2 = (x1 * 2147321946L >> 30) - x0;
                // Shifting right by 16 turns 2.30 into 1.14. Index 128+i holds cos(i*t), which
                // equals the sine of 128+i steps.
                sines[i + 128 & 0x1ff] = (short) (x2 >> 16);
                x0 = x1;
                x1 = x2;
            }
            // Fills 257..384 from sin(384-i) = -cos(i). For example sines[384] = -16384, and
            // index 256 stays 0.
            for (int i = 127; i >= 0; i--) {
                sines[384 - i & 0x1ff] = (short) -sines[i + 128 & 0x1ff];
            }
            // Fills 385..511, then wraps through & 0x1ff into 0..127, from sin(384+i) =
            // -sin(128+i). Index 0 takes -sines[256], which is 0. Sources and targets never
            // overlap, so the loop order does not matter.
            for (int i = 255; i > 0; i--) {
                sines[i + 384 & 0x1ff] = (short) -sines[i + 128 & 0x1ff];
            }
            sineTable = sines;
            unlockedLevels = new byte[5];
            resetUnlocks();
            bestScores = new int[50];
            achievementFlags = new byte[26];
            resetProgress();
            columnColors = null;
            levelDataLoaded = false;
            loadedFlags = 0;
            boardTablesLoaded = false;
            cellGrid = new int[64];
            cellMarks = new byte[64];
            typeCounts = new byte[14];
            spriteAttrs = new short[512];
            groupCells = new short[32];
            removedCells = new short[32];
            levelData = null;
            firstRun = false;
            loadTextTable(0);
            assetsLoaded = true;

            loadSpriteGroup(0);
            dataReady = true;
        }

        levelOpen = false;
        playingLevel = false;
        loadingFrame = false;
        renderPending = false;
        fullRedraw = true;
        showLoadingBox = false;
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

            // Only when scrollMode is nonzero and odd: held keys scroll by frameDelta*48 per pass,
            // for example 960 at frameDelta 20. Up is blocked at the top of the text and down at
            // line scrollLineCount - 1.
            if (scrollMode != 0 && (scrollMode & 1) != 0) {
                if (isKeyGroupDown(131087) && !isDragRunning() && (firstLine > 0 || textScroll > 0)) {
                    addGlideSpeed((-frameDelta) * 48);
                }
                if (isKeyGroupDown(131089) && !isDragRunning() && firstLine < scrollLineCount - 1) {
                    addGlideSpeed(frameDelta * 48);
                }
            }

            if (playingLevel) {
                int kept;
                // With levelFinished set, kept stays 0 and the level is released further down, returning
                // to the menu.
                if (levelFinished) {
                    kept = 0;
                } else {
                    rightSoftKey = -1;
                    leftSoftKey = -1;
                    if (paused) {
                        paused = false;
                    }
                    updateEntities();
                    switch (mode) {
                        case 0: {
                            updateParticles(frameDelta);
                            if (levelOutcome == 0) {
                                scrollRows();
                            }
                            break;
                        }
                        case 1: {
                            moveSprites(frameDelta);
                            updateParticles(frameDelta);
                            levelTime += frameDelta;
                            shownScore += frameDelta;
                            if (shownScore > levelScore) {
                                shownScore = levelScore;
                            }
                            if (scoreChanged) {
                                // lastPhase only moves forward, to accumulatedTime.
                                if (accumulatedTime - lastPhase > -1) {
                                    lastPhase = accumulatedTime;
                                }
                                scoreChanged = false;
                            }
                            // Each pass adds at most one slideDuration to slideTime. For
                            // example, threshold 500 with delta 1200 adds 500, so at most one
                            // board step runs per pass.
                            int remDt = frameDelta;
                            if (remDt > slideDuration) {
                                remDt = slideDuration;
                            }
                            slideTime += remDt;
                            // A step runs only when slideTime strictly exceeds the threshold and
                            // landSprites() does not return 1; otherwise slideTime is kept for
                            // the next pass.
                            if (slideTime > slideDuration && landSprites() != 1) {
                                layoutCells();
                                groupCount = 0;
                                cellsTotal = 0;
                                int sumX = 0, sumY = 0;
                                // Board is 16 rows of 4 cells, indexed y*4+x in cellGrid's 64
                                // entries. Odd rows skip x == 3, so they hold 3 cells.
                                for (int y = 0; y < 16; y++) {
                                    for (int x = 0; x < 4; x++) {
                                        if ((y & 1) == 1 && x == 3) {
                                            continue;
                                        }
                                        clearGroup();
                                        for (int v = 1; v <= 4; v <<= 1) {
                                            groupSize = 0;
                                            collectLines(x, y, 999, v, true);
                                            // minimum group size of the current level
                                            if (groupSize >= levelTable[9 + (worldIndex * 10 + levelIndex << 4)]) {
                                                // The center comes back packed as x << 16 | y. The
                                                // sums are divided by groupCount below to get the
                                                // mean center, so y must stay below 65536.
                                                int packedCenter = scoreGroup();
                                                sumX += packedCenter >> 16;
                                                sumY += packedCenter & 0xFFFF;
                                            }
                                        }
                                    }
                                }
                                for (int k = 0; k < removedCount; k++) {
                                    short t = removedCells[k];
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
                                    clearGroup();
                                    for (int v = 1; v <= 4; v <<= 1) {
                                        for (int vt = cvmin; vt < cvmax; vt++) {
                                            groupSize = 0;
                                            collectLines(walkX, walkY, vt, v, false);
                                            if (groupSize >= levelTable[9 + (worldIndex * 10 + levelIndex << 4)]) {
                                                scoreGroup();
                                            }
                                        }
                                    }
                                }
                                for (int k = 0; k < removedCount; k++) {
                                    short tk = removedCells[k];
                                    int rawT = cellGrid[tk];
                                    // A cell whose bits 5..7 are all set keeps only that field
                                    // (224 = 7 << 5); every other active cell is cleared to 0.
                                    if ((rawT >> 5 & 7) != 7) {
                                        cellGrid[tk] = 0;
                                    } else {
                                        cellGrid[tk] = 224;
                                    }
                                }

                                removedCount = 0;

                                // groupCount > 0 guards the divisions. The streak rises on each
                                // clearing step, firing segments at 3 and 5, and falls by one on a
                                // step without a clear, never below 0.
                                if (groupCount > 0) {
                                    int clearedGroups = groupCount;
                                    int clearedCells = cellsTotal;
                                    int meanX = sumX / groupCount;
                                    int meanY = sumY / groupCount;
                                    if (++comboStreak == 3) {
                                        addFloatingText(meanX, meanY, 0, comboStreak);
                                    } else if (comboStreak == 5) {
                                        addFloatingText(meanX, meanY, 1, comboStreak);
                                    }
                                    if (clearedGroups > 1 && groupScored) {
                                        addFloatingText(meanX, meanY, 2, 0);
                                        chooseBonus();
                                        // 100 points per cleared cell, so 6 cells give 600.
                                        addFloatingText(88, originY + frameHeight, 7, clearedCells * 100);
                                    }
                                    setScreen(10, clearedCells * 100);
                                } else if (--comboStreak < 0) {
                                    comboStreak = 0;
                                }
                                // Packed before the calls below, which may change groupCount and
                                // cellsTotal. The low 16 bits are the cleared cell count read
                                // further down.
                                int clearCounts = groupCount << 16 | cellsTotal;
                                applyPendingMarks();
                                if (!checkLevelGoal(false)) {
                                    checkLevelLimits();
                                }
                                applyGravity();
                                if (tryMove() > 0) {
                                    applyAutoSpawn();
                                }
                                if ((clearCounts & 0xFFFF) > 0) {
                                    int cnt = clearCounts & 0xFFFF;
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
                                tickSpawns();

                                if (advanceSearch() > 16) {
                                    setState(3);
                                }

                                if (pickedCell != -1) {
                                    selectCell(pickedCell, 0, true);
                                } else {
                                    // With no selected cell, the cursor is passed packed as col <<
                                    // 16 | row.
                                    selectCell(cursorCol << 16 | cursorRow, 0, true);
                                }
                                // Subtracting rather than zeroing keeps the leftover time for the
                                // next step.
                                slideTime -= slideDuration;
                            }
                            showProgressMessage();
                            break;
                        }
                        case 5: {
                            updateParticles(frameDelta);
                            updateWinScreen();
                            if (levelOutcome == 0) {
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
                            updateLevelIntro();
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
                    resetTiming();

                    levelOpen = false;
                    playingLevel = false;
                    fullRedraw = true;
                    renderPending = false;
                    loadMenuState();
                    updateTiming();
                }
            } else if (!updateMenu()) {
                if (gameThread == null) {
                    return;
                }
                renderPending = false;
                fullRedraw = true;
                playingLevel = true;

                if (!levelOpen) {
                    clearConfirmText();
                    resetTiming();
                    levelOpen = true;
                    initLevel();
                } else if (savedText != null) {
                    layoutText(savedTag, savedFontId, savedText, savedMaxWidth, savedMaxHeight, false, savedCentered);
                    boxX = savedBoxX;
                    boxY = savedBoxY;
                    boxWidth = savedBoxWidth;
                    boxHeight = savedBoxHeight;
                    anchorX = savedAnchorX;
                    anchorY = savedAnchorY;
                    scrollMode = savedScrollMode;
                }

                updateTiming();
            }

            if (gameThread == null) {
                return;
            }
            updateScroll();
            // Yields until paint() has set frameShown and no pass has seen keyEventQueued set.
            // keyEventQueued is cleared on every pass, so any setter forces another wait.
            if (renderPending) {
                instance.repaintBackBuffer();
                do {
                    keyEventQueued = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!frameShown || keyEventQueued);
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
            if (!playingLevel & canSleep) {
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
        midlet.destroyApp(false);
    }

    private static void resetToMenu() {
        playingLevel = false;
        fullRedraw = true;
        loadMenuState();
    }

    /**
     * The splash loads sprite and text set 1 only. With a level open the pending menu
     * pendingInGameMenu is pushed, or else menu 2. Otherwise set 2 is loaded and the shared tables are built once.
     */
    private static void loadMenuState() {
        if (showingSplash) {
            loadSpriteGroup(1);
            loadTextTable(1);
            return;
        }
        leavingMenu = false;
        menuDepth = -1;
        if (levelOpen) {
            if (pendingInGameMenu == -1) {
                pushMenu(2);
            } else {
                pushMenu(pendingInGameMenu);
                pendingInGameMenu = -1;
            }
        } else {
            loadSpriteGroup(2);
            loadTextTable(2);
            if (!tablesReady) {
                int playPos = findItemIndex(0, 1);
                // The list starts at 1555 + dataTable[1619]; offset +2 holds its count and entries
                // begin at +3. Value 11 is inserted at position insertPos, later entries shift up, the
                // last entry is overwritten and the count is unchanged.
                short mainMenuBase = dataTable[1619];
                short itemAfterPlay = dataTable[1555 + (mainMenuBase + 4 + playPos)];
                int insertPos = findItemIndex(0, itemAfterPlay);
                // shift the list entries up to make room at position insertPos
                for (int slot = dataTable[1555 + (mainMenuBase + 2)] - 1; slot > insertPos; slot--) {
                    dataTable[1555 + (mainMenuBase + slot + 3)] = dataTable[1555 + (mainMenuBase + slot + 2)];
                }
                dataTable[1555 + (mainMenuBase + insertPos + 3)] = 11;

                if (!tablesReady) {
                    particleData = null;
                    // 50 level rows of 16 ints. 15 are read from the block named by a resourceTable
                    // triple (level 0 uses 67..69), and the 16th stays 0.
                    levelTable = new int[800];
                    for (int i = 0; i < 50; i++) {
                        int li = i << 4;
                        int[] levelRow = loadIntBlock(resourceTable[52 + (i + 5) * 3], resourceTable[52 + ((i + 5) * 3 + 1)],
                                resourceTable[52 + ((i + 5) * 3 + 2)], null);
                        for (int j = 0; j < 15; j++) {
                            levelTable[li + j] = levelRow[j];
                        }
                    }
                    loadState();
                    shownWorldScore = sumBestScores(worldIndex);
                    pendingCount = 0;
                    bobAmplitude = 0;
                    transitionMode = 0;
                    searchStep = 0;
                    lastMenuCommand = -1;
                    menuAfterLevel = -1;
                    // 48 entries of 4 bytes in entityLinks (192) and 8 ints in entityData (384). Each
                    // entry's first byte is its own index, and every entry starts in freeEntityList.
                    int entryCount = 48;
                    freeEntityList = new byte[3];
                    liveEntityList = new byte[3];
                    initList(freeEntityList);
                    initList(liveEntityList);

                    entityLinks = new byte[192];
                    entityData = new int[384];
                    for (int i = 0; i < entryCount; i++) {
                        entityLinks[i << 2] = (byte) i;
                        appendToList(freeEntityList, i);
                    }

                    (hueFrames = new int[4])[0] = 117441145;
                    hueFrames[1] = 50332268;
                    hueFrames[2] = 117441137;
                    hueFrames[3] = 117440515;
                    columnColors = loadIntBlock(0, 124, 44, null);
                    tablesReady = true;
                }
            }

            pushMenu(0);
            if (pendingMenu != -1) {
                pushMenu(pendingMenu);
                pendingMenu = -1;
            }
        }
    }

    private static void clearConfirmText() {
        confirmText = null;
    }

    /**
     * On the splash its scene is set up once, guarded by splashReady, and the result is always true.
     * Otherwise false means leavingMenu is set: the menu is left and the caller starts or resumes a level.
     */
    private static boolean updateMenu() {
        if (showingSplash) {
            if (!splashReady && !confirmShown) {
                originX = 0;
                originY = 4;
                splashTimer = 256;
                ballY = -172032;
                ballVelocity = 0;
                ballDropped = 0;
                timeoutTimer = 0;
                initParticles();
                hasShownIntro = true;
                shapePoints = new int[24];
                shapePointCount = 0;
                shapeAngle = 0;
                buildShapePoints(45056);
                setViewOffset(88, 110);
                buildShapePoints(32768);
                splashReady = true;
            }
            renderPending = true;

            return true;
        }
        if (leavingMenu) {
            return false;
        }

        // Moves firstVisibleItem so that selectedItem falls in [firstVisibleItem, firstVisibleItem + visibleRows). For example
        // firstVisibleItem 0, visibleRows 5 and selectedItem 7 give firstVisibleItem 3.
        while (firstVisibleItem > selectedItem) {
            firstVisibleItem--;
        }
        while (firstVisibleItem + visibleRows <= selectedItem) {
            firstVisibleItem++;
        }
        updateSelectedRowY();

        renderPending = true;

        return true;
    }

    /**
     * Trigger records are 4 shorts at 1633 + index*4: field 1 is the event type and field 3 a text
     * index. Only a type 1 event with no dialog yet shown opens the page and returns false; every
     * other case returns true.
     */
    private static boolean checkConfirmation(int command) {
        short value = dataTable[1633 + ((command << 2) + 1)];
        if (!confirmShown && value == 1) {
            confirmShown = true;
            confirmCommand = command;
            // The current scrollMode is kept in scrollModeBeforeConfirm while the page is shown.
            scrollModeBeforeConfirm = scrollMode;
            confirmText = replacePlaceholder(textTable[2], textTable[dataTable[1633 + ((command << 2) + 3)]], 1);
            setupPageView(4, (new StringBuffer("\u0016")).append(confirmText).toString(), 17, menuListTop(), 142,
                    198 - menuListTop(), 0, 0, 0, false);
            setPendingScroll(-1, false);
            confirmPage = 0;
            return false;
        }
        return true;
    }

   private static void handleCommand(int command, int step) {
      // each command is a record of four shorts: kind, argument, state, text index
      short kind = dataTable[1633 + (command << 2)];
      short value = dataTable[1633 + ((command << 2) + 1)];
      if (step == 1 && command == 11) {
         openPromoLink();
      }

      if (kind == 1 && step == 1) {
         pushMenu(value);
      }

      if (kind == 4 && step == 1) {
         // Flips the option between 0 and 1. This assumes the stored byte is one of those values.
         optionBytes[value] = (byte)(1 - optionBytes[value]);
         saveOptions();
      }

      // Unlike the other kinds, kind 5 saves for any step, so slider changes are stored as well.
      if (kind == 5) {
         saveOptions();
      }

      if (kind == 2 && step == 1 && checkConfirmation(command)) {
         if (command == 6) {
            leavingMenu = true;
         }

         if (command == 5) {
            destroyMidlet();
         }

         if (command == 8) {
            popMenu();
         }

         if (command == 9) {
            // Re-runs the last pushed command as activated before closing the dialog.
            // confirmCommand must not be 9, or this call repeats itself.
            handleCommand(confirmCommand, 1);
            confirmShown = false;
            setPendingScroll(scrollModeBeforeConfirm, false);
         }

         if (command == 10) {
            confirmShown = false;
            setPendingScroll(scrollModeBeforeConfirm, false);
         }
      }

      if (kind == 3 && step == 1 && checkConfirmation(command)) {
         switch (command) {
            case 1:
               if (countCompletedLevels(0) == 0) {
                  activeColumn = 0;
                  levelCursor = 0;
                  shownWorldScore = sumBestScores(0);
                  loadWorldSprites();
                  leavingMenu = true;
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
               leavingMenu = true;
               saveState();
               markFinished();
               break;
            case 13:
               openAchievements();
               setScreen(11, 0);
               leavingMenu = true;
               break;
            case 18:
               discardSave();
               resetUnlocks();
               popMenu();
               break;
            case 19:
               startLevel(true);
               leavingMenu = true;
         }
      }
   }

   private static void layoutMenu() {
      int entry = menuStack[menuDepth];
      short base = dataTable[entry + 1619];
      menuKind = dataTable[base + 1555];
      menuTitle = dataTable[1555 + (base + 1)];
      itemCount = 0;
      firstVisibleItem = 0;
      setPendingScroll(0, false);
      int lineHeight = fontHeight(4);
      // visibleRows is the number of visible rows. If menuListTop() returns 38 and the line height
      // is 16, (198 - 38) / 16 gives 10 rows.
      visibleRows = (198 - menuListTop()) / lineHeight;

      // keep the selected item inside the visible window
      while(firstVisibleItem > selectedItem) {
         --firstVisibleItem;
      }

      // firstVisibleItem starts at 0, so only this loop moves the window. Selection 12 with 10 visible rows
      // gives firstVisibleItem 3, which puts the selection on the last visible row.
      while(firstVisibleItem + visibleRows <= selectedItem) {
         ++firstVisibleItem;
      }

      if (menuKind == 0) {
         int firstIndex = -1;

         // A menu record at 1555 + base holds the phase, a value copied to titleTextIndex, the item
         // count, then the item ids. An id of -1 is skipped.
         for(int idx = 3; idx < dataTable[1555 + (base + 2)] + 3; ++idx) {
            short itemId;
            // State 2 hides an item, 0 makes it selectable and 1 draws it greyed. firstIndex
            // remembers the first selectable item.
            if ((itemId = dataTable[1555 + (base + idx)]) != -1 && dataTable[1633 + ((itemId << 2) + 2)] != 2) {
               menuItems[itemCount] = itemId;
               if (firstIndex == -1 && dataTable[1633 + ((itemId << 2) + 2)] == 0) {
                  firstIndex = itemCount;
               }

               ++itemCount;
            }
         }

         // A remembered selection that is not selectable moves to the first selectable item, if
         // there is one.
         if (dataTable[1633 + ((menuItems[selectedItem] << 2) + 2)] != 0 && firstIndex > -1) {
            selectedItem = firstIndex;
         }
      } else if (menuKind == 1) {
         String text = "";
         short textType = dataTable[1555 + (base + 2)];
         short textArg = dataTable[1555 + (base + 3)];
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
                  text = textArg == 0 ? textTable[33] + textTable[108] + "\n\n" + textTable[110] : "";
               }
         }

         setupPageView(4, text, 17, menuListTop(), 142, 198 - menuListTop(), 0, 0, 0, false);
         setPendingScroll(-1, false);
         ++itemCount;
      } else if (menuKind == 2) {
         int command = entry;
         int speed = 1;
         if (command == 12) {
            speed = 2;
         }

         if (command != 11) {
            startTransition(activeColumn + 1, 1, speed);
         }

         setSlidePhase(2);
         switch (command) {
            case 11:
               buildShapePoints(28672);
               achievementGroup = -1;
               achievementCursor = 0;
               textSlideTargetX = 0;
               textBoxY = 0;
               textSlideX = 0;
               showAchievementText();
               break;
            case 12:
               if (activeColumn != worldIndex) {
                  int worldScore = sumBestScores(worldIndex);
                  shownWorldScore = worldScore;
                  shownScore = worldScore;
                  levelScore = worldScore;
               } else {
                  shownScore = shownWorldScore;
                  levelScore = sumBestScores(worldIndex);
               }

               activeColumn = worldIndex;
               columnScroll = 0;
               drawY = 0;
               transitionTime = 0;
               startTransition(activeColumn + 1, 1, 2);
               worldTour = 0;
               infoPageOpen = false;
               // lastMenuCommand still holds the previously shown command here. It is overwritten only
               // after the switch.
               if (lastMenuCommand == -2) {
                  tourTimer = 0;
                  worldTour = 1;
                  activeColumn = 4;
               }

               layoutCardText();
               break;
            case 13:
               int filled;
               if ((filled = countCompletedLevels(activeColumn)) >= 10) {
                  filled = 9;
               }

               levelCursor = (byte)filled;
               levelListScroll = 0;
         }

         lastMenuCommand = command;
      }

      int command = entry;
      titleTextIndex = menuTitle;
      // Commands 11, 12 and 13 start their own transitions above, so the default transition is
      // skipped for them.
      if (command != 12 && command != 13 && command != 11) {
         startTransition(0, 1, 1);
      }

      if (command == 0 && !hasShownIntro) {
         hasShownIntro = true;
      }

      if (menuAfterLevel >= 0) {
         if (menuAfterLevel == 12) {
            pendingMenu = menuAfterLevel;
         }

         menuAfterLevel = -1;
      }

      updateSelectedRowY();
   }

   private static void pushMenu(int entry) {
      if (menuDepth >= 0) {
         // Each level's selection is kept in savedSelections so popMenu can restore it. menuStack
         // and savedSelections have five slots, which limits nesting to five levels.
         savedSelections[menuDepth] = selectedItem;
      }

      ++menuDepth;
      menuStack[menuDepth] = entry;
      selectedItem = 0;
      layoutMenu();
   }

   private static void popMenu() {
      --menuDepth;
      selectedItem = savedSelections[menuDepth];
      layoutMenu();
   }

   private static int findItemIndex(int entry, int itemId) {
      short base = dataTable[entry + 1619];

      for(int i = 0; i < dataTable[1555 + (base + 2)]; ++i) {
         if (dataTable[1555 + (base + 3 + i)] == itemId) {
            return i;
         }
      }

      return -1;
   }

   private static int maxItemWidth() {
      if (menuKind != 0) {
         return 0;
      } else {
         // measureItem reads the item at selectedItem, so selectedItem is borrowed for each item and restored
         // afterwards.
         int savedIndex = selectedItem;
         int maxWidth = 0;

         for(int i = 0; i < itemCount; ++i) {
            selectedItem = i;
            int width;
            if ((width = measureItem(4)) > maxWidth) {
               maxWidth = width;
            }
         }

         selectedItem = savedIndex;
         return maxWidth;
      }
   }

   private static int measureItem(int size) {
      int offset = menuItems[selectedItem] << 2;
      short argIndex = dataTable[1633 + (offset + 1)];
      StringBuffer buffer = new StringBuffer();
      buffer.append(textTable[dataTable[1633 + (offset + 3)]]);
      if (dataTable[offset + 1633] == 4) {
         buffer.append(" : ");
         buffer.append(optionBytes[argIndex] != 0 ? textTable[8] : textTable[9]);
      } else if (dataTable[offset + 1633] == 5) {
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
      // The midlet is closed only when the URL was opened.
      if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
         destroyMidlet();
      }

   }

   private static void updateSelectedRowY() {
      if (menuKind == 0) {
         int lineHeight = fontHeight(4);
         // selectedRowY is the y of the selected row when a list is shown. It is -1 for a text page
         // or while a dialog is open.
         selectedRowY = menuListTop() + (selectedItem - firstVisibleItem) * lineHeight;
      } else {
         selectedRowY = -1;
      }

      if (confirmShown) {
         selectedRowY = -1;
      }

   }

   private static void drawScrollArrows(boolean showUp, boolean showDown) {
      if (!showLoadingBox) {
         int arrowY = menuListTop();
         if (menuKind == 0) {
            arrowY = menuListTop();
         } else if (infoPageOpen || mode == 0) {
            arrowY = boxY;
         }

         if (showUp) {
            drawSprite(69, 88, arrowY, 33, 0);
         }

         if (showDown) {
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

      if (icon != -1) {
         return icon;
      } else {
         return -1;
      }
   }

   private static void drawSoftKeys(int leftCmd, int rightCmd) {
      if (!showLoadingBox) {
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
      if (confirmShown) {
         drawMenuBackground();
         graphics.setColor(0);
         paintLines(4, anchorX, anchorY, textScroll >> 10);
         boolean canUp = false;
         if (firstLine > 0 || textScroll > 0) {
            canUp = true;
         }

         boolean canDown = false;
         if (firstLine < scrollLineCount - 1) {
            canDown = true;
         }

         drawScrollArrows(canUp, canDown);
         drawSoftKeys(0, 1);
      } else if (showingSplash) {
         splashTimer += frameDelta;
         // Once timeoutTimer passes 8500, the screen feeds itself a key press instead of drawing
         // this frame.
         if ((timeoutTimer += frameDelta) > 8500) {
            instance.keyPressed(dataTable[19] - 50);
         } else {
            fillBackground(currentScene);
            if (ballDropped != 0) {
               // Each time splashTimer passes 256, a new particle spawns above the top edge at a
               // random x.
               if (splashTimer > 256) {
                  spawnParticle(nextRandom() % 176 - 12, -24 - originY, 1 + (nextRandom() & 7), 512, 0);
                  splashTimer = 0;
               }

               // ballY is the ball's y in 12-bit fixed point. 450560 is 110 << 12, the same y
               // used for the still frame before the fall. On reaching it, the velocity reverses
               // at half strength, so each bounce is lower.
               if ((ballY += ballVelocity * frameDelta) > 450560) {
                  ballY = 450560;
                  ballVelocity = -(ballVelocity >> 1);
               }

               // Gravity adds 4 per elapsed time unit to the velocity, whichever way the ball is
               // moving.
               ballVelocity += frameDelta << 2;
               updateParticles(frameDelta);

               for(int p = 0; p < particleCount; ++p) {
                  int pIdx = p;
                  int px = particleData[pIdx << 3];
                  int py = particleData[(pIdx << 3) + 1];
                  int centerX = 360448;
                  int camY = ballY;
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
                     int scale;
                     // distSq carries 12 fractional bits. After >> 4 its root carries 4, and << 8
                     // brings the distance back to 12 bits. It is floored at 4096, one whole unit,
                     // so the divisions below never use a near-zero length.
                     if ((scale = isqrt(distSq >> 4) << 8) < 4096) {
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
                     int qCam = ballY;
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
                     int dv = (((-(ex + (slope >> 6) * (ey >> 6)) << 6) / (4096 + (slope >> 6) * (slope >> 6) >> 6)) >> 6) * 60;
                     int adj = (slope >> 6) * (dv >> 6);
                     particleData[(q << 3) + 2] = vx - dv;
                     particleData[(q << 3) + 3] = vy - adj;
                  }
               }

               drawSprite(602, 88, 152 + (ballY >> 12), 3, 0);
               setViewOffset(88, ballY >> 12);
               drawSpinningShape(16777215, frameDelta);
               renderParticles();
               drawSprite(0, 88, ballY >> 12, 3, 0);
            } else {
               drawSprite(602, 88, 110, 3, 0);
               // Until ballDropped becomes nonzero, the shape sits at y 110. After 2500 units of
               // splashTimer, the falling and bouncing branch takes over.
               if (splashTimer > 2500) {
                  ++ballDropped;
                  splashTimer = 0;
               }
            }
         }

         drawSoftKeys(107, -1);
      } else {
         canSleep = true;
         drawMenuBackground();
         int rowStart = menuListTop();
         int hoverCmd = -1;
         boolean canUp = false;
         boolean canDown = false;
         int rightCmd;
         // The right soft key shows 4 when nested below the root menu, 7 at the root while input
         // is locked, and otherwise 6.
         if (menuDepth > 0) {
            rightCmd = 4;
         } else if (levelOpen) {
            rightCmd = 7;
         } else {
            rightCmd = 6;
         }

         switch (menuKind) {
            case 0:
               for(int i = firstVisibleItem; i < itemCount && i - firstVisibleItem < visibleRows; ++i) {
                  int base = menuItems[i] << 2;
                  short kind = dataTable[base + 1633];
                  short argIdx = dataTable[1633 + (base + 1)];
                  short state = dataTable[1633 + (base + 2)];
                  short textIdx = dataTable[1633 + (base + 3)];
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

                  if (state == 1) {
                     color = 5592405;
                  } else if (i == selectedItem) {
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
                  if ((kind == 5 || kind == 6) && i == selectedItem) {
                     if (!showLoadingBox) {
                        int rowBase = rowStart;
                        int rightArrow = 1;
                        int leftArrow = 1;
                        int textW = measureItem(4);
                        int lineH;
                        if (menuKind != 0) {
                           lineH = 0;
                        } else {
                           lineH = fontHeight(4);
                        }

                        // Centres a 21-tall frame on the line, with arrows at both ends of the
                        // measured item.
                        int arrowOff = lineH - 21 >> 1;
                        graphics.setColor(16729413);
                        if (leftArrow != 0) {
                           drawSprite(1, 88 - (textW >> 1), rowBase + arrowOff, 17, 4);
                        }

                        if (rightArrow != 0) {
                           drawSprite(1, 88 + (textW >> 1), rowBase + arrowOff, 17, 0);
                        }
                     }
                  }

                  rowStart += fontHeight(4);
               }

               if (firstVisibleItem > 0) {
                  canUp = true;
               }

               if (firstVisibleItem < itemCount - visibleRows) {
                  canDown = true;
               }

               drawScrollArrows(canUp, canDown);
               drawSoftKeys(hoverCmd, rightCmd);
               break;
            case 1:
               graphics.setColor(0);
               paintLines(4, 17, menuListTop(), textScroll >> 10);
               boolean pageCanUp = false;
               if (firstLine > 0 || textScroll > 0) {
                  pageCanUp = true;
               }

               boolean pageCanDown = false;
               if (firstLine < scrollLineCount - 1) {
                  pageCanDown = true;
               }

               drawScrollArrows(pageCanUp, pageCanDown);
               drawSoftKeys(-1, rightCmd);
               break;
            case 2:
               int entry = menuStack[menuDepth];
               leftSoftKey = -1;
               rightSoftKey = 4;
               canSleep = false;
               switch(entry) {
                  case 11:
                     if (achievementGroup != -1) {
                        leftSoftKey = 42;
                     }

                     drawAchievements();
                     break;
                  case 12:
                     leftSoftKey = 3;
                     updateCards();
                     break;
                  case 13:
                     leftSoftKey = 3;
                     drawList();
               }

               drawSoftKeys(leftSoftKey, rightSoftKey);
         }

      }
   }

   private static boolean isDragRunning() {
      boolean over = false;
      // True while a timed drag started by startDrag is still running.
      if (dragStartTime + dragDuration > smoothedTime) {
         over = true;
      }

      return over;
   }

   private static void startDrag(int duration, int distance) {
      scrollBase = textScroll;
      dragStartTime = smoothedTime;
      dragDistance = distance;
      dragDuration = duration;
      // Starting a timed drag drops any remaining glide speed.
      glideSpeed = 0;
   }

   private static void addGlideSpeed(int delta) {
      glideSpeed += delta;
      // A speed change clears dragDistance, so the hold branch in updateScroll does not jump.
      dragDistance = 0;
   }

   private static void clampScroll() {
      if (textScroll < 0) {
         textScroll = 0;
      } else if (textScroll > lineOffsets[scrollLineCount - 1] << 10) {
         textScroll = lineOffsets[scrollLineCount - 1] << 10;
      }

   }

   private static void updateScroll() {
      if (currentText != null) {
         int dist;
         int sideDiff;
         if (dragStartTime + dragDuration > smoothedTime && dragDuration != 0) {
            // eased movement over the drag duration
            int rawDiff = smoothedTime - dragStartTime;
            if ((sideDiff = rawDiff - (dragDuration >> 1)) < 0) {
               dist = -sideDiff;
            } else {
               dist = sideDiff;
            }

            int bounce;
            // With dragDuration as the duration, offset follows a quadratic ease-in-out from 0 to
            // dragDuration. For dragDuration 200: rawDiff 0 gives offset 0, 50 gives 25, 100 gives 100
            // and 200 gives 200, so textScroll ends exactly at scrollBase + dragDistance.
            int bounced = (bounce = (dragDuration >> 1) - dist) * bounce / (dragDuration >> 1);
            int rest = (dragDuration >> 1) - bounced;
            if (sideDiff < 0) {
               rest = -rest;
            }

            int offset = rest + (dragDuration >> 1);
            // Multiplying before dividing keeps precision, so offset * dragDistance must stay within
            // int range.
            textScroll = scrollBase + offset * dragDistance / dragDuration;
         } else {
            if (glideSpeed != 0) {
               // apply and decay the scroll speed in 10 ms steps
               for(glideTime += frameDelta; glideTime > 10; glideTime -= 10) {
                  // scrollBase follows textScroll during the glide, so a later hold or drag starts
                  // from where the glide stopped.
                  textScroll += glideSpeed;
                  scrollBase = textScroll;
                  // Each 10-unit step keeps 920/1024 of the speed, so 100 becomes 89. Speeds
                  // between -10 and 10 snap to zero so the glide ends.
                  if ((glideSpeed = glideSpeed * 920 >> 10) > -10 && glideSpeed < 10) {
                     glideSpeed = 0;
                  }

                  clampScroll();
               }
            } else {
               // With no glide speed, the view holds at scrollBase plus dragDistance.
               textScroll = scrollBase + dragDistance;
            }

            clampScroll();

            for(int i = 0; i < scrollLineCount; ++i) {
               // textScroll carries 10 fractional bits, so it is shifted down before it is
               // compared with each line's pixel offset. The test reads lineOffsets[i + 1], so the
               // entry after the last line must be filled. If no line matches, firstLine keeps
               // its old value.
               if (lineOffsets[i] <= textScroll >> 10 && lineOffsets[i + 1] > textScroll >> 10) {
                  firstLine = i;
                  break;
               }
            }
         }

      }
   }

   private static void setPendingScroll(int value, boolean setBase) {
      if (setBase) {
         // savedScrollMode changes only when setBase is true. scrollMode always changes.
         savedScrollMode = value;
      }

      scrollMode = value;
   }

    // Breaks the text into positioned text runs, inline images and line offsets.
    // Control codes are written as a code char followed by decimal digits and ':'.
    private static void layoutText(int tag, int fontId, String text, int maxWidth, int maxHeight, boolean remember, boolean centered) {
        // Resets the scroll line, line count, key state and scroll position, so a new layout
        // always opens at its first line.
        firstLine = 0;
        textLineCount = 0;
        clearKeyState();
        textScroll = 0;
        startDrag(0, 0);
        int lastYield = (int) System.currentTimeMillis();
        // Cleared while the arrays are rebuilt, so paintLines draws nothing if flushFrame repaints
        // mid-layout. Set again only once layout ends.
        laidOut = false;

        if (remember) {
            savedTag = tag;
            savedFontId = fontId;
            savedMaxWidth = maxWidth;
            savedMaxHeight = maxHeight;
            savedText = text;
            savedCentered = centered;
        }

        layoutTag = tag;
        currentText = null;
        currentText = text;
        pageHeight = maxHeight;
        textRunsLength = 0;
        scrollLineCount = 0;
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
            // The condition reduces to !levelOpen || !playingLevel. While it holds, a frame is
            // flushed at least every 250 ms of layout work.
            if ((!levelOpen || !playingLevel && levelOpen) && (int) (System.currentTimeMillis() - lastYield) > 250) {
                showLoadingBox = true;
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
                    int size = imageSizeForCode(code);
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
                        int next = pos == length ? -1 : text.charAt(pos);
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
        textHeight = lineY;
        textRunsLength = runCount;
        glyphCount = glyphIndex;
        textLineCount = lineCount;
        // Find the first line of the last full page.
        while (lineCount > 1) {
            lineCount--;
            // Example: offsets 0,12,24,36,48 with maxHeight 30 stop at lineCount 3. The view
            // starting at line index 2 (offset 24) is the last scroll position.
            if (lineOffsets[textLineCount - 1] - lineOffsets[lineCount - 1] > maxHeight) {
                lineCount++;
                break;
            }
        }

        scrollLineCount = lineCount;
        laidOut = true;
        showLoadingBox = false;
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
        while (index < textRunsLength) {
            if (textRuns[index] >= 0) {
                int runY = textRuns[index + 3] - scrollY;
                if (runY > -textRuns[index + 5] && runY <= pageHeight) {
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
            if (glyphY >= -glyphRuns[i + 3] && glyphY < pageHeight) {
                int drawX = x + glyphRuns[i + 1];
                int drawY = glyphY + y;
                int imageCode = glyphRuns[i];
                if (imageCode >= 10 && imageCode <= 12) {
                    drawSprite(imageCode + 609 - 10, drawX, drawY, 20, 0);
                } else if (imageCode >= 15 && imageCode <= 29) {
                    drawSprite(imageCode + 48 - 15, drawX, drawY, 20, 0);
                } else if (imageCode == 30) {
                    drawSprite(71 + activeColumn, drawX, drawY, 20, 0);
                } else if (imageCode >= 40 && imageCode <= 41) {
                    drawSprite(128 + (imageCode - 40), drawX, drawY, 20, 0);
                } else if (imageCode >= 100 && imageCode <= 113) {
                    // animTime advances once for each animated image drawn.
                    animTime += frameDelta;
                    if (imageCode == 100) {
                        imageCode++;
                        int firstCode = imageCode;
                        int step = animTime >> 10;
                        byte entryCount = levelData[levelOffsets[worldIndex * 10 + levelIndex]];
                        int nonEmpty = 0;
                        // Entry 0 is the weight of no tile, so only entries 1 on count as tiles.
                        for (int k = 1; k < entryCount; k++) {
                            if ((levelData[k + 1 + levelOffsets[worldIndex * 10 + levelIndex]] & 0xff) > 0)
                                nonEmpty++;
                        }
                        // Cycles through codes 101 up to 100 + nonEmpty, one step every 1024
                        // units of animTime. For example, nonEmpty 4 gives 101, 102, 103, 104.
                        imageCode = firstCode + step % nonEmpty;
                    }
                    // Each code has 4 frames, picked by bits 8-9 of smoothedTime.
                    drawSprite(76 + (imageCode - 100 - 1 << 2) + (smoothedTime >> 8 & 3), drawX, drawY, 20, 0);
                } else if (imageCode == 120) {
                    // Blinks on bit 9 of animTime: shown for 512 units, hidden for 512.
                    if (((animTime += frameDelta) >> 9 & 1) == 0)
                        drawText(3, textTable[174], drawX, drawY, 20);
                } else if (imageCode == 121 && !infoPageOpen) {
                    // Count the shown value up towards the target.
                    int target = levelScore;
                    int current = shownScore;
                    // Moves 1/256 of the gap per unit of frameDelta, always at least 1. For
                    // example, gap 1000 with frameDelta 64 moves 250. The result never passes the
                    // target.
                    int step = (target - current) * frameDelta >> 8;
                    if (step <= 1)
                        step = 1;
                    int next = current + step;
                    if (next > target)
                        next = target;
                    shownScore = next;
                    String scoreText = insertSeparators(String.valueOf(shownScore), textTable[34]);
                    graphics.setColor(10027008);
                    drawText(3, scoreText, drawX, drawY, 20);
                    // While still counting, each frame has a 1-in-2 chance of spawning a burst.
                    if (shownScore != levelScore && (nextRandom() & 1) == 0) {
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
        int innerHeight = height - (padY << 1);
        int innerWidth = width - (padX << 1);
        // Leaves 2 pixels of width spare. pageHeight becomes innerHeight.
        layoutText(-1, fontId, text, innerWidth - 2, innerHeight, remember, true);
        if ((linesPerPage = innerHeight / fontHeight(fontId)) < 1)
            linesPerPage = 1;
        pageCount = 1;
        // Counts pages in pageCount. firstLine serves as the current page's first line here and is
        // reset to 0 below.
        for (int j = 1; j < textLineCount; j++) {
            if (lineOffsets[j] - lineOffsets[firstLine] >= pageHeight) {
                firstLine = j - 1;
                pageCount++;
            }
        }

        maxFirstLine = scrollLineCount - 1;
        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        anchorX = boxX;
        anchorY = boxY;
        int contentHeight = textHeight;
        if (contentHeight < boxHeight)
            anchorY += boxHeight - contentHeight >> 1;
        if (alignFlags != 0) {
            // The box shrinks vertically only when all text fits one page. Flags 4 and 8 together
            // center it, 4 alone moves it to the bottom, 8 alone keeps it at the top.
            if (pageCount == 1) {
                int spareHeight = height - (padY << 1) - contentHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((alignFlags & 4) != 0) {
                    boxY = anchorY = boxY + boxHeight - contentHeight;
                    boxHeight = contentHeight;
                } else if ((alignFlags & 8) != 0) {
                    anchorY = boxY;
                    boxHeight = contentHeight;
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
        boxFont = fontId;
        firstLine = 0;
        if (remember) {
            savedBoxX = boxX;
            savedBoxY = boxY;
            savedBoxWidth = boxWidth;
            savedBoxHeight = boxHeight;
            savedAnchorX = anchorX;
            savedAnchorY = anchorY;
        }
    }

    // Scrolls the page view by one line for key 4 (back) or key 2 (forward).
    private static boolean scrollByKey(int direction) {
        // The scroll position is kept as lineOffsets scaled by 1024. On key 4, a position between
        // lines first snaps back to the current line.
        if (direction == 4 && (textScroll & 0x3ff) != 0 && !isDragRunning()) {
            startDrag(250, -(textScroll - (lineOffsets[firstLine] << 10)));
            return true;
        }
        if (direction == 2) {
            // Returns false at either end, with the line index clamped to 0..maxFirstLine.
            if (++firstLine > maxFirstLine) {
                firstLine = maxFirstLine;
                return false;
            }
        } else if (direction == 4 && --firstLine < 0) {
            firstLine = 0;
            return false;
        }
        startDrag(250, (lineOffsets[firstLine] << 10) - textScroll);
        return true;
    }

    // Moves the box so that its anchor lands on the given point.
    private static void setTextPosition(int x, int y) {
        // The box moves by the same amount as the anchor, so their offset stays the same.
        int dx = x - anchorX;
        int dy = y - anchorY;
        anchorX = x;
        anchorY = y;
        boxX += dx;
        boxY += dy;
    }

    // Returns the position of the char in the given font's character list, or 0.
    private static int indexOfChar(int fontId, char c) {
        // The list for font fontId lies between the bounds stored at 47 + fontId - 3 and 47 + fontId - 2,
        // starting at index 51. fontId must be at least 3.
        for (int j = 0; j < dataTable[47 + (fontId + 1 - 3)] - dataTable[47 + (fontId - 3)]; j++)
            if (dataTable[51 + (dataTable[47 + (fontId - 3)] + j)] == c)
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
    private static String insertSeparators(String number, String groupSeparator) {
        StringBuffer stringbuffer = new StringBuffer();
        int digitCount = number.length();
        // The leading group holds length % 3 digits. For example, "1234567" gives 1, then 234,
        // then 567 with the separator between each. "123456" gives no empty leading group.
        int j = digitCount % 3;
        stringbuffer.append(number.substring(0, j));
        for (; j < digitCount; j += 3) {
            if (j > 0)
                stringbuffer.append(groupSeparator);
            stringbuffer.append(number.substring(j, j + 3));
        }

        return stringbuffer.toString();
    }

    // Maps a level's goal to the frame of its goal icon; -1 when there is none.
    private static int goalIcon(int goal, int level) {
        // Rows of levelTable are 16 ints wide, and column 1 is read. The value 999 counts as 0.
        int color = levelTable[(level << 4) + 1];
        if (color == 999)
            color = 0;
        switch (goal) {
            case 0:
                return color + 47;

            case 2:
                return 60;

            case 5:
                return -1;

            default:
                return -1;
        }
    }

    private static void initLevel() {
        dataTable[1707] = 2;
        if (!levelDataLoaded) {
            // the level blocks (weight tables and starting cells) of all 5 worlds x 10 levels are packed into one buffer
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
                            resourceTable[52 + ((index + 55) * 3 + 2)], null), 0, levelData, offset, block.length);
                    levelOffsets[index] = offset;
                    levelLengths[index] = block.length;
                    offset += block.length;
                    index++;
                }
            }
            levelDataLoaded = true;
        }
        loadTextTable(3);
        loadSpriteGroup(8);
        if ((loadedFlags & 0x20) == 0) {
            loadedFlags |= 0x20;
        }
        hasShownIntro = false;
        loadSpriteGroup(9 + activeColumn);
        // Each theme has 9 frames, starting at 641.
        frameSprite = 641 + activeColumn * 9;
        initDialogs();
        initParticles();
        activeSprites = new int[64];
        activeSpriteCount = 0;
        slideDuration = 300;
        slideTime = 0;
        if (!boardTablesLoaded) {
            candidateMoves = new int[12];
            directionTable = loadBlock(0, 0, 28, null);
            short[] offsets = new short[12];
            byte[] raw = loadBlock(0, 28, 24, null);
            // big-endian 16-bit values
            for (int pos = 0; pos < 24; pos += 2) {
                offsets[pos >> 1] = (short) (((raw[pos] & 0xff) << 8) + (raw[pos + 1] & 0xff));
            }
            neighborDeltas = offsets;
            loadIntBlock(0, 52, 56, null);
            barPalette = loadIntBlock(0, 108, 16, null);
            boardTablesLoaded = true;
        }
        // isqrt(432) is 20, so columnWidth is 20; adding 16 before >> 8 leaves it unchanged.
        columnWidth = (isqrt(432) << 8) + 16 >> 8;
        // With columnWidth 20: 88 - 70 - 2 = 16.
        originX = 88 - (columnWidth * 7 >> 1) - (24 - columnWidth >> 1);
        originY = 9;
        originY = 9 + 2;
        // 16 rows of 12 pixels make 192.
        int boardBottom = spriteHeight(frameSprite + 4) + 192;
        int slack;
        // Free space below the 220-pixel height pushes the board down.
        if ((slack = 220 - (originY + boardBottom)) > 0) {
            originY += slack;
        }
        int total = boardBottom + spriteHeight(frameSprite + 2) - 12;
        // When board and frame fit in 220, the board is centred vertically instead. It never
        // starts above 16.
        if (220 >= total) {
            originY = spriteHeight(frameSprite + 2) - 12 + (220 - total >> 1);
        }
        if (originY < 16) {
            originY = 16;
        }
        // With columnWidth 20: 160 + 4 - 12 = 152.
        panelLength = (columnWidth << 3) + (24 - columnWidth) - 12;
        labelOffset = -6 - (columnWidth >> 1);
        // labelOffset is -6 - 10 = -16, so with originX 16 frameWidth is the full 176.
        frameWidth = 176 - (originX + labelOffset << 1);
        frameHeight = 190;
        pendingMarks = new byte[32];
        floatingTexts = new int[32];
        floatingTextCount = 0;
        attemptCount = 0;
        streakStartLevel = levelIndex;
        // Only the very first entry into world 0 level 1 plays level 0 as attempt 1; firstRun is
        // cleared right after.
        if (worldIndex == 0 && firstRun && levelIndex == 1) {
            streakStartLevel = 0;
            attemptCount = 1;
        }
        firstRun = false;
        startLevel(false);
        hasPendingMove = true;
        introTime = 0;
        levelFinished = false;
        fullRedraw = true;
    }

    private static void releaseLevel() {
        releaseAllEntities();
        saveState();
        floatingTexts = null;
        pendingMarks = null;
        freeDialogs();
        activeSprites = null;
        particleData = null;
        dataTable[1707] = 0;
    }

    private static void markFinished() {
        if (countCompletedLevels(0) > 0) {
            menuAfterLevel = 12;
        }
        levelFinished = true;
    }

    private static void resetUnlocks() {
        levelIndex = 0;
        worldIndex = 0;
        currentSlot = 0;
        for (int world = 0; world < 5; world++) {
            unlockedLevels[world] = 0;
        }
        currentSlot |= 5;
        unlockedLevels[0] = 1;
        unlockedLevels[1] = 1;
        unlockedLevels[2] = 1;
        unlockedLevels[3] = 1;
        unlockedLevels[4] = 1;
    }

    // Picks an index from the current level's weight table; -1 when all weights are zero.
    private static int pickWeighted(int start) {
        // roll is 0..127. The first index whose running unsigned sum exceeds roll wins: weights
        // 32, 96 give 0 for rolls 0-31 and 1 for 32-127. If the weights total less than 128, a
        // high roll yields count, one past the last index.
        int roll = nextRandom() & 0x7f;
        int sum = 0;
        int symbol = 0;
        // The table at offset start in the level's block is a count byte followed by that many
        // weights.
        byte count = levelData[start + levelOffsets[worldIndex * 10 + levelIndex]];
        for (int n = 0; n < count; n++) {
            sum += levelData[start + n + 1 + levelOffsets[worldIndex * 10 + levelIndex]] & 0xff;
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
        // levelTable holds 16 ints per level at (world * 10 + level) << 4. Field 8 selects random
        // tiles 1..13 (0) or the weight table (2).
        switch (levelTable[8 + (worldIndex * 10 + levelIndex << 4)]) {
            case 0:
                return nextRandom() % 13 + 1;
            case 2:
                {
                    int tile;
                    // Index 0, the -1 of an all-zero table and the one-past-the-end index all
                    // yield no tile.
                    if ((tile = pickWeighted(0)) != 0 && tile < levelData[levelOffsets[worldIndex * 10 + levelIndex]]) {
                        // With field 11 at 1, only types already on the board, as counted by
                        // layoutCells, may spawn.
                        if (levelTable[11 + (worldIndex * 10 + levelIndex << 4)] == 1 && typeCounts[tile] == 0) {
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
            piecesSpawned++;
        }
    }

    private static void tickSpawns() {
        stepCount++;
        // Bit 8 of field 5 spawns a piece on every call.
        if ((levelTable[5 + (worldIndex * 10 + levelIndex << 4)] & 8) != 0) {
            spawnPiece(0);
        }
        // Bit 1 spawns on every field-6th tick: with field 6 at 4, on ticks 3, 7, 11. Field 6 must
        // not be zero.
        if ((levelTable[5 + (worldIndex * 10 + levelIndex << 4)] & 1) != 0
                && stepCount % levelTable[6 + (worldIndex * 10 + levelIndex << 4)] == levelTable[6 + (worldIndex * 10 + levelIndex << 4)] - 1) {
            spawnPiece(0);
        }
        if (pendingBonus != 0) {
            int column = bonusX;
            int row = bonusY;
            // Codes 3, 4 and 5 place tiles 27, 28 and 29, whose low four bits are types 11, 12 and
            // 13. Any other code is passed as the bonus of a picked tile.
            switch (pendingBonus) {
                case 3:
                    dropPiece(column, row, 27, 0, true);
                    break;
                case 4:
                    dropPiece(column, row, 28, 0, true);
                    break;
                case 5:
                    dropPiece(column, row, 29, 0, true);
                    break;
                default:
                    {
                        int tile;
                        // Tile 10 is never placed here; pickTile is asked again until it gives
                        // another value or -1.
                        for (tile = pickTile(); tile == 10; tile = pickTile()) {}
                        if (tile >= 0) {
                            dropPiece(column, row, tile, pendingBonus, true);
                            break;
                        }
                        cellGrid[(row << 2) + column] = 0;
                        break;
                    }
            }
            pendingBonus = 0;
            nextBonus = 0;
            // A new symbol normally comes every 10 calls. Restarting at 6 brings the next one
            // three calls later.
            bonusRollTicks = 6;
        }
        if (++bonusRollTicks > 9) {
            chooseBonus();
        }
    }

    // Rolls the next bonus symbol: every tenth tick, and at once after a clear of several groups.
    private static void chooseBonus() {
        // +1 turns the -1 of an all-zero table into 0.
        nextBonus = pickWeighted(bonusTableOffset) + 1;
        bonusRollTicks = 0;
    }

    private static void applyAutoSpawn() {
        movesUsed++;
        if ((levelTable[5 + (worldIndex * 10 + levelIndex << 4)] & 2) != 0) {
            // Bit 2 of field 5 spawns field-7 pieces per call.
            for (int n = 0; n < levelTable[7 + (worldIndex * 10 + levelIndex << 4)]; n++) {
                spawnPiece(0);
            }
        }
    }

    private static boolean recordResult() {
        int levelNumber = worldIndex * 10 + levelIndex;
        byte unlocked = unlockedLevels[worldIndex];
        // collect pending score events (type 7)
        for (int s = 0; s < floatingTextCount; s++) {
            int eData;
            // Each event takes 4 ints. The fourth holds the type in its high 16 bits and the
            // amount in its low 16.
            int type = (eData = floatingTexts[(s << 2) + 3]) >> 16;
            int amount = eData & 0xffff;
            if (type == 7) {
                removeFloatingText(s);
                addScore(amount);
                // Steps back so the same slot is checked again after removal.
                s--;
            }
        }
        shownScore = levelScore;
        // Once a new best is recorded, later calls return true without updating anything.
        if (newBestRecorded) {
            return true;
        }
        boolean result = false;
        newBestRecorded = false;
        if (levelIndex + 1 >= unlocked) {
            unlockedLevels[worldIndex] = (byte) (unlocked + 1);
        }
        // bestScores uses the global index world * 10 + level.
        if (shownScore > bestScores[levelNumber]) {
            bestScores[levelNumber] = shownScore;
            newBestRecorded = true;
            result = true;
        }
        saveState();
        return result;
    }

    private static void addScore(int amount) {
        scoreChanged = true;
        levelScore += amount;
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

    private static void clearCellMarks() {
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
                    int type = cellGrid[id] & 0xf;
                    typeCounts[type]++;
                    spriteAttrs[id << 3] = cellX(column, row);
                    // Row 3 stores 36 << 3 = 288.
                    spriteAttrs[(id << 3) + 1] = (short) (row * 12 << 3);
                }
            }
        }
    }

    private static int tryFall(int mX, int mY, int dX, int dY, int cellValue) {
        // Bonus value 7 in bits 5-7 marks a reserved cell (224 from dropPiece), which never moves.
        if ((cellValue >> 5 & 7) == 7) return 0;

        int nX = mX + dX;
        int nY = mY + dY;

        if ((nX >= 0) && (nX < 4)) {
            if ((nY & 1) == 1 && nX == 3) return 0;
            if (nY >= 0 && nY < 16) {
                int targetId = (nY << 2) + nX;
                int targetValue = cellGrid[targetId];
                // A diagonal move is refused when the target and the cell two rows below the
                // source share a non-zero mark, meaning one move of this pass already joined them.
                // mY < 14 keeps that cell on the board.
                if ((dY != 2) && (mY < 14)) {
                    int underId = (mY + 2 << 2) + mX;
                    byte markNow = cellMarks[targetId];
                    byte markUnder = cellMarks[underId];
                    if (markNow != 0 && markNow == markUnder) return 0;
                }
                if (targetValue == 0) {
                    int sourceId = (mY << 2) + mX;
                    cellGrid[targetId] = cellValue;
                    cellGrid[sourceId] = 0;
                    spriteAttrs[targetId << 3] = spriteAttrs[sourceId << 3];
                    spriteAttrs[(targetId << 3) + 1] = spriteAttrs[(sourceId << 3) + 1];
                    short val;
                    // The moved sprite keeps its drawn position and slides into its new cell. Its
                    // index 2 is capped at -384 and index 3 restarts at 0.
                    if ((val = spriteAttrs[(sourceId << 3) + 2]) > -384) val = -384;
                    spriteAttrs[(targetId << 3) + 2] = val;
                    spriteAttrs[(targetId << 3) + 3] = 0;
                    // Clears bit 4 on every move; the type in bits 0-3 and the bonus in bits 5-7
                    // are kept.
                    cellGrid[targetId] &= 0xef;
                    cellMarks[targetId] = nextMark;
                    cellMarks[sourceId] = nextMark;
                    nextMark++;
                    return 1;
                }
                return 0;
            }
            return 0;
        }
        return 0;
    }

    private static void eraseCell(int column, int row) {
        if ((column < 0) || (row < 0)) return;
        if (column == 3 && (row & 1) == 1) return;
        if ((column >= 4) || (row >= 16)) return;

        // +12 centres the effect on the cell.
        int x = cellX(column, row) + originX + 12;
        int y = row * 12 + originY + 12;
        int id = (row << 2) + column;

        spawnSpark(x, y, 512, column << 16 | row);
        spawnBurst(2, x, y, 2);

        searchStep = 0;
        int cellValue;
        int type = (cellValue = cellGrid[id]) & 0xf;
        int bonus;
        if ((bonus = cellValue >> 5 & 7) == 1 || bonus == 2) {
            bonusTileCount--;
        }

        // With field 0 at 0, only cells of the type in field 1 count as cleared, 999 meaning any
        // type. Otherwise every erased cell counts.
        if (levelTable[worldIndex * 10 + levelIndex << 4] == 0) {
            if (levelTable[1 + (worldIndex * 10 + levelIndex << 4)] == 999 || levelTable[1 + (worldIndex * 10 + levelIndex << 4)] == type) {
                targetCellsCleared++;
            }
        } else {
            targetCellsCleared++;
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
            // 224 is bonus 7 with type 0, so tryFall leaves the landing cell alone and layoutCells
            // counts it as empty.
            cellGrid[(row << 2) + column] = 224;
        }
        searchStep = 0;
        if (bonus != 0) {
            // The bonus goes into bits 5-7 of the tile value, the same layout as cells.
            spawnFallingPiece(column, row, tile | bonus << 5);
            return;
        }
        spawnFallingPiece(column, row, tile);
    }

    private static int cellOffsetPacked(int column, int row) {
        int offX = (row & 1) * columnWidth;
        int imgX = (columnWidth << 1) * column;

        // x goes in the high 16 bits and y in the low: columnWidth 20, column 1, row 1 gives (60 <<
        // 16) | 12.
        return (offX + imgX << 16) | (row * 12);
    }

    private static short cellX(int column, int row) {
        int offX = (row & 1) * columnWidth;
        int imgX = (columnWidth << 1) * column;
        return (short) (offX + imgX);
    }

    private static int applyGravity() {
        int movedCount = 0;
        clearCellMarks();
        nextMark = 1;
        // Scans upwards from row 14, since row 15 has nothing below it. Even rows run right to
        // left and odd rows left to right. Marks restart at 1 on each pass, so moves from an
        // earlier pass never block this one.
        for (int row = 14; row >= 0; row--) {
            for (int xm = 0; xm < 4; xm++) {
                if ((row & 1) == 1 && xm == 3) continue;
                int shift = -(row & 1);
                int column = xm;
                if (shift == 0) {
                    column = 3 - xm;
                }
                int cellValue = cellGrid[(row << 2) + column];
                int type = cellValue & 0xf;
                if (type == 0) continue;
                int result = tryFall(column, row, 0, 2, cellValue);
                movedCount += result;
                // Odd rows sit half a cell to the right. The diagonal targets are therefore
                // columns c and c+1 below an odd row, and c-1 and c below an even row. Pieces in
                // the left half try the right-hand diagonal first and pieces in the right half the
                // left-hand one, so both lean towards the middle.
                if (column < 2) {
                    if (result == 0) {
                        result = tryFall(column, row, -shift, 1, cellValue);
                        movedCount += result;
                    }
                    if (result == 0) {
                        movedCount += tryFall(column, row, -1 - shift, 1, cellValue);
                    }
                } else {
                    if (result == 0) {
                        result = tryFall(column, row, -1 - shift, 1, cellValue);
                        movedCount += result;
                    }
                    if (result == 0) {
                        movedCount += tryFall(column, row, -shift, 1, cellValue);
                    }
                }
            }
        }
        return movedCount;
    }

    private static void drawCells(int elapsed) {
        int correctY = 0;
        int id = 0;
        for (int row = 0; row < 16; row++) {
            int correctX = (row & 1) * columnWidth;
            for (int x = 0; x < 4; x++) {
                if ((row & 1) == 1 && x == 3) {
                    // The skipped slot still takes an id, keeping id = row * 4 + column.
                    id++;
                    continue;
                }
                int cellValue = cellGrid[id];
                int type = cellValue & 15;
                int bonus = cellValue >> 5 & 7;
                int shadeIndex = spriteAttrs[(id << 3) + 6];
                short fromX = spriteAttrs[id << 3];
                int fromY = spriteAttrs[(id << 3) + 1] >> 3;
                if (type != 0) {
                    int bounceVelocity = spriteAttrs[(id << 3) + 2];
                    int bounceOffset = spriteAttrs[(id << 3) + 3];
                    // Offsets are 16.16 fixed point, distance * slideTime / slideDuration, so
                    // slideDuration must not be zero. Because the division truncates first, 40
                    // pixels at 150 of 300 gives 19.
                    int diffX = correctX - fromX << 16;
                    int diffY = correctY - fromY << 16;
                    // slide from the stored position towards the cell's place
                    int stepX = diffX / slideDuration;
                    int oX = stepX * slideTime;
                    int stepY = diffY / slideDuration;
                    int oY = stepY * slideTime + (bounceOffset << 8);
                    int offX = oX >> 16;
                    int offY = oY >> 16;
                    // Moving cells and types 11 and above restart the shade amount at frameDelta
                    // << 5.
                    if (offX != 0 || offY != 0 || type >= 11) {
                        spriteAttrs[(id << 3) + 7] = (short) (frameDelta << 5);
                    }
                    short sh = spriteAttrs[(id << 3) + 7];
                    int shLeft;
                    // The shade amount shrinks by elapsed/512 of itself per draw (elapsed 256
                    // halves it). It advances the shade only while above 32.
                    if ((shLeft = sh - (sh * elapsed >> 9)) > 32) {
                        shadeIndex += shLeft;
                    }
                    spriteAttrs[(id << 3) + 6] = (short) shadeIndex;
                    spriteAttrs[(id << 3) + 7] = (short) shLeft;
                    int shiftedX = spriteAttrs[(id << 3) + 4] >> 8;
                    int shiftedY = spriteAttrs[(id << 3) + 5] >> 8;
                    // Frame is 76 + 4 * (type - 1) plus one of four shades from bits 13-14 of
                    // shadeIndex.
                    drawSprite(76 + (type - 1 << 2) + (shadeIndex >> 13 & 3), fromX + offX + originX + shiftedX, fromY + offY + originY + shiftedY, 20, 0);
                    if (bonus != 0) {
                        drawSprite(bonus + 615 - 1, fromX + offX + originX + shiftedX + 12, fromY + offY + originY + shiftedY + 12, 3, 0);
                    }
                    if (elapsed != 0) {
                        bounceVelocity += elapsed * 24 >> 3;
                        // Once index 3 reaches -64 or above, it is set to 0 and index 2 reverses
                        // at half size.
                        if ((bounceOffset += bounceVelocity * elapsed * 24 >> 9) >= -64) {
                            bounceOffset = 0;
                            bounceVelocity = -(bounceVelocity >> 1);
                        }
                    }
                    spriteAttrs[(id << 3) + 2] = (short) bounceVelocity;
                    spriteAttrs[(id << 3) + 3] = (short) bounceOffset;
                } else {
                    spriteAttrs[(id << 3) + 2] = 0;
                    spriteAttrs[(id << 3) + 3] = 0;
                }
                id++;
                correctX += columnWidth << 1;
            }
            correctY += 12;
        }
    }

    private static void clearGroup() {
        clearCellMarks();
        groupSize = 0;
    }

   // Removes the current group, scores it and returns its centre packed as x << 16 | y.
   private static int scoreGroup() {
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
         int alreadyRemoved = 0;

         // A cell already in removedCells is not scored, counted or given a particle again.
         // removedCount is not reset in this method.
         for(int k = 0; k < removedCount; ++k) {
            if (removedCells[k] == (short)index) {
               alreadyRemoved = 1;
               break;
            }
         }

         if (alreadyRemoved == 0) {
            removedCells[removedCount++] = (short)index;
            // Bonus 1 adds 2 and bonus 2 adds 4 to the multiplier, and each such cell lowers
            // bonusTileCount.
            int bonus = cell >> 5 & 7;
            switch(bonus) {
            case 1:
            case 2:
               multiplier += bonus << 1;
               --bonusTileCount;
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
               targetCellsCleared += groupLen;
            }
         } else {
            targetCellsCleared += groupLen;
         }

         ++groupsCleared;
         cellsCleared += groupLen;
         if (multiplier == 0) {
            multiplier = 1;
         }

         // Every cell beyond the minimum length doubles the score.
         int extra = groupLen - levelTable[9 + (worldIndex * 10 + levelIndex << 4)];
         if (extra < 0) {
            extra = 0;
         }

         groupScored = true;
         // In modes 0 and 3, a group whose last normal colour misses the target colour scores
         // nothing.
         if ((levelTable[worldIndex * 10 + levelIndex << 4] == 0 || levelTable[worldIndex * 10 + levelIndex << 4] == 3) && levelTable[1 + (worldIndex * 10 + levelIndex << 4)] != 999 && levelTable[1 + (worldIndex * 10 + levelIndex << 4)] != lastColor) {
            groupScored = false;
         }

         int score = 0;
         if (groupScored) {
            // For example, minimum 3, a group of 5 and no bonus cells give (300 << 2) * 1 = 1200.
            score = (levelTable[9 + (worldIndex * 10 + levelIndex << 4)] * 100 << extra) * multiplier;
            addFloatingText(sumX, sumY, 7, score);
         }

         // Only the first qualifying group plants a bonus, because pendingBonus then stays non-zero.
         // The centre cell gets all three bonus bits (224).
         if (hasSpecial == 0 && groupLen >= levelTable[12 + (worldIndex * 10 + levelIndex << 4)]) {
            if (nextBonus != 0 && pendingBonus == 0) {
               pendingBonus = nextBonus;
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
            resultType = 0;
            switch (worldIndex) {
            case 0:
               if (levelIndex != 0) {
                  if (achievementFlags[2] == 0 && groupLen == 5) {
                     achievementPending = 2;
                     break;
                  }
                  if (achievementFlags[1] == 0 && levelTime < 40000 && cellsCleared >= 50) {
                     achievementPending = 1;
                  }
               }
               break;
            case 1: {
               int special = 0;
               if (combo != 0 || hasSpecial != 0) {
                  special = 1;
               }

               if (achievementFlags[7] == 0 && shownScore > 30000) {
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
                     longComboCount++;
                  }

                  if (longComboCount >= 5) {
                     achievementPending = 15;
                     break;
                  }
               }
               if (achievementFlags[16] == 0 && levelTime < 60000 && levelScore >= 20000) {
                  achievementPending = 16;
                  break;
               }
               if (achievementFlags[18] == 0 && bonusTileCount >= 10) {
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

   // Collects the cells of one colour in straight lines through the start cell into groupCells; direction bits 1, 2 and 4 select the three hex axes.
   private static void collectLines(int col, int row, int color, int directions, boolean checkLocked) {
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

      // Once a branch passes a swapped cell or a cell already removed, locked cells further along
      // that branch may join.
      if (swappedCellA == index || swappedCellB == index) {
         checkLocked = false;
      }

      for(int n = 0; n < removedCount; ++n) {
         if (removedCells[n] == (short)index) {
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
            collectLines(next >> 16, next & '\uffff', color, 1, checkLocked);
         }

         next = findNeighbor(col, row, 0, -2, color, checkLocked);
         if (next != -1) {
            collectLines(next >> 16, next & '\uffff', color, 1, checkLocked);
         }
      }

      if ((directions & 2) != 0) {
         // On an even row axis 2 tries (col - 1, row + 1) and (col, row - 1). On an odd row it
         // tries (col, row + 1) and (col + 1, row - 1).
         next = findNeighbor(col, row, -1 - rowShift, 1, color, checkLocked);
         if (next != -1) {
            collectLines(next >> 16, next & '\uffff', color, 2, checkLocked);
         }

         next = findNeighbor(col, row, -rowShift, -1, color, checkLocked);
         if (next != -1) {
            collectLines(next >> 16, next & '\uffff', color, 2, checkLocked);
         }
      }

      if ((directions & 4) != 0) {
         next = findNeighbor(col, row, -rowShift, 1, color, checkLocked);
         if (next != -1) {
            collectLines(next >> 16, next & '\uffff', color, 4, checkLocked);
         }

         next = findNeighbor(col, row, -1 - rowShift, -1, color, checkLocked);
         if (next != -1) {
            collectLines(next >> 16, next & '\uffff', color, 4, checkLocked);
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

            shakeAmplitude = 4096;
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
    * This is the top offset of the menu list: 70 when the current menuStack entry is 0,
    * otherwise two font heights (1 + h + h - 1).
    */
   private static int menuListTop() {
      return menuStack[menuDepth] == 0 ? 70 : 1 + fontHeight(4) + fontHeight(4) - 1;
   }

   private static void startTransition(int scene, int direction, int mode) {
      // Asking for the scene already shown does nothing. previousScene keeps the old scene so both can
      // be drawn. Mode 0 slides from direction screen widths in 12-bit fixed point (176 << 12 =
      // 720896).
      if (currentScene != scene) {
         transitionMode = mode;
         bobAmplitude = 32768;
         transitionTime = 0;
         previousScene = currentScene;
         currentScene = scene;
         sceneParam = direction;
         if (mode == 0) {
            transitionOffset = direction * 720896;
         } else {
            transitionOffset = 0;
         }
      }
   }

   private static void drawMenuBackground() {
      transitionTime += frameDelta;
      // Falls from 32768 by frameDelta * 64 per frame and stops at 2048.
      bobAmplitude -= frameDelta << 6;
      if (bobAmplitude < 2048) {
         bobAmplitude = 2048;
      }

      if (transitionMode != 0) {
         fillBackground(previousScene);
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
            setClip(0, stripY + (35 - stripHeight), 176, stripHeight);
            fillBackground(currentScene);
            stripY += 35;
         }

         // Without this reset, later drawing would stay clipped to the last strip.
         setClip(0, 0, 176, 220);
      } else {
         fillBackground(previousScene);
         fillBackground(currentScene);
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

      for(int x = 0; x < 176; x += 18) {
         drawSprite(68, x, 11, 20, 0);
      }

      int hudPos = menuStack[menuDepth];
      int phase = menuKind;
      if (!confirmShown) {
         if (phase == 0) {
            int width = 132;
            // The panel is at least 132 wide, or as wide as the widest item, and is centred on x
            // 88.
            if (132 < maxItemWidth()) {
               width = maxItemWidth();
            }

            int listHeight;
            if (menuKind != 0) {
               listHeight = 0;
            } else {
               int height = fontHeight(4) * itemCount;
               if (height > 198 - menuListTop()) {
                  height = 198 - menuListTop();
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
            drawSprite(61, 88 - (titleWidth >> 1), selectedRowY + (fontHeight(4) >> 1), 3, 0);
         }

         if (phase == 1) {
            int height = 220 - menuListTop() - 22;
            drawFramedBox(14, menuListTop(), 148, height, 12, true, 0, 220);
         }
      }

      if (hudPos != 0 || phase != 0) {
         if (titleTextIndex >= 0 && !confirmShown && worldTour == 0) {
            drawText(4, textTable[titleTextIndex], 88, 1, 17);
         }
      } else {
         drawSprite(0, 88, 0, 17, 0);
      }

   }

   private static int imageSizeForCode(int code) {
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
         // Codes 120 and 121 return the size of a text instead of an image, packed as width << 16 | height.
         // Unlisted codes return 0.
         result = textWidth(3, textTable[174]) << 16 | fontHeight(3);
      } else if (code == 121) {
         result = textWidth(3, insertSeparators(String.valueOf(levelScore), textTable[34])) << 16 | fontHeight(3);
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
            clearCellMarks();
            groupSize = 0;
            collectLines(col, row, 999, -1, false);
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
                                    clearCellMarks();
                                    groupSize = 0;
                                    collectLines(col, row, 999, direction, false);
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

   private static boolean makesLine(int color, int col, int row, int directions, int index, int original) {
      boolean found = false;
      // For a special cell, colours 1 to 10 are written in turn and then the caller's original
      // value is put back. cellMarks and groupSize are left over from the last fill.
      if (color >= 11) {
         for(int tryColor = 1; tryColor < 11; ++tryColor) {
            cellGrid[index] = tryColor;
            clearCellMarks();
            groupSize = 0;
            collectLines(col, row, tryColor, directions, false);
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
         clearCellMarks();
         groupSize = 0;
         collectLines(col, row, 999, directions, false);
         if (groupSize >= levelTable[9 + (worldIndex * 10 + levelIndex << 4)]) {
            return true;
         } else {
            return false;
         }
      }
   }

   private static void setState(int state) {
      levelOutcome = state;
      pickedCell = -1;
      swapTarget = -1;
      // State 0 enters state 5 instead of 2 when levelIndex is past this world's filled slots.
      if (state == 0) {
         if (levelIndex >= countCompletedLevels(worldIndex)) {
            setScreen(5, 0);
            return;
         }
      }
      setScreen(2, 0);
   }

   private static String getStatusText(boolean newBest, boolean unused) {
      switch(levelOutcome) {
      case 0:
         int resetCount = 1;
         if (resetCount != 0) {
            shownScore = 0;
         } else {
            shownScore = levelScore;
         }

         String text = replacePlaceholder(textTable[168], formatTime(levelTime / 1000), 1);
         if (newBest) {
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
    private static String buildLevelInfo(String suffix) {
        String withWorld = replacePlaceholder(textTable[149], textTable[35 + worldIndex], 1);
        String withLevel = replacePlaceholder(withWorld, (levelIndex + 1) + "", 2);
        String goalText;
        // Here `<<` binds looser than `+`, so world 2, level 3 gives 23<<4 = 368.
        int goalType = levelTable[worldIndex * 10 + levelIndex << 4];
        int goalColor;
        // Group 999 with goal type 0 selects goal text 150. 999 is then mapped to 0 below, so
        // placeholder 2 still gets text 161.
        if ((goalColor = levelTable[1 + (worldIndex * 10 + levelIndex << 4)]) == 999 && goalType == 0) {
            goalText = replacePlaceholder(textTable[150], levelTable[2 + (worldIndex * 10 + levelIndex << 4)] + "", 1);
        } else {
            goalText = replacePlaceholder(textTable[goalType + 151], levelTable[2 + (worldIndex * 10 + levelIndex << 4)] + "", 1);
        }
        if (goalColor != 0) {
            if (goalColor == 999) {
                goalColor = 0;
            }
            // Groups above 14 have no text and leave placeholder 2 unfilled.
            if (goalColor <= 14) {
                goalText = replacePlaceholder(goalText, textTable[goalColor + 161], 2);
            }
        }
        String withGoal = replacePlaceholder(withLevel, goalText, 3);
        String withSuffix = replacePlaceholder(withGoal, suffix, 4);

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

        String withNotes = replacePlaceholder(withSuffix, typeName, 5);

        if ((levelTable[5 + (worldIndex * 10 + levelIndex << 4)] & 2) != 0) {
            withNotes = replacePlaceholder(withNotes, textTable[144], 6);
        } else {
            withNotes = replacePlaceholder(withNotes, "", 6);
        }

        String limitText = null;
        switch (levelTable[3 + (worldIndex * 10 + levelIndex << 4)]) {
            case 1:
                // Limit type 1 stores milliseconds and is shown in seconds, so 90000 becomes
                // formatTime(90).
                limitText = replacePlaceholder(textTable[158], formatTime(levelTable[4 + (worldIndex * 10 + levelIndex << 4)] / 1000), 1);
                break;
            case 2:
                limitText = replacePlaceholder(textTable[159], levelTable[4 + (worldIndex * 10 + levelIndex << 4)] + "", 1);
                break;
            default:
                limitText = "";
                break;
        }

        return replacePlaceholder(withNotes, limitText, 7);
    }

    /**
     * Counts nonzero typeCounts entries 1 to 13. Entry 0 is never counted.
     */
    private static int countTypesOnBoard() {
        int count = 0;
        for (int i = 1; i < 14; i++) {
            if (typeCounts[i] != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Enters state 0 and returns true when the level's goal is met. Goal types not listed, such as
     * 5, never succeed here.
     */
    private static boolean checkLevelGoal(boolean timeUp) {
        switch (levelTable[worldIndex * 10 + levelIndex << 4]) {
            case 0:
                if (targetCellsCleared >= levelTable[2 + (worldIndex * 10 + levelIndex << 4)]) {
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
                // The score goal only counts when timeUp is true. checkLevelLimits passes true
                // once the time limit has passed.
                if (levelScore >= levelTable[2 + (worldIndex * 10 + levelIndex << 4)] && timeUp) {
                    setState(0);
                    return true;
                }
                break;
            case 3:
                // Offset 1 chooses which typeCounts entry is compared with the target.
                if (typeCounts[levelTable[1 + (worldIndex * 10 + levelIndex << 4)]] <= levelTable[2 + (worldIndex * 10 + levelIndex << 4)]) {
                    setState(0);
                    return true;
                }
                break;
            case 4:
                if (countTypesOnBoard() <= levelTable[2 + (worldIndex * 10 + levelIndex << 4)]) {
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
    private static void checkLevelLimits() {
        if (roundOver != 0) {
            if (comboStreak == 0) {
                setState(1);
            }
            return;
        }
        switch (levelTable[3 + (worldIndex * 10 + levelIndex << 4)]) {
            case 1:
                if (levelTime > levelTable[4 + (worldIndex * 10 + levelIndex << 4)]) {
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
                // Limit type 2 ends the round once movesUsed reaches the limit value.
                if (movesUsed >= levelTable[4 + (worldIndex * 10 + levelIndex << 4)]) {
                    roundOver = 1;
                }
                break;
        }
        int boundary;
        // Flag bit 8 or a negative boundary row disables the overflow check.
        if ((levelTable[5 + (worldIndex * 10 + levelIndex << 4)] & 8) == 0
                && (boundary = levelTable[10 + (worldIndex * 10 + levelIndex << 4)]) >= 0) {
            // overflowCounters packs one 8-bit counter per column
            for (int i = 0; i < 4; i++) {
                int shift = i << 3;
                int filledTicks = overflowCounters >> shift & 0xff;
                // `<<` binds tighter than `^`, so this clears only this column's byte. For column
                // 1 the mask is 0xFFFF00FF.
                int mask = 0xffffffff ^ 0xff << shift;
                if ((cellGrid[(boundary << 2) + i] & 0x0f) != 0) {
                    // A boundary cell that stays filled for more than 3 consecutive calls triggers
                    // state 2. The break skips storing that column's byte.
                    if (++filledTicks > 3) {
                        setState(2);
                        break;
                    }
                } else {
                    filledTicks = 0;
                }
                overflowCounters = (overflowCounters &= mask) | filledTicks << shift;
            }
            overflowWarning = 0;
            for (int j = 0; j < 4; j++) {
                // overflowWarning marks a filled cell in the row just below the boundary.
                if ((cellGrid[(boundary + 1 << 2) + j] & 0x0f) != 0) {
                    overflowWarning = 1;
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
     * Each notice is shown at most once, gated by bits 7 to 10 of shownHints. Any index other
     * than 11 to 13 maps to text 139.
     */
    private static void queueNotice(int tileType) {
        if (tileType == 12) {
            if ((shownHints & 0b10000000) == 0) {
                messageTimer = 1000;
                pendingMessage = 136;
                shownHints |= 0b10000000;
            }
            return;
        }
        if (tileType == 13) {
            if ((shownHints & 0b1000000000) == 0) {
                messageTimer = 1000;
                pendingMessage = 138;
                shownHints |= 0b1000000000;
            }
            return;
        }
        if (tileType == 11) {
            if ((shownHints & 0b100000000) == 0) {
                messageTimer = 1000;
                pendingMessage = 137;
                shownHints |= 0b100000000;
            }
            return;
        }
        if ((shownHints & 0b10000000000) == 0) {
            messageTimer = 1000;
            pendingMessage = 139;
            shownHints |= 0b10000000000;
        }
    }

    private static void resetProgress() {
        shownHints = 0;
        // The 50 slots are 5 columns of 10 levels each, matching countCompletedLevels and saveState.
        for (int i = 0; i < 50; i++) {
            bestScores[i] = 0;
        }
        for (int j = 0; j < 26; j++) {
            achievementFlags[j] = 0;
        }
        resetUnlocks();
    }

     /**
      * Entries world*10 through world*10+9 belong to one column.
      */
     private static int countCompletedLevels(int world) {
        int base = world * 10;
        int count;
        int k = count = 0;
        for (; k < 10; k++) {
            if (bestScores[base + k] > 0) {
                count++;
            }
        }
        return count;
    }

    private static int sumBestScores(int world) {
        int base = world * 10;
        int total;
        int k = total = 0;
        for (; k < 10; k++) {
            total += bestScores[base + k];
        }
        return total;
    }

    /**
     * The record layout in order is world, level and slot bytes, then 5 unlockedLevels bytes, 50 ints,
     * 26 flag bytes and one int, for 238 bytes. loadState reads in the same order, so both must
     * change together.
     */
    private static boolean saveState() {
        try {
            saveBuffer = new ByteArrayOutputStream();
            outputStream = new DataOutputStream(saveBuffer);
            outputStream.writeByte(worldIndex);
            outputStream.writeByte(levelIndex);
            outputStream.writeByte(currentSlot);
            for (int i = 0; i < 5; i++) {
                outputStream.writeByte(unlockedLevels[i]);
            }
            for (int level = 0; level < 50; level++) {
                outputStream.writeInt(bestScores[level]);
            }
            for (int achievement = 0; achievement < 26; achievement++) {
                outputStream.writeByte(achievementFlags[achievement]);
            }
            outputStream.writeInt(shownHints);
        } catch (Exception ignored) {
        }
        byte[] bytes = saveBuffer.toByteArray();
        saveBuffer = null;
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
                unlockedLevels[i] = loadReader.readByte();
            }
            for (int level = 0; level < 50; level++) {
                bestScores[level] = loadReader.readInt();
            }
            for (int achievement = 0; achievement < 26; achievement++) {
                achievementFlags[achievement] = loadReader.readByte();
            }
            shownHints = loadReader.readInt();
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

    private static void setSlidePhase(int phase) {
        slidePhase = phase;
        if (phase == 2) {
            // 901120 is 220<<12. Positions here are 12-bit fixed point, and the slide starts a full
            // 220-pixel screen height away.
            slideOffset = 901120;
        }
    }

    private static int bobOffset() {
        // The table has 512 entries. Both factors are shifted right by 6 before multiplying so the
        // product fits in an int, which scales the result by 2^-24 overall.
        return ((sineTable[transitionTime >> 1 & 0x1FF] >> 6) * (bobAmplitude >> 6)) >> 12;
    }

    private static int phaseExpired() {
        // Each call moves slideOffset by frameDelta*2816, about 0.69 px per frameDelta unit. For
        // example, frameDelta 40 covers 220 px in 8 calls. Phase 2 stops at 0 and clears
        // slidePhase, while phase 1 runs on to -220 px and then keeps returning 1.
        if (slidePhase == 2 && (slideOffset -= (frameDelta << 8) * 11) < 0) {
            slideOffset = 0;
            slidePhase = 0;
            return 0;
        } else if (slidePhase == 1 && (slideOffset -= (frameDelta << 8) * 11) < -901120) {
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
        // When the slide-out finishes, the chosen column becomes the world and play starts at
        // level 0.
        if (phaseExpired() == 1) {
            levelIndex = 0;
            worldIndex = activeColumn;
            pushMenu(13);
            return;
        }
        // During the world tour the selection moves one column left every 700 units of tourTimer. At
        // column 0 it opens the worlds page (text 32) instead.
        if (worldTour == 1 && (tourTimer += frameDelta) > 700) {
            if (activeColumn - 1 < 0) {
                worldTour = 0;
                infoPageOpen = true;
                setupPageView(3, textTable[32], 21, 22, 134, 176, 5, 6, 15, true);
                setPendingScroll(-1, true);
                firstRun = true;
            } else {
                changeSelection(activeColumn, activeColumn - 1, -1);
                tourTimer = 0;
            }
        }
        int y = menuListTop() - (fontHeight(4) >> 1) + (slideOffset >> 12);
        int fh = fontHeight(3);
        // Cards are 139 px apart. This target puts the selected card's left edge at x 29, which
        // centres its 118-px width on the 176-px screen.
        int targetScroll = -(activeColumn * 139 - 27 - 2) << 12;
        // Eases by the difference times frameDelta/128 per frame. The two clamps prevent overshoot
        // when frameDelta is large.
        int scrollStep = (targetScroll - columnScroll) * frameDelta >> 7;
        columnScroll += scrollStep;
        if (scrollStep < 0 && columnScroll < targetScroll) {
            columnScroll = targetScroll;
        }
        if (scrollStep > 0 && columnScroll > targetScroll) {
            columnScroll = targetScroll;
        }
        int x = columnScroll >> 12;
        for (int j = 0; j < 5; j++) {
            int filled = countCompletedLevels(j);
            int textHeight = fh * 3;
            if (filled == 0) {
                textHeight = fh;
            }
            if (activeColumn == j && !infoPageOpen) {
                setTextPosition(x, y + 60);
                textHeight = boxHeight;
            }
            drawFramedBox(x, y, 118, textHeight + 60 + 3, 12, true, 0, 220);
            // Keeps the 60-px colour band and sprite inside the card border.
            setClip(x + 2, y, 116, 60);
            graphics.setColor(columnColors[j]);
            graphics.fillRect(x + 2, y, 118, 60);
            drawSprite(j + 71, x + 59, y, 17, 0);
            // Restores the full 176×220 clip.
            setClip(0, 0, 176, 220);
            graphics.setColor(0);
            if (activeColumn == j && !infoPageOpen) {
                int showUp = 0;
                if (firstLine > 0 || textScroll > 0) {
                    showUp = 1;
                }
                int showDown = 0;
                if (firstLine < scrollLineCount - 1) {
                    showDown = 1;
                }
                drawScrollArrows(showUp != 0, showDown != 0);
                paintLines(boxFont, anchorX, anchorY, textScroll >> 10);
            }
            x += 139;
        }
        int right = activeColumn + 1;
        int left = activeColumn - 1;
        if (worldTour == 0) {
            int shift = bobOffset();
            // The side arrows sit at the card edges, 29 and 147, and bob by bobOffset().
            if (right < 5) {
                drawSprite(70, shift + 147, y + 30, 6, 4);
            }
            if (left >= 0) {
                drawSprite(70, 29 - shift, y + 30, 10, 0);
            }
        }
        updateEntities();
        drawEntities();
        drawInfoPage();
    }

    private static void drawInfoPage() {
        if (infoPageOpen) {
            leftSoftKey = 3;
            rightSoftKey = -1;
            int w = boxWidth;
            drawFramedBox(88 - (w >> 1), boxY, w, boxHeight, 39, true, 0, 220);
            graphics.setColor(0);
            paintLines(boxFont, anchorX, anchorY, textScroll >> 10);
            int showUp = 0;
            if (firstLine > 0 || textScroll > 0) {
                showUp = 1;
            }
            int showDown = 0;
            if (firstLine < scrollLineCount - 1) {
                showDown = 1;
            }
            drawScrollArrows(showUp != 0, showDown != 0);
        }
    }

    private static void layoutCardText() {
        byte world;
        int completed;
        String message;
        // achievementFlags holds 5 entries per column, so this world uses world*5 to world*5+4.
        if ((completed = countCompletedLevels(world = activeColumn)) != 0) {
            int unlocked = 0;
            for (int base = world * 5, i = 0; i < 5; i++) {
                if (achievementFlags[base + i] > 0) {
                    unlocked++;
                }
            }
            message = replacePlaceholder(textTable[120], completed + "", 1);
            message = replacePlaceholder(message, unlocked + "", 2);
        } else {
            message = textTable[world + 126];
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
        loadWorldSprites();
        if (worldTour == 0) {
            // During the world tour the score values are left untouched.
            shownScore = levelScore = shownWorldScore = sumBestScores(activeColumn);
        }
        layoutCardText();
    }

    private static void drawList() {
        if (phaseExpired() == 1) {
            popMenu();
            return;
        }

        int y = menuListTop() - fontHeight(4);
        int fh = fontHeight(3);
        int step = fh + 22;
        // At least two rows are always shown, even on a short screen.
        int maxVisibleLines = (220 - y - 44) / step;
        if (maxVisibleLines < 2) {
            maxVisibleLines = 2;
        }
        int bounce = bobOffset();
        int slideY = slideOffset >> 12;
        // Arrows appear only when rows exist above or below the selection, which ranges over
        // indices 0 to 9.
        if (levelCursor > 0) {
            drawSprite(69, 88, y + slideY - bounce, 17, 0);
        }
        int firstRowY = y + (22 + (fh >> 1));
        int top = firstRowY;
        if (levelCursor < 9) {
            drawSprite(69, 88, bounce + 219, 33, 5);
        }
        int clipTop = firstRowY - (fh >> 1);
        int clipBot = firstRowY + maxVisibleLines * step - (fh >> 1);
        setClip(0, clipTop, 176, clipBot - clipTop);

        // The target keeps the selected row centred and never scrolls above the first row. It is
        // stored in 12-bit fixed point.
        int scrollOff = step * (levelCursor - (maxVisibleLines >> 1));
        if (scrollOff < 0) {
            scrollOff = 0;
        }
        scrollOff = (scrollOff << 12) - levelListScroll;

        // Each frame moves frameDelta/256 of the remaining distance, capped at 4096, which means
        // 1. For example, frameDelta 64 covers a quarter of the distance.
        int scrollSpeed = frameDelta << 4;
        if (scrollSpeed > 4096) {
            scrollSpeed = 4096;
        }
        levelListScroll += (scrollOff >> 6) * (scrollSpeed >> 6);
        int rowY;
        if ((rowY = firstRowY - (levelListScroll >> 12)) > top) {
            rowY = top;
        }

        // This bound keeps the list from scrolling past the last of the 10 rows.
        int minRowY = top - step * (10 - maxVisibleLines);
        if (rowY < minRowY) {
            rowY = minRowY;
        }

        for (int h = 0; h < 10; ++h) {
            byte unlockedCount = unlockedLevels[activeColumn];
            // Frame style 30 marks an unlocked row, 21 a locked row at or beyond the unlockedLevels
            // count, and 12 the selected row.
            int styleOrScore = 30;
            if (h >= unlockedCount) {
                styleOrScore = 21;
            }
            if (h == levelCursor) {
                styleOrScore = 12;
            }
            int levelIdx = 10 * activeColumn + h;
            drawFramedBox(11, rowY + slideY, 2 * 77, 22, styleOrScore, true, clipTop + slideY, clipBot + slideY);
            setClip(0, clipTop + slideY, 176, clipBot - clipTop);

            int iconSprite;
            // -1 means this level has no icon.
            if ((iconSprite = levelTable[(levelIdx << 4) + 14] == 1 ? 58 : goalIcon(levelTable[levelIdx << 4], levelIdx)) != -1) {
                drawSprite(iconSprite, 165, (rowY + 11) - (fh >> 1) + slideY, 10, 0);
            }
            switch (levelTable[(levelIdx << 4) + 3]) {
                case 0:
                    iconSprite = -1;
                    break;
                case 1:
                    iconSprite = 59;
                    break;
                default:
                    iconSprite = -1;
                    break;
            }
            if (iconSprite != -1) {
                drawSprite(iconSprite, 165, (rowY + 11) + (fh >> 1) + slideY, 10, 0);
            }
            // Centres two text lines vertically in the 22-px row.
            int offset = 22 - (fh << 1) >> 1;
            int rowTop = rowY;
            graphics.setColor(0);
            if (h >= unlockedCount) {
                drawSprite(603, 11, rowTop + 11 + slideY, 6, 0);
                drawText(3, textTable[123], 88, (rowTop + offset) + fh + slideY, 17);
            } else if ((styleOrScore = bestScores[levelIdx]) > 0) {
                drawSprite(604 + activeColumn, 11, rowTop + 11 + slideY - 2, 6, 0);
                String left = textTable[125];
                String right = insertSeparators(styleOrScore + "", textTable[34]);
                int textY = (rowTop + offset) + fh + slideY;
                int centerX = 88;
                int leftWidth = textWidth(3, left);
                int rightWidth = textWidth(3, right);
                int lineHeight = fontHeight(3);
                int total = leftWidth + rightWidth;
                int startX = centerX - (total >> 1) + leftWidth;
                // too wide for one line: put the value under the label
                if (total > 77 * 2) {
                    drawText(3, left, centerX - (leftWidth >> 1), textY, 20);
                    drawText(3, right, centerX - (rightWidth >> 1), textY + lineHeight, 20);
                } else {
                    drawText(3, left, centerX - (total >> 1), textY, 20);
                    drawText(3, right, startX, textY, 20);
                }
            } else if ((transitionTime >> 9 & 3) > 0) {
                drawText(3, textTable[124], 88, (rowTop + offset) + fh + slideY, 17);
            }
            // Lifts the title so the larger font 4 centres on the same line.
            int titleOffset = fontHeight(4) - fh >> 1;
            drawText(4, replacePlaceholder(textTable[50], h + 1 + "", 1), 88, (rowTop + offset) + slideY - titleOffset, 17);
            rowY += step;
        }
        setClip(0, 0, 176, 220);
        drawInfoPage();
    }

    private static void loadWorldSprites() {
        loadSpriteGroup(3 + activeColumn);
    }

    private static void openAchievements() {
        achievementCursor = (byte) ((achievementGroup = activeColumn) * 5);
        titleTextIndex = 51;
        // skip entries that are already unlocked
        while (achievementFlags[achievementCursor] == 1) {
            achievementCursor++;
        }
        showAchievementText();
    }

    private static void showAchievementText() {
        String text;
        int top;
        if (achievementGroup != -1) {
            String header = textTable[54];
            byte state = achievementFlags[achievementCursor];
            text = replacePlaceholder(header, new StringBuffer("\u0019").append(state + 40).append(":\n").toString(), 3);
            top = 13;
        } else {
            text = replacePlaceholder(textTable[53], "", 3);
            top = 82;
            top += 30;
        }
        // The box height fills down to 24 px above the bottom: top 13 gives 183, top 112 gives 84.
        // Names come from texts[55 + i] and descriptions from texts[81 + i], for 26 entries each.
        setupPageView(3, replacePlaceholder(replacePlaceholder(text, textTable[55 + achievementCursor], 1), textTable[81 + achievementCursor], 2), 21, top, 134, 220 - top - 24, 5, 6, 15, true);
        // The box is mirrored to the other side so the new text slides in toward the centre.
        textSlideX = -textSlideX;
        textSlideTargetX = 0;
        textBoxY = boxY;
        setPendingScroll(-1, true);
    }

    private static void drawAchievements() {
        // Offsets are 20.12 fixed point. Once the box has slid past 174 px it is refilled and
        // re-enters from the opposite side (showAchievementText negates the offset and targets 0).
        if (textSlideX >> 12 <= -174 || textSlideX >> 12 >= 174) {
            showAchievementText();
        }
        // Icons sit 61 px apart, and the selected one is centred at x = 88. Cursor 2 gives (88 -
        // 122) << 12, i.e. -34 px.
        int targetScroll = 88 - achievementCursor * 61 << 12;
        // Each frame covers frameDelta / 128 of the remaining distance. The clamps below stop an
        // overshoot when frameDelta exceeds 128.
        int scrollStep = (targetScroll - columnScroll) * frameDelta >> 7;
        columnScroll += scrollStep;
        if (scrollStep < 0 && columnScroll < targetScroll) {
            columnScroll = targetScroll;
        }
        if (scrollStep > 0 && columnScroll > targetScroll) {
            columnScroll = targetScroll;
        }
        int iconX = columnScroll >> 12;
        if (achievementGroup == -1) {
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
        // Same easing as the icon strip, at frameDelta / 48 of the distance per frame, clamped so
        // it never overshoots.
        int slideStep = (textSlideTargetX - textSlideX) * frameDelta / 48;
        textSlideX += slideStep;
        if (slideStep < 0 && textSlideX < textSlideTargetX) {
            textSlideX = textSlideTargetX;
        }
        if (slideStep > 0 && textSlideX > textSlideTargetX) {
            textSlideX = textSlideTargetX;
        }
        setTextPosition(26 + (textSlideX >> 12), textBoxY);
        drawFramedBox(boxX, boxY, width, height, 39, true, 0, 220);
        graphics.setColor(10027008);
        paintLines(boxFont, anchorX, anchorY, textScroll >> 10);
        int top = boxY;
        int bounce = bobOffset();
        drawSprite(70, 88 + (width >> 1) + bounce, top + (height >> 1), 6, 4);
        drawSprite(70, 88 - (width >> 1) - bounce, top + (height >> 1), 10, 0);
        boolean canGoBack = false;
        if (firstLine > 0 || textScroll > 0) {
            canGoBack = true;
        }
        boolean canGoOn = false;
        if (firstLine < scrollLineCount - 1) {
            canGoOn = true;
        }
        drawScrollArrows(canGoBack, canGoOn);
    }

    private static boolean handleAchievementKey(int key) {
        if (achievementGroup != -1) {
            // These two keys return true before any cursor movement.
            if (matchesKey(key, 44) || matchesKey(key, 131083)) {
                return true;
            }
            int first = achievementGroup * 5;
            int end = first + 5;
            // only locked entries of the group can be selected
            do {
                // Keeps moving until it lands on an entry with state 0 inside the group's five
                // slots.
                achievementCursor = stepValue(key, achievementCursor, first, end - 1, false);
            } while (achievementFlags[achievementCursor] == 1);
        } else {
            achievementCursor = stepValue(key, achievementCursor, 0, 25, false);
        }
        if (matchesKey(key, 131076)) {
            // 720896 is 176 << 12, one full screen width in 20.12 fixed point.
            textSlideTargetX = 720896;
        } else if (matchesKey(key, 131078)) {
            textSlideTargetX = -720896;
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
        // Draws 0 to 3 dots, cycling with animFrame.
        for (int dot = 0; dot < (animFrame & 3); dot++) {
            graphics.fillRect(dotX, 110, 4, 4);
            dotX += 5;
        }
    }

    private static void resetWinScreen() {
        screenTime = 0;
        screenTimeStep = 0;
        achievementPending = -1;
        resultType = 0;
        bannerOrigin = 0;
        sparkCount = 0;
        lossCount = 0;
        longComboCount = 0;
        bonusTileCount = 0;
        buildShapePoints(0);
        setViewOffset(88, 110);
    }

    private static void drawWinBackground() {
        setViewOffset(88, 82);
        drawSpinningShape(16777215, frameDelta);
    }

    private static void drawWinSprite() {
        // One stage per 128 ms once screenTime passes 1024, clamped to 0..5. screenTime 1400 gives
        // 376 >> 7 = 2.
        int stage = screenTime - 1024 >> 7;
        if (stage < 0) {
            stage = 0;
        }
        if (stage > 5) {
            stage = 5;
        }
        // 565248 = 552 * 1024. After 1024 ms the lift stays at 138 px (>> 12), leaving the sprite
        // at y = 82.
        int lift = 565248;
        if (screenTime < 1024) {
            lift = 552 * screenTime;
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

    private static void updateWinScreen() {
        screenTime += frameDelta;
        if (screenTime > 2000) {
            dialogSlide = 720896;
            addDialog(0, 2, textTable[169], -1, 0, 55);
            return;
        }
        // The scale ramps linearly to 20480 (20 * 1024) over the first 1024 ms.
        int scale = 20480;
        if (screenTime < 1024) {
            scale = 20 * screenTime;
        }
        setViewOffset(88, 110);
        buildShapePoints(scale);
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
        // This runs at most once per result. achievementPending stays set until resetWinScreen puts
        // it back to -1.
        if (achievementPending != -1) {
            return;
        }
        achievementPending = -1;
        resultType = 1;
        // Each world case stops at the first match, so a single result picks at most one
        // achievement.
        switch (worldIndex) {
            case 0:
                if (achievementFlags[0] == 0) {
                    achievementPending = 0;
                    resultType = 2;
                    break;
                }
                if (achievementFlags[4] == 0 && countCompletedLevels(0) == 9) {
                    achievementPending = 4;
                    break;
                }
                if (achievementFlags[3] == 0 && levelIndex == 9 && attemptCount == 10 && streakStartLevel == 0) {
                    achievementPending = 3;
                }
                break;
            case 1:
                if (achievementFlags[9] == 0 && countCompletedLevels(1) == 9) {
                    achievementPending = 9;
                    break;
                }
                if (achievementFlags[8] == 0 && countCompletedLevels(1) == 9 && attemptCount == 9 && streakStartLevel == 0) {
                    achievementPending = 8;
                }
                break;
            case 2:
                if (achievementFlags[10] == 0) {
                    if (levelTime < 65000) {
                        achievementPending = 10;
                    }
                    break;
                }
                if (achievementFlags[14] == 0 && countCompletedLevels(2) == 9) {
                    achievementPending = 14;
                    break;
                }
                if (achievementFlags[13] == 0 && countCompletedLevels(2) == 9 && attemptCount == 9 && streakStartLevel == 0) {
                    achievementPending = 13;
                }
                break;
            case 3:
                if (achievementFlags[19] == 0 && countCompletedLevels(3) == 9) {
                    achievementPending = 19;
                }
                break;
            case 4:
                {
                    if (achievementFlags[24] == 0 && countCompletedLevels(4) == 9) {
                        achievementPending = 24;
                        break;
                    }
                    if (achievementFlags[23] == 0 && levelIndex - streakStartLevel == 4 && attemptCount == 5) {
                        achievementPending = 23;
                        break;
                    }
                    if (achievementFlags[21] == 0 && levelTime < 35000) {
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
        // achievement collected in claimedMask. Only the last message gets style 3. The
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
            addDialog(2, style, getStatusText(recordResult(), true), -1, 0, 0);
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
        resultType = 0;
        lossCount++;
        if (worldIndex == 1 && lossCount >= 4 && achievementFlags[6] == 0) {
            achievementPending = 6;
        }
        // worldIndex differs between the two checks, so at most one of them can apply.
        if (worldIndex == 4 && lossCount >= 2 && achievementFlags[22] == 0) {
            achievementPending = 22;
        }
        unlockAchievement();
    }

    private static void drawLevelPanel(int x, int y) {
        // levelTable holds 16 ints per level at base (world * 10 + level) << 4; world 1, level 3
        // gives base 208. The code reads offset 0 as the goal type, 1 as the icon, 2 as the
        // target, 3 as the timed flag, 4 as the time limit in ms, and 10 as the goal row (negative
        // means none).
        int goalRow = levelTable[10 + (worldIndex * 10 + levelIndex << 4)];
        if (goalRow >= 0) {
            int frame = 1;
            if (overflowWarning == 1) {
                frame = 1 + (slideTime >> 7 & 1);
            }
            drawGoalRow(goalRow, x, y, frame);
        }
        if (levelTable[worldIndex * 10 + levelIndex << 4] == 1) {
            drawGoalRow(levelTable[2 + (worldIndex * 10 + levelIndex << 4)], x, y, 0);
        }
        int width = panelLength;
        int height = frameHeight;
        int left = x + labelOffset;
        int drawX = left;
        int top = y;
        // The panel is at least 120 px wide, and narrower content is centred inside that width.
        if (width < 120) {
            drawX = left - (120 - width >> 1);
            width = 120;
        }
        top -= 74;
        drawSprite(frameSprite, drawX, top, 20, 0);
        drawSprite(frameSprite + 1, drawX, y + height, 20, 0);
        int span = width - 34 + 24;
        // The middle piece is 93 px wide, and each side gets half of the rest. A width of 120
        // gives span 110 and half 9.
        int half = span - 93 + 1 >> 1;
        drawX += 17;
        // tile the top and bottom edges from both sides towards the middle piece
        for (int offset = 0; offset < half; offset += 12) {
            setClip(drawX, 0, half, 220);
            drawSprite(frameSprite + 3, drawX + offset, top, 20, 0);
            drawSprite(frameSprite + 5, drawX + offset, y + height, 20, 0);
            // The right-hand edges are clipped past the middle piece so tiles from both sides
            // never overlap it.
            setClip(drawX + half + 93, 0, half + 1, 220);
            drawSprite(frameSprite + 3, drawX + span - offset, top, 24, 0);
            drawSprite(frameSprite + 5, drawX + span - offset, y + height, 24, 0);
        }
        setClip(0, 0, 176, 220);
        drawSprite(frameSprite + 2, drawX + half, top, 20, 0);
        drawSprite(frameSprite + 4, drawX + half, y + height, 20, 0);
        int titleY = top - 7 + 60;
        int rightX = drawX + span;
        drawSprite(frameSprite, rightX, top, 20, 4);
        drawSprite(frameSprite + 1, rightX, y + height, 20, 4);
        int fullWidth = panelLength;
        top += 74;
        int barX = left + (columnWidth >> 1);
        setClip(0, y, 176, height);
        drawSprite(frameSprite + 8, barX, top, 20, 0);
        drawSprite(frameSprite + 8, barX + fullWidth + 12 - columnWidth, top, 20, 4);
        for (int offset = 16; offset < height - 16; offset += 16) {
            drawSprite(frameSprite + 6, barX, top + offset, 20, 0);
            drawSprite(frameSprite + 6, barX + fullWidth + 12 - columnWidth, top + offset, 20, 4);
        }
        drawSprite(frameSprite + 8, barX, top + height, 36, 5);
        drawSprite(frameSprite + 8, barX + fullWidth + 12 - columnWidth, top + height, 36, 2);
        setClip(0, 0, 176, 220);
        drawSprite(71 + worldIndex, 88, titleY, 33, 0);
        drawSprite(frameSprite + 7, 88, titleY, 33, 0);
        height -= 18;
        top += 10;
        int barTop = top;
        barX += 5;
        int goal = 1;
        int scaledHeight = height << 12;
        int current = 0;
        int rightFill;
        measure: {
            // Goal type 3 jumps out of the block with an empty right bar, skipping the clamp and
            // the division by goal.
            switch (levelTable[worldIndex * 10 + levelIndex << 4]) {
                case 0:
                    current = targetCellsCleared;
                    goal = levelTable[2 + (worldIndex * 10 + levelIndex << 4)];
                    break;
                case 2:
                    current = levelScore >> 5;
                    // Both value and target are shifted by 5, so their ratio, and hence the fill,
                    // is unchanged.
                    goal = levelTable[2 + (worldIndex * 10 + levelIndex << 4)] >> 5;
                    break;
                case 3:
                    rightFill = 0;
                    break measure;
                case 4:
                    current = countTypesOnBoard();
                    goal = levelTable[2 + (worldIndex * 10 + levelIndex << 4)];
                    break;
                case 5:
                    current = levelTime >> 8;
                    goal = levelTable[4 + (worldIndex * 10 + levelIndex << 4)] >> 8;
                    break;
                default:
                    break;
            }
            if (current > goal) {
                current = goal;
            }
            // This is 12-bit fixed point. With current 5, goal 20 and height 80: 5 * 327680 /
            // 20 = 81920, and >> 12 gives 20 px. Clamping current first keeps the bar at or under
            // full height.
            rightFill = current * scaledHeight / goal >> 12;
        }
        int fullScaled = height << 12;
        int leftFill;
        if (levelTable[3 + (worldIndex * 10 + levelIndex << 4)] != 1) {
            leftFill = 0;
        } else {
            int elapsed = levelTime >> 8;
            int limit = levelTable[4 + (worldIndex * 10 + levelIndex << 4)] >> 8;
            if (elapsed > limit) {
                elapsed = limit;
            }
            // The bar starts full and drains linearly to 0 as levelTime reaches the limit; elapsed
            // is clamped so it never goes negative.
            leftFill = fullScaled - elapsed * fullScaled / limit >> 12;
        }
        // flash a bar when its level changes or once its flash interval runs out
        if (rightFill >> 3 != lastRightFill >> 3) {
            lastRightFill = rightFill;
            rightBarFlash = 255;
        }
        int rightRate = -99999;
        if (rightFill != 0) {
            // The flash interval grows as the bar shrinks. With height 64 and fill 16, the rate is
            // 32768 / 16 = 2048 and the bar re-flashes once rightBarFlash drops below -(2048 *
            // 2048 >> 9) = -8192. A full bar gives a rate of 512, so it re-flashes below -512.
            rightRate = (height << 9) / rightFill;
        }
        if (rightBarFlash < -(rightRate * rightRate >> 9)) {
            rightBarFlash = 255;
        }
        int leftRate = -99999;
        if (leftFill < height - (height >> 3)) {
            // The left (time) bar re-flashes faster as less time remains, because the rate divides
            // by the emptied height. It is only armed once more than an eighth of the bar has
            // drained.
            leftRate = (height << 9) / (height - leftFill);
        }
        if (leftBarFlash < -(leftRate * leftRate >> 9)) {
            leftBarFlash = 255;
        }
        int leftTop = top + (height - leftFill);
        if (leftBarFlash > 0) {
            // A flash starts at 255, and 255 >> 6 = 3, so barPalette is read at indexes 0..3 and
            // fades as frameDelta is subtracted.
            int shade = leftBarFlash >> 6;
            graphics.setColor(barPalette[shade]);
            graphics.fillRect(barX, leftTop, 2, leftFill);
        } else {
            graphics.setColor(barPalette[0]);
            graphics.fillRect(barX, leftTop, 2, leftFill);
        }
        int rightTop = barTop + (height - rightFill);
        int rightBarX = barX + fullWidth + 12 - columnWidth;
        if (rightBarFlash > 0) {
            int shade = rightBarFlash >> 6;
            graphics.setColor(barPalette[shade]);
            graphics.fillRect(rightBarX, rightTop, 2, rightFill);
        } else {
            graphics.setColor(barPalette[0]);
            graphics.fillRect(rightBarX, rightTop, 2, rightFill);
        }
        rightBarFlash -= frameDelta;
        leftBarFlash -= frameDelta;
        if (levelTable[3 + (worldIndex * 10 + levelIndex << 4)] == 1) {
            drawSprite(59, barX - 5, barTop - 12, 20, 0);
        }
        int icon = goalIcon(levelTable[worldIndex * 10 + levelIndex << 4], worldIndex * 10 + levelIndex);
        if (icon != -1) {
            drawSprite(icon, barX - 6 + fullWidth + 12 - columnWidth, barTop - 12, 20, 0);
        }
    }

    private static void drawGoalRow(int row, int x, int y, int frame) {
        y -= 6;
        // Rows are 12 px apart. Row 0 lands at y - 6 + 12 - 3 = y + 3.
        int rowY = (row + 1) * 12 + y;
        rowY -= 3;
        // The row covers 7 columns and is tiled with 20 px sprites, clipped to that width.
        int rowWidth = columnWidth * 7;
        setClip(x, 0, rowWidth, 220);
        for (int tileX = x; tileX < x + rowWidth; tileX += 20) {
            drawSprite(frame + 612, tileX, rowY, 20, 0);
        }
        setClip(0, 0, 176, 220);
    }

    private static void drawGoalLabel(int icon, String label) {
        int labelY = originY - 10;
        int labelX = originX + labelOffset + frameWidth - 5;
        drawSprite(icon, labelX, labelY, 24, 0);
        labelX -= 14;
        graphics.setColor(16777215);
        drawText(5, label, labelX, labelY, 24);
    }

    private static void drawTimeLeft() {
        // Values are in ms, so this is whole seconds left.
        int seconds = (levelTable[4 + (worldIndex * 10 + levelIndex << 4)] - levelTime) / 1000;
        // blink during the last seconds
        if (seconds <= 5 && (smoothedTime >> 8 & 1) != 0) {
            return;
        }
        int labelY = originY - 10;
        int labelX = originX + labelOffset + frameWidth - 5;
        drawSprite(59, labelX, labelY + 2, 24, 0);
        labelX -= 14;
        graphics.setColor(16777215);
        drawText(5, formatTime(seconds), labelX, labelY, 24);
    }

    private static void drawGoalStatus() {
        switch (levelTable[worldIndex * 10 + levelIndex << 4]) {
            case 0:
                {
                    int remaining = levelTable[2 + (worldIndex * 10 + levelIndex << 4)] - targetCellsCleared;
                    if (remaining < 0) {
                        remaining = 0;
                    }
                    // displayedRemaining is 8-bit fixed point and eases toward the real count.
                    displayedRemaining = approachValue(remaining << 8, displayedRemaining);
                    int icon = levelTable[1 + (worldIndex * 10 + levelIndex << 4)];
                    // Icon 999 is drawn with icon 0.
                    if (icon == 999) {
                        icon = 0;
                    }
                    drawGoalLabel(icon + 47, new StringBuffer().append(displayedRemaining >> 8).toString());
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
                    int remaining = typeCounts[levelTable[1 + (worldIndex * 10 + levelIndex << 4)]] - levelTable[2 + (worldIndex * 10 + levelIndex << 4)];
                    if (remaining < 0) {
                        remaining = 0;
                    }
                    displayedRemaining = approachValue(remaining << 8, displayedRemaining);
                    int icon = levelTable[1 + (worldIndex * 10 + levelIndex << 4)];
                    if (icon == 999) {
                        icon = 0;
                    }
                    drawGoalLabel(icon + 47, new StringBuffer().append(displayedRemaining >> 8).toString());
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
            cursorCol = pickedCell >> 16;
            // x is in the high 16 bits and y in the low 16 bits.
            cursorRow = pickedCell & 0xFFFF;
            return;
        }
        int direction = 1;
        // Picking the slot just below the current one searches downward.
        if (slot + 1 == cursorSlot) {
            direction = -1;
        }
        cursorSlot = slot;
        int packed = candidateMoves[cursorSlot];
        cursorCol = packed >> 16;
        cursorRow = packed & 0xFFFF;
        int tries = 0;
        // skip empty slots (-1), falling back to the default position
        do {
            if (packed != -1) {
                return;
            }
            cursorSlot += direction;
            if (cursorSlot > 5) {
                cursorSlot = 0;
            }
            if (cursorSlot < 0) {
                cursorSlot = 5;
            }
            packed = candidateMoves[cursorSlot];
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
        // Two rows down is the same column in the staggered layout; the step is undone when it
        // would leave the board.
        if ((cellGrid[(cursorRow << 2) + cursorCol] & 15) == 0 && (cursorRow += 2) >= 16) {
            cursorRow -= 2;
        }
        
        int pos = cellOffsetPacked(cursorCol, cursorRow);
        int x = (pos >> 16) + originX;
        int y = (pos & 0xFFFF) + originY;
        
        // Frames 617 and 618 alternate with bit 8 of levelTime; the +12 centres the frame on the
        // cell.
        drawSprite(617 + (levelTime >> 8 & 1), x + 12, y + 12, 3, 0);
        if (pickedCell == -1) return;
        
        // Selected cell
        pos = cellOffsetPacked(pickedCell >> 16, pickedCell & 0xFFFF);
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
        pickedCell = -1;
        swapTarget = -1;
        pendingMove = false;
        hasPendingMove = false;
    }

    
    private static int setNeighbor(int slot, int slotBase, int col, int row) {
        // Check board size
        if (col < 0 || row < 0 || col >= 4 || row >= 16) {
            candidateMoves[slot + slotBase] = -1;
            return 0;
        }
        // Skip empty cells
        if ((cellGrid[(row << 2) + col] & 15) == 0) {
            candidateMoves[slot + slotBase] = -1;
            return 0;
        }
        // Save
        candidateMoves[slot + slotBase] = ((col << 16) | (row & 0xFFFF));
        return 1;
    }

    
    // Collects the six neighbours of the packed cell; with refresh, also animates them
    private static void selectCell(int cell, int slotBase, boolean refresh) {
        int i3;
        int i2;
        int neighborCount;
        int i4;
        int i;
        if (cell == -1) return;
        int col = cell >> 16;
        int row = cell & 0xFFFF;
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
        
        i = 0 + setNeighbor(0, slotBase, col, row - 2);
        // Rows are staggered: rows two apart share a column, and odd rows sit half a cell to the
        // right, so the diagonal neighbours of an odd row are at col + 1 and those of an even row
        // at col - 1. E.g. row 5, col 1 gives (1,3), (2,4), (2,6), (1,7), (1,6), (1,4).
        i = i + setNeighbor(1, slotBase, col + (row & 1), row - 1);
        i2 = i + setNeighbor(2, slotBase, col + (row & 1), row + 1);
        i3 = i2 + setNeighbor(3, slotBase, col, row + 2);
        i4 = i3 + setNeighbor(4, slotBase, col - (1 - (row & 1)), row + 1);
        neighborCount = i4 + setNeighbor(5, slotBase, col - (1 - (row & 1)), row - 1);
        
        // No neighbours or empty cell
        if (refresh && (neighborCount == 0 || (cellGrid[(row << 2) + col] & 15) == 0)) {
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
        if (swapTarget == -1) {
            hasPendingMove = false;
        }
        
        int index = (row << 2) + col;
        int tile = cellGrid[index];
        int color = tile & 15;
        
        // Empty cell
        if (color == 0) {
            pickedCell = -1;
            return;
        }
        
        // No previous selection
        if (pickedCell == -1) {
            selectCell(pickedCell = col << 16 | row, 0, true);
            return;
        }
        
        // Previous
        int old_col = pickedCell >> 16;
        int old_row = pickedCell & 0xFFFF;
        
        // Same cell again deselects
        if (col == old_col && row == old_row) {
            pickedCell = -1;
            return;
        }
        
        // A second, different cell only records the target, and only when it is one of the
        // neighbours that selectCell collected; the swap itself happens in tryMove.
        for (int i = 0; i < 6; ++i) {
            if (candidateMoves[i] == (col << 16 | row)) {
                swapTarget = col << 16 | row;
                pendingMove = true;
            }
        }
    }

    private static int tryMove() {
        // Reset on every call, so the blocked cells only hold the pair from the swap made in this
        // call.
        swappedCellA = -1;
        swappedCellB = -1;
        if (!pendingMove) return 0;
        
        int prev_col = pickedCell >> 16;
        int prev_row = pickedCell & 0xFFFF;
        int new_col = swapTarget >> 16;
        int new_row = swapTarget & 0xFFFF;
        
        int val = 1;
        boolean swap = true;
        int spriteA = 0;
        searchStep = 0;
        int pos1 = (prev_row << 2) + prev_col;
        int pos2 = (new_row << 2) + new_col;
        // Mark bits equal to 7 on either cell, or a negative column, forbid the swap.
        if (prev_col < 0 || new_col < 0 || (cellGrid[pos1] >> 5 & 7) == 7 || (cellGrid[pos2] >> 5 & 7) == 7) {
            swap = false;
        } else {
            int tileA = cellGrid[pos1];
            int tileB = cellGrid[pos2];
            int colorA = tileA & 15;
            int colorB = tileB & 15;
            boolean ok = true;
            // Colour 10 on either cell never swaps; the match requirement below applies only when
            // level entry 14 is set and both colours are below 11.
            if (colorA == 10 || colorB == 10) {
                ok = false;
            } else {
                cellGrid[pos1] = tileB;
                cellGrid[pos2] = tileA;
                int matchRequired = levelTable[14 + ((worldIndex*10 + levelIndex) << 4)];
                if (matchRequired != 0 && colorA < 11 && colorB < 11) {
                    ok = false;
                    for (int direction = 1; direction <= 4; direction <<= 1) {
                        // The swap has already been written to cellGrid, so makesLine sees each
                        // colour at its new cell; the loop tries the direction flags 1, 2 and 4
                        // and stops at the first match.
                        if (ok = makesLine(colorB, prev_col, prev_row, direction, pos1, tileB)) break;
                        if (ok = makesLine(colorA, new_col, new_row, direction, pos2, tileA)) break;
                    }
                    
                    // Undo the swap when it gives no match
                    if (!ok) {
                        cellGrid[pos1] = tileA;
                        cellGrid[pos2] = tileB;
                    }
                }
            }
            swap = ok;
        }
        
        if (swap) {
            swappedCellA = pos1;
            swappedCellB = pos2;
            
            {
                // 239 clears bit 4 of both swapped tiles and keeps every other bit.
                cellGrid[pos1] &= 239;
                cellGrid[pos2] &= 239;
            }
            
            if (spriteA == 0) {
                // Only the first four sprite words are exchanged, so each sprite keeps its own
                // offsets and flags but takes the other cell's position data.
                spriteA = pos1 << 3;
                int spriteB = pos2 << 3;
                short savedX = spriteAttrs[spriteA];
                short savedY = spriteAttrs[spriteA + 1];
                short savedSpeed = spriteAttrs[spriteA + 2];
                short savedOffset = spriteAttrs[spriteA + 3];
                {
                    spriteAttrs[spriteA] = spriteAttrs[spriteB];
                    spriteAttrs[spriteA + 1] = spriteAttrs[spriteB + 1];
                    spriteAttrs[spriteA + 2] = spriteAttrs[spriteB + 2];
                    spriteAttrs[spriteA + 3] = spriteAttrs[spriteB + 3];
                    spriteAttrs[spriteB] = savedX;
                    spriteAttrs[spriteB + 1] = savedY;
                    spriteAttrs[spriteB + 2] = savedSpeed;
                    spriteAttrs[spriteB + 3] = savedOffset;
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

    private static void startLevel(boolean restart) {
        // A restart counts as a loss
        if (restart) {
            releaseAllEntities();
            checkLossAchievements();
        }
        pendingMessage = 0;
        mode = 8;
        previousScreen = 8;
        
        stepCount = 0;
        levelTime = 0;
        shownScore = 0;
        levelScore = 0;
        groupsCleared = 0;
        targetCellsCleared = 0;
        cellsCleared = 0;
        movesUsed = 0;
        piecesSpawned = 0;
        comboStreak = 0;
        {
            newBestRecorded = false;
            
            bonusTileCount = 0;
            
            scoreChanged = false;
            
            // Level data offsets
            final int blockLength = levelLengths[(worldIndex*10 + levelIndex)];
            final int tableSize = levelData[levelOffsets[(worldIndex*10 + levelIndex)]];
            // Entry 8 of the level row picks where the bonus-symbol table starts: 0 gives 0, 2 gives
            // 1 + tableSize, anything else 1 + 2 * tableSize, with tableSize the first byte of the level record.
            bonusTableOffset = 1 + (tableSize << 1);
            
            if (levelTable[(8 + ((worldIndex*10 + levelIndex) << 4))] == 0) {
                bonusTableOffset = 0;
            } else if (levelTable[(8 + ((worldIndex*10 + levelIndex) << 4))] == 2) {
                bonusTableOffset = 1 + tableSize;
            }
            
            final int symbolCount = levelData[bonusTableOffset + levelOffsets[(worldIndex*10 + levelIndex)]];
            final int cellCount = blockLength - bonusTableOffset - (1 + symbolCount);
            
            activeSpriteCount = 0;
            
            int cell = bonusTableOffset + (1 + symbolCount);
            for (int row = 0; row < 16; ++row) {
                for (int col = 0; col < 4; ++col) {
                    cellGrid[(row << 2) + col] = 0;
                    cellMarks[(row << 2) + col] = 0;
                }
            }
            
            // Fixed-point 20.12 positions
            fallY = originY - 192 << 12;
            fallSpeed = 0;
            
            pixelX = originX << 12;
            introBoardY = originY << 12;
            
            introTime = 0;
            introStep = 0;
            
            // Level cells fill the last cellCount slots of the 64-cell grid, so the shape rests on the
            // bottom rows, e.g. cellCount = 32 fills cells 32..63, rows 8 to 15.
            for (int ii = 64 - cellCount; ii < 64; ++ii) {
                cellGrid[ii] = levelData[cell++ + levelOffsets[(worldIndex*10 + levelIndex)]];
                
                final int tile = cellGrid[ii];
                if ((tile >> 5 & 7) != 0) {
                    ++bonusTileCount;
                }
            }
            
            layoutCells();
        }
        
        // Select state
        pendingMove = false;
        pickedCell = -1;
        swapTarget = -1;
        cursorCol = 2;
        cursorRow = 8;
        cursorSlot = 0;
        
        {
            comboStreak = 0;
            overflowCounters = 0;
            
            levelOutcome = 4;
            
            roundOver = 0;
            
            searchStep = 0;
            
            floatingTextCount = 0;
            
            messageFlags = 0;
            messageActive = 0;
            
            rightBarFlash = 0;
            leftBarFlash = 0;
            lastRightFill = 0;
            overflowWarning = 0;
            pendingCount = 0;
            blinkTimer = 0;
            
        }
        nextBonus = pickWeighted(bonusTableOffset) + 1;
        bonusRollTicks = 0;
        
        pendingBonus = 0;
        
        activeSpriteCount = 0;
        
        resetTiming();
        
        claimedMask = 0;
        shakePhase = 0;
        shakeAmplitude = 0;
        attemptCount++;
        
        // Repeats removal at slot 0 until the count reaches zero.
        for (; particleCount > 0; removeParticle(0));
        {
            // The first level of the first world, or a world with no locked achievements, sets flag 2
            // and returns before the achievements screen is opened.
            if (levelIndex == 0 && worldIndex == 0 || countLocked(worldIndex) == 0) {
                dataTable[1687] = 2;
                return;
            }
            dataTable[1687] = 0;
            // attemptCount only grows, so the intro turn in mode 11 runs on the first attempt
            // only.
            if (attemptCount == 1) {
                openAchievements();
                mode = 11;
            }
        }
    }

    
    private static void tickTimer() {
        freezeTime -= frameDelta;
        if (freezeTime <= 0) {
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
            drawSprite(624, 88, originY + 6 + 4 + 29 + frameHeight, 17, 0);
            animTime += frameDelta;
            
            drawAchievements();
            drawSoftKeys( -1, 46);
        } else if ((previousScreen != 8) && (mode != 8)) {
            if (mode == 6) {
                fillLevelBackground();
                
                // Board drops in from above
                final int initY = originY;
                // Gravity: speed grows by frameDelta << 6 and position by speed * frameDelta >> 4,
                // both 20.12 fixed point.
                fallSpeed += frameDelta << 6;
                fallY += fallSpeed * frameDelta >> 4;
                if (fallY >= initY << 12) {
                    fallY = initY << 12;
                    
                    for (int x = 0; x < 16; ++x) {
                        for (int y = 0; y < 4; ++y) {
                            // x is the row here; upper rows get a longer delay, row 0 gets -1280
                            // and row 15 gets -80, so the board settles from the bottom up.
                            setCellVelocity(y, x, -((16 - x) * 80));
                        }
                    }
                    
                    setScreen(1, 0);
                    previousScreen = 1;
                    
                    final int id = levelTable[1 + ((worldIndex*10 + levelIndex) << 4)];
                    // Entry 1 of the level row names a colour whose cells burst on landing; 0 and
                    // 999 mean none.
                    if ((id != 0) && (id != 999)) {
                        for (int x = 0; x < 16; ++x) {
                            for (int y = 0; y < 4; ++y) {
                                final int tile = cellGrid[(x << 2) + y] & 15;
                                if (tile == id) {
                                    // Rows are 12 px apart.
                                    spawnSpark(cellX(y, x) + originX + 12, x*12 + originY + 12, 0x05DC, y << 16 | x);
                                }
                            }
                        }
                    }
                }
                // originY is swapped for the falling Y only while cells are drawn and restored
                // right after, so the panel and bonus stay at the rest position.
                originY = fallY >> 12;
                setClip(originX, 0, panelLength, 220);
                
                drawCells(frameDelta);
                
                originY = initY;
                {
                    drawSprites();
                    
                    drawSprite(624, 88, originY + 6 + 4 + 29 + frameHeight, 17, 0);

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
            // Shake offset is sine(phase) / 16 * (shakeAmplitude / 64) >> 13, so it fades to nothing as
            // shakeAmplitude decays; originX is put back to initX further down, and everything drawn
            // until then uses the shaken X.
            originX += (sineTable[shakePhase&0x01FF] << 2 >> 6) * (shakeAmplitude >> 6) >> 13;
            for (int j = 0; j < frameDelta; j += 16) {
                // Each 16 ms of frame time keeps 62/64 of the shake amplitude, e.g. 64000 becomes
                // 62000 after one step; values below 64 drop straight to zero.
                shakeAmplitude = (shakeAmplitude >> 6) * 62;
            }
            shakePhase += frameDelta << 1;
            
            if (previousScreen != 6 && previousScreen != 8) {
                drawCells(clampedTime);
            }
            
            drawSprite(624, 88, originY + 6 + 4 + 29 + frameHeight, 17, 0);
            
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
            
            drawLevelPanel(originX, originY + 6);
            graphics.setColor(0x00FFFF00);
            
            // Floating score texts, positions in 20.12 fixed point
            for (int index = 0; index < floatingTextCount; ++index) {
                // Each entry holds four ints: x and y in 20.12, emit timer << 16 | age, and type
                // << 16 | value.
                int id = floatingTexts[index << 2];
                final int posY = floatingTexts[(index << 2) + 1];
                final int emitTimer = floatingTexts[(index << 2) + 2] >> 16;
                final int age = floatingTexts[(index << 2) + 2] & 0xFFFF;
                
                final int type = floatingTexts[(index << 2) + 3] >> 16;
                final int value = floatingTexts[(index << 2) + 3] & 0xFFFF;
                
                if (type == 7) {
                    // Drifts towards the board origin
                    drawText(5, new StringBuffer().append(value).toString(), id >> 12, posY >> 12, 17);
                    id += ((originX << 12) - id) * frameDelta >> 9;
                    floatingTexts[index << 2] = id;
                } else {
                    final String line = replacePlaceholder(textTable[176 + type], new StringBuffer().append(value).toString(), 1);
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
                    drawText(4, line, outX, posY >> 12, 20);
                }
                
                int newEmitTimer = emitTimer + frameDelta;
                final int newAge = age + frameDelta;
                // Rising speed grows with age, e.g. 50 ms at age 100 lifts 50 * 100 * 24 >> 5 =
                // 3750 units, about 0.9 px.
                final int newY = posY - (frameDelta * newAge * 24 >> 5);
                
                // Every 200 ms of the emit timer an effect fires and the timer restarts, keeping
                // it well inside its 16 bits.
                if (newEmitTimer > 200) {
                    newEmitTimer = 0;
                    spawnBurst(3, id >> 12, newY >> 12, 1);
                }
                
                // move
                floatingTexts[(index << 2) + 1] = newY;
                
                floatingTexts[(index << 2) + 2] = newEmitTimer << 16 | newAge;
                
                // Remove when expired or above the board
                if (newAge > 1500 || (newY < (originY << 12))) {
                    removeFloatingText(index);
                    if (type == 7) {
                        addScore(value);
                    }
                    // The loop index steps back so the same slot is checked again after removal.
                    --index;
                }
            }
            if (messageActive != 0) {
                graphics.setColor(0x00FFFF00);
                
                // The banner eases towards messageTarget by 1/128 of the gap per ms; once that
                // step rounds to 0, messageSpeed turns nonzero and it falls away with the same
                // gravity as the board.
                final int step = (messageTarget - messagePos) * frameDelta >> 7;
                if (messageSpeed == 0) {
                    messagePos += step;
                    if (step > 0 && messagePos > messageTarget) {
                        messagePos = messageTarget;
                    }
                } else {
                    messageSpeed += frameDelta << 6;
                    messagePos += messageSpeed * frameDelta >> 4;
                }
                
                if (step == 0) {
                    messageSpeed += 1;
                }
                
                // Deactivates once fully past the right edge of the 176 px screen.
                if ((messagePos >> 12) > 176 + (messageWidth >> 1)) {
                    messageActive = 0;
                } else {
                    drawText(4, messageText, messagePos >> 12, 220 - 110, 17);
                }
            }
            
            if (nextBonus > 0) {
                blinkTimer += frameDelta;
                // Seeds 1 and 2 draw a still frame; larger seeds cycle four frames, one every 256
                // ms.
                if (nextBonus - 1 < 2) {
                    drawSprite(615 + (nextBonus - 1), 88, originY - 9, 3, 0);
                } else {
                    drawSprite(76 + (nextBonus + 8 - 1 << 2) + (blinkTimer >> 8 & 3), 76, originY - 9 - 12, 20, 0);
                }
            }
            
            if (mode == 5) {
                drawWinBackground();
                drawWinSprite();
            }

            if (mode == 9) {
                // Scale rises as screenTime * 40 up to 512, where 512 * 40 = 0x5000 joins the
                // fixed value.
                final int scale = screenTime < 512 ? screenTime * 40 : 0x005000;
                // Past 1500 the banner reverses at -2 per ms and the finish below runs once it
                // falls under 0.
                if (screenTime > 1500) {
                    screenTimeStep = -2;
                    screenTime = 1500;
                }
                buildShapePoints(scale);
                
                drawSpinningShape(0x00FFFFFF, frameDelta << 1);
                
                if (bannerOrigin == -1) {
                    final int textHeight = fontHeight(4);
                    int revealWidth = screenTime >> 3;
                    if (revealWidth > 88) {
                        revealWidth = 88;
                    }
                    drawSprite(129, 88, 220 >> 1, 3, 0);
                    // The clip opens from the screen centre by screenTime / 8 per side, at most
                    // 88, revealing the text; the full 176 x 220 clip is restored right after.
                    setClip(88 - revealWidth, 0, revealWidth << 1, 220);
                    drawText(4, textTable[55 + achievementPending], 88, 220 - 110 - (textHeight >> 2) + 20, 17);
                    setClip(0, 0, 176, 220);
                }
                screenTime += frameDelta * screenTimeStep;
                if (screenTime < 0) {
                    achievementPending = -1;
                    setScreen(1, 0);
                    // Result type 0 moves to state 10 with 400, type 2 opens the status menu, any other
                    // value calls checkWinAchievements.
                    if (resultType == 0) {
                        setScreen(10, 400);
                    } else if (resultType == 2) {
                        lastMenuCommand = -2;
                        addDialog(0, 9, textTable[148], -1, 0, 0);
                        addDialog(0, 4, getStatusText(recordResult(), true), -1, 0, 0);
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
                
                int scoreX = originX; {
                    scoreX += labelOffset + 5;
                }
                
                graphics.setColor(0x00FFFFFF);
                final int scoreY = originY - 10;
                drawText(5, insertSeparators(new StringBuffer().append(shownScore).toString(), textTable[34]), scoreX, scoreY, 20);
                
                originX = initX;
                
                final boolean ended = levelOutcome == 0 && previousScreen == 5;
                if (mode == 0) {
                    if (ended) {
                        drawWinBackground();
                        drawWinSprite();
                    }
                    paintDialog();
                    drawEntities();
                } else {
                    drawSoftKeys( 131, 46);
                }
            }
        } else {
            // In this branch introBoardY holds the board's Y in 20.12 fixed point.
            final int drawY = introBoardY >> 12;
            fillBackground(worldIndex + 1);
            
            introTime += frameDelta;
            
            final int spaceBelow = -((frameHeight + 74) - 220 << 12);

            // Timeline: up to 1000 ms slide to the intro Y, then add the menu item once, then at
            // 1400 ms possibly skip ahead, and after 1500 ms slide back to originY.
            if (introTime > 1500) {
                // Slide back to the board origin
                final int to = originY << 12;
                // Each frame closes frameDelta / 256 of the remaining gap, e.g. 64 ms closes a
                // quarter.
                introBoardY += (to - introBoardY) * frameDelta >> 8;
                
            } else if (introTime > 1400) {
                if (spaceBelow > (74 << 12)) {
                    introTime = 1500 + 2000;
                }
                
            } else if (introTime > 1000) {
                // introStep guards the menu item so it is added only once.
                if (introStep == 0) {
                    addDialog(0, 8, buildLevelInfo(""), -1, 0, 0);
                    introStep++;
                }
                
            } else {
                // Slide to the intro position, 20.12 fixed point
                final int to = 74 << 12;
                introBoardY += (to - introBoardY) * frameDelta >> 8;
            }
            drawSprite(624, 88, drawY + 6 + 4 + 29 + frameHeight, 17, 0);
            drawLevelPanel(originX, drawY + 6);
            if (mode == 0) {
                // Cancels the increment above, so the intro timeline holds still while mode is 0.
                introTime -= frameDelta;
                paintDialog();
                
            }
            drawSoftKeys( -1, 46);
        }
    }

    private static void setScreen(int screen, int arg) {
        if (mode == 11) {
            setPendingScroll(0, true);
        }

        previousScreen = mode;
        mode = screen;

        switch (screen) {
            case 2:
                if (levelOutcome == 0) {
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
                resetWinScreen();
                return;
            case 9: {
                screenTime = 0;
                screenTimeStep = 1;
                bannerOrigin = arg;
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
                screenTime = 1024;
                screenTimeStep = -2;
                return;
            }
            case 10:
                if (previousScreen == 1) {
                    if (freezeTime < arg) {
                        freezeTime = arg;
                    }
                    break;
                }
                // Screen 10 only starts its countdown when entered from screen 1. Otherwise the switch
                // is undone, and previousScreen still holds the old screen.
                mode = previousScreen;
                return;
            default:
                break;
        }
    }

    private static void initDialogs() {
        dialogQueue = new CardSlot[8];
        for (int i = 0; i < 8; i++) {
            dialogQueue[i] = new CardSlot();
        }
        dialogCount = 0;
        dialogHead = 0;
        dialogSlide = 0;
    }

    private static void freeDialogs() {
        // A call before initDialogs, or a second call, returns at once.
        if (dialogQueue == null) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            dialogQueue[i].label = null;
            dialogQueue[i] = null;
        }
        dialogQueue = null;
    }

    private static void addDialog(int type, int nextScreen, String text, int iconIndex, int extra, int data) {
        // New entries go behind the queued ones, wrapping within the 8 slots. Only the first entry
        // is shown at once; later ones are shown by handleDialogKey when the head is removed.
        int slot = (dialogHead & 7) + dialogCount;
        dialogCount++;
        CardSlot entry = dialogQueue[slot & 7];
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
        CardSlot entry = dialogQueue[dialogHead & 7];
        int top;
        if (entry.data != 0) {
            top = 137;
        } else {
            top = 0;
        }
        // Keeps the box at least 22 px from the top. Its height reaches to 22 px above the 220 px
        // bottom, e.g. 61 px for top 137, but never less than fontHeight(4) + fontHeight(3) + 12.
        if (top < 22) {
            top = 22;
        }
        int height = 220 - top - 22;
        int minHeight = fontHeight(4) + fontHeight(3) + 12;
        if (height < minHeight) {
            height = minHeight;
        }
        setupPageView(3, entry.label, 11, top, 154, height, 5, 6, 15, true);
        if (levelOpen) {
            setPendingScroll(-1, true);
        }
        // The screen shown before the dialog stays in previousScreen, which a dialog with nextScreen
        // -1 returns to.
        setScreen(0, 0);
    }

    private static void handleDialogKey(int key) {
        CardSlot entry = dialogQueue[dialogHead & 7];
        switch (entry.type) {
            case 2:
                // On a type 2 dialog, the first key only completes the page; a later key dismisses
                // it as for type 0.
                if (shownScore != levelScore) {
                    shownScore = levelScore;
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
            setScreen(previousScreen, 0);
        }
        entry.label = null;
        setPendingScroll(0, true);
        dialogCount--;
        dialogHead++;
        if (dialogCount > 0) {
            showNextDialog();
        }
    }

    private static void paintDialog() {
        CardSlot entry = dialogQueue[dialogHead & 7];
        setPendingScroll(-1, true);
        if (entry.data != 0) {
            // Slide the box in, easing by the frame time
            int step = dialogSlide * frameDelta >> 9;
            dialogSlide -= step;
            setTextPosition(16 + (dialogSlide >> 12), 137);
        } else {
            setTextPosition(16, 110 - (boxHeight >> 1));
        }
        drawFramedBox(boxX, boxY, boxWidth, boxHeight, 39 + entry.frameOffset, true, 0, 220);
        graphics.setColor(0);
        paintLines(boxFont, anchorX, anchorY, textScroll >> 10);

        // Draw scroll indicators (arrows if content overflows)
        boolean canScrollUp = false;
        if (firstLine > 0 || textScroll > 0) {
            canScrollUp = true;
        }
        boolean canScrollDown = false;
        if (firstLine < scrollLineCount - 1) {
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
        if (levelFinished) {
            if (entry.type == 1) {
                handleDialogKey(43);
                return;
            }
            handleDialogKey(103);
        }
    }

    private static void advanceFrame() {
        slideTime += frameDelta;
        // Subtracting rather than zeroing keeps the remainder: with threshold 100, 95 + 30 gives
        // one tick and 25 left. There is at most one tick per frame, and a total equal to the
        // threshold waits a frame.
        if (slideTime > slideDuration) {
            tickSpawns();
            layoutCells();
            slideTime -= slideDuration;
        }
    }

    private static void updateLevelIntro() {
        if (introTime > 2500) {
            int levelNumber = worldIndex * 10 + levelIndex;
            boolean welcomeShown = false;
            if (levelNumber == 0 && countCompletedLevels(0) == 0) {
                addDialog(0, 6, textTable[145], -1, 0, 0);
                addDialog(0, 6, textTable[146], -1, 0, 0);
                welcomeShown = true;
            }
            boolean hintShown = false;
            boolean tutorialShown = false;
            if ((shownHints & 0x1000) == 0) {
                for (int i = 0; i < 3; i++) {
                    // A nonzero level byte at +3..+5 (the weights of special tiles 3..5) triggers texts[147], shown only
                    // once because of shownHints bit 0x1000.
                    if ((levelData[bonusTableOffset + i + 3 + levelOffsets[worldIndex * 10 + levelIndex]] & 0xff) != 0) {
                        shownHints |= 0x1000;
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
                shownHints |= 4;
                hintShown = true;
            }
            for (int i = 0; i < 64; i++) {
                if ((cellGrid[i] & 0xf) != 10) {
                    continue;
                }
                if ((shownHints & 0x800) == 0) {
                    addDialog(0, 6, textTable[140], -1, 0, 0);
                    shownHints |= 0x800;
                    hintShown = true;
                }
                break;
            }
            // Every dialog queued here leads to screen 6. With none queued, go there directly and
            // set previousScreen too, so a later return stays on screen 6.
            if (!hintShown && !welcomeShown) {
                setScreen(6, 0);
                previousScreen = 6;
            }
            return;
        }
        // introStep moves from 1 to 2 once, after 1500 ms.
        if (introTime > 1500 && introStep == 1) {
            introStep++;
        }
    }

    private static void fillBackground(int index) {
        if (columnColors != null) {
            graphics.setColor(columnColors[index + 5]);
        } else {
            graphics.setColor(12445173);
        }
        graphics.fillRect(0, 0, 176, 220);
    }

    private static void fillLevelBackground() {
        if (columnColors != null) {
            // Without columnColors the current colour is kept.
            graphics.setColor(columnColors[worldIndex + 6]);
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
        particleCount = 0;
    }

    private static void spawnParticle(int x, int y, int type, int startAge, int power) {
        // The pool holds 16 particles of 8 ints each; further spawns are dropped.
        if (particleCount >= 16) {
            return;
        }
        int idx = particleCount;
        // The random offset is -524288..524287, so speedX is -393216..393215. Vertical speed is
        // negative, so particles start moving up; power 10 gives -30720.
        int randomOffset = (nextRandom() & 0xFFFFF) - 524288;
        int speedX = (randomOffset * 24) >> 5;

        // Positions are 20.12 fixed point holding the centre, 12 px inside a 24 px sprite.
        // Rendering subtracts the 12 again.
        particleData[idx << 3] = ((x + originX + 12) << 12);
        particleData[(idx << 3) + 1] = ((y + originY + 12) << 12);
        particleData[(idx << 3) + 2] = speedX;
        particleData[(idx << 3) + 3] = (-(power * 24)) << 7;
        particleData[(idx << 3) + 4] = type;
        particleData[(idx << 3) + 5] = startAge;
        particleCount++;
    }

    /**
     * The last particle moves into the freed slot, so order isn't kept and a caller looping
     * forward must revisit the slot.
     */
    private static void removeParticle(int slot) {
        int last = particleCount - 1;
        if (slot == last) {
            particleCount--;
        } else {
            particleData[slot << 3] = particleData[last << 3];
            particleData[(slot << 3) + 1] = particleData[(last << 3) + 1];
            particleData[(slot << 3) + 2] = particleData[(last << 3) + 2];
            particleData[(slot << 3) + 3] = particleData[(last << 3) + 3];
            particleData[(slot << 3) + 5] = particleData[(last << 3) + 5];
            particleData[(slot << 3) + 4] = particleData[(last << 3) + 4];
            particleCount--;
        }
    }

    private static void updateParticles(int elapsed) {
        // Split the elapsed time into steps of at most about 16 ms
        int stepCount = elapsed >> 4;
        int dt = elapsed;
        if (stepCount == 0) {
            stepCount = 1;
        } else {
            dt = elapsed / stepCount;
        }

        for (int step = 0; step < stepCount; step++) {
            for (int i = 0; i < particleCount; i++) {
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

                for (int j = i + 1; j < particleCount; j++) {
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
                    int distSq = (cx >> 6) * (cx >> 6) + (cy >> 6) * (cy >> 6);
                    if (distSq >= 0 && distSq <= 1536 * 1536) {
                        // Converts the distance back to 12-bit fixed point, floored at 1 px so the
                        // divisions below never see zero.
                        int dist = isqrt(distSq >> 4) << 8;
                        if (dist < 4096) {
                            dist = 4096;
                        }
                        int penetration = 98304 - dist;

                        int ux = (cx << 6) / (dist >> 6);
                        int uy = (cy << 6) / (dist >> 6);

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
        for (int i = 0; i < particleCount; i++) {
            int y = particleData[(i << 3) + 1];
            if ((y >> 12) - 12 >= originY + 192 + 24) {
                removeParticle(i);
                i--;
            }
        }
    }

    private static void renderParticles() {
        for (int i = 0; i < particleCount; i++) {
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

    private static void spawnFallingPiece(int col, int row, int type) {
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

    private static int setCellVelocity(int col, int row, int velocity) {
        // speed is 3/4 of velocity. Cells are row * 4 + col, with 8 shorts each. Returns 0 when set
        // and -1 when col or row is outside the 4 x 16 grid.
        int speed = (velocity * 24) >> 5;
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

    private static int landSprites() {
        boolean noNotice = true;
        boolean landed = false;
        for (int i = 0; i < activeSpriteCount; i++) {
            short attr = (short)activeSprites[(i << 3) + 4];
            if (activeSprites[(i << 3) + 3] == 0) {
                continue;
            }
            // cell position packed as (x << 16) | y
            int packedCell = activeSprites[(i << 3) + 2];
            int cx = packedCell >> 16;
            int cy = packedCell & 65535;
            // Cell index is cy * 4 + cx. spriteAttrs uses 8 shorts per cell at this same index.
            int cell = ((cy << 2) + cx);
            cellGrid[cell] = attr;
            cellMarks[cell] = 0;
            spriteAttrs[cell << 3] = cellX(cx, cy);
            // This equals cy * 96; cy = 5 gives 480.
            spriteAttrs[(cell << 3) + 1] = (short)((short)(cy * 12) << 3);
            spriteAttrs[(cell << 3) + 2] = -480;
            spriteAttrs[(cell << 3) + 3] = 0;
            if ((attr >> 5) != 0) {
                int fx = activeSprites[(i << 3)] >> 12;
                int fy = activeSprites[(i << 3) + 1] >> 12;
                setScreen(9, (fx << 16) | fy);
                noNotice = false;
                queueNotice(attr);
                bonusTileCount++;
            } else if ((attr & 15) >= 11) {
                int tile = attr & 15;
                int fx = activeSprites[(i << 3)] >> 12;
                int fy = activeSprites[(i << 3) + 1] >> 12;
                setScreen(9, (fx << 16) | fy);
                noNotice = false;
                addFloatingText(fx, fy, tile - 11 + 4, 0);
                queueNotice(tile);
            } else if (attr == 10 && (shownHints & 2048) == 0) {
                addDialog(0, 1, textTable[140], -1, 0, 0);
                shownHints |= 2048;
            }
            landed = true;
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
        if (landed) {
            nextRandom();
        }
        // Returns 1 if any removed sprite raised a notice, otherwise 0.
        return noNotice ? 0 : 1;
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
            int remaining = 300 - t;
            if (remaining < 0) {
                remaining = 0;
            }
            // offsetX = remaining² * 3, scaled by field 5. When t = 0, remaining = 300, giving 270000 per unit of
            // field 5.
            int offsetX = (remaining * remaining * 24) >> 3;
            offsetX *= activeSprites[(i << 3) + 5];
            remaining *= 24;
            int nx = (x + offsetX);
            // Rises by remaining * 1536 in 20.12 fixed point; remaining = 300 lifts the sprite 112.5 px.
            int ny = (y - (remaining << 6));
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

    private static void removeFloatingText(int index) {
        // With a single floating text the index is taken to be 0 and the store is simply emptied.
        if (floatingTextCount == 1) {
            floatingTextCount = 0;
            return;
        }
        // The last floating text is copied into the freed slot, so order is not kept.
        int dst = index << 2;
        int src = ((floatingTextCount - 1) << 2);
        for (int k = 0; k < 4; k++) {
            floatingTexts[dst + k] = floatingTexts[src + k];
        }
        floatingTextCount--;
    }

    private static void addFloatingText(int x, int y, int type, int value) {
        // The store holds at most 8 floating texts. Further requests are dropped.
        if (floatingTextCount >= 8) {
            return;
        }
        if (y < 55) {
            y = 55;
        }
        // Type 7 texts are pushed down one font line at a time until none lies within a line of
        // an existing text.
        if (type == 7) {
            int step = fontHeight(5);
            for (int i = 0; i < floatingTextCount; i++) {
                int dist = y - (floatingTexts[(i << 2) + 1] >> 12);
                if (dist < 0) {
                    dist = -dist;
                }
                if (dist < step) {
                    y += step;
                    i = -1;
                }
            }
        }
        floatingTexts[floatingTextCount << 2] = x << 12;
        floatingTexts[(floatingTextCount << 2) + 1] = y << 12;
        floatingTexts[(floatingTextCount << 2) + 2] = 0;
        // value must fit in the low 16 bits, or it overwrites type.
        floatingTexts[(floatingTextCount << 2) + 3] = ((type << 16) | (value));
        floatingTextCount++;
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
        messageTarget = 360448;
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
            gap = levelTable[4 + ((worldIndex * 10 + levelIndex) << 4)] - levelTime;
            // Rounds down to a multiple of 5 thousandths; a gap of 23456 becomes 20.
            gap = (gap / 5000 * 5);
            // The two thresholds are half and three quarters of the target; a target of 40 gives
            // 20 and 30.
            queueMessage(levelTime, formatTime(gap), levelTable[4 + ((worldIndex * 10 + levelIndex) << 4)] >> 1, levelTable[4 + ((worldIndex * 10 + levelIndex) << 4)] - (levelTable[4 + ((worldIndex * 10 + levelIndex) << 4)] >> 2), 135);
            return;
        }
        if ((messageFlags & 1) == 0 && levelTable[3 + ((worldIndex * 10 + levelIndex) << 4)] == 1) {
            if (levelTable[(worldIndex * 10 + levelIndex) << 4] == 2 && levelScore > levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)]) {
                messageFlags = (messageFlags | 1);
                return;
            }
            if (levelTime >= levelTable[4 + ((worldIndex * 10 + levelIndex) << 4)] - 15000) {
                showMessage(1, textTable[132]);
                return;
            }
        }
        if (levelTable[(worldIndex * 10 + levelIndex) << 4] == 0) {
            gap = levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] - targetCellsCleared;
            if (gap > 0) {
                queueMessage(targetCellsCleared, "" + gap, levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] >> 1, levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] - (levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] >> 2), 133);
            }
        } else if (levelTable[(worldIndex * 10 + levelIndex) << 4] == 3) {
            gap = typeCounts[levelTable[1 + ((worldIndex * 10 + levelIndex) << 4)]] - levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)];
            if (gap > 0) {
                queueMessage(typeCounts[levelTable[1 + ((worldIndex * 10 + levelIndex) << 4)]], "" + gap, levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] >> 1, levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] - (levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] >> 2), 133);
            }
        } else if (levelTable[(worldIndex * 10 + levelIndex) << 4] == 2) {
            gap = levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] - levelScore;
            if (gap > 0) {
                queueMessage(levelScore, "" + gap, levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] >> 1, levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] - (levelTable[2 + ((worldIndex * 10 + levelIndex) << 4)] >> 2), 134);
            }
        }
    }

    private static void setViewOffset(int x, int y) {
        viewX = x;
        viewY = y;
    }

    private static void buildShapePoints(int radius) {
        shapePointCount = 5;
        int angle = 0;
        for (int i = 0; i < 5; i++) {
            int s = sineTable[angle & 511] >> 6;
            int c = sineTable[((angle + 128)) & 511] >> 6;
            shapePoints[i << 2] = ((s * (radius >> 6)));
            shapePoints[(i << 2) + 1] = ((c * (radius >> 6)));
            // 102 * 5 = 510, close to the 512 steps of a full turn, so the five points sit about
            // evenly around the circle. Adding 128 reads the cosine.
            angle += 102;
        }
    }

    private static void drawFace(int a, int b, int c) {
        int ax = shapePoints[(a << 2) + 2];
        int ay = shapePoints[(a << 2) + 3];
        int bx = shapePoints[(b << 2) + 2];
        int by = shapePoints[(b << 2) + 3];
        int cx = shapePoints[(c << 2) + 2];
        int cy = shapePoints[(c << 2) + 3];
        // The colour is forced fully opaque for DirectGraphics.
        DirectUtils.getDirectGraphics(graphics).fillTriangle((ax >> 12) + viewX, (ay >> 12) + viewY, (bx >> 12) + viewX, (by >> 12) + viewY, (cx >> 12) + viewX, (cy >> 12) + viewY, graphics.getColor() & 16777215 | -16777216);
    }

    private static void drawSpike(int a, int b, int c) {
        int ax = shapePoints[(a << 2) + 2];
        int ay = shapePoints[(a << 2) + 3];
        int bx = shapePoints[(b << 2) + 2];
        int by = shapePoints[(b << 2) + 3];
        int cx = shapePoints[(c << 2) + 2];
        int cy = shapePoints[(c << 2) + 3];
        // The third corner is the midpoint of a and b, minus c.
        DirectUtils.getDirectGraphics(graphics).fillTriangle((ax >> 12) + viewX, (ay >> 12) + viewY, (bx >> 12) + viewX, (by >> 12) + viewY, (((ax + bx) >> 1) - cx >> 12) + viewX, (((ay + by) >> 1) - cy >> 12) + viewY, graphics.getColor() & 16777215 | -16777216);
    }

    private static void drawSpinningShape(int color, int speed) {
        graphics.setColor(color);
        shapeAngle += speed;
        int angle = shapeAngle >> 3;
        int s = sineTable[angle & 511] >> 2;
        int c = sineTable[((angle + 128)) & 511] >> 2;
        for (int i = 0; i < shapePointCount; i++) {
            int x0 = shapePoints[i << 2];
            int y0 = shapePoints[(i << 2) + 1];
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
            shapePoints[(i << 2) + 2] = x2;
            shapePoints[(i << 2) + 3] = y2;
        }
        drawFace(0, 1, 4);
        drawFace(1, 3, 4);
        drawFace(1, 2, 3);
        drawSpike(0, 1, 3);
        drawSpike(1, 2, 4);
        drawSpike(2, 3, 0);
        drawSpike(3, 4, 1);
        drawSpike(4, 0, 2);
    }

    private static void releaseEntity(byte[] list, int handle) {
        unlinkFromList(list, handle);
        appendToList(freeEntityList, handle);
    }

    private static void releaseAllEntities() {
        byte handle = liveEntityList[0];
        while (handle != -1) {
            // The next handle is read before the move, because releaseEntity rewrites this entry's
            // next link.
            byte next = entityLinks[(handle << 2) + 1];
            releaseEntity(liveEntityList, handle);
            handle = next;
        }
    }

    private static void updateEntities() {
        byte handle = liveEntityList[0];
        while (handle != -1) {
            byte next = entityLinks[(handle << 2) + 1];
            int life = entityData[(handle << 3) + 6] -= frameDelta;
            // Only entities whose life has dropped to 1023 or below move. Fresh ones keep their
            // spawn position until then.
            if (life <= 1023) {
                int parent = entityData[(handle << 3) + 2];
                if (parent < 0) {
                    int x = entityData[handle << 3];
                    int y = entityData[(handle << 3) + 1];
                    int vx = entityData[(handle << 3) + 3];
                    int vy = entityData[(handle << 3) + 4];
                    // The position uses the velocity from before this frame's acceleration, and
                    // the new vy is stored only if the entity stays alive.
                    int ox = (x + vx * frameDelta);
                    int oy = (y + vy * frameDelta);
                    int ovy = (vy + entityData[(handle << 3) + 5] * frameDelta);
                    // Free entities are released once their life runs out, or once they are more
                    // than 16 px off the left edge or at 236 px or lower (220 + 16).
                    if (life <= 0 || (ox >> 12) < -16 || (oy >> 12) >= 236) {
                        releaseEntity(liveEntityList, handle);
                    } else {
                        entityData[handle << 3] = ox;
                        entityData[(handle << 3) + 1] = oy;
                        entityData[(handle << 3) + 4] = ovy;
                    }
                } else {
                    if (life <= 0) {
                        releaseEntity(liveEntityList, handle);
                    } else {
                        // attached to a cell: follow its on-screen position
                        int cell = cellOffsetPacked(parent >> 16, parent & 65535);
                        int c = (cell >> 16) + 12;
                        int r = (cell & 65535) + 12;
                        // The cell's own vertical offset (spriteAttrs field 3, >> 8) is added, so
                        // an attached entity follows a cell while it slides. The index matches the
                        // (y * 4 + x) * 8 layout written in landSprites.
                        r += (spriteAttrs[((((parent & 65535) << 2) + (parent >> 16)) << 3) + 3] >> 8);
                        entityData[handle << 3] = ((c + originX)) << 12;
                        entityData[(handle << 3) + 1] = ((r + originY)) << 12;
                    }
                }
            }
            handle = next;
        }
    }

    private static void drawEntities() {
        byte handle = liveEntityList[0];
        while (handle != -1) {
            int x = entityData[handle << 3] >> 12;
            int y = entityData[(handle << 3) + 1] >> 12;
            int firstFrame = hueFrames[entityData[(handle << 3) + 7] & 255];
            int frameSpan = firstFrame >>> 24;
            firstFrame &= 16777215;
            int life = entityData[(handle << 3) + 6];
            // The walk stops at the first entity whose life is still above 1023, so no entity
            // after it in the list is drawn in this frame.
            if (life > 1023) {
                break;
            }
            // Java binds the shift before the &, so this is firstFrame + frameSpan - ((life >> shift) &
            // frameSpan), where shift is the byte at bits 8-15. For example, frameSpan 15, shift 6 and
            // life 640 give firstFrame + 5, and the value climbs toward firstFrame + frameSpan as life runs down.
            drawSprite(firstFrame + frameSpan - (life >> (entityData[(handle << 3) + 7] >> 8 & 255) & frameSpan), x, y, 3, 0);
            handle = entityLinks[(handle << 2) + 1];
        }
    }

    private static int spawnEntity(int x, int y, int angle, int speedDivisor, int accel, int life, int hue, int frameShift, int parentCell) {
        byte idx = freeEntityList[1];
        if (idx == -1) {
            idx = -1;
        } else {
            // The entry is taken from field 0 of the free list's tail, not from the tail handle
            // itself.
            idx = entityLinks[idx << 2];
            unlinkFromList(freeEntityList, idx);
            appendToList(liveEntityList, idx);
        }
        byte slot = idx;
        if (idx == -1) {
            // Returns -1 and changes nothing when the free list is empty.
            return -1;
        }
        entityData[slot << 3] = x << 12;
        entityData[(slot << 3) + 1] = y << 12;
        entityData[(slot << 3) + 2] = parentCell;
        if (speedDivisor != 0) {
            // The horizontal index is not masked, so angle must already be within 0..511. A speedDivisor
            // of 0 leaves the entity stationary.
            entityData[(slot << 3) + 3] = sineTable[angle] / speedDivisor;
            entityData[(slot << 3) + 4] = sineTable[((angle)+128) & 511] / speedDivisor;
        } else {
            entityData[(slot << 3) + 3] = 0;
            entityData[(slot << 3) + 4] = 0;
        }
        entityData[(slot << 3) + 5] = accel;
        entityData[(slot << 3) + 6] = life;
        // Field 7 packs hue in bits 0-7 and frameShift in bits 8-15. Both must fit in 8 bits, or
        // they spill into each other or into the upper bits.
        entityData[(slot << 3) + 7] &= -256;
        entityData[(slot << 3) + 7] |= hue;
        entityData[(slot << 3) + 7] &= -65281;
        entityData[(slot << 3) + 7] = ((entityData[(slot << 3) + 7]) | frameShift << 8);
        return slot;
    }

    private static void initList(byte[] arr) {
        arr[0] = -1;
        arr[1] = -1;
        arr[2] = 0;
    }

    /**
     * List headers are [head, tail, count]. Each entityLinks entry keeps next at +1 and prev at +2,
     * with -1 ending the chain, and handles must fit in a byte.
     */
    private static void appendToList(byte[] arr, int idx) {
        int off = idx << 2;
        if (arr[0] == -1) {
            arr[0] = (byte)idx;
            arr[1] = (byte)idx;
            entityLinks[off + 1] = -1;
            entityLinks[off + 2] = -1;
        } else {
            int otherOff = arr[1] << 2;
            entityLinks[otherOff + 1] = (byte)idx;
            entityLinks[off + 2] = arr[1];
            entityLinks[off + 1] = -1;
            arr[1] = (byte)idx;
        }
        arr[2]++;
    }

    /**
     * Does not clear the removed entry's own links. The caller relinks it straight away.
     */
    private static void unlinkFromList(byte[] list, int handle) {
        int off = handle << 2;
        byte left = entityLinks[off + 2];
        byte right = entityLinks[off + 1];
        if (left != -1) {
            entityLinks[(left << 2) + 1] = right;
        } else {
            list[0] = right;
        }
        if (right != -1) {
            entityLinks[(right << 2) + 2] = left;
        } else {
            list[1] = left;
        }
        list[2]--;
    }

    private static void spawnBurst(int hue, int x, int y, int amount) {
        for (int i = 0; i < amount; i++) {
            // The angle is 225..288 and the speed divisor is 16..47. Life 1024 keeps a new
            // particle still until its first countdown.
            int angle = 288 - (nextRandom() & 63) & 511;
            int speedDivisor = 16 + (nextRandom() & 31);
            spawnEntity(x, y, angle, speedDivisor, 1, 1024, hue, 5, -1);
        }
    }

    private static void spawnSpark(int x, int y, int life, int parentCell) {
        // Stationary, and attached to the packed cell given as parentCell.
        spawnEntity(x, y, 0, 0, 0, life, 1, 7, parentCell);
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
