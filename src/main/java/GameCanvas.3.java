import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    // Size in pixels of one cell of the sprite grid
    public static final byte PATTERN_SIZE = 96;
    /**
     * Target time between frames, in milliseconds.
     */
    private static final int MOVE_FRAME_TIME = 66;
    /**
     * Pause in milliseconds after the screen returns and after unloading a level.
     */
    private static final short SCREEN_DELAY = 300;
    public static Player enemySprite;
    public static PlayerEntity dataStore;
    public static Entity cursorSprite;
    public static Entity bonusSprite;
    public static Entity bonusItem;
    public static Entity backSprite;
    public static Entity targetSprite;
    public static Entity ballSprite;
    public static Entity buttonSprite;
    public static Entity headerSprite;
    public static Entity cursorSprite2;
    public static Entity hudExtra;
    public static int frameCounter;
    public static Entity selectedSprite = null;
    public static int frameCount;
    public static int lastProgress;
    public static int frameTick = 0;
    public static byte fadeLevel;
    public static Entity effects[];
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] collisionMap;
    public static int tileSize;
    public static int tileShift;
    public static int frameCounter2;
    public static byte layerDataA[][];
    public static byte layerAttributes[][];
    public static short bgStartX;
    public static short cameraTop;
    public static short cameraX2;
    public static short cameraY2;
    public static Graphics screenGraphics;
    public static int drawX;
    public static short inputKeys[] = new short[4];
    public static Entity dialogSprite;
    public static Vector eventQueue = new Vector(8);
    public static Entity currentSprite;
    public static Entity rootSprite;
    public static short columnOffsets[];
    public static short rowOffsets[];
    public static Entity spriteGrid[][];
    public static Entity actors[];
    public static short drawLinks[];
    /**
     * -1 means the draw list is empty.
     */
    public static short drawHead = -1;
    public static boolean isPaused;
    public static int frameIndex2;
    public static int nextScene;
    public static int gameState = 0;
    public static int currentLevel;
    public static Image backdrop;
    public static Graphics backBuffer2;
    public static boolean paused = false;
    public static boolean isActive = true;
    public static Image cachedImage;
    public static Graphics cacheGraphics;
    public static int killCount;
    public static short frameX[];
    public static Image iconImages[];
    public static SpriteSheet effectAnims[];
    public static short levelData[][];
    public static byte levelBytes[][];
    public static int clipWidth;
    public static int clipHeight;
    public static byte attributeData[];
    public static int enemyCount;
    public static int coinCount;
    public static int keyCount;
    public static int comboCount;
    public static boolean cutscene;
    public static int menuCursor;
    public static String pendingUrl;
    public static short collisionRect[];
    public static int pendingLevel;
    public static short resumeDelay;
    public Display display;
    public static long lastFrameTime;
    public static int frameIndex;
    public static boolean cameraMoving;
    public static short offsetX;
    public static short comboTimer;
    public static int X;
    public static int Y;
    public static int jumpCount;
    public static int chunkSizes[];
    public static boolean flipPending;
    public static int pendingAction;
    public static Image frameImages[][];
    public static int musicTrack;
    public static int lastScreen;
    public static int chosenIndex;
    public static short bestTimes[];
    public static byte levelStars[];
    public static int hitCount;
    public static int missCount;
    public static int bonusTicks;
    public static int levelScore;
    public static int score2;
    public static boolean blinkFlag;
    public static int idleTicks;
    public static boolean isTransition;
    public static boolean hintShown;

    private static void rebuildDrawOrder() {
        Entity cell;
        // muted stays true only while a visible kind 27 entity overlaps the view during this
        // rebuild.
        Entity.muted = false;
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
            drawLinks[i] = -1;
        }
        int row;
        // inputKeys is used as the view rectangle [minX, minY, maxX, maxY]. The scan covers it
        // with a 100-pixel margin. With the view top at 292, the scan starts at row (292-100)/96 =
        // 2.
        if ((row = (inputKeys[1] - 100) / PATTERN_SIZE) < 0) {
            row = 0;
        }
        int firstCol;
        if ((firstCol = (inputKeys[0] - 100) / PATTERN_SIZE) < 0) {
            firstCol = 0;
        }
        // Visible entities are chained into three lists (flag 0x40, plain, flag 0x80) that are joined in that order
        short count = 0;
        short head1 = -1;
        short tail1 = -1;
        short head2 = -1;
        short tail2 = -1;
        short head3 = -1;
        short tail3 = -1;
        for (; row < rowOffsets.length && rowOffsets[row] <= inputKeys[3] + 100; row++) {
            for (int col = firstCol; col < columnOffsets.length && columnOffsets[col] <= inputKeys[2] + 100; col++) {
                cell = spriteGrid[row][col];
                while (cell != null) {
                    Entity next = cell;
                    cell = cell.nextCell;
                    if (next.kind == 22) {
                        continue;
                    }
                    // Kind 21 entities only trigger on contact and are never added to the draw
                    // lists. Kind 22 entities are skipped entirely.
                    if (next.kind == 21) {
                        Entity target = cutscene ? enemySprite : dataStore;
                        if ((next.flags & 16) == 16 && target != null && (0 == fadeLevel || !hintShown) && inRect(next.getCorners(), target.posX, target.posY)) {
                            next.performAction(true);
                        }
                        continue;
                    }
                    // This trigger does not end with continue, so the entity can still be drawn
                    // below if flag 512 is set.
                    if (!cutscene && next.kind == 2 && next.attrs[8] == 1 && (next.flags & 8) == 0) {
                        if (frameIndex2 == 0 && !isPaused && (0 == fadeLevel || !hintShown)
                                && inRect(next.getCorners(), dataStore.posX, dataStore.posY)) {
                            next.handleEvent(1, dataStore.health2);
                            next.forwardEvent(3, next.health2);
                        }
                    } else {
                        if (next.kind == 11) {
                            try {
                                Entity target = cutscene ? enemySprite : dataStore;
                                if ((frameIndex2 == 0) && !isPaused && (0 == fadeLevel || !hintShown) && target != null && (next.flags & 16) == 16 && (
                                        inRect(next.getCorners(), target.posX, target.posY)
                                                || !cutscene && Entity.ally != null && inRect(next.getCorners(), Entity.ally.posX, Entity.ally.posY)
                                                || (next.flags & 256) != 0 && rectsOverlap(inputKeys, next.getCorners())
                                                || !cutscene && Entity.cachedActor != null && inRect(next.getCorners(), Entity.cachedActor.posX, Entity.cachedActor.posY) && rectsOverlap(inputKeys, next.getCorners()))) {
                                    next.performAction(true);
                                    next.forwardEvent(1, next.health2);
                                    next.forwardEvent(3, next.health2);
                                }
                                // Kind 11 entities are never drawn. Any exception thrown while
                                // testing one skips only that entity.
                                continue;
                            } catch (Exception ex) {
                                continue;
                            }
                        } else if ((0 == fadeLevel || !hintShown) && (next.flags & 256) != 0 && rectsOverlap(inputKeys, next.getCorners())) {
                            next.handleEvent(1, next.health2);
                            // Flag 256 is one-shot: it is cleared after the event fires, so the
                            // next rebuild does not fire it again.
                            next.flags &= -257;
                            continue;
                        }
                    }
                    if ((next.flags & 512) == 0) {
                        continue;
                    }
                    if (next.kind == 27 && rectsOverlap(inputKeys, next.getCorners())) {
                        Entity.muted = true;
                    }
                    // actors and drawLinks hold 60 entries (see initLevel). Entities past the 60th
                    // are skipped for drawing, though the triggers above still run for them.
                    if (count >= 60) {
                        continue;
                    }
                    actors[count] = next;
                    if ((next.flags & 64) != 0) {
                        if (head2 < 0) {
                            drawLinks[count] = -1;
                            head2 = count;
                            tail2 = count;
                        } else if (next.kind == 66) {
                            // A kind 66 with attrs[9] of 0 is pushed to the front. With 1 it goes
                            // in front of a head that is also such a 66, or else straight after
                            // the head. Any other value is appended.
                            short prevHead = head2;
                            if (next.attrs[9] != 0) {
                                if (next.attrs[9] == 1) {
                                    if (actors[prevHead].kind == 66 && actors[prevHead].attrs[9] != 0) {
                                        drawLinks[count] = prevHead;
                                        head2 = count;
                                    } else {
                                        if (drawLinks[prevHead] < 0) {
                                            tail2 = count;
                                        }
                                        drawLinks[count] = drawLinks[prevHead];
                                        drawLinks[prevHead] = count;
                                    }
                                } else {
                                    short prevTail = tail2;
                                    tail2 = count;
                                    drawLinks[prevTail] = count;
                                    drawLinks[count] = -1;
                                }
                            } else {
                                drawLinks[count] = prevHead;
                                head2 = count;
                            }
                        } else {
                            short prevTail = tail2;
                            tail2 = count;
                            drawLinks[prevTail] = count;
                            drawLinks[count] = -1;
                        }
                    } else if ((next.flags & 128) != 0) {
                        if (tail3 < 0) {
                            drawLinks[count] = -1;
                            head3 = count;
                            tail3 = count;
                        } else if (!cutscene && next == dataStore) {
                            drawLinks[count] = head3;
                            head3 = count;
                        } else if (next.kind == 69) {
                            // A kind 69 sits directly behind the player when the player heads this
                            // list, and otherwise goes to the front.
                            if (actors[head3] == dataStore) {
                                drawLinks[count] = drawLinks[head3];
                                drawLinks[head3] = count;
                                if (tail3 == head3) {
                                    tail3 = count;
                                }
                            } else {
                                drawLinks[count] = head3;
                                head3 = count;
                            }
                        } else if (cutscene && (next.kind == 56 || next.kind == 14)) {
                            drawLinks[count] = head3;
                            head3 = count;
                        } else {
                            drawLinks[count] = -1;
                            tail3 = drawLinks[tail3] = count;
                        }
                    } else if (head1 < 0) {
                        drawLinks[count] = -1;
                        tail1 = head1 = count;
                    } else {
                        drawLinks[count] = -1;
                        tail1 = drawLinks[tail1] = count;
                    }
                    count = (short) (count + 1);
                }
            }
        }
        // The lists are joined as flag-0x40, then plain, then flag-0x80, and drawing follows
        // drawHead through drawLinks. Any of the three may be empty, so each join checks for -1
        // before linking a tail to the next head.
        drawHead = -1;
        short tail = -1;
        if (head2 != -1) {
            drawHead = head2;
            tail = tail2;
            // head1 may be -1 here. That link is then overwritten below with head3 when the plain
            // list is empty.
            drawLinks[tail] = head1;
        }
        if (head1 != -1) {
            if (drawHead == -1) {
                drawHead = head1;
            }
            drawLinks[tail1] = head3;
        } else if (drawHead != -1) {
            drawLinks[tail] = head3;
        }
        if (head3 != -1 && drawHead == -1) {
            drawHead = head3;
        }
    }

    public static void markSpritesNearby(Entity e) {
        short range = e.attrs[3];
        short power = e.attrs[2];
        e.flags |= 0x80;
        // Searches a box of ±150 pixels around e. collisionRect is a shared static array, so any
        // earlier contents are overwritten.
        collisionRect[0] = (short) (e.posX - 150);
        collisionRect[2] = (short) (e.posX + 150);
        collisionRect[1] = (short) (e.posY - 150);
        collisionRect[3] = (short) (e.posY + 150);
        int row;
        if ((row = collisionRect[1] / PATTERN_SIZE) < 0) {
            row = 0;
        }
        int firstCol;
        if ((firstCol = collisionRect[0] / PATTERN_SIZE) < 0) {
            firstCol = 0;
        }
        // Returns as soon as a row starts below the box, because rows are in ascending order.
        while (row < rowOffsets.length) {
            if (rowOffsets[row] > collisionRect[3]) {
                return;
            }
            for (int col = firstCol; col < columnOffsets.length && columnOffsets[col] <= collisionRect[2]; col++) {
                Entity cell = spriteGrid[row][col];
                while (cell != null) {
                    Entity other = cell;
                    cell = cell.nextCell;
                    // Only entities with both flag 8 and flag 0x200000 set are affected.
                    if ((other.flags & 8) != 0 && (2097152 & other.flags) != 0) {
                        other.getCenter(true);
                        int dist;
                        // Nothing happens when both share an actionCode or when e's actionCode is
                        // 4.
                        if ((dist = combinedMagnitude(Entity.anchor[0] - e.posX, Entity.anchor[1] - e.posY)) < range && e.actionCode != other.actionCode && e.actionCode != 4) {
                            other.updateBehavior(e, power);
                        }
                    }
                }
            }
            row++;
        }
    }

    public final void hideNotify() {
        paused = true;
        idleTicks = 0;
        // The current track is stored in pendingLevel so that showNotify can restart it.
        if (lastScreen >= 0) {
            pendingLevel = lastScreen;
            stopMusic(0);
            stopMusic(musicTrack);
        }
        // Leaving the screen in state 14 before target attrs[9] reaches 4 sends the game to the
        // state-18 menu.
        if (gameState == 14 && (targetSprite == null || targetSprite.attrs[9] < 4)) {
            restartLevel();
        }
        if (gameState == 18 && pendingAction < 0) {
            menuCursor = 0;
        }
        try {
            Thread.sleep(1000L);
            return;
        } catch (InterruptedException e) {
            InterruptedException interruptedexception = e;
            e.printStackTrace();
        }
    }

    public final void showNotify() {
        try {
            Thread.sleep(SCREEN_DELAY);
        } catch (InterruptedException interruptedexception) {
        }
        // resumeDelay is set to 5 after the screen returns.
        resumeDelay = 5;
        paused = false;
        idleTicks = 0;
        // Music is not resumed in state 18 or while going from 9 to 18. In state 14 it resumes
        // only in states 11 or 20, or when target attrs[9] is 4 or 5. Otherwise pendingLevel is
        // kept for later.
        if (pendingLevel >= 0) {
            if (nextScene == 18 && gameState == 9 || gameState == 18) {
                return;
            }
            if (nextScene != 14 || gameState == 11 || gameState == 20 || targetSprite != null && (targetSprite.attrs[9] == 4 || targetSprite.attrs[9] == 5)) {
                playMusic(pendingLevel);
                pendingLevel = -1;
            }
        }
    }

    public final void showOnDisplay() {
        System.gc();
        display = Display.getDisplay(GloftAMAR.instance);
        display.setCurrent(this);
        // Queues run() on the display event thread.
        display.callSerially(this);
    }

    private static void exitGame() {
        // The platform request is made before destroyApp, and a failure to open it does not stop
        // the exit.
        if (pendingUrl != null) {
            try {
                ((MIDlet) GloftAMAR.instance).platformRequest(pendingUrl);
            } catch (Exception ignored) {
            }
        }
        GloftAMAR.instance.destroyApp(true);
    }

    public final void run() {
        // While paused, no update or repaint is done.
        if (paused) {
            Thread.yield();
            return;
        }
        if (isActive) {
            try {
                updateState();
                try {
                    long elapsed = 0L;
                    Thread.yield();
                    long now;
                    if ((now = System.currentTimeMillis()) > lastFrameTime) {
                        elapsed = now - lastFrameTime;
                    }
                    // Paces frames to 66 ms apart. If the last frame ended 20 ms ago, the thread
                    // sleeps 46 ms. If the clock moved backwards, elapsed stays 0 and the full 66
                    // ms is slept.
                    if (elapsed < MOVE_FRAME_TIME) {
                        Thread.sleep(MOVE_FRAME_TIME - elapsed);
                    } else {
                        Thread.sleep(1L);
                    }
                } catch (Exception interruptedexception) {
                }
                lastFrameTime = System.currentTimeMillis();
            } catch (Exception ignored) {
            }
            repaint();
        } else {
            exitGame();
        }
    }

    public static void applyMask(short[] r, int m, boolean inv) {
        applyMaskRect(r[0], r[1], r[2], r[3], m, inv);
    }

    private static void applyMaskRect(int minx, int miny, int maxx, int maxy, int mask, boolean inv) {
        // Pixel bounds become inclusive tile bounds through tileShift.
        int cmin = minx >> tileShift;
        int rmin = miny >> tileShift;
        int cmax = maxx >> tileShift;
        int rmax = maxy >> tileShift;
        int rowStart = mapWidth * rmin + cmin;
        int colStart = cmin;
        // With inv set, the inverted mask is ANDed in to clear its bits. Otherwise it is ORed in
        // to set them. Tiles outside the map are left untouched.
        if (inv) {
            mask ^= 0xffffffff;
        }
        while (rmin <= rmax) {
            int index = rowStart;
            for (int col = colStart; col <= cmax; col++) {
                if (col >= 0 && col < mapWidth && rmin >= 0 && rmin < mapHeight) {
                    if (inv) {
                        byte[] map = collisionMap;
                        int cellIndex = index;
                        index++;
                        map[cellIndex] = (byte) (map[cellIndex] & mask);
                    } else {
                        byte[] map = collisionMap;
                        int cellIndex = index;
                        index++;
                        map[cellIndex] = (byte) (map[cellIndex] | mask);
                    }
                }
            }
            rmin++;
            rowStart += mapWidth;
        }
    }

    public static byte getTileValue(int x, int y, boolean realCoordinates, int mask) {
        // While hudExtra has flag 2048, lookups are shifted up by frameCounter pixels, or
        // frameCounter>>tileShift tiles, and clamped at row 0.
        if (hudExtra != null && (hudExtra.flags & 2048) != 0) {
            if (realCoordinates) {
                if ((y -= frameCounter) < 0) {
                    y = 0;
                }
            } else if ((y -= frameCounter >> tileShift) < 0) {
                y = 0;
            }
        }
        if (realCoordinates) {
            x >>= tileShift;
            y >>= tileShift;
        }
        // Anything outside the map reads as 0.
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return (byte) (collisionMap[y * mapWidth + x] & mask);
        }
        return 0;
    }

    public static int getTile(int x, int y) {
        // Takes tile coordinates and returns the low 4 bits.
        return getTileValue(x, y, false, 15);
    }

    private static void initLevel() throws Exception {
        hitCount = 0;
        blinkFlag = false;
        flipPending = false;
        cameraX2 = 0;
        cameraY2 = 0;
        jumpCount = 0;
        setTransition((byte) 0, 0);
        frameIndex = -1;
        // Grid size rounds up to whole 96-pixel cells. A map 40 tiles wide with 16-pixel tiles is
        // 640 pixels, giving (639)/96+1 = 7 columns.
        short cols = (short) ((mapWidth * tileSize - 1) / PATTERN_SIZE + 1);
        short rows = (short) ((mapHeight * tileSize - 1) / PATTERN_SIZE + 1);
        columnOffsets = new short[cols];
        rowOffsets = new short[rows];
        spriteGrid = new Entity[rows][cols];
        for (int i = 0; i < columnOffsets.length; ++i) {
            columnOffsets[i] = (short) (i * PATTERN_SIZE);
        }
        for (int i = 0; i < rowOffsets.length; ++i) {
            rowOffsets[i] = (short) (i * PATTERN_SIZE);
        }
        // Capacity 60 matches the cap applied in rebuildDrawOrder.
        actors = new Entity[60];
        drawLinks = new short[60];
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) effects[i].initState(false);
        }
        // Each queued entity with attrs[8] >= 0 becomes the parent of effects[attrs[8]] and points
        // to it through nextCell. This relies on effects already being reset by the loop above.
        for (int i = 0; i < eventQueue.size(); ++i) {
            Entity entity;
            short effectIndex;
            if ((effectIndex = (entity = (Entity) eventQueue.elementAt(i)).attrs[8]) >= 0) {
                effects[effectIndex].parent = entity;
                entity.nextCell = effects[effectIndex];
            } else {
                rootSprite = entity;
            }
        }
        eventQueue.removeAllElements();
        eventQueue.trimToSize();
        // The root is the top of the parent chain, so the chain is walked upward from whichever
        // root-candidate was queued last.
        while (rootSprite.parent != null) {
            rootSprite = rootSprite.parent;
        }
        currentSprite = rootSprite;
        frameIndex2 = 3;
        X = rootSprite.attrs[5];
        if (X > 0) {
            chunkSizes[2] = X;
        } else {
            chunkSizes[2] = 0;
        }
        isTransition = false;
        cutscene = rootSprite.attrs[1] == 1;
        cachedImage = Image.createImage(clipWidth, clipHeight);
        cacheGraphics = cachedImage.getGraphics();
        if (cutscene) {
            // Centers the camera with offsets of 88 and 89. Outside cutscenes it leads by 30
            // pixels when facing right and trails by 5 when facing left. This needs enemySprite in
            // cutscenes and dataStore otherwise.
            cameraX2 = (short) (enemySprite.posX - 88);
            cameraY2 = (short) (enemySprite.posY - 89);
        } else {
            cameraX2 = bgStartX = (short) (dataStore.posX - 88 + (dataStore.facing == -1 ? -5 : 30));
            cameraY2 = cameraTop = (short) (dataStore.posY - 89);
        }
        drawPanel(7, 0);
        keyCount = 0;
        coinCount = 0;
        enemyCount = 0;
        Entity.spawned = new Entity[15];
        Entity.frameCount = -1;
        for (int i = 0; i < 15; i++) {
            Entity.spawned[i] = new Entity();
        }
    }

    private static void saveBestScore() {
        Entity subject = cutscene ? enemySprite : dataStore;
        if (!cutscene && PlayerEntity.cachedEntity != null && PlayerEntity.mode == 2) {
            subject = PlayerEntity.cachedEntity;
        }
        // Health share scaled to 1000. Health 30 of maxHp 40 gives 750.
        levelScore = 1000 * subject.health / subject.maxHp;
        score2 = comboCount * 1000;
        bonusTicks = hitCount + score2 + levelScore;
        missCount = scoreToRank(bonusTicks);
        // The record slot is chosenIndex*killCount+currentLevel. It is replaced only by a strictly
        // higher total, while unlocking and saving always happen.
        if (bonusTicks > bestTimes[chosenIndex * killCount + currentLevel]) {
            bestTimes[chosenIndex * killCount + currentLevel] = (short) bonusTicks;
            levelStars[chosenIndex * killCount + currentLevel] = (byte) missCount;
            refreshLevelCell(currentLevel, chosenIndex);
            blinkFlag = true;
        }
        unlockNextLevel(currentLevel);
        persistSave(true);
    }

    private static void unloadLevel() {
        resetLevelState();
        chunkSizes[3] = 0;
        Entity.spawned = null;
        dialogSprite = null;
        effects = null;
        layerDataA = null;
        layerAttributes = null;
        collisionMap = null;
        eventQueue.removeAllElements();
        eventQueue.trimToSize();
        currentSprite = null;
        rootSprite = null;
        columnOffsets = null;
        rowOffsets = null;
        spriteGrid = null;
        drawHead = -1;
        actors = null;
        drawLinks = null;
        enemySprite = null;
        dataStore = null;
        frameTick = 0;
        ballSprite = null;
        buttonSprite = null;
        backSprite = null;
        bonusItem = null;
        cursorSprite = null;
        Entity.animData = null;
        Entity.animBytes = null;
        Entity.animFrames = null;
        Entity.byteTableC = null;
        Entity.byteTableD = null;
        Entity.byteRow = null;
        cachedImage = null;
        cacheGraphics = null;
        levelBytes = null;
        attributeData = null;
        SpriteSheet.resetSet(0, true);
        SpriteSheet.resetSet(1, false);
        for (int i = 0; i < 2; i++) {
            if (frameImages[i] != null) {
                for (int j = 0; j < frameImages[i].length; j++) {
                    frameImages[i][j] = null;
                }
            }
            frameImages[i] = null;
        }
        if (iconImages != null) {
            for (int i = 0; i < iconImages.length; i++) {
                iconImages[i] = null;
            }
            iconImages = null;
        }
        if (effectAnims != null) {
            for (int i = 0; i < effectAnims.length; i++) {
                if (effectAnims[i] != null) effectAnims[i].release();
                effectAnims[i] = null;
            }
            effectAnims = null;
        }
        backdrop = null;
        backBuffer2 = null;
        System.gc();
        try {
            Thread.sleep(SCREEN_DELAY);
        } catch (InterruptedException ignored) {
        }
    }

    private static void advanceSequence() {
        // While fadeLevel is 5 the sequence is frozen.
        if (fadeLevel == 5) {
            return;
        }
        if (frameIndex2 == 3) {
            frameIndex2 = 0;
            isPaused = true;
        } else if (frameIndex2 == 2) {
            // Moves to the next step and notifies the previous one. Steps whose attrs[6] is
            // negative are passed over, and attrs[7], when non-negative, selects an effect to
            // start.
            currentSprite = currentSprite.nextCell;
            currentSprite.parent.forwardEvent(3, currentSprite.parent.health2);
            handleFlip(false);
            if (currentSprite != null) {
                while (currentSprite.attrs[6] < 0) {
                    currentSprite = currentSprite.nextCell;
                }
                if (currentSprite.attrs[7] >= 0) {
                    Entity trigger;
                    (trigger = effects[currentSprite.attrs[7]]).handleEvent(1, 0);
                }
                frameIndex = currentSprite.attrs[10];
                frameIndex2 = 0;
            }
        } else if (isPaused) {
            isPaused = false;
            frameIndex2 = 2;
            // Walks the chain of effects linked through attrs[6]. A state of -1 fails the level at
            // once. Any state other than 1 keeps the step waiting by resetting frameIndex2 to 0.
            for (short i = currentSprite.attrs[6]; i >= 0; i = effects[i].attrs[6]) {
                int state;
                if ((state = effects[i].actionState) == -1) {
                    endLevel(effects[i], -1);
                    break;
                }
                if (state != 1) {
                    frameIndex2 = 0;
                }
            }
            if (frameIndex2 == 2) {
                if (currentSprite != rootSprite) {
                    currentSprite.forwardEvent(1, currentSprite.health2);
                    currentSprite.forwardEvent(2, currentSprite.health2);
                }
                // When the last step of the chain completes, the level is won.
                if (currentSprite.nextCell == null) {
                    endLevel(enemySprite, 1);
                }
            }
        }
    }

    public static void endLevel(Entity entity, int result) {
        // Once fadeLevel is 5, further calls are ignored.
        if (fadeLevel == 5) {
            return;
        }
        if (entity != null) {
            startShake(entity.posX, entity.posY, 4);
        }
        // chunkSizes[3] becomes 1 on a win and 2 for any other result.
        chunkSizes[3] = result == 1 ? 1 : 2;
        frameIndex2 = result;
        stopMusic(0);
        if (result == 1) {
            // In cutscene mode a win saves and unloads at once and goes to state 20. In normal
            // mode it only starts transition 5.
            if (cutscene) {
                saveBestScore();
                unloadLevel();
                setGameState(20);
            } else {
                setTransition((byte) 5, 50);
            }
        } else if (result == -1) {
            playMusic(2);
            setTransition((byte) 5, 50);
        }
    }

    private static void loadLevelData() {
        try {
            DataInputStream dis = new DataInputStream(openResource("/c"));
            killCount = readValue(dis, 1);
            frameX = new short[killCount];
            for (int i = 0; i < killCount; i++) {
                frameX[i] = (short) readValue(dis, 1);
            }
            // After this, killCount holds the entry count of frameX minus one.
            killCount--;
            levelData = new short[readValue(dis, 3)][];
            for (int i = 0; i < levelData.length; i++) {
                System.gc();
                int dataLen = readValue(dis, 3);
                levelData[i] = new short[dataLen];
                for (int j = 0; j < dataLen; j++) {
                    levelData[i][j] = (short) readValue(dis, 1);
                }
            }
            dis.close();
        } catch (Exception ignored) {
        }
    }

    private static void restartLevel() {
        menuCursor = 0;
        if (lastScreen >= 0) {
            pendingLevel = lastScreen;
            stopMusic(0);
        }
        stopMusic(musicTrack);
        setGameState(18);
    }

    public static void moveCamera(boolean skip) {
        int dy;
        int dx;
        int speed = cutscene ? 2 : 4;
        // The first call with skip set snaps straight to the target. Later calls move at most
        // speed pixels per axis: 2 in cutscenes, 4 otherwise. A dx of 10 moves 4.
        if (skip && !cameraMoving) {
            cameraMoving = true;
        } else {
            dx = cameraX2 - offsetX;
            dy = cameraY2 - comboTimer;
            if (Math.abs(dx) > speed) {
                cameraX2 = (short) (offsetX + speed * dx / Math.abs(dx));
            }
            if (Math.abs(dy) > speed) {
                cameraY2 = (short) (comboTimer + speed * dy / Math.abs(dy));
            }
            // Movement ends once both axes are within one step.
            if (Math.abs(dx) <= speed && Math.abs(dy) <= speed) {
                cameraMoving = false;
            }
        }
        offsetX = cameraX2;
        comboTimer = cameraY2;
    }

    private static void clampCameraStep(int max) {
        int absX = Math.abs(X);
        int absY = Math.abs(Y);
        // Halves each component, then scales the dominant one down to max while keeping the ratio
        // and signs. X=20, Y=-6, max 4 gives 10 and 3, then 4 and 1, so X=4 and Y=-1.
        int ax = absX > 1 ? absX >> 1 : absX;
        int ay = absY > 1 ? absY >> 1 : absY;
        if (ax >= ay) {
            if (ax > max) {
                ay = max * ay / ax;
                ax = max;
            }
        } else if (ay > max) {
            ax = max * ax / ay;
            ay = max;
        }
        X = X < 0 ? -ax : ax;
        Y = Y < 0 ? -ay : ay;
        cameraX2 += X;
        cameraY2 += Y;
    }

}
