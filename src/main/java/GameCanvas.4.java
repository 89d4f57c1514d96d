import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static PlayerEntity dataStore;
    public static Entity bonusSprite;
    public static Entity bonusItem;
    public static Entity headerSprite;
    public static Entity targetSprite;
    public static Entity ballSprite;
    public static Entity buttonSprite;
    public static Entity cursorSprite2;
    public static Entity timedEntity;
    public static int logoScrollY;
    public static int bossHealthShown;
    public static int bossHealthFlash;
    public static int frameTick = 0;
    public static byte fadeLevel;
    public static int fadeStep2;
    public static Entity[] effects;
    public static byte[] collisionMap;
    public static int tileSize;
    public static short bgStartX;
    public static short cameraTop;
    public static short cameraX2;
    public static short cameraY2;
    public static short maxViewX;
    public static short maxOffset;
    public static int coinCount2;
    public static int dstOffset;
    public static short[] inputKeys = new short[4];
    public static Entity[] actors;
    public static short[] drawLinks;
    public static short drawHead = -1;
    public static int frameIndex2;
    public static Random random = new Random();
    public static int gameState = 0;
    public static SpriteSheet logoAnim;
    public static Image backdrop;
    public static int killCount;
    public static byte[] fontData;
    public static byte[] altLevelData;
    public static short[] bossX;
    public static short[] altFrameOffsets;
    public static int fontLen;
    public static int enemyCount;
    public static int coinCount;
    public static int keyCount;
    public static int iconTimer;
    public static int[] iconPos;
    public static boolean cutscene;
    public static boolean isGameOver;
    public static boolean cameraMoving;
    public static short offsetX;
    public static short comboTimer;
    public static int swipeStart;
    public static int gameMode;
    public static int ammo;
    public static int highScore;
    public static int easing;
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    private static int fxPhase;
    private static int fxAmplitude;
    private static int fxDecay;
    private static int fxTarget;
    private static int fxBaseX;
    private static int fxBaseY;
    public static int jumpCount;
    public static int[] chunkSizes;
    public static boolean flipPending;
    public static int hitFlash;
    public static int scrollPos;
    public static int frameBudget;
    public static final int[] barX;
    public static final int[] barY;
    public static int arrowColor;
    public static int textScroll;
    public static boolean textAtEnd;
    public static boolean logoShown;
    public static byte[] commandBuffer;
    public static int bufferLength;
    public static Image frameImage;
    public static int pendingAction;
    public static int cutsceneTick;
    public static boolean hintShown;
    public static int msgPos;
    public static int msgTick;
    public static int msgId;

    /**
     * The camera source is chosen by priority: the target hint, then a pan in progress, then
     * cutscene drift, then mode 1 centring, and otherwise following the player.
     */
    private static void updateCamera() {
        short tx;
        if (targetSprite != null && hintShown) {
            // 88 and 89 are half of the 176 x 178 play area, so the sprite is centred.
            cameraX2 = (short) (targetSprite.posX - 88);
            cameraY2 = (short) (targetSprite.posY - 89);
        } else if (jumpCount > 0) {
            if (jumpCount >= 0) {
                fxPhase += fxBaseX;
                fxAmplitude += fxBaseY;
                fxDecay -= fxBaseX;
                fxTarget -= fxBaseY;
                jumpCount--;
                if (jumpCount == 0) {
                    // Once the last step has run, the leftover distance is rounded toward zero to
                    // an even value, so 7 becomes 6 and -7 becomes -6.
                    fxBaseX = (fxDecay / 2) << 1;
                    fxBaseY = (fxTarget / 2) << 1;
                }
            }
            // A zero step leaves the camera alone. Otherwise the step is added to the camera,
            // clamped to 0..maxViewX, and reset so it is applied only once.
            if (fxPhase != 0) {
                fxPhase += cameraX2;
                fxPhase = Math.min(maxViewX, fxPhase);
                fxPhase = Math.max(fxPhase, 0);
                cameraX2 = (short) fxPhase;
                fxPhase = 0;
            }
            if (fxAmplitude != 0) {
                fxAmplitude += cameraY2;
                fxAmplitude = Math.min(maxOffset, fxAmplitude);
                fxAmplitude = Math.max(fxAmplitude, 0);
                cameraY2 = (short) fxAmplitude;
                fxAmplitude = 0;
            }
        } else if (cutscene) {
            // swipeStart and ammo step by 1 toward gameMode and highScore every easing + 3 frames.
            // The camera then moves by them every easing frames, or every frame when easing is 0.
            if (!flipPending) {
                if (swipeStart < gameMode) {
                    if (frameTick % (easing + 3) == 0) {
                        swipeStart++;
                    }
                } else if (swipeStart > gameMode && frameTick % (easing + 3) == 0) {
                    swipeStart--;
                }
                if (ammo < highScore) {
                    if (frameTick % (easing + 3) == 0) {
                        ammo++;
                    }
                } else if (ammo > highScore && frameTick % (easing + 3) == 0) {
                    ammo--;
                }
                if (easing == 0 || frameTick % easing == 0) {
                    cameraX2 = (short) (cameraX2 + swipeStart);
                    offsetX = (short) (offsetX + swipeStart);
                    cameraY2 = (short) (cameraY2 + ammo);
                    comboTimer = (short) (comboTimer + ammo);
                }
            }
        } else if (PlayerEntity.mode == 1) {
            if (PlayerEntity.mount != null) {
                // The camera centres on the midpoint of the two entities. For example, x 100 and
                // 200 give 150 - 88 = 62.
                cameraX2 = (short) (((bonusItem.posX + dataStore.posX) >> 1) - 88);
                cameraY2 = (short) (((bonusItem.posY + dataStore.posY) >> 1) - 89);
            } else if (Entity.ally != null) {
                cameraX2 = (short) (((bonusItem.posX + Entity.ally.posX) >> 1) - 88);
                cameraY2 = (short) (((bonusItem.posY + Entity.ally.posY) >> 1) - 89);
            } else {
                cameraX2 = (short) (bonusItem.posX - 88);
                cameraY2 = (short) (bonusItem.posY - 89);
            }
        } else {
            if (PlayerEntity.mode == 2) {
                bgStartX = (short) (dataStore.posX - 88 + 82);
            } else if (dataStore.action == 20) {
                bgStartX = (short) (dataStore.getCenter(true)[0] - 88 + (dataStore.facing == -1 ? 0 : 30));
            } else if (((Entity) dataStore).animFrame == 0 && !isGameOver && PlayerEntity.mount == null) {
                if (PlayerEntity.nearbyItem != null) {
                    // The camera aims 60 % toward the player and 40 % toward the nearby item.
                    // Player 100 and item 200 give (600 + 800) / 10 - 88 = 52.
                    bgStartX = (short) (((dataStore.posX * 6) + (PlayerEntity.nearbyItem.posX * 4)) / 10 - 88);
                }
            } else {
                bgStartX = (short) (dataStore.posX - 88 + (dataStore.facing == -1 ? -5 : 30));
            }
            // The camera is lifted by the body height plus one tile, with a minimum of 20 px.
            int tx2 = (((Entity) dataStore).bounds[3] - ((Entity) dataStore).bounds[1]) + tileSize;
            if (tx2 < 20) {
                tx2 = 20;
            }
            // cameraTop is recomputed only when isIdleOnGround returns false. Otherwise it keeps
            // its last value.
            if (!dataStore.isIdleOnGround()) {
                if (PlayerEntity.mode == 2) {
                    cameraTop = (short) ((dataStore.posY - tx2) - 89);
                } else if (PlayerEntity.nearbyItem != null) {
                    cameraTop = (short) ((((dataStore.posY - tx2) + PlayerEntity.nearbyItem.posY) / 2) - 89);
                } else if (dataStore.isSliding()) {
                    cameraTop = (short) (dataStore.posY - 89);
                } else {
                    cameraTop = (short) ((dataStore.posY - tx2) - 89);
                }
            }
            if (isGameOver) {
                cameraX2 = bgStartX;
                cameraY2 = cameraTop;
            } else {
                // The remaining distance to the target is left in cameraDeltaX and cameraDeltaY
                // for clampCameraStep. Action 15 outside cutscenes passes 18 instead of 10.
                cameraDeltaX = bgStartX - cameraX2;
                cameraDeltaY = cameraTop - cameraY2;
                if (!cutscene && dataStore.action == 15) {
                    clampCameraStep(18);
                } else {
                    clampCameraStep(10);
                }
            }
        }
        // Keep the camera within the horizontal limits set by the bonus sprite
        if (bonusSprite != null && (targetSprite == null || !hintShown) && (tx = bonusSprite.attrs[11]) >= 0) {
            cameraX2 = (short) Math.max(cameraX2, (bonusSprite.posX - 88) - tx);
        }
        // A negative attrs[12] means no right limit, just as a negative attrs[11] means no left
        // limit.
        if (bonusSprite != null && (targetSprite == null || !hintShown)) {
            short tx3 = bonusSprite.attrs[12];
            if (tx3 >= 0) {
                cameraX2 = (short) Math.min(cameraX2, (bonusSprite.posX - 88) + tx3);
            }
        }
        // moveCamera runs after the bonus-sprite limits but before the final clamp to the map.
        if (cameraMoving) {
            moveCamera(false);
        }
        if (cameraX2 < 0) {
            cameraX2 = 0;
        } else if (cameraX2 > maxViewX) {
            cameraX2 = maxViewX;
        }
        if (cameraY2 < 0) {
            cameraY2 = 0;
        } else if (cameraY2 > maxOffset && (targetSprite == null || !hintShown)) {
            cameraY2 = maxOffset;
        }
        // This records the visible rectangle as left, top, right, bottom for the 176 x 178 play
        // area.
        inputKeys[0] = cameraX2;
        inputKeys[1] = cameraY2;
        inputKeys[2] = (short) (cameraX2 + 176);
        inputKeys[3] = (short) (cameraY2 + 178);
    }

    /**
     * Starts a pan that brings world point (x, y) to the view centre (88, 89) over t2 frames.
     * fxDecay and fxTarget hold the distance still to cover. t2 must be positive, which also keeps
     * the division below from dividing by zero. Nothing starts while frameIndex2 is -1.
     */
    private static void startShake(int x, int y, int t2) {
        if (frameIndex2 != -1) {
            if (t2 > 0) {
                fxDecay = (x - cameraX2) - 88;
                fxTarget = (y - cameraY2) - 89;
                jumpCount = t2;
                // Each step is the per-frame share of the distance, rounded toward zero to an even
                // number. For example, a distance of 50 over 4 frames gives 50/4 = 12, then 12/2*2
                // = 12. That moves 48 in total, and the 2 left over stays in fxDecay.
                fxBaseX = ((fxDecay / jumpCount) / 2) << 1;
                fxBaseY = ((fxTarget / jumpCount) / 2) << 1;
            }
        }
    }

    private static void render(Graphics g2) {
        if (!flipPending) {
            drawScrollingMap(g2);
        } else if (gameMode > 0) {
            if (gameState != 18) {
                scrollPos += gameMode;
            }
            if (scrollPos >= frameBudget) {
                scrollPos = 0;
            }
            // The camera is swapped only for the background draw and restored before the actors
            // draw, so actors keep the real camera. The scroll offset wraps at frameBudget
            // horizontally and at 178 vertically, and it does not advance while gameState is 18.
            short tx = cameraX2;
            cameraX2 = (short) (hitFlash + scrollPos);
            drawScrollingMap(g2);
            cameraX2 = tx;
        } else {
            if (gameState != 18) {
                scrollPos += highScore;
            }
            if (scrollPos >= 178) {
                scrollPos = 0;
            }
            short ty = cameraY2;
            cameraY2 = (short) (hitFlash - scrollPos);
            drawScrollingMap(g2);
            cameraY2 = ty;
        }
        g2.setClip(0, 0, 176, 178);
        // Actors are drawn in list order through drawLinks, starting at drawHead. A negative link
        // ends the list.
        short idx = drawHead;
        while (idx >= 0) {
            actors[idx].draw(g2);
            idx = drawLinks[idx];
        }
        if (PlayerEntity.mode == 1) {
            drawArrow(g2, PlayerEntity.findArrowTarget(bonusItem, true), bonusItem);
        }
        if (timedEntity != null) {
            if (fadeLevel != 5) {
                if ((timedEntity.flags & 2048) != 0) {
                    drawClock(g2, timedEntity.timer);
                }
                if (gameState != 18) {
                    timedEntity.timer--;
                }
                if (timedEntity.timer < 0) {
                    // timedEntity is cleared before the event fires, so a handler that installs a
                    // new timed entity is not overwritten.
                    Entity tmp2 = timedEntity;
                    timedEntity = null;
                    if (tmp2.attrs[9] >= 0) {
                        effects[tmp2.attrs[9]].handleEvent(3, tmp2.health2);
                    }
                }
            }
        }
        drawHud(g2);
        if (enemyCount > 0) {
            g2.setClip(0, 0, 176, 178);
            // The white 2 px border shows only on odd counts, so it blinks while enemyCount counts
            // down.
            if ((enemyCount & 1) == 1) {
                g2.setColor(16777215);
                g2.fillRect(0, 0, 176, 2);
                g2.fillRect(0, 176, 176, 2);
                g2.fillRect(0, 2, 2, 174);
                g2.fillRect(174, 2, 2, 174);
            }
            if (enemyCount > 0) {
                enemyCount--;
            }
        }
        // When fadeLevel is 4, targetSprite is dereferenced here and must not be null.
        if (gameState != 18 && (fadeLevel != 4 || (targetSprite.attrs[9] != 2 && targetSprite.attrs[9] != 4 && targetSprite.attrs[9] != 5))) {
            ballSprite.setSequenceAt(0, 0, cameraX2 + 5, cameraY2 + 178);
            ballSprite.draw(g2, false);
        }
        // keyCount 2 closes the bars and keyCount 1 opens them. coinCount stays within 0..24, and
        // keyCount returns to 0 at either end. Neither moves while gameState is 18.
        if (keyCount == 2 && gameState != 18) {
            coinCount++;
            if (coinCount >= 24) {
                coinCount = 24;
                keyCount = 0;
            }
        } else if (keyCount == 1 && gameState != 18) {
            coinCount--;
            if (coinCount <= 0) {
                coinCount = 0;
                keyCount = 0;
            }
        }
        if (coinCount > 0) {
            // This flags the HUD backdrop for a redraw, since the bars paint over it.
            chunkSizes[1] = 1;
            g2.setClip(0, 0, 176, 208);
            g2.setColor(0);
            // Letterbox bars grow from the top and bottom. At coinCount 24 each is 104 px, half of
            // 208, and together they cover the screen. At 12 each is 52 px.
            int exParam = coinCount * 104 / 24;
            g2.fillRect(0, 0, 176, exParam);
            g2.fillRect(0, 208 - exParam, 176, exParam);
        }
    }

    private static void drawClock(Graphics g2, int m2) {
        g2.setClip(0, 0, 176, 208);
        // The first field is m2 / 60 and the second is m2 % 60, each zero-padded. For example, 125
        // shows as 02:05.
        int ms = m2 / 60;
        int mm = m2 % 60;
        bufferLength = 0;
        if (ms < 10) {
            writeNumber(0);
        }
        writeNumber(ms);
        copyText(22);
        if (mm < 10) {
            writeNumber(0);
        }
        writeNumber(mm);
        g2.setColor(4339761);
        g2.drawLine(barX[0] + 1, barY[0] - 1, barX[1] - 2, barY[1] - 1);
        g2.drawLine(barX[0], barY[0], barX[3], barY[3] - 1);
        g2.setColor(9733755);
        g2.drawLine(barX[3] + 1, barY[3], barX[2] - 2, barY[2]);
        g2.drawLine(barX[1] - 1, barY[1], barX[2] - 1, barY[2] - 1);
        // At 120 or below, this text is drawn only on even frames, so it blinks.
        if (m2 > 120 || (frameTick & 1) == 0) {
            drawTextAt(g2, -2, 89, 1, 17, 1, 2);
        }
        if (!cutscene && (frameTick & 1) == 0) {
            drawTextAt(g2, 18, 89, 11, 17, 1, 2);
        }
    }

    private static void drawArrow(Graphics g2, Entity targetA, Entity targetB) {
        byte dir;
        if (targetA == null) {
            return;
        }
        int dx = targetA.posX - targetB.posX;
        int dy = targetA.posY - targetB.posY;
        // No arrow is drawn when the target is closer than 10 by combinedMagnitude.
        if (combinedMagnitude(dx, dy) < 10) {
            return;
        }
        int sx = 0;
        int sy = 0;
        if (buttonSprite != null) {
            // dir is 0..7. Values 0, 1 and 7 place the arrow at the top edge; 1, 2 and 3 at the
            // right edge; 4 and 0 centre it horizontally. The sprite sequence index equals dir.
            dir = getDirectionCode(8, dx, dy);
            // Place the arrow at the screen edge facing the target
            if (dir == 0 || dir == 1 || dir == 7) {
                sy = inputKeys[1] + 15;
            } else if (dir == 2 || dir == 6) {
                sy = inputKeys[1] + 104;
            } else {
                sy = inputKeys[3] - 15;
            }
            if (dir == 1 || dir == 2 || dir == 3) {
                sx = inputKeys[2] - 15;
            } else if (dir == 0 || dir == 4) {
                sx = inputKeys[0] + 88;
            } else {
                sx = inputKeys[0] + 15;
            }
            buttonSprite.setSequenceAt(0 + dir, 0, sx, sy);
            buttonSprite.draw(g2);
        }
    }

    private static void drawTriangle(Graphics g2, int x, int y, int direction) {
        g2.setClip(0, 0, 176, 208);
        g2.setColor(arrowColor);
        // Cases 0 and 1 point the apex up and down, and cases 2 and 3 point it left and right.
        // Other values draw nothing.
        switch (direction) {
            case 0:
                g2.drawLine(x, y - 2, x, y - 2);
                g2.drawLine(x - 1, y - 1, x + 1, y - 1);
                g2.drawLine(x - 2, y, x + 2, y);
                g2.drawLine(x - 3, y + 1, x + 3, y + 1);
                return;
            case 1:
                g2.drawLine(x, y + 2, x, y + 2);
                g2.drawLine(x - 1, y + 1, x + 1, y + 1);
                g2.drawLine(x - 2, y, x + 2, y);
                g2.drawLine(x - 3, y - 1, x + 3, y - 1);
                return;
            case 2:
                g2.drawLine(x + 1, y - 3, x + 1, y + 3);
                g2.drawLine(x, y - 2, x, y + 2);
                g2.drawLine(x - 1, y - 1, x - 1, y + 1);
                g2.drawLine(x - 2, y, x - 2, y);
                break;
            case 3:
                g2.drawLine(x - 1, y - 3, x - 1, y + 3);
                g2.drawLine(x, y - 2, x, y + 2);
                g2.drawLine(x + 1, y - 1, x + 1, y + 1);
                g2.drawLine(x + 2, y, x + 2, y);
                return;
            default:
                break;
        }
    }

    private static void drawHud(Graphics g2) {
        int weather;
        if ((weather = chunkSizes[2]) > 0 && gameState != 18) {
            g2.setClip(0, 0, 176, 178);
            if (weather == 2) {
                drawWeather(g2);
                // Occasional lightning strikes
                if (random.nextInt() % 100 == 0) {
                    g2.setClip(0, 0, 176, 178);
                    for (int bolts = randomRange(0, 3); bolts >= 0; bolts--) {
                        drawLightning(g2, randomRange(10, 166), randomRange(0, 10), 0, randomRange(50, 178));
                    }
                }
            }
        }
        if (cutscene) {
            if (chunkSizes[0] >= 0) {
                if (iconTimer > 0) {
                    // The icon is hidden on frames where iconTimer is divisible by 3. It is drawn
                    // twice, 1 px apart, to form a shadow.
                    if (iconTimer % 3 != 0) {
                        g2.setClip(0, 0, 176, 178);
                        drawTextAt(g2, chunkSizes[0], iconPos[0] - cameraX2 + 1, iconPos[1] - cameraY2 + 0, 17, 0, 0);
                        drawTextAt(g2, chunkSizes[0], iconPos[0] - cameraX2, iconPos[1] - cameraY2 + 0, 17, 0, 2);
                    }
                    iconTimer--;
                } else {
                    chunkSizes[0] = -1;
                }
            }
        } else if (chunkSizes[0] >= 0) {
            if (iconTimer > 0) {
                setStatusIcon(5, chunkSizes[0] == 8 ? 17 : chunkSizes[0]);
                iconTimer--;
            } else {
                chunkSizes[0] = -1;
                if (fadeLevel != 4 || !hintShown) {
                    setStatusIcon(7, 0);
                }
            }
        }
        // Boss health bar
        if (Entity.boss != null && (Entity.boss.flags & 2) != 0) {
            int barLen;
            // The bar is scaled to 88 px and rounds down, but it keeps at least 1 px while the
            // boss lives. For example, hp 1 of 300 gives 0 and is raised to 1, and hp 10 of 300
            // gives 2. maxHp must not be 0.
            if ((barLen = 88 * Entity.boss.hp / Entity.boss.maxHp) == 0 && Entity.boss.hp > 0) {
                barLen = 1;
            }
            int lowHealth = Entity.boss.hp < Entity.boss.maxHp / 3 ? 1 : 0;
            if (Entity.boss.hp == Entity.boss.maxHp) {
                bossHealthShown = Entity.boss.hp;
                bossHealthFlash = 0;
            } else if (bossHealthShown != Entity.boss.hp) {
                bossHealthFlash = 5;
                bossHealthShown = Entity.boss.hp;
            }
            g2.setClip(0, 0, 176, 178);
            g2.setColor(0);
            g2.drawLine(44, 2, 132, 2);
            g2.drawLine(44, 6, 132, 6);
            g2.drawLine(43, 3, 43, 5);
            g2.drawLine(133, 3, 133, 5);
            g2.setColor(12105912);
            g2.drawLine(44, 3, 132, 3);
            g2.setColor(8684676);
            g2.drawLine(44, 4, 132, 4);
            g2.setColor(7039851);
            g2.drawLine(44, 5, 132, 5);
            if (barLen > 0) {
                // The post-decrement makes the bar white on odd counts. A hit sets the count to 5,
                // so the bar flashes white on three frames.
                if (bossHealthFlash != 0 && (bossHealthFlash-- & 1) != 0) {
                    g2.setColor(16777215);
                    g2.drawLine(44, 3, 44 + barLen, 3);
                    g2.drawLine(44, 4, 44 + barLen, 4);
                    g2.drawLine(44, 5, 44 + barLen, 5);
                } else if (lowHealth != 0) {
                    g2.setColor(16724787);
                    g2.drawLine(44, 3, 44 + barLen, 3);
                    g2.setColor(14680064);
                    g2.drawLine(44, 4, 44 + barLen, 4);
                    g2.setColor(11928323);
                    g2.drawLine(44, 5, 44 + barLen, 5);
                } else {
                    g2.setColor(8452372);
                    g2.drawLine(44, 3, 44 + barLen, 3);
                    g2.setColor(7334672);
                    g2.drawLine(44, 4, 44 + barLen, 4);
                    g2.setColor(3257859);
                    g2.drawLine(44, 5, 44 + barLen, 5);
                }
            }
        }
        if (cutsceneTick == 0 && hintShown) {
            g2.setColor(0);
            g2.setClip(0, 0, 176, 208);
            g2.fillRect(0, 0, 176, 208);
        }
        if (chunkSizes[3] > 0) {
            int textId = chunkSizes[3] == 1 ? 36 : 35;
            g2.setClip(0, 0, 176, 208);
            int bandH;
            // Above 40 the band shrinks as fadeStep2 rises, so 44 gives 12 px. Otherwise the band
            // is 16 px tall, centred on y 104.
            if (fadeStep2 > 40) {
                bandH = 56 - fadeStep2;
            } else {
                bandH = 16;
            }
            int bandY = 104 - (bandH >> 1);
            g2.setColor(4802365);
            g2.fillRect(0, bandY, 176, bandH);
            g2.setColor(14136637);
            g2.drawLine(0, bandY - 1, 176, bandY - 1);
            g2.drawLine(0, bandY + bandH, 176, bandY + bandH);
            g2.setColor(0);
            g2.drawLine(0, bandY - 2, 176, bandY - 2);
            g2.drawLine(0, bandY + bandH + 1, 176, bandY + bandH + 1);
            if (fadeStep2 < 40) {
                int textX;
                if (fadeStep2 >= 0) {
                    // The text slides from x 88 at step 0 to x 0 at step 25. For example, step 10
                    // gives 52.
                    textX = (50 - (fadeStep2 << 1)) * 88 / 50;
                } else {
                    textX = 88;
                }
                drawTextAt(g2, textId, textX, 100, 17, 4097, 1);
            }
        }
        if (fadeLevel == 4 && hintShown) {
            int textId = -1;
            if (chunkSizes[4] > 0) {
                textId = chunkSizes[4];
            }
            if (targetSprite == null || targetSprite.attrs[9] != 2) {
                if (targetSprite != null && targetSprite.attrs[9] == 4) {
                    g2.setClip(0, 0, 176, 208);
                    g2.setColor(0);
                    g2.fillRect(0, 0, 176, 47);
                    g2.fillRect(0, 110, 176, 98);
                    g2.drawImage(frameImage, 5, 12, 0);
                    g2.setColor(11571203);
                    g2.drawLine(0, 10, 176, 10);
                    g2.drawLine(0, 26, 176, 26);
                    drawTextBox(g2, textId, 0, 0, 100, 176, 90, 13, 3, 4096, 0);
                    arrowColor = 11635200;
                    // Scrolling moves in 5 px steps. It stops once textAtEnd is set and never goes
                    // below 0.
                    if (isKeyPressed(4098, false)) {
                        if (!textAtEnd) {
                            textScroll += 5;
                        }
                    } else if (isKeyPressed(65, false) && textScroll > 0) {
                        textScroll -= 5;
                    }
                    drawMenuRow(g2, -1, 31);
                    return;
                }
                if (targetSprite != null && targetSprite.attrs[9] == 5) {
                    g2.setClip(0, 0, 176, 208);
                    g2.setColor(0);
                    g2.fillRect(0, 100, 176, 108);
                    if (!logoShown) {
                        drawTextBox(g2, 1086, 0, 0, 110, 176, 83, 3, 17, 0, 0);
                        textScroll++;
                    } else {
                        if (logoScrollY > 135) {
                            logoScrollY -= 2;
                        }
                        g2.setClip(0, 110, 176, 83);
                        logoAnim.drawFrame(g2, 0, 23, logoScrollY, 0);
                    }
                    drawMenuRow(g2, -1, 32);
                    return;
                }
                g2.setClip(0, 0, 176, 208);
                g2.setColor(0);
                g2.fillRect(0, 0, 176, 40);
                g2.fillRect(0, 168, 176, 40);
                g2.setColor(-14973696);
                g2.drawLine(0, 38, 176, 38);
                g2.drawLine(0, 168, 176, 168);
                if (cutsceneTick > 10) {
                    drawTextAt(g2, 34, 88, 15, 17, 0, 1);
                }
                drawTextBox(g2, textId, 0, 8, 168, 160, 40, 3, 3, 0, 1);
                return;
            }
            g2.setClip(0, 0, 176, 208);
            g2.setColor(0);
            g2.fillRect(0, 0, 176, 50);
            g2.fillRect(0, 158, 176, 50);
            if (cutsceneTick > 10) {
                drawTextAt(g2, 34, 88, 178, 17, 0, 1);
            }
            // A new id restarts the typed reveal, and -1 keeps showing the current message.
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
                // Ids with either bit of 0x8400 set index the alternate offset table by their low
                // 10 bits. textWidth applies the same split.
                if ((textId & 0x8400) != 0) {
                    offsets = altFrameOffsets;
                    textId &= 0x3ff;
                } else {
                    offsets = bossX;
                }
                if (offsets != null) {
                    // The text length is the gap between consecutive offsets, so the table needs
                    // an entry at textId + 1.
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
                    drawTypedText(g2, msgId, 0, shownChars, 6, 54, 20, 0, 3);
                    drawTypedText(g2, msgId, 0, shownChars, 5, 53, 20, 0, 0);
                    return;
                }
            }
        } else if (chunkSizes[1] > 0) {
            g2.setClip(0, 178, 176, 30);
            g2.drawImage(backdrop, 0, 178, 20);
            chunkSizes[1] = 0;
        }
    }

    private static void drawMenuRow(Graphics g2, int rightText, int leftText) {
        int y = 196;
        // A pending action raises the row to y 132, and the clip runs from there to the bottom of
        // the screen.
        if (pendingAction >= 0) {
            y = 132;
        }
        g2.setClip(0, y, 176, 208 - y);
        drawTextAt(g2, leftText, 5, y, 20, 0, 0);
        drawTextAt(g2, rightText, 171, y, 24, 0, 0);
    }

    /**
     * Text -1 has width 0. Text -2 reads commandBuffer from index 0. Widths are summed up to a -1
     * byte, with at most 400 characters.
     */
    private static int textWidth(int txt, int flag) {
        if (txt == -1) {
            return 0;
        }
        byte[] data = null;
        short[] mod = null;
        int s2 = 0;
        int e2 = 400;
        if (txt == -2) {
            data = commandBuffer;
        } else if ((txt & 33792) != 0) {
            data = altLevelData;
            mod = altFrameOffsets;
            txt &= 1023;
        } else {
            data = fontData;
            mod = bossX;
        }
        if (mod != null) {
            s2 = 0 + mod[txt];
            e2 = 400 + mod[txt];
        }
        int i2 = 0;
        int w = 0;
        while (s2 + i2 < e2 && data[s2 + i2] != -1) {
            w += charWidth(data[s2 + i2], flag);
            i2++;
        }
        return w;
    }
}
