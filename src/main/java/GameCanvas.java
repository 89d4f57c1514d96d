import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public static Game game;
    public static World world;
    public static Entity playerEntity;
    public static Entity partnerEntity;
    public static Entity targetEntity;
    public static Entity activeEntity;
    public static Entity selectedEntity;
    public static Entity leaderEntity;
    public static Entity followerEntity;
    public static Entity carriedEntity;
    public static Entity triggerEntity;
    public static Entity exitEntity;
    public static int entityIndex;
    public static Entity focusEntity = null;
    public static int viewX;
    public static int viewY;
    public static int viewHeight;
    public static int frameCounter = 0;
    public static byte stateFlag;
    public static int stateTimer;
    public static Entity[] entities;
    public static int entityTotal;
    public static int activeEntityCount;
    public static byte[] mapData;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static byte[][] tileLayers;
    public static byte[][] collisionLayers;
    public static short cameraX;
    public static short cameraY;
    public static short cameraX2;
    public static short cameraY2;
    public static short maxOffsetX;
    public static short maxOffset;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static int[] backPixels;
    public static int[] scaledPixels;
    public static Graphics screenGraphics2;
    public static int scaleDstRow;
    public static int scaleSrcRow;
    public static int scaleX;
    public static int scaleY;
    public static int scaleDstIndex;
    public static int scalePixel;
    public static short[] clipRect = new short[4];
    public static int shakeTimer;
    public static Entity cursorEntity;
    public static Vector drawList = new Vector<>(24);
    public static int drawListCount;
    public static int effectCount;
    public static Vector effects = new Vector<>(8);
    public static Entity bossEntity;
    public static Entity pickupEntity;
    public static short[] spawnX;
    public static short[] spawnY;
    public static Entity[][] entityGroups;
    public static Entity[] sortedEntities;
    public static short[] spawnTypes;
    public static short lastSpawnId = -1;
    public static boolean paused;
    public static int inputKeys;
    public static Random random = new Random();
    public static int nextScene;
    public static int gameState = 0;
    public static SpriteSheet[] sprites;
    public static SpriteSheet logoAnim;
    public static int currentLevel;
    public static int previousState;
    public static int animTick = 0;
    public static Image bgImage;
    public static Graphics bgGraphics;
    public static boolean bgDirty = false;
    public static boolean redrawAll = true;
    public static boolean gameOver;
    public static Image panelImage;
    public static Graphics panelGraphics;
    public static int panelOffset;
    public static short[] tileFrames;
    public static Image[] tileImages;
    public static SpriteSheet[] uiSprites;
    public static boolean firstRun = true;
    public static byte[] entityTypes;
    public static byte[] entityFlags;
    public static short[] entityX;
    public static short[] entityY;
    public static byte[] entityStates;
    public static short[] entityParams;
    public static short[][] pathPoints;
    public static byte[][] scriptData;
    public static int scriptPos;
    public static int scriptLength;
    public static byte[] saveData;
    public static int loadProgress = 0;
    public static int loadStep;
    public static int loadTotal;
    public static int lastKey;
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    public static int keyState;
    public static int keyHeld;
    public static int frameTime;
    public static int fpsCounter;
    public static long startTime;
    public static int[] touchPoint;
    public static int fps;
    public static int frameSkip;
    public static int[] dragPoint;
    public static boolean touchActive;
    public static int menuCursor;
    public static String statusText;
    public static int progressBarWidth;
    public static boolean vibrationOn;
    public static short[] menuBounds;
    public static int currentTrack;
    public static short trackPosition;
    public Display display;
    public static long lastFrameTime;
    public static int queuedTrack;
    public static boolean musicPlaying;
    public static short scoreX;
    public static short scoreY;
    public static int score;
    public static int highScore;
    public static int lives;
    public static int energy;
    public static int maxEnergy;
    public static int timeLeft;
    public static int bonus;
    private static int shakeX;
    private static int shakeY;
    private static int flashTimer;
    private static int flashColor;
    private static int fadeLevel;
    private static int fadeStep;
    public static int comboCount;
    public static int[] stageScores;
    public static boolean levelComplete;
    public static int messageTimer;
    public static int messageId;
    public static int messageY;
    public static final int[] cornerX;
    public static final int[] cornerY;
    public static int highlightColor;
    public static int highlightTimer;
    public static boolean inputLocked;
    public static boolean skipFrame;
    private static int particleCount;
    public static byte[] commandBuffer;
    public static int bufferLength;
    public static byte[] numberBuffer;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleDx;
    private static int[] particleDy;
    private static byte[] particleLife;
    private static int particleCursor;
    private static boolean particlesActive;
    public static boolean showHud;
    public static int hudHeight;
    public static int[][] trailPoints;
    public static int trailLength;
    public static final int[] rankColors;
    public static final int[] rankWidths;
    public static Image fontImage;
    public static SpriteSheet fontSprite;
    public static SpriteSheet iconSprite;
    public static int pendingAction;
    public static int dialogResult;
    public static int dialogHeight;
    public static int[] textIds;
    public static String[] textLines;
    public static short[][] textOffsets;
    public static Image[][] textImages;
    public static int textPage;
    public static byte[] levelGoals;
    public static boolean isSoundOn;
    public static Player[] players;
    public static int currentSound;
    public static int pendingSound;
    public static byte[][] soundData;
    public static int soundVolume;
    public static int soundLoops;
    public static int tutorialStep;
    public static int chosenOption;
    public static int chosenIndex;
    public static final byte[] charWidths;
    public static short[] levelTimes;
    public static short[] levelBest;
    public static byte[] levelRanks;
    public static int timerSeconds;
    public static int timerFrames;
    public static int pickupsCollected;
    public static int pickupsTotal;
    public static int enemiesDefeated;
    public static boolean bossActive;
    public static int bossHealth;
    public static int bossPhase;
    public static int bossTimer;
    public static int bossX;
    public static int bossY;
    public static int bossFrame;
    public static boolean bossDefeated;
    public static short[] drawOrder;
    public static boolean demoMode;
    public static short[][][] animFrames;
    public static short[][] animSequences;
    public static int selectedItem;
    public static boolean autoSave;
    public static boolean saveDirty;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    private static final short[] sineTable;
    public static final int[][] keyMaps;
    public static int keyMapIndex;
    public static boolean hasMissingUrl;
    public static int pointerX;
    public static int pointerY;
    public static int pointerStartX;
    public static int pointerStartY;
    public static Image[] menuImages;
    public static Image arrowImage;
    public static int creditsScroll;
    public static int[][] creditsLines;
    public static int creditsCount;
    public static String[] creditsText;

    static {
        int[] frameXs = {0, 176, 176, 0};
        int[] frameYs = {0, 0, 178, 178};
        frameTime = 0;
        fpsCounter = 0;
        startTime = System.currentTimeMillis();
        touchPoint = new int[2];
        dragPoint = new int[2];
        progressBarWidth = 5;
        menuBounds = new short[4];
        currentTrack = -1;
        trackPosition = 0;
        queuedTrack = -1;
        stageScores = new int[5];
        messageTimer = 0;
        // Corners of the rectangle from (68,3) to (108,12), listed in order around its edge.
        cornerX = new int[]{68, 108, 108, 68};
        cornerY = new int[]{3, 3, 12, 12};
        highlightColor = 65280;
        commandBuffer = new byte[400];
        bufferLength = 0;
        numberBuffer = new byte[12];
        // Parallel particle arrays with a fixed capacity of 120 slots. All five must keep the same
        // length.
        particleX = new int[120];
        particleY = new int[120];
        particleDx = new int[120];
        particleDy = new int[120];
        particleLife = new byte[120];
        particlesActive = false;
        showHud = true;
        hudHeight = 20;
        trailPoints = new int[2][40];
        // rankColors and rankWidths are parallel arrays with 9 entries each. Adding a rank means
        // extending both.
        rankColors = new int[]{2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816};
        rankWidths = new int[]{10, 7, 14, 6, 6, 7, 6, 5, 16};
        pendingAction = -1;
        dialogResult = -1;
        dialogHeight = 66;
        textIds = new int[2];
        textLines = new String[2];
        textOffsets = new short[2][];
        textImages = new Image[2][];
        textPage = -2;
        // One entry per level, 11 in all. levelTimes below has the same count and must stay in
        // step with it.
        levelGoals = new byte[]{3, 3, 4, 5, 5, 4, 3, 3, 5, 4, 5};
        isSoundOn = false;
        currentSound = -1;
        pendingSound = -1;
        charWidths = new byte[106];
        levelTimes = new short[]{12000, 10000, 10000, 13000, 24000, 10000, 23000, 13000, 28000, 10000, 4000};
        bossHealth = 0;
        bossPhase = 0;
        bossTimer = 0;
        bossX = 0;
        bossY = 0;
        drawOrder = new short[24];
        demoMode = false;
        selectedItem = -1;
        autoSave = true;
        // Quarter sine wave, one entry per degree from 0 to 90 (91 entries), in fixed point where
        // 256 means 1.0. Example: index 30 gives 127 and index 45 gives 181, about 0.707 * 256.
        sineTable = new short[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100,
                104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177,
                181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232,
                233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255,
                255, 255, 255, 256};
        keyMaps = new int[][]{{1, 16384, 128, 1024, 16}, {1, 16384, 128, 2048, 8192}, {1, 16384, 128, 2048, 32},
                {1, 16384, 128, 2048, 64}};
        keyMapIndex = 0;
    }

    public GameCanvas() {
        setFullScreenMode(true);
        // 176x208 is the logical screen size that every state draws at.
        backBuffer = Image.createImage(176, 208);
        screenGraphics = backBuffer.getGraphics();
        // 36608 = 176 * 208 source pixels. 146432 = 352 * 416 pixels for the 2x output.
        backPixels = new int[36608];
        scaledPixels = new int[146432];
    }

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
     * Every state draws into the 176x208 backBuffer through screenGraphics, and the frame reaches
     * the display only through drawDoubledScreen at the end. Drawing straight to the given
     * Graphics would be overwritten by the upscale.
     */
    public final void paint(final Graphics graphics) {
        // Kept in a static only so drawDoubledScreen can reach the display's Graphics.
        GameCanvas.screenGraphics2 = graphics;
        Graphics graphics2 = GameCanvas.screenGraphics;
        graphics2.setColor(0);
        switch (GameCanvas.gameState) {
            case 0: {
                if (GameCanvas.logoAnim == null) {
                    loadLogo();
                }
                // The clip is reset before clearing because an earlier draw may have left it
                // narrowed.
                graphics2.setClip(0, 0, 176, 208);
                graphics2.fillRect(0, 0, 176, 208);
                GameCanvas.logoAnim.draw(graphics2, 0, 23, 87, 0);
                graphics2.setColor(15761440);
                graphics2.fillRect(38, 180, GameCanvas.progressBarWidth, 3);
                break;
            }
            case 2: {
                graphics2.setClip(0, 0, 176, 208);
                graphics2.fillRect(0, 0, 176, 208);
                drawWrappedText(graphics2, 1066, 0, 20, 10, 136, 188, 3, 17, 0, 0);
                drawMenuRow(graphics2, -1, 31);
                break;
            }
            case 3: {
                graphics2.setClip(0, 0, 176, 208);
                graphics2.fillRect(0, 0, 176, 208);
                drawTextAt(graphics2, 19, 88, 97, 17, 0, 0);
                drawMenuRow(graphics2, 1, 0);
                break;
            }
            case 4: {
                graphics2.setClip(0, 0, 176, 208);
                GameCanvas.logoAnim.draw(graphics2, 0, 0, 0, 0);
                // Blinks the prompt, showing it on 5 of every 9 animTick values.
                if (GameCanvas.animTick % 9 < 5) {
                    drawTextAt(graphics2, 20, 88, 183, 17, 0, 0);
                    break;
                }
                break;
            }
            case 5: {
                drawHud(graphics2, -1);
                // While a dialog is pending the menu rows are not drawn. The overlay at the end of
                // paint draws the dialog instead.
                if (GameCanvas.pendingAction != -1) {
                    break;
                }
				// Seven entries from text id 1049. When save byte 2 is non-zero, an eighth entry
				// is added and the list starts one id earlier, at 1048. It is also lifted 8 px
				// (hitflash -8) so the taller list keeps its position.
				int options = 7;
				int base = 1049;
				int hitflash;
				if (getSaveByte(2) != 0) {
					++options;
					--base;
					hitflash = -8;
				} else {
					hitflash = 0;
				}
				int hideExtra = -1;
				// Without hasMissingUrl, the entry with id 1050 is hidden. The list is pushed down
				// 8 px to balance the lost row.
				if (!GameCanvas.hasMissingUrl) {
					hitflash += 8;
				}
				for (int option = 0; option < options; ++option) {
					int yoff = 0;
					if (!GameCanvas.hasMissingUrl) {
						// Hidden entry: later entries move up one 18 px row. Example: base 1048,
						// option 3 draws at 50 + (3 - 1) * 18 + hitflash. menuCursor is still
						// compared with the raw option index, so cursor values must follow the
						// same numbering, including the hidden slot.
						if (base + option == 1050) {
							continue;
						}
						if (base + option > 1050) {
							--yoff;
						}
					} else if (base + option == 1050) {
						// With hasMissingUrl, entry 1050 stays visible but is drawn with transform
						// 2, and its row index is kept for the arrow below.
						hideExtra = option;
					}

					int transform = (GameCanvas.menuCursor == option) ? 0 : 1;
					if (hideExtra == option) {
						transform = 2;
					}

					drawTextAt(graphics2, base + option, 88, 50 + (option + yoff) * 18 + hitflash, 17, (GameCanvas.menuCursor == option ? 1 : 0) | 0x1000, transform);
				}
				// The blinking arrow appears only while save byte 5 is 0 and entry 1050 is on
				// screen.
				if (getSaveByte(5) == 0 && hideExtra >= 0 && GameCanvas.animTick % 9 < 5) {
					if (GameCanvas.arrowImage == null) {
						GameCanvas.arrowImage = loadImage("/n");
					}
					graphics2.setClip(0, 0, 176, 208);
					// Anchor 20 is Graphics.TOP | Graphics.LEFT, so (150, y) is the image's
					// top-left corner, level with the entry's row.
					graphics2.drawImage(GameCanvas.arrowImage, 150, 50 + hideExtra * 18 + hitflash, 20);
				}
				drawMenuRow(graphics2, -1, 2);
				break;
            }
            case 6: {
                drawLevelSelect(graphics2);
                break;
            }
            case 7: {
                drawHud(graphics2, -1);
                if (GameCanvas.pendingAction != -1) {
                    break;
                }
				for (int item = 0; item < 2; ++item) {
					if (item == 0) {
						// The label is built in commandBuffer, so bufferLength is reset first.
						// Otherwise the text would be appended to the previous contents. Id -2
						// draws the assembled buffer.
						GameCanvas.bufferLength = 0;
						copyText(1059);
						copyText(22);
						copyText((isSoundOn ? 29 : 30));
						drawTextAt(graphics2, -2, 88, 80 + item * 18, 17, (GameCanvas.menuCursor == item ? 1 : 0) | 0x1000, (GameCanvas.menuCursor == item ? 0 : 1));
					} else {
						drawTextAt(graphics2, 1061, 88, 80 + item * 18, 17, (GameCanvas.menuCursor == item ? 1 : 0) | 0x1000, (GameCanvas.menuCursor == item ? 0 : 1));
					}
				}
				drawMenuRow(graphics2, 3, 2);
				break;
            }
            case 8: {
                paintMenu(graphics2);
                break;
            }
            case 9: {
                drawHud(graphics2, -1);
                if (GameCanvas.nextScene == 18) {
                    drawTextAt(graphics2, 26, 88, 35, 17, 4097, 1);
                }
                drawWrappedText(graphics2, 39, 0, 20, 55, 136, 138, 3, 17, 0, 0);
                drawMenuRow(graphics2, 3, -1);
                break;
            }
            case 11: {
                drawHud(graphics2, -1);
                drawWrappedText(graphics2, 1065, 0, 20, 40, 136, 148, 3, 17, 0, 0);
                if (GameCanvas.nextScene == 5) {
                    drawMenuRow(graphics2, 3, -1);
                }
                else {
                    drawMenuRow(graphics2, -1, 32);
                }
                break;
            }
            case 12: {
                drawHud(graphics2, -1);
                for (int item = 0; item < 3; ++item) {
                    drawTextAt(graphics2, 1056 + item, 88, 50 + item * 18, 17, (GameCanvas.menuCursor == item ? 1 : 0) | 0x1000, (GameCanvas.menuCursor == item ? 0 : 1));
                }
                drawMenuRow(graphics2, 3, 2);
                break;
            }
            case 13: {
                drawHud(graphics2, -1);
				// Shows unlocked levels: save byte 4 plus one, or all 11 when save byte 2 is 2. 11
				// matches the lengths of levelGoals and levelTimes. Rows are 14 px apart, so the
				// 11th row sits at y = 36 + 10 * 14 = 176.
				int n = getSaveByte(4) + 1;
				if (getSaveByte(2) == 2) {
					n = 11;
				}

				for (int item = 0; item < n; ++item) {
					GameCanvas.bufferLength = 0;
					writeNumber(item + 1);
					copyText(1024 + item);
					drawTextAt(graphics2, -2, 18, 36 + item * 14, 20, 4096, (GameCanvas.currentLevel == item ? 0 : 1));
				}
                drawMenuRow(graphics2, 3, 2);
                break;
            }
            case 14: {
                // Shake only changes cameraY2 for this one render and restores it afterwards, so
                // offsets never accumulate between frames.
                final short saveY = cameraY2;
                if (GameCanvas.shakeTimer > 0) {
                    // nextInt() >>> 1 is non-negative, so % 7 gives 0..6 and the offset is 1..7
                    // px. The sign flips with fpsCounter parity, making the view jitter up and
                    // down.
                    cameraY2 += (short)((1 + (random.nextInt() >>> 1) % 7) * (((GameCanvas.fpsCounter & 0x1) == 0x0) ? -1 : 1));
                    // The shaken camera is clamped to 0..maxOffset so render never looks outside
                    // the map.
                    if (GameCanvas.cameraY2 < 0) {
                        GameCanvas.cameraY2 = 0;
                    }
                    else if (GameCanvas.cameraY2 > GameCanvas.maxOffset) {
                        GameCanvas.cameraY2 = GameCanvas.maxOffset;
                    }
                }
                render(graphics2);
                if (GameCanvas.shakeTimer > 0) {
                    // shakeTimer counts painted frames, not game ticks.
                    --GameCanvas.shakeTimer;
                    GameCanvas.cameraY2 = saveY;
                    break;
                }
                break;
            }
            case 18: {
                render(graphics2);
                graphics2.setClip(0, 0, 176, 208);
                graphics2.setColor(0);
                // Hatches the paused scene with 45-degree lines 2 px apart. Starting at x = -178
                // lets lines that begin off-screen still cover the left edge down to row 178.
                for (int item = -178; item < 176; item += 2) {
                    graphics2.drawLine(item, 0, item + 178, 178);
                }
                // Black bands 40 px high at top and bottom (rows 0..39 and 168..207) frame the
                // pause menu.
                graphics2.fillRect(0, 0, 176, 40);
                graphics2.fillRect(0, 168, 176, 40);
				if (GameCanvas.pendingAction == -1) {
					for (int item = 0; item < 6; ++item) {
						// Row 4 is the sound toggle: text 27, then 22, then 29 or 30 depending on
						// isSoundOn, all in one buffer.
						if (item == 4) {
							GameCanvas.bufferLength = 0;
							copyText(27);
							copyText(22);
							copyText((isSoundOn ? 29 : 30));
							drawTextAt(graphics2, -2, 88, 58 + item * 15, 17, (GameCanvas.menuCursor == item ? 1 : 0) | 0x1000, (GameCanvas.menuCursor == item ? 0 : 1));
						} else {
							drawTextAt(graphics2, 23 + item, 88, 58 + item * 15, 17, (GameCanvas.menuCursor == item ? 1 : 0) | 0x1000, (GameCanvas.menuCursor == item ? 0 : 1));
						}
					}
					drawMenuRow(graphics2, 3, 2);
				}
                break;
            }
            case 19: {
                drawHud(graphics2, -1);
                // The +1 keeps the bar visible at 0% (width 1). At loadProgress 99 it fills the
                // full 116 px frame.
                final int width = (GameCanvas.loadProgress + 1) * 116 / 100;
                drawWrappedText(graphics2, 1024 + GameCanvas.currentLevel, 0, 5, 52, 166, 208, 3, 17, 0, 0);
                graphics2.setColor(11636740);
                graphics2.setClip(0, 0, 176, 208);
                graphics2.fillRect(30, 160, width, 11);
                graphics2.drawRect(30, 160, 116, 11);
                drawTextAt(graphics2, 33, 88, 162, 17, 4096, 0);
                break;
            }
            case 20: {
                drawMenu(graphics2);
                break;
            }
            case 21: {
                drawHud(graphics2, 1035);
                GameCanvas.bufferLength = 0;
                writeNumber(GameCanvas.currentLevel + 1);
                copyText(1024 + GameCanvas.currentLevel);
                drawTextAt(graphics2, -2, 88, 55, 17, 4096, 0);
                drawWrappedText(graphics2, 1036 + GameCanvas.currentLevel, 0, 18, 62, 140, 208, 3, 20, 0, 0);
                graphics2.setClip(0, 0, 176, 208);
                if (GameCanvas.nextScene == 15) {
                    drawMenuRow(graphics2, -1, 31);
                    break;
                }
                drawMenuRow(graphics2, 3, 31);
                break;
            }
            case 22: {
                drawHud(graphics2, -1);
                drawWrappedText(graphics2, 1087, 0, 0, 80, 176, 208, 6, 17, 0, 0);
                GameCanvas.bufferLength = 0;
                copyText(1088);
                final byte[] commandBuffer = GameCanvas.commandBuffer;
                final int bufferLength = GameCanvas.bufferLength;
                // Appends one raw byte between the two texts. bufferLength must be advanced by
                // hand here, since only copyText advances it otherwise.
                GameCanvas.bufferLength = bufferLength + 1;
                commandBuffer[bufferLength] = 63;
                copyText(levelTextId(GameCanvas.chosenIndex));
                drawTextAt(graphics2, -2, 88, 140, 17, 0, 0);
                // Unlike state 19, there is no +1 offset, so the bar is empty at 0 and reaches the
                // 116 px frame at 100.
                final int width2 = GameCanvas.loadProgress * 116 / 100;
                graphics2.setColor(11636740);
				graphics2.setClip(0, 0, 176, 208);
				graphics2.fillRect(30, 160, width2, 11);
				graphics2.drawRect(30, 160, 116, 11);
                drawTextAt(graphics2, 33, 88, 162, 17, 4096, 0);
                break;
            }
            case 23: {
                fillGradient(graphics2, 0, 0, 176, 208, 0, 250);
                drawWrappedText(graphics2, 40, 0, 0, 0, 176, 208, 6, 3, 0, 0);
                drawMenuRow(graphics2, -1, 31);
                break;
            }
            case 24: {
                drawHud(graphics2, -1);
                drawWrappedText(graphics2, 1062, 0, 20, 40, 136, 148, 3, 17, 0, 0);
                drawMenuRow(graphics2, 3, 32);
                break;
            }
        }
        // A pending dialog is drawn over whatever the current state painted.
        if (GameCanvas.pendingAction >= 0) {
            drawBandBackground(graphics2);
            drawWrappedText(graphics2, GameCanvas.pendingAction, 0, 0, 84, 176, 80, 3, 1, 0, 0);
            drawMenuRow(graphics2, 1, 0);
        }
        graphics2.setClip(0, 0, 176, 209);
        graphics2.setColor(0);
        graphics2.drawLine(0, 208, 176, 208);
        drawDoubledScreen(GameCanvas.screenGraphics2);
        // Queues run() on the event thread after this paint returns, so each finished paint
        // schedules the next game step.
        this.display.callSerially(this);
    }

    private static void drawDoubledScreen(Graphics g) {
        // 2x nearest-neighbour upscale: draw the 176x208 backbuffer onto the
        // display as a 352x416 image, every pixel becoming a 2x2 block.
        GameCanvas.backBuffer.getRGB(GameCanvas.backPixels, 0, 176, 0, 0, 176, 208);
        // Scratch state lives in statics. scaleDstRow advances by two output rows (704 = 2 * 352)
        // per source row, and scaleSrcRow by one source row (176).
        GameCanvas.scaleDstRow = 0;
        GameCanvas.scaleSrcRow = 0;
        GameCanvas.scaleY = 0;
        while (GameCanvas.scaleY < 208) {
            GameCanvas.scaleDstIndex = GameCanvas.scaleDstRow;
            GameCanvas.scaleX = 0;
            while (GameCanvas.scaleX < 176) {
                // Each source pixel is written twice side by side, filling 352 pixels of the
                // current output row.
                GameCanvas.scalePixel = GameCanvas.backPixels[GameCanvas.scaleSrcRow + GameCanvas.scaleX];
                GameCanvas.scaledPixels[GameCanvas.scaleDstIndex] = GameCanvas.scalePixel;
                GameCanvas.scaledPixels[GameCanvas.scaleDstIndex + 1] = GameCanvas.scalePixel;
                GameCanvas.scaleDstIndex += 2;
                GameCanvas.scaleX++;
            }
            // The finished output row is copied into the row below instead of being scaled again,
            // giving the vertical doubling.
            System.arraycopy(GameCanvas.scaledPixels, GameCanvas.scaleDstRow, GameCanvas.scaledPixels, GameCanvas.scaleDstRow + 352, 352);
            GameCanvas.scaleDstRow += 704;
            GameCanvas.scaleSrcRow += 176;
            GameCanvas.scaleY++;
        }
        // processAlpha is false, so the backbuffer's pixels are drawn opaque.
        g.drawRGB(GameCanvas.scaledPixels, 0, 352, 0, 0, 352, 416, false);
    }
}
