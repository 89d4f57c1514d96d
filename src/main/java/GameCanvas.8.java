import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Game screen and the game's shared state, all held in static fields; saveState and restoreState
 * snapshot a subset of them.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static Player enemySprite;
    public static PlayerEntity companion;
    public static Entity bonusSprite;
    public static Entity ballSprite;
    public static Entity sceneEntity;
    public static Entity targetSprite;
    public static Entity markerEntity;
    public static Entity headerSprite;
    public static Entity cursorSprite;
    public static Entity hudExtra;
    public static Entity selectedSprite = null;
    public static int tickCount;
    public static Entity[] effects;
    public static byte[] saveBuffer;
    public static int loadStep;
    public static byte[][] layerAttributes;
    public static short mapColumns;
    public static short cameraX2;
    public static short cameraY2;
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int pauseClock;
    public static Vector activeObjects = new Vector<>(24);
    public static int timer;
    public static Entity currentSprite;
    public static Entity rootSprite;
    public static short[] mapTiles;
    public static Entity[][] spriteGrid;
    public static boolean isPaused;
    public static int frameIndex;
    public static int nextScene;
    public static int gameState = 0;
    public static int currentLevel;
    public static int subState;
    public static int animTick = 0;
    public static boolean needsRedraw;
    public static int loadProgress;
    public static byte[] stringData;
    public static byte[] altLevelData;
    public static short[] stringOffsets;
    public static short[] altFrameOffsets;
    public static byte[] altTextData;
    public static short[] altTextOffsets;
    public static int lastKey;
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    public static int comboCount;
    public static int lifeCount;
    public static boolean cutscene;
    public static int menuCursor;
    public static String pendingUrl;
    public static boolean isTransitionQuit;
    public static boolean hintShown;
    public static short offsetX;
    public static short comboTimer;
    public static int swipeStart;
    public static int gameMode;
    public static int ammo;
    public static int highScore;
    public static int easing;
    public static int jumpCount;
    public static int[] chunkOffsets;
    public static boolean flipPending;
    public static int hitFlash;
    public static int scrollPos;
    public static int highlightColor;
    public static int charge;
    public static int pendingAction;
    public static int hitCount;
    /**
     * Snapshot slots written by saveState and read by restoreState. Entity slots hold an index
     * into effects, or -1 for none.
     */
    public static short[] dropChances;
    public static boolean isTransition;
    public static short[][] collisionGrid;
    public static int focusIndex;
    public static boolean trackFinished;
    public static boolean endOfTrack;
    /**
     * sin reads entries 0 to 90, one per degree.
     */
    private static final short[] easeCurve;
    public static final int[][] cheatSequences;
    /**
     * Keys gathered for processCheats, which resets this to 0 after each pass.
     */
    public static int cheatKeys;
    public static boolean hasMissingUrl;
    public static int menuItemsForDraw;
    public static int serviceCount;
    public static int websiteCount;
    public static int previousMenu;
    public static Image[] buttonImages;
    public static Image arrowImage;
    public static int subIndex;
    public static int[][] colorRamp;
    public static int subX;
    public static String[] labels;

    /**
     * Snapshots level progress into dropChances and asks every entity to save itself; restoreState
     * reads the same slots back. Values are cast to short, so anything outside -32768 to 32767
     * wraps.
     */
    public static void saveState(int spriteId) {

        dropChances[0] = (short) spriteId;
        dropChances[1] = currentSprite.number;
        if (targetSprite != null) {
            dropChances[2] = targetSprite.number;
        } else {
            dropChances[2] = -1;
        }
        dropChances[3] = (short) hitCount;
        dropChances[4] = (short) comboCount;
        dropChances[5] = headerSprite == null ? (short) -1 : headerSprite.number;

        if (bonusSprite != null) {
            dropChances[8] = bonusSprite.number;
        } else {
            dropChances[8] = -1;
        }
        dropChances[9] = (short) (flipPending ? 1 : 0);
        dropChances[10] = (short) hitFlash;
        dropChances[11] = (short) scrollPos;
        dropChances[14] = (short) easing;
        dropChances[15] = (short) swipeStart;
        dropChances[17] = (short) gameMode;
        dropChances[16] = (short) ammo;
        dropChances[18] = (short) highScore;
        dropChances[19] = cameraX2;
        dropChances[20] = cameraY2;
        dropChances[21] = offsetX;
        dropChances[22] = comboTimer;

        // restoreState does nothing unless this is set.
        isTransition = true;

        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].saveState();
            }
        }
    }

    /**
     * Rebuilds level state from the dropChances snapshot.
     */
    private static void restoreState() {
        if (!isTransition) {
            return;
        }

        // Clears every level-wide reference first; the snapshot slots below then refill them.
        resetLevelState();

        // The grid is emptied before the entities restore their own state.
        for (int i = 0; i < spriteGrid.length; i++) {
            for (int j = 0; j < spriteGrid[i].length; j++) {
                spriteGrid[i][j] = null;
            }
        }

        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].restoreState();
            }
        }

        if (ballSprite != null) {
            ballSprite.nextCell = null;
            ballSprite.parent = null;
        }
        // Entity slots are indices into effects, so effects must be the same array saveState saw.
        currentSprite = effects[dropChances[1]];

        frameIndex = 0;

        chunkOffsets[0] = -1;

        chunkOffsets[3] = 0;
        needsRedraw = true;
        // Sets the state directly, so the work setGameState does for 14 does not run here.
        gameState = 14;

        setTransition((byte) 0, 0);

        // A saved current entity equal to rootSprite is replaced by the one after it, and the
        // saved target is then not restored.
        if (currentSprite == rootSprite) {

            currentSprite = rootSprite.nextCell;
        } else if (dropChances[2] >= 0) {

            targetSprite = effects[dropChances[2]];

            targetSprite.handleEvent(1, targetSprite.number);
        }

        // hitCount is saved but always restarts at 0.
        hitCount = 0;
        comboCount = dropChances[4];

        if (dropChances[5] >= 0) {
            headerSprite = effects[dropChances[5]];
        } else {
            headerSprite = null;
        }

        // No else branch: resetLevelState has already set bonusSprite to null.
        if (dropChances[8] >= 0) {

            bonusSprite = effects[dropChances[8]];
        }
        flipPending = dropChances[9] == 1;
        hitFlash = dropChances[10];
        scrollPos = dropChances[11];
        easing = dropChances[14];
        swipeStart = dropChances[15];
        gameMode = dropChances[17];
        ammo = dropChances[16];
        highScore = dropChances[18];
        cameraX2 = dropChances[19];
        cameraY2 = dropChances[20];
        offsetX = dropChances[21];
        comboTimer = dropChances[22];

        if (enemySprite != null) {
            setStat(4, enemySprite.health);
        }

        // Slot 0 holds the spriteId passed to saveState; a negative value skips the spawn step.
        if (dropChances[0] >= 0) {
            Entity spawnPoint;
            (spawnPoint = effects[dropChances[0]]).forwardEvent(3, dropChances[0]);

            if (cutscene) {

                enemySprite.posX = spawnPoint.posX;
                enemySprite.posY = spawnPoint.posY;
                enemySprite.action = 1;
                enemySprite.setSequence(1);
            }
        }
        System.gc();
    }

    private static void resetLevelState() {

        hintShown = false;
        endOfTrack = true;
        targetSprite = null;
        focusIndex = -1;
        collisionGrid = (short[][]) null;
        selectedSprite = null;
        bonusSprite = null;

        activeObjects.removeAllElements();
        activeObjects.trimToSize();

        lifeCount = 0;
        cursorSprite = null;
        isPaused = false;
        Entity.focus = null;

        Entity.ally = null;
        Entity.activeActor = null;
        Entity.charge = -1;
        PlayerEntity.rideState = 0;
        Player.hitCooldown = 0;
        comboCount = 0;
        headerSprite = null;
        flipPending = false;
        gameMode = 0;
        swipeStart = 0;
        highScore = 0;
        ammo = 0;
        easing = 0;
        jumpCount = 0;
        hudExtra = null;
        Entity.spawnCounter = 0;
        Entity.frameCount = -1;

        if (Entity.spawned != null) {
            // Entity.spawned must hold 15 non-null entries.
            for (int i = 0; i < 15; i++) {

                Entity.spawned[i].flags &= ~8;
                Entity.spawned[i].nextCell = null;
                Entity.spawned[i].parent = null;
            }
        }
    }

    private static void applyAllTracks(short[][] tracks, int position) {
        for (int i = 0; i < tracks.length; i++) {
            applyTrack(tracks[i], position);
        }
    }

    // Keyframes are four shorts each: time (low 9 bits), x, y, action and flags.
    private static void applyTrack(short[] track, int position) {
        // A set top bit in the entity index disables the whole track.
        if ((track[0] & 0x8000) != 0) {
            return;
        }

        Entity sprite = effects[track[0]];

        int prevIndex = -1;
        int nextIndex = -1;
        int i = 1;
        final int size = track.length;
        // Leaves prevIndex at the last keyframe whose time is at or before position, and nextIndex
        // at the first one after it. nextIndex stays -1 once position has passed the final
        // keyframe.
        while (i < size) {
            if (position < (track[i + 0] & 0x1FF)) {
                nextIndex = i;
                break;
            }
            prevIndex = i;
            i += 4;
        }

        // Action word bits: 0x4000 takes the entity off the grid, 0x8000 clears flag 0x200, 0x2000
        // sets flag 1, 0x1000 stores the time word's upper bits, and the low byte is the sequence
        // to play.
        short action2 = track[prevIndex + 3];

        if ((action2 & 0x4000) != 0) {
            sprite.unlinkFromGrid();
            return;
        }

        if ((action2 & 0x8000) != 0) {
            sprite.flags &= ~0x200;
        } else {
            sprite.flags |= 0x200;

            if ((sprite.flags & 0x20000) != 0) {
                // Grid cells are 96 units square, so a position of 200,100 links into row 1,
                // column 2.
                sprite.tileRow = (byte) (sprite.posY / 96);
                sprite.tileCol = (byte) (sprite.posX / 96);
                sprite.linkToGrid();
            }
        }

        if ((action2 & 0x2000) != 0) {
            sprite.flags |= 1;
        } else {
            sprite.flags &= ~1;
        }

        int posX = sprite.posX;
        int posY = sprite.posY;

        int action = track[prevIndex + 3] & 0xFF;

        int timeElapsed = position - (track[prevIndex + 0] & 0x1FF);

        if ((sprite.flags & 0x20) != 0) {
            if (nextIndex > 0) {
                // Each call moves by a 1/(frames left) share of the remaining distance, so the
                // entity lands on the next keyframe's point exactly when that time is reached. The
                // divisor is at least 1 because the next keyframe's time is greater than position.
                // Example: x 0, target 100, next key at 10 and position 5 give a step of 100 / 5 =
                // 20.
                posX += (track[nextIndex + 1] - posX)
                        / ((track[nextIndex + 0] & 0x1FF) - position);
                posY += (track[nextIndex + 2] - posY)
                        / ((track[nextIndex + 0] & 0x1FF) - position);

                // On the last frame before the next keyframe, that keyframe's sequence starts one
                // frame early.
                if ((position + 1) == (track[nextIndex + 0] & 0x1FF)) {
                    action = track[nextIndex + 3] & 0xFF;
                }
            }
        }

        sprite.setSequenceAt(action, timeElapsed, posX, posY);
        sprite.updateGridCell();

        if ((action2 & 0x1000) != 0) {
            // Bits 9 to 15 of the time word tagged with 0x8400; a time word of 0x0A05 stores
            // 0x8405.
            chunkOffsets[4] = track[prevIndex + 0] >> 9 & 0x7F | 0x8400;
        }

        // Kind 22 drives the timeline. It reports the end once no keyframe lies ahead, and asks
        // for a redraw when its keyframes are at most one frame apart.
        if (sprite.kind == 22) {

            if (nextIndex < 0) {
                trackFinished = true;

                return;
            }

            if (((track[nextIndex + 0] & 0x1FF) - (track[prevIndex + 0] & 0x1FF)) <= 1) {
                needsRedraw = true;
            }
        }
    }

    /**
     * Acts once per pending flip. true negates highScore and copies it into ammo, false copies
     * gameMode into swipeStart; both then move the camera.
     */
    public static void handleFlip(boolean flag) {
        if (flipPending) {

            if (flag) {
                ammo = highScore = -highScore;
            } else {

                swipeStart = gameMode;
            }

            flipPending = false;

            moveCamera(true);
        }
    }


    /**
     * Reads one segment of "/t". The file holds a short count, then a (byte length, entry count)
     * pair of shorts per segment, then the segments back to back. Index 1 goes to altTextData, 2
     * to stringData, any other to altLevelData.
     */
    private static void loadSegment(int index) {

        // Level segments replace each other, so the old arrays are released before the read; if
        // the read fails they stay null.
        if (index != 2 && index != 1) {

            altLevelData = null;
            altFrameOffsets = null;
        }
        try {
            DataInputStream dis;
            dis = new DataInputStream(openResource("/t"));

            short segmentCount = dis.readShort();
            int searchByteOffset = 0;
            short[] searchSegmentLengths = new short[segmentCount];
            short[] searchEntryNumbers = new short[segmentCount];

            for (int i = 0; i < segmentCount; i++) {
                searchSegmentLengths[i] = dis.readShort();
                searchEntryNumbers[i] = dis.readShort();

                if (i < index) {
                    searchByteOffset += searchSegmentLengths[i];
                }
            }

            byte[] searchDataBuffer = new byte[searchSegmentLengths[index]];

            short[] searchEntryOffsets = new short[(searchEntryNumbers[index]) + 1];

            // Skips the earlier segments; lengths 300 and 120 put segment 2 at byte 420 after the
            // table.
            dis.skip(searchByteOffset);

            dis.readFully(searchDataBuffer);

            searchEntryOffsets[0] = 0;
            short searchOffsetIndex = 1;

            // Entries are separated by 0xFF bytes
            for (short i = 0; i < (searchSegmentLengths[index]) - 1; i++) {

                // The last byte is not scanned, so a trailing separator does not start an extra
                // entry.
                if (searchDataBuffer[i] == -1) {
                    searchEntryOffsets[searchOffsetIndex] = (short) (i + 1);
                    searchOffsetIndex++;
                }
            }

            // The final slot holds the segment length, so every entry k ends before offsets[k +
            // 1].
            searchEntryOffsets[searchEntryNumbers[index]] = searchSegmentLengths[index];

            if (index == 1) {
                altTextData = searchDataBuffer;
                altTextOffsets = searchEntryOffsets;
            } else if (index != 2) {
                altLevelData = searchDataBuffer;
                altFrameOffsets = searchEntryOffsets;
            } else {
                stringData = searchDataBuffer;
                stringOffsets = searchEntryOffsets;
            }
            dis.close();

            if (index == 3) {
                patchVersionString();
            }
        } catch (Exception e) {

        }
    }

    private static void setGameState(int newState) {
        // nextScene receives the state being left, which the branches below test.
        nextScene = gameState;
        gameState = newState;

        if (newState == 5) {
            menuCursor = 0;
            // Entering from 4 or 20 skips reloading segment 3 and UI assets 14; state 20 loads
            // both itself.
            if (nextScene != 4 && nextScene != 20) {

                loadSegment(3);
                loadUiAssets(14);
            }
            loadAppProperties();
            return;
        } else if (newState == 12) {
            menuCursor = 1;
            currentLevel = 0;
            Player.level = 1;
            Player.shields = 0;
            return;
        } else if (newState == 20) {
            playMusic(1);
            loadSegment(3);
            loadUiAssets(14);
            return;
        } else if (newState == 13) {
            // Coming back from 21 keeps the current level; otherwise it is read from save byte 4.
            if (nextScene != 21) {

                currentLevel = getSaveByte(4);
            }

            Player.level = 1;
            Player.shields = 0;
            charge = 0;
            return;
        } else if (newState == 14) {
            clearInputState();
            return;
        } else if (newState == 19) {

            isTransitionQuit = true;
            stopMusic(0);
            unloadUiAssets(12);

            if (buttonImages != null) {
                releaseImages();
            }

            loadSegment(0);
            return;
        } else if (newState == 8) {
            loadImages();
        }
    }

    /**
     * Integer sine in whole degrees, from a table covering 0 to 90 that other angles fold into.
     * Negative angles flip the sign: sin(-30) is -easeCurve[30], and sin(200) is -easeCurve[20].
     */
    public static int sin(int value) {
        int sign = value < 0 ? -1 : 1;
        int x = Math.abs(value % 360);

        if (x <= 90) {
            return easeCurve[x] * sign;
        } else if (x <= 180) {
            return easeCurve[180 - x] * sign;
        } else if (x <= 270) {
            return -easeCurve[x - 180] * sign;
        }
        return -easeCurve[360 - x] * sign;
    }

    public static int cos(int value) {
        return sin(value + 90);
    }

    public static final int tan(int value) {
        // Multiplying by 256 before the integer divide keeps fractional precision in the ratio.
        return sin(value) * 256 / cos(value);
    }

    // cheatSequences[i][0] holds how far sequence i has been matched so far
    private static void processCheats() {
        if (cheatKeys == 0) {
            return;
        }
        for (int i = 0; i < cheatSequences.length; i++) {
            int progress = cheatSequences[i][0];
            // A key that breaks the sequence resets progress to 1 and is not tried again as the
            // first key.
            if ((cheatKeys & cheatSequences[i][progress]) != 0) {
                progress++;
                if (progress == cheatSequences[i].length) {
                    // On the main menu only sequence 0 acts, writing save bytes 4 and 2; elsewhere
                    // sequences 1 to 3 act and 0 does nothing.
                    if (gameState == 5) {
                        if (i == 0) {
                            setSaveByte(4, 10);
                            setSaveByte(2, 1);
                        }
                    } else {
                        switch (i) {
                            case 1:
                                activateEntity((Entity) null, 1);
                                break;
                            case 2:
                                if (enemySprite != null) {
                                    enemySprite.health = enemySprite.maxHealth;
                                } else if (companion != null) {
                                    companion.health = companion.maxHealth;
                                }
                                if (Entity.ally != null) {
                                    Entity.ally.health = Entity.ally.maxHealth;
                                }
                                break;
                            case 3:
                                if (enemySprite != null) {
                                    Player.level = 3;
                                    Player.resetSkills();
                                    Player.shields = 2;
                                    Player.attackMode = 2;
                                    Player.timer = 12;
                                    setStat(7, 0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    progress = 1;
                }
            } else {
                progress = 1;
            }
            cheatSequences[i][0] = progress;
        }
        // Keys are consumed whether or not they matched.
        cheatKeys = 0;
    }

    /**
     * Reads the 13 link properties once; later calls return early. A blank value or "no" becomes
     * null, and "DEL" is kept as a marker that hides a page. Any other value, or null in one of
     * the first three, sets hasMissingUrl.
     */
    private static void loadAppProperties() {
        if (labels != null) {

            return;
        }

        String[] keyStrings
                = {"URL-BRAR", "URL-MDPL", "URL-AS44", "URL-WH-SCDA",
                        "URL-WH-GANG", "URL-WH-NBCO", "URL-WH", "URL-BS-RF06",
                        "URL-BS-RSVE", "URL-BS-ASP3", "URL-BS", "URL-ACTION", "URL-OPERATOR"};
        labels = new String[13];

        hasMissingUrl = false;

        for (int i = 0; i < 13; i++) {

            String value;

            value = ((MIDlet) GloftAMAR.instance).getAppProperty(keyStrings[i]);

            if (value != null) {
                value = value.trim();

                if (value.length() == 0) {

                    value = null;
                } else if (value.equals("no")) {

                    value = null;
                } else {
                    if (value.equals("DEL")) {
                        // do nothing
                    } else {
                        hasMissingUrl = true;
                    }
                }
            }
            if (value == null && i <= 2) {
                hasMissingUrl = true;
            }
            labels[i] = value;
        }
    }

    /**
     * Pages 0 to 2 use labels 0 to 2, page 5 labels[11] and page 6 labels[12]. Page 3 uses labels
     * 3 to 6 and page 4 labels 7 to 10 by slot, so slot must be 0 to 3. Any other page gives null.
     */
    private static String getUrl(int mode, int slot) {

        if (mode >= 0 && mode <= 2) {

            return labels[mode];
        } else if (mode == 5) {

            return labels[11];
        } else if (mode == 6) {

            return labels[12];
        } else if (mode == 3) {

            return labels[3 + slot];
        } else if (mode == 4) {

            return labels[7 + slot];
        }

        return null;
    }

    private static void loadImages() {
        if (buttonImages != null) {

            return;
        }

        buttonImages = new Image[9];

        // "/igp" holds nine images, each preceded by its length as two bytes, low byte first.
        resourceStream = openResource("/igp");
        dataStream = new DataInputStream(resourceStream);

        int i = 0;
        // A failure ends the loop and leaves the later entries null; segment 1 is loaded either
        // way.
        try {
            for (; i < 9; i++) {

                int length = readValue(dataStream, 3) & 0xFF;

                // Bytes 0x10 then 0x02 give 0x0210 = 528.
                length = length | ((readValue(dataStream, 3) & 0xFF) << 8);
                byte[] buf = readBytes(dataStream, length);
                buttonImages[i] = Image.createImage(buf, 0, length);
            }

            dataStream.close();
            dataStream = null;
            resourceStream = null;
        } catch (Exception e) {

        }

        loadSegment(1);
    }

    private static void initMenu() {

        // Save byte 5 records that the menu has been opened; the first visit sets it and writes
        // the save.
        if (getSaveByte(5) == 0) {

            setSaveByte(5, 1);
            persistSave(true);

            arrowImage = null;
        }

        previousMenu = 0;

        // Moves to the first enabled page; at least one page must be enabled or this loop never
        // ends.
        while (!isMenuEnabled(previousMenu)) {
            previousMenu++;
            previousMenu %= 7;

            subIndex = 0;
            subX = 0;
        }

        menuItemsForDraw = 0;

        for (int i = 0; i < 7; i++) {
            if (isMenuEnabled(i)) {
                menuItemsForDraw++;
            }
        }

        colorRamp = new int[2][];
        colorRamp[0] = new int[4];
        colorRamp[1] = new int[4];

        String url;

        int k = 0;

        serviceCount = 4;

        // Packs the usable slot numbers to the front: with only slots 0 and 2 set, colorRamp[0]
        // starts 0, 2 and serviceCount is 2.
        for (int j = 0; j < 4; j++) {

            url = getUrl(3, j);

            if (url != null
                    && !url.equals("DEL")) {
                colorRamp[0][k++] = j;
            } else {
                serviceCount--;
            }
        }

        k = 0;

        websiteCount = 4;

        for (int j = 0; j < 4; j++) {

            url = getUrl(4, j);

            if (url != null
                    && !url.equals("DEL")) {
                colorRamp[1][k++] = j;
            } else {
                websiteCount--;
            }
        }
    }

    private static void releaseImages() {

        buttonImages = null;
        altTextData = null;
        altTextOffsets = null;
        colorRamp = (int[][]) null;

        System.gc();
    }


    private static boolean isMenuEnabled(int mode) {
        String url = null;

        if (mode != 3 && mode != 4) {

            // These pages stay visible even with no value; only "DEL" hides them.
            if (mode == 6 || (mode >= 0 && mode <= 2)) {
                url = getUrl(mode, 0);
                if (url == null
                        || !url.equals("DEL")) {
                    return true;
                }
            } else {

                url = getUrl(mode, 0);
                if (url != null
                        && !url.equals("DEL")) {
                    return true;
                }
            }
        } else {

            // A link-list page shows if any of its four slots is usable.
            for (int i = 0; i < 4; i++) {

                url = getUrl(mode, i);
                if (url != null
                        && !url.equals("DEL")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void handleMenuInput() {

        String url = null;
        if (consumeButton(131072, true)) {

            if (nextScene != 5) {

                playMusic(0);
            }

            setGameState(5);
        } else if (consumeButton(1032, true)) {

            // Page changes wrap across the seven pages, skip disabled ones and reset the list
            // position.
            do {
                previousMenu++;
                previousMenu %= 7;

                subIndex = 0;
                subX = 0;
            } while (!isMenuEnabled(previousMenu));
        } else if (consumeButton(260, true)) {

            do {
                previousMenu--;
                previousMenu = previousMenu < 0 ? 6 : previousMenu;

                subIndex = 0;
                subX = 0;
            } while (!isMenuEnabled(previousMenu));
        } else if (consumeButton(328192, true)) {

            url = null;

            if (previousMenu == 3 || previousMenu == 4) {

                // On list pages subIndex counts visible rows, so it goes through colorRamp to the
                // real slot.
                url = getUrl(previousMenu, colorRamp[previousMenu - 3][subIndex]);
            } else {
                url = getUrl(previousMenu, 0);
            }

            if (url == null) {
                return;
            }

            if (handlePendingKey(38)) {

                pendingUrl = url;

                setGameState(17);
            }
        }

        if (previousMenu == 3 || previousMenu == 4) {

            int menuItems = previousMenu == 3 ? serviceCount : websiteCount;

            if (consumeButton(65, true)) {
                subIndex--;
                subIndex = subIndex < 0 ? 0 : subIndex;
                if (subIndex < subX) {

                    subX--;
                    return;
                }
            } else if (consumeButton(4098, true)) {

                subIndex++;

                subIndex = subIndex > menuItems - 1 ? menuItems - 1 : subIndex;

                // subX is the first of four visible rows and follows subIndex when the selection
                // leaves that window.
                if (subIndex - subX >= 4) {

                    subX++;
                }
            }
        }
    }

    private static void paintMenu(Graphics g) {

        int y2 = -1;
        int y = 0;
        int x = 0;

        int chunkId2 = -1;

        g.setClip(0, 0, 176, 208);
        fillGradient(g, 0, 0, 176, 208,
                previousMenu == 5 ? 2031616 : 0, previousMenu == 5 ? 9044224 : 250);

        int lines = 1;

        if (previousMenu >= 0 && previousMenu <= 2) {
            String s = getUrl(previousMenu, 0);

            if (s == null) {

                lines = 0;
            }

            int t2 = previousMenu - 0;
            y = 5;
            int textY = 5 + buttonImages[4 + t2].getHeight();
            y2 = 4 + t2;

            drawWrappedText(g, 1026 + t2, 0, 0, textY, 176, 208, 3, 1, 0, 0);
            chunkId2 = 1024;

        } else if (previousMenu != 3 && previousMenu != 4) {

            if (previousMenu == 5) {
                y = 10;
                y2 = 1;
                chunkId2 = 1025;

                drawTextAt(g, 1040, 88, 90, 17, 0, 0);
                drawTextAt(g, 1041, 88, 102, 17, 0, 2);

            } else if (previousMenu == 6) {
                String s = getUrl(previousMenu, 0);
                if (s == null) {

                    lines = 0;
                }

                chunkId2 = 1025;
                y2 = 0;
                y = 10;

                paintOptions(g);
            }

        } else {

            y = 10;
            y2 = 0;

            int count = previousMenu == 3 ? serviceCount : websiteCount;
            int t2 = count > 4 ? 4 : count;

            // Centres up to four rows, 30 apart, on y 104; three rows sit at 74, 104 and 134.
            int height = 104 - (t2 - 1) * 15;
            int rowY = height;

            drawTextAt(g, previousMenu == 3 ? 1029 : 1034, 88, 30, 17, 0, 2);

            int id2 = previousMenu == 3 ? 1030 : 1035;
            int s2 = previousMenu == 3 ? 0 : 1;

            for (int i = subX; i < subX + t2; i++) {
                int id = colorRamp[previousMenu - 3][i];

                if (id != 3) {

                    g.setClip(36, rowY - 7, 15, 15);
                    // Clips to one 15 by 15 cell of a sheet: the column is the slot, the row is 0
                    // on page 3 and 1 on page 4. Slot 3 uses its own image instead.
                    g.drawImage(buttonImages[7], 36 - id * 15, rowY - 7 - s2 * 15, 20);
                } else {

                    g.setClip(0, 0, 176, 208);
                    g.drawImage(buttonImages[8], 36, rowY, 6);
                }

                drawWrappedText(g, id2 + id, 0, 56, rowY - 12, 176, 24, 4, 6, 0,
                        id == 3 ? 2 : 0);
                rowY += 30;
            }

            g.setClip(0, 0, 176, 208);

            // Selection frame for the highlighted row, starting 9 above its centre line.
            int s3 = height - 9 + 30 * (subIndex - subX);
            g.setColor(16711680);
            g.drawRect(33, s3, 110, 19);
            g.drawRect(32, s3 - 1, 112, 21);

            highlightColor = 65535;

            if (subX > 0) {

                drawIconShape(g, 88, height - 14, 0);
            }

            if (subX + t2 < count) {
                drawIconShape(g, 88, height - 14 + 30 * t2, 1);
            }
        }

        g.setClip(0, 0, 176, 208);

        if (y2 >= 0) {
            g.drawImage(buttonImages[y2], 88, y, 17);
        }

        // While an action is pending, the prompt, side arrows and bottom row are not drawn.
        if (pendingAction >= 0) {
            return;
        }

        // Drawn only in the second half of each second, so the prompt blinks.
        if (lines != 0 && chunkId2 >= 0 && System.currentTimeMillis() % 1000L > 500L) {
            // Blinking box behind the select prompt
            int bw;
            int bh;
            int bx;
            int by;

            if (chunkId2 == 1025) {
                bw = 94;
                bh = 13;
                bx = 41;
                by = 155;
            } else {
                bw = 64;
                bh = 23;
                bx = 56;
                by = 93;
            }

            g.setColor(16711680);
            g.fillRect(bx, by, bw, bh);
            drawWrappedText(g, chunkId2, 0, 0, by - 1, 176,
                    208, 3, 17, 0, 0);
        }

        if (menuItemsForDraw > 1) {

            g.setClip(0, 0, 176, 208);

            // Swings from -3 to 4 and back every 700 ms, so the side arrows bob.
            int t2 = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 14 - 7) - 3;

            // Anchors 6 and 10 are VCENTER with LEFT and RIGHT, so the two arrows mirror about the
            // screen centre.
            g.drawImage(buttonImages[2], 2 + t2, 104, 6);
            g.drawImage(buttonImages[3], 174 - t2, 104, 10);
        }

        if (lines != 0) {

            drawMenuRow(g, 3, 2);
            return;
        }

        drawMenuRow(g, 3, -1);
    }

    private static void paintOptions(Graphics graphics) {
        drawTextAt(graphics, 1042, 88, 30, 17, 0, 2);
        drawTextAt(graphics, 1040, 88, 77, 17, 0, 0);
        drawTextAt(graphics, 1043, 88, 89, 17, 0, 2);
        drawWrappedText(graphics, 1044, 0, 0, 101, 176, 208, 5, 17, 0, 0);
    }

}
