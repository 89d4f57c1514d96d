import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Base class of every game object. GameCanvas.readEntity fills the template part (id, flags, kind,
// variant, bounds, position, attrs); reset() brings the object into the level: the active list
// that updateWorld walks, the 96-px sprite grid that the draw lists and triggers scan, and, for
// objective steps, the eventQueue that initLevel chains. The per-kind tables read from "/b" give
// the animations, the pictures and the frame boxes. update() holds the behaviour of every kind
// that is not a player; PlayerEntity and Player override it.
public class Entity
{
	// Per-kind tables, filled by GameCanvas.loadEntityKind:
	// pictureSlot[k]      slot of the kind's picture: effectAnims[slot] (sprite sheet) or iconImages[slot]
	// moduleRects[k]     modules, 4 bytes each: x, y, w, h of a region of iconImages[slot]; with a sprite
	//                 sheet the module number is the sheet's own frame number
	// spriteFrames[k] byte offsets into frameParts[k]; frame f is [spriteFrames[f], spriteFrames[f+1])
	// frameParts[k]    frame parts, 4 bytes each: module, dx, dy (signed, top-left relative to the
	//                 position), flags (1 = mirror, 2 = flip vertically)
	// frameBoxIndex[k]   one byte per frame: the index of that frame's box in frameBoxes[k]
	// frameBoxes[k]   boxes, 4 signed bytes each: left, top, right, bottom relative to the position
	// animIndex[k]    animation a is the steps animFrames[k][animIndex[a] .. animIndex[a+1])
	// animFrames[k]   one step each: bits 0-9 frame, bits 10-15 ticks - 1
	public static byte[] pictureSlot;
	public static byte[][] moduleRects;
	public static short[][] spriteFrames;
	public static byte[][] frameParts;
	public static byte[][] frameBoxIndex;
	public static byte[][] frameBoxes;
	public static short[][] animIndex;
	public static short[][] animFrames;

	// Pool of shots and effects; initLevel creates the 15 entries. lastSpawnSlot is the slot used
	// last (-1 = none yet) and spawnCounter the number of live spawns.
	public static Entity[] spawned;
	public static int spawnCounter;
	public static int lastSpawnSlot = -1;
	// Returned by spawn() when there is no pool, so callers can still write to the result;
	// targeting skips it.
	public static Entity nullEntity = new Entity();

	// Level references. boss is the object with flag 2 (GameCanvas draws its health bar), ally the
	// kind-27 companion that the hero escorts (its death fails the level). focus and activeActor
	// are cleared with them on every restart; nothing sets them.
	public static Entity ally;
	public static Entity boss;
	public static Entity focus;
	public static Entity activeActor;

	// Above 0 the hero only animates (0 too while fire is held); -1 is off. Nothing counts it.
	public static int freezeTimer = -1;
	// Set by rebuildDrawOrder while a visible kind 27 overlaps the view.
	public static boolean muted;

	// Results of probeTerrain(box, facing); shared, so they are only valid for the last probe.
	public static boolean floorLeft;
	public static boolean floorRight;
	public static boolean onPlatform;
	public static boolean wallHit;
	public static boolean ladderHere;
	public static boolean ladderBelow;
	public static boolean ladderBottom;
	public static boolean ledgeAhead;
	public static boolean ledgeReached;
	public static boolean gapAhead;
	public static boolean stepDown;
	public static int ladderX;
	public static int ledgeX;
	public static int ledgeY;

	// Out-parameters: loadBounds fills boundsBuffer, computeBounds(.., null) otherBounds and
	// computeCenter centerPoint.
	public static short[] boundsBuffer = new short[4];
	public static short[] otherBounds = new short[4];
	public static short[] centerPoint = new short[2];

	// Collision value 2 is a ladder; 4 is a step-down; 5 and up are solid ground and walls.
	private static final int LADDER = 2;
	private static final int GRAVITY = 768;
	private static final short[] SPAWN_BOX = { -4, -4, 4, 4 };
	private static short[] scratchBox = new short[4];
	private static short[] touchBox = new short[4];

	static
	{
		nullEntity.attrs = new short[16];
		nullEntity.bounds = new short[4];
	}

	// Filled by GameCanvas.readEntity. id is the index in GameCanvas.levelObjects (-1 for the "/b"
	// objects and for spawns); the template gives the low 16 bits of flags. bounds holds the
	// template box until computeBounds(true, bounds) turns it into the world box.
	public short id;
	public int flags;
	public int kind;
	public int variant;
	public short[] bounds;
	public short posX;
	public short posY;
	public short[] attrs;
	public short baseAttr;

	public int health;
	public int maxHealth;
	public int hurtTimer;
	public int flashTimer;
	// Shots of team 1 (the hero) and 2 (the craft) only hurt team 0.
	public int team;
	public int timer;

	public Entity linked;
	public Entity target;
	// Links of the grid cell chain, or of the objective step chain for steps.
	public Entity nextCell;
	public Entity parent;

	public int state;
	public int nextState = -1;
	// Objective result read by advanceSequence: 0 pending, 1 met, -1 failed.
	public int actionState;
	public int interruptFlag;

	public int animation;
	public int frame;
	public int frameCounter;
	// Step durations are multiplied by this when above 1.
	public int animSpeed;
	public boolean animationDone;

	// 8.8 fixed point; moveX/moveY are the whole pixels moved this tick.
	public int velocityX;
	public int velocityY;
	public int accelX;
	public int accelY;
	public byte moveX;
	public byte moveY;
	public byte facing = 1;

	public byte tileRow;
	public byte tileColumn;
	// Set by the subclasses; nothing reads them.
	public int zOrder;
	public int visibility;

	private short[] box;
	private int animTime;
	private boolean held;
	private int cellRow = -1;
	private int cellCol;
	private boolean pooled;
	private boolean shot;
	private int goalY;
	private short homeY;
	private short[] snapshot;
	private short[] savedAttrs;

	// ---------------------------------------------------------------------------------------
	// life cycle

	// restored is false at the level start (after readEntity) and true after restoreState().
	public void reset(boolean restored)
	{
		// Only the level start stores the template box, registers the step and sets full health. A
		// restore brings these back from its snapshot instead.
		if (!restored)
		{
			// readEntity left the template box in bounds; keep it, because computeBounds(true,
			// bounds) later writes the world box there.
			if (bounds != null)
			{
				box = new short[4];
				System.arraycopy(bounds, 0, box, 0, 4);
			}
			// The subclasses set their own maximum before calling here; others take attrs[0].
			if (maxHealth <= 0)
			{
				// maxHealth falls back to attrs[0], or 1.
				maxHealth = baseAttr > 0 ? baseAttr : 1;
			}
			health = maxHealth;
			nextState = -1;
			actionState = 0;
			homeY = posY;
			setAnimation(state);
			if (isStep())
			{
				// initLevel chains the queued steps through attrs[8]
				GameCanvas.eventQueue.addElement(this);
			}
		}

		facing = (byte)((flags & 1) != 0 ? -1 : 1);
		velocityX = velocityY = accelX = accelY = 0;
		moveX = moveY = 0;
		hurtTimer = flashTimer = 0;
		// the players and the ally are on side 1
		team = (flags & 0x1000) != 0 || kind == 27 ? 1 : 0;
		// enemies, switches and the ally can be hit
		if (kind == 3 || kind == 31 || kind == 7 || kind == 27)
		{
			flags |= 0x200000;
		}

		// A boss of an earlier level is dropped once its level is gone.
		if (boss != null && !inLevel(boss))
		{
			boss = null;
		}
		if ((flags & 2) != 0)
		{
			boss = this;
		}
		if (kind == 27)
		{
			ally = this;
		}

		// After a (re)start advanceSequence looks at the current step once, in case its conditions
		// are already met.
		if (isStep())
		{
			GameCanvas.stepCheckPending = true;
		}
		if ((flags & 8) != 0)
		{
			enable();
		}
		// Only level objects placed at the start link themselves here; restoreState links its own
		// objects.
		if (!restored && id >= 0 && !isStep())
		{
			// Cells are 96 px: posX 250 lies in column 2. Negative positions count as 0.
			tileRow = (byte)(Math.max(0, posY) / GameCanvas.PATTERN_SIZE);
			tileColumn = (byte)(Math.max(0, posX) / GameCanvas.PATTERN_SIZE);
			updateTile();
		}
	}

	// Per tick, for every active object except the hero, which GameCanvas updates last.
	public void update()
	{
		if (pooled)
		{
			updateSpawned();
			return;
		}
		if (hurtTimer > 0)
		{
			hurtTimer--;
		}

		switch (kind)
		{
		case 3:
		case 31:
			// enemies
			updateWalker(true);
			break;
		case 27:
			updateWalker(false);
			break;
		case 20:
			updateLift();
			break;
		case 68:
			// the companion cursor: PlayerEntity moves and animates it
			break;
		default:
			// switches, triggers and props only play their animation
			animate();
			break;
		}
	}

	public void takeDamage(Entity attacker, int amount)
	{
		// hurtTimer is 3 after a hit, so one contact cannot hurt again on the next few ticks.
		if (health <= 0 || hurtTimer > 0 || (flags & 0x200000) == 0)
		{
			return;
		}
		// a strike on a switch pulls it
		if (kind == 7)
		{
			// A switch is pulled only from rest, and only once it is unlocked. Event 1 unlocks it
			// by setting attrs[8] to -1; a switch whose attrs are shorter than 9 counts as
			// unlocked.
			if (state == 0 && attr(8, -1) < 0)
			{
				forceState(1);
			}
			return;
		}
		health -= amount;
		health = health < 0 ? 0 : health;
		hurtTimer = 3;
		flashTimer = 4;
		if (health == 0)
		{
			die();
			// die() comes first: it settles the objective before the death animation starts.
			setDead(false);
		}
	}

	// The end of health: no longer a target, and the objective counts as met, except for the
	// ally, whose death fails the level.
	public void die()
	{
		health = 0;
		flags &= ~0x200000;
		if (this == ally)
		{
			// The failure is recorded before endLevel is told.
			complete(-1);
			GameCanvas.endLevel(this, -1);
		}
		else
		{
			complete(1);
		}
	}

	// true removes the object at once; false plays the death animation (state 2) first and
	// update() removes it when that ends.
	public void setDead(boolean remove)
	{
		if (remove)
		{
			destroy();
		}
		else
		{
			forceState(2);
		}
	}

	// Takes the object out of the world: not drawn, not updated, off the grid.
	public void destroy()
	{
		// Only a live pooled object is uncounted, so destroying it twice does not lower
		// spawnCounter twice.
		if (pooled && (flags & 8) != 0)
		{
			spawnCounter--;
		}
		// Clearing 0x200 also stops touch() from hitting it.
		flags &= ~(8 | 0x200);
		unlinkFromGrid();
	}

	public void saveState()
	{
		if (snapshot == null)
		{
			snapshot = new short[11];
		}
		snapshot[0] = posX;
		snapshot[1] = posY;
		snapshot[2] = (short)flags;
		snapshot[3] = (short)(flags >> 16);
		snapshot[4] = (short)health;
		snapshot[5] = (short)maxHealth;
		snapshot[6] = (short)state;
		snapshot[7] = (short)animation;
		snapshot[8] = (short)actionState;
		// Saves whether the object was linked into the grid, so restoreState links it again.
		snapshot[9] = (short)(cellRow >= 0 ? 1 : 0);
		snapshot[10] = (short)timer;
		if (attrs != null)
		{
			// The copy is sized on the first save; later saves reuse it.
			if (savedAttrs == null)
			{
				savedAttrs = new short[attrs.length];
			}
			System.arraycopy(attrs, 0, savedAttrs, 0, attrs.length);
		}
	}

	// GameCanvas.restoreState has emptied the active list and the grid before calling this.
	public void restoreState()
	{
		if (snapshot == null)
		{
			return;
		}
		posX = snapshot[0];
		posY = snapshot[1];
		// The low half is masked because the short was sign-extended. flags 0x208008 saves 0x8008
		// as -32760, and & 0xffff turns it back into 0x8008.
		flags = (snapshot[2] & 0xffff) | snapshot[3] << 16;
		health = snapshot[4];
		maxHealth = snapshot[5];
		state = snapshot[6];
		actionState = snapshot[8];
		timer = snapshot[10];
		if (savedAttrs != null)
		{
			System.arraycopy(savedAttrs, 0, attrs, 0, savedAttrs.length);
		}
		nextState = -1;
		linked = null;
		target = null;
		// The animation restarts from its first step; the saved frame and clock are not kept.
		setAnimation(snapshot[7]);
		// Steps keep their chain links; everything else is relinked into the fresh grid.
		if (!isStep())
		{
			nextCell = null;
			parent = null;
		}
		cellRow = -1;
		if (snapshot[9] != 0)
		{
			tileRow = (byte)(Math.max(0, posY) / GameCanvas.PATTERN_SIZE);
			tileColumn = (byte)(Math.max(0, posX) / GameCanvas.PATTERN_SIZE);
			updateTile();
		}
		// reset(true) registers the boss and the ally again, and puts the object back in the
		// active list if flag 8 was saved.
		reset(true);
	}

	// ---------------------------------------------------------------------------------------
	// states and events

	public void changeState()
	{
		if (nextState == -1)
		{
			return;
		}
		// nextState is cleared before the animation restarts, so a later changeState() does
		// nothing until a new state is asked for.
		state = nextState;
		nextState = -1;
		setAnimation(state);
		// a switch in state 1 has been pulled: it counts as met and starts its target
		if (kind == 7 && state == 1)
		{
			complete(1);
			forwardEvent(1, id);
		}
	}

	public void forceState(int s)
	{
		nextState = s;
		changeState();
	}

	// -1 faces left, 1 right; bit 0 of flags mirrors the drawing.
	public void setFacing(int f)
	{
		if (f == 0)
		{
			return;
		}
		facing = (byte)(f < 0 ? -1 : 1);
		if (facing < 0)
		{
			flags |= 1;
		}
		else
		{
			flags &= ~1;
		}
	}

	// Events: 1 starts (shows and activates the object; fires a kind-2 trigger zone once, unlocks
	// a switch), 2 stops it, 3 marks it met.
	public void handleEvent(int event, int sender)
	{
		if (event == 1)
		{
			// A scene object (type attrs[9] > 0) starts its script, attrs[10] of the level's scripts,
			// unless it is already playing; the ending (type 5) scrolls the logo, so it is loaded again.
			if (attrs.length > 10 && attrs[9] > 0 && GameCanvas.activeScript == null)
			{
				if (attrs[9] == 5)
				{
					GameCanvas.loadLogo();
				}
				GameCanvas.targetSprite = this;
				GameCanvas.activeScript = GameCanvas.levelScripts[attrs[10]];
				GameCanvas.scriptTick = 0;
				GameCanvas.endOfTrack = false;
				GameCanvas.setTransition((byte) 4, 0);
			}
			if (kind == 2)
			{
				// the zone starts its target; GameCanvas only tests zones whose flag 8 is clear, so
				// this fires once
				flags |= 8;
				complete(1);
				forwardEvent(1, id);
				return;
			}
			if (kind == 7 && attrs.length > 8)
			{
				// Unlocks the switch for takeDamage.
				attrs[8] = -1;
			}
			flags |= 8 | 0x200;
			enable();
			// Objects brought in by an event are linked into the grid here if they are not linked
			// yet.
			if (cellRow < 0 && id >= 0 && !isStep())
			{
				onMoved();
				updateTile();
			}
		}
		else if (event == 2)
		{
			// updateWorld drops it from the active list
			flags &= ~8;
		}
		else if (event == 3)
		{
			complete(1);
		}
	}

	// Passes an event on to the object named by attrs[7]. Event 3 on a step means the sequence
	// has moved past it: the next step gets looked at at once.
	public void forwardEvent(int event, int sender)
	{
		if (event == 3 && isStep())
		{
			GameCanvas.stepCheckPending = true;
		}
		int to = attr(7, -1);
		Entity[] all = GameCanvas.levelObjects;
		// Skips an empty target, one out of range and itself, so an event cannot loop back to its
		// sender.
		if (to >= 0 && all != null && to < all.length && all[to] != null && all[to] != this)
		{
			all[to].handleEvent(event, sender);
		}
	}

	// A contact trigger fired: a one-shot trigger disarms, and it counts as met. A kind-21
	// trigger is also a checkpoint: a restart after a failure comes back to this moment.
	public void performAction(boolean once)
	{
		if (once)
		{
			flags &= ~0x10;
		}
		complete(1);
		// Only a kind-21 trigger placed in the level, and only while there is a current sprite.
		if (kind == 21 && id >= 0 && GameCanvas.currentSprite != null)
		{
			GameCanvas.saveState(id);
		}
	}

	// Use by another object: a lift starts its trip, anything else takes it as an event.
	public void activate(int event, int sender)
	{
		if (kind != 20)
		{
			handleEvent(event, sender);
			return;
		}
		if (isAvailable())
		{
			// between the rest position and attrs[4] px above it (below when negative)
			int travel = attr(4, 0) != 0 ? attrs[4] : 96;
			// Toggles: from the far stop the lift goes home, otherwise it goes out. With homeY 200
			// and no attrs[4], goalY is 104.
			goalY = state == 2 ? homeY : homeY - travel;
			nextState = 1;
			changeState();
			// The direction is set on the starting tick, before updateLift has moved the lift.
			moveY = (byte)(goalY < posY ? -2 : 2);
		}
	}

	// A lift can be boarded while it stands at one of its stops.
	public boolean isAvailable()
	{
		return state != 1 && (flags & 8) != 0;
	}

	// Steering of a carried object: 3 up, 4 down, anything else holds it.
	public void steer(int dir)
	{
		// 512 in 8.8 is 2 px per tick.
		velocityY = dir == 3 ? -512 : dir == 4 ? 512 : 0;
	}

	// One tick of a carried object; while driven the hero moves with it.
	public void updateCarried(boolean driven)
	{
		int oldX = posX;
		int oldY = posY;
		move(velocityX >> 8, velocityY >> 8);
		velocityX = velocityY = 0;
		if (driven && GameCanvas.hero != null)
		{
			// The hero moves by the distance actually moved after the wall clamp, not by the
			// velocity.
			GameCanvas.hero.posX += posX - oldX;
			GameCanvas.hero.posY += posY - oldY;
			GameCanvas.hero.onMoved();
		}
		if (oldX != posX || oldY != posY)
		{
			onMoved();
		}
		animate();
	}

	// The carrier lets go: it stops where it is.
	public void release()
	{
		velocityX = velocityY = 0;
		moveX = moveY = 0;
		forceState(0);
	}

	// ---------------------------------------------------------------------------------------
	// animation and drawing

	public void setAnimation(int a)
	{
		animation = a;
		animTime = 0;
		frame = 0;
		animationDone = false;
		held = false;
	}

	// Plays animation anim from tick time (wrapping) with the position set to (x, y); used for the
	// HUD strip, where the time picks a digit, and by the script tracks.
	public void setSequence(int anim, int time, int x, int y)
	{
		if (anim != animation || held)
		{
			setAnimation(anim);
		}
		int a = animSlot();
		if (a >= 0)
		{
			int total = animLength(a);
			// Wraps both ways: with a total of 12 ticks, time -1 becomes 11.
			animTime = time % total;
			if (animTime < 0)
			{
				animTime += total;
			}
			frame = stepAt(a, animTime);
		}
		posX = (short)x;
		posY = (short)y;
	}

	// Aiming: base + 0..4 for up, up-diagonal, level, down-diagonal, down; the left-hand
	// directions 5..7 mirror 3..1.
	public void setDirectionalAnimation(int base, int dir)
	{
		int d = dir & 7;
		if (d >= 1 && d <= 3)
		{
			setFacing(1);
		}
		else if (d >= 5)
		{
			setFacing(-1);
		}
		// Directions 5-7 reuse 3-1 mirrored. Base 10 with direction 6 (level, facing left) picks
		// animation 12.
		state = base + (d <= 4 ? d : 8 - d);
		if (animation != state || held)
		{
			setAnimation(state);
		}
	}

	// One tick of the animation clock. animationDone is true on the tick the last step ends; the
	// animation then starts over. Without table data every tick ends the animation.
	public void animate()
	{
		if (flashTimer > 0)
		{
			flashTimer--;
		}
		if (held)
		{
			animationDone = true;
			return;
		}
		int a = animSlot();
		if (a < 0)
		{
			frame = 0;
			animationDone = true;
			return;
		}
		// The clock counts first, so animationDone is set on the tick the animation wraps.
		animTime++;
		if (animTime >= animLength(a))
		{
			animTime = 0;
			animationDone = true;
		}
		else
		{
			animationDone = false;
		}
		frame = stepAt(a, animTime);
	}

	// Holds the animation on its last step. The callers use it once a jump, fall or death
	// animation has run out, so it must not loop.
	public void holdLastFrame()
	{
		int a = animSlot();
		if (a >= 0)
		{
			// The index of the animation's last step, relative to its first; stepAt and
			// frameNumber count frames the same way.
			frame = animIndex[kind][a + 1] - animIndex[kind][a] - 1;
			animTime = animLength(a) - 1;
		}
		held = true;
		animationDone = true;
	}

	public void draw(Graphics g)
	{
		draw(g, false);
	}

	// screen: posX/posY are screen coordinates (HUD); otherwise world coordinates.
	public void draw(Graphics g, boolean screen)
	{
		// a hit makes the object blink
		if (g == null || (flashTimer & 1) != 0)
		{
			return;
		}
		int f = frameNumber();
		// Frame f needs spriteFrames[f + 1] for its end.
		if (f < 0 || spriteFrames[kind] == null || frameParts[kind] == null || f + 1 >= spriteFrames[kind].length)
		{
			return;
		}
		int x = posX;
		int y = posY;
		if (!screen)
		{
			x -= GameCanvas.cameraX;
			y -= GameCanvas.cameraY;
		}
		int slot = pictureSlot[kind] & 0xff;
		// The slot is read as an unsigned byte, so slots 128-255 still index the arrays.
		SpriteSheet sheet = GameCanvas.effectAnims != null && slot < GameCanvas.effectAnims.length ? GameCanvas.effectAnims[slot] : null;
		Image image = GameCanvas.iconImages != null && slot < GameCanvas.iconImages.length ? GameCanvas.iconImages[slot] : null;
		byte[] parts = frameParts[kind];
		byte[] modules = moduleRects[kind];
		boolean mirror = (flags & 1) != 0;

		try
		{
			// Stops at the frame's end, or at the end of the part table if that comes first.
			for (int p = spriteFrames[kind][f]; p + 3 < parts.length && p < spriteFrames[kind][f + 1]; p += 4)
			{
				int module = parts[p] & 0xff;
				int dx = parts[p + 1];
				int dy = parts[p + 2];
				boolean flipX = mirror ^ (parts[p + 3] & 1) != 0;
				boolean flipY = (parts[p + 3] & 2) != 0;
				// drawRegion transforms: 2 mirror, 1 mirror + rotate 180 (vertical flip), 3 both
				int transform = flipX ? (flipY ? 3 : 2) : (flipY ? 1 : 0);
				int w;
				int h;
				if (sheet != null && sheet.frameSizes != null)
				{
					// Skips module numbers the sheet does not have.
					if (module >= sheet.frameCount)
					{
						continue;
					}
					w = sheet.frameSizes[module * 2] & 0xff;
					h = sheet.frameSizes[module * 2 + 1] & 0xff;
					// an empty frame cannot become an image
					if (w == 0 || h == 0)
					{
						continue;
					}
					// Facing left, the part is reflected about x. With x 100, dx 4 and w 10, it
					// covers 104..114 facing right and 86..96 facing left.
					sheet.draw(g, module, mirror ? x - dx - w : x + dx, y + dy, transform);
				}
				else if (image != null && modules != null && module * 4 + 3 < modules.length)
				{
					w = modules[module * 4 + 2] & 0xff;
					h = modules[module * 4 + 3] & 0xff;
					if (w == 0 || h == 0)
					{
						continue;
					}
					g.drawRegion(image, modules[module * 4] & 0xff, modules[module * 4 + 1] & 0xff, w, h, transform,
						mirror ? x - dx - w : x + dx, y + dy, 20);
				}
			}
		}
		catch (Exception e) {}
	}

	// ---------------------------------------------------------------------------------------
	// geometry

	// The world box {left, top, right, bottom}: the current frame's box when frameBox is set and
	// the tables give one, the template box otherwise, mirrored when facing left. Written to out,
	// or to otherBounds when out is null.
	public short[] computeBounds(boolean frameBox, short[] out)
	{
		if (out == null)
		{
			out = otherBounds;
		}
		int l = 0;
		int t = 0;
		int r = 0;
		int b = 0;
		boolean found = false;
		int f = frameBox ? frameNumber() : -1;
		if (f >= 0 && frameBoxes[kind] != null && frameBoxIndex[kind] != null && f < frameBoxIndex[kind].length)
		{
			byte[] boxes = frameBoxes[kind];
			int c = (frameBoxIndex[kind][f] & 0xff) * 4;
			// A frame box must be non-empty; otherwise the template box is used.
			if (c + 3 < boxes.length && boxes[c + 2] > boxes[c] && boxes[c + 3] > boxes[c + 1])
			{
				l = boxes[c];
				t = boxes[c + 1];
				r = boxes[c + 2];
				b = boxes[c + 3];
				found = true;
			}
		}
		if (!found && box != null)
		{
			l = box[0];
			t = box[1];
			r = box[2];
			b = box[3];
		}
		if ((flags & 1) != 0)
		{
			int left = l;
			// Reflects the box about the position: -4..10 becomes -10..4.
			l = -r;
			r = -left;
		}
		out[0] = (short)(posX + l);
		out[1] = (short)(posY + t);
		out[2] = (short)(posX + r);
		out[3] = (short)(posY + b);
		return out;
	}

	// The template (or per-instance) box: the zone of a trigger, whatever its animation shows.
	public short[] getBounds()
	{
		return computeBounds(false, null);
	}

	public void loadBounds()
	{
		computeBounds(true, boundsBuffer);
	}

	public short[] computeCenter(boolean frameBox)
	{
		short[] b = computeBounds(frameBox, scratchBox);
		// The shift floors, so the centre of an odd-sized box lies to the left or above.
		centerPoint[0] = (short)((b[0] + b[2]) >> 1);
		centerPoint[1] = (short)((b[1] + b[3]) >> 1);
		return centerPoint;
	}

	// ---------------------------------------------------------------------------------------
	// the active list and the grid

	public void enable()
	{
		flags |= 8;
		// The check keeps an object from being updated twice in one tick.
		if (!GameCanvas.activeObjects.contains(this))
		{
			GameCanvas.activeObjects.addElement(this);
		}
	}

	public void deactivate()
	{
		removeFromList();
	}

	// Off the grid (no longer drawn, found or triggered) and off the active list.
	public void unlinkFromGrid()
	{
		unlinkCell();
		removeFromList();
	}

	// Links the object at the head of cell spriteGrid[tileRow][tileColumn].
	public void updateTile()
	{
		Entity[][] grid = GameCanvas.spriteGrid;
		if (grid == null || grid.length == 0)
		{
			return;
		}
		unlinkCell();
		// Positions past the grid's edge go to its edge cells.
		int row = Math.min(Math.max(tileRow, 0), grid.length - 1);
		int col = Math.min(Math.max(tileColumn, 0), grid[row].length - 1);
		Entity head = grid[row][col];
		// Inserts at the head of the cell's chain; parent points back towards the head and is null
		// for the head itself.
		nextCell = head;
		parent = null;
		if (head != null)
		{
			head.parent = this;
		}
		grid[row][col] = this;
		cellRow = row;
		cellCol = col;
	}

	// After a move: a linked object changes cell when it crosses a 96-px line.
	public void onMoved()
	{
		tileRow = (byte)(Math.max(0, posY) / GameCanvas.PATTERN_SIZE);
		tileColumn = (byte)(Math.max(0, posX) / GameCanvas.PATTERN_SIZE);
		Entity[][] grid = GameCanvas.spriteGrid;
		if (cellRow < 0 || grid == null)
		{
			return;
		}
		// Clamps like updateTile, so moving past the grid's edge does not relink every tick.
		int row = Math.min(tileRow, grid.length - 1);
		int col = Math.min(tileColumn, grid[row].length - 1);
		if (row != cellRow || col != cellCol)
		{
			updateTile();
		}
	}

	private void unlinkCell()
	{
		if (cellRow < 0)
		{
			return;
		}
		Entity[][] grid = GameCanvas.spriteGrid;
		// The grid may have been emptied since, so only links that still point here are changed.
		if (grid != null && cellRow < grid.length && cellCol < grid[cellRow].length)
		{
			if (parent != null)
			{
				if (parent.nextCell == this)
				{
					parent.nextCell = nextCell;
				}
			}
			else if (grid[cellRow][cellCol] == this)
			{
				grid[cellRow][cellCol] = nextCell;
			}
			if (nextCell != null && nextCell.parent == this)
			{
				nextCell.parent = parent;
			}
		}
		nextCell = null;
		parent = null;
		cellRow = -1;
	}

	// updateWorld steps its index back by GameCanvas.removedCount, the removals at or before the
	// object being updated.
	private void removeFromList()
	{
		int i = GameCanvas.activeObjects.indexOf(this);
		if (i >= 0)
		{
			GameCanvas.activeObjects.removeElementAt(i);
			// Only removals at or before currentIndex shift the object updateWorld reaches next.
			if (i <= GameCanvas.currentIndex)
			{
				GameCanvas.removedCount++;
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// terrain

	// Probes the collision map around box for an object facing dir.
	public static void probeTerrain(short[] box, int dir)
	{
		int l = box[0];
		int t = box[1];
		int r = box[2];
		int b = box[3];
		int size = GameCanvas.tileSize;
		int shift = GameCanvas.tileShift;
		int cx = (l + r) >> 1;
		int front = dir < 0 ? l - 1 : r + 1;

		floorLeft = solidAt(l, b + 1);
		floorRight = solidAt(r, b + 1);
		onPlatform = liftUnder(l, r, b);
		// Probes the bottom, middle and top of the leading side.
		wallHit = solidAt(front, b) || solidAt(front, (t + b) >> 1) || solidAt(front, t);
		// a one-tile obstacle with free space above it
		ledgeAhead = solidAt(front, b) && !solidAt(front, b - size);

		ladderHere = tileAt(cx, b) == LADDER || tileAt(cx, (t + b) >> 1) == LADDER;
		// The centre of the tile column under the box's centre.
		ladderX = (cx >> shift << shift) + (size >> 1);
		ladderBelow = tileAt(cx, b + 1) == LADDER;
		// Floor under the centre: the ladder ends here.
		ladderBottom = solidAt(cx, b + 1);

		// a one-tile hole right ahead with floor after it
		int gapX = (front >> shift << shift) + (size >> 1);
		// The centre of the tile in front must have no floor, and the tile after it must have
		// floor.
		gapAhead = !solidAt(gapX, b + 1) && solidAt(gapX + dir * size, b + 1);
		stepDown = tileAt(front, b) == 4 || tileAt(cx, b + 1) == 4;

		// The hands, half a tile below the top of the box, reach the corner of a wall whose top
		// is free: hanging there (ledgeX, ledgeY) and then moving one tile on stands on it.
		int handY = t + (size >> 1);
		ledgeReached = solidAt(front, handY) && !solidAt(front, handY - size);
		int col = front >> shift;
		// Facing left, this is half a tile right of the wall tile's right edge. Facing right, it
		// is half a tile left of its left edge. Either way it is the column in front of the wall,
		// where the hands hang.
		ledgeX = dir < 0 ? (col + 1 << shift) + (size >> 1) : (col << shift) - (size >> 1);
		// The last pixel row above the tile that holds the hands: the height of the wall's top
		// surface.
		ledgeY = (handY >> shift << shift) - 1;
	}

	// Moves by (dx, dy) without entering solid tiles: the box stops against them, the velocity
	// is left to the caller. moveX/moveY get the distance moved; a still tick keeps them, since
	// the hero's walk over to a lift (rideState 1) reads the step that tryBoardLift set there.
	public void move(int dx, int dy)
	{
		short[] b = computeBounds(true, scratchBox);
		if (GameCanvas.tileSize > 0)
		{
			dx = clampStep(dx, b[0], b[2], b[1], b[3], false);
			// Vertical goes second, across the box already shifted by the horizontal step. Each
			// axis stops on its own, so the box slides along a wall instead of sticking to it.
			dy = clampStep(dy, b[1], b[3], b[0] + dx, b[2] + dx, true);
		}
		posX += dx;
		posY += dy;
		if (dx != 0 || dy != 0)
		{
			// Set only on a real move: a tick of standing still keeps the previous step.
			moveX = (byte)dx;
			moveY = (byte)dy;
		}
		if (bounds != null)
		{
			// Keeps bounds as the world box after every move.
			computeBounds(true, bounds);
		}
	}

	// Puts the feet (the position) on the ground: up out of a solid tile, or down onto the
	// ground within three tiles. Used after moves that jump the position vertically.
	public void settle()
	{
		int size = GameCanvas.tileSize;
		int shift = GameCanvas.tileShift;
		if (size <= 0)
		{
			return;
		}
		if (solidAt(posX, posY))
		{
			for (int n = 1; n <= 3; n++)
			{
				if (!solidAt(posX, posY - n * size))
				{
					// Snaps the feet onto the last pixel row of the first free tile above. With
					// tiles of 16 and posY 37 solid, n 1 tests 21, which is free: ((21 >> 4) + 1
					// << 4) - 1 = 31. If all three tiles above are solid, the position stays where
					// it is.
					posY = (short)((((posY - n * size) >> shift) + 1 << shift) - 1);
					return;
				}
			}
		}
		else
		{
			for (int n = 0; n <= 3; n++)
			{
				int y = posY + 1 + n * size;
				if (solidAt(posX, y))
				{
					// Snaps onto the row just above the first solid tile below. With tiles of 16
					// and posY 10: n 0 tests 11, which is free; n 1 tests 27, which is solid. The
					// feet go to 16 - 1 = 15.
					posY = (short)((y >> shift << shift) - 1);
					return;
				}
			}
		}
	}

	// The craft's collision with walls: when this tick's step (moveX, moveY) would enter a solid
	// tile, the push-back flags are set and GameCanvas.hitOffsetX/Y get the depth; Player's
	// update then throws the craft back.
	public void applyPhysics()
	{
		short[] b = computeBounds(true, scratchBox);
		GameCanvas.hitOffsetX = 0;
		GameCanvas.hitOffsetY = 0;
		if (GameCanvas.tileSize <= 0)
		{
			return;
		}
		// The hit flags are only set here, never cleared; the caller clears them after reading
		// them.
		int dx = clampStep(moveX, b[0], b[2], b[1], b[3], false);
		if (dx != moveX)
		{
			flags |= 0x8000000;
			GameCanvas.hitOffsetX = Math.abs(moveX - dx);
		}
		int dy = clampStep(moveY, b[1], b[3], b[0], b[2], true);
		if (dy != moveY)
		{
			flags |= 0x10000000;
			GameCanvas.hitOffsetY = Math.abs(moveY - dy);
		}
	}

	// Cuts a step of d px along one axis so that the box, lo..hi on that axis and from..to across
	// it, does not enter a solid tile; vertical picks the axis.
	private static int clampStep(int d, int lo, int hi, int from, int to, boolean vertical)
	{
		int size = GameCanvas.tileSize;
		int shift = GameCanvas.tileShift;
		if (d == 0)
		{
			return 0;
		}
		// every tile along the leading side
		for (int c = from; ; c += size)
		{
			// Samples every tile width from "from", and always ends exactly on "to". A box
			// narrower than a tile is still tested at both of its ends.
			if (c > to)
			{
				c = to;
			}
			int edge = d > 0 ? hi + d : lo + d;
			if (vertical ? solidAt(c, edge) : solidAt(edge, c))
			{
				int tile = edge >> shift << shift;
				// Cuts the step so the leading edge stops one pixel short of the solid tile. With
				// tiles of 16 and hi 30, d 5: edge 35 is in the tile at 32, so d becomes 32 - 1 -
				// 30 = 1. With lo 20, d -8: edge 12 is in the tile at 0, so d becomes 0 + 16 - 20
				// = -4. The max/min keep a step that was already blocked at 0, never turning it
				// round.
				d = d > 0 ? Math.max(0, tile - 1 - hi) : Math.min(0, tile + size - lo);
			}
			if (c == to || d == 0)
			{
				return d;
			}
		}
	}

	private static int tileAt(int x, int y)
	{
		return GameCanvas.getTileValue(x, y, true, 7);
	}

	private static boolean solidAt(int x, int y)
	{
		// Only values 5 and up block; ladders (2) and step-downs (4) can be walked through.
		return tileAt(x, y) >= 5;
	}

	// a lift whose top is right under the feet
	private static boolean liftUnder(int l, int r, int b)
	{
		for (short i = GameCanvas.drawHead; i >= 0; i = GameCanvas.drawLinks[i])
		{
			Entity e = GameCanvas.actors[i];
			if (e.kind == 20 && (e.flags & 8) != 0)
			{
				short[] lift = e.computeBounds(true, touchBox);
				// The lift's top must be between 1 px above and 3 px below the feet, and overlap
				// the box horizontally.
				if (lift[1] >= b - 1 && lift[1] <= b + 3 && lift[2] >= l && lift[0] <= r)
				{
					return true;
				}
			}
		}
		return false;
	}

	// ---------------------------------------------------------------------------------------
	// searches (over the objects drawn this tick)

	// The nearest object of kind in front (or behind) within range px, at most h px higher or
	// lower.
	public Entity findAhead(int range, int kind, int h, boolean inFront)
	{
		int dir = inFront ? facing : -facing;
		Entity best = null;
		int bestDistance = 0;
		for (short i = GameCanvas.drawHead; i >= 0; i = GameCanvas.drawLinks[i])
		{
			Entity e = GameCanvas.actors[i];
			// The distance is signed by the direction, so objects on the other side come out
			// negative and are skipped.
			int distance = (e.posX - posX) * dir;
			if (e != this && e.kind == kind && distance >= 0 && distance <= range && Math.abs(e.posY - posY) <= h
				&& (best == null || distance < bestDistance))
			{
				best = e;
				bestDistance = distance;
			}
		}
		return best;
	}

	public Entity findAt(int x, int y, int kind)
	{
		for (short i = GameCanvas.drawHead; i >= 0; i = GameCanvas.drawLinks[i])
		{
			Entity e = GameCanvas.actors[i];
			if (e != this && e.kind == kind && GameCanvas.inRect(e.computeBounds(true, touchBox), x, y))
			{
				return e;
			}
		}
		return null;
	}

	// An object of kind right under the feet, within this tick's fall (the acceleration is added
	// before the move).
	public Entity findBelow(int kind)
	{
		// The addition binds before the shift, so the reach is the next tick's fall in whole
		// pixels, at least 4. With velocityY 1536 and accelY 768 the reach is 9 px.
		int reach = posY + Math.max(4, velocityY + accelY >> 8);
		for (short i = GameCanvas.drawHead; i >= 0; i = GameCanvas.drawLinks[i])
		{
			Entity e = GameCanvas.actors[i];
			if (e != this && e.kind == kind)
			{
				short[] b = e.computeBounds(true, touchBox);
				if (b[0] <= posX && posX <= b[2] && b[1] <= reach && b[3] > posY)
				{
					return e;
				}
			}
		}
		return null;
	}

	// The nearest active target within radius (alive ones only when aliveOnly), the players
	// excluded.
	public Entity findNearby(int radius, boolean aliveOnly)
	{
		Entity best = null;
		// One more than radius, so an object exactly at radius is found.
		int bestDistance = radius + 1;
		for (short i = GameCanvas.drawHead; i >= 0; i = GameCanvas.drawLinks[i])
		{
			Entity e = GameCanvas.actors[i];
			// Both flags are needed: active (8) and hittable (0x200000).
			if (e == this || e == GameCanvas.hero || e == GameCanvas.craft || (e.flags & 0x200008) != 0x200008
				|| aliveOnly && e.health <= 0)
			{
				continue;
			}
			int distance = GameCanvas.combinedMagnitude(e.posX - posX, e.posY - posY);
			if (distance < bestDistance)
			{
				best = e;
				bestDistance = distance;
			}
		}
		return best;
	}

	public static Entity findAtPoint(int x, int y, long[] kindMask)
	{
		for (short i = GameCanvas.drawHead; i >= 0; i = GameCanvas.drawLinks[i])
		{
			Entity e = GameCanvas.actors[i];
			// Kinds 128 and above cannot be in the two-long mask, so they never match. Kind 70 is
			// bit 6 of mask[1].
			if (e.kind < 128 && (kindMask[e.kind >> 6] & 1L << (e.kind & 63)) != 0
				&& GameCanvas.inRect(e.computeBounds(true, touchBox), x, y))
			{
				return e;
			}
		}
		return null;
	}

	// kind masks are 128 bits in two longs
	public static void addTypeMask(int kind, long[] mask)
	{
		mask[kind >> 6] |= 1L << (kind & 63);
	}

	// ---------------------------------------------------------------------------------------
	// spawning

	// A shot or effect of kind playing anim at (x, y). dir is a direction code of
	// GameCanvas.getDirectionCode (0 up, 2 right, 4 down, 6 left), or -1 when the caller sets the
	// motion; speed is px per tick, or 8.8 fixed point above 255. Spawns that move faster than
	// 1 px per tick, or that the caller moves, are shots. Every spawn is on the spawner's team,
	// so one given a target later (the craft's homing drones) does not hit its own side.
	public Entity spawn(int kind, int anim, int dir, int speed, int x, int y)
	{
		Entity e = takeSlot();
		if (e == nullEntity)
		{
			return e;
		}
		e.place(kind, anim, 0x208, x, y);
		e.shot = dir < 0 || speed > 1;
		// Set after place(), because place() resets team to 0.
		e.team = team;
		if (dir >= 0)
		{
			int v = speed > 255 ? speed : speed << 8;
			int angle = -90 + 45 * (dir & 7);
			// Angle -90 + 45 * dir: code 0 points up and code 2 points right. Speed 3 becomes 768,
			// which is 3 px per tick in 8.8.
			e.velocityX = v * GameCanvas.cos(angle) >> 8;
			e.velocityY = v * GameCanvas.sin(angle) >> 8;
			// Codes 5-7 face left and 1-3 face right. Straight up or down keeps the spawner's
			// facing.
			e.setFacing((dir & 7) >= 5 ? -1 : (dir & 7) >= 1 && (dir & 7) <= 3 ? 1 : facing);
		}
		else
		{
			e.setFacing(facing);
		}
		return e;
	}

	// An effect of this object's kind with the given flags and animation; with flag 0x20 it
	// stays on this object. attrs[1], when set, is its life in ticks.
	public Entity spawn(int x, int y, int effectFlags, int anim)
	{
		Entity e = takeSlot();
		if (e == nullEntity)
		{
			return e;
		}
		e.place(kind, anim, effectFlags, x, y);
		e.linked = this;
		return e;
	}

	// A piece of this object (animation anim) that breaks off and falls away.
	public Entity spawn(int x, int y, byte anim)
	{
		Entity e = takeSlot();
		if (e == nullEntity)
		{
			return e;
		}
		// & binds before |, so the piece copies only this object's mirror bit.
		e.place(kind, anim, 0x200 | flags & 1, x, y);
		e.velocityX = -facing * 256;
		e.velocityY = -1024;
		e.accelY = 128;
		// A set life, plus the gravity in accelY, keeps the piece from being removed when its
		// animation first ends.
		e.attrs[1] = 40;
		return e;
	}

	// The next free pool entry after the one used last; the oldest one when all are busy.
	private static Entity takeSlot()
	{
		if (spawned == null)
		{
			return nullEntity;
		}
		int slot = -1;
		// Scans every slot once, starting after the one used last. The last one used is scanned
		// last.
		for (int n = 1; n <= spawned.length && slot < 0; n++)
		{
			int i = (lastSpawnSlot + n) % spawned.length;
			if ((spawned[i].flags & 8) == 0)
			{
				slot = i;
			}
		}
		if (slot < 0)
		{
			// Every slot is live, so the one after the last used is recycled. destroy() takes it
			// out of spawnCounter before place() counts it again.
			slot = (lastSpawnSlot + 1) % spawned.length;
			spawned[slot].destroy();
		}
		lastSpawnSlot = slot;
		return spawned[slot];
	}

	private void place(int newKind, int anim, int newFlags, int x, int y)
	{
		pooled = true;
		id = -1;
		kind = newKind;
		// Flag 8 marks the slot as busy for takeSlot and keeps it in the update list.
		flags = newFlags | 8;
		posX = (short)x;
		posY = (short)y;
		if (attrs == null)
		{
			attrs = new short[16];
		}
		for (int i = 0; i < attrs.length; i++)
		{
			attrs[i] = 0;
		}
		if (bounds == null)
		{
			bounds = new short[4];
		}
		// Every spawn shares this 8 x 8 box; it is only read, never written.
		box = SPAWN_BOX;
		health = maxHealth = 1;
		state = 0;
		nextState = -1;
		actionState = 0;
		team = 0;
		shot = false;
		velocityX = velocityY = accelX = accelY = 0;
		moveX = moveY = 0;
		hurtTimer = flashTimer = timer = 0;
		linked = null;
		target = null;
		facing = (byte)((flags & 1) != 0 ? -1 : 1);
		setAnimation(anim);
		// resetLevelState may have cleared the links behind the pool's back
		cellRow = -1;
		nextCell = null;
		parent = null;
		tileRow = (byte)(Math.max(0, y) / GameCanvas.PATTERN_SIZE);
		tileColumn = (byte)(Math.max(0, x) / GameCanvas.PATTERN_SIZE);
		updateTile();
		enable();
		spawnCounter++;
	}

	// ---------------------------------------------------------------------------------------
	// behaviour of the kinds

	// Shots fly until they hit a target of another side, a wall or leave the view; a shot with a
	// target homes in on it. Effects last attrs[1] ticks when set, else one run of their
	// animation.
	private void updateSpawned()
	{
		animate();
		timer++;
		boolean hits = shot || target != null;
		// An effect without a life and without a shot, a target or gravity lasts until its
		// animation first ends. A falling piece with no life lasts until it leaves the view.
		if (attrs[1] > 0 ? timer >= attrs[1] : !hits && accelY == 0 && animationDone)
		{
			destroy();
			return;
		}

		if ((flags & 0x20) != 0 && linked != null)
		{
			posX = linked.posX;
			posY = linked.posY;
		}
		else
		{
			if (target != null)
			{
				homeIn();
			}
			velocityX += accelX;
			velocityY += accelY;
			// callers that set moveX/moveY themselves keep that step
			if (velocityX != 0 || velocityY != 0)
			{
				moveX = (byte)(velocityX >> 8);
				moveY = (byte)(velocityY >> 8);
			}
			posX += moveX;
			posY += moveY;
		}
		onMoved();

		short[] view = GameCanvas.viewBounds;
		// Anything more than 48 px outside the view goes. Shots also go after 90 ticks, so a shot
		// that never hits cannot hold a pool slot for ever.
		if (posX < view[0] - 48 || posX > view[2] + 48 || posY < view[1] - 48 || posY > view[3] + 48 || hits && timer > 90)
		{
			destroy();
			return;
		}
		if (!hits)
		{
			return;
		}
		if (solidAt(posX, posY))
		{
			destroy();
			return;
		}
		short[] mine = computeBounds(true, touchBox);
		for (short i = GameCanvas.drawHead; i >= 0; i = GameCanvas.drawLinks[i])
		{
			Entity e = GameCanvas.actors[i];
			// Team 0 hits teams 1 and 2; teams 1 and 2 hit only team 0. Shots never hurt their own
			// side, and the hero's and the craft's shots never hurt each other.
			if (e != this && (e.flags & 0x200000) != 0 && e.health > 0 && (team != 0 ? e.team == 0 : e.team != 0)
				&& GameCanvas.rectsOverlap(mine, e.computeBounds(true, scratchBox)))
			{
				e.takeDamage(this, damage());
				destroy();
				return;
			}
		}
	}

	// 4 px per tick towards the centre of the target while it is alive
	private void homeIn()
	{
		if (target.health <= 0 || (target.flags & 8) == 0)
		{
			target = null;
			return;
		}
		short[] c = target.computeCenter(true);
		int dx = c[0] - posX;
		int dy = c[1] - posY;
		int distance = GameCanvas.combinedMagnitude(dx, dy);
		if (distance > 0)
		{
			// The velocity points at the centre; 1024 in 8.8 is 4 px per tick, scaled by dx /
			// distance and dy / distance.
			velocityX = dx * 1024 / distance;
			velocityY = dy * 1024 / distance;
		}
	}

	// Enemies walk attrs[4] px per tick, turn at walls and at the edge of the floor, fall when
	// the floor is gone and hurt the hero or the ally (attrs[2], default 10) on contact. The ally walks
	// after the hero while it is more than 40 px away.
	private void updateWalker(boolean hostile)
	{
		animate();
		if (health <= 0)
		{
			// the death animation plays out, then the object is gone
			if (animationDone)
			{
				destroy();
			}
			return;
		}
		int oldX = posX;
		int oldY = posY;
		Entity hero = GameCanvas.craftLevel ? GameCanvas.craft : GameCanvas.hero;

		probeTerrain(computeBounds(true, scratchBox), facing);
		boolean grounded = floorLeft || floorRight || onPlatform;
		// Gravity adds 3 px per tick every tick in the air, up to 10 px per tick. On the ground
		// the vertical speed is zeroed.
		velocityY = grounded ? 0 : Math.min(velocityY + GRAVITY, 2560);

		int speed = Math.max(0, attr(4, 0));
		if (!hostile)
		{
			int gap = hero != null ? hero.posX - posX : 0;
			// The ally walks at least 1 px per tick whenever it is more than 40 px from the hero,
			// even without attrs[4].
			speed = Math.abs(gap) > 40 ? Math.max(1, speed) : 0;
			setFacing(gap);
		}
		// An enemy turns round at a wall or at the edge of the floor; the ally stops there
		// instead. In the air nothing turns.
		if (speed > 0 && grounded && (wallHit || (facing > 0 ? !floorRight : !floorLeft)))
		{
			if (hostile)
			{
				setFacing(-facing);
			}
			else
			{
				speed = 0;
			}
		}
		// In the air the horizontal speed from the ground is kept.
		velocityX = grounded ? facing * (speed << 8) : velocityX;
		int walking = speed > 0 ? 1 : 0;
		// State 0 stands and state 1 walks. It is changed only on a switch, so the walk animation
		// does not restart every tick.
		if (state != walking)
		{
			forceState(walking);
		}

		move(velocityX >> 8, velocityY >> 8);
		if (oldX != posX || oldY != posY)
		{
			onMoved();
		}
		if (hostile)
		{
			touch(hero);
			touch(ally);
		}
	}

	// an enemy touching the hero or the ally hurts it
	private void touch(Entity victim)
	{
		if (victim == null || victim.health <= 0 || (victim.flags & 0x200) == 0)
		{
			return;
		}
		short[] mine = computeBounds(true, touchBox);
		if (GameCanvas.rectsOverlap(mine, victim.computeBounds(true, scratchBox)))
		{
			victim.takeDamage(this, damage());
			// the hero cannot walk through
			if (victim == GameCanvas.hero)
			{
				GameCanvas.hero.collideWith(this);
			}
		}
	}

	// A lift rides 2 px per tick to goalY, then rests at that stop (state 0 at home, 2 at the
	// other end); reaching the other end counts as met.
	private void updateLift()
	{
		animate();
		if (state != 1)
		{
			moveY = 0;
			return;
		}
		if (posY == goalY)
		{
			moveY = 0;
			forceState(goalY == homeY ? 0 : 2);
			if (state == 2)
			{
				complete(1);
			}
			return;
		}
		int step = Math.max(-2, Math.min(2, goalY - posY));
		moveY = (byte)step;
		posY += step;
		onMoved();
	}

	// ---------------------------------------------------------------------------------------
	// helpers

	// An objective is met (1) or failed (-1): advanceSequence, which waits on actionState, is
	// asked to look at the current step again (GameCanvas.stepCheckPending is its "check pending").
	private void complete(int result)
	{
		// The first result sticks: a later call with another result is ignored.
		if (actionState == 0)
		{
			actionState = result;
			GameCanvas.stepCheckPending = true;
		}
	}

	// contact and shot damage: attrs[2], 10 when unset
	private int damage()
	{
		return attr(2, 0) > 0 ? attrs[2] : 10;
	}

	private int attr(int i, int none)
	{
		return attrs != null && i < attrs.length ? attrs[i] : none;
	}

	// Objective steps: kind 22, placed in "/a", not driven by a script track.
	private boolean isStep()
	{
		return kind == 22 && id >= 0 && (flags & 0x20000) == 0;
	}

	private static boolean inLevel(Entity e)
	{
		Entity[] all = GameCanvas.levelObjects;
		return all != null && e.id >= 0 && e.id < all.length && all[e.id] == e;
	}

	// The animation that plays: the current one, or 0 when the kind has no such animation;
	// -1 without table data.
	private int animSlot()
	{
		if (animIndex == null || kind < 0 || kind >= animIndex.length || animIndex[kind] == null || animFrames[kind] == null)
		{
			return -1;
		}
		short[] index = animIndex[kind];
		// An animation number the kind does not have plays animation 0.
		int a = animation >= 0 && animation + 1 < index.length ? animation : 0;
		if (a + 1 >= index.length || index[a + 1] <= index[a] || index[a + 1] > animFrames[kind].length)
		{
			return -1;
		}
		return a;
	}

	private int stepTicks(short step)
	{
		// Bits 10-15 hold the ticks minus 1. Step 0x0C05 (3077) shows frame 5 for 4 ticks, or for
		// 8 ticks with animSpeed 2.
		int ticks = ((step >> 10) & 0x3f) + 1;
		return animSpeed > 1 ? ticks * animSpeed : ticks;
	}

	private int animLength(int a)
	{
		int total = 0;
		for (int s = animIndex[kind][a]; s < animIndex[kind][a + 1]; s++)
		{
			total += stepTicks(animFrames[kind][s]);
		}
		return total;
	}

	// the step of animation a that is showing at tick time
	private int stepAt(int a, int time)
	{
		int start = animIndex[kind][a];
		for (int s = start; s < animIndex[kind][a + 1]; s++)
		{
			time -= stepTicks(animFrames[kind][s]);
			if (time < 0)
			{
				return s - start;
			}
		}
		// Reached only when time is beyond the animation's length; the last step then shows.
		return animIndex[kind][a + 1] - 1 - start;
	}

	// the frame showing now, or -1
	private int frameNumber()
	{
		int a = animSlot();
		if (a < 0)
		{
			return -1;
		}
		// frame is clamped into the current animation. A frame left over from a longer animation
		// shows that animation's last step instead of reading into the next one.
		int s = Math.min(animIndex[kind][a] + frame, animIndex[kind][a + 1] - 1);
		return animFrames[kind][s] & 0x3ff;
	}
}
