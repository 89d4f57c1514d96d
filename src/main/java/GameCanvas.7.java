import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static Player player;
	public static PlayerEntity dataStore;
	public static Entity backSprite;
	public static Entity ballSprite;
	public static Entity buttonSprite;
	public static Entity cursorSprite;
	public static Entity selectedSprite;
	public static Entity enemySprite;
	// while set, the HUD panel is not redrawn
	public static Entity overlayEntity = null;
	public static int fadeStep;
	public static int lastProgress;
	public static int frameBudget = 0;
	public static int stateTimer;
	public static int mapWidth;
	public static int mapHeight;
	public static byte[] levelFlags;
	public static int tileSize;
	public static int tileShift;
	public static byte[][] levelBytes;
	public static byte[][] spriteBytes;
	public static short mapId;
	public static short cameraX;
	public static short cameraY;
	public static Image backImage;
	public static Graphics backGraphics;
	public static int[] colorTable;
	public static int viewX;
	public static int viewY;
	public static short[] clipRect = new short[4];
	public static int stageScore;
	public static int stageTime;
	public static int stageBonus;
	public static int currentLevel;
	public static int frameTick = 0;
	public static Graphics hudGraphics;
	public static boolean fullRedraw;
	public static Image tileBuffer;
	public static Graphics tileBufferGraphics;
	public static int stageCount;
	public static short[][] entityTemplates;
	public static byte[][] tileLayers;
	public static int bufferWidth;
	public static int bufferHeight;
	public static byte[] tileFlipFlags;
	public static boolean cutscene;
	public static int splitDirection;
	public static int[] chunkSizes;
	public static boolean splitMap;
	public static int splitStart;
	public static int splitLength;
	public static Image[][] tileImages;
	public static int Menu_GameEnd;
	public static boolean isSoundOn;
	public static javax.microedition.media.Player[] players;
	public static int currentSfx;
	public static int currentMusic;
	public static byte[][] soundData;
	public static int drawnLeft;
	public static int drawnRight;
	public static int drawnTop;
	public static int drawnBottom;
	public static int chosenIndex;
	public static final byte[] saveData;
	public static short[] levelMaxScores;
	public static short[] bestTimes;
	public static byte[] levelStars;
	public static int keysHeld;
	public static int keysPressed;
	public static int keysReleased;
	public static int lastKeyReleased;
	public static int keysJustReleased;
	public static int lastReleaseTick;
	public static boolean ignoreNextRelease;
	public static int keysEverPressed;

	// builds an entity from its template, applying the overrides stored in the stream
	private static Entity readEntity(int id, DataInputStream stream, int length) throws Exception {
		int templateIndex = readValue(stream, 3);
		int overrideMask = readValue(stream, 3);
		length -= 2;
		short entityFlags;
		// Any mask bit above 0x7f means the flags word comes from the stream instead of template
		// slot 0.
		if ((overrideMask & ~0x7f) != 0) {
			entityFlags = (short) readValue(stream, 1);
			length -= 2;
		} else {
			entityFlags = entityTemplates[templateIndex][0];
		}
		Entity entity;
		// 0x2000 is tested first, so flags with 0x1000, 0x2000 and 0x4000 all set yield a
		// PlayerEntity. Each new one replaces the static dataStore or player.
		if ((entityFlags & 0x1000) != 0 && (entityFlags & 0x2000) != 0) {
			dataStore = (PlayerEntity) (entity = new PlayerEntity());
		} else if ((entityFlags & 0x1000) != 0 && (entityFlags & 0x4000) != 0) {
			player = (Player) (entity = new Player());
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
		// Template slots are: 0 flags, 1 kind, 2 variant, 3..6 bounds, and 7 onward default
		// attributes. At least 8 slots are needed, since baseAttr reads attrs[0] after the
		// overrides.
		int attrCount = entityTemplates[templateIndex].length - 7;
		entity.attrs = new short[attrCount];
		System.arraycopy(entityTemplates[templateIndex], 7, entity.attrs, 0, attrCount);
		// length drops by 1 per readValue of kind 3 and by 2 per kind 1, and the rest holds 2-unit
		// attribute overrides. With length 10 and no optional fields, 10-2-4 leaves 4, so two
		// overrides follow.
		int overrideCount = length >> 1;
		for (int n = 0; n < overrideCount; n++) {
			// bits 11-14: attribute index, bits 0-10: value, bit 15: sign
			short packed;
			// Example: 0x9805 sets attribute 3 to -5. An index past the template's attribute count
			// throws.
			int attrIndex = ((packed = (short) readValue(stream, 1)) & 0x7800) >> 11;
			entity.attrs[attrIndex] = (short) ((packed & 0x7ff) >> 0);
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
			if (overlayEntity == null && chunkSizes[0] < 0) {
				drawPanel(6, 0);
				ballSprite.setSequence(1, 0, 88, 0);
				ballSprite.draw(hudGraphics, true);
				int health = dataStore.health;
				int maxHp = dataStore.maxHp;
				if (PlayerEntity.mode == 2 && PlayerEntity.pet != null) {
					health = PlayerEntity.pet.health;
					maxHp = PlayerEntity.pet.maxHp;
				}
				// Full health is 76 pixels, so 30 of 120 gives 19 pixels. That bar is red
				// (0xFF0000) because it is at or below a quarter; otherwise it is green. maxHp
				// must be nonzero, and panel 7 checks this before calling.
				int barWidth = health * 76 / maxHp;
				hudGraphics.setColor(health <= maxHp >> 2 ? 16711680 : 65280);
				hudGraphics.fillRect(33, 3, barWidth, 3);
				ballSprite.setSequence(2, 0, 88, 0);
				ballSprite.draw(hudGraphics, true);
				int iconFrame = 10;
				int pipFrame = 8;
				int pipCount = PlayerEntity.actionTimer;
				int pipSpacing = 3;
				if (PlayerEntity.mode == 1) {
					iconFrame = 11;
					pipFrame = 9;
					pipSpacing = 5;
				} else if (PlayerEntity.mode == 3) {
					iconFrame = 13;
					pipFrame = 14;
					pipCount = dataStore.stock;
					pipSpacing = 4;
				} else if (PlayerEntity.mode == 2) {
					iconFrame = 15;
					pipFrame = 14;
					// Shift binds looser than +, so this is (1 + actionTimer) / 2: an actionTimer
					// of 5 shows 3 pips.
					pipCount = 1 + PlayerEntity.actionTimer >> 1;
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
			// Menu_GameEnd caches the last text id drawn, so the text is redrawn only when it
			// changes. Panel 7 sets it to -2 to force a redraw. The animation below is drawn on
			// every call.
			if (value != Menu_GameEnd) {
				Menu_GameEnd = value;
				drawPanel(6, 0);
				hudGraphics.setColor(-14973696);
				hudGraphics.drawLine(0, 0, 175, 0);
				hudGraphics.drawLine(0, 29, 175, 29);
				drawWrappedText(hudGraphics, value, 0, 32, 0, 144, 30, 3, 6, 0, 1);
			}
			ballSprite.setSequence(3, frameTick, 0, 0);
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
				int maxHealth = player.attrs[8];
				if (chosenIndex == 0) {
					// chosenIndex scales max health: 80 becomes 100 for index 0 and 60 for index
					// 2.
					maxHealth += maxHealth >> 2;
				} else if (chosenIndex == 2) {
					maxHealth -= maxHealth >> 2;
				}
				int barWidth = player.health * 76 / maxHealth;
				hudGraphics.setColor(player.health <= maxHealth >> 2 ? 16711680 : 65280);
				hudGraphics.fillRect(33, 3, barWidth, 3);
				ballSprite.setSequence(2, 0, 88, 0);
				ballSprite.draw(hudGraphics, true);
				int charges = Player.charges;
				int tens = -1;
				int unused = 0;
				int unitsOffset = 0;
				int units;
				// Below 10 only the units digit is drawn, moved 5 pixels left.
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
				int ammo = Player.ammo;
				buttonSprite.setSequence(0, ammo, 167, 12);
				buttonSprite.draw(hudGraphics, true);
				break;
			}
		case 5:
			if (value == Menu_GameEnd) {
				return;
			}
			Menu_GameEnd = value;
			drawPanel(6, 0);
			hudGraphics.setColor(-14973696);
			hudGraphics.drawRect(0, 0, 175, 29);
			drawWrappedText(hudGraphics, value, 0, 8, 0, 160, 30, 3, 3, 0, 1);
			break;
		case 6:
			// Clears the 176x30 HUD strip to the colour in value; the other panels call this with
			// 0 first.
			hudGraphics.setClip(0, 0, 176, 30);
			hudGraphics.setColor(value);
			hudGraphics.fillRect(0, 0, 176, 30);
			return;
		case 7:
			Menu_GameEnd = -2;
			drawPanel(0, 0);
			if (cutscene) {
				if (player != null) {
					drawPanel(4, player.health);
				}
				break;
			}
			if (dataStore != null && dataStore.maxHp != 0) {
				drawPanel(1, 0);
			}
			break;
		default:
			break;
		}
		// Every panel except 6 and an unchanged panel 5 ends here.
		chunkSizes[1] = 1;
	}

	// index > -1 creates the music player for that track, otherwise reads all sound data from "/s"
	private static void loadSound(int index) {
		try {
			Object unused = null;
			if (index > -1) {
				System.gc();
				// soundData must have been filled by loadSound(-1).
				ByteArrayInputStream stream = new ByteArrayInputStream(soundData[index - 0]);
				players[0] = Manager.createPlayer(stream, "audio/midi");
				players[0].realize();
				players[0].addPlayerListener(GloftAMAR.canvas);
			} else {
				DataInputStream stream;
				int count = (stream = new DataInputStream(openResource("/s"))).readUnsignedByte();
				players = new javax.microedition.media.Player[1];
				soundData = new byte[count - 0][];
				for (int n = 0; n < count; n++) {
					int size = readValue(stream, 1);
					if (n < 0) {
						byte[] bytes = new byte[size];
						stream.readFully(bytes);
						ByteArrayInputStream wavStream = new ByteArrayInputStream(bytes);
						players[n] = Manager.createPlayer(wavStream, "audio/x-wav");
						players[n].realize();
					} else {
						soundData[n - 0] = new byte[size];
						stream.readFully(soundData[n - 0]);
					}
					System.gc();
				}
				stream.close();
			}
		} catch (Exception e) {}
		System.gc();
	}

	private static void freeSounds() {
		// After freeing, loadSound(-1) must run again before music can play.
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
			soundData = (byte[][]) null;
			System.gc();
		}
	}

	private static void playMusic(int track) {
		try {
			if (!isSoundOn || track < 0) {
				return;
			}
			if (track >= 0) {
				// 400 is Player.STARTED. Music is reloaded when there is no player, the track
				// number rises, or the player is not started. A lower or equal track number is
				// ignored while music plays.
				if (players[0] == null || track > currentMusic || track <= currentMusic && players[0].getState() != 400) {
					stopSound(0);
					stopSound(currentSfx);
					loadSound(track);
					VolumeControl control;
					(control = (VolumeControl) ((Controllable) players[0]).getControl("VolumeControl")).setLevel(100);
					players[0].start();
					currentMusic = track;
				}
			} else if (currentMusic == -1 && (track > currentSfx || track <= currentSfx && players[currentSfx].getState() != 400)) {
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
			// Clearing currentMusic makes the next playMusic call rebuild the player.
			if (event == "endOfMedia" || event == "stopped") {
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
						// A MediaException from stop is ignored so that close still runs.
						if (players[slot].getState() == 400) {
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
		// Java division truncates toward zero, so a negative position is stepped down to the floor
		// tile. camX -5 with 16-pixel tiles gives column -1, not 0.
		if (camX < 0 && camX % tileSize != 0) {
			left--;
		}
		// left..right covers 176 pixels plus a partly shown tile. With 16-pixel tiles that is 12
		// columns, and 13 rows for the 178-pixel height. The buffer must hold at least that much.
		int right = left + (176 + tileSize - 1) / tileSize;
		int top = camY / tileSize;
		if (camY < 0 && camY % tileSize != 0) {
			top--;
		}
		int bottom = top + (178 + tileSize - 1) / tileSize;
		if (fullRedraw) {
			fullRedraw = false;
			drawTiles(tileBufferGraphics, left, top, right, bottom);
			drawnLeft = left;
			drawnTop = top;
			drawnRight = right;
			drawnBottom = bottom;
		}
		// New columns are drawn over the rows now in view, and new rows over the columns now in
		// view, so a diagonal move also fills the corner.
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
		// Positions in the ring buffer. With bufferWidth 192 and camX 100, srcX is 100 and wrapX
		// is 84. The view is then split into 92 columns from the buffer's right end and 84 from
		// its start.
		int srcX = (camX + bufferWidth) % bufferWidth;
		int srcY = (camY + bufferHeight) % bufferHeight;
		int wrapX = (camX + 176) % bufferWidth;
		int wrapY = (camY + 178) % bufferHeight;
		// wrapX above srcX means the 176-wide view does not cross the buffer's edge horizontally,
		// and the same holds for wrapY. So one, two or four blits are needed.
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
		int unused = 0;
		// tileShift must be log2 of tileSize: positions use the shift while the loop steps by
		// tileSize.
		int startX = ((left << tileShift) + bufferWidth) % bufferWidth;
		int drawY = ((top << tileShift) + bufferHeight) % bufferHeight;
		int splitTarget = 0;
		int splitSource = 0;
		if (splitMap) {
			if (splitDirection > 0) {
				// Shift binds looser than +. With tileShift 4, splitStart 32 and splitLength 64,
				// the target is 2 and the source is 6, so column 7 shows map column 3.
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
					if (splitMap) {
						if (splitDirection > 0) {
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
					byte flipBits = tileFlipFlags[tileIndex >> 1];
					for (int layer = 0; layer <= 1; layer++) {
						byte tile;
						if ((tile = tileLayers[layer][tileIndex]) != -1) {
							// Masked to 0..254, since the byte -1 marks an empty cell. An empty
							// base layer is filled black, while an empty top layer leaves the base
							// showing.
							int imageIndex = tile & 0xff;
							int transform = 0;
							// Picks this tile's flip pair from the shared byte: even tiles use the
							// high nibble, odd tiles the low one, and layer 0 the upper two bits
							// of the nibble. An even tile on layer 0 gives 1<<7 and an odd tile on
							// layer 1 gives 1<<1. The bit just below is the second flag.
							int bit = 1 << 5 - ((tileIndex & 1) << 2) + (1 - layer << 1);
							// The higher flag gives Sprite transform 1 (mirror rotated 180, a
							// vertical flip) and the lower flag gives 2 (horizontal mirror). Both
							// together give 3, a 180-degree rotation.
							if ((flipBits & bit) != 0) {
								transform = 1;
							}
							if ((flipBits & bit >> 1) != 0) {
								transform |= 2;
							}
							graphics.setClip(drawX, drawY, tileSize, tileSize);
							graphics.drawRegion(tileImages[layer][imageIndex], 0, 0, tileSize, tileSize, transform, drawX, drawY, 20);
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
		// Anchor 20 is TOP|LEFT. The whole buffer is shifted so that (srcX, srcY) lands on (destX,
		// destY), and the clip keeps only the requested region.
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
		// Bytes 0x34, 0x12 read as 0x1234. Values over 32767 come back negative.
		return (short) ((saveData[offset] & 0xff) + ((saveData[offset + 1] & 0xff) << 8));
	}

	/**
	 * The 106-byte save holds scores as 16-bit pairs from offset 7, 22 bytes per world, and stars
	 * from offset 73, 11 bytes per world. World 2, stage 10 uses bytes 71-72 and 105, so at most
	 * 11 stages fit per world.
	 */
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
		// Only byte 5 survives. bestTimes and levelStars are cleared in memory too, so they must
		// already be allocated.
		byte kept = getSaveByte(5);
		for (int n = 0; n < 106; n++) {
			saveData[n] = 0;
		}
		for (int n = 0; n < bestTimes.length; n++) {
			bestTimes[n] = 0;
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
			// The data lives in record 1, the id RMS gives the first record added. Loading with no
			// record sets byte 0 to -1 and returns false. Any exception is ignored and reported as
			// true.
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
		int unused = 0;
		for (int n = 0; n < stageCount; n++) {
			// Each stage adds its stars plus one. With 11 stages and no stars, the total is 11 and
			// rank 2 is lowered to 1, giving 1076. With 4 stars on every stage, the total of 55
			// gives 1085.
			total += levelStars[world * stageCount + n] + 1;
		}
		int rank = (total - 1) / 5;
		if (total == 11) {
			rank--;
		}
		return 1076 + rank - 1;
	}

	private static void loadStageRecords() {
		// Indexed as world * stageCount + stage for 3 worlds. This reads saveData, so it runs
		// after loading.
		bestTimes = new short[stageCount * 3];
		levelStars = new byte[stageCount * 3];
		for (int world = 0; world < 3; world++) {
			for (int stage = 0; stage < stageCount; stage++) {
				bestTimes[world * stageCount + stage] = getStageScore(stage, world);
				levelStars[world * stageCount + stage] = getStageStars(stage, world);
			}
		}
	}

	private static void storeStageRecord(int stage, int world) {
		setStageScore(stage, world, bestTimes[world * stageCount + stage]);
		setStageStars(stage, world, levelStars[world * stageCount + stage]);
	}

	private static void unlockNextLevel(int level) {
		// Byte 4 only rises, except after level 10, where it returns to 0 and byte 2 becomes 2.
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
		// levelMaxScores[currentLevel] must be nonzero. Example: 150 of 200 is 75 percent, giving
		// rating 3.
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
	 * state. Nothing here clears keysEverPressed, not even clearInput.
	 */
	public final void keyPressed(int keyCode) {
		int mask = mapKey(keyCode);
		keysPressed |= mask;
		keysEverPressed |= mask;
	}

	public final void keyRepeated(int keyCode) {
		keysPressed |= mapKey(keyCode);
	}

	public final void keyReleased(int keyCode) {
		int mask = mapKey(keyCode);
		keysReleased |= mask;
	}

	private static void clearInput() {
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
		// The quick tap's release is carried into the next frame, which drops the key then.
		keysReleased = pressedAndReleased;
		// lastKeyReleased is kept for at most 5 frames.
		if (lastKeyReleased != 0 && frameTick - lastReleaseTick > 5) {
			lastKeyReleased = 0;
			lastReleaseTick = frameTick;
		}
		if (keysJustReleased != 0) {
			// This clears lastKeyReleased but leaves keysJustReleased set, so wasKeyReleased still
			// reports the release.
			if (ignoreNextRelease) {
				lastKeyReleased = 0;
				ignoreNextRelease = false;
				return;
			}
			lastKeyReleased = keysJustReleased;
			lastReleaseTick = frameTick;
		}
	}

	private static int mapKey(int keyCode) {
		int mask;
		// Each key maps to one bit, and negative codes pair with small positive ones. Digits
		// 48..57, pound (35) and star (42) get their own bits, and unknown keys get 0.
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
		// Consuming clears the bit until a new press or repeat sets it again.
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
}
