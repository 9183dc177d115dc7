import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// A GameCanvas, the main game screen and loop.
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int pngOffset;
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] pngDataChunk = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static int stateId = -1;
    private static int tickCount;
    private static int lastTick;
    private static int frameStart;
    private static int frameDelta;
    private static int elapsedTime;
    private static byte[] resourceData;
    private static boolean paused;
    private static String[] textTable = new String[183];
    private static boolean[] optionFlags = new boolean[20];
    private static Image backBuffer;
    private static Graphics graphics;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int scrollX;
    private static int scrollY;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTimer;
    private static int menuIndex;
    private static int menuCount;
    private static int[] levelTable;
    private static short[] sineTable;
    private static byte levelIndex;
    private static byte worldIndex;
    private static int bestScore2;
    private static int bestScore3;
    private static int bestCount;
    private static byte[] levelData;
    private static int[] cellGrid;
    private static short[] spriteAttrs;
    private static byte[] cellMarks;
    private static byte[] headerBytes;
    private static int originX;
    private static int originY;
    private static int achievementBits;
    private static int hitCount;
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
                addNotice(9, (fx << 16) | fy);
                aux = false;
                queueNotice(attr);
                hitCount++;
            } else if ((attr & 15) >= 11) {
                int f = attr & 15;
                int fx = activeSprites[(i << 3)] >> 12;
                int fy = activeSprites[(i << 3) + 1] >> 12;
                addNotice(9, (fx << 16) | fy);
                aux = false;
                addSegment(fx, fy, f - 11 + 4, 0);
                queueNotice(f);
            } else if (attr == 10 && (achievementBits & 2048) == 0) {
                addMenuItem(0, 1, textTable[140], -1, 0, 0);
                achievementBits |= 2048;
            }
            spawned = true;
            setSpriteFrame(cx, cy + 2, -512);
            setSpriteFrame(cx, cy + 4, -256);
            // The neighbours one and three rows below sit to the left on even rows and to the
            // right on odd rows.
            if ((cy & 1) == 0) {
                setSpriteFrame(cx, cy + 1, -384);
                setSpriteFrame(cx - 1, cy + 1, -384);
                setSpriteFrame(cx, cy + 3, -192);
                setSpriteFrame(cx - 1, cy + 3, -192);
            } else {
                setSpriteFrame(cx, cy + 1, -384);
                setSpriteFrame(cx + 1, cy + 1, -384);
                setSpriteFrame(cx, cy + 3, -192);
                setSpriteFrame(cx + 1, cy + 3, -192);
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
        setClipArea(originX, 0, 176 - (originX << 1), 220);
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
            drawFrame(76 + (((attr & 15) - 1) << 2), fx, fy, 20, 0);
        }
        setClipArea(0, 0, 176, 220);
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
            int step = getFontHeight(5);
            for (int i = 0; i < particleCount; i++) {
                int dist = y - (particleData2[(i << 2) + 1] >> 12);
                if (dist < 0) {
                    dist = -dist;
                }
                if (dist < step) {
                    y += step;
                    i = 0;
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
        messageWidth = measureText(4, messageText);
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
            drawFrame(hue + bright - (life >> (edgeTable[(handle << 3) + 7] >> 8 & 255) & bright), x, y, 3, 0);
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
