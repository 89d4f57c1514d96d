import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All fields are static and shared. loadNextStage fills them in a fixed order across many calls.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static PlayerEntity dataStore;
    public static Entity cursorSprite;
    public static Entity bonusSprite;
    public static Entity bonusItem;
    public static Entity backSprite;
    public static Entity ballSprite;
    public static Entity buttonSprite;
    public static Entity headerSprite;
    public static Entity auxSprite;
    public static int frameCount;
    public static int lastProgress;
    public static byte fadeLevel;
    public static Entity[] effects;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] collisionMap;
    public static int tileSize;
    public static int tileShift;
    public static int mapOffsetX;
    public static int frameCounter2;
    public static byte[][] layerDataA;
    public static byte[][] layerAttributes;
    public static short maxViewX;
    public static short maxOffset;
    public static int[] scaledPixels;
    public static int renderOffsetX;
    public static int cameraX;
    public static int cameraY;
    public static Vector activeObjects = new Vector(24);
    public static int frameIndex2;
    public static SpriteSheet[] animations;
    public static int currentLevel;
    public static int enemyCount2;
    public static Image backdrop;
    public static Graphics backBuffer2;
    public static int killCount;
    public static short[] frameX;
    public static Image[] iconImages;
    public static SpriteSheet[] effectAnims;
    public static byte[] altLevelData;
    public static short[] altFrameOffsets;
    public static byte[][] levelBytes;
    public static int clipWidth;
    public static int clipHeight;
    public static byte[] attributeData;
    /**
     * Stage load progress from 0 to 100; 0 starts a fresh load.
     */
    public static int mapInitStatus = 0;
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    public static int fadeAlpha;
    public static int fadeTarget;
    public static int loadCounter;
    public static Image frameImage;
    public static SpriteSheet hudAnim;
    public static SpriteSheet largeFont;
    public static int pendingAction;
    public static int keyState;
    public static int groundLevel;
    public static int[] imageFlags;
    public static String[] imagePaths;
    public static short[][] imageOffsets;
    public static Image[][] frameImages;
    public static byte[] levelOrder;
    public static short[][][] mapTiles;
    public static Image arrowImage;

    /**
     * The box is {left, top, right, bottom}, and points on an edge count as inside.
     */
    public static boolean inRect(short[] aBox, int x, int y) {
        if (x < aBox[0]) {
            return false;
        }
        if (x > aBox[2]) {
            return false;
        }
        if (y < aBox[1]) {
            return false;
        }
        if (y > aBox[3]) {
            return false;
        }
        return true;
    }

    /**
     * Same box layout as inRect; boxes that only share an edge still overlap.
     */
    public static boolean rectsOverlap(short[] aBox, short[] bBox) {
        if (aBox[2] < bBox[0]) {
            return false;
        }
        if (aBox[0] > bBox[2]) {
            return false;
        }
        if (aBox[3] < bBox[1]) {
            return false;
        }
        if (aBox[1] > bBox[3]) {
            return false;
        }
        return true;
    }

    /**
     * Quantizes (dx, dy) into one of radius directions, where radius must be 8 or 16. With any
     * other radius, axis vectors still get multiples of radius/4 but diagonal vectors get 0. A
     * zero vector gives 0.
     */
    public static byte getDirectionCode(int radius, int dx, int dy) {
        byte flags = 0;
        if (dx == 0) {
            if (dy > 0) {
                flags = ((byte) (radius >> 1));
            } else {
                flags = 0;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                flags = ((byte) (radius >> 2));
            } else {
                flags = ((byte) ((radius >> 1) + (radius >> 2)));
            }
        } else {
            int scale = radius == 16 ? 8 : radius;
            // k is |dy|/|dx| in 8.8 fixed point, since the shift is 8 for both supported radii.
            // With dx=3 and dy=-3, k is 256, which is a slope of 1.0. |dy| must stay below 2^23 or
            // the shift overflows.
            int k = (Math.abs(dy) << scale) / Math.abs(dx);
            if (radius == 8) {
                // For 8 directions, 106 and 618 are tan 22.5° and tan 67.5° times 256, so each
                // code covers a 45° sector. Codes run clockwise: 0 is up (negative dy), 2 is
                // right, 4 is down and 6 is left. The dx=3, dy=-3 example gives 1.
                if (k < 106) {
                    if (dx > 0) {
                        flags = 2;
                    } else {
                        flags = 6;
                    }
                } else if (k < 618) {
                    if (dx > 0) {
                        if (dy > 0) {
                            flags = 3;
                        } else {
                            flags = 1;
                        }
                    } else if (dy < 0) {
                        flags = 7;
                    } else {
                        flags = 5;
                    }
                } else if (dy > 0) {
                    flags = 4;
                } else {
                    flags = 0;
                }
            } else if (radius == 16) {
                // For 16 directions, the bounds 51, 171, 383 and 1287 are tan 11.25°, 33.75°,
                // 56.25° and 78.75° times 256. This gives 22.5° sectors numbered 0 to 15 clockwise
                // from up.
                if (k < 51) {
                    if (dx > 0) {
                        flags = 4;
                    } else {
                        flags = 12;
                    }
                } else if (k < 171) {
                    if (dx > 0) {
                        if (dy > 0) {
                            flags = 5;
                        } else {
                            flags = 3;
                        }
                    } else if (dy > 0) {
                        flags = 11;
                    } else {
                        flags = 13;
                    }
                } else if (k < 383) {
                    if (dx > 0) {
                        if (dy > 0) {
                            flags = 6;
                        } else {
                            flags = 2;
                        }
                    } else if (dy > 0) {
                        flags = 10;
                    } else {
                        flags = 14;
                    }
                } else if (k < 1287) {
                    if (dx > 0) {
                        if (dy > 0) {
                            flags = 7;
                        } else {
                            flags = 1;
                        }
                    } else if (dy > 0) {
                        flags = 9;
                    } else {
                        flags = 15;
                    }
                } else if (dy > 0) {
                    flags = 8;
                } else {
                    flags = 0;
                }
            }
        }
        return flags;
    }

    public static int combinedMagnitude(int dx, int dy) {
        int a = Math.abs(dx);
        int b = Math.abs(dy);
        int minAB = Math.min(a, b);
        int r;
        // Approximates sqrt(dx²+dy²) as max + 3/8·min without multiplying. For dx=40 and dy=30
        // this gives 70-15-7+3 = 51, where the exact value is 50.
        return r = a + b - (minAB >> 1) - (minAB >> 2) + (minAB >> 3);
    }

    // len selects the value type: 0 byte, 1 short, 2 int, 3 unsigned byte, otherwise unsigned short
    private static int readValue(DataInputStream dis, int len) throws Exception {
        if (len == 0) {
            return dis.readByte();
        }
        if (len == 1) {
            return dis.readShort();
        }
        if (len == 2) {
            return dis.readInt();
        }
        if (len == 3) {
            return dis.readUnsignedByte();
        }
        return dis.readUnsignedShort();
    }

    /**
     * The length prefix's type is chosen by len, as in readValue.
     */
    private static byte[] readByteArray(DataInputStream dis, int len) throws Exception {
        return readBytes(dis, readValue(dis, len));
    }

    private static byte[] readBytes(DataInputStream dis, int n) throws Exception {
        byte[] data = new byte[n];
        dis.read(data);
        return data;
    }

    /**
     * Both sheets come from the one "/f" stream and must be read in this order. Existing sheets
     * are released and refilled rather than replaced. Errors are ignored, which can leave a sheet
     * partly loaded.
     */
    private static void loadHudSprites() {
        try {
            if (animations != null) {
                animations[0].release();
                animations[1].release();
                System.gc();
            } else {
                animations = new SpriteSheet[2];
                animations[0] = new SpriteSheet();
                animations[1] = new SpriteSheet();
            }
            DataInputStream dis = new DataInputStream(openResource("/f"));
            animations[0].load(dis);
            animations[1].load(dis);
            dis.close();
            animations[0].cacheFrame(0, 150);
            animations[1].cacheFrame(0, 150);
        } catch (Exception e) {
        }
    }

    /**
     * Bit 0x4 loads hudAnim and bit 0x8 loads largeFont. frameImage is created again on every call
     * unless all three already exist. An exception stops the remaining loads without notice.
     */
    private static void loadUiAssets(int mask) {
        if ((frameImage != null) && (largeFont != null) && (hudAnim != null)) {
            return;
        }
        try {
            DataInputStream dis = null;
            frameImage = Image.createImage("/tt");
            if ((hudAnim == null) && ((mask & 0x4) != 0)) {
                dis = new DataInputStream(openResource("/menu.gli"));
                hudAnim = new SpriteSheet();
                hudAnim.load(dis);
                hudAnim.cacheFrame(0, 0);
                hudAnim.cacheFrame(1, 0);
                // Only the cached frames are kept; the raw frame data is dropped.
                hudAnim.frameData = null;
                dis.close();
            }
            if ((largeFont == null) && ((mask & 0x8) != 0)) {
                dis = new DataInputStream(openResource("/star.gli"));
                largeFont = new SpriteSheet();
                largeFont.load(dis);
                largeFont.cacheFrame(0, 0);
                largeFont.frameData = null;
                dis.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Bits match loadUiAssets: 0x2 frees frameImage, 0x4 hudAnim and 0x8 largeFont.
     */
    private static void unloadUiAssets(int mask) {
        if ((frameImage != null) && ((mask & 0x2) != 0)) {
            frameImage = null;
        }
        if ((hudAnim != null) && ((mask & 0x4) != 0)) {
            hudAnim.release();
            hudAnim = null;
        }
        if ((largeFont != null) && ((mask & 0x8) != 0)) {
            largeFont.release();
            largeFont = null;
        }
        System.gc();
    }

    /**
     * Writes the MIDlet-Version digits into altLevelData, starting at altFrameOffsets[41]. It
     * scans up to the -1 terminator for the first 23, 49, 23 sequence and sets the bytes at i, i+2
     * and i+4 to 26 plus a digit. The version needs digits at character positions 0, 2 and 4, so
     * "1.2.3" writes 27, 28 and 29.
     */
    private static void patchVersionString() {
        String version;
        if ((version = ((MIDlet) GloftAMAR.midlet).getAppProperty("MIDlet-Version")) != null) {
            int i = altFrameOffsets[41];
            while (altLevelData[i] != -1) {
                if ((altLevelData[i] == 23) && (altLevelData[(i + 1)] == 49) && (altLevelData[(i + 2)] == 23)) {
                    altLevelData[i] = ((byte) (26 + (version.charAt(0) - '0')));
                    altLevelData[(i + 2)] = ((byte) (26 + (version.charAt(2) - '0')));
                    altLevelData[(i + 4)] = ((byte) (26 + (version.charAt(4) - '0')));
                    return;
                }
                i++;
            }
        }
    }

    /**
     * Draws the 176x208 menu frame. A level of -1 leaves out the title banner.
     */
    private static void drawHud(Graphics g, int levelnum) {
        g.setClip(0, 0, 176, 208);
        // Without hudAnim, the background falls back to a solid fill.
        if (hudAnim == null) {
            g.setColor(3680256);
            g.fillRect(0, 0, 176, 208);
        }
        if (hudAnim != null) {
            hudAnim.selectPalette(0);
            for (int i = 0; i < 7; i++) {
                hudAnim.draw(g, 0, 0, i * 30, 0);
            }
        }
        if (frameImage != null) {
            g.drawImage(frameImage, 5, 12, 0);
        }
        g.setColor(11571203);
        g.drawLine(0, 10, 176, 10);
        g.drawLine(0, 26, 176, 26);
        if (levelnum != -1) {
            int w = textWidth(levelnum, 4097);
            g.setColor(3680768);
            g.fillRect(w + 20, 28, 176 - (20 + w), 17);
            g.setColor(15316224);
            g.fillRect(0, 28, 20 + w, 17);
            // Each row extends the light banner by one more pixel, giving a 45° edge 17 rows high.
            for (int i = 0; i < 17; i++) {
                g.drawLine(20 + w, 28 + i, 20 + w + i, 28 + i);
            }
            g.drawLine(20 + w, 44, 176, 44);
            drawTextAt(g, levelnum, 10, 32, 20, 4097, 0);
        }
    }

    /**
     * A black band over rows 64 to 143, with a border line on its first and last row.
     */
    private static void drawBandBackground(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 64, 176, 80);
        g.setColor(11636740);
        g.drawLine(0, 64, 176, 64);
        g.drawLine(0, 143, 176, 143);
    }

    /**
     * A keyState below 0 means no key result yet, so nextPendingKey is stored and false is
     * returned. Otherwise the pending action is cleared and keyState reset to -1. True is returned
     * only when keyState was 0.
     */
    private static boolean handlePendingKey(int nextPendingKey) {
        if (keyState >= 0) {
            pendingAction = -1;
            if (keyState == 0) {
                keyState = -1;
                return true;
            }
            keyState = -1;
        } else {
            pendingAction = nextPendingKey;
        }
        return false;
    }

    // Loads a stage one step per call; mapInitStatus tracks the progress and reaches 100 when done
    private static void loadNextStage(int stageIndex) {
        arrowImage = null;
        try {
            System.gc();
            if (mapInitStatus < 1) {
                // The old stage images are dropped before anything else is allocated.
                backdrop = null;
                backBuffer2 = null;
                System.gc();
                mapInitStatus = 1;
            } else if (mapInitStatus < 8) {
                // Statuses 1 to 7 do no loading and only advance the counter.
                mapInitStatus += 1;
            } else if (mapInitStatus < 10) {
                resourceStream = openResource("/m");
                dataStream = new DataInputStream(resourceStream);
                // Each record is an unsigned id byte and a short length, and non-matching records
                // are skipped whole. If no id matches, the read runs past the end and the
                // exception is swallowed. This step then repeats on the next call with a fresh
                // stream.
                for (; ; ) {
                    int id = readValue(dataStream, 0) & 0xFF;
                    int sz = readValue(dataStream, 1) & 0xFFFF;
                    if (id == frameX[stageIndex]) {
                        break;
                    }
                    dataStream.skip(sz);
                }
                mapInitStatus = 10;
            } else if (mapInitStatus < 12) {
                // These two ints are bit masks. fadeAlpha selects which icon entries
                // loadTileImages keeps, and fadeTarget selects which entity kinds loadTileInfo
                // keeps.
                fadeAlpha = readValue(dataStream, 2);
                fadeTarget = readValue(dataStream, 2);
                mapWidth = readValue(dataStream, 1);
                mapHeight = readValue(dataStream, 1);
                int tileSizeValue = readValue(dataStream, 1);
                readValue(dataStream, 1);
                tileSize = tileSizeValue;
                tileShift = 0;
                // tileShift becomes log2(tileSize), so 16 gives 4. tileSize must be a positive
                // power of two; any other value never matches, and the loop runs forever once st
                // overflows to 0.
                for (int st = 1; st != tileSize; st <<= 1) {
                    tileShift += 1;
                }
                levelBytes = (new byte[2][]);
                mapInitStatus = 12;
            } else if (mapInitStatus < 19) {
                int rc = mapWidth * mapHeight;
                // Only statuses 14, 16, 17 and 18 read; statuses 12, 13 and 15 are empty steps.
                // The reads must keep this order because they consume consecutive bytes of the
                // stage record.
                if (mapInitStatus == 14) {
                    levelBytes[0] = readBytes(dataStream, rc);
                } else if (mapInitStatus == 16) {
                    levelBytes[1] = readBytes(dataStream, rc);
                } else if (mapInitStatus == 17) {
                    // Half a byte per cell, rounded up, so a 7x3 map of 21 cells needs 11 bytes.
                    attributeData = readBytes(dataStream, (rc >> 1) + rc % 2);
                }
                if (mapInitStatus == 18) {
                    readValue(dataStream, 0);
                    collisionMap = readBytes(dataStream, rc);
                    // Map size in pixels: 40 tiles at shift 4 is 640.
                    mapOffsetX = mapWidth << tileShift;
                    frameCounter2 = mapHeight << tileShift;
                }
                mapInitStatus += 1;
            } else if (mapInitStatus < 21) {
                for (int i = 0; i < 2; i++) {
                    imageFlags[i] = readValue(dataStream, 0);
                    String s = dataStream.readUTF();
                    imagePaths[i] = ("/" + s + ".gli");
                    int nFrames = readValue(dataStream, 1) >> 1;
                    imageOffsets[i] = new short[nFrames];
                    for (int j = 0; j < nFrames; j++) {
                        imageOffsets[i][j] = dataStream.readShort();
                    }
                }
                if (dataStream != null) {
                    dataStream.close();
                    dataStream = null;
                }
                resourceStream = null;
                mapInitStatus = 21;
            } else if (mapInitStatus < 28) {
                // Work happens only at statuses 22 and 24, which give imgIdx 0 and 1. Status 26
                // gives 2 and is skipped, and odd statuses only advance.
                if (mapInitStatus % 2 == 0) {
                    int imgIdx = (mapInitStatus - 21) / 2;
                    if ((imgIdx >= 0) && (imgIdx < 2)) {
                        int[] buf = new int[tileSize * tileSize];
                        DataInputStream dis = new DataInputStream(openResource(imagePaths[imgIdx]));
                        SpriteSheet s = new SpriteSheet();
                        s.load(dis);
                        s.selectPalette(imageFlags[imgIdx]);
                        dis.close();
                        frameImages[imgIdx] = new Image[imageOffsets[imgIdx].length];
                        for (int j = 0; j < imageOffsets[imgIdx].length; j++) {
                            // Only the low byte of each stored offset is used as the frame number.
                            // The same buffer is reused for every frame.
                            s.blitTo(buf, imageOffsets[imgIdx][j] & 0xFF, 0, 0, tileSize);
                            frameImages[imgIdx][j] = Image.createRGBImage(buf, tileSize, tileSize, true);
                        }
                        s.release();
                        System.gc();
                        imageOffsets[imgIdx] = null;
                        System.gc();
                    }
                }
                mapInitStatus += 1;
            } else if (mapInitStatus < 30) {
                // The visible area is rounded up to whole tiles, plus one spare tile. With
                // tileSize 16 this gives 192 by 208.
                clipWidth = (176 + tileSize - 1) / tileSize * tileSize + tileSize;
                clipHeight = (178 + tileSize - 1) / tileSize * tileSize + tileSize;
                System.gc();
                // This is the largest camera position. It is negative when the map is smaller than
                // the 176 by 178 view, and the short cast keeps only 16 bits.
                maxViewX = (short) ((mapWidth << tileShift) - 176);
                maxOffset = (short) ((mapHeight << tileShift) - 178);
                mapInitStatus = 30;
            } else if (mapInitStatus < 35) {
                resourceStream = openResource("/i");
                dataStream = new DataInputStream(resourceStream);
                SpriteSheet.resetSet(0, true);
                mapInitStatus = 35;
            } else if (mapInitStatus < 36) {
                int count_loop = readValue(dataStream, 1);
                // These arrays are sized only on the first stage, and later stages reuse them at
                // that length.
                if (iconImages == null) {
                    iconImages = new Image[count_loop];
                }
                if (effectAnims == null) {
                    effectAnims = new SpriteSheet[count_loop];
                }
                mapInitStatus = 36;
            } else if (mapInitStatus < 60) {
                loadCounter += 1;
                // Progress fills 36 to 59 by the share of entries read. With 12 entries, the sixth
                // call sets 48.
                mapInitStatus = 36 + 24 * loadCounter / iconImages.length;
                mapInitStatus = mapInitStatus > 59 ? 59 : mapInitStatus;
                // A false result means either the 255 terminator or a read error, and either one
                // ends icon loading.
                if (!loadTileImages(fadeAlpha, dataStream)) {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                    dataStream = null;
                    resourceStream = null;
                    System.gc();
                    loadCounter = 0;
                    mapInitStatus = 60;
                    backdrop = Image.createImage(176, 30);
                    backBuffer2 = backdrop.getGraphics();
                }
            } else if (mapInitStatus < 61) {
                SpriteSheet.initSet(0, 140);
                resourceStream = openResource("/b");
                dataStream = new DataInputStream(resourceStream);
                int n = readValue(dataStream, 1);
                if (Entity.animData == null) {
                    Entity.byteRow = new byte[n];
                    Entity.animData = new byte[n][];
                    Entity.animBytes = new byte[n][];
                    Entity.animFrames = new short[n][];
                    Entity.spriteFrames = new short[n][];
                    Entity.animIndex = new short[n][];
                    Entity.byteTableC = new byte[n][];
                    Entity.byteTableD = new byte[n][];
                }
                mapInitStatus = 12;
                loadCounter = 0;
                mapInitStatus = 61;
            } else if (mapInitStatus < 93) {
                loadCounter += 1;
                // One entity kind is loaded per call. The status stays at 61 until the terminator,
                // so progress does not move during this phase.
                if (!loadTileInfo(fadeTarget, dataStream)) {
                    loadCounter = 0;
                    mapInitStatus = 93;
                }
            } else if (mapInitStatus < 94) {
                int nObjs = readValue(dataStream, 1);
                for (int i = 0; i < nObjs; i++) {
                    System.gc();
                    int s = readValue(dataStream, 3);
                    Entity e = readSprite(-1, dataStream, s);
                    short sID = e.kind;
                    // Stage ids from 100 up take these references from objects flagged 0x4000;
                    // other stages use 0x2000. A later object of the same kind replaces an earlier
                    // one.
                    if (frameX[stageIndex] >= 100) {
                        if ((e.flags & 0x4000) != 0) {
                            if (sID == 25) {
                                buttonSprite = e;
                            } else if (sID == 56) {
                                backSprite = e;
                            }
                        }
                    } else if ((e.flags & 0x2000) != 0) {
                        if (sID == 68) {
                            bonusItem = e;
                        } else if (sID == 25) {
                            buttonSprite = e;
                        } else if (sID == 56) {
                            backSprite = e;
                        }
                    }
                    // Kinds 14 and 24 are taken whatever their flags.
                    if (sID == 14) {
                        cursorSprite = e;
                    } else if (sID == 24) {
                        ballSprite = e;
                    }
                }
                if (dataStream != null) {
                    dataStream.close();
                }
                dataStream = null;
                resourceStream = null;
                mapInitStatus = 94;
            } else if (mapInitStatus < 95) {
                Runtime.getRuntime().freeMemory();
                resourceStream = openResource("/a");
                dataStream = new DataInputStream(resourceStream);
                for (; ; ) {
                    int id = readValue(dataStream, 0);
                    int size = readValue(dataStream, 1);
                    if (id == frameX[stageIndex]) {
                        break;
                    }
                    dataStream.skip(size);
                }
                int count = readValue(dataStream, 1);
                effects = new Entity[count];
                for (int i = 0; i < count; i++) {
                    int s = readValue(dataStream, 3);
                    // effects keep the file order, and readSprite receives each index.
                    effects[i] = readSprite(i, dataStream, s);
                }
                System.gc();
                mapInitStatus = 95;
            } else if (mapInitStatus < 98) {
                readValue(dataStream, 1);
                mapInitStatus = 98;
            } else if (mapInitStatus < 99) {
                int nLayers = readValue(dataStream, 1);
                layerDataA = (new byte[nLayers][]);
                for (int i = 0; i < nLayers; i++) {
                    layerDataA[i] = readByteArray(dataStream, 1);
                }
                nLayers = readValue(dataStream, 1);
                layerAttributes = (new byte[nLayers][]);
                for (int i = 0; i < nLayers; i++) {
                    layerAttributes[i] = readByteArray(dataStream, 1);
                }
                int nDefsOfMaps = readValue(dataStream, 3);
                mapTiles = new short[nDefsOfMaps][][];
                for (int i = 0; i < nDefsOfMaps; i++) {
                    int nDefs = readValue(dataStream, 3);
                    mapTiles[i] = new short[nDefs][];
                    for (int j = 0; j < nDefs; j++) {
                        // The size is given in bytes and halved to a count of shorts.
                        int size = readValue(dataStream, 4) >> 1;
                        mapTiles[i][j] = new short[size];
                        for (int k = 0; k < size; k++) {
                            mapTiles[i][j][k] = dataStream.readShort();
                        }
                    }
                }
                enemyCount2 = readValue(dataStream, 3);
                if (dataStream != null) {
                    dataStream.close();
                }
                dataStream = null;
                resourceStream = null;
                mapInitStatus = 99;
            } else {
                initLevel();
                // When stageIndex equals killCount, track 0 plays; otherwise the track listed for
                // currentLevel plays.
                if (stageIndex == killCount) {
                    playMusic(0);
                } else {
                    playMusic(levelOrder[currentLevel]);
                }
                saveState(-1);
                restoreState();
                mapInitStatus = 100;
            }
        } catch (Exception e) {
        }
        // Exceptions above are swallowed. A step that throws before setting mapInitStatus runs
        // again on the next call.
        System.gc();
        try {
            Thread.sleep(10L);
        } catch (Exception error) {
        }
    }

    /**
     * Reads one "/i" entry: an unsigned index byte (255 ends the list), a type byte and an
     * unsigned short size. Returns true while entries remain.
     */
    private static boolean loadTileImages(int arg, DataInputStream dis) {
        try {
            System.gc();
            int n = readValue(dis, 3);
            if (n == 255) {
                return false;
            }
            int type = readValue(dis, 3);
            int num_len2 = readValue(dis, 4);
            // Bit n of arg selects the entry. Java masks the shift count to 5 bits, so index 32
            // and above reuse the bit of n-32.
            if ((1 << n & arg) != 0) {
                // For types 1 and 5 the stored size is not used, so their parsers must consume
                // exactly the entry's bytes.
                if (type == 1) {
                    effectAnims[n] = new SpriteSheet();
                    effectAnims[n].load(dis);
                    if (n == 12) {
                        // Entry 12 takes palette 1 when bit currentLevel of groundLevel is set.
                        if ((groundLevel & 1 << currentLevel) != 0) {
                            effectAnims[n].selectPalette(1);
                        } else {
                            effectAnims[n].selectPalette(0);
                        }
                    }
                    effectAnims[n].selectSet(0);
                } else if (type == 5) {
                    // Type 5 is a paletted image: width, height, colour count and ARGB colours,
                    // then one palette index byte per pixel.
                    int width = readValue(dis, 4);
                    int height = readValue(dis, 4);
                    int r = readValue(dis, 3);
                    int[] quadN = new int[r];
                    for (int j = 0; j < r; j++) {
                        quadN[j] = readValue(dis, 2);
                    }
                    int arrLen = width * height;
                    byte[] r_Arr = readBytes(dis, arrLen);
                    int[] rgb = new int[arrLen];
                    for (int j = 0; j < arrLen; j++) {
                        rgb[j] = quadN[r_Arr[j] & 0xFF];
                    }
                    iconImages[n] = Image.createRGBImage(rgb, width, height, true);
                    System.gc();
                } else {
                    // Any other type holds encoded image file bytes for Image.createImage.
                    byte[] n_result = new byte[num_len2];
                    dis.read(n_result);
                    iconImages[n] = Image.createImage(n_result, 0, n_result.length);
                    System.gc();
                }
            } else {
                // Skipped entries clear their slots, so no sheet or image from an earlier stage
                // remains.
                dis.skip(num_len2);
                effectAnims[n] = null;
                iconImages[n] = null;
            }
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Reads one entity kind from "/b" into the Entity tables. It uses the same terminator and
     * bit-mask rules as loadTileImages.
     */
    private static boolean loadTileInfo(int arg, DataInputStream dis) {
        try {
            int n = readValue(dis, 3);
            if (n == 255) {
                return false;
            }
            int kindSize = readValue(dis, 4);
            if ((1 << n & arg) != 0) {
                Entity.byteRow[n] = ((byte) readValue(dis, 3));
                int animDataBytesCount = readValue(dis, 3);
                Entity.animData[n] = readBytes(dis, animDataBytesCount << 2);
                int nFrames = readValue(dis, 4);
                // spriteFrames holds running byte offsets into animBytes, where each frame count
                // is in 4-byte units. Counts 2 and 3 give {0, 8, 20} and 20 bytes of animBytes.
                Entity.spriteFrames[n] = new short[nFrames + 1];
                int q = 0;
                for (int i = 1; i <= nFrames; i++) {
                    q += readValue(dis, 3) * 4;
                    Entity.spriteFrames[n][i] = ((short) q);
                }
                Entity.animBytes[n] = readBytes(dis, q);
                Entity.byteTableD[n] = new byte[nFrames];
                for (int i = 0; i < nFrames; i++) {
                    Entity.byteTableD[n][i] = ((byte) readValue(dis, 3));
                }
                int nSFrames = readValue(dis, 3) * 4;
                if (nSFrames > 0) {
                    // byteTableC is replaced only when the count is non-zero.
                    Entity.byteTableC[n] = readBytes(dis, nSFrames);
                }
                System.gc();
                int nAFrames = readValue(dis, 3);
                // animIndex[i] to animIndex[i+1] bounds animation i in animFrames. Counts 3 and 2
                // give {0, 3, 5}.
                Entity.animIndex[n] = new short[nAFrames + 1];
                int sum = 0;
                for (int i = 1; i <= nAFrames; i++) {
                    sum += readValue(dis, 3);
                    Entity.animIndex[n][i] = ((short) sum);
                }
                Entity.animFrames[n] = new short[sum];
                for (int i = 0; i < sum; i++) {
                    Entity.animFrames[n][i] = ((short) readValue(dis, 4));
                }
            } else {
                // byteRow, byteTableC and byteTableD keep their values for skipped kinds.
                dis.skip(kindSize);
                Entity.animData[n] = null;
                Entity.spriteFrames[n] = null;
                Entity.animBytes[n] = null;
                Entity.animIndex[n] = null;
                Entity.animFrames[n] = null;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
