import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Canvas holding the whole game state in statics. updateState advances one tick of the screen
 * chosen by gameState.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static EnemyEntity enemySprite;
    public static PlayerEntity dataStore;
    public static Entity headerSprite;
    public static Entity targetSprite;
    public static Entity cursorSprite;
    public static Entity selectedSprite;
    public static Entity backSprite;
    public static Entity ballSprite;
    public static Entity buttonSprite;
    public static int cameraX;
    public static Entity hudSprite = null;
    public static int clipWidth;
    public static int frameTick = 0;
    public static byte fadeLevel;
    public static int fadeStep2;
    public static byte[] collisionMap;
    public static int drawX;
    public static byte[][] layerAttributes;
    public static short bgStartX;
    public static short cameraTop;
    public static short cameraX2;
    public static short cameraY2;
    public static Graphics screenGraphics;
    public static int dstOffset;
    public static int frameCount;
    public static int frameIndex;
    public static int frameCounter;
    public static int shakeTimer;
    public static short[] inputKeys = new short[4];
    public static int cameraX3;
    public static Entity dialogSprite;
    public static Vector activeObjects = new Vector(24);
    public static int target;
    public static int currentIndex;
    public static int frameIndex2;
    public static Random random = new Random();
    public static int nextScene;
    public static int gameState = 0;
    public static Animation logoAnim;
    public static int currentLevel;
    public static int enemyCount2;
    public static int animTick = 0;
    public static boolean isActive = true;
    public static boolean needsRedraw;
    public static int killCount;
    public static boolean autoScroll = true;
    public static int stageTimer;
    public static int loadProgress = 0;
    public static int coinCount;
    public static int keyCount;
    public static int fpsCounter;
    public static long fpsTimestamp;
    public static boolean cutscene;
    public static int menuCursor;
    public static int progressBarWidth;
    public static boolean isGameOver;
    public static int pendingLevel;
    public static short resumeDelay;
    public static int swipeStart;
    public static int ammo;
    public static int easing;
    public static int[] statusFlags;
    public static int charge;
    public static boolean dialogDone;
    public static int levelPage;
    public static int pendingAction;
    public static int keyState;
    public static boolean isSoundOn;
    public static int musicTrack;
    public static int lastScreen;
    public static int chosenIndex;
    public static int idleTicks;
    public static int animFrame;
    public static short[][] collisionGrid;
    public static int focusIndex;
    public static boolean endOfTrack;
    public static boolean hintShown;
    public static boolean hasMissingUrl;

    /**
     * Runs one game tick. Any exception ends the tick quietly, and the next call carries on from
     * the current state.
     */
    private static void updateState() {
        // animTick wraps to 0 after 10000. Screens that time on it reset it when entered.
        if (++animTick > 10000) {
            animTick = 0;
        }
        try {
            // While resumeDelay counts down, input is cleared each tick, so presses made during
            // the delay are dropped.
            if (resumeDelay != 0) {
                resumeDelay = (short) (resumeDelay - 1);
                clearInputState();

            } else {
                updateInputState();
            }

            if (pendingAction >= 0) {
                if (consumeButton(65536, true)) {
                    keyState = 0;
                } else if (consumeButton(131072, true)) {
                    keyState = 1;
                }

                // State 20 gets a different idleTicks value from every other state.
                if (gameState != 20) {
                    idleTicks = 65536;
                } else {
                    idleTicks = 131072;
                }
            }

            switch (gameState) {
                // Loading is spread over ticks 2, 4 and 5, so each step gets its own frame. A
                // failure to load the HUD sprites is ignored.
                case 0:
                    if (animTick == 2) {
                        persistSave(false);

                        chosenIndex = getSaveByte(3);
                        loadLevelData();
                        loadLevelData2();
                        resetSelection(-1);

                    } else if (animTick == 4) {
                        try {
                            loadHudSprites();
                        } catch (Exception e) {
                        }

                    } else if (animTick == 5) {
                        loadUiAssets(14);

                    } else if (animTick > 45) {
                        logoAnim.release();
                        logoAnim = null;

                        try {
                            DataInputStream dis = new DataInputStream(openResource("/splash.gli"));
                            logoAnim = new Animation();
                            logoAnim.load(dis);
                            logoAnim.drawCached(0, 1);
                            dis.close();
                        } catch (Exception e2) {
                        }
                        loadSegment(2);
                        loadSegment(3);

                        // The splash screen counts charge up by 2 from -188, so it runs about 94
                        // ticks unless a press or dialogDone ends it sooner.
                        charge = -188;
                        setGameState(2);
                        animTick = 0;
                    } else if (animTick == 45) {
                        progressBarWidth = 100;
                    }
                    progressBarWidth++;
                    break;
                case 2:
                    charge += 2;
                    if (consumeButton(328192, true) || dialogDone) {
                        charge = 0;
                        setGameState(3);
                    }
                    break;
                case 3:
                    if (consumeButton(65536, true)) {
                        isSoundOn = true;
                        playMusic(0);
                        setGameState(4);
                    } else if (consumeButton(131072, true)) {
                        isSoundOn = false;
                        setGameState(4);
                    }
                    break;
                case 4:
                    if (consumeAnyInput()) {
                        logoAnim.release();
                        logoAnim = null;
                        setGameState(5);
                    }
                    break;
                case 5:
                    int menuSize = 7;
                    int menuOffset = 1;

                    if (getSaveByte(2) != 0) {
                        menuSize++;
                        menuOffset = 0;
                    }

                    if (consumeButton(4098, true)) {
                        menuCursor++;
                        menuCursor %= menuSize;
                        if (!hasMissingUrl) {
                            // When hasMissingUrl is false, item 2 is skipped in both directions.
                            // Example: offset 1 and cursor 0 is item 1; pressing down gives cursor
                            // 1 (item 2), so it moves on to cursor 2 (item 3).
                            if (menuCursor + menuOffset == 2) {
                                menuCursor++;
                                menuCursor %= menuSize;
                            }
                        }
                    } else if (consumeButton(65, true)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = menuSize - 1;
                        }
                        if (!hasMissingUrl) {
                            if (menuCursor + menuOffset == 2) {
                                menuCursor--;
                                if (menuCursor < 0) {
                                    menuCursor = menuSize - 1;
                                }
                            }
                        }
                    } else if (consumeButton(328192, true)) {
                        // The switch is on the item number (cursor plus offset), not the cursor,
                        // so each case means the same entry whether or not item 0 is shown.
                        switch (menuCursor + menuOffset) {
                            case 0:
                                setGameState(13);
                                break;
                            case 1:
                                if (menuOffset == 0) {
                                    // A saved game exists, so starting anew needs confirmation. It
                                    // then clears save bytes 4 and 2 and persists before the
                                    // intro.
                                    if (handlePendingKey(1047)) {
                                        setSaveByte(4, 0);
                                        setSaveByte(2, 0);
                                        persistSave(true);
                                        charge = -148;
                                        setGameState(24);
                                    }
                                } else {
                                    charge = -148;
                                    setGameState(24);
                                }
                                break;
                            case 2:
                                setGameState(8);
                                initMenu();
                                break;
                            case 3:
                                setGameState(7);
                                menuCursor = 0;
                                break;
                            case 4:
                                charge = -148;
                                setGameState(9);
                                break;
                            case 5:
                                levelPage = chosenIndex;
                                setGameState(6);
                                break;
                            case 6:
                                charge = -148;
                                setGameState(11);
                                break;
                            case 7:
                                if (handlePendingKey(38)) {
                                    setGameState(17);
                                }
                                break;
                        }
                    }
                    processInputFlags();
                    break;
                case 6:
                    if (consumeButton(260, true)) {
                        levelPage--;

                        // The level page wraps between 0 and 2 in both directions.
                        levelPage = (levelPage < 0) ? 2 : levelPage;
                    } else if (consumeButton(1032, true)) {
                        levelPage++;

                        levelPage = (levelPage > 2) ? 0 : levelPage;
                    } else if (consumeButton(131072, true)) {
                        setGameState(5);
                    }
                    break;
                case 7:
                    if (consumeButton(4098, true)) {
                        menuCursor++;
                        menuCursor %= 2;
                    } else if (consumeButton(65, true)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 1;
                        }
                    } else if (consumeButton(328192, true)) {
                        switch (menuCursor) {
                            case 0:
                                isSoundOn = !isSoundOn;
                                if (!isSoundOn) {
                                    // Turning sound off stops both the current track and the last
                                    // screen's track.
                                    stopMusic(musicTrack);
                                    stopMusic(lastScreen);
                                } else {
                                    playMusic(0);
                                }
                                break;
                            case 1:
                                if (handlePendingKey(38)) {
                                    resetSave();
                                }
                                break;
                        }

                    } else if (consumeButton(131072, true)) {
                        setGameState(5);
                    }
                    break;
                case 8:
                    handleMenuInput();
                    break;
                case 9:
                    if (consumeButton(131072, true)) {
                        charge = 0;
                        if (nextScene == 18) {
                            statusFlags[1] = 1;
                        }
                        setGameState(nextScene);
                        break;
                    }
                    // Holding the button advances the text 5 times faster. dialogDone sends charge
                    // back to -148 to start over.
                    if (consumeButton(262656, false)) {
                        charge += 5;
                    } else {
                        charge++;
                    }
                    if (dialogDone) {
                        charge = -148;
                    }
                    break;
                case 11:
                    // Coming from the main menu only back is accepted. From elsewhere, the 65536
                    // button goes on to state 23.
                    if (nextScene == 5) {
                        if (consumeButton(131072, true)) {
                            charge = 0;
                            setGameState(5);
                            break;
                        }
                    } else if (consumeButton(65536, true)) {
                        charge = 0;
                        loadImages();
                        setGameState(23);
                        break;
                    }
                    if (consumeButton(262656, false)) {
                        charge += 5;
                    } else {
                        charge += 2;
                    }
                    if (dialogDone) {
                        charge = -148;
                    }

                    break;
                case 12:
                    if (consumeButton(4098, true)) {
                        menuCursor++;
                        menuCursor %= 3;
                        break;
                    }
                    if (consumeButton(65, true)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 2;
                        }
                        break;
                    }
                    if (consumeButton(328192, true)) {
                        // The chosen entry is saved as byte 3, and byte 2 is set to 1, before
                        // going to state 21.
                        chosenIndex = menuCursor;
                        setSaveByte(2, 1);
                        setSaveByte(3, chosenIndex);
                        persistSave(true);
                        setGameState(21);

                        charge = 0;
                        menuCursor = 0;

                        break;
                    }
                    if (consumeButton(131072, true)) {
                        setGameState(5);
                    }
                    break;
                case 13:
                    // Selectable levels run 0 to save byte 4. When save byte 2 equals 2, all 11 (0
                    // to 10) are open. For example, byte 4 = 3 allows levels 0 to 3.
                    int acceptedInputs = getSaveByte(4) + 1;

                    if (getSaveByte(2) == 2) {
                        acceptedInputs = 11;
                    }

                    if (consumeButton(4098, true)) {
                        currentLevel++;
                        currentLevel %= acceptedInputs;
                    } else if (consumeButton(65, true)) {
                        currentLevel--;
                        if (currentLevel < 0) {
                            currentLevel = acceptedInputs - 1;
                        }
                    } else if (consumeButton(328192, true)) {
                        setGameState(21);
                    } else if (consumeButton(131072, true)) {
                        setGameState(5);
                    }
                    break;
                case 21:
                    if (consumeButton(328192, true)) {
                        setGameState(19);
                        break;
                    }
                    // From state 15, back is not allowed here. Only accept goes on.
                    if (nextScene != 15 && consumeButton(131072, true)) {
                        setGameState(nextScene);
                        break;
                    }

                    break;
                case 19:
                    loadNextStage(currentLevel);
                    // loadNextStage is called each tick until loadProgress hits 100. It is then
                    // reset to 0 for the next load.
                    if (loadProgress == 100) {
                        loadSegment(enemyCount2);

                        loadProgress = 0;
                        updateWorld();
                        isGameOver = false;
                        needsRedraw = true;
                        setGameState(14);
                    }
                    break;
                case 14:
                    if (targetSprite != null && targetSprite.attrs[9] == 5) {
                        if (consumeButton(328192, true)) {
                            logoAnim.release();
                            logoAnim = null;
                            unloadLevel();
                            loadUiAssets(6);
                            charge = -148;
                            setGameState(11);
                            break;
                        }

                    }

                    // A restart needs coinCount 0 and a target whose attrs[9] is not 2. With
                    // attrs[9] == 4, bits are set in idleTicks instead.
                    if (consumeButton(65536, true) && coinCount == 0 && (targetSprite == null || targetSprite.attrs[9] != 2)) {

                        if (targetSprite != null && targetSprite.attrs[9] == 4) {

                            idleTicks |= 262656;
                        } else {
                            restartLevel();
                        }
                    } else {
                        updateWorld();
                        updateFps();
                    }
                    processInputFlags();
                    break;
                case 15:
                    System.gc();

                    // frameIndex2 == 1 moves on to the next level. Past the last one (killCount),
                    // the level resets to 0 and state 22 loads the final stage.
                    if (frameIndex2 == 1) {
                        currentLevel++;

                        if (currentLevel < killCount) {
                            setGameState(21);
                        } else {
                            currentLevel = 0;
                            setGameState(22);
                        }
                    } else {
                        setGameState(5);
                        playMusic(0);

                    }
                    break;
                case 16:
                    stopMusic(0);
                    isGameOver = true;
                    restoreState();
                    // Outside a cutscene the background start takes the current camera position.
                    if (!cutscene) {
                        bgStartX = cameraX2;
                        cameraTop = cameraY2;
                    }
                    updateWorld();

                    isGameOver = false;
                    // keyCount 1 and coinCount 11 are the same values set when a type 2 target
                    // closes.
                    keyCount = 1;
                    coinCount = 11;
                    break;
                case 17:
                    releaseSounds();
                    unloadLevel();
                    isActive = false;
                    break;
                case 18:
                    if (consumeButton(4098, true)) {
                        menuCursor++;
                        menuCursor %= 6;
                        break;
                    }
                    if (consumeButton(65, true)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 5;
                        }
                        break;
                    }
                    if (consumeButton(328192, true)) {
                        switch (menuCursor) {
                            case 0:
                                if (pendingLevel >= 0) {
                                    // The 150 ms pause comes before playing the held music.
                                    // pendingLevel -1 marks that none is pending.
                                    try {
                                        Thread.sleep(150L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    playMusic(pendingLevel);
                                    pendingLevel = -1;
                                }
                                setGameState(14);
                                statusFlags[1] = 1;

                                clearInputState();
                                animFrame = 16777215;
                                break;
                            case 1:
                                if (handlePendingKey(38)) {
                                    pendingLevel = -1;
                                    setGameState(16);
                                }
                                break;
                            case 2:
                                if (handlePendingKey(38)) {
                                    pendingLevel = -1;
                                    unloadLevel();
                                    playMusic(0);
                                    setGameState(5);
                                }
                                break;
                            case 3:
                                charge = -148;
                                setGameState(9);
                                break;
                            case 4:
                                isSoundOn = !isSoundOn;
                                if (!isSoundOn) {
                                    stopMusic(musicTrack);
                                    stopMusic(lastScreen);
                                }
                                break;
                            case 5:
                                if (handlePendingKey(38)) {
                                    setGameState(17);
                                }
                                break;
                        }

                    } else if (consumeButton(131072, true)) {
                        setGameState(14);
                        drawPanel(7, 0);
                        clearInputState();
                        animFrame = 16777215;
                        if (pendingLevel >= 0) {
                            try {
                                Thread.sleep(150L);
                            } catch (InterruptedException interruptedException) {
                            }
                            playMusic(pendingLevel);
                            pendingLevel = -1;
                        }
                    }
                    break;
                case 20:
                    frameTick++;
                    // A press before tick 30 skips the rest of the wait by jumping to 31.
                    if (frameTick < 30 && consumeButton(262656, true)) {
                        frameTick = 31;
                    }
                    if (frameTick > 30 && consumeButton(328192, true)) {

                        setGameState(15);
                        break;
                    }

                    // Returning to the menu is not allowed on the last level and needs
                    // confirmation.
                    if (currentLevel != killCount - 1 && consumeButton(131072, true) && handlePendingKey(38)) {
                        currentLevel = 0;

                        setGameState(5);

                        playMusic(0);
                    }
                    break;
                case 22:
                    loadNextStage(killCount);
                    if (loadProgress == 100) {
                        unloadUiAssets(14);
                        loadSegment(3);

                        loadProgress = 0;
                        isGameOver = true;
                        updateWorld();
                        isGameOver = false;
                        needsRedraw = true;
                        setGameState(14);
                        charge = -83;
                    }
                    break;
                case 23:
                    if (consumeButton(328192, true)) {
                        if (hasMissingUrl) {
                            loadImages();
                            initMenu();

                            setGameState(8);
                        } else {
                            setGameState(5);

                            playMusic(0);
                        }
                    }
                    break;
                case 24:
                    if (consumeButton(328192, true)) {
                        setGameState(12);
                        charge = 0;
                    } else if (consumeButton(131072, true)) {
                        setGameState(5);
                        charge = 0;
                    }

                    charge++;
                    if (dialogDone) {
                        charge = -148;
                    }

                    break;
            }

        } catch (Exception exception) {

        }
    }

    private static void updateFps() {
        // fpsCounter counts ticks inside the current one-second window and is reset when it ends.
        fpsCounter = ++fpsCounter;
        if (System.currentTimeMillis() - fpsTimestamp > 1000L) {
            fpsCounter = 0;
            fpsTimestamp = System.currentTimeMillis();
        }
    }

    public static void setTransition(byte newLevel, int newStep) {
        // A lower level above 1 cannot replace a higher one already running. Levels 0 and 1 are
        // always accepted.
        if (newLevel < fadeLevel && newLevel > 1) {
            return;
        }
        if (newLevel == 0) {
            statusFlags[4] = -1;
            drawPanel(7, 0);
        }
        fadeLevel = newLevel;
        fadeStep2 = newStep;
        statusFlags[1] = 1;
    }

    private static void updateWorld() {
        boolean paused = false;
        // Any nonzero fadeLevel pauses entity updates unless its case below clears paused.
        if (fadeLevel != 0) {
            paused = true;
            switch (fadeLevel) {
                case 4:
                    // While the hint has not been shown and the target's attrs[9] is not 3, the
                    // world keeps running during the script.
                    if (!hintShown && targetSprite.attrs[9] != 3) {
                        paused = false;
                    }
                    if (collisionGrid != null) {
                        // Fast-forward applies tracks until endOfTrack when the hint was shown and
                        // either frameIndex2 is 3 or more than 10 steps have run.
                        if (hintShown && consumeButton(262656, true) && (frameIndex2 == 3 || focusIndex > 10)) {
                            autoScroll = true;
                            while (!endOfTrack) {
                                applyAllTracks(collisionGrid, focusIndex++);
                            }
                        }
                        if (!endOfTrack) {
                            applyAllTracks(collisionGrid, focusIndex++);
                        }
                        // A type 5 target gets event (1, -1) and one more track step, and the
                        // transition stays open.
                        if (endOfTrack && targetSprite.attrs[9] == 5) {
                            targetSprite.handleEvent(1, -1);
                            applyAllTracks(collisionGrid, focusIndex++);
                            break;
                        }
                        if (endOfTrack && autoScroll) {
                            if (targetSprite.attrs[9] == 4) {
                                coinCount = 24;
                                keyCount = 0;
                                charge = 0;

                            }
                            if (hintShown && cutscene) {
                                updateCamera();
                            }
                            // oldTarget holds the entity because targetSprite is nulled before its
                            // closing events and actions run.
                            Entity oldTarget = targetSprite;
                            focusIndex = -1;
                            setTransition((byte) 0, -1);
                            targetSprite = null;
                            collisionGrid = (short[][]) null;
                            hintShown = true;
                            oldTarget.forwardEvent(2, oldTarget.health2);
                            oldTarget.forwardEvent(3, oldTarget.health2);

                            oldTarget.performAction(true);

                            // An entity with attrs[8] == -1 is handed to activateEntity, and the
                            // player reset and redraw below are skipped.
                            if (oldTarget.attrs[8] == -1) {
                                activateEntity(oldTarget, -1);
                                break;
                            }
                            if (dataStore != null) {
                                dataStore.computeHitBox(true, ((Entity) dataStore).bounds);
                                if (oldTarget.attrs[9] != 1) {
                                    dataStore.facing = ((dataStore.flags & 0x1) != 0) ? -1 : 1;
                                    if (PlayerEntity.mode != 2) {
                                        clearInputState();

                                        dataStore.counter = 1;
                                        ((Entity) dataStore).animFrame = 0;
                                        dataStore.syncDisplay();
                                    }
                                    // isGameOver is raised only around updateCamera, as in states
                                    // 16 and 22.
                                    isGameOver = true;
                                    updateCamera();
                                    isGameOver = false;
                                }
                            }

                            if (oldTarget.attrs[9] == 2) {
                                keyCount = 1;

                                coinCount = 11;
                            }
                            if (oldTarget.attrs[9] != 1 && oldTarget.attrs[9] != 3) {
                                needsRedraw = true;
                            }

                        }
                    }
                    break;
                case 5:
                    // Once fadeStep2 reaches 0 it keeps counting below zero. The end state follows
                    // after 30 more ticks with sound on, or 10 with it off. On frameIndex2 == 1, a
                    // press can end the wait early.
                    if (fadeStep2 <= 0) {
                        if (frameIndex2 == 1) {
                            if (consumeButton(328192, true) || fadeStep2 < (isSoundOn ? -30 : -10)) {
                                saveBestScore();
                                unloadLevel();
                                setGameState(20);
                                return;
                            }
                        } else if (fadeStep2 < (isSoundOn ? -30 : -10)) {
                            setGameState(16);
                            return;
                        }

                    } else if (consumeButton(328192, true) && fadeStep2 < 50 && fadeStep2 > 0) {

                        fadeStep2 = 0;
                    }

                    fadeStep2--;
                    // Above 50 the world runs only when fadeStep2 % 5 == 1, once in every five
                    // ticks, giving a slowed run before the stop.
                    if (fadeStep2 > 50 && fadeStep2 % 5 == 1) {
                        paused = false;
                    }
                    break;

                case 6:
                    // Here fadeStep2 holds the button mask being waited for. The press ends the
                    // transition, and the world updates in the same tick.
                    if (consumeButton(fadeStep2, false)) {
                        setTransition((byte) 0, 0);
                        paused = false;
                    }
                    break;
            }

        }

        if (!paused) {
            int i;
            for (i = 0; i < activeObjects.size(); i++) {
                target = 0;
                currentIndex = i;
                Entity sprite;
                if ((sprite = (Entity) activeObjects.elementAt(i)) != dataStore) {
                    // In a cutscene, entities more than 100 behind cameraX2 are unlinked, except
                    // enemySprite and the listed kinds. Otherwise the limit is 352, and only the
                    // listed kinds are unlinked. No culling happens while isGameOver is set.
                    if (cutscene) {
                        if (!isGameOver && sprite.posX < cameraX2 - 100) {
                            if (sprite == enemySprite) {
                            } else if (sprite.kind == 12 || sprite.kind == 10 || sprite.kind == 62 || sprite.kind == 28 || sprite.kind == 30 || sprite.kind == 55 || sprite.kind == 54) {
                            } else {
                                sprite.unlinkFromGrid();
                            }
                        }
                    } else if (!isGameOver && sprite.posX < cameraX2 - 352 && (sprite.kind == 3 || sprite.kind == 27 || sprite.kind == 20 || sprite.kind == 23)) {
                        sprite.unlinkFromGrid();
                    }

                    // An entity updates only with flag 0x8 set and flags 0x20000 and 0x20000000
                    // clear. Any other entity is deactivated.
                    if ((sprite.flags & 0x20000) == 0 && (sprite.flags & 0x8) != 0 && (sprite.flags & 0x20000000) == 0) {
                        sprite.update();
                        if (cutscene) {
                            if (sprite.kind == 1 && sprite.action != 0 || sprite.kind == 14 || sprite.kind == 29 && sprite.health <= 0 || sprite.kind == 5 && sprite.health <= 0) {
                                // Cutscene drift moves the matching entities by (swipeStart, ammo)
                                // every tick when easing is 0, otherwise every easing-th tick. The
                                // grid cell is refreshed after each move.
                                if (easing == 0 || frameTick % easing == 0) {
                                    sprite.posX += swipeStart;
                                    sprite.posY += ammo;
                                    sprite.updateGridCell();
                                }
                            }
                        }
                    } else {
                        sprite.deactivate();
                    }
                    // step back over entries removed from the list during this update
                    i -= target;
                }

            }

            // The player entity is skipped in the loop above and updated here once, after all
            // others. In a cutscene it is not updated.
            if (!cutscene && dataStore != null) {
                dataStore.update();
            }
            if (dialogSprite != null) {
                if (dialogSprite.timer > 0) {
                    dialogSprite.timer--;
                    // fpsCounter restarts every second, so its low bit gives a puff about every
                    // other tick.
                    if ((fpsCounter & 0x1) == 0) {
                        dialogSprite.target.release();
                        short minX = Entity.cornerBuffer[0],
                                minY = Entity.cornerBuffer[1];
                        int rangeX = Entity.cornerBuffer[2] - minX;
                        int rangeY = Entity.cornerBuffer[3] - minY;
                        // nextInt() can be negative, so >>> 1 clears the sign bit before %,
                        // keeping the offset in 0..rangeX-1. A zero-width corner box makes % throw
                        // ArithmeticException.
                        short spawnX = (short) (minX + (random.nextInt() >>> 1) % rangeX);
                        short spawnY = (short) (minY + (random.nextInt() >>> 1) % rangeY);
                        Entity puff = dialogSprite.spawn(9, 0, 1, 1, spawnX, spawnY);
                        puff.velY = -4;
                    }
                } else {
                    dialogSprite = null;
                }
            }
        }

        // During fadeLevel 5 the camera is not moved, so the view stays still while the countdown
        // runs.
        if (fadeLevel != 5) {
            updateCamera();
        }

        rebuildDrawOrder();
        // The draw order is rebuilt even while paused, but frameTick only advances when the world
        // ran. The list is trimmed once every 512 unpaused ticks.
        if (!paused) {
            advanceSequence();
            frameTick = ++frameTick;
            if ((frameTick & 0x1ff) == 0) {
                activeObjects.trimToSize();
            }
        }
    }

}
