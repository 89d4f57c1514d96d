// The flying craft. The level (1-3) and related counters are kept in statics;
// getting hit drops the level by one.
public final class Player extends Entity
{
	public static int level = 1;
	public static int displayLevel = 1;
	public static int savedLevel = 1;

	public static boolean pendingShot;

	public static int charges;
	public static int ammo;
	public static int shotTimer;
	public static int shields;
	public static int shotCooldown;
	public static int animTick;
	public static int cycleCounter;

	// step the level up or down, clamped to 1-3
	public static void changeLevel(boolean up)
	{
		if (up)
		{
			level++;
			level = level > 3 ? 3 : level;
		}
		else
		{
			level--;
			level = level < 1 ? 1 : level;
		}
		syncLevelDisplay();
	}

	// getting hurt drops one level and eats a shield charge
	private void downgradeLevel()
	{
		// Only at level 3 does a hit drop a wing entity before the level falls.
		if (level > 2)
		{
			Entity wing = spawn(posX, posY, (byte)2);
			wing.zOrder = 2;
		}

		if (level > 1)
		{
			level--;
		}

		if (shields > 0)
		{
			shields--;
		}

		syncLevelDisplay();
	}

	public static void syncLevelDisplay()
	{
		displayLevel = level;
		savedLevel = level;
	}

	public final void reset(boolean respawn)
	{
		super.reset(respawn);

		visibility = 1;
		flags |= 0x200000;
		moveX = (moveY = 0);

		if (!respawn)
		{
			state = animation;
			ammo = 2;
			charges = 12;
			maxHealth = attrs[8];

			// Difficulty 0 raises health by a quarter and 2 lowers it, e.g. 40 becomes 50 or 30.
			if (GameCanvas.difficulty == 0)
			{
				maxHealth += maxHealth / 4;
			}
			else if (GameCanvas.difficulty == 2)
			{
				maxHealth -= maxHealth / 4;
			}
		}
		else if (state == 0)
		{
			setAnimation(0);
		}
		else
		{
			setAnimation((state = 1));
		}

		animSpeed = 4;
		health = maxHealth;
		// Clears shot, cycle and hurt timers so a respawn starts with no burst in progress and no
		// invulnerability.
		cycleCounter = (shotTimer = (hurtTimer = 0));
		syncLevelDisplay();
	}

	public final void update()
	{
		int oldX = posX;
		int oldY = posY;

		if (hurtTimer > 0)
		{
			hurtTimer--;
		}

		animate();

		if (shotCooldown > 0)
		{
			shotCooldown--;
		}

		// State 0 is grounded; jumping or being pushed near the left of the view launches the
		// player into flight.
		if (state == 0)
		{
			if (GameCanvas.isKeyHeld(65, false))
			{
				velocityY -= 4608;
				state = 1;
			}
			else if (posX < GameCanvas.cameraX + 20)
			{
				velocityY -= 4608;
				state = 1;
			}
		}
		else
		{
			applyMovement();

			// start a shot burst
			if (charges > 0 && GameCanvas.isKeyHeld(262656, true) && shotCooldown == 0)
			{
				// Burst length scales with level; at level 3 it runs 12 ticks, firing every 4th,
				// and blocks a new burst for 17 ticks.
				shotTimer = 4 * savedLevel;
				shotCooldown = 5 + shotTimer;
				charges--;
				GameCanvas.drawPanel(4, health);
			}

			if (shotTimer > 0)
			{
				fireShot();
			}

			updateAnimState();
			updateSpawner();

			// drop a bomb
			if (GameCanvas.isKeyHeld(16, true))
			{
				fireBomb();
			}
		}

		// animation logic: during the shot cooldown state 16 plays animation 29,
		// otherwise update animation if the state changed
		if (shotCooldown > 0 && state == 16)
		{
			if (animation != 29)
			{
				setAnimation(29);
			}
		}
		else if (state != animation && (animation != 10 || animationDone))
		{
			setAnimation(state);
		}

		if (state != 0)
		{
			collideGround();
		}

		applyPhysics();

		// apply velocity with push correction
		if ((flags & 0x8000000) != 0)
		{
			// Clears only the push bit and throws the player back by twice the overlap instead of
			// moving.
			flags &= -134217729;
			posX -= (moveX + GameCanvas.hitOffsetX + 5) * 2;
			moveX = 0;
		}
		else
		{
			posX += moveX;
		}

		if ((flags & 0x10000000) != 0)
		{
			flags &= -268435457;
			posY -= (moveY + GameCanvas.hitOffsetY + 2) * 2;
			moveY = 0;
		}
		else
		{
			posY += moveY;
		}

		clampPosition();
		if (oldX != posX || oldY != posY)
		{
			onMoved();
		}
	}

	// D-pad movement with 8-direction support, plus air brakes
	private void applyMovement()
	{
		state = 1;

		if (GameCanvas.isKeyHeld(260, false))
		{
			velocityX -= 2304;
			state = 3;
		}
		else if (GameCanvas.isKeyHeld(1032, false))
		{
			velocityX += 2304;
			state = 2;
		}
		else if (GameCanvas.isKeyHeld(65, false))
		{
			velocityY -= 2304;
			state = 8;
		}
		else if (GameCanvas.isKeyHeld(4098, false))
		{
			velocityY += 2304;
			state = 9;
		}
		else if (GameCanvas.isKeyHeld(32, false))
		{
			velocityX -= 2304;
			velocityY -= 2304;
			state = 3;
		}
		else if (GameCanvas.isKeyHeld(128, false))
		{
			velocityX += 2304;
			velocityY -= 2304;
			state = 2;
		}
		else if (GameCanvas.isKeyHeld(2048, false))
		{
			velocityX -= 2304;
			velocityY += 2304;
			state = 9;
		}
		else if (GameCanvas.isKeyHeld(8192, false))
		{
			velocityX += 2304;
			velocityY += 2304;
			state = 9;
		}

		// brakes
		if (velocityX > 0 && velocityX - 1536 < 0 || velocityX < 0 && velocityX + 1536 > 0)
		{
			velocityX = 0;
		}
		else if (velocityX > 0)
		{
			velocityX -= 1536;
		}
		else if (velocityX < 0)
		{
			velocityX += 1536;
		}

		if (velocityY > 0 && velocityY - 1536 < 0 || velocityY < 0 && velocityY + 1536 > 0)
		{
			velocityY = 0;
		}
		else if (velocityY > 0)
		{
			velocityY -= 1536;
		}
		else if (velocityY < 0)
		{
			velocityY += 1536;
		}

		if (velocityX > 1792)
		{
			velocityX = 1792;
		}
		else if (velocityX < -1792)
		{
			velocityX = -1792;
		}

		if (velocityY > 1792)
		{
			velocityY = 1792;
		}
		else if (velocityY < -1792)
		{
			velocityY = -1792;
		}

		// Velocity is fixed point with 8 fractional bits; the clamp of 1792 gives at most 7 pixels
		// per tick.
		moveX = (byte)(velocityX >> 8);
		moveY = (byte)(velocityY >> 8);
	}

	// keep the player inside the view and the level bounds
	private void clampPosition()
	{
		int ml = 20;
		int mt = 16;
		int mr = 0;
		int mb = 0;
		// World bounds come from the map size scaled by tileShift; the tighter of these and the
		// 176-wide camera window wins.
		int maxX = (GameCanvas.mapWidth << GameCanvas.tileShift) - ml;
		int maxY = (GameCanvas.mapHeight << GameCanvas.tileShift) - mt;
		int minX = ml + GameCanvas.cameraX;
		int maxXc = Math.min(GameCanvas.cameraX + 176 - ml, maxX);
		int minY = mt + GameCanvas.cameraY;
		int maxYc = Math.min(GameCanvas.cameraY + 178 - mb, maxY);

		if (posX < minX) { posX = (short)minX; moveX = 0; velocityX = 0; }
		if (posX > maxXc) { posX = (short)maxXc; moveX = 0; velocityX = 0; }
		if (posY < minY) { posY = (short)minY; moveY = 0; velocityY = 0; }
		if (posY > maxYc) { posY = (short)maxYc; moveY = 0; velocityY = 0; }
	}

	// launch drones at the nearest target while shields remain
	private void updateSpawner()
	{
		if (cycleCounter < 53)
		{
			cycleCounter++;
		}

		// With one shield the counter resets at 40 for one drone per 40 ticks; with two or more it
		// runs to 53 for a second drone.
		if (shields > 0 && cycleCounter == 40)
		{
			if (shields < 2)
			{
				cycleCounter = 0;
			}
			Entity target = findTarget(this);
			Entity drone = spawn(39, 37, 2, 0, posX + 10, posY);
			drone.target = target;
		}

		// two or more shields add a second drone
		if (shields > 1 && cycleCounter > 52)
		{
			cycleCounter = 0;
			Entity target = findTarget(this);
			Entity drone = spawn(39, 37, 2, 0, posX + 10, posY);
			drone.target = target;
		}
	}

	// spawns an effect every 4 ticks and maps movement states to flight states
	private void updateAnimState()
	{
		animTick++;
		if (animTick >= 4)
		{
			animTick = 0;
			// Effect id follows displayLevel, picking 21 to 23 for levels 1 to 3.
			spawn(0, 21 + displayLevel - 1, 1, 1, posX + 14, posY);
		}

		if (state == 1)
		{
			state = 16;
		}
		else if (state == 2)
		{
			state = 19;
		}
		else if (state == 3)
		{
			state = 20;
		}
		else if (state == 8)
		{
			state = 17;
		}
		else if (state == 9)
		{
			state = 18;
		}
	}

	// fires a shot every 4 ticks while the shot timer runs
	private void fireShot()
	{
		// Fires on ticks where the remaining timer is a multiple of 4, before counting down.
		if (shotTimer % 4 == 0)
		{
			Entity shot = spawn(5, 1, -1, -1, posX, posY);
			shot.velocityX = 768;
			shot.velocityY = 600;
			shot.team = 2;
			Entity trail = shot.spawn(posX, posY, 552, 28);
			trail.attrs[1] = 8;
		}

		if (shotTimer > 0)
		{
			shotTimer--;
		}
	}

	// drop a bomb; also starts a long hurt timer, so no damage is taken meanwhile
	private void fireBomb()
	{
		if (ammo > 0)
		{
			Entity bomb = spawn(11, 53, -1, -1, posX, posY);
			bomb.moveX = 3;
			bomb.moveY = 15;
			ammo--;
			GameCanvas.drawPanel(4, 0);
			// Hurt timer 100 makes takeDamage ignore hits while it runs.
			hurtTimer = 100;
		}
	}

	// stop flying when the tile under the player's feet is of type 5
	private void collideGround()
	{
		short[] b = getBounds();
		int mx = (b[0] + b[2]) / 2;
		if (GameCanvas.getTileValue(mx, b[3] + moveY, true, 7) == 5)
		{
			setAnimation((state = 0));
			moveX = (moveY = 0);
			velocityY = 0;
			velocityX = 0;
			posY += moveY;
		}
	}

	// finds the nearest live target ahead of the entity within a cone, if it is in view
	private static Entity findTarget(Entity self)
	{
		if (self == null)
		{
			return null;
		}

		Entity best = null;
		int bestDist = -1;

		for (int i = 0; i < GameCanvas.activeObjects.size(); i++)
		{
			Entity e = (Entity)GameCanvas.activeObjects.elementAt(i);
			if (e != self && e != Entity.nullEntity && (e.flags & 0x200000) != 0 && (e.flags & 0x200) != 0 && e.health > 0)
			{
				int px = e.posX - self.posX;
				int py = e.posY - self.posY;
				int d = GameCanvas.combinedMagnitude(px, py);

				// Accepts only targets ahead on the right within a cone whose half-width comes
				// from tan(60).
				if ((bestDist == -1 || d < bestDist) && px > 0 && py > -px * GameCanvas.tan(60) >> 8 && py < px * GameCanvas.tan(60) >> 8)
				{
					best = e;
					bestDist = d;
				}
			}
		}

		// Only the nearest target is checked against the view; if it fails, no other target is
		// tried.
		if (best != null && !GameCanvas.inRect(GameCanvas.viewBounds, best.posX, best.posY))
		{
			best = null;
		}

		return best;
	}

	// take damage with invulnerability frames after hit
	public final void takeDamage(Entity attacker, int dmg)
	{
		// Both the player's hurt timer and the global timer must have expired before damage
		// counts.
		if (hurtTimer <= 0 && GameCanvas.invulnTimer <= 0)
		{
			health -= dmg;
			health = health < 0 ? 0 : health;
			hurtTimer = 12;
			GameCanvas.drawPanel(4, health);

			// damage downgrades the player's level
			downgradeLevel();

			// Level has already dropped here, so death happens after the downgrade and shield
			// loss.
			if (health <= 0)
			{
				spawn(9, 0, 1, 1, posX, posY);
				spawn(9, 0, 1, 1, posX + 10, posY - 10);
				spawn(9, 0, 1, 1, posX - 10, posY - 10);
				die();
				setDead(true);
				GameCanvas.setGameOver(false);
				GameCanvas.endLevel(null, -1);
			}
			else
			{
				setAnimation(10);
			}
		}
	}

}
