/*
 * Runs the game's tick loop on a MIDP Canvas. paint draws the current gameState's screen into a
 * 176x208 back buffer, doubles it onto the display and queues run() with callSerially; run() then
 * calls updateState, sleeps out the frame and requests the next repaint. Nearly all state is
 * static and shared by the update code, the drawing code and the key callbacks. loadNextStage
 * reads a level one step per tick into tile layers, a collision map, a 96-pixel entity grid and a
 * step chain, which updateWorld, rebuildDrawOrder, updateCamera and render then run and draw each
 * tick. Text, sound, a record-store save and menu pages complete it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Runnable lets the display thread run one tick each time paint queues this object with
 * callSerially. PlayerListener lets playerUpdate mark the music as stopped when a track ends or is
 * stopped.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    // Size in pixels of one cell of the sprite grid
    public static final byte PATTERN_SIZE = 96;
    /**
     * Minimum length of one tick in milliseconds. run sleeps for whatever part of it updateState
     * did not use, so the loop runs at most about 15 ticks per second.
     */
    private static final int MOVE_FRAME_TIME = 66;
    /**
     * Milliseconds slept in showNotify before resuming, and in unloadLevel after memory is freed.
     */
    private static final short SCREEN_DELAY = 300;
    /**
     * Player entity made by readEntity for flags with 0x1000 and 0x4000 set but not 0x2000. On
     * craft levels it is the subject of the camera, the scoring and the HUD.
     */
    public static Player craft;
    /**
     * PlayerEntity made by readEntity for flags with both 0x1000 and 0x2000 set. updateWorld
     * updates it after every other entity, and outside craft levels the camera follows it.
     */
    public static PlayerEntity hero;
    /**
     * Kind 14 entity picked out of resource /b while a stage loads.
     */
    public static Entity cursorSprite;
    /**
     * Entity whose attrs[11] and attrs[12] bound cameraX to the left and right of its own
     * position; a negative value turns that side off. saveState stores its id in snapshot slot 8.
     */
    public static Entity boundary;
    /**
     * Kind 68 entity picked from /b on stages with ids below 100. In PlayerEntity.mode 1 the
     * camera centres on it, and render's drawArrow points from it.
     */
    public static Entity companionCursor;
    /**
     * Kind 56 entity picked from /b by the role flag of the stage.
     */
    public static Entity backSprite;
    /**
     * Entity whose script is playing, or null when none is. Its attrs[9] (the values 1 to 5 are
     * tested) selects how input, the HUD and the end of the script behave.
     */
    public static Entity targetSprite;
    /**
     * Kind 24 entity whose sequences draw the HUD panels, and also the marker that render places
     * at the bottom left of the view.
     */
    public static Entity ballSprite;
    /**
     * Kind 25 entity whose sequences draw HUD icons, pips and digits, and the edge arrow of
     * drawArrow.
     */
    public static Entity buttonSprite;
    /**
     * Saved by id in snapshot slot 5 and put back by restoreState.
     */
    public static Entity headerSprite;
    public static Entity cursorSprite2;
    /**
     * While set, render counts its timer down once per frame outside state 18. When the timer
     * drops below zero, the level object named by its attrs[9] receives event 3. With flag 2048
     * the entity also shows the clock.
     */
    public static Entity timedEntity;
    /**
     * Pixel offset that getTileValue subtracts from y while timedEntity carries flag 2048.
     */
    public static int frameCounter;
    // while set, the HUD panel is not redrawn
    public static Entity overlayEntity = null;
    /**
     * y at which logoAnim is drawn once an attrs[9] == 5 scene has finished its text. drawHud
     * lowers it by 2 per frame until it is 135 or less.
     */
    public static int logoScrollY;
    /**
     * Boss health last seen by drawHud; any change from it starts bossHealthFlash.
     */
    public static int bossHealthShown;
    /**
     * Frames of flashing left on the boss bar. Only odd values draw white, so a flash of 5 shows
     * three white frames out of five.
     */
    public static int bossHealthFlash;
    /**
     * World tick counter. updateWorld raises it when the world is not paused, and state 20 raises
     * it to time the results screen. It drives the drift periods and the blinking.
     */
    public static int frameTick = 0;
    /**
     * Current transition mode, changed only through setTransition and read by updateWorld: 4 plays
     * a script, 5 counts down to the end of a level, 6 waits for the key mask held in
     * transitionStep, and 0 means none.
     */
    public static byte fadeLevel;
    /**
     * Counter or key mask whose meaning depends on fadeLevel; updateWorld shows each use.
     */
    public static int transitionStep;
    /**
     * Level objects from resource /a, in file order. An object's id is its index, and snapshot
     * slots, script tracks and step links all refer to objects by that index.
     */
    public static Entity levelObjects[];
    /**
     * Map size in tiles. collisionMap and both levelBytes layers hold mapWidth * mapHeight bytes,
     * row by row.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * One byte per tile, row-major. getTileValue returns it masked, and applyMaskRect ORs bits
     * into it or clears them.
     */
    public static byte[] collisionMap;
    /**
     * Tile edge in pixels. loadNextStage needs it to be a power of two, because tileShift is its
     * log2 and pixel-to-tile conversions shift by tileShift.
     */
    public static int tileSize;
    public static int tileShift;
    /**
     * Map size in pixels, equal to mapWidth << tileShift and mapHeight << tileShift.
     */
    public static int worldWidth;
    public static int worldHeight;
    /**
     * Byte arrays read from resource /a during loading and dropped in unloadLevel.
     */
    public static byte layerDataA[][];
    public static byte layerAttributes[][];
    /**
     * Where updateCamera wants the camera outside craft levels; clampCameraStep eases cameraX and
     * cameraY toward it.
     */
    public static short cameraTargetX;
    public static short cameraTargetY;
    /**
     * Top-left corner of the view in world pixels.
     */
    public static short cameraX;
    public static short cameraY;
    /**
     * Largest cameraX, the map width in pixels minus the 176-pixel view. updateCamera clamps to
     * it.
     */
    public static short maxViewX;
    /**
     * Largest cameraY, the map height in pixels minus the 178-pixel play area.
     */
    public static short maxOffset;
    /**
     * Off-screen image that every screen draws into at 176x208. drawDoubledScreen reads it back on
     * each paint.
     */
    public static Image backBuffer;
    public static Graphics screenGraphics;
    /**
     * 176 * 208 = 36608 source pixels, read from backBuffer on each paint.
     */
    public static int[] backPixels;
    /**
     * 352 * 416 = 146432 pixels of the doubled image drawn to the display.
     */
    public static int[] scaledPixels;
    /**
     * Graphics of the real display, valid only during paint.
     */
    public static Graphics displayGraphics;
    /**
     * Loop state of drawDoubledScreen, kept in static fields.
     */
    public static int scaleDstRow;
    public static int scaleSrcRow;
    public static int scaleX;
    public static int scaleY;
    public static int scaleDstIndex;
    public static int scalePixel;
    /**
     * Visible play area [minX, minY, maxX, maxY] in world pixels. updateCamera writes it last;
     * culling, triggers and arrow placement read it.
     */
    public static short viewBounds[] = new short[4];
    /**
     * Frames of vertical shake left. paint state 14 counts it down once per frame.
     */
    public static int shakeTimer;
    /**
     * While its timer is positive, updateWorld spawns a rising puff inside its target's bounds on
     * ticks where fpsCounter is even. Once the timer runs out, it is set back to null.
     */
    public static Entity dialogSprite;
    /**
     * Entities updated each tick. An entity that removes itself during its update raises
     * removedCount, so updateWorld can step its index back.
     */
    public static Vector activeObjects = new Vector(24);
    /**
     * Entries removed from activeObjects during the current entity's update. updateWorld zeroes it
     * before each entity.
     */
    public static int removedCount;
    /**
     * Index in activeObjects of the entity being updated.
     */
    public static int currentIndex;
    /**
     * Entities queued while loading. initLevel links them into the step chain and then empties the
     * queue.
     */
    public static Vector eventQueue = new Vector(8);
    /**
     * Current step of the chain that starts at rootSprite and continues through nextCell.
     * advanceSequence moves it forward.
     */
    public static Entity currentSprite;
    /**
     * Head of the step chain, the entity with no parent. Its attrs[1] == 1 makes the level a craft
     * level, and a positive attrs[5] sets the weather.
     */
    public static Entity rootSprite;
    /**
     * Pixel start of each 96-pixel grid column and row, i * PATTERN_SIZE.
     */
    public static short columnOffsets[];
    public static short rowOffsets[];
    /**
     * Per-cell singly linked lists of entities through nextCell, indexed [row][column]. Scans walk
     * only the cells near a rectangle instead of every entity.
     */
    public static Entity spriteGrid[][];
    /**
     * Up to 60 entities chosen for drawing this frame, filled by rebuildDrawOrder.
     */
    public static Entity actors[];
    /**
     * For each actors slot, the index of the next slot to draw, or -1 at the end of the list.
     */
    public static short drawLinks[];
    /**
     * First actors slot to draw, or -1 when nothing is visible.
     */
    public static short drawHead = -1;
    /**
     * Set when the current step's conditions should be checked on the next advanceSequence call.
     */
    public static boolean stepCheckPending;
    /**
     * Step chain state: 3 right after start, 0 waiting, 2 moving to the next step. endLevel stores
     * its result here, 1 for a win and -1 for a loss; -1 also stops startPan from starting a pan.
     */
    public static int stepState;
    /**
     * Shared generator. Callers use (nextInt() >>> 1) % n to get 0 to n - 1, because nextInt can
     * be negative.
     */
    public static Random random = new Random();
    /**
     * State that setGameState left last. Several screens return to it or branch on it.
     */
    public static int previousState;
    /**
     * Screen and logic state read by paint and updateState. Change it through setGameState so that
     * the entry actions run.
     */
    public static int gameState = 0;
    /**
     * Two character sheets from resource /f. fontFlags bit 0x1000 selects fonts[1], which is also
     * drawn without the extra pixel between glyphs.
     */
    public static SpriteSheet[] fonts;
    /**
     * Sheet for the logo screen and then the splash screen, released when those are left. The
     * ending scene of a target with attrs[9] == 5 also draws it.
     */
    public static SpriteSheet logoAnim;
    /**
     * Zero-based level being played or selected. It indexes levelMusic, levelMaxScores and the
     * score tables.
     */
    public static int currentLevel;
    /**
     * Index of the text segment that loadSegment reads when the level starts, taken from resource
     * /a.
     */
    public static int levelTextSegment;
    /**
     * Tick counter for menus and blinking. It wraps to 0 after 10000, and state 0 uses its exact
     * values to schedule loading.
     */
    public static int animTick = 0;
    /**
     * 176x30 image holding the HUD panel under the play area. hudGraphics draws into it, and
     * drawHud copies it to y 178 when hudState[1] is set.
     */
    public static Image backdrop;
    public static Graphics hudGraphics;
    /**
     * Set while the canvas is hidden; run then only yields.
     */
    public static boolean paused = false;
    /**
     * Cleared by state 17, so the next run calls exitGame instead of ticking.
     */
    public static boolean isActive = true;
    /**
     * Makes the next drawMap redraw every visible tile into tileBuffer instead of only the strips
     * that scrolled in.
     */
    public static boolean needsRedraw;
    /**
     * Wrapping cache of drawn tiles, bufferWidth x bufferHeight; drawMap copies the visible part
     * out of it.
     */
    public static Image tileBuffer;
    public static Graphics tileBufferGraphics;
    /**
     * After loadLevelData, the number of entries in stageIds minus one. Levels 0 to stageCount - 1
     * are the normal ones, and stageIds[stageCount] is the final stage that state 22 loads.
     */
    public static int stageCount;
    /**
     * Block ids matched against the ids stored in resources /m and /a.
     */
    public static short stageIds[];
    /**
     * Images and sheets indexed by entry number in resource /i. Entries that imageLoadMask does
     * not select stay null.
     */
    public static Image iconImages[];
    public static SpriteSheet effectAnims[];
    /**
     * Must be set, together with endOfTrack, for updateWorld to close a finished script. The
     * fast-forward path sets it.
     */
    public static boolean autoScroll = true;
    /**
     * Text segment 2. Text id n spans stringOffsets[n] to stringOffsets[n + 1], and each entry
     * ends with byte -1.
     */
    public static byte[] stringData;
    /**
     * Whichever of segment 0, segment 3 or the level's own segment was loaded last. Text ids with
     * a bit of 0x8400 set use it, indexed by their low 10 bits.
     */
    public static byte[] altLevelData;
    public static short[] stringOffsets;
    public static short[] altLevelOffsets;
    /**
     * Text segment 1. drawText and drawWrappedText use it instead of altLevelData while gameState
     * is 8.
     */
    public static byte[] altTextData;
    public static short[] altTextOffsets;
    /**
     * One row per template: flags, kind, variant and four bounds values, then the default attrs,
     * in the order readEntity reads them. Indices 0 to 6 are fixed, and the rest become attrs.
     */
    public static short[][] entityTemplates;
    /**
     * Two tile layers with one byte per map cell. -1 means no tile; any other value indexes that
     * layer's frameImages.
     */
    public static byte levelBytes[][];
    /**
     * Size of tileBuffer: the view rounded up to whole tiles, plus one extra tile in each
     * direction.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Flip bits of both layers, four bits per cell, so one byte covers two cells.
     */
    public static byte attributeData[];
    /**
     * Step of loadNextStage, from 0 to 100. The loading screens also draw it as a bar.
     */
    public static int loadProgress = 0;
    /**
     * Frames of blinking white border left; render counts it down.
     */
    public static int borderFlash;
    /**
     * Height step of the black letterbox bars, from 0 to 24. render moves it as letterboxMove
     * says: 2 closes, 1 opens, 0 holds.
     */
    public static int letterboxStep;
    public static int letterboxMove;
    /**
     * Stream kept open across the loadNextStage steps that read the same resource.
     */
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    /**
     * Counted during a level. Each unit adds 1000 to the score in saveBestScore.
     */
    public static int comboCount;
    public static int lifeCount;
    /**
     * Frames that the current hudState[0] message stays shown; drawHud counts it down.
     */
    public static int iconTimer;
    /**
     * Bit n of imageLoadMask keeps entry n of resource /i, and bit n of kindLoadMask keeps kind n
     * of resource /b.
     */
    public static int imageLoadMask;
    public static int kindLoadMask;
    /**
     * Entries read so far in the current loading phase.
     */
    public static int loadCounter;
    /**
     * Ticks counted since the last second rolled over. Its low bit alternates the shake direction
     * and the timing of the dialogSprite puffs.
     */
    public static int fpsCounter;
    public static long fpsTimestamp;
    /**
     * World position where drawHud draws the craft-level hudState[0] text.
     */
    public static int[] iconPos;
    /**
     * Set by initLevel from rootSprite.attrs[1] == 1. It switches the camera, culling, HUD,
     * scoring and draw-order rules to craft mode.
     */
    public static boolean craftLevel;
    /**
     * Selected row of the current menu; its range depends on gameState.
     */
    public static int menuCursor;
    /**
     * Link that exitGame opens with platformRequest just before the application is destroyed. The
     * URL pages set it.
     */
    public static String pendingUrl;
    /**
     * Width in pixels of the bar on the logo screen; it grows by one on each tick of state 0.
     */
    public static int progressBarWidth;
    /**
     * While set, updateWorld culls no entities, and the follow mode of updateCamera jumps straight
     * to its target instead of easing.
     */
    public static boolean isGameOver;
    // Push-back depth set by Entity.applyPhysics, and a global invulnerability, both read by Player.
    public static int hitOffsetX;
    public static int hitOffsetY;
    public static int invulnTimer;
    /**
     * Scratch box [minX, minY, maxX, maxY] that damageNearby fills.
     */
    public static short collisionRect[];
    /**
     * Music track to restart when play resumes, or -1.
     */
    public static int pendingMusic;
    /**
     * Ticks after showNotify during which updateState clears input instead of reading it.
     */
    public static short resumeDelay;
    public Display display;
    /**
     * Time when the previous tick finished sleeping; run measures elapsed time from it.
     */
    public static long lastFrameTime;
    /**
     * Set from the current step's attrs[10] in advanceSequence, and reset to -1 by initLevel.
     */
    public static int frameIndex;
    /**
     * Set by moveCamera(true). While it is set, updateCamera calls moveCamera each tick to limit
     * camera speed, until a move fits within the limit.
     */
    public static boolean cameraMoving;
    /**
     * Camera position after the previous moveCamera call, the base from which it limits movement.
     */
    public static short lastCameraX;
    public static short lastCameraY;
    /**
     * Craft-level drift per move in pixels, applied to the camera and some entities. It is eased
     * one step at a time toward scrollSpeedX and scrollSpeedY.
     */
    public static int driftX;
    /**
     * Target drift speeds. handleFlip copies them into the drift.
     */
    public static int scrollSpeedX;
    public static int driftY;
    public static int scrollSpeedY;
    /**
     * Ticks between drift moves; 0 moves on every tick.
     */
    public static int driftPeriod;
    /**
     * Scratch deltas. updateCamera leaves the distance to the camera target here for
     * clampCameraStep, and castRay leaves its ray delta here.
     */
    public static int deltaX;
    public static int deltaY;
    /**
     * Pan state shared by startPan and updateCamera: the amounts to apply this frame, the distance
     * still to cover, and the step per frame.
     */
    private static int panMoveX;
    private static int panMoveY;
    private static int panRestX;
    private static int panRestY;
    private static int panStepX;
    private static int panStepY;
    /**
     * Frames of pan left. While it is positive, updateCamera pans instead of following.
     */
    public static int panFrames;
    /**
     * HUD slots: [0] message or icon id, or -1; [1] set to copy the backdrop panel to the screen;
     * [2] weather, where 2 draws snow and lightning; [3] result banner, 1 for a win and 2 for a
     * loss; [4] caption text id for script scenes.
     */
    public static int hudState[];
    /**
     * While set, the background is drawn with a repeating split scroll, and render moves the
     * camera only for the map. handleFlip clears it.
     */
    public static boolean flipPending;
    /**
     * Start in pixels of the repeating section, how far the scroll has advanced inside it, and its
     * length.
     */
    public static int splitStart;
    public static int scrollPos;
    public static int splitLength;
    /**
     * Corners of the clock frame, clockwise from the top left; drawClock draws the edges between
     * them.
     */
    public static final int[] barX;
    public static final int[] barY;
    /**
     * Colour that drawTriangle uses; callers set it before drawing.
     */
    public static int arrowColor;
    /**
     * Pixels by which drawWrappedText moves text up. A negative value starts the text below the
     * top of its box, so counting up scrolls it into view.
     */
    public static int textScroll;
    /**
     * Results of the last drawWrappedText call. Screens read them to stop or restart scrolling.
     */
    public static boolean textAtEnd;
    public static boolean dialogDone;
    private static int accentIndex;
    /**
     * Holds text id -2. writeNumber and copyText append to it at bufferLength, and byte -1 ends
     * it; its 400 bytes match the limit drawText uses.
     */
    public static byte[] commandBuffer;
    public static int bufferLength;
    /**
     * writeNumber builds its digits here from the right, 12 at most.
     */
    public static byte[] argBuffer;
    /**
     * Flake state for drawSnow. The arrays hold 120 flakes, but only flakeCount of them are used.
     */
    private static int[] flakeX;
    private static int[] flakeY;
    private static int[] flakeType;
    private static int[] flakeState;
    private static byte[] flakeFlags;
    private static int entityCount;
    /**
     * Set once drawSnow has scattered the flakes.
     */
    private static boolean snowReady;
    /**
     * While set, flakes move; otherwise they are drawn where they are.
     */
    public static boolean snowFalling;
    public static int flakeCount;
    /**
     * Lightning points: [0] holds sideways offsets and [1] distances along the bolt, 40 of each.
     */
    public static int[][] boltPoints;
    /**
     * Difficulty page shown by the records screen, 0 to 2.
     */
    public static int levelPage;
    public static final int[] colorPalette;
    public static final int[] paletteSizes;
    /**
     * Image /tt, drawn at (5, 12) on menu frames and in attrs[9] == 4 scenes.
     */
    public static Image frameImage;
    /**
     * Sheet whose frame 0 is tiled down the screen as the menu background.
     */
    public static SpriteSheet hudAnim;
    /**
     * Sheet whose frame 0 draws one star.
     */
    public static SpriteSheet starSprite;
    /**
     * Text id of a yes/no question shown over the current screen, or -1. handlePendingKey sets and
     * clears it.
     */
    public static int pendingAction;
    /**
     * Answer to the pending question: 0 for key bit 65536, 1 for 131072, -1 for no answer yet.
     */
    public static int keyState;
    /**
     * Bit n set means level n shows icon entry 12 with palette 1. 66 has bits 1 and 6 set.
     */
    public static int altPaletteLevels;
    /**
     * For each of the two tile layers: the palette, the sheet path, the frame list and the tile
     * images made from them.
     */
    public static int[] imageFlags;
    public static String[] imagePaths;
    public static short[][] imageOffsets;
    public static Image frameImages[][];
    /**
     * Text id last drawn into the HUD panel by panels 2 and 5, so unchanged text is not drawn
     * again. -2 forces a redraw.
     */
    public static int panelTextId;
    public static byte[] levelMusic;
    /**
     * When false, playMusic does nothing.
     */
    public static boolean isSoundOn;
    /**
     * Media players. loadSound makes an array of one, and slot 0 holds the MIDI music player.
     */
    public static javax.microedition.media.Player[] players;
    /**
     * Track playing in slot 0, or -1. playerUpdate and stopSound reset it.
     */
    public static int currentSfx;
    public static int currentMusic;
    /**
     * Raw bytes of each music track from resource /s, handed to Manager.createPlayer when needed.
     */
    public static byte[][] soundData;
    /**
     * Inclusive tile range that tileBuffer currently holds. drawMap compares the new range with it
     * so that only new strips are drawn.
     */
    public static int drawnLeft;
    public static int drawnRight;
    public static int drawnTop;
    public static int drawnBottom;
    /**
     * Difficulty 0, 1 or 2. It indexes the score records and scales the craft's maximum health in
     * the HUD.
     */
    public static int difficulty;
    /**
     * Persistent bytes. Byte 0 is set to -1 when no record exists, 2 is the progress mode, 3 the
     * difficulty, 4 the highest unlocked level, and 5 survives resetSave. Bytes 7 to 72 hold 33
     * little-endian scores and 73 to 105 hold 33 star ratings: 11 levels for each of 3
     * difficulties.
     */
    public static final byte[] saveData;
    public static short[] levelMaxScores;
    /**
     * Best score per difficulty and level, at difficulty * stageCount + level. Screens show it as
     * unsigned.
     */
    public static short bestScores[];
    /**
     * Star rating 0 to 4 for each entry of bestScores; screens draw rating + 1 stars.
     */
    public static byte levelStars[];
    /**
     * Points gathered in the level. saveBestScore adds them to the combo and health scores.
     */
    public static int hitCount;
    /**
     * Results of saveBestScore, shown by the results screen.
     */
    public static int starRating;
    public static int totalScore;
    public static int levelScore;
    public static int comboScore;
    /**
     * Set when saveBestScore stored a new record; the results screen then blinks text 1074.
     */
    public static boolean blinkFlag;
    /**
     * Keys held this tick, as mapKey bits. updateInput rebuilds it from the callbacks, and
     * isKeyHeld can consume bits.
     */
    public static int keysHeld;
    public static int animFrame;
    /**
     * Bits from keyPressed and keyRepeated since the last updateInput.
     */
    public static int keysPressed;
    /**
     * Bits from keyReleased since the last updateInput.
     */
    public static int keysReleased;
    /**
     * Last release mask, kept for up to 5 ticks.
     */
    public static int lastKeyReleased;
    /**
     * Bits released during the last tick; wasKeyReleased consumes them.
     */
    public static int keysJustReleased;
    public static int lastReleaseTick;
    /**
     * When set, the next release is not recorded in lastKeyReleased.
     */
    public static boolean ignoreNextRelease;
    /**
     * Snapshot slots written by saveState and read by restoreState. Entity slots hold an index
     * into levelObjects, or -1 for none.
     */
    public static short[] levelSnapshot;
    public static boolean snapshotSaved;
    /**
     * Script groups from resource /a. Each group is an array of tracks that applyTrack plays.
     */
    public static short[][][] levelScripts;
    /**
     * Group being played, or null.
     */
    public static short[][] activeScript;
    /**
     * Position passed to applyTrack, advanced one per step. -1 means no script.
     */
    public static int scriptTick;
    /**
     * Set by applyTrack when the kind 22 track passes its last keyframe.
     */
    public static boolean endOfTrack;
    /**
     * Set when a script closes and by resetLevelState. While it is set and a target exists, the
     * camera centres on the target and triggers hold off. While it is clear, the world keeps
     * running during a script.
     */
    public static boolean hintShown;
    /**
     * Caption reveal state: characters shown, ticks counted, and the id being revealed.
     */
    public static int msgPos;
    public static int msgTick;
    public static int msgId;
    /**
     * Sine of 0 to 90 whole degrees times 256, so sineTable[90] is 256.
     */
    private static final short[] sineTable;
    /**
     * Row i holds the progress of sequence i in slot 0 and its key masks in slots 1 to 4, which
     * must be pressed in order.
     */
    public static final int[][] cheatSequences;
    /**
     * Key bits pressed since processCheats last ran.
     */
    public static int cheatKeys;
    /**
     * Set by loadAppProperties. While it is false, menu entry 1050 is hidden and skipped, and
     * state 23 returns to the main menu.
     */
    public static boolean hasMissingUrl;
    /**
     * Number of enabled URL pages; more than one shows the side arrows.
     */
    public static int menuItemsForDraw;
    /**
     * Number of usable slots on pages 3 and 4.
     */
    public static int serviceCount;
    public static int websiteCount;
    /**
     * URL page shown by state 8, 0 to 6.
     */
    public static int urlPage;
    /**
     * Nine images from resource /igp, used by the URL pages.
     */
    public static Image[] buttonImages;
    /**
     * Image drawn beside entry 1050 in the main menu, loaded on first use.
     */
    public static Image arrowImage;
    /**
     * Selected row on pages 3 and 4, counted among the usable slots.
     */
    public static int subIndex;
    /**
     * For pages 3 and 4, the real slot numbers of the usable rows, packed to the front.
     */
    public static int[][] pageSlots;
    /**
     * First of the up to four rows shown on pages 3 and 4.
     */
    public static int firstVisibleRow;
    /**
     * Thirteen application property values; a missing, empty or "no" value is stored as null.
     */
    public static String[] urls;

    static {
        int[] frameXs = {0, 176, 176, 0};
        int[] frameYs = {0, 0, 178, 178};
        fpsCounter = 0;
        fpsTimestamp = System.currentTimeMillis();
        iconPos = new int[2];
        progressBarWidth = 5;
        collisionRect = new short[4];
        pendingMusic = -1;
        resumeDelay = 0;
        frameIndex = -1;
        hudState = new int[5];
        splitStart = 0;
        // Clock frame corners: (68, 3), (108, 3), (108, 12), (68, 12).
        barX = new int[]{68, 108, 108, 68};
        barY = new int[]{3, 3, 12, 12};
        arrowColor = 65280;
        commandBuffer = new byte[400];
        bufferLength = 0;
        argBuffer = new byte[12];
        flakeX = new int[120];
        flakeY = new int[120];
        flakeType = new int[120];
        flakeState = new int[120];
        flakeFlags = new byte[120];
        snowReady = false;
        snowFalling = true;
        flakeCount = 20;
        // 40 points, the count that drawLightning loops over.
        boltPoints = new int[2][40];
        // colorPalette and paletteSizes are parallel arrays with 9 entries each. Adding a rank means
        // extending both.
        colorPalette = new int[]{2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816};
        paletteSizes = new int[]{10, 7, 14, 6, 6, 7, 6, 5, 16};
        pendingAction = -1;
        keyState = -1;
        altPaletteLevels = 66;
        imageFlags = new int[2];
        imagePaths = new String[2];
        imageOffsets = new short[2][];
        frameImages = new Image[2][];
        panelTextId = -2;
        // One entry per level, 11 in all. levelMaxScores below has the same count and must stay in
        // step with it.
        levelMusic = new byte[]{3, 3, 4, 5, 5, 4, 3, 3, 5, 4, 5};
        isSoundOn = false;
        currentSfx = -1;
        currentMusic = -1;
        saveData = new byte[106];
        levelMaxScores = new short[]{12000, 10000, 10000, 13000, 24000, 10000, 23000, 13000, 28000, 10000, 4000};
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        lastKeyReleased = 0;
        keysJustReleased = 0;
        // saveState uses slots 0 to 5, 8 to 11 and 14 to 22.
        levelSnapshot = new short[24];
        snapshotSaved = false;
        scriptTick = -1;
        endOfTrack = true;
        sineTable = new short[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100,
                104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177,
                181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232,
                233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255,
                255, 255, 255, 256};
        cheatSequences = new int[][]{{1, 16384, 128, 1024, 16}, {1, 16384, 128, 2048, 8192}, {1, 16384, 128, 2048, 32},
                {1, 16384, 128, 2048, 64}};
        cheatKeys = 0;
    }

    /**
     * Asks for full-screen mode and allocates the back buffer and the scaling arrays once; every
     * paint reuses them.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        backBuffer = Image.createImage(176, 208);
        screenGraphics = backBuffer.getGraphics();
        backPixels = new int[36608];
        scaledPixels = new int[146432];
    }

    /**
     * Loads /logo.gli and prepares its frame 0. paint state 0 calls it while logoAnim is null, and
     * any exception is swallowed.
     */
    public static void loadLogo() {
        try {
            final DataInputStream stream = new DataInputStream(openResource("/logo.gli"));
            GameCanvas.logoAnim = new SpriteSheet();
            GameCanvas.logoAnim.load(stream);
            GameCanvas.logoAnim.cacheFrame(0, 1);
            stream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Draws the screen for gameState into the back buffer, lays any pending question over it,
     * copies the result to the display at twice the size and queues run(). Queuing run here ties
     * the tick rate to painting.
     */
    public final void paint(final Graphics graphics) {
        GameCanvas.displayGraphics = graphics;
        // Every screen draws into the back buffer; displayGraphics is used only by
        // drawDoubledScreen.
        Graphics g = GameCanvas.screenGraphics;
        g.setColor(0);
        switch (GameCanvas.gameState) {
            case 0: {
                if (GameCanvas.logoAnim == null) {
                    loadLogo();
                }
                // Logo screen: black background, the logo frame, and a bar as wide as
                // progressBarWidth.
                g.setClip(0, 0, 176, 208);
                g.fillRect(0, 0, 176, 208);
                GameCanvas.logoAnim.draw(g, 0, 23, 87, 0);
                g.setColor(15761440);
                g.fillRect(38, 180, GameCanvas.progressBarWidth, 3);
                break;
            }
            case 2: {
                g.setClip(0, 0, 176, 208);
                g.fillRect(0, 0, 176, 208);
                // The splash text scrolls with textScroll, which state 2 raises by 2 per tick.
                drawWrappedText(g, 1066, 0, 20, 10, 136, 188, 3, 17, 0, 0);
                drawMenuRow(g, -1, 31);
                break;
            }
            case 3: {
                g.setClip(0, 0, 176, 208);
                g.fillRect(0, 0, 176, 208);
                drawTextAt(g, 19, 88, 97, 17, 0, 0);
                drawMenuRow(g, 1, 0);
                break;
            }
            case 4: {
                g.setClip(0, 0, 176, 208);
                GameCanvas.logoAnim.draw(g, 0, 0, 0, 0);
                // Text 20 shows on 5 of every 9 ticks, so it blinks.
                if (GameCanvas.animTick % 9 < 5) {
                    drawTextAt(g, 20, 88, 183, 17, 0, 0);
                    break;
                }
                break;
            }
            case 5: {
                drawMenuFrame(g, -1);
                if (GameCanvas.pendingAction != -1) {
                    break;
                }
                // Seven entries from text id 1049. When save byte 2 is non-zero, an eighth entry
                // is added and the list starts one id earlier, at 1048. It is also lifted 8 px
                // (listOffsetY -8) so the taller list keeps its position.
                int options = 7;
                int base = 1049;
                int listOffsetY;
                if (getSaveByte(2) != 0) {
                    ++options;
                    --base;
                    listOffsetY = -8;
                } else {
                    listOffsetY = 0;
                }
                // Option index of entry 1050 when it is shown. That entry is drawn with palette 2
                // and may get the arrow image.
                int moreGamesOption = -1;
                if (!GameCanvas.hasMissingUrl) {
                    // With entry 1050 hidden, the list is one row shorter, so it moves down 8 px
                    // to stay centred.
                    listOffsetY += 8;
                }
                for (int option = 0; option < options; ++option) {
                    int yoff = 0;
                    if (!GameCanvas.hasMissingUrl) {
                        // Hidden entry: later entries move up one 18 px row. Example: base 1048,
                        // option 3 draws at 50 + (3 - 1) * 18 + listOffsetY. menuCursor is still
                        // compared with the raw option index, so cursor values must follow the
                        // same numbering, including the hidden slot.
                        if (base + option == 1050) {
                            continue;
                        }
                        if (base + option > 1050) {
                            --yoff;
                        }
                    } else if (base + option == 1050) {
                        moreGamesOption = option;
                    }

                    // The selected row uses palette 0 and the others palette 1.
                    int transform = (GameCanvas.menuCursor == option) ? 0 : 1;
                    if (moreGamesOption == option) {
                        transform = 2;
                    }

                    // Font flag 0x1000 selects fonts[1], and bit 1 picks the second glyph range
                    // for the selected row.
                    drawTextAt(g, base + option, 88, 50 + (option + yoff) * 18 + listOffsetY, 17, (GameCanvas.menuCursor == option ? 1 : 0) | 0x1000, transform);
                }
                // The arrow blinks on the same 5-of-9 rhythm, and only until save byte 5 is set,
                // which initMenu does on the first visit to the URL pages.
                if (getSaveByte(5) == 0 && moreGamesOption >= 0 && GameCanvas.animTick % 9 < 5) {
                    if (GameCanvas.arrowImage == null) {
                        GameCanvas.arrowImage = loadImage("/n");
                    }
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(GameCanvas.arrowImage, 150, 50 + moreGamesOption * 18 + listOffsetY, 20);
                }
                drawMenuRow(g, -1, 2);
                break;
            }
            case 6: {
                drawLevelSelect(g);
                break;
            }
            case 7: {
                drawMenuFrame(g, -1);
                if (GameCanvas.pendingAction != -1) {
                    break;
                }
                for (int item = 0; item < 2; ++item) {
                    if (item == 0) {
                        // Builds text id -2. bufferLength 0 restarts commandBuffer, and each
                        // copyText appends over the previous terminator, giving text 1059, then
                        // 22, then the on or off text.
                        GameCanvas.bufferLength = 0;
                        copyText(1059);
                        copyText(22);
                        copyText((isSoundOn ? 29 : 30));
                        drawTextAt(g, -2, 88, 80 + item * 18, 17, (GameCanvas.menuCursor == item ? 1 : 0) | 0x1000, (GameCanvas.menuCursor == item ? 0 : 1));
                    } else {
                        drawTextAt(g, 1061, 88, 80 + item * 18, 17, (GameCanvas.menuCursor == item ? 1 : 0) | 0x1000, (GameCanvas.menuCursor == item ? 0 : 1));
                    }
                }
                drawMenuRow(g, 3, 2);
                break;
            }
            case 8: {
                paintMenu(g);
                break;
            }
            case 9: {
                drawMenuFrame(g, -1);
                if (GameCanvas.previousState == 18) {
                    drawTextAt(g, 26, 88, 35, 17, 4097, 1);
                }
                drawWrappedText(g, 39, 0, 20, 55, 136, 138, 3, 17, 0, 0);
                drawMenuRow(g, 3, -1);
                break;
            }
            case 11: {
                drawMenuFrame(g, -1);
                drawWrappedText(g, 1065, 0, 20, 40, 136, 148, 3, 17, 0, 0);
                if (GameCanvas.previousState == 5) {
                    drawMenuRow(g, 3, -1);
                }
                else {
                    drawMenuRow(g, -1, 32);
                }
                break;
            }
            case 12: {
                drawMenuFrame(g, -1);
                for (int item = 0; item < 3; ++item) {
                    drawTextAt(g, 1056 + item, 88, 50 + item * 18, 17, (GameCanvas.menuCursor == item ? 1 : 0) | 0x1000, (GameCanvas.menuCursor == item ? 0 : 1));
                }
                drawMenuRow(g, 3, 2);
                break;
            }
            case 13: {
                drawMenuFrame(g, -1);
                // Shows unlocked levels: save byte 4 plus one, or all 11 when save byte 2 is 2. 11
                // matches the lengths of levelMusic and levelMaxScores. Rows are 14 px apart, so the
                // 11th row sits at y = 36 + 10 * 14 = 176.
                int n = getSaveByte(4) + 1;
                if (getSaveByte(2) == 2) {
                    n = 11;
                }

                for (int item = 0; item < n; ++item) {
                    GameCanvas.bufferLength = 0;
                    writeNumber(item + 1);
                    copyText(1024 + item);
                    // The row of currentLevel uses palette 0 and the others palette 1.
                    drawTextAt(g, -2, 18, 36 + item * 14, 20, 4096, (GameCanvas.currentLevel == item ? 0 : 1));
                }
                drawMenuRow(g, 3, 2);
                break;
            }
            case 14: {
                // Shake only changes cameraY for this one render and restores it afterwards, so
                // offsets never accumulate between frames.
                final short saveY = cameraY;
                if (GameCanvas.shakeTimer > 0) {
                    // Offset of 1 to 7 pixels whose sign flips with the parity of fpsCounter.
                    cameraY += (1 + (random.nextInt() >>> 1) % 7) * (((GameCanvas.fpsCounter & 0x1) == 0x0) ? -1 : 1);
                    if (GameCanvas.cameraY < 0) {
                        GameCanvas.cameraY = 0;
                    }
                    else if (GameCanvas.cameraY > GameCanvas.maxOffset) {
                        GameCanvas.cameraY = GameCanvas.maxOffset;
                    }
                }
                render(g);
                if (GameCanvas.shakeTimer > 0) {
                    --GameCanvas.shakeTimer;
                    GameCanvas.cameraY = saveY;
                    break;
                }
                break;
            }
            case 18: {
                render(g);
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                // Diagonal lines every 2 pixels over the game view, then black bands at the top
                // and bottom, frame the pause menu.
                for (int x = -178; x < 176; x += 2) {
                    g.drawLine(x, 0, x + 178, 178);
                }
                g.fillRect(0, 0, 176, 40);
                g.fillRect(0, 168, 176, 40);
                if (GameCanvas.pendingAction == -1) {
                    for (int item = 0; item < 6; ++item) {
                        if (item == 4) {
                            GameCanvas.bufferLength = 0;
                            copyText(27);
                            copyText(22);
                            copyText((isSoundOn ? 29 : 30));
                            drawTextAt(g, -2, 88, 58 + item * 15, 17, (GameCanvas.menuCursor == item ? 1 : 0) | 0x1000, (GameCanvas.menuCursor == item ? 0 : 1));
                        } else {
                            // Items 0 to 5 show texts 23 to 28. Item 4 adds text 22 and the sound
                            // state after its text 27.
                            drawTextAt(g, 23 + item, 88, 58 + item * 15, 17, (GameCanvas.menuCursor == item ? 1 : 0) | 0x1000, (GameCanvas.menuCursor == item ? 0 : 1));
                        }
                    }
                    drawMenuRow(g, 3, 2);
                }
                break;
            }
            case 19: {
                drawMenuFrame(g, -1);
                // The bar width follows loadProgress: 49 gives 50 * 116 / 100 = 58 of 116 pixels.
                final int width = (GameCanvas.loadProgress + 1) * 116 / 100;
                drawWrappedText(g, 1024 + GameCanvas.currentLevel, 0, 5, 52, 166, 208, 3, 17, 0, 0);
                g.setColor(11636740);
                g.setClip(0, 0, 176, 208);
                g.fillRect(30, 160, width, 11);
                g.drawRect(30, 160, 116, 11);
                drawTextAt(g, 33, 88, 162, 17, 4096, 0);
                break;
            }
            case 20: {
                drawLevelResults(g);
                break;
            }
            case 21: {
                drawMenuFrame(g, 1035);
                GameCanvas.bufferLength = 0;
                writeNumber(GameCanvas.currentLevel + 1);
                copyText(1024 + GameCanvas.currentLevel);
                drawTextAt(g, -2, 88, 55, 17, 4096, 0);
                drawWrappedText(g, 1036 + GameCanvas.currentLevel, 0, 18, 62, 140, 208, 3, 20, 0, 0);
                g.setClip(0, 0, 176, 208);
                if (GameCanvas.previousState == 15) {
                    drawMenuRow(g, -1, 31);
                    break;
                }
                drawMenuRow(g, 3, 31);
                break;
            }
            case 22: {
                drawMenuFrame(g, -1);
                drawWrappedText(g, 1087, 0, 0, 80, 176, 208, 6, 17, 0, 0);
                GameCanvas.bufferLength = 0;
                copyText(1088);
                // Byte 63 joins the two texts. It is a break point for wrapping, and drawText
                // advances 4 pixels for it.
                GameCanvas.commandBuffer[GameCanvas.bufferLength++] = 63;
                copyText(getRankTextId(GameCanvas.difficulty));
                drawTextAt(g, -2, 88, 140, 17, 0, 0);
                // Here the bar uses loadProgress as it is: 50 gives 58 pixels.
                final int width = GameCanvas.loadProgress * 116 / 100;
                g.setColor(11636740);
                g.setClip(0, 0, 176, 208);
                g.fillRect(30, 160, width, 11);
                g.drawRect(30, 160, 116, 11);
                drawTextAt(g, 33, 88, 162, 17, 4096, 0);
                break;
            }
            case 23: {
                // Gradient from black to value 250 and back; see fillGradient.
                fillGradient(g, 0, 0, 176, 208, 0, 250);
                drawWrappedText(g, 40, 0, 0, 0, 176, 208, 6, 3, 0, 0);
                drawMenuRow(g, -1, 31);
                break;
            }
            case 24: {
                drawMenuFrame(g, -1);
                drawWrappedText(g, 1062, 0, 20, 40, 136, 148, 3, 17, 0, 0);
                drawMenuRow(g, 3, 32);
                break;
            }
        }
        // A pending question draws a band, its wrapped text, and soft-key labels at y 132, over
        // any screen.
        if (GameCanvas.pendingAction >= 0) {
            drawBandBackground(g);
            drawWrappedText(g, GameCanvas.pendingAction, 0, 0, 84, 176, 80, 3, 1, 0, 0);
            drawMenuRow(g, 1, 0);
        }
        g.setClip(0, 0, 176, 209);
        g.setColor(0);
        g.drawLine(0, 208, 176, 208);
        // Scales to the display, then queues run for the next tick.
        drawDoubledScreen(GameCanvas.displayGraphics);
        this.display.callSerially(this);
    }

    private static void drawDoubledScreen(Graphics g) {
        // 2x nearest-neighbour upscale: draw the 176x208 backbuffer onto the
        // display as a 352x416 image, every pixel becoming a 2x2 block.
        GameCanvas.backBuffer.getRGB(GameCanvas.backPixels, 0, 176, 0, 0, 176, 208);
        GameCanvas.scaleDstRow = 0;
        GameCanvas.scaleSrcRow = 0;
        GameCanvas.scaleY = 0;
        while (GameCanvas.scaleY < 208) {
            GameCanvas.scaleDstIndex = GameCanvas.scaleDstRow;
            GameCanvas.scaleX = 0;
            while (GameCanvas.scaleX < 176) {
                GameCanvas.scalePixel = GameCanvas.backPixels[GameCanvas.scaleSrcRow + GameCanvas.scaleX];
                GameCanvas.scaledPixels[GameCanvas.scaleDstIndex] = GameCanvas.scalePixel;
                GameCanvas.scaledPixels[GameCanvas.scaleDstIndex + 1] = GameCanvas.scalePixel;
                GameCanvas.scaleDstIndex += 2;
                GameCanvas.scaleX++;
            }
            // Each source row first fills one 352-pixel row with doubled pixels. arraycopy then
            // duplicates that row below it, so the destination moves 704 pixels per source row.
            System.arraycopy(GameCanvas.scaledPixels, GameCanvas.scaleDstRow, GameCanvas.scaledPixels, GameCanvas.scaleDstRow + 352, 352);
            GameCanvas.scaleDstRow += 704;
            GameCanvas.scaleSrcRow += 176;
            GameCanvas.scaleY++;
        }
        g.drawRGB(GameCanvas.scaledPixels, 0, 352, 0, 0, 352, 416, false);
    }

    /**
     * One tick of logic: animTick, input, then the handler for gameState. An exception ends the
     * tick quietly and keeps whatever the handler had already changed.
     */
    private static void updateState() {
        if (++animTick > 10000) {
            animTick = 0;
        }
        try {
            // For five ticks after showNotify all input is dropped, so keys pressed while hidden
            // do nothing.
            if (resumeDelay != 0) {
                resumeDelay = (short) (resumeDelay - 1);
                clearInput();

            } else {
                updateInput();
            }

            // While a question is shown, the soft keys record keyState, and keysHeld is replaced
            // so the handler sees the key that asked the question and calls handlePendingKey
            // again. Select masks such as 328192 include bit 65536, and state 20 asks from its
            // 131072 branch. With no answer yet, handlePendingKey just keeps the question up.
            if (pendingAction >= 0) {
                if (isKeyHeld(65536, true)) {
                    keyState = 0;
                } else if (isKeyHeld(131072, true)) {
                    keyState = 1;
                }

                // State 20 gets a different keysHeld value from every other state.
                if (gameState != 20) {
                    keysHeld = 65536;
                } else {
                    keysHeld = 131072;
                }
            }

            switch (gameState) {
                // Loading is spread over ticks 2, 4 and 5, so each step gets its own frame. A
                // failure to load the fonts is ignored.
                case 0:
                    if (animTick == 2) {
                        // The save is read before the tables that depend on it; difficulty comes
                        // from save byte 3.
                        saveOrLoad(false);

                        difficulty = getSaveByte(3);
                        loadLevelData();
                        loadStageRecords();
                        loadSound(-1);

                    } else if (animTick == 4) {
                        try {
                            loadFonts();
                        } catch (Exception e) {
                        }

                    } else if (animTick == 5) {
                        loadUiAssets(14);

                    } else if (animTick > 45) {
                        // At tick 46 the logo is swapped for the splash sheet and text segments 2
                        // and 3 are loaded, then the splash screen starts.
                        logoAnim.release();
                        logoAnim = null;

                        DataInputStream dis = null;
                        try {
                            dis = new DataInputStream(openResource("/splash.gli"));
                            logoAnim = new SpriteSheet();
                            logoAnim.load(dis);
                            logoAnim.cacheFrame(0, 1);
                            dis.close();
                        } catch (Exception e) {
                            try {
                                dis.close();
                            } catch (Exception ignored) {
                            }
                        }
                        loadSegment(2);
                        loadSegment(3);

                        // The splash screen counts textScroll up by 2 from -188, so it runs about 94
                        // ticks unless a press or dialogDone ends it sooner.
                        textScroll = -188;
                        setGameState(2);
                        animTick = 0;
                    } else if (animTick == 45) {
                        progressBarWidth = 100;
                    }
                    // The bar grows one pixel per tick; at tick 45 it is set to 100 first, which
                    // fills it.
                    progressBarWidth++;
                    break;
                case 2:
                    textScroll += 2;
                    // 328192 combines mapKey bits 262144, 65536 and 512, so any of those keys
                    // skips the splash, as does reaching the end of its text.
                    if (isKeyHeld(328192, true) || dialogDone) {
                        textScroll = 0;
                        setGameState(3);
                    }
                    break;
                case 3:
                    if (isKeyHeld(65536, true)) {
                        // Choosing sound starts track 0 at once; the other key leaves sound off.
                        isSoundOn = true;
                        playMusic(0);
                        setGameState(4);
                    } else if (isKeyHeld(131072, true)) {
                        isSoundOn = false;
                        setGameState(4);
                    }
                    break;
                case 4:
                    // Any held key leaves the title and frees the splash sheet.
                    if (consumeAnyKey()) {
                        logoAnim.release();
                        logoAnim = null;
                        setGameState(5);
                    }
                    break;
                case 5:
                    // menuSize and menuOffset mirror the list in paint. Entry number menuCursor +
                    // menuOffset is text 1048 plus that number, and entry 0 exists only when save
                    // byte 2 is non-zero.
                    int menuSize = 7;
                    int menuOffset = 1;

                    if (getSaveByte(2) != 0) {
                        menuSize++;
                        menuOffset = 0;
                    }

                    // 4098 combines bits 4096 and 2, and 65 combines bits 64 and 1; these are the
                    // two key groups that move the cursor. The hidden entry 2 is stepped over in
                    // both directions.
                    if (isKeyHeld(4098, true)) {
                        menuCursor++;
                        menuCursor %= menuSize;
                        if (!hasMissingUrl) {
                            if (menuCursor + menuOffset == 2) {
                                menuCursor++;
                                menuCursor %= menuSize;
                            }
                        }
                    } else if (isKeyHeld(65, true)) {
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
                    } else if (isKeyHeld(328192, true)) {
                        // Entry 0 opens state 13 and entry 1 state 24; with a progress mode saved,
                        // entry 1 first asks question 1047 and clears save bytes 4 and 2. Entry 2
                        // opens the URL pages (state 8), 3 state 7, 4 state 9, 5 state 6, 6 state
                        // 11, and 7 exits after question 38.
                        switch (menuCursor + menuOffset) {
                            case 0:
                                setGameState(13);
                                break;
                            case 1:
                                if (menuOffset == 0) {
                                    if (handlePendingKey(1047)) {
                                        setSaveByte(4, 0);
                                        setSaveByte(2, 0);
                                        saveOrLoad(true);
                                        textScroll = -148;
                                        setGameState(24);
                                    }
                                } else {
                                    textScroll = -148;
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
                                textScroll = -148;
                                setGameState(9);
                                break;
                            case 5:
                                // The records screen opens on the page of the current difficulty.
                                levelPage = difficulty;
                                setGameState(6);
                                break;
                            case 6:
                                textScroll = -148;
                                setGameState(11);
                                break;
                            case 7:
                                if (handlePendingKey(38)) {
                                    setGameState(17);
                                }
                                break;
                        }
                    }
                    // Cheat input is checked only in states 5 and 14.
                    processCheats();
                    break;
                case 6:
                    // 260 combines bits 256 and 4, and 1032 bits 1024 and 8; these page through
                    // the three difficulty pages with wrap-around.
                    if (isKeyHeld(260, true)) {
                        levelPage--;

                        levelPage = (levelPage < 0) ? 2 : levelPage;
                    } else if (isKeyHeld(1032, true)) {
                        levelPage++;

                        levelPage = (levelPage > 2) ? 0 : levelPage;
                    } else if (isKeyHeld(131072, true)) {
                        setGameState(5);
                    }
                    break;
                case 7:
                    if (isKeyHeld(4098, true)) {
                        menuCursor++;
                        menuCursor %= 2;
                    } else if (isKeyHeld(65, true)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 1;
                        }
                    } else if (isKeyHeld(328192, true)) {
                        switch (menuCursor) {
                            case 0:
                                isSoundOn = !isSoundOn;
                                if (!isSoundOn) {
                                    stopSound(currentSfx);
                                    stopSound(currentMusic);
                                } else {
                                    playMusic(0);
                                }
                                break;
                            case 1:
                                // Question 38 must be confirmed before every save byte except byte
                                // 5 is cleared.
                                if (handlePendingKey(38)) {
                                    resetSave();
                                }
                                break;
                        }

                    } else if (isKeyHeld(131072, true)) {
                        setGameState(5);
                    }
                    break;
                case 8:
                    handleMenuInput();
                    break;
                case 9:
                    if (isKeyHeld(131072, true)) {
                        textScroll = 0;
                        // Returning to the pause menu marks the HUD backdrop to be copied again.
                        if (previousState == 18) {
                            hudState[1] = 1;
                        }
                        setGameState(previousState);
                        break;
                    }
                    // Holding the button advances the text 5 times faster. dialogDone sends textScroll
                    // back to -148 to start over.
                    if (isKeyHeld(262656, false)) {
                        textScroll += 5;
                    } else {
                        textScroll++;
                    }
                    if (dialogDone) {
                        textScroll = -148;
                    }
                    break;
                case 11:
                    // From the main menu only the back key leaves. From anywhere else, key 65536
                    // loads the URL page images and shows state 23.
                    if (previousState == 5) {
                        if (isKeyHeld(131072, true)) {
                            textScroll = 0;
                            setGameState(5);
                            break;
                        }
                    } else if (isKeyHeld(65536, true)) {
                        textScroll = 0;
                        loadImages();
                        setGameState(23);
                        break;
                    }
                    if (isKeyHeld(262656, false)) {
                        textScroll += 5;
                    } else {
                        textScroll += 2;
                    }
                    if (dialogDone) {
                        textScroll = -148;
                    }

                    break;
                case 12:
                    if (isKeyHeld(4098, true)) {
                        menuCursor++;
                        menuCursor %= 3;
                        break;
                    }
                    if (isKeyHeld(65, true)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 2;
                        }
                        break;
                    }
                    if (isKeyHeld(328192, true)) {
                        // The chosen row becomes the difficulty. The save records progress mode 1
                        // and that difficulty before the level intro.
                        difficulty = menuCursor;
                        setSaveByte(2, 1);
                        setSaveByte(3, difficulty);
                        saveOrLoad(true);
                        setGameState(21);

                        textScroll = 0;
                        menuCursor = 0;

                        break;
                    }
                    if (isKeyHeld(131072, true)) {
                        setGameState(5);
                    }
                    break;
                case 13:
                    // Same count of unlocked levels as paint state 13.
                    int openLevels = getSaveByte(4) + 1;

                    if (getSaveByte(2) == 2) {
                        openLevels = 11;
                    }

                    if (isKeyHeld(4098, true)) {
                        currentLevel++;
                        currentLevel %= openLevels;
                    } else if (isKeyHeld(65, true)) {
                        currentLevel--;
                        if (currentLevel < 0) {
                            currentLevel = openLevels - 1;
                        }
                    } else if (isKeyHeld(328192, true)) {
                        setGameState(21);
                    } else if (isKeyHeld(131072, true)) {
                        setGameState(5);
                    }
                    break;
                case 21:
                    // Select starts loading the level. The back key returns to the previous
                    // screen, except between levels (previous state 15), where there is nothing to
                    // return to.
                    if (isKeyHeld(328192, true)) {
                        setGameState(19);
                        break;
                    }
                    if (previousState != 15 && isKeyHeld(131072, true)) {
                        setGameState(previousState);
                        break;
                    }

                    break;
                case 19:
                    // One loading step per tick. At 100 the level text loads and one world update
                    // runs while setGameState(19) still has isGameOver set, so the camera starts
                    // on its target.
                    loadNextStage(currentLevel);
                    if (loadProgress == 100) {
                        loadSegment(levelTextSegment);

                        loadProgress = 0;
                        updateWorld();
                        isGameOver = false;
                        needsRedraw = true;
                        setGameState(14);
                    }
                    break;
                case 14:
                    // The ending scene waits for select, then frees the level and shows state 11.
                    if (targetSprite != null && targetSprite.attrs[9] == 5) {
                        if (isKeyHeld(328192, true)) {
                            logoAnim.release();
                            logoAnim = null;
                            unloadLevel();
                            loadUiAssets(6);
                            textScroll = -148;
                            setGameState(11);
                            break;
                        }

                    }

                    // Opening the pause menu needs letterboxStep 0 and a target whose attrs[9] is not 2. With
                    // attrs[9] == 4, bits are set in keysHeld instead.
                    if (isKeyHeld(65536, true) && letterboxStep == 0 && (targetSprite == null || targetSprite.attrs[9] != 2)) {

                        if (targetSprite != null && targetSprite.attrs[9] == 4) {

                            keysHeld |= 262656;
                        } else {
                            openPauseMenu();
                        }
                    } else {
                        updateWorld();
                        updateFps();
                    }
                    processCheats();
                    break;
                case 15:
                    // Frees what the finished level left before choosing where to go next.
                    System.gc();

                    // stepState == 1 moves on to the next level. Past the last one (stageCount),
                    // the level resets to 0 and state 22 loads the final stage.
                    if (stepState == 1) {
                        currentLevel++;

                        if (currentLevel < stageCount) {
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
                    // Restarts the level from the snapshot. isGameOver stays set through the
                    // restore and the update, so no entity is culled and the camera jumps.
                    stopSound(0);
                    isGameOver = true;
                    restoreState();
                    // Outside a craft level the camera target takes the current camera position.
                    if (!craftLevel) {
                        cameraTargetX = cameraX;
                        cameraTargetY = cameraY;
                    }
                    updateWorld();

                    isGameOver = false;
                    // letterboxMove 1 and letterboxStep 11 are the same values set when a type 2 target
                    // closes.
                    letterboxMove = 1;
                    letterboxStep = 11;
                    break;
                case 17:
                    // The next run sees isActive false and calls exitGame.
                    freeSounds();
                    unloadLevel();
                    isActive = false;
                    break;
                case 18:
                    if (isKeyHeld(4098, true)) {
                        menuCursor++;
                        menuCursor %= 6;
                        break;
                    }
                    if (isKeyHeld(65, true)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 5;
                        }
                        break;
                    }
                    if (isKeyHeld(328192, true)) {
                        switch (menuCursor) {
                            case 0:
                                if (pendingMusic >= 0) {
                                    // The 150 ms pause comes before playing the held music.
                                    // pendingMusic -1 marks that none is pending.
                                    try {
                                        Thread.sleep(150L);
                                    } catch (InterruptedException interruptedException) {
                                    }
                                    playMusic(pendingMusic);
                                    pendingMusic = -1;
                                }
                                setGameState(14);
                                // The HUD panel is copied again when play resumes, and input is
                                // cleared so the resume key does not act in play.
                                hudState[1] = 1;

                                clearInput();
                                animFrame = 16777215;
                                break;
                            case 1:
                                if (handlePendingKey(38)) {
                                    pendingMusic = -1;
                                    setGameState(16);
                                }
                                break;
                            case 2:
                                if (handlePendingKey(38)) {
                                    pendingMusic = -1;
                                    unloadLevel();
                                    playMusic(0);
                                    setGameState(5);
                                }
                                break;
                            case 3:
                                textScroll = -148;
                                setGameState(9);
                                break;
                            case 4:
                                // Unlike the options screen, this does not start music;
                                // pendingMusic plays when play resumes.
                                isSoundOn = !isSoundOn;
                                if (!isSoundOn) {
                                    stopSound(currentSfx);
                                    stopSound(currentMusic);
                                }
                                break;
                            case 5:
                                if (handlePendingKey(38)) {
                                    setGameState(17);
                                }
                                break;
                        }

                    } else if (isKeyHeld(131072, true)) {
                        // The back key resumes play like item 0 and also redraws the whole HUD
                        // panel.
                        setGameState(14);
                        drawPanel(7, 0);
                        clearInput();
                        animFrame = 16777215;
                        if (pendingMusic >= 0) {
                            try {
                                Thread.sleep(150L);
                            } catch (InterruptedException interruptedException) {
                            }
                            playMusic(pendingMusic);
                            pendingMusic = -1;
                        }
                    }
                    break;
                case 20:
                    frameTick++;
                    // The numbers appear over 30 ticks. Pressing 262656 (bits 262144 and 512)
                    // jumps to tick 31, so everything shows at once.
                    if (frameTick < 30 && isKeyHeld(262656, true)) {
                        frameTick = 31;
                    }
                    // Select moves on through state 15, which goes to the next level because
                    // stepState is 1 after a win.
                    if (frameTick > 30 && isKeyHeld(328192, true)) {

                        setGameState(15);
                        break;
                    }

                    // After any level but the last normal one, the back key asks question 38 and
                    // returns to the main menu.
                    if (currentLevel != stageCount - 1 && isKeyHeld(131072, true) && handlePendingKey(38)) {
                        currentLevel = 0;

                        setGameState(5);

                        playMusic(0);
                    }
                    break;
                case 22:
                    // Loads the final stage the same way. unloadUiAssets(14) frees frameImage,
                    // hudAnim and starSprite (bits 2, 4 and 8), and the final stage's text starts
                    // at textScroll -83.
                    loadNextStage(stageCount);
                    if (loadProgress == 100) {
                        unloadUiAssets(14);
                        loadSegment(3);

                        loadProgress = 0;
                        isGameOver = true;
                        updateWorld();
                        isGameOver = false;
                        needsRedraw = true;
                        setGameState(14);
                        textScroll = -83;
                    }
                    break;
                case 23:
                    // With hasMissingUrl set, the URL pages come next; otherwise the main menu
                    // returns with music.
                    if (isKeyHeld(328192, true)) {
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
                    // Select goes to difficulty selection and back goes to the main menu. The text
                    // keeps scrolling and restarts when it is done.
                    if (isKeyHeld(328192, true)) {
                        setGameState(12);
                        textScroll = 0;
                    } else if (isKeyHeld(131072, true)) {
                        setGameState(5);
                        textScroll = 0;
                    }

                    textScroll++;
                    if (dialogDone) {
                        textScroll = -148;
                    }

                    break;
            }

        } catch (Exception exception) {

        }
    }

    /**
     * Counts ticks and restarts the count after each second.
     */
    private static void updateFps() {
        ++fpsCounter;
        if (System.currentTimeMillis() - fpsTimestamp > 1000L) {
            fpsCounter = 0;
            fpsTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * A request for a level above 1 is ignored while a higher one is active, so with fadeLevel 5 a
     * request for 4 does nothing; levels 0 and 1 always apply. Level 0 also clears the caption and
     * redraws the HUD panel. Every accepted call marks the backdrop for copying.
     */
    public static void setTransition(byte newLevel, int newStep) {
        if (newLevel < fadeLevel && newLevel > 1) {
            return;
        }
        if (newLevel == 0) {
            hudState[4] = -1;
            drawPanel(7, 0);
        }
        fadeLevel = newLevel;
        transitionStep = newStep;
        hudState[1] = 1;
    }

    /**
     * One world tick. The fadeLevel mode decides whether entities run this tick, and plays the
     * current script or counts down the end of the level. Then entities update with the hero last,
     * the camera follows, the draw list is rebuilt and the step chain advances.
     */
    private static void updateWorld() {
        boolean worldPaused = false;
        if (fadeLevel != 0) {
            worldPaused = true;
            switch (fadeLevel) {
                case 4:
                    // During a script the world keeps running only while no hint is shown, and
                    // never for a target with attrs[9] == 3.
                    if (!hintShown && targetSprite.attrs[9] != 3) {
                        worldPaused = false;
                    }
                    if (activeScript != null) {
                        // Fast-forward applies tracks until endOfTrack when the hint was shown and
                        // either stepState is 3 or more than 10 steps have run.
                        if (hintShown && isKeyHeld(262656, true) && (stepState == 3 || scriptTick > 10)) {
                            autoScroll = true;
                            while (!endOfTrack) {
                                applyAllTracks(activeScript, scriptTick++);
                            }
                        }
                        // One script position per tick.
                        if (!endOfTrack) {
                            applyAllTracks(activeScript, scriptTick++);
                        }
                        // The ending scene never closes on its own: once its track ends, each tick
                        // it gets event 1 and one more position.
                        if (endOfTrack && targetSprite.attrs[9] == 5) {
                            targetSprite.handleEvent(1, -1);
                            applyAllTracks(activeScript, scriptTick++);
                            break;
                        }
                        if (endOfTrack && autoScroll) {
                            if (targetSprite.attrs[9] == 4) {
                                letterboxStep = 24;
                                letterboxMove = 0;
                                textScroll = 0;

                            }
                            if (hintShown && craftLevel) {
                                updateCamera();
                            }
                            // Closing a script clears the target and the script, fades back, sends
                            // events 2 and 3 from the old target and performs its action.
                            Entity oldTarget = targetSprite;
                            scriptTick = -1;
                            setTransition((byte) 0, -1);
                            targetSprite = null;
                            activeScript = null;
                            hintShown = true;
                            oldTarget.forwardEvent(2, oldTarget.id);
                            oldTarget.forwardEvent(3, oldTarget.id);

                            oldTarget.performAction(true);

                            // An entity with attrs[8] == -1 is handed to endLevel, and the
                            // player reset and redraw below are skipped.
                            if (oldTarget.attrs[8] == -1) {
                                endLevel(oldTarget, -1);
                                break;
                            }
                            if (hero != null) {
                                hero.computeBounds(true, hero.bounds);
                                if (oldTarget.attrs[9] != 1) {
                                    // Facing becomes -1 when hero flag bit 0 is set, and 1
                                    // otherwise.
                                    hero.facing = (byte) (((hero.flags & 0x1) != 0) ? -1 : 1);
                                    if (PlayerEntity.mode != 2) {
                                        clearInput();

                                        hero.nextState = 1;
                                        hero.velocityX = 0;
                                        hero.changeState();
                                    }
                                    // isGameOver makes updateCamera jump to the hero instead of
                                    // easing.
                                    isGameOver = true;
                                    updateCamera();
                                    isGameOver = false;
                                }
                            }

                            if (oldTarget.attrs[9] == 2) {
                                letterboxMove = 1;

                                letterboxStep = 11;
                            }
                            // Scripts whose target type is 1 or 3 do not force a full map redraw.
                            if (oldTarget.attrs[9] != 1 && oldTarget.attrs[9] != 3) {
                                needsRedraw = true;
                            }

                        }
                    }
                    break;
                case 5:
                    // Once transitionStep reaches 0 it keeps counting below zero. The end state follows
                    // after 30 more ticks with sound on, or 10 with it off. On stepState == 1, a
                    // press can end the wait early.
                    if (transitionStep <= 0) {
                        if (stepState == 1) {
                            if (isKeyHeld(328192, true) || transitionStep < (isSoundOn ? -30 : -10)) {
                                saveBestScore();
                                unloadLevel();
                                setGameState(20);
                                return;
                            }
                        } else if (transitionStep < (isSoundOn ? -30 : -10)) {
                            setGameState(16);
                            return;
                        }

                    } else if (isKeyHeld(328192, true) && transitionStep < 50 && transitionStep > 0) {

                        transitionStep = 0;
                    }

                    transitionStep--;
                    // Above 50 the world runs only when transitionStep % 5 == 1, once in every five
                    // ticks, giving a slowed run before the stop.
                    if (transitionStep > 50 && transitionStep % 5 == 1) {
                        worldPaused = false;
                    }
                    break;

                case 6:
                    // Here transitionStep holds the button mask being waited for. The press ends the
                    // transition, and the world updates in the same tick.
                    if (isKeyHeld(transitionStep, false)) {
                        setTransition((byte) 0, 0);
                        worldPaused = false;
                    }
                    break;
            }

        }

        if (!worldPaused) {
            int i;
            for (i = 0; i < activeObjects.size(); i++) {
                removedCount = 0;
                currentIndex = i;
                Entity sprite;
                if ((sprite = (Entity) activeObjects.elementAt(i)) != hero) {
                    // On a craft level, entities more than 100 behind cameraX are unlinked, except
                    // craft and the listed kinds. Otherwise the limit is 352, and only the
                    // listed kinds are unlinked. No culling happens while isGameOver is set.
                    if (craftLevel) {
                        if (!isGameOver && sprite.posX < cameraX - 100) {
                            if (sprite == craft) {
                            } else if (sprite.kind == 12 || sprite.kind == 10 || sprite.kind == 62 || sprite.kind == 28 || sprite.kind == 30 || sprite.kind == 55 || sprite.kind == 54) {
                            } else {
                                sprite.unlinkFromGrid();
                            }
                        }
                    } else if (!isGameOver && sprite.posX < cameraX - 352 && (sprite.kind == 3 || sprite.kind == 27 || sprite.kind == 20 || sprite.kind == 23)) {
                        sprite.unlinkFromGrid();
                    }

                    // Entities with flag 8 set and flags 0x20000 and 0x20000000 clear are updated;
                    // the rest are deactivated.
                    if ((sprite.flags & 0x20000) == 0 && (sprite.flags & 0x8) != 0 && (sprite.flags & 0x20000000) == 0) {
                        sprite.update();
                        if (craftLevel) {
                            // On craft levels the drift also moves kind 1 outside state 0, every
                            // kind 14, and kinds 29 and 5 once their health is gone.
                            if (sprite.kind == 1 && sprite.state != 0 || sprite.kind == 14 || sprite.kind == 29 && sprite.health <= 0 || sprite.kind == 5 && sprite.health <= 0) {
                                // Craft-level drift moves the matching entities by (driftX, driftY)
                                // every tick when driftPeriod is 0, otherwise every driftPeriod-th tick. The
                                // grid cell is refreshed after each move.
                                if (driftPeriod == 0 || frameTick % driftPeriod == 0) {
                                    sprite.posX += driftX;
                                    sprite.posY += driftY;
                                    sprite.onMoved();
                                }
                            }
                        }
                    } else {
                        sprite.deactivate();
                    }
                    // step back over entries removed from the list during this update
                    i -= removedCount;
                }

            }

            // The player entity is skipped in the loop above and updated here once, after all
            // others. On a craft level it is not updated.
            if (!craftLevel && hero != null) {
                hero.update();
            }
            if (dialogSprite != null) {
                if (dialogSprite.timer > 0) {
                    dialogSprite.timer--;
                    if ((fpsCounter & 0x1) == 0) {
                        dialogSprite.target.loadBounds();
                        // Puffs appear at a random point inside the target's bounds. Width and
                        // height are used as moduli, so both must be non-zero.
                        short minX = Entity.boundsBuffer[0],
                                minY = Entity.boundsBuffer[1];
                        int rangeX = Entity.boundsBuffer[2] - minX;
                        int rangeY = Entity.boundsBuffer[3] - minY;
                        // (nextInt() >>> 1) % range gives 0 to range - 1, so minX 10 and rangeX 20
                        // give 10 to 29.
                        short spawnX = (short) (minX + (random.nextInt() >>> 1) % rangeX);
                        short spawnY = (short) (minY + (random.nextInt() >>> 1) % rangeY);
                        // Kind 9 puff that rises 4 pixels per tick.
                        Entity puff = dialogSprite.spawn(9, 0, 1, 1, spawnX, spawnY);
                        puff.velocityY = -4;
                    }
                } else {
                    dialogSprite = null;
                }
            }
        }

        // The camera stays still during the level-end countdown.
        if (fadeLevel != 5) {
            updateCamera();
        }

        // The draw list is rebuilt even while paused, so scripted moves and camera changes still
        // show.
        rebuildDrawOrder();
        if (!worldPaused) {
            advanceSequence();
            ++frameTick;
            // Every 512 ticks the list's spare capacity is released.
            if ((frameTick & 0x1ff) == 0) {
                activeObjects.trimToSize();
            }
        }
    }

    /**
     * Scans the grid cells around the view with a 100-pixel margin. Trigger entities (kinds 21, 2
     * and 11, and flag 256) fire when a tracked entity is inside their bounds. Entities with flag
     * 512 are linked, at most 60, into one list: flag 0x40 first, then plain ones, then flag 0x80.
     * Entity.muted is set when a kind 27 overlaps the view.
     */
    private static void rebuildDrawOrder() {
        Entity cell;
        Entity.muted = false;
        // All 60 slots are cleared, so no entity from the last frame stays in the list.
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
            drawLinks[i] = -1;
        }
        int row;
        // viewBounds is used as the view rectangle [minX, minY, maxX, maxY]. The scan covers it
        // with a 100-pixel margin. With the view top at 292, the scan starts at row (292-100)/96 =
        // 2.
        if ((row = (viewBounds[1] - 100) / PATTERN_SIZE) < 0) {
            row = 0;
        }
        int firstCol;
        if ((firstCol = (viewBounds[0] - 100) / PATTERN_SIZE) < 0) {
            firstCol = 0;
        }
        // Visible entities are chained into three lists (flag 0x40, plain, flag 0x80) that are joined in that order
        short count = 0;
        short plainHead = -1;
        short plainTail = -1;
        short backHead = -1;
        short backTail = -1;
        short frontHead = -1;
        short frontTail = -1;
        // A row or column is scanned only while its start lies within the view end plus 100
        // pixels.
        for (; row < rowOffsets.length && rowOffsets[row] <= viewBounds[3] + 100; row++) {
            for (int col = firstCol; col < columnOffsets.length && columnOffsets[col] <= viewBounds[2] + 100; col++) {
                cell = spriteGrid[row][col];
                while (cell != null) {
                    // The successor is read first, so the walk follows the old link whatever the
                    // handlers below do to this entity.
                    Entity next = cell;
                    cell = cell.nextCell;
                    // Kind 22 is never triggered or drawn here.
                    if (next.kind == 22) {
                        continue;
                    }
                    // Kind 21 fires when its flag 16 is set and the craft (on craft levels) or the
                    // hero stands in its bounds, unless a shown script is active. It is never
                    // drawn.
                    if (next.kind == 21) {
                        Entity target = craftLevel ? craft : hero;
                        if ((next.flags & 16) == 16 && target != null && (0 == fadeLevel || !hintShown) && inRect(next.getBounds(), target.posX, target.posY)) {
                            next.performAction(true);
                        }
                        continue;
                    }
                    // Outside craft levels, an inactive kind 2 with attrs[8] == 1 fires only while
                    // the step chain waits with no check pending. It still falls through to be
                    // drawn.
                    if (!craftLevel && next.kind == 2 && next.attrs[8] == 1 && (next.flags & 8) == 0) {
                        if (stepState == 0 && !stepCheckPending && (0 == fadeLevel || !hintShown)
                                && inRect(next.getBounds(), hero.posX, hero.posY)) {
                            next.handleEvent(1, hero.id);
                            next.forwardEvent(3, next.id);
                        }
                    } else {
                        // Kind 11 fires for the player, the ally or the active actor inside its
                        // bounds, or just for being in view when it has flag 256. It is never
                        // drawn, and an exception only skips it.
                        if (next.kind == 11) {
                            try {
                                Entity target = craftLevel ? craft : hero;
                                if ((stepState == 0) && !stepCheckPending && (0 == fadeLevel || !hintShown) && target != null && (next.flags & 16) == 16 && (
                                        inRect(next.getBounds(), target.posX, target.posY)
                                                || !craftLevel && Entity.ally != null && inRect(next.getBounds(), Entity.ally.posX, Entity.ally.posY)
                                                || (next.flags & 256) != 0 && rectsOverlap(viewBounds, next.getBounds())
                                                || !craftLevel && Entity.activeActor != null && inRect(next.getBounds(), Entity.activeActor.posX, Entity.activeActor.posY) && rectsOverlap(viewBounds, next.getBounds()))) {
                                    next.performAction(true);
                                    next.forwardEvent(1, next.id);
                                    next.forwardEvent(3, next.id);
                                }
                                continue;
                            } catch (Exception ex) {
                                continue;
                            }
                        } else if ((0 == fadeLevel || !hintShown) && (next.flags & 256) != 0 && rectsOverlap(viewBounds, next.getBounds())) {
                            next.handleEvent(1, next.id);
                            next.flags &= -257;
                            continue;
                        }
                    }
                    if ((next.flags & 512) == 0) {
                        continue;
                    }
                    if (next.kind == 27 && rectsOverlap(viewBounds, next.getBounds())) {
                        Entity.muted = true;
                    }
                    // Past 60 entries, further visible entities are left out for this frame.
                    if (count >= 60) {
                        continue;
                    }
                    actors[count] = next;
                    // Back list: a kind 66 with attrs[9] 0 goes to the head. With attrs[9] 1 it
                    // goes to the head when the head is also a kind 66 with non-zero attrs[9],
                    // otherwise right after the head. Other values, and every other kind, are
                    // appended.
                    if ((next.flags & 64) != 0) {
                        if (backHead < 0) {
                            drawLinks[count] = -1;
                            backHead = count;
                            backTail = count;
                        } else if (next.kind == 66) {
                            short prevHead = backHead;
                            if (next.attrs[9] != 0) {
                                if (next.attrs[9] == 1) {
                                    if (actors[prevHead].kind == 66 && actors[prevHead].attrs[9] != 0) {
                                        drawLinks[count] = prevHead;
                                        backHead = count;
                                    } else {
                                        if (drawLinks[prevHead] < 0) {
                                            backTail = count;
                                        }
                                        drawLinks[count] = drawLinks[prevHead];
                                        drawLinks[prevHead] = count;
                                    }
                                } else {
                                    short prevTail = backTail;
                                    backTail = count;
                                    drawLinks[prevTail] = count;
                                    drawLinks[count] = -1;
                                }
                            } else {
                                drawLinks[count] = prevHead;
                                backHead = count;
                            }
                        } else {
                            short prevTail = backTail;
                            backTail = count;
                            drawLinks[prevTail] = count;
                            drawLinks[count] = -1;
                        }
                    } else if ((next.flags & 128) != 0) {
                        if (frontTail < 0) {
                            drawLinks[count] = -1;
                            frontHead = count;
                            frontTail = count;
                        } else if (!craftLevel && next == hero) {
                            drawLinks[count] = frontHead;
                            frontHead = count;
                        } else if (next.kind == 69) {
                            if (actors[frontHead] == hero) {
                                drawLinks[count] = drawLinks[frontHead];
                                drawLinks[frontHead] = count;
                                if (frontTail == frontHead) {
                                    frontTail = count;
                                }
                            } else {
                                drawLinks[count] = frontHead;
                                frontHead = count;
                            }
                        } else if (craftLevel && (next.kind == 56 || next.kind == 14)) {
                            drawLinks[count] = frontHead;
                            frontHead = count;
                        } else {
                            drawLinks[count] = -1;
                            frontTail = drawLinks[frontTail] = count;
                        }
                    } else if (plainHead < 0) {
                        drawLinks[count] = -1;
                        plainTail = plainHead = count;
                    } else {
                        drawLinks[count] = -1;
                        plainTail = drawLinks[plainTail] = count;
                    }
                    count = (short) (count + 1);
                }
            }
        }
        drawHead = -1;
        short tail = -1;
        if (backHead != -1) {
            drawHead = backHead;
            tail = backTail;
            // plainHead may be -1 here. That link is then overwritten below with frontHead when the plain
            // list is empty.
            drawLinks[tail] = plainHead;
        }
        if (plainHead != -1) {
            if (drawHead == -1) {
                drawHead = plainHead;
            }
            drawLinks[plainTail] = frontHead;
        } else if (drawHead != -1) {
            drawLinks[tail] = frontHead;
        }
        if (frontHead != -1 && drawHead == -1) {
            drawHead = frontHead;
        }
    }

    /**
     * Hurts every active entity with flag 2097152 whose centre lies within e.attrs[3] of e, by
     * e.attrs[2]. Only the grid cells touching a 300-pixel square around e are scanned, so
     * entities in cells outside it are never reached. Flag 0x80 moves e to the front draw list.
     */
    public static void damageNearby(Entity e) {
        short range = e.attrs[3];
        short power = e.attrs[2];
        e.flags |= 0x80;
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
        // A row starting below the bottom of the square ends the search.
        while (row < rowOffsets.length) {
            if (rowOffsets[row] > collisionRect[3]) {
                return;
            }
            for (int col = firstCol; col < columnOffsets.length && columnOffsets[col] <= collisionRect[2]; col++) {
                Entity cell = spriteGrid[row][col];
                while (cell != null) {
                    Entity other = cell;
                    cell = cell.nextCell;
                    if ((other.flags & 8) != 0 && (2097152 & other.flags) != 0) {
                        other.computeCenter(true);
                        // Nothing happens when both share a team or when e's team is
                        // 4.
                        if (combinedMagnitude(Entity.centerPoint[0] - e.posX, Entity.centerPoint[1] - e.posY) < range && e.team != other.team && e.team != 4) {
                            other.takeDamage(e, power);
                        }
                    }
                }
            }
            row++;
        }
    }

    /**
     * Called when the canvas is hidden. It stops sound and remembers the track, opens the pause
     * menu during play unless a scene with attrs[9] of 4 or more is running, and sleeps for a
     * second.
     */
    public final void hideNotify() {
        paused = true;
        keysHeld = 0;
        // The current track is stored in pendingMusic so that showNotify can restart it.
        if (currentMusic >= 0) {
            pendingMusic = currentMusic;
            stopSound(0);
            stopSound(currentSfx);
        }
        if (gameState == 14 && (targetSprite == null || targetSprite.attrs[9] < 4)) {
            openPauseMenu();
        }
        // The pause menu starts on its first item when no question is up.
        if (gameState == 18 && pendingAction < 0) {
            menuCursor = 0;
        }
        try {
            Thread.sleep(1000L);
            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final void showNotify() {
        try {
            Thread.sleep(SCREEN_DELAY);
        } catch (InterruptedException ignored) {
        }
        // Five ticks of ignored input follow a return.
        resumeDelay = 5;
        paused = false;
        keysHeld = 0;
        // Music is not resumed in state 18 or while going from 9 to 18. In state 14 it resumes
        // only in states 11 or 20, or when target attrs[9] is 4 or 5. Otherwise pendingMusic is
        // kept for later.
        if (pendingMusic >= 0) {
            if (previousState == 18 && gameState == 9 || gameState == 18) {
                return;
            }
            if (previousState != 14 || gameState == 11 || gameState == 20 || targetSprite != null && (targetSprite.attrs[9] == 4 || targetSprite.attrs[9] == 5)) {
                playMusic(pendingMusic);
                pendingMusic = -1;
            }
        }
    }

    /**
     * Gets the Display for the MIDlet instance and starts the tick loop.
     */
    public final void init() {
        display = Display.getDisplay(GloftAMAR.instance);
        // startApp makes the canvas current; a second setCurrent here would hide it again.
        display.callSerially(this);
    }

    /**
     * Runs a collection, makes this canvas current and starts the loop.
     */
    public final void showOnDisplay() {
        System.gc();
        display = Display.getDisplay(GloftAMAR.instance);
        display.setCurrent(this);
        display.callSerially(this);
    }

    /**
     * Opens pendingUrl when one is set, then destroys the application.
     */
    private static void exitGame() {
        if (pendingUrl != null) {
            try {
                GloftAMAR.instance.platformRequest(pendingUrl);
            } catch (Exception ignored) {
            }
        }
        GloftAMAR.instance.destroyApp(true);
    }

    /**
     * One tick: update, sleep out the rest of the frame time and request a repaint, whose paint
     * queues the next run. While paused it returns without repainting, so no further run is queued
     * from here.
     */
    public final void run() {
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
                    // A tick that used 20 ms sleeps 46 more; a tick that used more than 66 ms
                    // still sleeps 1 ms.
                    if (elapsed < MOVE_FRAME_TIME) {
                        Thread.sleep(MOVE_FRAME_TIME - elapsed);
                    } else {
                        Thread.sleep(1L);
                    }
                } catch (Exception ignored) {
                }
                lastFrameTime = System.currentTimeMillis();
            } catch (Exception ignored) {
            }
            repaint();
        } else {
            exitGame();
        }
    }

    public static void applyMask(short[] rect, int mask, boolean inv) {
        applyMaskRect(rect[0], rect[1], rect[2], rect[3], mask, inv);
    }

    /**
     * Turns a pixel rectangle into a tile range by shifting with tileShift, then sets or clears
     * the mask bits in every tile of it that lies on the map. With tileShift 4, pixels 0..31 by
     * 0..15 cover columns 0 and 1 of row 0.
     */
    private static void applyMaskRect(int minx, int miny, int maxx, int maxy, int mask, boolean inv) {
        int cmin = minx >> tileShift;
        int rmin = miny >> tileShift;
        int cmax = maxx >> tileShift;
        int rmax = maxy >> tileShift;
        int rowStart = mapWidth * rmin + cmin;
        if (inv) {
            // Inverting the mask lets the AND below clear exactly the mask bits.
            mask ^= 0xffffffff;
        }
        while (rmin <= rmax) {
            int index = rowStart;
            for (int col = cmin; col <= cmax; col++, index++) {
                if (col >= 0 && col < mapWidth && rmin >= 0 && rmin < mapHeight) {
                    if (inv) {
                        collisionMap[index] = (byte) (collisionMap[index] & mask);
                    } else {
                        collisionMap[index] = (byte) (collisionMap[index] | mask);
                    }
                }
            }
            rmin++;
            rowStart += mapWidth;
        }
    }

    /**
     * Returns the collision byte ANDed with mask, or 0 outside the map. x and y are pixels when
     * realCoordinates is set, and tiles otherwise.
     */
    public static byte getTileValue(int x, int y, boolean realCoordinates, int mask) {
        // While timedEntity has flag 2048, lookups are shifted up by frameCounter pixels, or
        // frameCounter>>tileShift tiles, and clamped at row 0.
        if (timedEntity != null && (timedEntity.flags & 2048) != 0) {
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
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return (byte) (collisionMap[y * mapWidth + x] & mask);
        }
        return 0;
    }

    /**
     * Low four collision bits at tile coordinates.
     */
    public static int getTile(int x, int y) {
        return getTileValue(x, y, false, 15);
    }

    /**
     * Prepares a freshly loaded level: the 96-pixel grid, the draw arrays, the step chain and the
     * camera start. It needs rootSprite among the queued entities, plus hero or craft.
     */
    private static void initLevel() throws Exception {
        hitCount = 0;
        blinkFlag = false;
        flipPending = false;
        cameraX = 0;
        cameraY = 0;
        panFrames = 0;
        setTransition((byte) 0, 0);
        frameIndex = -1;
        // Cells are rounded up: 100 tiles of 16 pixels make 1600 pixels, and 1599 / 96 + 1 = 17
        // columns.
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
        actors = new Entity[60];
        drawLinks = new short[60];
        for (int i = 0; i < levelObjects.length; i++) {
            if (levelObjects[i] != null) levelObjects[i].reset(false);
        }
        // Each queued entity with attrs[8] >= 0 becomes the parent of levelObjects[attrs[8]] and points
        // to it through nextCell. This relies on levelObjects already being reset by the loop above.
        for (int i = 0; i < eventQueue.size(); ++i) {
            Entity entity;
            short effectIndex;
            if ((effectIndex = (entity = (Entity) eventQueue.elementAt(i)).attrs[8]) >= 0) {
                levelObjects[effectIndex].parent = entity;
                entity.nextCell = levelObjects[effectIndex];
            } else {
                rootSprite = entity;
            }
        }
        eventQueue.removeAllElements();
        eventQueue.trimToSize();
        // The entity with no parent starts the chain.
        while (rootSprite.parent != null) {
            rootSprite = rootSprite.parent;
        }
        currentSprite = rootSprite;
        // stepState 3 lets the first advanceSequence call arm the first check.
        stepState = 3;
        deltaX = rootSprite.attrs[5];
        if (deltaX > 0) {
            hudState[2] = deltaX;
        } else {
            hudState[2] = 0;
        }
        snapshotSaved = false;
        craftLevel = rootSprite.attrs[1] == 1;
        tileBuffer = Image.createImage(bufferWidth, bufferHeight);
        tileBufferGraphics = tileBuffer.getGraphics();
        if (craftLevel) {
            // Centers the camera with offsets of 88 and 89. Outside craft levels it leads by 30
            // pixels when facing right and trails by 5 when facing left. This needs craft in
            // craft levels and hero otherwise.
            cameraX = (short) (craft.posX - 88);
            cameraY = (short) (craft.posY - 89);
        } else {
            cameraX = cameraTargetX = (short) (hero.posX - 88 + (hero.facing == -1 ? -5 : 30));
            cameraY = cameraTargetY = (short) (hero.posY - 89);
        }
        drawPanel(7, 0);
        letterboxMove = 0;
        letterboxStep = 0;
        borderFlash = 0;
        // Pool of 15 entities used for spawns.
        Entity.spawned = new Entity[15];
        Entity.lastSpawnSlot = -1;
        for (int i = 0; i < 15; i++) {
            Entity.spawned[i] = new Entity();
        }
    }

    private static void saveBestScore() {
        // Scores the health of the craft or the hero, or of the tracked entity in hero mode 2.
        Entity subject = craftLevel ? craft : hero;
        if (!craftLevel && PlayerEntity.trackedEntity != null && PlayerEntity.mode == 2) {
            subject = PlayerEntity.trackedEntity;
        }
        // Health share scaled to 1000. Health 30 of maxHealth 40 gives 750.
        levelScore = 1000 * subject.health / subject.maxHealth;
        comboScore = comboCount * 1000;
        totalScore = hitCount + comboScore + levelScore;
        starRating = getStarRating(totalScore);
        // The record slot is difficulty*stageCount+currentLevel. It is replaced only by a strictly
        // higher total, while unlocking and saving always happen.
        if (totalScore > bestScores[difficulty * stageCount + currentLevel]) {
            bestScores[difficulty * stageCount + currentLevel] = (short) totalScore;
            levelStars[difficulty * stageCount + currentLevel] = (byte) starRating;
            storeStageRecord(currentLevel, difficulty);
            blinkFlag = true;
        }
        unlockNextLevel(currentLevel);
        saveOrLoad(true);
    }

    /**
     * Drops the level's data and references for the garbage collector, keeps fonts, text and
     * sound, and then waits briefly.
     */
    private static void unloadLevel() {
        resetLevelState();
        hudState[3] = 0;
        Entity.spawned = null;
        dialogSprite = null;
        levelObjects = null;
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
        craft = null;
        hero = null;
        frameTick = 0;
        ballSprite = null;
        buttonSprite = null;
        backSprite = null;
        companionCursor = null;
        cursorSprite = null;
        Entity.moduleRects = null;
        Entity.frameParts = null;
        Entity.animFrames = null;
        Entity.frameBoxes = null;
        Entity.frameBoxIndex = null;
        Entity.pictureSlot = null;
        tileBuffer = null;
        tileBufferGraphics = null;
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
        hudGraphics = null;
        System.gc();
        try {
            Thread.sleep(SCREEN_DELAY);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Moves the step chain forward. stepState 3 arms a check. A pending check tests the current
     * step's conditions and sets stepState 2 when all are met, and stepState 2 moves to the next
     * step on the following call. Nothing changes during the level-end countdown.
     */
    private static void advanceSequence() {
        if (fadeLevel == 5) {
            return;
        }
        if (stepState == 3) {
            stepState = 0;
            stepCheckPending = true;
        } else if (stepState == 2) {
            // Leaving a step sends event 3 from the finished step and ends any split scroll.
            currentSprite = currentSprite.nextCell;
            currentSprite.parent.forwardEvent(3, currentSprite.parent.id);
            handleFlip(false);
            if (currentSprite != null) {
                // Steps with a negative attrs[6] are passed over.
                while (currentSprite.attrs[6] < 0) {
                    currentSprite = currentSprite.nextCell;
                }
                // attrs[7], when not negative, names a level object that receives event 1 as the
                // step starts.
                if (currentSprite.attrs[7] >= 0) {
                    levelObjects[currentSprite.attrs[7]].handleEvent(1, 0);
                }
                frameIndex = currentSprite.attrs[10];
                stepState = 0;
            }
        } else if (stepCheckPending) {
            stepCheckPending = false;
            stepState = 2;
            // Walks the chain of level objects linked through attrs[6]. A state of -1 fails the level at
            // once. Any state other than 1 keeps the step waiting by resetting stepState to 0.
            for (short i = currentSprite.attrs[6]; i >= 0; i = levelObjects[i].attrs[6]) {
                int state;
                if ((state = levelObjects[i].actionState) == -1) {
                    endLevel(levelObjects[i], -1);
                    break;
                }
                if (state != 1) {
                    stepState = 0;
                }
            }
            if (stepState == 2) {
                if (currentSprite != rootSprite) {
                    currentSprite.forwardEvent(1, currentSprite.id);
                    currentSprite.forwardEvent(2, currentSprite.id);
                }
                // A met step with no successor wins the level.
                if (currentSprite.nextCell == null) {
                    endLevel(craft, 1);
                }
            }
        }
    }

    public static void setGameOver(boolean over) {
        isGameOver = over;
    }

    /**
     * Ends the level with result 1 (win) or -1 (loss): pans toward entity, shows the banner and
     * stops the music. Other results set only the pan, the banner and stepState.
     */
    public static void endLevel(Entity entity, int result) {
        if (fadeLevel == 5) {
            return;
        }
        if (entity != null) {
            // Brings the entity to the view centre over 4 frames.
            startPan(entity.posX, entity.posY, 4);
        }
        // hudState[3] becomes 1 on a win and 2 for any other result.
        hudState[3] = result == 1 ? 1 : 2;
        stepState = result;
        stopSound(0);
        if (result == 1) {
            // On a craft level a win saves and unloads at once and goes to state 20. In normal
            // mode it only starts transition 5.
            if (craftLevel) {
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

    /**
     * Reads resource /c: the stage count and stage ids as shorts, then the entity templates, each
     * a length byte followed by that many shorts. Errors are swallowed, so the tables keep
     * whatever had been read.
     */
    private static void loadLevelData() {
        try {
            DataInputStream dis = new DataInputStream(openResource("/c"));
            stageCount = readValue(dis, 1);
            stageIds = new short[stageCount];
            for (int i = 0; i < stageCount; i++) {
                stageIds[i] = (short) readValue(dis, 1);
            }
            // After this, stageCount holds the entry count of stageIds minus one.
            stageCount--;
            entityTemplates = new short[readValue(dis, 3)][];
            for (int i = 0; i < entityTemplates.length; i++) {
                System.gc();
                int dataLen = readValue(dis, 3);
                entityTemplates[i] = new short[dataLen];
                for (int j = 0; j < dataLen; j++) {
                    entityTemplates[i][j] = (short) readValue(dis, 1);
                }
            }
            dis.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps the current track in pendingMusic so that resuming can restart it.
     */
    private static void openPauseMenu() {
        menuCursor = 0;
        if (currentMusic >= 0) {
            pendingMusic = currentMusic;
            stopSound(0);
        }
        stopSound(currentSfx);
        setGameState(18);
    }

    public static void moveCamera(boolean start) {
        int dy;
        int dx;
        int speed = craftLevel ? 2 : 4;
        // The first call with start set snaps straight to the target. Later calls move at most
        // speed pixels per axis: 2 on craft levels, 4 otherwise. A dx of 10 moves 4.
        if (start && !cameraMoving) {
            cameraMoving = true;
        } else {
            dx = cameraX - lastCameraX;
            dy = cameraY - lastCameraY;
            if (Math.abs(dx) > speed) {
                cameraX = (short) (lastCameraX + speed * dx / Math.abs(dx));
            }
            if (Math.abs(dy) > speed) {
                cameraY = (short) (lastCameraY + speed * dy / Math.abs(dy));
            }
            if (Math.abs(dx) <= speed && Math.abs(dy) <= speed) {
                cameraMoving = false;
            }
        }
        // The final position becomes the base for the next limited step.
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    private static void clampCameraStep(int max) {
        int absX = Math.abs(deltaX);
        int absY = Math.abs(deltaY);
        // Halves each component, then scales the dominant one down to max while keeping the ratio
        // and signs. deltaX=20, deltaY=-6, max 4 gives 10 and 3, then 4 and 1, so deltaX=4 and deltaY=-1.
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
        deltaX = deltaX < 0 ? -ax : ax;
        deltaY = deltaY < 0 ? -ay : ay;
        cameraX += deltaX;
        cameraY += deltaY;
    }

    /**
     * The camera source is chosen by priority: the target hint, then a pan in progress, then
     * craft-level drift, then mode 1 centring, and otherwise following the player.
     */
    private static void updateCamera() {
        short leftLimit;
        if (targetSprite != null && hintShown) {
            // A shown hint puts the target at the view centre (88, 89).
            cameraX = (short) (targetSprite.posX - 88);
            cameraY = (short) (targetSprite.posY - 89);
        } else if (panFrames > 0) {
            if (panFrames >= 0) {
                panMoveX += panStepX;
                panMoveY += panStepY;
                panRestX -= panStepX;
                panRestY -= panStepY;
                panFrames--;
                if (panFrames == 0) {
                    panStepX = (panRestX / 2) << 1;
                    panStepY = (panRestY / 2) << 1;
                }
            }
            if (panMoveX != 0) {
                panMoveX += cameraX;
                panMoveX = Math.min(maxViewX, panMoveX);
                panMoveX = Math.max(panMoveX, 0);
                cameraX = (short) panMoveX;
                panMoveX = 0;
            }
            if (panMoveY != 0) {
                panMoveY += cameraY;
                panMoveY = Math.min(maxOffset, panMoveY);
                panMoveY = Math.max(panMoveY, 0);
                cameraY = (short) panMoveY;
                panMoveY = 0;
            }
        } else if (craftLevel) {
            // driftX and driftY step by 1 toward scrollSpeedX and scrollSpeedY every driftPeriod + 3 frames.
            // The camera then moves by them every driftPeriod frames, or every frame when driftPeriod is 0.
            if (!flipPending) {
                if (driftX < scrollSpeedX) {
                    if (frameTick % (driftPeriod + 3) == 0) {
                        driftX++;
                    }
                } else if (driftX > scrollSpeedX && frameTick % (driftPeriod + 3) == 0) {
                    driftX--;
                }
                if (driftY < scrollSpeedY) {
                    if (frameTick % (driftPeriod + 3) == 0) {
                        driftY++;
                    }
                } else if (driftY > scrollSpeedY && frameTick % (driftPeriod + 3) == 0) {
                    driftY--;
                }
                if (driftPeriod == 0 || frameTick % driftPeriod == 0) {
                    cameraX = (short) (cameraX + driftX);
                    lastCameraX = (short) (lastCameraX + driftX);
                    cameraY = (short) (cameraY + driftY);
                    lastCameraY = (short) (lastCameraY + driftY);
                }
            }
        } else if (PlayerEntity.mode == 1) {
            if (PlayerEntity.mount != null) {
                cameraX = (short) (((companionCursor.posX + hero.posX) >> 1) - 88);
                cameraY = (short) (((companionCursor.posY + hero.posY) >> 1) - 89);
            } else if (Entity.ally != null) {
                cameraX = (short) (((companionCursor.posX + Entity.ally.posX) >> 1) - 88);
                cameraY = (short) (((companionCursor.posY + Entity.ally.posY) >> 1) - 89);
            } else {
                cameraX = (short) (companionCursor.posX - 88);
                cameraY = (short) (companionCursor.posY - 89);
            }
        } else {
            if (PlayerEntity.mode == 2) {
                cameraTargetX = (short) (hero.posX - 88 + 82);
            } else if (hero.state == 20) {
                cameraTargetX = (short) (hero.computeCenter(true)[0] - 88 + (hero.facing == -1 ? 0 : 30));
            } else if (hero.velocityX == 0 && !isGameOver && PlayerEntity.mount == null) {
                if (PlayerEntity.nearbyTarget != null) {
                    // The camera aims 60 % toward the player and 40 % toward the nearby target.
                    // Player 100 and item 200 give (600 + 800) / 10 - 88 = 52.
                    cameraTargetX = (short) (((hero.posX * 6) + (PlayerEntity.nearbyTarget.posX * 4)) / 10 - 88);
                }
            } else {
                cameraTargetX = (short) (hero.posX - 88 + (hero.facing == -1 ? -5 : 30));
            }
            int headroom = (hero.bounds[3] - hero.bounds[1]) + tileSize;
            if (headroom < 20) {
                headroom = 20;
            }
            // cameraTargetY is recomputed only when canInteract returns false. Otherwise it keeps
            // its last value.
            if (!hero.canInteract()) {
                if (PlayerEntity.mode == 2) {
                    cameraTargetY = (short) ((hero.posY - headroom) - 89);
                } else if (PlayerEntity.nearbyTarget != null) {
                    cameraTargetY = (short) ((((hero.posY - headroom) + PlayerEntity.nearbyTarget.posY) / 2) - 89);
                } else if (hero.isClimbing()) {
                    cameraTargetY = (short) (hero.posY - 89);
                } else {
                    cameraTargetY = (short) ((hero.posY - headroom) - 89);
                }
            }
            if (isGameOver) {
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
            } else {
                // The remaining distance to the target is left in deltaX and deltaY
                // for clampCameraStep. State 15 outside craft levels passes 18 instead of 10.
                deltaX = cameraTargetX - cameraX;
                deltaY = cameraTargetY - cameraY;
                if (!craftLevel && hero.state == 15) {
                    clampCameraStep(18);
                } else {
                    clampCameraStep(10);
                }
            }
        }
        // Keep the camera within the horizontal limits set by the bonus sprite
        if (boundary != null && (targetSprite == null || !hintShown) && (leftLimit = boundary.attrs[11]) >= 0) {
            cameraX = (short) Math.max(cameraX, (boundary.posX - 88) - leftLimit);
        }
        if (boundary != null && (targetSprite == null || !hintShown)) {
            short rightLimit = boundary.attrs[12];
            if (rightLimit >= 0) {
                cameraX = (short) Math.min(cameraX, (boundary.posX - 88) + rightLimit);
            }
        }
        if (cameraMoving) {
            moveCamera(false);
        }
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > maxViewX) {
            cameraX = maxViewX;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > maxOffset && (targetSprite == null || !hintShown)) {
            cameraY = maxOffset;
        }
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = (short) (cameraX + 176);
        viewBounds[3] = (short) (cameraY + 178);
    }

    /**
     * Starts a pan that brings world point (x, y) to the view centre (88, 89) over the given number of frames.
     * panRestX and panRestY hold the distance still to cover. frames must be positive, which also keeps
     * the division below from dividing by zero. Nothing starts while stepState is -1.
     */
    private static void startPan(int x, int y, int frames) {
        if (stepState != -1) {
            if (frames > 0) {
                panRestX = (x - cameraX) - 88;
                panRestY = (y - cameraY) - 89;
                panFrames = frames;
                // Each step is the per-frame share of the distance, rounded toward zero to an even
                // number. For example, a distance of 50 over 4 frames gives 50/4 = 12, then 12/2*2
                // = 12. That moves 48 in total, and the 2 left over stays in panRestX.
                panStepX = ((panRestX / panFrames) / 2) << 1;
                panStepY = ((panRestY / panFrames) / 2) << 1;
            }
        }
    }

    private static void render(Graphics g) {
        if (!flipPending) {
            drawMap(g);
        } else if (scrollSpeedX > 0) {
            if (gameState != 18) {
                scrollPos += scrollSpeedX;
            }
            if (scrollPos >= splitLength) {
                scrollPos = 0;
            }
            // The camera is swapped only for the background draw and restored before the actors
            // draw, so actors keep the real camera. The scroll offset wraps at splitLength
            // horizontally and at 178 vertically, and it does not advance while gameState is 18.
            short tx = cameraX;
            cameraX = (short) (splitStart + scrollPos);
            drawMap(g);
            cameraX = tx;
        } else {
            if (gameState != 18) {
                scrollPos += scrollSpeedY;
            }
            if (scrollPos >= 178) {
                scrollPos = 0;
            }
            short ty = cameraY;
            cameraY = (short) (splitStart - scrollPos);
            drawMap(g);
            cameraY = ty;
        }
        g.setClip(0, 0, 176, 178);
        short idx = drawHead;
        while (idx >= 0) {
            actors[idx].draw(g);
            idx = drawLinks[idx];
        }
        if (PlayerEntity.mode == 1) {
            drawArrow(g, PlayerEntity.findTarget(companionCursor, true), companionCursor);
        }
        if (timedEntity != null) {
            if (fadeLevel != 5) {
                if ((timedEntity.flags & 2048) != 0) {
                    drawClock(g, timedEntity.timer);
                }
                if (gameState != 18) {
                    timedEntity.timer--;
                }
                if (timedEntity.timer < 0) {
                    Entity expired = timedEntity;
                    timedEntity = null;
                    if (expired.attrs[9] >= 0) {
                        levelObjects[expired.attrs[9]].handleEvent(3, expired.id);
                    }
                }
            }
        }
        drawHud(g);
        if (borderFlash > 0) {
            g.setClip(0, 0, 176, 178);
            // The white 2 px border shows only on odd counts, so it blinks while borderFlash counts
            // down.
            if ((borderFlash & 1) == 1) {
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 2);
                g.fillRect(0, 176, 176, 2);
                g.fillRect(0, 2, 2, 174);
                g.fillRect(174, 2, 2, 174);
            }
            if (borderFlash > 0) {
                borderFlash--;
            }
        }
        if (gameState != 18 && (fadeLevel != 4 || targetSprite == null || (targetSprite.attrs[9] != 2 && targetSprite.attrs[9] != 4 && targetSprite.attrs[9] != 5))) {
            ballSprite.setSequence(0, 0, cameraX + 5, cameraY + 178);
            ballSprite.draw(g, false);
        }
        // letterboxMove 2 closes the bars and letterboxMove 1 opens them. letterboxStep stays within 0..24, and
        // letterboxMove returns to 0 at either end. Neither moves while gameState is 18.
        if (letterboxMove == 2 && gameState != 18) {
            letterboxStep++;
            if (letterboxStep >= 24) {
                letterboxStep = 24;
                letterboxMove = 0;
            }
        } else if (letterboxMove == 1 && gameState != 18) {
            letterboxStep--;
            if (letterboxStep <= 0) {
                letterboxStep = 0;
                letterboxMove = 0;
            }
        }
        if (letterboxStep > 0) {
            hudState[1] = 1;
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            // Letterbox bars grow from the top and bottom. At letterboxStep 24 each is 104 px, half of
            // 208, and together they cover the screen. At 12 each is 52 px.
            int barHeight = letterboxStep * 104 / 24;
            g.fillRect(0, 0, 176, barHeight);
            g.fillRect(0, 208 - barHeight, 176, barHeight);
        }
    }

    private static void drawClock(Graphics g, int time) {
        g.setClip(0, 0, 176, 208);
        // The first field is time / 60 and the second is time % 60, each zero-padded. For example, 125
        // shows as 02:05.
        int minutes = time / 60;
        int seconds = time % 60;
        bufferLength = 0;
        if (minutes < 10) {
            writeNumber(0);
        }
        writeNumber(minutes);
        copyText(22);
        if (seconds < 10) {
            writeNumber(0);
        }
        writeNumber(seconds);
        g.setColor(4339761);
        g.drawLine(barX[0] + 1, barY[0] - 1, barX[1] - 2, barY[1] - 1);
        g.drawLine(barX[0], barY[0], barX[3], barY[3] - 1);
        g.setColor(9733755);
        g.drawLine(barX[3] + 1, barY[3], barX[2] - 2, barY[2]);
        g.drawLine(barX[1] - 1, barY[1], barX[2] - 1, barY[2] - 1);
        if (time > 120 || (frameTick & 1) == 0) {
            drawTextAt(g, -2, 89, 1, 17, 1, 2);
        }
        if (!craftLevel && (frameTick & 1) == 0) {
            drawTextAt(g, 18, 89, 11, 17, 1, 2);
        }
    }

    private static void drawArrow(Graphics g, Entity targetA, Entity targetB) {
        byte dir;
        if (targetA == null) {
            return;
        }
        int dx = targetA.posX - targetB.posX;
        int dy = targetA.posY - targetB.posY;
        if (combinedMagnitude(dx, dy) < 10) {
            return;
        }
        int sx = 0;
        int sy = 0;
        if (buttonSprite != null) {
            dir = getDirectionCode(8, dx, dy);
            // Place the arrow at the screen edge facing the target
            if (dir == 0 || dir == 1 || dir == 7) {
                sy = viewBounds[1] + 15;
            } else if (dir == 2 || dir == 6) {
                sy = viewBounds[1] + 104;
            } else {
                sy = viewBounds[3] - 15;
            }
            if (dir == 1 || dir == 2 || dir == 3) {
                sx = viewBounds[2] - 15;
            } else if (dir == 0 || dir == 4) {
                sx = viewBounds[0] + 88;
            } else {
                sx = viewBounds[0] + 15;
            }
            buttonSprite.setSequence(dir, 0, sx, sy);
            buttonSprite.draw(g);
        }
    }

    private static void drawTriangle(Graphics g, int x, int y, int direction) {
        g.setClip(0, 0, 176, 208);
        g.setColor(arrowColor);
        switch (direction) {
            case 0:
                g.drawLine(x, y - 2, x, y - 2);
                g.drawLine(x - 1, y - 1, x + 1, y - 1);
                g.drawLine(x - 2, y, x + 2, y);
                g.drawLine(x - 3, y + 1, x + 3, y + 1);
                return;
            case 1:
                g.drawLine(x, y + 2, x, y + 2);
                g.drawLine(x - 1, y + 1, x + 1, y + 1);
                g.drawLine(x - 2, y, x + 2, y);
                g.drawLine(x - 3, y - 1, x + 3, y - 1);
                return;
            case 2:
                g.drawLine(x + 1, y - 3, x + 1, y + 3);
                g.drawLine(x, y - 2, x, y + 2);
                g.drawLine(x - 1, y - 1, x - 1, y + 1);
                g.drawLine(x - 2, y, x - 2, y);
                break;
            case 3:
                g.drawLine(x - 1, y - 3, x - 1, y + 3);
                g.drawLine(x, y - 2, x, y + 2);
                g.drawLine(x + 1, y - 1, x + 1, y + 1);
                g.drawLine(x + 2, y, x + 2, y);
                return;
            default:
                break;
        }
    }

    private static void drawHud(Graphics g) {
        int weather;
        if ((weather = hudState[2]) > 0 && gameState != 18) {
            g.setClip(0, 0, 176, 178);
            if (weather == 2) {
                drawSnow(g);
                // Occasional lightning strikes
                if (random.nextInt() % 100 == 0) {
                    g.setClip(0, 0, 176, 178);
                    for (int bolts = randomInRange(0, 3); bolts >= 0; bolts--) {
                        drawLightning(g, randomInRange(10, 166), randomInRange(0, 10), 0, randomInRange(50, 178));
                    }
                }
            }
        }
        if (craftLevel) {
            if (hudState[0] >= 0) {
                if (iconTimer > 0) {
                    if (iconTimer % 3 != 0) {
                        g.setClip(0, 0, 176, 178);
                        drawTextAt(g, hudState[0], iconPos[0] - cameraX + 1, iconPos[1] - cameraY, 17, 0, 0);
                        drawTextAt(g, hudState[0], iconPos[0] - cameraX, iconPos[1] - cameraY, 17, 0, 2);
                    }
                    iconTimer--;
                } else {
                    hudState[0] = -1;
                }
            }
        } else if (hudState[0] >= 0) {
            if (iconTimer > 0) {
                drawPanel(5, hudState[0] == 8 ? 17 : hudState[0]);
                iconTimer--;
            } else {
                hudState[0] = -1;
                if (fadeLevel != 4 || !hintShown) {
                    drawPanel(7, 0);
                }
            }
        }
        // Boss health bar
        if (Entity.boss != null && (Entity.boss.flags & 2) != 0) {
            int barLen;
            // The bar is scaled to 88 px and rounds down, but it keeps at least 1 px while the
            // boss lives. For example, hp 1 of 300 gives 0 and is raised to 1, and hp 10 of 300
            // gives 2. maxHealth must not be 0.
            if ((barLen = 88 * Entity.boss.health / Entity.boss.maxHealth) == 0 && Entity.boss.health > 0) {
                barLen = 1;
            }
            int lowHealth = Entity.boss.health < Entity.boss.maxHealth / 3 ? 1 : 0;
            if (Entity.boss.health == Entity.boss.maxHealth) {
                bossHealthShown = Entity.boss.health;
                bossHealthFlash = 0;
            } else if (bossHealthShown != Entity.boss.health) {
                bossHealthFlash = 5;
                bossHealthShown = Entity.boss.health;
            }
            g.setClip(0, 0, 176, 178);
            g.setColor(0);
            g.drawLine(44, 2, 132, 2);
            g.drawLine(44, 6, 132, 6);
            g.drawLine(43, 3, 43, 5);
            g.drawLine(133, 3, 133, 5);
            g.setColor(12105912);
            g.drawLine(44, 3, 132, 3);
            g.setColor(8684676);
            g.drawLine(44, 4, 132, 4);
            g.setColor(7039851);
            g.drawLine(44, 5, 132, 5);
            if (barLen > 0) {
                if (bossHealthFlash != 0 && (bossHealthFlash-- & 1) != 0) {
                    g.setColor(16777215);
                    g.drawLine(44, 3, 44 + barLen, 3);
                    g.drawLine(44, 4, 44 + barLen, 4);
                    g.drawLine(44, 5, 44 + barLen, 5);
                } else if (lowHealth != 0) {
                    g.setColor(16724787);
                    g.drawLine(44, 3, 44 + barLen, 3);
                    g.setColor(14680064);
                    g.drawLine(44, 4, 44 + barLen, 4);
                    g.setColor(11928323);
                    g.drawLine(44, 5, 44 + barLen, 5);
                } else {
                    g.setColor(8452372);
                    g.drawLine(44, 3, 44 + barLen, 3);
                    g.setColor(7334672);
                    g.drawLine(44, 4, 44 + barLen, 4);
                    g.setColor(3257859);
                    g.drawLine(44, 5, 44 + barLen, 5);
                }
            }
        }
        if (scriptTick == 0 && hintShown) {
            g.setColor(0);
            g.setClip(0, 0, 176, 208);
            g.fillRect(0, 0, 176, 208);
        }
        if (hudState[3] > 0) {
            int textId = hudState[3] == 1 ? 36 : 35;
            g.setClip(0, 0, 176, 208);
            int bandH;
            // Above 40 the band shrinks as transitionStep rises, so 44 gives 12 px. Otherwise the band
            // is 16 px tall, centred on y 104.
            if (transitionStep > 40) {
                bandH = 56 - transitionStep;
            } else {
                bandH = 16;
            }
            int bandY = 104 - (bandH >> 1);
            g.setColor(4802365);
            g.fillRect(0, bandY, 176, bandH);
            g.setColor(14136637);
            g.drawLine(0, bandY - 1, 176, bandY - 1);
            g.drawLine(0, bandY + bandH, 176, bandY + bandH);
            g.setColor(0);
            g.drawLine(0, bandY - 2, 176, bandY - 2);
            g.drawLine(0, bandY + bandH + 1, 176, bandY + bandH + 1);
            if (transitionStep < 40) {
                int textX;
                if (transitionStep >= 0) {
                    textX = (50 - (transitionStep << 1)) * 88 / 50;
                } else {
                    textX = 88;
                }
                drawTextAt(g, textId, textX, 100, 17, 4097, 1);
            }
        }
        if (fadeLevel == 4 && hintShown) {
            int textId = -1;
            if (hudState[4] > 0) {
                textId = hudState[4];
            }
            if (targetSprite == null || targetSprite.attrs[9] != 2) {
                if (targetSprite != null && targetSprite.attrs[9] == 4) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 47);
                    g.fillRect(0, 110, 176, 98);
                    g.drawImage(frameImage, 5, 12, 0);
                    g.setColor(11571203);
                    g.drawLine(0, 10, 176, 10);
                    g.drawLine(0, 26, 176, 26);
                    drawWrappedText(g, textId, 0, 0, 100, 176, 90, 13, 3, 4096, 0);
                    arrowColor = 11635200;
                    if (isKeyHeld(4098, false)) {
                        if (!textAtEnd) {
                            textScroll += 5;
                        }
                    } else if (isKeyHeld(65, false) && textScroll > 0) {
                        textScroll -= 5;
                    }
                    drawMenuRow(g, -1, 31);
                    return;
                }
                if (targetSprite != null && targetSprite.attrs[9] == 5) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 100, 176, 108);
                    if (!dialogDone) {
                        drawWrappedText(g, 1086, 0, 0, 110, 176, 83, 3, 17, 0, 0);
                        textScroll++;
                    } else {
                        if (logoScrollY > 135) {
                            logoScrollY -= 2;
                        }
                        g.setClip(0, 110, 176, 83);
                        logoAnim.draw(g, 0, 23, logoScrollY, 0);
                    }
                    drawMenuRow(g, -1, 32);
                    return;
                }
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 40);
                g.fillRect(0, 168, 176, 40);
                g.setColor(-14973696);
                g.drawLine(0, 38, 176, 38);
                g.drawLine(0, 168, 176, 168);
                if (scriptTick > 10) {
                    drawTextAt(g, 34, 88, 15, 17, 0, 1);
                }
                drawWrappedText(g, textId, 0, 8, 168, 160, 40, 3, 3, 0, 1);
                return;
            }
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 50);
            g.fillRect(0, 158, 176, 50);
            if (scriptTick > 10) {
                drawTextAt(g, 34, 88, 178, 17, 0, 1);
            }
            if (textId != -1 && msgId != textId) {
                msgTick = 0;
                msgPos = 0;
            }
            if (textId == -1) {
                textId = msgId;
            } else {
                msgId = textId;
            }
            if (textId >= 0) {
                int textLen = 0;
                short[] offsets;
                if ((textId & 0x8400) != 0) {
                    offsets = altLevelOffsets;
                    textId &= 0x3ff;
                } else {
                    offsets = stringOffsets;
                }
                if (offsets != null) {
                    textLen = offsets[textId + 1] - offsets[textId];
                }
                // Reveal the message one character at a time
                if (msgPos <= textLen && gameState != 18 && ++msgTick % 1 == 0) {
                    msgPos++;
                    if (msgPos == 0) {
                        msgId = -1;
                    }
                }
                int shownChars = msgPos;
                if (msgPos < 0) {
                    shownChars = 400;
                }
                if (msgId != -1) {
                    drawText(g, msgId, 0, shownChars, 6, 54, 20, 0, 3);
                    drawText(g, msgId, 0, shownChars, 5, 53, 20, 0, 0);
                    return;
                }
            }
        } else if (hudState[1] > 0) {
            g.setClip(0, 178, 176, 30);
            g.drawImage(backdrop, 0, 178, 20);
            hudState[1] = 0;
        }
    }

    private static void drawMenuRow(Graphics g, int rightText, int leftText) {
        int y = 196;
        if (pendingAction >= 0) {
            y = 132;
        }
        g.setClip(0, y, 176, 208 - y);
        drawTextAt(g, leftText, 5, y, 20, 0, 0);
        drawTextAt(g, rightText, 171, y, 24, 0, 0);
    }

    private static int textWidth(int textId, int fontFlags) {
        if (textId == -1) {
            return 0;
        }
        byte[] data = null;
        short[] offsets = null;
        int start = 0;
        int end = 400;
        if (textId == -2) {
            data = commandBuffer;
        } else if ((textId & 33792) != 0) {
            data = altLevelData;
            offsets = altLevelOffsets;
            textId &= 1023;
        } else {
            data = stringData;
            offsets = stringOffsets;
        }
        if (offsets != null) {
            start = offsets[textId];
            end = 400 + offsets[textId];
        }
        int i = 0;
        int width = 0;
        while (start + i < end && data[start + i] != -1) {
            width += charWidth(data[start + i], fontFlags);
            i++;
        }
        return width;
    }

    /**
     * Lays text out inside the clip. It breaks at the last code 63 or where a line reaches
     * maxWidth; -2 forces a break, 39 toggles colorToggle and -1 ends the text. textScroll scrolls the
     * text upward. Afterwards textAtEnd tells whether the last line ended above the clip
     * bottom, and dialogDone whether it ended above the clip top. Id -1 sets both.
     */
    private static void drawWrappedText(Graphics graphics, int textId, int baseY, int clipX, int clipY, int maxWidth, int clipH, int lineSpacing, int flags, int fontFlags, int colorToggle) {
        if (textId == -1) {
            textAtEnd = true;
            dialogDone = true;
            return;
        }
        int index = textId;
        byte[] text;
        short[] offsets;
        // texts flagged 0x8400 come from the second text bank
        if ((textId & 0x8400) != 0) {
            text = altLevelData;
            offsets = altLevelOffsets;
            index = textId & 0x3ff;
            if (gameState == 8) {
                text = altTextData;
                offsets = altTextOffsets;
            }
        } else {
            text = stringData;
            offsets = stringOffsets;
        }
        short start = offsets[index];
        int end = offsets[index + 1] - 1;
        int length = end - start;
        graphics.setClip(clipX, clipY, maxWidth, clipH);
        int top = clipY - textScroll;
        int areaHeight = clipH + textScroll;
        int lineStart = 0;
        int lineWidth = 0;
        int breakPos = 0;
        int line = 0;
        int offsetX = 0;
        int offsetY = 0;
        int lineHeight = (fontFlags & 1) != 0 ? 10 : 7;
        if ((flags & 1) != 0) {
            offsetX = maxWidth >> 1;
        } else if ((flags & 8) != 0) {
            offsetX = maxWidth;
        }
        if ((flags & 2) != 0) {
            // count the wrapped lines to center the block vertically
            int lines = 0;
            for (int i = 0; i <= length; i++) {
                byte ch = text[start + i];
                if (ch == 63) {
                    breakPos = i;
                }
                if (ch == -2) {
                    lines++;
                    lineWidth = 0;
                    breakPos = i;
                } else if (ch != 39) {
                    lineWidth += charWidth(ch, fontFlags);
                }
                if (lineWidth >= maxWidth) {
                    lines++;
                    lineWidth = 0;
                    // The loop increment resumes right after the last break point, as in the
                    // drawing loop, so an overflowing word moves to the next line.
                    i = breakPos;
                }
            }
            offsetY = (areaHeight - (lineHeight * (lines + 1) + lines * lineSpacing)) >> 1;
            if ((fontFlags & 1) == 0) {
                offsetY -= 3;
            }
            lineWidth = 0;
            breakPos = 0;
        }
        int lineY = 0;
        for (int i = 0; i <= length; i++) {
            byte ch = text[start + i];
            int newLine = 0;
            if (ch == 63) {
                breakPos = i;
            }
            if (ch == -2) {
                newLine = 1;
                breakPos = i;
            } else if (ch == 39) {
                colorToggle = colorToggle == 0 ? 1 : 0;
                lineStart++;
            } else {
                lineWidth += charWidth(ch, fontFlags);
            }
            if (lineWidth >= maxWidth) {
                newLine = 1;
            }
            if (newLine != 1 && ch == -1) {
                newLine = 1;
                breakPos = i + 1;
            }
            if (newLine != 0) {
                if (breakPos < lineStart) {
                    breakPos = i;
                }
                if ((lineY = baseY + top + offsetY + line * (lineHeight + lineSpacing)) > clipY + clipH) {
                    textAtEnd = false;
                    dialogDone = false;
                    return;
                }
                if (lineY + lineHeight >= clipY) {
                    drawText(graphics, textId, lineStart, breakPos, clipX + offsetX, lineY, flags, fontFlags, colorToggle);
                }
                lineStart = breakPos + 1;
                i = breakPos;
                lineWidth = 0;
                line++;
            }
        }
        textAtEnd = lineY + lineHeight < clipY + clipH;
        dialogDone = lineY + lineHeight < clipY;
    }

    private static int charWidth(byte b, int fontFlags) {
        int spacing = 1;
        SpriteSheet spriteSheet;
        if ((fontFlags & 0x1000) != 0) {
            spriteSheet = fonts[1];
            spacing = 0;
        } else {
            spriteSheet = fonts[0];
        }
        int frame;
        if ((frame = decodeChar(b, fontFlags)) >= 0 && frame < 127 && frame != 63) {
            return spriteSheet.getFrameWidth(frame) + spacing;
        }
        return 4;
    }

    private static int decodeChar(byte b, int fontFlags) {
        // the upper bits select an accent mark drawn over the character
        if ((b & 0xc0) != 0) {
            // The accent selector stays in accentIndex for drawText to read right after this call. For
            // example, byte 0x45 gives accent 2 and glyph 5.
            accentIndex = (b & 0xe0) >> 5;
            if ((b & 0xff) != 248 && (b & 0xff) != 228) {
                b &= 0x1f;
            } else {
                b &= 0x3f;
            }
        } else {
            accentIndex = 0;
        }
        if (b < 36 && (fontFlags & 1) != 0) {
            return b + 68;
        }
        return b;
    }

    private static void writeNumber(int value) {
        int pos = 12;
        for (; value >= 10; value /= 10) {
            pos--;
            argBuffer[pos] = (byte) (value % 10 + 26);
        }
        pos--;
        argBuffer[pos] = (byte) (value + 26);
        System.arraycopy(argBuffer, pos, commandBuffer, bufferLength, 12 - pos);
        bufferLength += 12 - pos;
        commandBuffer[bufferLength] = -1;
    }

    private static void copyText(int textId) {
        int length;
        if ((textId & 0x8400) != 0) {
            int index = textId & 0x3ff;
            length = altLevelOffsets[index + 1] - altLevelOffsets[index];
            System.arraycopy(altLevelData, altLevelOffsets[index], commandBuffer, bufferLength, length);
        } else {
            length = stringOffsets[textId + 1] - stringOffsets[textId];
            System.arraycopy(stringData, stringOffsets[textId], commandBuffer, bufferLength, length);
        }
        bufferLength += length - 1;
    }

    private static int drawTextAt(Graphics graphics, int textId, int x, int y, int align, int fontFlags, int palette) {
        return drawText(graphics, textId, 0, 400, x, y, align, fontFlags, palette);
    }

    private static int drawText(Graphics graphics, int textId, int from, int to, int x, int y, int align, int fontFlags, int palette) {
        if (textId == -1) {
            return x;
        }
        short[] offsets = null;
        byte[] text;
        if (textId == -2) {
            text = commandBuffer;
            to = 400;
        } else if ((textId & 0x8400) != 0) {
            text = altLevelData;
            offsets = altLevelOffsets;
            textId &= 0x3ff;
            if (gameState == 8) {
                text = altTextData;
                offsets = altTextOffsets;
            }
        } else {
            text = stringData;
            offsets = stringOffsets;
        }
        if (offsets != null) {
            from += offsets[textId];
            to += offsets[textId];
        }
        if (text == null) {
            return x;
        }
        int spacing = 1;
        SpriteSheet spriteSheet;
        if ((fontFlags & 0x1000) != 0) {
            spriteSheet = fonts[1];
            spacing = 0;
        } else {
            spriteSheet = fonts[0];
        }
        int accentX;
        int accentY;
        int accentExtra;
        int accentBase;
        if ((fontFlags & 1) != 0) {
            if ((fontFlags & 0x1000) != 0) {
                accentX = 1;
                accentY = -3;
                accentExtra = 1;
            } else {
                accentX = 1;
                accentY = 0;
                accentExtra = 1;
            }
            accentBase = 110;
        } else {
            if ((fontFlags & 0x1000) != 0) {
                accentX = 1;
                accentY = -3;
                accentExtra = 3;
            } else {
                accentX = 0;
                accentY = 2;
                accentExtra = 1;
            }
            accentBase = 104;
        }
        int penX = x;
        if ((align & 9) != 0) {
            int width = 0;
            for (int i = from; i < to && text[i] != -1; i++) {
                width += charWidth(text[i], fontFlags);
            }
            if ((align & 1) != 0) {
                penX -= width + 1 >> 1;
            } else {
                penX -= width;
            }
        }
        spriteSheet.selectPalette(palette);
        for (int i = from; i < to && text[i] != -1; i++) {
            int frame;
            if ((frame = decodeChar(text[i], fontFlags)) >= 0 && frame < spriteSheet.frameCount && frame != 63) {
                if (accentIndex == 7) {
                    if (frame != 2 && frame != 70) {
                        int shift;
                        if ((fontFlags & 0x1000) != 0) {
                            shift = 0;
                        } else {
                            shift = 4;
                        }
                        accentIndex = 0;
                        spriteSheet.draw(graphics, frame, penX, y + shift, 3);
                        penX += spriteSheet.getFrameWidth(frame) + spacing;
                    } else {
                        int lineHeight = (fontFlags & 1) != 0 ? 10 : 7;
                        spriteSheet.draw(graphics, frame, penX, y, 0);
                        spriteSheet.draw(graphics, accentBase + 3, penX + accentX, y + accentY + lineHeight + accentExtra, 0);
                        penX += spriteSheet.getFrameWidth(frame) + spacing;
                    }
                } else {
                    spriteSheet.draw(graphics, frame, penX, y, 0);
                    if (accentIndex > 0) {
                        accentIndex -= 2;
                        spriteSheet.draw(graphics, accentBase + accentIndex, penX + accentX, y + accentY, 0);
                    }
                    penX += spriteSheet.getFrameWidth(frame) + spacing;
                }
            } else {
                penX += 4;
            }
        }
        return penX + spacing;
    }

    public static void drawBar(Graphics graphics, int x, int y, int length, int fill, int color, int vertical) {
        graphics.setClip(0, 0, 176, 178);
        graphics.setColor(color);
        if (vertical == 0) {
            graphics.fillRect(x, y, fill, 4);
        } else {
            graphics.fillRect(x, y + length - fill, 4, fill);
        }
        graphics.setColor(-7829368);
        if (vertical == 0) {
            graphics.drawRect(x, y, length, 4);
            return;
        }
        graphics.drawRect(x, y, 4, length);
    }

    /**
     * The first call only scatters flakeCount flakes and draws nothing; snowReady marks that setup.
     * The flake arrays need at least flakeCount entries.
     */
    private static void drawSnow(Graphics graphics) {
        Random random = new Random();
        if (!snowReady) {
            for (int i = 0; i < flakeCount; i++) {
                flakeX[i] = i * 8;
                flakeY[i] = random.nextInt() % 100 * 178 / 100 + cameraY;
                flakeType[i] = 15 + random.nextInt() % 6;
                flakeState[i] = Math.abs(3 + random.nextInt() % 5);
                flakeFlags[i] = (byte) (random.nextInt() % 6);
            }
            snowReady = true;
            return;
        }
        graphics.setColor(167, 167, 167);
        if (snowFalling && entityCount <= 1) {
            entityCount = 20 + random.nextInt() % 80;
            Math.abs(random.nextInt() % 5);
        }
        for (int i = 0; i < flakeCount; i++) {
            if (snowFalling) {
                if (flakeFlags[i] == 0) {
                    flakeY[i] += 5;
                    flakeX[i] -= 3;
                } else {
                    flakeY[i] += 7;
                    flakeX[i] -= 5;
                }
                // wrap the flakes around the visible area
                flakeY[i] = (flakeY[i] - cameraY + 178) % 178 + cameraY;
                flakeX[i] = (flakeX[i] - cameraX + 176) % 176 + cameraX;
                int roll;
                if ((roll = random.nextInt() % 10) > 8) {
                    flakeState[i]++;
                }
                if (roll < 2) {
                    flakeState[i]--;
                }
                if (flakeState[i] < 0) {
                    flakeState[i] = 0;
                }
                // Values above 5 drop back to 4, so flakeState stays between 0 and 5.
                if (flakeState[i] > 5) {
                    flakeState[i] = 4;
                }
            }
            if (flakeFlags[i] == 0) {
                graphics.drawLine(flakeX[i] - cameraX, flakeY[i] - cameraY, flakeX[i] - cameraX - 2, flakeY[i] - cameraY + 4);
            } else {
                graphics.drawLine(flakeX[i] - cameraX, flakeY[i] - cameraY, flakeX[i] - cameraX - 6, flakeY[i] - cameraY + 11);
            }
        }
    }

    private static int randomInRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int swap = min;
            min = max;
            max = swap;
        }
        int nextInt;
        if ((nextInt = random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return nextInt % (max - min + 1) + min;
    }

    private static void drawLightning(Graphics graphics, int x, int y, int angle, int bottom) {
        int length = 0;
        // In state 18 the previous zigzag in boltPoints is redrawn, so the shape holds still.
        if (18 != gameState) {
            int side = randomInRange(0, 1) == 0 ? 1 : -1;
            for (int i = 0; i < 40; i++) {
                int offset = randomInRange(1, 8) * side;
                int step = randomInRange(4, 16);
                side = -side;
                boltPoints[0][i] = offset;
                boltPoints[1][i] = length + step;
                length += step;
            }
        }
        int prevX = 0;
        int prevY = 0;
        for (int i = 0; i < 40; i++) {
            int rotatedX = boltPoints[1][i] * sin(angle) - boltPoints[0][i] * cos(angle);
            int rotatedY = boltPoints[1][i] * cos(angle) + boltPoints[0][i] * sin(angle);
            int pointX = rotatedX >> 8;
            int pointY = rotatedY >> 8;
            if (y + pointY >= bottom) {
                return;
            }
            graphics.setColor(14014677);
            graphics.drawLine(x + prevX, y + prevY, x + pointX, y + pointY);
            graphics.setColor(14014677);
            graphics.drawLine(x + prevX, y + prevY + 1, x + pointX, y + pointY + 1);
            prevX = pointX;
            prevY = pointY;
        }
    }

    private static void drawLevelSelect(Graphics graphics) {
        drawMenuFrame(graphics, -1);
        arrowColor = 11184810;
        drawTriangle(graphics, 45 + animTick % 4, 36, 2);
        drawTriangle(graphics, 131 - animTick % 4, 36, 3);
        drawTextAt(graphics, 1056 + levelPage, 88, 32, 17, 4096, 0);
        drawStripes(graphics, 44, 6);
        for (int i = 0; i < 11; i++) {
            bufferLength = 0;
            writeNumber(i + 1);
            drawTextAt(graphics, -2, 22, 35 + 11 * (i + 1), 20, 0, 0);
            bufferLength = 0;
            writeNumber(bestScores[levelPage * 11 + i] & 0xffff);
            drawTextAt(graphics, -2, 78, 35 + 11 * (i + 1), 24, 0, 0);
            byte stars = levelStars[levelPage * 11 + i];
            graphics.setClip(0, 0, 176, 208);
            for (int k = stars + 1; k > 0; k--) {
                starSprite.draw(graphics, 0, 160 - k * 12, 35 + 11 * (i + 1) + 1, 0);
            }
        }
        bufferLength = 0;
        copyText(1075);
        commandBuffer[bufferLength++] = 63;
        copyText(getRankTextId(levelPage));
        drawTextAt(graphics, -2, 88, 170, 17, 0, 0);
        drawMenuRow(graphics, 3, -1);
    }

    private static void drawLevelResults(Graphics graphics) {
        drawMenuFrame(graphics, -1);
        if (pendingAction != -1) {
            frameTick--;
            return;
        }
        bufferLength = 0;
        writeNumber(currentLevel + 1);
        copyText(1024 + currentLevel);
        drawTextAt(graphics, -2, 88, 40, 17, 4096, 0);
        drawTextAt(graphics, 1067, 88, 60, 17, 4096, 1);
        drawTextAt(graphics, 1069, 30, 82, 20, 0, 0);
        drawTextAt(graphics, 1070, 30, 95, 20, 0, 0);
        drawTextAt(graphics, 1071, 30, 108, 20, 0, 0);
        drawTextAt(graphics, 1072, 30, 130, 20, 0, 0);
        drawTextAt(graphics, 1073, 30, 143, 20, 0, 0);
        if (frameTick > 5) {
            bufferLength = 0;
            writeNumber(hitCount);
            drawTextAt(graphics, -2, 135, 82, 24, 0, 0);
        }
        if (frameTick > 10) {
            bufferLength = 0;
            writeNumber(comboScore);
            drawTextAt(graphics, -2, 135, 95, 24, 0, 0);
        }
        if (frameTick > 15) {
            bufferLength = 0;
            writeNumber(levelScore);
            drawTextAt(graphics, -2, 135, 108, 24, 0, 0);
        }
        if (frameTick > 20) {
            bufferLength = 0;
            writeNumber(totalScore);
            drawTextAt(graphics, -2, 135, 130, 24, 0, 0);
        }
        graphics.setClip(0, 0, 176, 208);
        if (frameTick > 25) {
            for (int i = starRating + 1; i > 0; i--) {
                starSprite.draw(graphics, 0, 137 - i * 12, 143, 0);
            }
        }
        drawStripes(graphics, 125, 6);
        if (frameTick > 30) {
            if (blinkFlag && (frameTick & 1) == 1) {
                drawTextAt(graphics, 1074, 88, 156, 17, 0, 2);
            }
            bufferLength = 0;
            copyText(1075);
            commandBuffer[bufferLength++] = 63;
            copyText(getRankTextId(difficulty));
            drawTextAt(graphics, -2, 88, 170, 17, 0, 0);
        }
        int nextOption = 3;
        if (currentLevel == stageCount - 1) {
            nextOption = -1;
        }
        if (frameTick > 30) {
            drawMenuRow(graphics, nextOption, 31);
            return;
        }
        drawMenuRow(graphics, nextOption, -1);
    }

    private static void drawStripes(Graphics graphics, int y, int x) {
        int penX = x;
        graphics.setClip(0, 0, 176, 208);
        for (int i = 0; i < colorPalette.length; i++) {
            graphics.setColor(colorPalette[i]);
            graphics.drawLine(penX, y, penX + paletteSizes[i] - 1, y);
            penX += paletteSizes[i];
        }
        for (int i = colorPalette.length - 1; i >= 0; i--) {
            graphics.setColor(colorPalette[i]);
            graphics.drawLine(penX, y, penX + paletteSizes[i] - 1, y);
            penX += paletteSizes[i];
        }
    }

    private static InputStream openResource(String path) {
        return path.getClass().getResourceAsStream(path);
    }

    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor) {
        int fromRed = fromColor >> 16;
        int fromGreen = fromColor >> 8 & 0xff;
        int fromBlue = fromColor & 0xff;
        int toRed = toColor >> 16;
        int toGreen = toColor >> 8 & 0xff;
        int toBlue = toColor & 0xff;
        if (y + height > 208) {
            height = 208 - y;
        }
        if (x + width > 176) {
            width = 176 - x;
        }
        int deltaRed = toRed - fromRed;
        int deltaGreen = toGreen - fromGreen;
        int deltaBlue = toBlue - fromBlue;
        int red = fromRed;
        int green = fromGreen;
        int blue = fromBlue;
        // the gradient runs to the middle of the screen and mirrors back below it
        for (int row = y; row < y + height; row++) {
            int t;
            if (row < 104) {
                t = row;
            } else if (row == 104) {
                red = toRed;
                green = toGreen;
                blue = toBlue;
                t = 0;
            } else {
                t = 104 - row;
            }
            graphics.setColor(red + deltaRed * t / 104, green + deltaGreen * t / 104, blue + deltaBlue * t / 104);
            graphics.drawLine(x, row, x + width, row);
        }
    }

    private static int computeOutCode(int x, int y, int minX, int minY, int maxX, int maxY) {
        int code = 0;
        if (y > maxY) {
            code = 1;
        }
        if (y < minY) {
            code |= 2;
        }
        if (x > maxX) {
            code |= 4;
        }
        if (x < minX) {
            code |= 8;
        }
        return code;
    }

    // Cohen-Sutherland clipping; stores the clipped start point in out when given
    public static boolean clipLine(int x1, int y1, int x2, int y2, int minX, int minY, int maxX, int maxY, int[] out) {
        int clipX = 0;
        int clipY = 0;
        int code1 = computeOutCode(x1, y1, minX, minY, maxX, maxY);
        int code2 = computeOutCode(x2, y2, minX, minY, maxX, maxY);
        while (true) {
            if ((code1 | code2) == 0) {
                if (out != null) {
                    out[0] = x1;
                    out[1] = y1;
                }
                return true;
            }
            if ((code1 & code2) != 0) {
                return false;
            }
            int code = code1 != 0 ? code1 : code2;
            if ((code & 1) != 0) {
                clipX = x1 + (x2 - x1) * (maxY - y1) / (y2 - y1);
                clipY = maxY;
            } else if ((code & 2) != 0) {
                clipX = x1 + (x2 - x1) * (minY - y1) / (y2 - y1);
                clipY = minY;
            } else if ((code & 4) != 0) {
                clipY = y1 + (y2 - y1) * (maxX - x1) / (x2 - x1);
                clipX = maxX;
            } else if ((code & 8) != 0) {
                clipY = y1 + (y2 - y1) * (minX - x1) / (x2 - x1);
                clipX = minX;
            }
            if (code == code1) {
                x1 = clipX;
                y1 = clipY;
                code1 = computeOutCode(x1, y1, minX, minY, maxX, maxY);
                continue;
            }
            x2 = clipX;
            y2 = clipY;
            code2 = computeOutCode(x2, y2, minX, minY, maxX, maxY);
        }
    }

    // Steps along the line in 12-bit fixed point until a tile is above the threshold
    // (or, with flag 0x80, equal to it); out receives the hit point or the end point.
    public static boolean castRay(int x1, int y1, int x2, int y2, int threshold, int flags, int[] out) {
        int exact = (flags & 0x80) != 0 ? 1 : 0;
        int mask = flags & ~0x80;
        // deltaX and deltaY keep this ray's delta after the call.
        deltaX = x2 - x1;
        deltaY = y2 - y1;
        // Two probes per tile on the longer axis plus one, so steps is at least 1 and the
        // divisions never divide by zero. For example, deltaX=40, deltaY=10 and tileShift=4 give steps 5,
        // and stepX is (40<<12)/5, which is 8 pixels.
        int steps = Math.max(Math.abs(deltaX) >> tileShift, Math.abs(deltaY) >> tileShift) << 1;
        steps++;
        int startX;
        out[0] = startX = x1 << 12;
        int startY;
        out[1] = startY = y1 << 12;
        int stepX = (deltaX << 12) / steps;
        int stepY = (deltaY << 12) / steps;
        int posX = startX + stepX;
        int posY = startY + stepY;
        out[0] += stepX;
        out[1] += stepY;
        byte tile;
        if ((tile = getTileValue(posX >> 12, posY >> 12, true, 15)) > threshold && exact == 0 || exact != 0 && tile == threshold) {
            out[0] >>= 12;
            out[1] >>= 12;
            return true;
        }
        for (int i = 0; i < steps - 1; i++) {
            posX += stepX;
            posY += stepY;
            out[0] += stepX;
            out[1] += stepY;
            byte nextTile;
            if ((nextTile = getTileValue(posX >> 12, posY >> 12, true, mask)) > threshold && exact == 0 || exact != 0 && nextTile == threshold) {
                out[0] >>= 12;
                out[1] >>= 12;
                return true;
            }
        }
        out[0] = x2;
        out[1] = y2;
        return false;
    }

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

    public static byte getDirectionCode(int radius, int dx, int dy) {
        byte direction = 0;
        if (dx == 0) {
            if (dy > 0) {
                direction = ((byte) (radius >> 1));
            } else {
                direction = 0;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                direction = ((byte) (radius >> 2));
            } else {
                direction = ((byte) ((radius >> 1) + (radius >> 2)));
            }
        } else {
            int scale = radius == 16 ? 8 : radius;
            int k = (Math.abs(dy) << scale) / Math.abs(dx);
            if (radius == 8) {
                if (k < 106) {
                    if (dx > 0) {
                        direction = 2;
                    } else {
                        direction = 6;
                    }
                } else if (k < 618) {
                    if (dx > 0) {
                        if (dy > 0) {
                            direction = 3;
                        } else {
                            direction = 1;
                        }
                    } else if (dy < 0) {
                        direction = 7;
                    } else {
                        direction = 5;
                    }
                } else if (dy > 0) {
                    direction = 4;
                } else {
                    direction = 0;
                }
            } else if (radius == 16) {
                if (k < 51) {
                    if (dx > 0) {
                        direction = 4;
                    } else {
                        direction = 12;
                    }
                } else if (k < 171) {
                    if (dx > 0) {
                        if (dy > 0) {
                            direction = 5;
                        } else {
                            direction = 3;
                        }
                    } else if (dy > 0) {
                        direction = 11;
                    } else {
                        direction = 13;
                    }
                } else if (k < 383) {
                    if (dx > 0) {
                        if (dy > 0) {
                            direction = 6;
                        } else {
                            direction = 2;
                        }
                    } else if (dy > 0) {
                        direction = 10;
                    } else {
                        direction = 14;
                    }
                } else if (k < 1287) {
                    if (dx > 0) {
                        if (dy > 0) {
                            direction = 7;
                        } else {
                            direction = 1;
                        }
                    } else if (dy > 0) {
                        direction = 9;
                    } else {
                        direction = 15;
                    }
                } else if (dy > 0) {
                    direction = 8;
                } else {
                    direction = 0;
                }
            }
        }
        return direction;
    }

    public static int combinedMagnitude(int dx, int dy) {
        int a = Math.abs(dx);
        int b = Math.abs(dy);
        int minAB = Math.min(a, b);
        return a + b - (minAB >> 1) - (minAB >> 2) + (minAB >> 3);
    }

    // len selects the value type: 0 byte, 1 short, 2 int, 3 unsigned byte, otherwise unsigned short
    private static int readValue(DataInputStream dis, int type) throws Exception {
        if (type == 0) {
            return dis.readByte();
        }
        if (type == 1) {
            return dis.readShort();
        }
        if (type == 2) {
            return dis.readInt();
        }
        if (type == 3) {
            return dis.readUnsignedByte();
        }
        return dis.readUnsignedShort();
    }

    private static byte[] readByteArray(DataInputStream dis, int type) throws Exception {
        return readBytes(dis, readValue(dis, type));
    }

    private static byte[] readBytes(DataInputStream dis, int n) throws Exception {
        byte[] data = new byte[n];
        dis.readFully(data);
        return data;
    }

    private static void loadFonts() {
        try {
            if (fonts != null) {
                fonts[0].release();
                fonts[1].release();
                System.gc();
            } else {
                fonts = new SpriteSheet[2];
                fonts[0] = new SpriteSheet();
                fonts[1] = new SpriteSheet();
            }
            DataInputStream dis = new DataInputStream(openResource("/f"));
            fonts[0].load(dis);
            fonts[1].load(dis);
            dis.close();
            fonts[0].cacheFrame(0, 150);
            fonts[1].cacheFrame(0, 150);
        } catch (Exception e) {
        }
    }

    /**
     * Bit 0x4 loads hudAnim and bit 0x8 loads starSprite. frameImage is created again on every call
     * unless all three already exist. An exception stops the remaining loads without notice.
     */
    private static void loadUiAssets(int mask) {
        if ((frameImage != null) && (starSprite != null) && (hudAnim != null)) {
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
                hudAnim.frameData = null;
                dis.close();
            }
            if ((starSprite == null) && ((mask & 0x8) != 0)) {
                dis = new DataInputStream(openResource("/star.gli"));
                starSprite = new SpriteSheet();
                starSprite.load(dis);
                starSprite.cacheFrame(0, 0);
                starSprite.frameData = null;
                dis.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Bits match loadUiAssets: 0x2 frees frameImage, 0x4 hudAnim and 0x8 starSprite.
     */
    private static void unloadUiAssets(int mask) {
        if ((frameImage != null) && ((mask & 0x2) != 0)) {
            frameImage = null;
        }
        if ((hudAnim != null) && ((mask & 0x4) != 0)) {
            hudAnim.release();
            hudAnim = null;
        }
        if ((starSprite != null) && ((mask & 0x8) != 0)) {
            starSprite.release();
            starSprite = null;
        }
        System.gc();
    }

    /**
     * Writes the MIDlet-Version digits into altLevelData, starting at altLevelOffsets[41]. It
     * scans up to the -1 terminator for the first 23, 49, 23 sequence and sets the bytes at i, i+2
     * and i+4 to 26 plus a digit. The version needs digits at character positions 0, 2 and 4, so
     * "1.2.3" writes 27, 28 and 29.
     */
    private static void patchVersionString() {
        String version;
        if ((version = GloftAMAR.instance.getAppProperty("MIDlet-Version")) != null) {
            int i = altLevelOffsets[41];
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

    private static void drawMenuFrame(Graphics g, int titleTextId) {
        g.setClip(0, 0, 176, 208);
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
        if (titleTextId != -1) {
            int w = textWidth(titleTextId, 4097);
            g.setColor(3680768);
            g.fillRect(w + 20, 28, 176 - (20 + w), 17);
            g.setColor(15316224);
            g.fillRect(0, 28, 20 + w, 17);
            for (int i = 0; i < 17; i++) {
                g.drawLine(20 + w, 28 + i, 20 + w + i, 28 + i);
            }
            g.drawLine(20 + w, 44, 176, 44);
            drawTextAt(g, titleTextId, 10, 32, 20, 4097, 0);
        }
    }

    private static void drawBandBackground(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 64, 176, 80);
        g.setColor(11636740);
        g.drawLine(0, 64, 176, 64);
        g.drawLine(0, 143, 176, 143);
    }

    private static boolean handlePendingKey(int questionTextId) {
        if (keyState >= 0) {
            pendingAction = -1;
            if (keyState == 0) {
                keyState = -1;
                return true;
            }
            keyState = -1;
        } else {
            pendingAction = questionTextId;
        }
        return false;
    }

    // Loads a stage one step per call; loadProgress tracks the progress and reaches 100 when done
    private static void loadNextStage(int stageIndex) {
        arrowImage = null;
        try {
            System.gc();
            if (loadProgress < 1) {
                backdrop = null;
                hudGraphics = null;
                System.gc();
                loadProgress = 1;
            } else if (loadProgress < 8) {
                loadProgress += 1;
            } else if (loadProgress < 10) {
                resourceStream = openResource("/m");
                dataStream = new DataInputStream(resourceStream);
                for (; ; ) {
                    int id = readValue(dataStream, 0) & 0xFF;
                    int sz = readValue(dataStream, 1) & 0xFFFF;
                    if (id == stageIds[stageIndex]) {
                        break;
                    }
                    dataStream.skipBytes(sz);
                }
                loadProgress = 10;
            } else if (loadProgress < 12) {
                // These two ints are bit masks. imageLoadMask selects which icon entries
                // loadIconEntry keeps, and kindLoadMask selects which entity kinds loadEntityKind
                // keeps.
                imageLoadMask = readValue(dataStream, 2);
                kindLoadMask = readValue(dataStream, 2);
                mapWidth = readValue(dataStream, 1);
                mapHeight = readValue(dataStream, 1);
                int tileSizeValue = readValue(dataStream, 1);
                readValue(dataStream, 1);
                tileSize = tileSizeValue;
                tileShift = 0;
                for (int st = 1; st != tileSize; st <<= 1) {
                    tileShift += 1;
                }
                levelBytes = (new byte[2][]);
                loadProgress = 12;
            } else if (loadProgress < 19) {
                int cellCount = mapWidth * mapHeight;
                if (loadProgress == 14) {
                    levelBytes[0] = readBytes(dataStream, cellCount);
                } else if (loadProgress == 16) {
                    levelBytes[1] = readBytes(dataStream, cellCount);
                } else if (loadProgress == 17) {
                    attributeData = readBytes(dataStream, (cellCount >> 1) + cellCount % 2);
                }
                if (loadProgress == 18) {
                    readValue(dataStream, 0);
                    collisionMap = readBytes(dataStream, cellCount);
                    worldWidth = mapWidth << tileShift;
                    worldHeight = mapHeight << tileShift;
                }
                loadProgress += 1;
            } else if (loadProgress < 21) {
                for (int i = 0; i < 2; i++) {
                    imageFlags[i] = readValue(dataStream, 0);
                    imagePaths[i] = "/" + dataStream.readUTF() + ".gli";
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
                loadProgress = 21;
            } else if (loadProgress < 28) {
                if (loadProgress % 2 == 0) {
                    int imgIdx = (loadProgress - 21) / 2;
                    if ((imgIdx >= 0) && (imgIdx < 2)) {
                        int[] buf = new int[tileSize * tileSize];
                        DataInputStream dis = new DataInputStream(openResource(imagePaths[imgIdx]));
                        SpriteSheet s = new SpriteSheet();
                        s.load(dis);
                        s.selectPalette(imageFlags[imgIdx]);
                        dis.close();
                        frameImages[imgIdx] = new Image[imageOffsets[imgIdx].length];
                        for (int j = 0; j < imageOffsets[imgIdx].length; j++) {
                            s.blitTo(buf, imageOffsets[imgIdx][j] & 0xFF, 0, 0, tileSize);
                            frameImages[imgIdx][j] = Image.createRGBImage(buf, tileSize, tileSize, true);
                        }
                        s.release();
                        System.gc();
                        imageOffsets[imgIdx] = null;
                        System.gc();
                    }
                }
                loadProgress += 1;
            } else if (loadProgress < 30) {
                bufferWidth = (176 + tileSize - 1) / tileSize * tileSize + tileSize;
                bufferHeight = (178 + tileSize - 1) / tileSize * tileSize + tileSize;
                System.gc();
                maxViewX = (short) ((mapWidth << tileShift) - 176);
                maxOffset = (short) ((mapHeight << tileShift) - 178);
                loadProgress = 30;
            } else if (loadProgress < 35) {
                resourceStream = openResource("/i");
                dataStream = new DataInputStream(resourceStream);
                SpriteSheet.resetSet(0, true);
                loadProgress = 35;
            } else if (loadProgress < 36) {
                int iconCount = readValue(dataStream, 1);
                if (iconImages == null) {
                    iconImages = new Image[iconCount];
                }
                if (effectAnims == null) {
                    effectAnims = new SpriteSheet[iconCount];
                }
                loadProgress = 36;
            } else if (loadProgress < 60) {
                loadCounter += 1;
                loadProgress = 36 + 24 * loadCounter / iconImages.length;
                loadProgress = loadProgress > 59 ? 59 : loadProgress;
                if (!loadIconEntry(imageLoadMask, dataStream)) {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                    dataStream = null;
                    resourceStream = null;
                    System.gc();
                    loadCounter = 0;
                    loadProgress = 60;
                    backdrop = Image.createImage(176, 30);
                    hudGraphics = backdrop.getGraphics();
                }
            } else if (loadProgress < 61) {
                SpriteSheet.initSet(0, 140);
                resourceStream = openResource("/b");
                dataStream = new DataInputStream(resourceStream);
                int n = readValue(dataStream, 1);
                if (Entity.moduleRects == null) {
                    Entity.pictureSlot = new byte[n];
                    Entity.moduleRects = new byte[n][];
                    Entity.frameParts = new byte[n][];
                    Entity.animFrames = new short[n][];
                    Entity.spriteFrames = new short[n][];
                    Entity.animIndex = new short[n][];
                    Entity.frameBoxes = new byte[n][];
                    Entity.frameBoxIndex = new byte[n][];
                }
                loadCounter = 0;
                loadProgress = 61;
            } else if (loadProgress < 93) {
                loadCounter += 1;
                if (!loadEntityKind(kindLoadMask, dataStream)) {
                    loadCounter = 0;
                    loadProgress = 93;
                }
            } else if (loadProgress < 94) {
                int nObjs = readValue(dataStream, 1);
                for (int i = 0; i < nObjs; i++) {
                    System.gc();
                    int s = readValue(dataStream, 3);
                    Entity e = readEntity(-1, dataStream, s);
                    int kind = e.kind;
                    if (stageIds[stageIndex] >= 100) {
                        if ((e.flags & 0x4000) != 0) {
                            if (kind == 25) {
                                buttonSprite = e;
                            } else if (kind == 56) {
                                backSprite = e;
                            }
                        }
                    } else if ((e.flags & 0x2000) != 0) {
                        if (kind == 68) {
                            companionCursor = e;
                        } else if (kind == 25) {
                            buttonSprite = e;
                        } else if (kind == 56) {
                            backSprite = e;
                        }
                    }
                    if (kind == 14) {
                        cursorSprite = e;
                    } else if (kind == 24) {
                        ballSprite = e;
                    }
                }
                if (dataStream != null) {
                    dataStream.close();
                }
                dataStream = null;
                resourceStream = null;
                loadProgress = 94;
            } else if (loadProgress < 95) {
                Runtime.getRuntime().freeMemory();
                resourceStream = openResource("/a");
                dataStream = new DataInputStream(resourceStream);
                for (; ; ) {
                    int id = readValue(dataStream, 0) & 0xFF;
                    int size = readValue(dataStream, 1) & 0xFFFF;
                    if (id == stageIds[stageIndex]) {
                        break;
                    }
                    dataStream.skipBytes(size);
                }
                int count = readValue(dataStream, 1);
                levelObjects = new Entity[count];
                for (int i = 0; i < count; i++) {
                    int s = readValue(dataStream, 3);
                    // levelObjects keep the file order, and readEntity receives each index.
                    levelObjects[i] = readEntity(i, dataStream, s);
                }
                System.gc();
                loadProgress = 95;
            } else if (loadProgress < 98) {
                readValue(dataStream, 1);
                loadProgress = 98;
            } else if (loadProgress < 99) {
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
                levelScripts = new short[nDefsOfMaps][][];
                for (int i = 0; i < nDefsOfMaps; i++) {
                    int nDefs = readValue(dataStream, 3);
                    levelScripts[i] = new short[nDefs][];
                    for (int j = 0; j < nDefs; j++) {
                        int size = readValue(dataStream, 4) >> 1;
                        levelScripts[i][j] = new short[size];
                        for (int k = 0; k < size; k++) {
                            levelScripts[i][j][k] = dataStream.readShort();
                        }
                    }
                }
                levelTextSegment = readValue(dataStream, 3);
                if (dataStream != null) {
                    dataStream.close();
                }
                dataStream = null;
                resourceStream = null;
                loadProgress = 99;
            } else {
                initLevel();
                // When stageIndex equals stageCount, track 0 plays; otherwise the track listed for
                // currentLevel plays.
                if (stageIndex == stageCount) {
                    playMusic(0);
                } else {
                    playMusic(levelMusic[currentLevel]);
                }
                saveState(-1);
                restoreState();
                loadProgress = 100;
            }
        } catch (Exception e) {
        }
        // Exceptions above are swallowed. A step that throws before setting loadProgress runs
        // again on the next call.
        System.gc();
        try {
            Thread.sleep(10L);
        } catch (Exception error) {
        }
    }

    private static boolean loadIconEntry(int iconMask, DataInputStream dis) {
        try {
            System.gc();
            int n = readValue(dis, 3);
            if (n == 255) {
                return false;
            }
            int type = readValue(dis, 3);
            int size = readValue(dis, 4);
            // Bit n of iconMask selects the entry. Java masks the shift count to 5 bits, so index 32
            // and above reuse the bit of n-32.
            if ((1 << n & iconMask) != 0) {
                if (type == 1) {
                    effectAnims[n] = new SpriteSheet();
                    effectAnims[n].load(dis);
                    if (n == 12) {
                        // Entry 12 takes palette 1 when bit currentLevel of altPaletteLevels is set.
                        if ((altPaletteLevels & 1 << currentLevel) != 0) {
                            effectAnims[n].selectPalette(1);
                        } else {
                            effectAnims[n].selectPalette(0);
                        }
                    }
                    effectAnims[n].selectSet(0);
                } else if (type == 5) {
                    int width = readValue(dis, 4);
                    int height = readValue(dis, 4);
                    int colorCount = readValue(dis, 3);
                    int[] colors = new int[colorCount];
                    for (int j = 0; j < colorCount; j++) {
                        colors[j] = readValue(dis, 2);
                    }
                    int pixelCount = width * height;
                    byte[] pixels = readBytes(dis, pixelCount);
                    int[] rgb = new int[pixelCount];
                    for (int j = 0; j < pixelCount; j++) {
                        rgb[j] = colors[pixels[j] & 0xFF];
                    }
                    iconImages[n] = Image.createRGBImage(rgb, width, height, true);
                    System.gc();
                } else {
                    byte[] imageBytes = new byte[size];
                    dis.readFully(imageBytes);
                    iconImages[n] = Image.createImage(imageBytes, 0, imageBytes.length);
                    System.gc();
                }
            } else {
                dis.skipBytes(size);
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
     * bit-mask rules as loadIconEntry.
     */
    private static boolean loadEntityKind(int kindMask, DataInputStream dis) {
        try {
            int n = readValue(dis, 3);
            if (n == 255) {
                return false;
            }
            int kindSize = readValue(dis, 4);
            if ((1 << n & kindMask) != 0) {
                Entity.pictureSlot[n] = ((byte) readValue(dis, 3));
                int moduleCount = readValue(dis, 3);
                Entity.moduleRects[n] = readBytes(dis, moduleCount << 2);
                int nFrames = readValue(dis, 4);
                // spriteFrames holds running byte offsets into frameParts, where each frame count
                // is in 4-byte units. Counts 2 and 3 give {0, 8, 20} and 20 bytes of frameParts.
                Entity.spriteFrames[n] = new short[nFrames + 1];
                int byteOffset = 0;
                for (int i = 1; i <= nFrames; i++) {
                    byteOffset += readValue(dis, 3) * 4;
                    Entity.spriteFrames[n][i] = ((short) byteOffset);
                }
                Entity.frameParts[n] = readBytes(dis, byteOffset);
                Entity.frameBoxIndex[n] = new byte[nFrames];
                for (int i = 0; i < nFrames; i++) {
                    Entity.frameBoxIndex[n][i] = ((byte) readValue(dis, 3));
                }
                int nSFrames = readValue(dis, 3) * 4;
                if (nSFrames > 0) {
                    // frameBoxes is replaced only when the count is non-zero.
                    Entity.frameBoxes[n] = readBytes(dis, nSFrames);
                }
                System.gc();
                int nAFrames = readValue(dis, 3);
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
                // pictureSlot, frameBoxes and frameBoxIndex keep their values for skipped kinds.
                dis.skipBytes(kindSize);
                Entity.moduleRects[n] = null;
                Entity.spriteFrames[n] = null;
                Entity.frameParts[n] = null;
                Entity.animIndex[n] = null;
                Entity.animFrames[n] = null;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // builds an entity from its template, applying the overrides stored in the stream
    private static Entity readEntity(int id, DataInputStream stream, int length) throws Exception {
        int templateIndex = readValue(stream, 3);
        int overrideMask = readValue(stream, 3);
        length -= 2;
        short entityFlags;
        if ((overrideMask & ~0x7f) != 0) {
            entityFlags = (short) readValue(stream, 1);
            length -= 2;
        } else {
            entityFlags = entityTemplates[templateIndex][0];
        }
        Entity entity;
        // 0x2000 is tested first, so flags with 0x1000, 0x2000 and 0x4000 all set yield a
        // PlayerEntity. Each new one replaces the static hero or craft.
        if ((entityFlags & 0x1000) != 0 && (entityFlags & 0x2000) != 0) {
            hero = (PlayerEntity) (entity = new PlayerEntity());
        } else if ((entityFlags & 0x1000) != 0 && (entityFlags & 0x4000) != 0) {
            craft = (Player) (entity = new Player());
        } else {
            entity = new Entity();
        }
        entity.id = (short) id;
        entity.flags = entityFlags & 0xffff;
        entity.kind = entityTemplates[templateIndex][1] & 0xff;
        if ((overrideMask & 0x40) != 0) {
            entity.variant = readValue(stream, 3);
            length--;
        } else {
            entity.variant = entityTemplates[templateIndex][2];
        }
        entity.bounds = new short[4];
        if ((overrideMask & 0x20) != 0) {
            entity.bounds[0] = (short) readValue(stream, 1);
            entity.bounds[1] = (short) readValue(stream, 1);
            entity.bounds[2] = (short) readValue(stream, 1);
            entity.bounds[3] = (short) readValue(stream, 1);
            length -= 8;
        } else {
            entity.bounds[0] = entityTemplates[templateIndex][3];
            entity.bounds[1] = entityTemplates[templateIndex][4];
            entity.bounds[2] = entityTemplates[templateIndex][5];
            entity.bounds[3] = entityTemplates[templateIndex][6];
        }
        entity.posX = (short) readValue(stream, 1);
        entity.posY = (short) readValue(stream, 1);
        length -= 4;
        int attrCount = entityTemplates[templateIndex].length - 7;
        entity.attrs = new short[attrCount];
        System.arraycopy(entityTemplates[templateIndex], 7, entity.attrs, 0, attrCount);
        int overrideCount = length >> 1;
        for (int n = 0; n < overrideCount; n++) {
            // bits 11-14: attribute index, bits 0-10: value, bit 15: sign
            short packed;
            int attrIndex = ((packed = (short) readValue(stream, 1)) & 0x7800) >> 11;
            entity.attrs[attrIndex] = (short) (packed & 0x7ff);
            if ((packed & ~0x7fff) != 0) {
                entity.attrs[attrIndex] = (short) -entity.attrs[attrIndex];
            }
        }
        entity.baseAttr = entity.attrs[0];
        return entity;
    }

    public static void drawPanel(int panel, int value) {
        switch (panel) {
        case 0:
            drawPanel(6, 0);
            break;
        case 1:
            if (overlayEntity == null && hudState[0] < 0) {
                drawPanel(6, 0);
                ballSprite.setSequence(1, 0, 88, 0);
                ballSprite.draw(hudGraphics, true);
                int health = hero.health;
                int maxHp = hero.maxHealth;
                if (PlayerEntity.mode == 2 && PlayerEntity.trackedEntity != null) {
                    health = PlayerEntity.trackedEntity.health;
                    maxHp = PlayerEntity.trackedEntity.maxHealth;
                }
                int barWidth = health * 76 / maxHp;
                hudGraphics.setColor(health <= maxHp >> 2 ? 16711680 : 65280);
                hudGraphics.fillRect(33, 3, barWidth, 3);
                ballSprite.setSequence(2, 0, 88, 0);
                ballSprite.draw(hudGraphics, true);
                int iconFrame = 10;
                int pipFrame = 8;
                int pipCount = PlayerEntity.actionsLeft;
                int pipSpacing = 3;
                if (PlayerEntity.mode == 1) {
                    iconFrame = 11;
                    pipFrame = 9;
                    pipSpacing = 5;
                } else if (PlayerEntity.mode == 3) {
                    iconFrame = 13;
                    pipFrame = 14;
                    pipCount = hero.stock;
                    pipSpacing = 4;
                } else if (PlayerEntity.mode == 2) {
                    iconFrame = 15;
                    pipFrame = 14;
                    // Shift binds looser than +, so this is (1 + actionsLeft) / 2: an actionsLeft
                    // of 5 shows 3 pips.
                    pipCount = 1 + PlayerEntity.actionsLeft >> 1;
                    pipSpacing = 4;
                }
                buttonSprite.setSequence(iconFrame, 0, 88, 0);
                buttonSprite.draw(hudGraphics, true);
                if (pipCount > 0) {
                    for (int n = 0; n < pipCount; n++) {
                        buttonSprite.setSequence(pipFrame, 0, 42 + n * pipSpacing, 12);
                        buttonSprite.draw(hudGraphics, true);
                    }
                }
            }
            break;
        case 2:
            // panelTextId caches the last text id drawn, so the text is redrawn only when it
            // changes. Panel 7 sets it to -2 to force a redraw. The animation below is drawn on
            // every call.
            if (value != panelTextId) {
                panelTextId = value;
                drawPanel(6, 0);
                hudGraphics.setColor(-14973696);
                hudGraphics.drawLine(0, 0, 175, 0);
                hudGraphics.drawLine(0, 29, 175, 29);
                drawWrappedText(hudGraphics, value, 0, 32, 0, 144, 30, 3, 6, 0, 1);
            }
            ballSprite.setSequence(3, animTick, 0, 0);
            ballSprite.draw(hudGraphics, true);
            break;
        case 4:
            {
                if (overlayEntity != null) {
                    break;
                }
                drawPanel(6, 0);
                ballSprite.setSequence(1, 0, 88, 0);
                ballSprite.draw(hudGraphics, true);
                buttonSprite.setSequence(1, 0, 88, 0);
                buttonSprite.draw(hudGraphics, true);
                int maxHealth = craft.attrs[8];
                if (difficulty == 0) {
                    // difficulty scales max health: 80 becomes 100 for index 0 and 60 for index
                    // 2.
                    maxHealth += maxHealth >> 2;
                } else if (difficulty == 2) {
                    maxHealth -= maxHealth >> 2;
                }
                int barWidth = craft.health * 76 / maxHealth;
                hudGraphics.setColor(craft.health <= maxHealth >> 2 ? 16711680 : 65280);
                hudGraphics.fillRect(33, 3, barWidth, 3);
                ballSprite.setSequence(2, 0, 88, 0);
                ballSprite.draw(hudGraphics, true);
                int charges = Player.charges;
                int tens = -1;
                int unitsOffset = 0;
                int units;
                if (charges < 10) {
                    units = charges;
                    unitsOffset = -5;
                } else {
                    tens = charges / 10;
                    units = charges % 10;
                }
                if (tens > 0) {
                    buttonSprite.setSequence(0, tens, 91, 12);
                    buttonSprite.draw(hudGraphics, true);
                }
                if (units >= 0) {
                    buttonSprite.setSequence(0, units, 97 + unitsOffset, 12);
                    buttonSprite.draw(hudGraphics, true);
                }
                buttonSprite.setSequence(0, Player.ammo, 167, 12);
                buttonSprite.draw(hudGraphics, true);
                break;
            }
        case 5:
            if (value == panelTextId) {
                return;
            }
            panelTextId = value;
            drawPanel(6, 0);
            hudGraphics.setColor(-14973696);
            hudGraphics.drawRect(0, 0, 175, 29);
            drawWrappedText(hudGraphics, value, 0, 8, 0, 160, 30, 3, 3, 0, 1);
            break;
        case 6:
            hudGraphics.setClip(0, 0, 176, 30);
            hudGraphics.setColor(value);
            hudGraphics.fillRect(0, 0, 176, 30);
            return;
        case 7:
            panelTextId = -2;
            drawPanel(0, 0);
            if (craftLevel) {
                if (craft != null) {
                    drawPanel(4, craft.health);
                }
                break;
            }
            if (hero != null && hero.maxHealth != 0) {
                drawPanel(1, 0);
            }
            break;
        default:
            break;
        }
        hudState[1] = 1;
    }

    // index > -1 creates the music player for that track, otherwise reads all sound data from "/s"
    private static void loadSound(int index) {
        try {
            if (index > -1) {
                System.gc();
                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[index]);
                players[0] = Manager.createPlayer(stream, "audio/midi");
                players[0].realize();
                players[0].addPlayerListener(GloftAMAR.canvas);
            } else {
                DataInputStream stream;
                int count = (stream = new DataInputStream(openResource("/s"))).readUnsignedByte();
                players = new javax.microedition.media.Player[1];
                soundData = new byte[count][];
                for (int n = 0; n < count; n++) {
                    int size = readValue(stream, 1);
                    if (n < 0) {
                        byte[] bytes = new byte[size];
                        stream.readFully(bytes);
                        ByteArrayInputStream wavStream = new ByteArrayInputStream(bytes);
                        players[n] = Manager.createPlayer(wavStream, "audio/x-wav");
                        players[n].realize();
                    } else {
                        soundData[n] = new byte[size];
                        stream.readFully(soundData[n]);
                    }
                    System.gc();
                }
                stream.close();
            }
        } catch (Exception e) {}
        System.gc();
    }

    private static void freeSounds() {
        if (players != null) {
            if (isSoundOn) {
                stopSound(currentSfx);
                stopSound(0);
            }
            for (int n = 0; n < players.length; n++) {
                if (null != players[n]) {
                    players[n].close();
                }
                players[n] = null;
            }
            players = null;
            soundData = null;
            System.gc();
        }
    }

    private static void playMusic(int track) {
        try {
            if (!isSoundOn || track < 0) {
                return;
            }
            if (track >= 0) {
                // Music is reloaded when there is no player, the track
                // number rises, or the player is not started. A lower or equal track number is
                // ignored while music plays.
                if (players[0] == null || track > currentMusic || track <= currentMusic && players[0].getState() != javax.microedition.media.Player.STARTED) {
                    stopSound(0);
                    stopSound(currentSfx);
                    loadSound(track);
                    ((VolumeControl) players[0].getControl("VolumeControl")).setLevel(100);
                    players[0].start();
                    currentMusic = track;
                }
            } else if (currentMusic == -1 && (track > currentSfx || track <= currentSfx && players[currentSfx].getState() != javax.microedition.media.Player.STARTED)) {
                stopSound(0);
                stopSound(currentSfx);
                players[track].start();
                currentSfx = track;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void playerUpdate(javax.microedition.media.Player mediaPlayer, String event, Object eventData) {
        try {
            if (event == END_OF_MEDIA || event == STOPPED) {
                currentMusic = -1;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // slot 0 (music) is closed and released, other slots are only deallocated
    private static void stopSound(int slot) {
        try {
            if (slot >= 0 && players != null && players[slot] != null) {
                if (slot == 0) {
                    try {
                        if (players[slot].getState() == javax.microedition.media.Player.STARTED) {
                            players[slot].stop();
                        }
                    } catch (MediaException e) {}
                    players[slot].close();
                    players[slot] = null;
                    currentMusic = -1;
                    System.gc();
                } else {
                    players[slot].deallocate();
                    currentSfx = -1;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // redraws the tiles that scrolled into view, then copies the wrapping buffer to the screen
    private static void drawMap(Graphics graphics) {
        short camX = cameraX;
        short camY = cameraY;
        int left = camX / tileSize;
        if (camX < 0 && camX % tileSize != 0) {
            left--;
        }
        int right = left + (176 + tileSize - 1) / tileSize;
        int top = camY / tileSize;
        if (camY < 0 && camY % tileSize != 0) {
            top--;
        }
        int bottom = top + (178 + tileSize - 1) / tileSize;
        if (needsRedraw) {
            needsRedraw = false;
            drawTiles(tileBufferGraphics, left, top, right, bottom);
            drawnLeft = left;
            drawnTop = top;
            drawnRight = right;
            drawnBottom = bottom;
        }
        if (drawnLeft != left) {
            int fromCol;
            int toCol;
            if (drawnLeft < left) {
                fromCol = drawnRight + 1;
                toCol = right;
            } else {
                fromCol = left;
                toCol = drawnLeft - 1;
            }
            drawTiles(tileBufferGraphics, fromCol, top, toCol, bottom);
            drawnLeft = left;
            drawnRight = right;
        }
        if (drawnTop != top) {
            int fromRow;
            int toRow;
            if (drawnTop < top) {
                fromRow = drawnBottom + 1;
                toRow = bottom;
            } else {
                fromRow = top;
                toRow = drawnTop - 1;
            }
            drawTiles(tileBufferGraphics, left, fromRow, right, toRow);
            drawnTop = top;
            drawnBottom = bottom;
        }
        int srcX = (camX + bufferWidth) % bufferWidth;
        int srcY = (camY + bufferHeight) % bufferHeight;
        int wrapX = (camX + 176) % bufferWidth;
        int wrapY = (camY + 178) % bufferHeight;
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                blitBuffer(graphics, srcX, srcY, 176, 178, 0, 0);
                return;
            }
            blitBuffer(graphics, srcX, srcY, 176, 178 - wrapY, 0, 0);
            blitBuffer(graphics, srcX, 0, 176, wrapY, 0, 178 - wrapY);
            return;
        }
        if (wrapY > srcY) {
            blitBuffer(graphics, srcX, srcY, 176 - wrapX, 178, 0, 0);
            blitBuffer(graphics, 0, srcY, wrapX, 178, 176 - wrapX, 0);
            return;
        }
        blitBuffer(graphics, srcX, srcY, 176 - wrapX, 178 - wrapY, 0, 0);
        blitBuffer(graphics, srcX, 0, 176 - wrapX, wrapY, 0, 178 - wrapY);
        blitBuffer(graphics, 0, srcY, wrapX, 178 - wrapY, 176 - wrapX, 0);
        blitBuffer(graphics, 0, 0, wrapX, wrapY, 176 - wrapX, 178 - wrapY);
    }

    private static void drawTiles(Graphics graphics, int left, int top, int right, int bottom) {
        int startX = ((left << tileShift) + bufferWidth) % bufferWidth;
        int drawY = ((top << tileShift) + bufferHeight) % bufferHeight;
        int splitTarget = 0;
        int splitSource = 0;
        if (flipPending) {
            if (scrollSpeedX > 0) {
                splitTarget = splitStart >> tileShift;
                splitSource = splitStart + splitLength >> tileShift;
            } else {
                splitTarget = splitStart + 178 >> tileShift;
                splitSource = splitStart >> tileShift;
            }
        }
        for (int row = top; row <= bottom; row++) {
            int drawX = startX;
            for (int col = left; col <= right; col++) {
                int tileIndex;
                if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
                    if (flipPending) {
                        if (scrollSpeedX > 0) {
                            int sourceCol = col;
                            if (col >= splitSource) {
                                sourceCol = splitTarget + (col - splitSource);
                            }
                            tileIndex = row * mapWidth + sourceCol;
                        } else {
                            int sourceRow = row;
                            if (row <= splitSource) {
                                sourceRow = splitTarget - (splitSource - row);
                            }
                            tileIndex = sourceRow * mapWidth + col;
                        }
                    } else {
                        tileIndex = row * mapWidth + col;
                    }
                } else {
                    tileIndex = -1;
                }
                graphics.setClip(drawX, drawY, tileSize, tileSize);
                if (tileIndex >= 0) {
                    // each byte holds the two flip bits of both layers for two tiles
                    byte flipBits = attributeData[tileIndex >> 1];
                    for (int layer = 0; layer <= 1; layer++) {
                        byte tile;
                        if ((tile = levelBytes[layer][tileIndex]) != -1) {
                            int imageIndex = tile & 0xff;
                            int transform = 0;
                            int bit = 1 << 5 - ((tileIndex & 1) << 2) + (1 - layer << 1);
                            if ((flipBits & bit) != 0) {
                                transform = 1;
                            }
                            if ((flipBits & bit >> 1) != 0) {
                                transform |= 2;
                            }
                            graphics.setClip(drawX, drawY, tileSize, tileSize);
                            graphics.drawRegion(frameImages[layer][imageIndex], 0, 0, tileSize, tileSize, transform, drawX, drawY, 20);
                        } else if (layer == 0) {
                            graphics.setColor(0);
                            graphics.fillRect(drawX, drawY, tileSize, tileSize);
                        }
                    }
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(drawX, drawY, tileSize, tileSize);
                }
                if ((drawX += tileSize) >= bufferWidth) {
                    drawX -= bufferWidth;
                }
            }
            if ((drawY += tileSize) >= bufferHeight) {
                drawY -= bufferHeight;
            }
        }
    }

    private static void blitBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(tileBuffer, destX - srcX, destY - srcY, 20);
    }

    private static void setSaveByte(int offset, int value) {
        saveData[offset] = (byte) value;
    }

    private static byte getSaveByte(int offset) {
        return saveData[offset];
    }

    // little-endian 16-bit value
    private static void setSaveShort(int offset, int value) {
        saveData[offset] = (byte) (value & 0xff);
        saveData[offset + 1] = (byte) (value >> 8 & 0xff);
    }

    private static short getSaveShort(int offset) {
        return (short) ((saveData[offset] & 0xff) + ((saveData[offset + 1] & 0xff) << 8));
    }

    private static void setStageScore(int stage, int world, int value) {
        setSaveShort(7 + 22 * world + stage * 2, value);
    }

    private static short getStageScore(int stage, int world) {
        return getSaveShort(7 + 22 * world + stage * 2);
    }

    private static void setStageStars(int stage, int world, int value) {
        setSaveByte(73 + 11 * world + stage, value);
    }

    private static byte getStageStars(int stage, int world) {
        return getSaveByte(73 + 11 * world + stage);
    }

    // clears the save data except byte 5 and writes it back
    private static void resetSave() {
        // Only byte 5 survives. bestScores and levelStars are cleared in memory too, so they must
        // already be allocated.
        byte kept = getSaveByte(5);
        for (int n = 0; n < 106; n++) {
            saveData[n] = 0;
        }
        for (int n = 0; n < bestScores.length; n++) {
            bestScores[n] = 0;
        }
        for (int n = 0; n < levelStars.length; n++) {
            levelStars[n] = 0;
        }
        setSaveByte(5, kept);
        saveOrLoad(true);
    }

    private static boolean saveOrLoad(boolean save) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("AA_SAVE", true)).getNumRecords() <= 0) {
                if (!save) {
                    store.closeRecordStore();
                    setSaveByte(0, -1);
                    return false;
                }
                store.addRecord(saveData, 0, 106);
            } else if (save) {
                store.setRecord(1, saveData, 0, 106);
            } else {
                store.getRecord(1, saveData, 0);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        return true;
    }

    private static int getRankTextId(int world) {
        int total = 0;
        for (int n = 0; n < stageCount; n++) {
            total += levelStars[world * stageCount + n] + 1;
        }
        int rank = (total - 1) / 5;
        if (total == 11) {
            rank--;
        }
        return 1076 + rank - 1;
    }

    private static void loadStageRecords() {
        bestScores = new short[stageCount * 3];
        levelStars = new byte[stageCount * 3];
        for (int world = 0; world < 3; world++) {
            for (int stage = 0; stage < stageCount; stage++) {
                bestScores[world * stageCount + stage] = getStageScore(stage, world);
                levelStars[world * stageCount + stage] = getStageStars(stage, world);
            }
        }
    }

    private static void storeStageRecord(int stage, int world) {
        setStageScore(stage, world, bestScores[world * stageCount + stage]);
        setStageStars(stage, world, levelStars[world * stageCount + stage]);
    }

    private static void unlockNextLevel(int level) {
        if (level >= getSaveByte(4)) {
            if (level < 10) {
                setSaveByte(4, level + 1);
                return;
            }
            setSaveByte(4, 0);
            setSaveByte(2, 2);
        }
    }

    // 0..4 depending on the percentage of the current level's maximum
    private static int getStarRating(int value) {
        int percent = value * 100 / levelMaxScores[currentLevel];
        int rating = 0;
        if (percent >= 90) {
            rating = 4;
        } else if (percent >= 70) {
            rating = 3;
        } else if (percent >= 50) {
            rating = 2;
        } else if (percent >= 30) {
            rating = 1;
        }
        return rating;
    }

    /**
     * Key callbacks only OR bits into pending masks, and updateInput turns them into per-frame
     * state. Nothing here clears cheatKeys, not even clearInput.
     */
    public final void keyPressed(int keyCode) {
        int mask = mapKey(keyCode);
        keysPressed |= mask;
        cheatKeys |= mask;
    }

    public final void keyRepeated(int keyCode) {
        keysPressed |= mapKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keysReleased |= mapKey(keyCode);
    }

    public static void clearInput() {
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        lastKeyReleased = 0;
        keysJustReleased = 0;
    }

    private static void updateInput() {
        // keys pressed and released within the same frame stay held for one more frame
        int pressedAndReleased = keysPressed & keysReleased;
        keysHeld |= keysPressed;
        keysHeld &= ~keysReleased;
        keysHeld |= pressedAndReleased;
        keysPressed = 0;
        keysJustReleased = keysReleased;
        keysReleased = pressedAndReleased;
        if (lastKeyReleased != 0 && animTick - lastReleaseTick > 5) {
            lastKeyReleased = 0;
            lastReleaseTick = animTick;
        }
        if (keysJustReleased != 0) {
            if (ignoreNextRelease) {
                lastKeyReleased = 0;
                ignoreNextRelease = false;
                return;
            }
            lastKeyReleased = keysJustReleased;
            lastReleaseTick = animTick;
        }
    }

    private static int mapKey(int keyCode) {
        int mask;
        switch (keyCode) {
            case -7:
            case 22:
                mask = 131072;
                break;
            case -6:
            case 21:
                mask = 65536;
                break;
            case -5:
            case 20:
                mask = 262144;
                break;
            case -4:
            case 5:
                mask = 8;
                break;
            case -3:
            case 2:
                mask = 4;
                break;
            case -2:
            case 6:
                mask = 2;
                break;
            case -1:
            case 1:
                mask = 1;
                break;
            case 35:
                mask = 32768;
                break;
            case 42:
                mask = 16384;
                break;
            case 48:
                mask = 16;
                break;
            case 49:
                mask = 32;
                break;
            case 50:
                mask = 64;
                break;
            case 51:
                mask = 128;
                break;
            case 52:
                mask = 256;
                break;
            case 53:
                mask = 512;
                break;
            case 54:
                mask = 1024;
                break;
            case 55:
                mask = 2048;
                break;
            case 56:
                mask = 4096;
                break;
            case 57:
                mask = 8192;
                break;
            default:
                mask = 0;
                break;
        }
        return mask;
    }

    public static boolean isKeyHeld(int mask, boolean consume) {
        boolean held;
        if ((held = (keysHeld & mask) != 0) && consume) {
            keysHeld &= ~mask;
        }
        return held;
    }

    public static boolean wasKeyReleased(int mask) {
        boolean released = (keysJustReleased & mask) != 0;
        keysJustReleased &= ~mask;
        return released;
    }

    public static boolean consumeAnyKey() {
        if (keysHeld != 0) {
            keysHeld = 0;
            return true;
        }
        return false;
    }

    /**
     * Snapshots level progress into levelSnapshot and asks every entity to save itself; restoreState
     * reads the same slots back. Values are cast to short, so anything outside -32768 to 32767
     * wraps.
     */
    public static void saveState(int spriteId) {

        levelSnapshot[0] = (short) spriteId;
        levelSnapshot[1] = currentSprite.id;
        if (targetSprite != null) {
            levelSnapshot[2] = targetSprite.id;
        } else {
            levelSnapshot[2] = -1;
        }
        levelSnapshot[3] = (short) hitCount;
        levelSnapshot[4] = (short) comboCount;
        levelSnapshot[5] = headerSprite == null ? -1 : headerSprite.id;

        if (boundary != null) {
            levelSnapshot[8] = boundary.id;
        } else {
            levelSnapshot[8] = -1;
        }
        levelSnapshot[9] = (short) (flipPending ? 1 : 0);
        levelSnapshot[10] = (short) splitStart;
        levelSnapshot[11] = (short) scrollPos;
        levelSnapshot[14] = (short) driftPeriod;
        levelSnapshot[15] = (short) driftX;
        levelSnapshot[17] = (short) scrollSpeedX;
        levelSnapshot[16] = (short) driftY;
        levelSnapshot[18] = (short) scrollSpeedY;
        levelSnapshot[19] = cameraX;
        levelSnapshot[20] = cameraY;
        levelSnapshot[21] = lastCameraX;
        levelSnapshot[22] = lastCameraY;

        snapshotSaved = true;

        for (int i = 0; i < levelObjects.length; i++) {
            if (levelObjects[i] != null) {
                levelObjects[i].saveState();
            }
        }
    }

    /**
     * Rebuilds level state from levelSnapshot.
     */
    private static void restoreState() {
        if (!snapshotSaved) {
            return;
        }

        resetLevelState();

        for (int i = 0; i < spriteGrid.length; i++) {
            for (int j = 0; j < spriteGrid[i].length; j++) {
                spriteGrid[i][j] = null;
            }
        }

        for (int i = 0; i < levelObjects.length; i++) {
            if (levelObjects[i] != null) {
                levelObjects[i].restoreState();
            }
        }

        if (companionCursor != null) {
            companionCursor.nextCell = null;
            companionCursor.parent = null;
        }
        // Entity slots are indices into levelObjects, so levelObjects must be the same array saveState saw.
        currentSprite = levelObjects[levelSnapshot[1]];

        stepState = 0;

        hudState[0] = -1;

        hudState[3] = 0;
        needsRedraw = true;
        gameState = 14;

        setTransition((byte) 0, 0);

        if (currentSprite == rootSprite) {

            currentSprite = rootSprite.nextCell;
        } else if (levelSnapshot[2] >= 0) {

            targetSprite = levelObjects[levelSnapshot[2]];

            targetSprite.handleEvent(1, targetSprite.id);
        }

        hitCount = 0;
        comboCount = levelSnapshot[4];

        if (levelSnapshot[5] >= 0) {
            headerSprite = levelObjects[levelSnapshot[5]];
        } else {
            headerSprite = null;
        }

        // No else branch: resetLevelState has already set boundary to null.
        if (levelSnapshot[8] >= 0) {

            boundary = levelObjects[levelSnapshot[8]];
        }
        flipPending = levelSnapshot[9] == 1;
        splitStart = levelSnapshot[10];
        scrollPos = levelSnapshot[11];
        driftPeriod = levelSnapshot[14];
        driftX = levelSnapshot[15];
        scrollSpeedX = levelSnapshot[17];
        driftY = levelSnapshot[16];
        scrollSpeedY = levelSnapshot[18];
        cameraX = levelSnapshot[19];
        cameraY = levelSnapshot[20];
        lastCameraX = levelSnapshot[21];
        lastCameraY = levelSnapshot[22];

        if (craft != null) {
            drawPanel(4, craft.health);
        }

        if (levelSnapshot[0] >= 0) {
            Entity spawnPoint;
            (spawnPoint = levelObjects[levelSnapshot[0]]).forwardEvent(3, levelSnapshot[0]);

            if (craftLevel) {

                craft.posX = spawnPoint.posX;
                craft.posY = spawnPoint.posY;
                craft.state = 1;
                craft.setAnimation(1);
            }
        }
        System.gc();
    }

    private static void resetLevelState() {

        cameraMoving = false;
        hintShown = true;
        targetSprite = null;
        scriptTick = -1;
        activeScript = null;
        overlayEntity = null;
        boundary = null;

        activeObjects.removeAllElements();
        activeObjects.trimToSize();

        lifeCount = 0;
        cursorSprite2 = null;
        stepCheckPending = false;
        Entity.focus = null;

        Entity.ally = null;
        Entity.activeActor = null;
        Entity.freezeTimer = -1;
        PlayerEntity.rideState = 0;
        Player.shotCooldown = 0;
        comboCount = 0;
        headerSprite = null;
        flipPending = false;
        scrollSpeedX = 0;
        driftX = 0;
        scrollSpeedY = 0;
        driftY = 0;
        driftPeriod = 0;
        panFrames = 0;
        timedEntity = null;
        Entity.spawnCounter = 0;
        Entity.lastSpawnSlot = -1;

        if (Entity.spawned != null) {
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
        if ((track[0] & 0x8000) != 0) {
            return;
        }

        Entity sprite = levelObjects[track[0]];

        int prevIndex = -1;
        int nextIndex = -1;
        int i = 1;
        final int size = track.length;
        while (i < size) {
            if (position < (track[i + 0] & 0x1FF)) {
                nextIndex = i;
                break;
            }
            prevIndex = i;
            i += 4;
        }

        short actionWord = track[prevIndex + 3];

        if ((actionWord & 0x4000) != 0) {
            sprite.unlinkFromGrid();
            return;
        }

        if ((actionWord & 0x8000) != 0) {
            sprite.flags &= ~0x200;
        } else {
            sprite.flags |= 0x200;

            if ((sprite.flags & 0x20000) != 0) {
                sprite.tileRow = (byte) (sprite.posY / PATTERN_SIZE);
                sprite.tileColumn = (byte) (sprite.posX / PATTERN_SIZE);
                sprite.updateTile();
            }
        }

        if ((actionWord & 0x2000) != 0) {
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
                posX += (track[nextIndex + 1] - posX)
                        / ((track[nextIndex + 0] & 0x1FF) - position);
                posY += (track[nextIndex + 2] - posY)
                        / ((track[nextIndex + 0] & 0x1FF) - position);

                if ((position + 1) == (track[nextIndex + 0] & 0x1FF)) {
                    action = track[nextIndex + 3] & 0xFF;
                }
            }
        }

        sprite.setSequence(action, timeElapsed, posX, posY);
        sprite.onMoved();

        if ((actionWord & 0x1000) != 0) {
            hudState[4] = track[prevIndex + 0] >> 9 & 0x7F | 0x8400;
        }

        if (sprite.kind == 22) {

            if (nextIndex < 0) {
                endOfTrack = true;

                return;
            }

            if (((track[nextIndex + 0] & 0x1FF) - (track[prevIndex + 0] & 0x1FF)) <= 1) {
                needsRedraw = true;
            }
        }
    }

    /**
     * Acts once per pending flip. true negates scrollSpeedY and copies it into driftY, false copies
     * scrollSpeedX into driftX; both then move the camera.
     */
    public static void handleFlip(boolean flag) {
        if (flipPending) {

            if (flag) {
                driftY = scrollSpeedY = -scrollSpeedY;
            } else {

                driftX = scrollSpeedX;
            }

            flipPending = false;

            moveCamera(true);
        }
    }


    private static void loadSegment(int index) {

        if (index != 2 && index != 1) {

            altLevelData = null;
            altLevelOffsets = null;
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

            dis.skipBytes(searchByteOffset);

            dis.readFully(searchDataBuffer);

            searchEntryOffsets[0] = 0;
            short searchOffsetIndex = 1;

            // Entries are separated by 0xFF bytes
            for (short i = 0; i < (searchSegmentLengths[index]) - 1; i++) {

                if (searchDataBuffer[i] == -1) {
                    searchEntryOffsets[searchOffsetIndex] = (short) (i + 1);
                    searchOffsetIndex++;
                }
            }

            searchEntryOffsets[searchEntryNumbers[index]] = searchSegmentLengths[index];

            if (index == 1) {
                altTextData = searchDataBuffer;
                altTextOffsets = searchEntryOffsets;
            } else if (index != 2) {
                altLevelData = searchDataBuffer;
                altLevelOffsets = searchEntryOffsets;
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
        // previousState receives the state being left, which the branches below test.
        previousState = gameState;
        gameState = newState;

        if (newState == 5) {
            menuCursor = 0;
            if (previousState != 4 && previousState != 20) {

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
            if (previousState != 21) {

                currentLevel = getSaveByte(4);
            }

            Player.level = 1;
            Player.shields = 0;
            textScroll = 0;
            return;
        } else if (newState == 14) {
            clearInput();
            return;
        } else if (newState == 19) {

            isGameOver = true;
            stopSound(0);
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
     * Negative angles flip the sign: sin(-30) is -sineTable[30], and sin(200) is -sineTable[20].
     */
    public static int sin(int value) {
        int sign = value < 0 ? -1 : 1;
        int x = Math.abs(value % 360);

        if (x <= 90) {
            return sineTable[x] * sign;
        } else if (x <= 180) {
            return sineTable[180 - x] * sign;
        } else if (x <= 270) {
            return -sineTable[x - 180] * sign;
        }
        return -sineTable[360 - x] * sign;
    }

    public static int cos(int value) {
        return sin(value + 90);
    }

    public static final int tan(int value) {
        return sin(value) * 256 / cos(value);
    }

    // cheatSequences[i][0] holds how far sequence i has been matched so far
    private static void processCheats() {
        if (cheatKeys == 0) {
            return;
        }
        for (int i = 0; i < cheatSequences.length; i++) {
            int progress = cheatSequences[i][0];
            if ((cheatKeys & cheatSequences[i][progress]) != 0) {
                progress++;
                if (progress == cheatSequences[i].length) {
                    if (gameState == 5) {
                        if (i == 0) {
                            setSaveByte(4, 10);
                            setSaveByte(2, 1);
                        }
                    } else {
                        switch (i) {
                            case 1:
                                endLevel(null, 1);
                                break;
                            case 2:
                                if (craft != null) {
                                    craft.health = craft.maxHealth;
                                } else if (hero != null) {
                                    hero.health = hero.maxHealth;
                                }
                                if (Entity.ally != null) {
                                    Entity.ally.health = Entity.ally.maxHealth;
                                }
                                break;
                            case 3:
                                if (craft != null) {
                                    Player.level = 3;
                                    Player.syncLevelDisplay();
                                    Player.shields = 2;
                                    Player.ammo = 2;
                                    Player.charges = 12;
                                    drawPanel(7, 0);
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
        cheatKeys = 0;
    }

    private static void loadAppProperties() {
        if (urls != null) {

            return;
        }

        String[] keyStrings
                = {"URL-BRAR", "URL-MDPL", "URL-AS44", "URL-WH-SCDA",
                        "URL-WH-GANG", "URL-WH-NBCO", "URL-WH", "URL-BS-RF06",
                        "URL-BS-RSVE", "URL-BS-ASP3", "URL-BS", "URL-ACTION", "URL-OPERATOR"};
        urls = new String[13];

        hasMissingUrl = false;

        for (int i = 0; i < 13; i++) {

            String value;

            value = GloftAMAR.instance.getAppProperty(keyStrings[i]);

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
            urls[i] = value;
        }
    }

    /**
     * Pages 0 to 2 use urls 0 to 2, page 5 urls[11] and page 6 urls[12]. Page 3 uses urls
     * 3 to 6 and page 4 urls 7 to 10 by slot, so slot must be 0 to 3. Any other page gives null.
     */
    private static String getUrl(int page, int slot) {

        if (page >= 0 && page <= 2) {

            return urls[page];
        } else if (page == 5) {

            return urls[11];
        } else if (page == 6) {

            return urls[12];
        } else if (page == 3) {

            return urls[3 + slot];
        } else if (page == 4) {

            return urls[7 + slot];
        }

        return null;
    }

    private static void loadImages() {
        if (buttonImages != null) {

            return;
        }

        buttonImages = new Image[9];

        resourceStream = openResource("/igp");
        dataStream = new DataInputStream(resourceStream);

        int i = 0;
        try {
            for (; i < 9; i++) {

                int length = readValue(dataStream, 3) & 0xFF;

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

        if (getSaveByte(5) == 0) {

            setSaveByte(5, 1);
            saveOrLoad(true);

            arrowImage = null;
        }

        urlPage = 0;

        while (!isMenuEnabled(urlPage)) {
            urlPage++;
            urlPage %= 7;

            subIndex = 0;
            firstVisibleRow = 0;
        }

        menuItemsForDraw = 0;

        for (int i = 0; i < 7; i++) {
            if (isMenuEnabled(i)) {
                menuItemsForDraw++;
            }
        }

        pageSlots = new int[2][];
        pageSlots[0] = new int[4];
        pageSlots[1] = new int[4];

        String url;

        int k = 0;

        serviceCount = 4;

        // Packs the usable slot numbers to the front: with only slots 0 and 2 set, pageSlots[0]
        // starts 0, 2 and serviceCount is 2.
        for (int j = 0; j < 4; j++) {

            url = getUrl(3, j);

            if (url != null
                    && !url.equals("DEL")) {
                pageSlots[0][k++] = j;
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
                pageSlots[1][k++] = j;
            } else {
                websiteCount--;
            }
        }
    }

    private static void releaseImages() {

        buttonImages = null;
        altTextData = null;
        altTextOffsets = null;
        pageSlots = null;

        System.gc();
    }


    private static boolean isMenuEnabled(int page) {
        String url = null;

        if (page != 3 && page != 4) {

            if (page == 6 || (page >= 0 && page <= 2)) {
                url = getUrl(page, 0);
                if (url == null
                        || !url.equals("DEL")) {
                    return true;
                }
            } else {

                url = getUrl(page, 0);
                if (url != null
                        && !url.equals("DEL")) {
                    return true;
                }
            }
        } else {

            for (int i = 0; i < 4; i++) {

                url = getUrl(page, i);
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
        if (isKeyHeld(131072, true)) {

            if (previousState != 5) {

                playMusic(0);
            }

            setGameState(5);
        } else if (isKeyHeld(1032, true)) {

            do {
                urlPage++;
                urlPage %= 7;

                subIndex = 0;
                firstVisibleRow = 0;
            } while (!isMenuEnabled(urlPage));
        } else if (isKeyHeld(260, true)) {

            do {
                urlPage--;
                urlPage = urlPage < 0 ? 6 : urlPage;

                subIndex = 0;
                firstVisibleRow = 0;
            } while (!isMenuEnabled(urlPage));
        } else if (isKeyHeld(328192, true)) {

            if (urlPage == 3 || urlPage == 4) {

                // On list pages subIndex counts visible rows, so it goes through pageSlots to the
                // real slot.
                url = getUrl(urlPage, pageSlots[urlPage - 3][subIndex]);
            } else {
                url = getUrl(urlPage, 0);
            }

            if (url == null) {
                return;
            }

            if (handlePendingKey(38)) {

                pendingUrl = url;

                setGameState(17);
            }
        }

        if (urlPage == 3 || urlPage == 4) {

            int menuItems = urlPage == 3 ? serviceCount : websiteCount;

            if (isKeyHeld(65, true)) {
                subIndex--;
                subIndex = subIndex < 0 ? 0 : subIndex;
                if (subIndex < firstVisibleRow) {

                    firstVisibleRow--;
                    return;
                }
            } else if (isKeyHeld(4098, true)) {

                subIndex++;

                subIndex = subIndex > menuItems - 1 ? menuItems - 1 : subIndex;

                // firstVisibleRow is the first of four visible rows and follows subIndex when the selection
                // leaves that window.
                if (subIndex - firstVisibleRow >= 4) {

                    firstVisibleRow++;
                }
            }
        }
    }

    private static void paintMenu(Graphics g) {

        int titleImage = -1;
        int titleY = 0;
        int promptTextId = -1;

        g.setClip(0, 0, 176, 208);
        fillGradient(g, 0, 0, 176, 208,
                urlPage == 5 ? 2031616 : 0, urlPage == 5 ? 9044224 : 250);

        int selectable = 1;

        if (urlPage >= 0 && urlPage <= 2) {
            if (getUrl(urlPage, 0) == null) {

                selectable = 0;
            }

            int page = urlPage;
            titleY = 5;
            int textY = 5 + buttonImages[4 + page].getHeight();
            titleImage = 4 + page;

            drawWrappedText(g, 1026 + page, 0, 0, textY, 176, 208, 3, 1, 0, 0);
            promptTextId = 1024;

        } else if (urlPage != 3 && urlPage != 4) {

            if (urlPage == 5) {
                titleY = 10;
                titleImage = 1;
                promptTextId = 1025;

                drawTextAt(g, 1040, 88, 90, 17, 0, 0);
                drawTextAt(g, 1041, 88, 102, 17, 0, 2);

            } else if (urlPage == 6) {
                if (getUrl(urlPage, 0) == null) {

                    selectable = 0;
                }

                promptTextId = 1025;
                titleImage = 0;
                titleY = 10;

                paintOptions(g);
            }

        } else {

            titleY = 10;
            titleImage = 0;

            int count = urlPage == 3 ? serviceCount : websiteCount;
            int visibleRows = count > 4 ? 4 : count;

            int firstRowY = 104 - (visibleRows - 1) * 15;
            int rowY = firstRowY;

            drawTextAt(g, urlPage == 3 ? 1029 : 1034, 88, 30, 17, 0, 2);

            int labelBase = urlPage == 3 ? 1030 : 1035;
            int sheetRow = urlPage == 3 ? 0 : 1;

            for (int i = firstVisibleRow; i < firstVisibleRow + visibleRows; i++) {
                int slot = pageSlots[urlPage - 3][i];

                if (slot != 3) {

                    g.setClip(36, rowY - 7, 15, 15);
                    g.drawImage(buttonImages[7], 36 - slot * 15, rowY - 7 - sheetRow * 15, 20);
                } else {

                    g.setClip(0, 0, 176, 208);
                    g.drawImage(buttonImages[8], 36, rowY, 6);
                }

                drawWrappedText(g, labelBase + slot, 0, 56, rowY - 12, 176, 24, 4, 6, 0,
                        slot == 3 ? 2 : 0);
                rowY += 30;
            }

            g.setClip(0, 0, 176, 208);

            int frameY = firstRowY - 9 + 30 * (subIndex - firstVisibleRow);
            g.setColor(16711680);
            g.drawRect(33, frameY, 110, 19);
            g.drawRect(32, frameY - 1, 112, 21);

            arrowColor = 65535;

            if (firstVisibleRow > 0) {

                drawTriangle(g, 88, firstRowY - 14, 0);
            }

            if (firstVisibleRow + visibleRows < count) {
                drawTriangle(g, 88, firstRowY - 14 + 30 * visibleRows, 1);
            }
        }

        g.setClip(0, 0, 176, 208);

        if (titleImage >= 0) {
            g.drawImage(buttonImages[titleImage], 88, titleY, 17);
        }

        if (pendingAction >= 0) {
            return;
        }

        if (selectable != 0 && promptTextId >= 0 && System.currentTimeMillis() % 1000L > 500L) {
            // Blinking box behind the select prompt
            int bw;
            int bh;
            int bx;
            int by;

            if (promptTextId == 1025) {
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
            drawWrappedText(g, promptTextId, 0, 0, by - 1, 176,
                    208, 3, 17, 0, 0);
        }

        if (menuItemsForDraw > 1) {

            g.setClip(0, 0, 176, 208);

            int bobOffset = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 14 - 7) - 3;

            g.drawImage(buttonImages[2], 2 + bobOffset, 104, 6);
            g.drawImage(buttonImages[3], 174 - bobOffset, 104, 10);
        }

        if (selectable != 0) {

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
