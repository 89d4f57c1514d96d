/**
 * Runs the player character as a state machine driven once per tick by update(). update() first
 * honours freeze and ride handling, then lets the static mode pick a per-tick handler: mode 1
 * steers GameCanvas.companionCursor, mode 2 steers the carried linked entity, and modes 0 and 3
 * fall through to the normal path. On that path the terrain probe fills static Entity flags,
 * updateState() and its helpers read input and those flags and write nextState, and velocities
 * (256ths of a pixel, shifted right 8 before move) are integrated. Multi-step moves go through the
 * static three-slot actionQueue, which feeds one state per finished animation, and changeState()
 * commits whatever is pending. mode, the queue, actionsLeft and the ride fields are static, so the
 * static companion methods reach them alongside GameCanvas.hero.
 */
public final class PlayerEntity extends Entity
{

    /**
     * Overwrites all three slots and activates the queue. update() then copies slot 0 into
     * nextState on the same tick, because queueIndex is 0, and takes each later slot when an
     * animation finishes, going idle at a -1 slot or after the third. For example, queueActions(2,
     * 24, -1) turns first (state 2) and fires (state 24) after the turn animation, and the queue
     * then goes idle.
     */
    private static void queueActions(int first, int second, int third)
    {
        actionQueue[0] = first;
        actionQueue[1] = second;
        actionQueue[2] = third;
        queueIdle = false;
    }

    /**
     * With restored false this is a fresh start: health capacity comes from attrs[7] scaled by
     * difficulty, and mode, stock and powerLevel are reset. With attrs[7] = 100, difficulty 0
     * gives 100 + 25 = 125 and difficulty 2 gives 100 - 25 = 75. Every step after the if runs on
     * both paths, so motion, the queue and health are reset even when restoring.
     */
    public final void reset(boolean restored)
    {
        if(!restored)
        {
            zOrder = -6;
            nextState = -1;
            maxHealth = attrs[7];
            if(GameCanvas.difficulty == 0)
                maxHealth += maxHealth >> 2;
            else
            if(GameCanvas.difficulty == 2)
                maxHealth -= maxHealth >> 2;
            stock = 0;
            mode = 0;
            powerLevel = 1;
            settle();
        }
        pendingBounceTicks = 0;
        moveY = 0;
        moveX = 0;
        velocityY = 0;
        velocityX = 0;
        accelY = 0;
        accelX = 0;
        actionsLeft = 15;
        // the action queue is static: drop what was left queued in the last level or before a restart
        queueIdle = true;
        queueIndex = 0;
        // Committing state 1 right away starts the idle animation before super.reset and the
        // bounds calculation run.
        nextState = 1;
        changeState();
        // Bit 0x200000 is the flag that findTarget and the cursor hit test require on candidates.
        flags |= 0x200000;
        visibility = 1;
        linked = null;
        trackedEntity = null;
        mount = null;
        // Facing is derived from flag bit 0: set gives -1, clear gives 1. endCompanionMode uses
        // the same rule.
        facing = (byte)((flags & 1) != 0 ? -1 : 1);
        super.reset(restored);
        computeBounds(true, bounds);
        // The tile row and column use PATTERN_SIZE, matching the companion placement in
        // startCompanionMode().
        tileRow = (byte)(posY / GameCanvas.PATTERN_SIZE);
        tileColumn = (byte)(posX / GameCanvas.PATTERN_SIZE);
        updateTile();
        // Health is refilled on every reset, including restored ones, so a restore never keeps a
        // partly drained bar.
        health = maxHealth;
        GameCanvas.drawPanel(1, 0);
    }

    /**
     * Commits a pending nextState exactly once and clears it; -1 means nothing is pending and the
     * call does nothing. Entry speeds are set here so each state starts moving on its first tick.
     * State 4 gets 2560 (10 px per tick) and state 3 gets 1536 (6 px per tick), with the sign
     * taken from facing.
     */
    public final void changeState()
    {
        if(nextState == -1)
            return;
        state = nextState;
        if(nextState == 4)
            velocityX = facing != -1 ? 2560 : -2560;
        nextState = -1;
        if(state == 3)
            velocityX = facing != -1 ? 1536 : -1536;
        int animationId = state;
        // Crouching (state 6) re-probes the terrain with fresh bounds. It picks animation 52
        // instead of 6 when Entity.ledgeAhead is set for the current facing.
        if(state == 6)
        {
            animation = 1;
            Entity.probeTerrain(computeBounds(true, null), facing);
            if(Entity.ledgeAhead)
                animationId = 52;
        }
        setAnimation(animationId);
    }

    /**
     * Damage is ignored while hurtTimer is positive, once health is zero, during animations 16, 17
     * or 18, and in mode 2. Each accepted hit sets 9 ticks of protection, and update() counts
     * these down. Health is clamped at zero. At zero the mode and queue are cleared and state 26
     * is forced; that state's handler ends the level after its animation.
     */
    public final void takeDamage(Entity attacker, int amount)
    {
        if(hurtTimer > 0 || health <= 0 || animation == 17 || animation == 18 || animation == 16)
            return;
        if(mode == 2)
            return;
        // Requesting an interrupt makes a repeating shot or throw state stop after its current
        // cycle instead of looping.
        interruptFlag = -1;
        hurtTimer = 9;
        health -= amount;
        health = health >= 0 ? health : 0;
        flashTimer = 4;
        if(health <= 0)
        {
            mode = 0;
            queueIdle = true;
            queueIndex = 0;
            forceState(26);
        }
        GameCanvas.drawPanel(1, 0);
    }

    /**
     * Entered from handleModeTick when mode 0 holds stock. It also requests an interrupt so any
     * looping shot ends and the next fire press can choose throws (state 42).
     */
    private void enterStockMode()
    {
        mode = 3;
        GameCanvas.drawPanel(1, 0);
        interruptFlag = -1;
    }

    /**
     * Leaves mode 3 and empties the stock. Only when depleted is true is state 54 forced; its
     * handler returns to idle once its animation ends.
     */
    private void finishAction(boolean depleted)
    {
        stock = 0;
        mode = 0;
        GameCanvas.drawPanel(1, 0);
        if(depleted)
            forceState(54);
    }

    /**
     * Static because it drives the singleton GameCanvas.hero and GameCanvas.companionCursor. The companion appears
     * 36 px right of and 33 px above the ally if there is one, otherwise the player. The current
     * actionsLeft is parked in savedActionsLeft while the companion uses its own count, starting
     * at 5.
     */
    public static void startCompanionMode()
    {
        mode = 1;
        GameCanvas.hero.forceState(34);
        if(Entity.ally != null)
        {
            GameCanvas.companionCursor.posX = (short)(Entity.ally.posX + 36);
            GameCanvas.companionCursor.posY = (short)(Entity.ally.posY - 33);
        } else
        {
            GameCanvas.companionCursor.posX = (short)(GameCanvas.hero.posX + 36);
            GameCanvas.companionCursor.posY = (short)(GameCanvas.hero.posY - 33);
        }
        // Bit 512 (0x200) is one of the flags findTarget requires; endCompanionMode clears it
        // again with the mask 0xfffffdff.
        GameCanvas.companionCursor.flags |= 512;
        GameCanvas.companionCursor.setAnimation(0);
        GameCanvas.companionCursor.enable();
        GameCanvas.companionCursor.tileRow = (byte)(GameCanvas.companionCursor.posY / GameCanvas.PATTERN_SIZE);
        GameCanvas.companionCursor.tileColumn = (byte)(GameCanvas.companionCursor.posX / GameCanvas.PATTERN_SIZE);
        GameCanvas.companionCursor.updateTile();
        savedActionsLeft = actionsLeft;
        actionsLeft = 5;
        GameCanvas.drawPanel(1, 0);
    }

    /**
     * Ends mode 1 and points the camera back at the hero. With hero posX 500 facing 1,
     * cameraTargetX is 500 - 88 + 30 = 442; facing -1 adds -5 instead, giving 407.
     */
    public static void endCompanionMode()
    {
        mode = 0;
        GameCanvas.hero.forceState(1);
        GameCanvas.companionCursor.flags &= 0xfffffdff;
        GameCanvas.cameraTargetX = (short)(GameCanvas.hero.posX - 88 + (GameCanvas.hero.facing == -1 ? -5 : 30));
        // The vertical offset is the hero's box height plus one tile, but at least 20. With a 40
        // px box and tileSize 16 the offset is 56, so posY 300 gives cameraTargetY 300 - 56 - 89 =
        // 155.
        int height = GameCanvas.hero.bounds[3] - GameCanvas.hero.bounds[1] + GameCanvas.tileSize;
        int offset = height >= 20 ? height : 20;
        GameCanvas.cameraTargetY = (short)(GameCanvas.hero.posY - offset - 89);
        GameCanvas.isGameOver = true;
        GameCanvas.companionCursor.interruptFlag = 0;
        // Swaps actionsLeft with savedActionsLeft, so the companion's remaining count is kept for
        // the next session.
        int previous = savedActionsLeft;
        savedActionsLeft = actionsLeft;
        actionsLeft = previous;
        GameCanvas.drawPanel(1, 0);
        // Facing and bounds are rebuilt from flag bit 0 because forceState(1) and the companion
        // session may have left them changed.
        GameCanvas.hero.facing = (byte)((GameCanvas.hero.flags & 1) != 0 ? -1 : 1);
        GameCanvas.hero.computeBounds(true, GameCanvas.hero.bounds);
    }

    /**
     * Called only in modes 0 and 3; update() clears nearbyTarget in every other mode.
     */
    private void updateNearbyTarget()
    {
        if(nearbyTarget != null)
        {
            // The nearby target is dropped once bit 8 of its flags clears or it is more than 160 px
            // away. A new one is searched within 150 px, so a small hysteresis band avoids
            // flicker.
            if((nearbyTarget.flags & 8) == 0 || GameCanvas.combinedMagnitude(posX - nearbyTarget.posX, posY - nearbyTarget.posY) > 160)
                nearbyTarget = null;
        } else
        {
            nearbyTarget = findNearby(150, true);
        }
    }

    /**
     * Returns true when the mode used up the tick (modes 1 and 2), in which case update() skips
     * the terrain probe, state logic and movement. In mode 0, holding stock switches to mode 3.
     * Mode 3 ends when stock runs out or when forceRelease is set, and forceRelease is cleared
     * here so it acts once. Only an empty stock passes depleted = true and plays state 54.
     */
    private boolean handleModeTick()
    {
        if(mode == 1)
        {
            handleCompanionInput();
            return true;
        }
        if(mode == 2)
        {
            handleCarry();
            return true;
        }
        if(mode == 0)
        {
            if(stock > 0)
                enterStockMode();
        } else
        if(mode == 3)
            if(stock <= 0 || forceRelease)
            {
                finishAction(stock <= 0);
                forceRelease = false;
            }
        return false;
    }

    /**
     * Handles the jump and fall states 8, 9, 10, 11, 14, 15 and 19. The Entity flags read here
     * come from the probeTerrain call that update() makes earlier in the same tick.
     */
    private void updateJumpStates()
    {
        switch(state)
        {
        // Jump windup: when it ends, the player launches at -3328 with gravity 768 and 7 px per
        // tick forward. update() adds accelY after this handler each tick, so velocityY runs
        // -3328, -2560, -1792, -1024, -256 and then 512. State 9 switches to 10 when it first sees
        // the value at or above 0.
        case 8:
            if(animationDone)
            {
                velocityY = -3328;
                accelY = 768;
                velocityX = facing != -1 ? 1792 : -1792;
                nextState = 9;
                return;
            }
            break;

        case 9:
            if(animationDone)
                holdLastFrame();
            if(velocityY >= 0)
                nextState = 10;
            // A ladder is grabbed only if the player is not just leaving one. The player snaps to
            // ladderX and rises 45 px; handleLadderInput adds 45 back on every way off the ladder.
            if(Entity.ladderHere && !leavingLadder)
            {
                nextState = 21;
                posX = (short)Entity.ladderX;
                posY -= 45;
                velocityX = 0;
                velocityY = 0;
                accelY = 0;
                return;
            }
            // Reaching a ledge snaps to its coordinates and stops all motion. State 12 then hands
            // over to state 13, which steps one tile forward.
            if(Entity.ledgeReached)
            {
                nextState = 12;
                posX = (short)Entity.ledgeX;
                posY = (short)Entity.ledgeY;
                velocityX = 0;
                velocityY = 0;
                accelY = 0;
                return;
            }
            break;

        case 10:
            if(animationDone)
                holdLastFrame();
            // Landing. If stepDown is set and the tile one tileSize ahead reads 4, posY is snapped
            // to the top of its tile minus one. With tileShift 4, posY 70 becomes 64 and then 63.
            // Velocity is zeroed before the fast-fall test below, so a landing tick never also
            // picks state 15.
            if(Entity.floorLeft || Entity.floorRight)
            {
                if(Entity.stepDown && GameCanvas.getTileValue(posX + facing * GameCanvas.tileSize, posY, true, 7) == 4)
                {
                    posY >>= GameCanvas.tileShift;
                    posY <<= GameCanvas.tileShift;
                    posY--;
                }
                velocityX = 0;
                velocityY = 0;
                accelY = 0;
                nextState = 11;
            }
            // At 2560 (10 px per tick) or more, the descent becomes the long fall (state 15),
            // which can hurt on landing.
            if(velocityY >= 2560)
                nextState = 15;
            if(Entity.ladderHere && !leavingLadder)
            {
                nextState = 21;
                posX = (short)Entity.ladderX;
                posY -= 45;
                velocityX = 0;
                velocityY = 0;
                accelY = 0;
                return;
            }
            if(Entity.ledgeReached)
            {
                nextState = 12;
                posX = (short)Entity.ledgeX;
                posY = (short)Entity.ledgeY;
                velocityX = 0;
                velocityY = 0;
                accelY = 0;
                return;
            }
            break;

        case 11:
            if(animationDone)
            {
                nextState = 1;
                return;
            }
            // Boarding a lift is tried only on frame 1 of the landing animation.
            if(frame == 1)
            {
                tryBoardLift();
            }
            break;

        // Moves 3 px per tick during the animation and rises 32 px at its end. No nextState is set
        // here; the queued follow-up (state 0 from requestJump) takes over.
        case 19:
            velocityX = facing * 768;
            if(animationDone)
            {
                velocityX = 0;
                posX += facing * 0;
                posY -= 32;
                settle();
                computeBounds(true, bounds);
            }
            break;

        // On frame 2 the code looks two tiles ahead and one tile plus 1 px down. A tile value of 5
        // or more means a short step: the player moves 24 px forward and one tile down and goes to
        // state 0. Otherwise, when the animation ends, the player moves 24 px forward and 45 px
        // down and falls as state 15 with gravity.
        case 14:
            if(frame == 2 && GameCanvas.getTileValue(posX + (GameCanvas.tileSize << 1) * facing, posY + GameCanvas.tileSize + 1, true, 7) >= 5)
            {
                nextState = 0;
                posX += facing != -1 ? 24 : -24;
                posY += GameCanvas.tileSize;
                settle();
                computeBounds(true, bounds);
                return;
            }
            if(animationDone)
            {
                nextState = 15;
                accelY = 768;
                posX += facing != -1 ? 24 : -24;
                posY += 45;
                settle();
                computeBounds(true, bounds);
                return;
            }
            break;

        case 15:
            // A living kind-3 entity below is stomped (state 16) if it is ahead of the player or
            // less than 5 px behind, measured along facing. For facing 1, posX 100 accepts
            // below.posX above 95.
            Entity below = findBelow(3);
            if(below != null && below.health > 0 && (facing == -1 && posX - below.posX > -5 || facing == 1 && posX - below.posX < 5))
            {
                nextState = 16;
                linked = below;
                return;
            }
            if(Entity.floorLeft || Entity.floorRight)
            {
                // Landing faster than 4864 (19 px per tick) costs (velocityY - 4864) >> 8 health;
                // for example 7424 costs 2560 >> 8 = 10. hurtTimer is cleared first so the
                // protection window cannot swallow this damage.
                if(velocityY > 4864)
                {
                    hurtTimer = 0;
                    takeDamage(this, (velocityY - 4864) >> 8);
                } else
                {
                    nextState = 11;
                }
                velocityX = 0;
                velocityY = 0;
                accelY = 0;
                return;
            }
            if(Entity.ladderHere && !leavingLadder)
            {
                nextState = 21;
                posX = (short)Entity.ladderX;
                posY -= 45;
                velocityX = 0;
                velocityY = 0;
                accelY = 0;
                return;
            }
            if(Entity.wallHit)
                velocityX = 0;
            break;
        }
    }

    /**
     * Handles the repeating shot states 24, 25, 53 and 55 and the throw state 42. Each shot state
     * spawns its projectiles when its animation finishes, then repeats until an interrupt is
     * requested. At powerLevel 1 one shot is spawned. At level 2 the powerLevel < 3 branch and the
     * level-2 branch both run, giving two shots. Level 3 skips the first branch and spawns three
     * shots at fixed offsets.
     */
    private void updateActionStates()
    {
        switch(state)
        {
        case 25:
        case 55:
        case 24:
            if(animationDone)
            {
                int shotX = posX;
                int shotY = posY - 33;
                // State 55 fires upward from 33 + 40 px above the feet; at level 2 the second shot
                // starts 5 px higher.
                if(state == 55)
                {
                    shotX += facing != -1 ? 1 : -2;
                    shotY -= 40;
                    if(powerLevel < 3)
                        spawn(15, 43, 0, 12, shotX, shotY);
                    if(powerLevel == 2)
                        spawn(15, 43, 0, 12, shotX, shotY - 5);
                    else
                    if(powerLevel == 3)
                    {
                        spawn(15, 43, 0, 12, shotX, shotY);
                        spawn(15, 43, 0, 12, shotX + (facing != -1 ? 3 : -3), shotY - 5);
                        spawn(15, 43, 0, 12, shotX + (facing != -1 ? -3 : 3), shotY - 7);
                    }
                } else
                if(state == 24)
                {
                    // State 24 offsets the muzzle 22 units along the angle -90 + 45·facing, using
                    // GameCanvas.cos and sin results shifted right 8, then lifts it 5 px.
                    shotX += 22 * GameCanvas.cos(-90 + facing * 45) >> 8;
                    shotY += 22 * GameCanvas.sin(-90 + facing * 45) >> 8;
                    shotY -= 5;
                    // If the muzzle tile reads 5, the object (9, 50) is spawned at the muzzle
                    // instead of any shots. The same check appears in states 25 and 53.
                    if(GameCanvas.getTileValue(shotX, shotY, true, 7) == 5)
                    {
                        spawn(9, 50, 0, 0, shotX, shotY);
                    } else
                    {
                        if(powerLevel < 3)
                            spawn(15, 42, facing != -1 ? 1 : 7, 12, shotX, shotY);
                        if(powerLevel == 2)
                        {
                            shotX += 5 * GameCanvas.cos(-90 + facing * 45) >> 8;
                            shotY += 5 * GameCanvas.sin(-90 + facing * 45) >> 8;
                            spawn(15, 42, facing != -1 ? 1 : 7, 12, shotX, shotY);
                        } else
                        if(powerLevel == 3)
                        {
                            shotX = posX + (facing != -1 ? 25 : -25);
                            shotY = posY - 33 - 27;
                            int direction = facing != -1 ? 1 : 7;
                            Entity firstShot = spawn(15, 42, direction, 12, posX + (facing != -1 ? 15 : -15), posY - 33 - 25);
                            // Some level-3 shots have bit 0x200 cleared, so findTarget skips them.
                            firstShot.flags &= 0xfffffdff;
                            Entity secondShot = spawn(15, 42, direction, 12, posX + (facing != -1 ? 10 : -10), posY - 33 - 17);
                            secondShot.flags &= 0xfffffdff;
                            spawn(15, 42, direction, 12, shotX, shotY);
                        }
                    }
                } else
                {
                    // State 25 fires horizontally from 30 px in front of the player at the height
                    // of posY - 33.
                    int frontX = facing != -1 ? shotX + 30 : shotX - 30;
                    if(GameCanvas.getTileValue(frontX, shotY, true, 7) == 5)
                    {
                        spawn(9, 50, 0, 0, frontX, shotY);
                    } else
                    {
                        if(powerLevel < 3)
                            spawn(15, 41, facing != -1 ? 2 : 6, 12, frontX, shotY);
                        if(powerLevel == 2)
                        {
                            frontX += facing != -1 ? 10 : -10;
                            spawn(15, 41, facing != -1 ? 2 : 6, 12, frontX, shotY);
                        } else
                        if(powerLevel == 3)
                        {
                            frontX = posX + (facing != -1 ? 30 : -30);
                            shotY = posY - 33;
                            int direction = facing != -1 ? 2 : 6;
                            spawn(15, 41, direction, 12, frontX, shotY);
                            spawn(15, 41, direction, 12, posX + (facing != -1 ? 45 : -45), shotY + 2);
                            spawn(15, 41, direction, 12, posX + (facing != -1 ? 60 : -60), shotY - 2);
                        }
                    }
                }
                actionsLeft--;
                GameCanvas.drawPanel(1, 0);
                // interruptFlag -1 means an interrupt was requested. Only then does the attack
                // return to idle, or to state 5 if it started crouched (attackOrigin 2).
                // Otherwise the state repeats.
                if(interruptFlag == -1)
                {
                    if(attackOrigin == 2)
                        nextState = 5;
                    else
                        nextState = 1;
                    attackOrigin = 0;
                    interruptFlag = 0;
                }
            }
            // actionsLeft is counted down per shot and refilled to 15 once it reaches zero.
            if(actionsLeft <= 0)
            {
                actionsLeft = 15;
                GameCanvas.drawPanel(1, 0);
            }
            break;

        // The crouched shot is fired from 23 px above the feet. Its tile check is made 12 px back
        // from the muzzle, toward the player, and an interrupt returns to crouch (state 6) rather
        // than idle.
        case 53:
            if(animationDone)
            {
                int baseX = posX;
                int shotY = posY - 23;
                int frontX;
                if(GameCanvas.getTileValue((frontX = facing != -1 ? baseX + 30 : baseX - 30) - 12 * facing, shotY, true, 7) == 5)
                {
                    spawn(9, 50, 0, 0, frontX - 12 * facing, shotY);
                } else
                {
                    if(powerLevel < 3)
                        spawn(15, 41, facing != -1 ? 2 : 6, 12, frontX, shotY);
                    if(powerLevel == 2)
                    {
                        frontX += facing != -1 ? 10 : -10;
                        spawn(15, 41, facing != -1 ? 2 : 6, 12, frontX, shotY);
                    } else
                    if(powerLevel == 3)
                    {
                        frontX = posX + (facing != -1 ? 30 : -30);
                        int direction = facing != -1 ? 2 : 6;
                        spawn(15, 41, direction, 12, frontX, shotY);
                        Entity secondShot = spawn(15, 41, direction, 12, posX + (facing != -1 ? 45 : -45), shotY + 2);
                        secondShot.flags &= 0xfffffdff;
                        Entity thirdShot = spawn(15, 41, direction, 12, posX + (facing != -1 ? 60 : -60), shotY - 2);
                        thirdShot.flags &= 0xfffffdff;
                    }
                }
                actionsLeft--;
                GameCanvas.drawPanel(1, 0);
                if(interruptFlag == -1)
                {
                    nextState = 6;
                    interruptFlag = 0;
                }
            }
            if(actionsLeft <= 0)
            {
                actionsLeft = 15;
                GameCanvas.drawPanel(1, 0);
            }
            break;

        // Throw: the object is spawned on the third tick of the state, 18 px ahead and 40 px up,
        // and takes one unit of stock. A throw that empties the stock lets handleModeTick end mode
        // 3 on a later tick.
        case 42:
            frameCounter++;
            if(frameCounter == 3)
            {
                spawn(13, 49, facing, 1542, posX + 18 * facing, posY - 40);
                stock--;
                GameCanvas.drawPanel(1, 0);
            }
            if(animationDone)
            {
                frameCounter = 0;
                // Throwing continues while stock remains, no interrupt was requested and the throw
                // did not start crouched.
                if(interruptFlag != -1 && stock != 0 && attackOrigin != 2)
                    break;
                if(attackOrigin == 2)
                    nextState = 5;
                else
                    nextState = 1;
                attackOrigin = 0;
                interruptFlag = 0;
            }
            break;
        }
        // The release check runs every tick in these states, so letting go of the key at any point
        // marks the current cycle as the last.
        if(GameCanvas.wasKeyReleased(262881))
            interruptFlag = -1;
    }

    /**
     * Dispatches on state. Simple states are handled inline, and the ladder, crouch, jump and shot
     * groups go to their own handlers. Handlers only write nextState or fill the queue; update()
     * commits the result through changeState afterwards.
     */
    private void updateState()
    {
        switch(state)
        {
        case 0:
            if(animationDone)
            {
                nextState = 1;
                return;
            }
            break;

        // Idle and its two variants hold the player still and read input every tick. After more
        // than 30 idle ticks in state 1, one of 45 or 46 is picked at random, and the variant
        // returns to 1 when its animation ends.
        case 1:
        case 45:
        case 46:
            velocityX = 0;
            velocityY = 0;
            accelY = 0;
            handleInput();
            idleTimer++;
            if(idleTimer > 30 && state == 1)
            {
                if(Math.abs(GameCanvas.random.nextInt()) % 2 == 0)
                    nextState = 45;
                else
                    nextState = 46;
            }
            if((state == 45 || state == 46) && animationDone)
            {
                nextState = 1;
                idleTimer = 0;
            }
            // Any input that chose a state other than idle, or started the queue, restarts the
            // idle count. This includes the 45 or 46 pick itself.
            if(nextState != -1 && nextState != 1 || !queueIdle)
            {
                idleTimer = 0;
                return;
            }
            break;

        // Turning: releasing the held direction key for the requested side cancels the queued
        // follow-up, such as a walk, so a tap only turns. facingRequest is applied when the
        // animation ends.
        case 2:
            if(GameCanvas.wasKeyReleased(facingRequest != -1 ? 1032 : 260))
            {
                queueIdle = true;
                queueIndex = 0;
            }
            if(animationDone)
            {
                setFacing(facingRequest);
                nextState = 1;
            }
            if(GameCanvas.wasKeyReleased(262816))
            {
                interruptFlag = -1;
                return;
            }
            break;

        // Walking stops when the key for the current facing is released. Walking off solid ground
        // queues a crouch (5) followed by the drop state 14.
        case 3:
            if(GameCanvas.wasKeyReleased(facing != -1 ? 1032 : 260))
                nextState = 1;
            if(!Entity.floorRight && !Entity.floorLeft && !Entity.onPlatform)
            {
                velocityX = 0;
                queueActions(5, 14, -1);
                return;
            }
            break;

        // State 4 ends in a crouch (state 6) when its animation finishes or a wall is hit. Losing
        // the floor queues state 14 alone.
        case 4:
            if(animationDone || Entity.wallHit)
            {
                velocityX = 0;
                nextState = 6;
            }
            if(!Entity.floorRight && !Entity.floorLeft && !Entity.onPlatform)
            {
                velocityX = 0;
                queueActions(14, -1, -1);
                return;
            }
            break;

        case 5:
            if(animationDone)
            {
                nextState = 6;
                return;
            }
            break;

        case 6:
            handleCrouchInput();
            return;

        case 7:
            if(animationDone)
            {
                setFacing(facingRequest);
                nextState = 6;
                return;
            }
            break;

        // After a ledge pull-up (12 then 13) the player steps one tile forward and becomes idle.
        case 13:
            if(animationDone)
            {
                nextState = 1;
                posX += facing * GameCanvas.tileSize;
                return;
            }
            break;

        // Stomp: the linked target takes damage equal to its full health on frame 3 and the link
        // is dropped. The player stays put while ladderBottom is set, and when the animation ends
        // goes to state 0 at a ladder bottom or keeps falling as 15 otherwise. linked must be set
        // before frame 3, which state 15 does on entry.
        case 16:
            if(Entity.ladderBottom)
            {
                velocityX = 0;
                velocityY = 0;
                accelY = 0;
            }
            if(frame == 3)
            {
                linked.takeDamage(this, linked.health);
                linked = null;
            }
            if(animationDone)
            {
                if(Entity.ladderBottom)
                {
                    nextState = 0;
                    return;
                }
                nextState = 15;
                return;
            }
            break;

        // On frame 2 the linked target takes damage equal to its full health; linked is set by
        // whichever input queued 17 or 18.
        case 17:
        case 18:
            if(frame == 2 && linked != null)
            {
                linked.takeDamage(this, linked.health);
                return;
            }
            break;

        // Moves 2 px per tick; at the end the player jumps 36 px ahead. If findAhead, called with
        // false, finds a kind-3 entity, it is linked and the queue runs idle, grab (17), idle.
        case 20:
            velocityX = facing * 512;
            if(animationDone)
            {
                velocityX = 0;
                posX += facing * 36;
                nextState = 1;
                Entity ahead;
                if((ahead = findAhead(GameCanvas.tileSize, 3, 22, false)) != null)
                {
                    linked = ahead;
                    queueActions(1, 17, 1);
                    return;
                }
            }
            break;

        case 54:
            if(animationDone)
                nextState = 1;
            break;

        // Death: when the animation ends the last frame is held, the player settles unless
        // mounted, is destroyed, and the level is ended with GameCanvas.endLevel(null, -1).
        case 26:
            if(animationDone)
            {
                holdLastFrame();
                if(mount == null)
                    settle();
                destroy();
                GameCanvas.endLevel(null, -1);
                return;
            }
            break;

        case 27:
            // A switch (state 27) is released only once its animation ends, attrs[8] is negative
            // and its animation is 0.
            if(animationDone && linked.attrs[8] < 0 && linked.animation == 0)
            {
                linked.forceState(1);
                linked.setFacing(facing);
                return;
            }
            break;

        // A climb step returns to state 21. Vertical speed is stopped unless a slide is in
        // progress, so each up press climbs one step.
        case 22:
            if(animationDone)
            {
                nextState = 21;
                if(!slidingDown)
                {
                    velocityY = 0;
                    return;
                }
            }
            break;

        case 21:
            handleLadderInput();
            return;

        case 53:
        case 55:
        case 24:
        case 25:
        case 42:
            updateActionStates();
            return;

        case 8:
        case 9:
        case 10:
        case 11:
        case 14:
        case 15:
        case 19:
            updateJumpStates();
            return;

        case 12:
            setRecover();
            return;

        default:
            return;
        }
    }

    /**
     * Per-tick entry point, and the order matters. The terrain probe must run before animate and
     * updateState because the handlers read the static Entity flags it sets. Velocity integration
     * follows the state logic so new speeds apply on the same tick. The queue is popped before
     * changeState, so a queued state overrides whatever the handler chose.
     */
    public final void update()
    {
        // While the freeze timer runs, or when it is zero and key mask 262656 is held, only the
        // animation advances: no input, physics or state change.
        if(Entity.freezeTimer > 0 || Entity.freezeTimer == 0 && GameCanvas.isKeyHeld(262656, false))
        {
            animate();
            return;
        }
        if(mode != 0 && mode != 3)
            nearbyTarget = null;
        else
            updateNearbyTarget();
        int oldX = posX;
        int oldY = posY;
        if(hurtTimer > 0)
            hurtTimer--;
        if(rideState != 0)
        {
            updateRide();
            return;
        }
        if(handleModeTick())
            return;
        Entity.probeTerrain(bounds, facing);
        animate();
        updateState();
        velocityX += accelX;
        velocityY += accelY;
        // The first queued slot is taken at once (queueIndex 0) and later slots wait for
        // animationDone, which comes from this tick's animate() call.
        if(!queueIdle && (animationDone || queueIndex == 0))
        {
            nextState = actionQueue[queueIndex];
            queueIndex++;
            if(queueIndex >= actionQueue.length || actionQueue[queueIndex] == -1)
            {
                queueIdle = true;
                queueIndex = 0;
            }
        }
        changeState();
        // Velocities are 256ths of a pixel, so 1536 moves 6 px. When mounted the player is not
        // moved here and only the bounds are refreshed.
        if(mount == null)
            move(velocityX >> 8, velocityY >> 8);
        else
            computeBounds(true, bounds);
        clampToBounds();
        if(oldX != posX || oldY != posY)
            onMoved();
    }

    /**
     * Separates the player horizontally from an overlapping living entity. The other box is read
     * from Entity.otherBounds right after other.computeBounds(true, null). Nothing happens in mode
     * 2, in states 17, 20 and 26, or while climbing.
     */
    public final void collideWith(Entity other)
    {
        if(mode == 2 || state == 17 || state == 20 || state == 26)
            return;
        if(other.health > 0 && !isClimbing())
        {
            short ownBounds[] = Entity.boundsBuffer;
            computeBounds(true, ownBounds);
            int oldX = posX;
            int oldY = posY;
            if(GameCanvas.rectsOverlap(ownBounds, other.computeBounds(true, null)))
            {
                // The push is the overlap along x. With the player's right edge at 110 and the
                // other's left edge at 100, push is -10 and the player moves 10 px left. If the
                // player is mounted, or is standing still while the other moves, the other entity
                // is moved by -push instead; in that case the player's position is unchanged and
                // no clamp follows.
                int push = 0;
                if(posX < other.posX && ownBounds[2] > Entity.otherBounds[0])
                    push = Entity.otherBounds[0] - ownBounds[2];
                else
                if(posX > other.posX && ownBounds[0] < Entity.otherBounds[2])
                    push = Entity.otherBounds[2] - ownBounds[0];
                if(mount != null)
                    other.posX -= push;
                else
                if(velocityX == 0 && other.moveX != 0)
                    other.posX -= push;
                else
                    posX += push;
            }
            if(oldX != posX || oldY != posY)
            {
                clampToBounds();
                onMoved();
            }
            return;
        }
    }

    private void clampToBounds()
    {
        if(GameCanvas.boundary == null)
            return;
        // The player is kept 10 px inside the map edges. A boundary entity can narrow this to its
        // position ±88 ±attrs[11]/[12] when those params are non-negative.
        int maxX = (GameCanvas.mapWidth << GameCanvas.tileShift) - 10;
        int minX = 10;
        short leftLimit;
        if((leftLimit = GameCanvas.boundary.attrs[11]) >= 0)
            minX = (GameCanvas.boundary.posX - 88 - leftLimit) + 10;
        short rightLimit;
        if((rightLimit = GameCanvas.boundary.attrs[12]) >= 0)
            maxX = (GameCanvas.boundary.posX + 88 + rightLimit) - 10;
        if(posX < minX)
        {
            posX = (short) (minX);
            moveX = 0;
        }
        if(posX > maxX)
        {
            posX = (short) (maxX);
            moveX = 0;
        }
    }

    /**
     * Returns the nearest qualifying active object to origin by combinedMagnitude, or null when
     * origin is null or nothing qualifies. Every candidate must differ from origin, have flag bits
     * 0x200000 and 0x200 set, and be alive. In normal mode it must also overlap viewBounds with no
     * ray hit from 45 px above the hero's feet to the candidate. In companion mode it must be kind
     * 3 and outside viewBounds, and the cursor must be within 600 of the hero with a clear ray
     * from hero to cursor.
     */
    public static Entity findTarget(Entity origin, boolean companionMode) {
        if(origin == null)
            return null;
        Entity best = null;
        int bestDistance = -1;
        for(int index = 0; index < GameCanvas.activeObjects.size(); index++)
        {
            Entity candidate = (Entity)GameCanvas.activeObjects.elementAt(index);
            if((companionMode ? candidate.kind == 3 && !GameCanvas.inRect(GameCanvas.viewBounds, candidate.posX, candidate.posY) && GameCanvas.combinedMagnitude(GameCanvas.companionCursor.posX - GameCanvas.hero.posX, GameCanvas.companionCursor.posY - GameCanvas.hero.posY) <= 600 && !GameCanvas.castRay(GameCanvas.hero.posX, GameCanvas.hero.posY - 45, GameCanvas.companionCursor.posX, GameCanvas.companionCursor.posY, 4, 7, new int[2]) : GameCanvas.rectsOverlap(GameCanvas.viewBounds, candidate.computeBounds(true, null)) && !GameCanvas.castRay(GameCanvas.hero.posX, GameCanvas.hero.posY - 45, candidate.posX, candidate.posY, 5, 135, new int[2]))
                    && origin != candidate && (candidate.flags & 0x200000) != 0 && (candidate.flags & 0x200) != 0 && candidate.health > 0)
            {
                int distance = GameCanvas.combinedMagnitude(candidate.posX - origin.posX, candidate.posY - origin.posY);
                // Once a kind-3 candidate is best, only a nearer kind-3 can replace it. A kind-3
                // found after a non-kind-3 must still be nearer to take over.
                if((bestDistance == -1 || distance < bestDistance) && (best == null || best.kind != 3 || best.kind == 3 && candidate.kind == 3))
                {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * Input for idle states, checked in priority order: rolls, walks, down, then up, with the
     * first held key winning by early return. Fire (mask 160) or the action key (262656) is
     * considered only when none of these returned. When mounted, only the two turn keys are read
     * before fire and action. leavingLadder is cleared here, so ladders can be grabbed again once
     * the player is back at idle.
     */
    private void handleInput()
    {
        leavingLadder = false;
        if(mount == null)
        {
            if(GameCanvas.isKeyHeld(2048, true))
            {
                requestRoll(-1);
                return;
            }
            if(GameCanvas.isKeyHeld(8192, true))
            {
                requestRoll(1);
                return;
            }
            if(GameCanvas.isKeyHeld(260, true))
            {
                if(!tryCrossObstacle(-1, false))
                    requestWalk(-1);
                return;
            }
            if(GameCanvas.isKeyHeld(1032, true))
            {
                if(!tryCrossObstacle(1, false))
                    requestWalk(1);
                return;
            }
            // Holding down crouches via state 5, which passes into crouch state 6.
            if(GameCanvas.isKeyHeld(4098, true))
            {
                nextState = 5;
                return;
            }
            if(GameCanvas.isKeyHeld(65, false))
            {
                // Walks the active-entity linked list (drawHead / drawLinks, ending at a
                // negative index) for a living type-3 or type-31 entity above the player within 20
                // px horizontally. If one is found the player fires upward.
                short index = GameCanvas.drawHead;
                Entity above = null;
                for(; index >= 0; index = GameCanvas.drawLinks[index])
                {
                    Entity candidate = GameCanvas.actors[index];
                    if((candidate.kind == 3 || candidate.kind == 31) && (candidate.flags & 8) != 0 && candidate.health > 0 && Math.abs(candidate.posX - posX) <= 20 && candidate.posY < posY)
                    {
                        above = candidate;
                        break;
                    }
                }
                if(above != null)
                {
                    nextState = 55;
                    return;
                }
                // Grabbing a ladder from the ground uses the same 45 px lift and ladderX snap as
                // grabbing it mid-jump.
                if(Entity.ladderHere)
                {
                    nextState = 21;
                    posX = (short)Entity.ladderX;
                    posY -= 45;
                    velocityX = 0;
                    velocityY = 0;
                    accelY = 0;
                    return;
                }
                if(facing == -1)
                {
                    if(!tryCrossObstacle(-1, true))
                        requestJump(-1);
                } else
                if(!tryCrossObstacle(1, true))
                    requestJump(1);
                return;
            }
        } else
        {
            if(GameCanvas.isKeyHeld(260, true))
            {
                if(facing != -1)
                {
                    facingRequest = -1;
                    nextState = 2;
                }
                return;
            }
            if(GameCanvas.isKeyHeld(1032, true))
            {
                if(facing != 1)
                {
                    facingRequest = 1;
                    nextState = 2;
                }
                return;
            }
        }
        if(GameCanvas.isKeyHeld(160, false))
        {
            // Fire aims left only while key mask 32 is also held; otherwise it aims right. Input
            // is cleared so the press is not read again on the next tick.
            int direction = !GameCanvas.isKeyHeld(32, true) ? 1 : -1;
            GameCanvas.clearInput();
            if(mode == 0)
            {
                if(facing != direction)
                {
                    facingRequest = direction;
                    queueActions(2, 24, -1);
                    return;
                } else
                {
                    nextState = 24;
                    return;
                }
            }
            // In mode 3 fire throws instead of shooting, and does nothing when stock is 0.
            if(mode == 3 && stock > 0)
            {
                if(facing != direction)
                {
                    facingRequest = direction;
                    queueActions(2, 42, -1);
                } else
                {
                    nextState = 42;
                }
                frameCounter = 0;
                return;
            }
        } else
        if(GameCanvas.isKeyHeld(262656, false))
        {
            // Action key targets, in order: a kind-3 entity beyond a ledge (strike 18), an idle
            // switch of kind 7 (27), a living kind 3 or 31 ahead (grab 17), or a living kind 3
            // behind (turn, then grab). With none of these it throws in mode 3 or fires state 25
            // otherwise.
            Entity ledgeTarget;
            if(Entity.ledgeAhead && (ledgeTarget = findAhead(GameCanvas.tileSize + 41, 3, 22, true)) != null)
            {
                linked = ledgeTarget;
                queueActions(18, 1, -1);
                return;
            }
            Entity switchTarget;
            if((switchTarget = findAhead(41, 7, 22, true)) != null && switchTarget.animation == 0)
            {
                queueActions(27, 1, -1);
                linked = switchTarget;
                return;
            }
            Entity enemy;
            if((enemy = findAhead(41, 3, 22, true)) != null || (enemy = findAhead(41, 31, 22, true)) != null)
                if(enemy.health > 0)
                {
                    linked = enemy;
                    queueActions(17, 1, -1);
                    return;
                }
            Entity behind;
            if((behind = findAhead(41, 3, 22, false)) != null && behind.health > 0)
            {
                facingRequest = -facing;
                linked = behind;
                queueActions(2, 17, 1);
                return;
            }
            if(mode == 3)
            {
                if(stock > 0)
                {
                    nextState = 42;
                    frameCounter = 0;
                }
            } else
            {
                nextState = 25;
            }
        }
    }

    /**
     * If facing differs, the turn (state 2) runs first and the walk is queued behind it; otherwise
     * the walk starts at once.
     */
    private void requestWalk(int direction)
    {
        if(facing != direction)
        {
            facingRequest = direction;
            queueActions(2, 3, -1);
        } else
        {
            nextState = 3;
        }
    }

    /**
     * A roll is crouch (5) then roll (4), with a turn first when facing differs.
     */
    private void requestRoll(int direction)
    {
        if(facing != direction)
        {
            facingRequest = direction;
            queueActions(2, 5, 4);
        } else
        {
            queueActions(5, 4, -1);
        }
    }

    /**
     * Jumps straight up with state 8 unless Entity.gapAhead is set. In that case posX is snapped
     * to the start of its tile, plus one tile when going right, and the queue runs state 19 and
     * then 0. With tileShift 4, posX 37 becomes 32, and 48 for direction 1. When a turn is needed,
     * the terrain is re-probed for the new direction first.
     */
    private void requestJump(int direction)
    {
        if(facing != direction)
        {
            facingRequest = direction;
            Entity.probeTerrain(computeBounds(true, null), facingRequest);
            if(Entity.gapAhead)
            {
                posX >>= GameCanvas.tileShift;
                posX <<= GameCanvas.tileShift;
                if(direction == 1)
                    posX += GameCanvas.tileSize;
                queueActions(2, 19, 0);
            } else
            {
                queueActions(2, 8, -1);
            }
        } else
        if(Entity.gapAhead)
        {
            posX >>= GameCanvas.tileShift;
            posX <<= GameCanvas.tileShift;
            if(direction == 1)
                posX += GameCanvas.tileSize;
            queueActions(19, 0, -1);
        } else
        {
            nextState = 8;
        }
    }

    /**
     * Returns true when it has chosen an action for this direction. A living kind-3 entity 36 px
     * ahead and 45 px up always triggers a jump. Otherwise a ledge ahead triggers state 20, and
     * the check uses the requested direction only when allowTurn permits probing it. For the
     * current facing, ledgeAhead comes from this tick's probe in update().
     */
    private boolean tryCrossObstacle(int direction, boolean allowTurn)
    {
        Entity blocker;
        if((blocker = findAt(posX + 36 * direction, posY - 45, 3)) != null && blocker.health > 0)
        {
            if(facing != direction)
            {
                facingRequest = direction;
                queueActions(2, 8, -1);
            } else
            {
                nextState = 8;
            }
            return true;
        }
        if(facing != direction)
        {
            if(!allowTurn)
                return false;
            Entity.probeTerrain(computeBounds(true, null), direction);
            if(Entity.ledgeAhead)
            {
                facingRequest = direction;
                queueActions(2, 20, 1);
            }
        } else
        if(Entity.ledgeAhead)
            queueActions(20, 1, -1);
        if(Entity.ledgeAhead)
            return true;
        if(facing != direction)
        {
            // restore the terrain probe for the current facing
            Entity.probeTerrain(computeBounds(true, null), facing);
        }
        return false;
    }

    /**
     * Crouched input. Up stands via state 0. Fire works as at idle but marks attackOrigin 2, so
     * the shot or throw returns to crouch when it ends.
     */
    private void handleCrouchInput()
    {
        if(GameCanvas.isKeyHeld(65, true))
        {
            nextState = 0;
            return;
        }
        if(GameCanvas.isKeyHeld(160, false))
        {
            int direction = !GameCanvas.isKeyHeld(32, true) ? 1 : -1;
            GameCanvas.clearInput();
            if(mode == 0)
            {
                if(facing != direction)
                {
                    facingRequest = direction;
                    queueActions(2, 24, -1);
                } else
                {
                    nextState = 24;
                }
                attackOrigin = 2;
                return;
            }
            if(mode == 3 && stock > 0)
            {
                if(facing != direction)
                {
                    facingRequest = direction;
                    queueActions(2, 42, -1);
                } else
                {
                    nextState = 42;
                }
                frameCounter = 0;
                attackOrigin = 2;
                return;
            }
        } else
        {
            if(GameCanvas.isKeyHeld(2308, true))
            {
                requestDuck(-1);
                return;
            }
            if(GameCanvas.isKeyHeld(9224, true))
            {
                requestDuck(1);
                return;
            }
            // Crouched action targets are checked in order: a switch within 36 px, a living kind 3
            // up to two tiles ahead, one behind, then a kind-20 entity one tile ahead with a
            // kind-3 entity beyond it. With none of these the player fires state 53 in mode 0, or
            // throws in mode 3 with stock.
            if(GameCanvas.isKeyHeld(262656, true))
            {
                Entity switchTarget;
                if((switchTarget = findAhead(36, 7, 22, true)) != null && switchTarget.animation == 0)
                {
                    queueActions(27, 5, -1);
                    linked = switchTarget;
                    return;
                }
                Entity enemy;
                if((enemy = findAhead(GameCanvas.tileSize << 1, 3, 22, true)) != null && enemy.health > 0)
                {
                    linked = enemy;
                    queueActions(17, 5, -1);
                    return;
                }
                Entity behind;
                if((behind = findAhead(GameCanvas.tileSize << 1, 3, 22, false)) != null && behind.health > 0)
                {
                    linked = behind;
                    facingRequest = -facing;
                    // Crouched, an enemy behind is handled by a crouched turn (7), then the grab
                    // (17), then a return to state 5.
                    queueActions(7, 17, 5);
                    return;
                }
                if(findAhead(GameCanvas.tileSize, 20, 22, true) != null)
                {
                    Entity ledgeTarget;
                    if((ledgeTarget = findAhead(GameCanvas.tileSize + 41, 3, 22, true)) != null)
                    {
                        linked = ledgeTarget;
                        queueActions(18, 5, -1);
                        return;
                    }
                }
                if(mode == 0)
                {
                    nextState = 53;
                    return;
                }
                if(mode == 3 && stock > 0)
                {
                    nextState = 42;
                    attackOrigin = 2;
                    frameCounter = 0;
                }
            }
        }
    }

    /**
     * Turning while crouched uses state 7; moving the way the player faces uses state 4.
     */
    private void requestDuck(int direction)
    {
        if(facing != direction)
        {
            facingRequest = direction;
            nextState = 7;
        } else
        {
            nextState = 4;
        }
    }

    /**
     * Ledge holding (state 12) ends on its first handled tick and passes to the pull-up state 13.
     */
    private void setRecover()
    {
        nextState = 13;
    }

    /**
     * States 21 and 22 count as climbing; collideWith skips separation for them.
     */
    public final boolean isClimbing()
    {
        if(state != 21 && state != 22)
            return false;
        return true;
    }

    /**
     * Ladder input, handled with these exits first. A living kind-3 entity 77 px below (45 px of
     * grab offset plus 32) makes the player leave the ladder and fall onto it as state 15.
     * Reaching the bottom undoes the 45 px grab offset, settles and idles. Jumping off with masks
     * 32 or 128 also restores the offset and sets leavingLadder so the jump cannot regrab at once.
     */
    private void handleLadderInput()
    {
        Entity below;
        if((below = findAt(posX, posY + 32 + 45, 3)) != null && below.health > 0)
        {
            posY += 45;
            leavingLadder = true;
            slidingDown = false;
            nextState = 15;
            velocityY = 0;
            accelY = 768;
            return;
        }
        if(Entity.ladderBottom)
        {
            velocityY = 0;
            posY += 45;
            settle();
            nextState = 1;
            slidingDown = false;
            return;
        }
        if(GameCanvas.isKeyHeld(4098, true))
        {
            nextState = 21;
            // Going down a ladder with more ladder below slides at 2560. slidingDown marks the slide
            // so a later up press stops it.
            if(Entity.ladderBelow)
            {
                velocityY = 2560;
                slidingDown = true;
            }
        } else
        if(GameCanvas.isKeyHeld(65, false))
        {
            // Up while sliding only stops the slide, and input is cleared so the same press does
            // not also climb. Otherwise the player climbs a step at -768 (3 px per tick) while
            // ladder remains.
            if(slidingDown)
            {
                velocityY = 0;
                nextState = 21;
                slidingDown = false;
                GameCanvas.clearInput();
            } else
            {
                nextState = 22;
                if(Entity.ladderHere)
                    velocityY = -768;
            }
        } else
        if(GameCanvas.isKeyHeld(32, true))
        {
            setFacing(-1);
            nextState = 8;
            posY += 45;
            leavingLadder = true;
        } else
        if(GameCanvas.isKeyHeld(128, true))
        {
            setFacing(1);
            nextState = 8;
            posY += 45;
            leavingLadder = true;
        } else
        if(GameCanvas.isKeyHeld(260, true))
            setFacing(1);
        else
        if(GameCanvas.isKeyHeld(1032, true))
            setFacing(-1);
    }

    /**
     * Companion cursor control, run every tick in mode 1. The first held direction key sets the
     * step: 10 px straight or 7 px per axis diagonally. Pull toward nearby objects, the bounce
     * after a strike and the leash then adjust the step, and it is applied and clamped to the
     * world. Cursor and player animations are updated last.
     */
    private void handleCompanionInput()
    {
        int dx = 0;
        int dy = 0;
        if(GameCanvas.isKeyHeld(260, false))
            dx = -10;
        else
        if(GameCanvas.isKeyHeld(1032, false))
            dx = 10;
        else
        if(GameCanvas.isKeyHeld(4098, false))
            dy = 10;
        else
        if(GameCanvas.isKeyHeld(65, false))
            dy = -10;
        else
        if(GameCanvas.isKeyHeld(32, false))
        {
            dx = -7;
            dy = -7;
        } else
        if(GameCanvas.isKeyHeld(128, false))
        {
            dx = 7;
            dy = -7;
        } else
        if(GameCanvas.isKeyHeld(2048, false))
        {
            dx = -7;
            dy = 7;
        } else
        if(GameCanvas.isKeyHeld(8192, false))
        {
            dx = 7;
            dy = 7;
        } else
        if(GameCanvas.isKeyHeld(262656, false) && animationDone && GameCanvas.companionCursor.animation != 2 && GameCanvas.companionCursor.animation != 4 && GameCanvas.companionCursor.animation != 3)
        {
            setDirectionalAnimation(37, GameCanvas.getDirectionCode(8, GameCanvas.companionCursor.posX - posX, GameCanvas.companionCursor.posY - posY));
            long targetMask[] = new long[2];
            Entity.addTypeMask(3, targetMask);
            Entity.addTypeMask(7, targetMask);
            Entity hit;
            if((hit = Entity.findAtPoint(GameCanvas.companionCursor.posX, GameCanvas.companionCursor.posY, targetMask)) != null && (hit.flags & 0x200000) != 0 && hit.kind != 27)
            {
                hit.takeDamage(this, 100);
                GameCanvas.companionCursor.setAnimation(2);
            } else
            {
                GameCanvas.companionCursor.setAnimation(4);
            }
            GameCanvas.companionCursor.spawn(GameCanvas.companionCursor.posX, GameCanvas.companionCursor.posY, 648, 8);
            pendingBounceTicks = bounceCount;
            GameCanvas.shakeTimer = 5;
            GameCanvas.shakeTimer--;
            actionsLeft--;
            if(actionsLeft <= 0)
                actionsLeft = 5;
            GameCanvas.drawPanel(1, 0);
        }
        Entity nearby;
        // Within 40 px of something the cursor drifts toward its center by one sixth of the gap;
        // an object 60 px to the right adds 10. With no key held and the cursor in animation 1, it
        // snaps straight to the center.
        if((nearby = GameCanvas.companionCursor.findNearby(40, false)) != null)
        {
            nearby.computeCenter(true);
            if(GameCanvas.companionCursor.animation == 1 && dx == 0 && dy == 0)
            {
                dx += Entity.centerPoint[0] - GameCanvas.companionCursor.posX;
                dy += Entity.centerPoint[1] - GameCanvas.companionCursor.posY;
            } else
            {
                dx += (Entity.centerPoint[0] - GameCanvas.companionCursor.posX) / 6;
                dy += (Entity.centerPoint[1] - GameCanvas.companionCursor.posY) / 6;
            }
        }
        // The bounce replays bounceSteps from the last entry to the first, one per tick. The first
        // tick after a strike moves -20, then 5, 5, 5, 5, -3, 3, -1 and 1. These add to zero, so
        // the cursor ends where it started.
        if(pendingBounceTicks-- > 0)
        {
            dx = 0;
            dy = bounceSteps[pendingBounceTicks];
        }
        if(Entity.ally != null)
        {
            // Leash: beyond 178 px from the ally the companion is pulled back 7 px per axis, and
            // a step that would leave the radius is cancelled. When mounted the limits are 140 by
            // 133 px. Otherwise the radius is 600 px.
            if(GameCanvas.combinedMagnitude(GameCanvas.companionCursor.posX - Entity.ally.posX, GameCanvas.companionCursor.posY - Entity.ally.posY) > 178)
            {
                dx = Entity.ally.posX > GameCanvas.companionCursor.posX ? 7 : -7;
                dy = Entity.ally.posY > GameCanvas.companionCursor.posY ? 7 : -7;
            } else
            if(GameCanvas.combinedMagnitude((GameCanvas.companionCursor.posX + dx) - Entity.ally.posX, (GameCanvas.companionCursor.posY + dy) - Entity.ally.posY) > 178)
            {
                dy = 0;
                dx = 0;
            }
        } else
        if(mount != null)
        {
            if(Math.abs((GameCanvas.companionCursor.posX + dx) - posX) > 140 || Math.abs((GameCanvas.companionCursor.posY + dy) - posY) > 133)
            {
                dy = 0;
                dx = 0;
            }
        } else
        if(GameCanvas.combinedMagnitude((GameCanvas.companionCursor.posX + dx) - posX, (GameCanvas.companionCursor.posY + dy) - posY) > 600)
        {
            dy = 0;
            dx = 0;
        }
        GameCanvas.companionCursor.posX += dx;
        GameCanvas.companionCursor.posY += dy;
        // The cursor is clamped to the world: 0 to worldWidth - 1 and 0 to worldHeight - 1.
        GameCanvas.companionCursor.posX = GameCanvas.companionCursor.posX < 0 ? 0 : GameCanvas.companionCursor.posX;
        GameCanvas.companionCursor.posX = GameCanvas.companionCursor.posX > GameCanvas.worldWidth - 1 ? (short)(GameCanvas.worldWidth - 1) : GameCanvas.companionCursor.posX;
        GameCanvas.companionCursor.posY = GameCanvas.companionCursor.posY < 0 ? 0 : GameCanvas.companionCursor.posY;
        GameCanvas.companionCursor.posY = GameCanvas.companionCursor.posY > GameCanvas.worldHeight - 1 ? (short)(GameCanvas.worldHeight - 1) : GameCanvas.companionCursor.posY;
        GameCanvas.companionCursor.onMoved();
        long hoverMask[] = new long[2];
        Entity.addTypeMask(3, hoverMask);
        Entity.addTypeMask(7, hoverMask);
        Entity.addTypeMask(27, hoverMask);
        Entity.addTypeMask(2, hoverMask);
        Entity hovered = Entity.findAtPoint(GameCanvas.companionCursor.posX, GameCanvas.companionCursor.posY, hoverMask);
        // While the strike animation plays during a bounce it is only advanced. Otherwise hovering
        // shows animation 1 over other flagged objects and 3 over the player or kind 27, and 0
        // over nothing.
        if((GameCanvas.companionCursor.animation == 2 || GameCanvas.companionCursor.animation == 4) && pendingBounceTicks > 0)
            GameCanvas.companionCursor.animate();
        else
        if(hovered != null && (hovered.flags & 0x200000) != 0)
        {
            if(this != hovered && hovered.kind != 27)
                GameCanvas.companionCursor.setAnimation(1);
            else
                GameCanvas.companionCursor.setAnimation(3);
        } else
        {
            GameCanvas.companionCursor.setAnimation(0);
        }
        byte direction = GameCanvas.getDirectionCode(8, GameCanvas.companionCursor.posX - posX, GameCanvas.companionCursor.posY - posY);
        // The player turns toward the cursor with directional animation 32, but a strike animation
        // (states 37 to 41) is allowed to finish first.
        if(state >= 37 && state <= 41)
        {
            if(animationDone)
                setDirectionalAnimation(32, direction);
        } else
        {
            setDirectionalAnimation(32, direction);
        }
        animate();
    }

    /**
     * Leaves carrying mode at once: the carried entity is released, the shot counter is refilled
     * to 15 and the idle state is committed immediately. linked must be non-null.
     */
    public final void dropCarried()
    {
        linked.release();
        linked = null;
        mode = 0;
        actionsLeft = 15;
        GameCanvas.drawPanel(1, 0);
        nextState = 1;
        changeState();
    }

    /**
     * Up steers the carried entity with 3 and down with 4, and updateCarried(true) runs every tick
     * regardless of input.
     */
    private void handleCarry()
    {
        if(GameCanvas.isKeyHeld(65, false))
            linked.steer(3);
        else
        if(GameCanvas.isKeyHeld(4098, false))
            linked.steer(4);
        linked.updateCarried(true);
    }

    /**
     * Looks through the draw list for a kind-20 entity with flag 8 whose loaded bounds contain the
     * point 10 px right of the player and one tile down, with the player above its top. If it is
     * available and within 30 px, the player snaps to it and activates it right away (rideState
     * 2). Otherwise the player walks toward it at a third of the gap per tick (rideState 1); a 60
     * px gap moves 20, 20 and 20 px.
     */
    private void tryBoardLift()
    {
        Entity found = null;
        short index = GameCanvas.drawHead;
        for(; index >= 0; index = GameCanvas.drawLinks[index])
        {
            Entity candidate;
            if((candidate = GameCanvas.actors[index]).kind != 20 || (candidate.flags & 8) == 0)
                continue;
            candidate.loadBounds();
            if(GameCanvas.inRect(Entity.boundsBuffer, posX + 10, posY + GameCanvas.tileSize) && posY < Entity.boundsBuffer[1])
            {
                found = candidate;
                break;
            }
        }

        if(found != null && found.isAvailable())
        {
            linked = found;
            if(Math.abs(posX - linked.posX) < 30)
            {
                posX = linked.posX;
                linked.activate(3, id);
                rideState = 2;
            } else
            {
                moveX = (byte)((linked.posX - posX) / 3);
                setAnimation(4);
                rideState = 1;
            }
            return;
        } else
        {
            return;
        }
    }

    /**
     * Ride step, called from update() before anything else moves the player. State 1 walks until
     * within 5 px, then snaps, activates the lift and switches to 2. State 2 copies the lift's
     * moveY each tick. When the lift stops, riding ends, the player settles and idle is queued.
     */
    private void updateRide()
    {
        if(linked == null)
            return;
        if(rideState == 1)
        {
            animate();
            posX += moveX;
            if(Math.abs(posX - linked.posX) < 5)
            {
                moveX = 0;
                posX = linked.posX;
                setAnimation(6);
                linked.activate(3, id);
                rideState = 2;
                return;
            }
        } else
        if(rideState == 2)
        {
            if(linked.moveY == 0)
            {
                rideState = 0;
                settle();
                queueActions(1, -1, -1);
                return;
            } else
            {
                posY += linked.moveY;
                return;
            }
        }
    }

    /**
     * Interaction is refused while riding and allowed only in animations 0, 5 to 11, and 19.
     */
    public final boolean canInteract()
    {
        if(rideState != 0)
            return false;
        if(animation != 5 && animation != 6 && animation != 0 && animation != 7 && animation != 8 && animation != 11 && animation != 9 && animation != 10 && animation != 19)
            return false;
        return true;
    }

    /**
     * Slots 0 to 2 of savedState hold mode, stock and powerLevel. The base class state is written
     * first, and restoreState reads in the same order.
     */
    public final void saveState()
    {
        super.saveState();
        savedState[0] = (short)mode;
        savedState[1] = (short)stock;
        savedState[2] = (short)powerLevel;
        GameCanvas.drawPanel(1, 0);
    }

    public final void restoreState()
    {
        super.restoreState();
        // mode is static, so restoring one player sets the mode shared by all code in this class.
        mode = savedState[0];
        stock = savedState[1];
        powerLevel = savedState[2];
    }

    /**
     * Vertical cursor offsets for the strike bounce. They are read backward by
     * handleCompanionInput and add up to zero; bounceCount follows their length.
     */
    public static final int bounceSteps[] = {
        1, -1, 3, -3, 5, 5, 5, 5, -20
    };
    /**
     * 2 marks an attack started crouched, so it ends in state 5; 0 otherwise. It is cleared when
     * the attack ends.
     */
    public int attackOrigin;
    /**
     * Direction (-1 or 1) applied by the turn states 2 and 7 when their animation ends.
     */
    public int facingRequest;
    public int idleTimer;
    /**
     * Remaining bounce ticks. Counted down in handleCompanionInput, set to bounceCount by a strike
     * and reset to 0 by reset().
     */
    public static int pendingBounceTicks;
    public static final int bounceCount = bounceSteps.length;
    /**
     * 0 normal, 1 companion cursor, 2 carrying, 3 throwing with stock. Shared by every instance
     * and by the static companion methods.
     */
    public static int mode = 0;
    /**
     * 0 not riding, 1 walking onto a lift, 2 carried by it.
     */
    public static int rideState;
    public static Entity mount;
    public static Entity trackedEntity;
    public static Entity nearbyTarget;
    public int stock;
    public int powerLevel;
    /**
     * Shots left before the counter refills: 15 in normal play and 5 for the companion. The two
     * counts are swapped with savedActionsLeft when companion mode starts and ends.
     */
    public static int actionsLeft;
    public static int savedActionsLeft;
    /**
     * Set outside this class's shown code; makes handleModeTick leave mode 3 on its next check
     * even with stock left.
     */
    public static boolean forceRelease;
    /**
     * Queued states, consumed by update(); -1 ends the sequence early.
     */
    public static int actionQueue[] = new int[3];
    public static int queueIndex = 0;
    public static boolean queueIdle = true;
    /**
     * Set when the player leaves a ladder so jump and fall states do not grab it again; cleared by
     * handleInput.
     */
    private boolean leavingLadder;
    /**
     * True while sliding down a ladder at 2560; the next up press stops the slide instead of
     * climbing.
     */
    private boolean slidingDown;
    public short savedState[] = new short[3];

}
