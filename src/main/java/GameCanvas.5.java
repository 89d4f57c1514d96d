import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All state is static and shared. The text helpers pass data through commandBuffer, bufferLength
 * and bossHp, so their calls must not interleave.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	public static PlayerEntity dataStore;

	public static Entity cursorSprite;
	public static Entity backSprite;
	public static Entity ballSprite;

	public static int frameCounter;
	public static int flashCount;
	public static int frameTick = 0;
	public static int tileShift;
	public static short cameraTop;
	public static short cameraX2;
	public static short cameraY2;
	public static Entity[][] spriteGrid;

	public static Random random = new Random();
	public static int gameState = 0;
	public static SpriteSheet[] animations;
	public static int currentLevel;
	public static int animTick = 0;
	public static int killCount;
	public static byte[] fontData;
	public static byte[] altLevelData;
	public static short[] bossX;
	public static short[] altFrameOffsets;
	public static byte[] altTextData;
	public static short[] altTextOffsets;
	public static int X;
	public static int Y;
	public static int backgroundColor;
	public static int charge;
	public static boolean isInvincible;
	public static boolean dialogDone;
	private static int bossHp;
	public static byte[] commandBuffer;
	public static int bufferLength;
	public static byte[] argBuffer;
	private static int[] entityX;
	private static int[] entityY;
	private static int[] entityType;
	private static int[] entityState;
	private static byte[] entityFlags;
	private static int entityCount;
	private static boolean hasAudio;
	public static boolean isActive2;
	public static int frameRate;
	public static int[][] scoreTable;
	public static int levelPage;
	public static final int[] colorPalette;
	public static final int[] paletteSizes;
	public static SpriteSheet largeFont;
	public static int pendingAction;
	public static int chosenIndex;
	public static short[] bestTimes;
	public static byte[] levelStars;
	public static int hitCount;
	public static int missCount;
	public static int bonusTicks;
	public static int levelScore;
	public static int score2;
	public static boolean blinkFlag;

	/**
	 * Lays text out inside the clip. It breaks at the last code 63 or where a line reaches
	 * maxWidth; -2 forces a break, 39 toggles colorToggle and -1 ends the text. charge scrolls the
	 * text upward. Afterwards isInvincible tells whether the last line ended above the clip
	 * bottom, and dialogDone whether it ended above the clip top. Id -1 sets both.
	 */
	private static void drawWrappedText(Graphics graphics, int textId, int baseY, int clipX, int clipY, int maxWidth, int clipH, int lineSpacing, int flags, int fontFlags, int colorToggle) {
		if (textId == -1) {
			isInvincible = true;
			dialogDone = true;
			return;
		}
		int index = textId;
		byte[] text;
		short[] offsets;
		// texts flagged 0x8400 come from the second text bank
		if ((textId & 0x8400) != 0) {
			text = altLevelData;
			offsets = altFrameOffsets;
			index = textId & 0x3ff;
			if (gameState == 8) {
				text = altTextData;
				offsets = altTextOffsets;
			}
		} else {
			text = fontData;
			offsets = bossX;
		}
		short start = offsets[index];
		// end excludes the entry's terminating byte.
		int end = offsets[index + 1] - 1;
		int length = end - start;
		graphics.setClip(clipX, clipY, maxWidth, clipH);
		int top = clipY - charge;
		int areaHeight = clipH + charge;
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
					lineWidth += drawMenuText(ch, fontFlags);
				}
				if (lineWidth >= maxWidth) {
					lines++;
					lineWidth = 0;
					// The count restarts just past the last break point, so an overflowing word
					// moves to the next line.
					i = breakPos + 1;
				}
			}
			// Free height is split evenly above and below. For example, areaHeight 50, lineHeight
			// 7, two counted breaks and spacing 2 leave (50 - 25) >> 1 = 12.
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
				lineWidth += drawMenuText(ch, fontFlags);
			}
			if (lineWidth >= maxWidth) {
				newLine = 1;
			}
			if (newLine != 1 && ch == -1) {
				newLine = 1;
				breakPos = i + 1;
			}
			if (newLine != 0) {
				// With no break point on this line, the line is cut at the current character.
				if (breakPos < lineStart) {
					breakPos = i;
				}
				// Stops at the first line starting below the clip; both flags false tell the
				// caller that text remains.
				if ((lineY = baseY + top + offsetY + line * (lineHeight + lineSpacing)) > clipY + clipH) {
					isInvincible = false;
					dialogDone = false;
					return;
				}
				// Lines scrolled above the clip are laid out but not drawn.
				if (lineY + lineHeight >= clipY) {
					drawText(graphics, textId, lineStart, breakPos, clipX + offsetX, lineY, flags, fontFlags, colorToggle);
				}
				lineStart = breakPos + 1;
				// The loop increment resumes right after the break character.
				i = breakPos;
				lineWidth = 0;
				line++;
			}
		}
		isInvincible = lineY + lineHeight < clipY + clipH;
		dialogDone = lineY + lineHeight < clipY;
	}

	private static int drawMenuText(byte b, int fontFlags) {
		int spacing = 1;
		SpriteSheet spriteSheet;
		if ((fontFlags & 0x1000) != 0) {
			spriteSheet = animations[1];
			spacing = 0;
		} else {
			spriteSheet = animations[0];
		}
		int frame;
		// Code 63 and out-of-range frames advance a fixed 4 pixels, as in drawText.
		if ((frame = decodeChar(b, fontFlags)) >= 0 && frame < 127 && frame != 63) {
			return spriteSheet.getFrameWidth(frame) + spacing;
		}
		return 4;
	}

	private static int decodeChar(byte b, int fontFlags) {
		// the upper bits select an accent mark drawn over the character
		if ((b & 0xc0) != 0) {
			// The accent selector stays in bossHp for drawText to read right after this call. For
			// example, byte 0x45 gives accent 2 and glyph 5.
			bossHp = (b & 0xe0) >> 5;
			// Bytes 248 and 228 keep six low bits instead of five.
			if ((b & 0xff) != 248 && (b & 0xff) != 228) {
				b &= 0x1f;
			} else {
				b &= 0x3f;
			}
		} else {
			bossHp = 0;
		}
		// With the large font, codes below 36 move to frames 68 and up.
		if (b < 36 && (fontFlags & 1) != 0) {
			return b + 68;
		}
		return b;
	}

	/**
	 * Appends the digits of a non-negative value as codes 26 to 35, then writes an uncounted -1
	 * that the next append overwrites. For example, 305 appends 29, 26, 31.
	 */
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
			length = altFrameOffsets[index + 1] - altFrameOffsets[index];
			System.arraycopy(altLevelData, altFrameOffsets[index], commandBuffer, bufferLength, length);
		} else {
			length = bossX[textId + 1] - bossX[textId];
			System.arraycopy(fontData, bossX[textId], commandBuffer, bufferLength, length);
		}
		// The copied entry ends with its terminator; stepping back one lets the next append
		// overwrite it.
		bufferLength += length - 1;
	}

	private static int drawTextAt(Graphics graphics, int textId, int x, int y, int align, int fontFlags, int palette) {
		return drawText(graphics, textId, 0, 400, x, y, align, fontFlags, palette);
	}

	/**
	 * Draws characters from..to of a text entry, or of commandBuffer for id -2, stopping at -1. It
	 * returns the pen x after the last glyph plus one spacing. align uses the Graphics anchor
	 * bits: HCENTER (1) centers on x and RIGHT (8) ends at x.
	 */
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
			offsets = altFrameOffsets;
			textId &= 0x3ff;
			if (gameState == 8) {
				text = altTextData;
				offsets = altTextOffsets;
			}
		} else {
			text = fontData;
			offsets = bossX;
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
			spriteSheet = animations[1];
			spacing = 0;
		} else {
			spriteSheet = animations[0];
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
				width += drawMenuText(text[i], fontFlags);
			}
			if ((align & 1) != 0) {
				// Half the width, rounded up; a width of 25 shifts left by 13.
				penX -= width + 1 >> 1;
			} else {
				penX -= width;
			}
		}
		spriteSheet.selectPalette(palette);
		for (int i = from; i < to && text[i] != -1; i++) {
			int frame;
			if ((frame = decodeChar(text[i], fontFlags)) >= 0 && frame < spriteSheet.frameCount && frame != 63) {
				// Accent 7 goes below glyphs 2 and 70 and lowers any other glyph instead.
				if (bossHp == 7) {
					if (frame != 2 && frame != 70) {
						int shift;
						if ((fontFlags & 0x1000) != 0) {
							shift = (fontFlags & 1) != 0 ? 0 : 0;
						} else {
							shift = (fontFlags & 1) != 0 ? 4 : 4;
						}
						bossHp = 0;
						spriteSheet.draw(graphics, frame, penX, y + shift, 3);
						penX += spriteSheet.getFrameWidth(frame) + spacing;
					} else {
						int lineHeight = (fontFlags & 1) != 0 ? 10 : 7;
						spriteSheet.draw(graphics, frame, penX, y, 0);
						spriteSheet.draw(graphics, accentBase + 3, penX + accentX + 0, y + accentY + lineHeight + accentExtra, 0);
						penX += spriteSheet.getFrameWidth(frame) + spacing;
					}
				} else {
					spriteSheet.draw(graphics, frame, penX, y, 0);
					if (bossHp > 0) {
						// decodeChar yields only 0 or 2 to 7, so accents 2 to 6 map to frames
						// accentBase + 0 to + 4.
						bossHp -= 2;
						spriteSheet.draw(graphics, accentBase + bossHp, penX + accentX, y + accentY, 0);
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
			// Vertical bars fill from the bottom up.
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
	 * The first call only scatters frameRate flakes and draws nothing; hasAudio marks that setup.
	 * The entity arrays need at least frameRate entries.
	 */
	private static void drawSnow(Graphics graphics) {
		Random random = new Random();
		if (!hasAudio) {
			for (int i = 0; i < frameRate; i++) {
				entityX[i] = i * 8;
				// Java's % keeps the sign, so flakes also start above the camera.
				entityY[i] = random.nextInt() % 100 * 178 / 100 + cameraY2;
				entityType[i] = 15 + random.nextInt() % 6;
				entityState[i] = Math.abs(3 + random.nextInt() % 5);
				entityFlags[i] = (byte) (random.nextInt() % 6);
			}
			hasAudio = true;
			return;
		}
		graphics.setColor(167, 167, 167);
		if (isActive2 && entityCount <= 1) {
			entityCount = 20 + random.nextInt() % 80;
			Math.abs(random.nextInt() % 5);
		}
		for (int i = 0; i < frameRate; i++) {
			if (isActive2) {
				if (entityFlags[i] == 0) {
					entityY[i] += 5;
					entityX[i] -= 3;
				} else {
					entityY[i] += 7;
					entityX[i] -= 5;
				}
				// wrap the flakes around the visible area
				entityY[i] = (entityY[i] - cameraY2 + 178) % 178 + cameraY2;
				entityX[i] = (entityX[i] - cameraX2 + 176) % 176 + cameraX2;
				int roll;
				if ((roll = random.nextInt() % 10) > 8) {
					entityState[i]++;
				}
				if (roll < 2) {
					entityState[i]--;
				}
				if (entityState[i] < 0) {
					entityState[i] = 0;
				}
				// Values above 5 drop back to 4, so entityState stays between 0 and 5.
				if (entityState[i] > 5) {
					entityState[i] = 4;
				}
			}
			if (entityFlags[i] == 0) {
				graphics.drawLine(entityX[i] - cameraX2, entityY[i] - cameraY2, entityX[i] - cameraX2 - 2, entityY[i] - cameraY2 + 4);
			} else {
				graphics.drawLine(entityX[i] - cameraX2, entityY[i] - cameraY2, entityX[i] - cameraX2 - 6, entityY[i] - cameraY2 + 11);
			}
		}
	}

	/**
	 * Returns a value between the bounds inclusive, given in either order. For example, (4, 16)
	 * gives nextInt % 13 + 4.
	 */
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

	private static void drawStarfield(Graphics graphics, int x, int y, int angle, int bottom) {
		int length = 0;
		// In state 18 the previous zigzag in scoreTable is redrawn, so the shape holds still.
		if (18 != gameState) {
			int side = randomInRange(0, 1) == 0 ? 1 : -1;
			for (int i = 0; i < 40; i++) {
				int offset = randomInRange(1, 8) * side;
				int step = randomInRange(4, 16);
				side = -side;
				scoreTable[0][i] = offset;
				scoreTable[1][i] = length + step;
				length += step;
			}
		}
		int prevX = 0;
		int prevY = 0;
		for (int i = 0; i < 40; i++) {
			int rotatedX = scoreTable[1][i] * sin(angle) - scoreTable[0][i] * cos(angle);
			int rotatedY = scoreTable[1][i] * cos(angle) - scoreTable[0][i] * sin(angle);
			// The products are scaled down by 256 to pixels; drawing stops before reaching bottom.
			int pointX = rotatedX >> 8;
			int pointY = rotatedY >> 8;
			if (y + pointY >= bottom) {
				return;
			}
			graphics.setColor(14014677);
			graphics.drawLine(x + prevX, y + prevY, x + pointX, y + pointY);
			graphics.setColor(14014677);
			// The second line, one pixel lower, doubles the stroke.
			graphics.drawLine(x + prevX, y + prevY + 1, x + pointX, y + pointY + 1);
			prevX = pointX;
			prevY = pointY;
		}
	}

	private static void drawLevelSelect(Graphics graphics) {
		drawHud(graphics, -1);
		backgroundColor = 11184810;
		drawIconShape(graphics, 45 + animTick % 4, 36, 2);
		drawIconShape(graphics, 131 - animTick % 4, 36, 3);
		drawTextAt(graphics, 1056 + levelPage, 88, 32, 17, 4096, 0);
		drawStripes(graphics, 44, 6);
		for (int i = 0; i < 11; i++) {
			bufferLength = 0;
			writeNumber(i + 1);
			drawTextAt(graphics, -2, 22, 35 + 11 * (i + 1), 20, 0, 0);
			bufferLength = 0;
			// Levels are stored eleven per page at levelPage * 11 + i; the mask reads the short as
			// unsigned.
			writeNumber(bestTimes[levelPage * 11 + i] & 0xffff);
			drawTextAt(graphics, -2, 78, 35 + 11 * (i + 1), 24, 0, 0);
			byte stars = levelStars[levelPage * 11 + i];
			graphics.setClip(0, 0, 176, 208);
			// Draws stars + 1 icons, the last at x 148.
			for (int k = stars + 1; k > 0; k--) {
				largeFont.draw(graphics, 0, 160 - k * 12, 35 + 11 * (i + 1) + 1, 0);
			}
		}
		bufferLength = 0;
		copyText(1075);
		// Code 63 separates the two texts with a 4-pixel gap.
		commandBuffer[bufferLength++] = 63;
		copyText(levelTextId(levelPage));
		drawTextAt(graphics, -2, 88, 170, 17, 0, 0);
		drawMenuRow(graphics, 3, -1);
	}

	private static void drawMenu(Graphics graphics) {
		drawHud(graphics, -1);
		if (pendingAction != -1) {
			// While an action is pending, frameTick is held back, freezing the staged reveal.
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
		// Rows appear one after another, one every five ticks.
		if (frameTick > 5) {
			bufferLength = 0;
			writeNumber(hitCount);
			drawTextAt(graphics, -2, 135, 82, 24, 0, 0);
		}
		if (frameTick > 10) {
			bufferLength = 0;
			writeNumber(score2);
			drawTextAt(graphics, -2, 135, 95, 24, 0, 0);
		}
		if (frameTick > 15) {
			bufferLength = 0;
			writeNumber(levelScore);
			drawTextAt(graphics, -2, 135, 108, 24, 0, 0);
		}
		if (frameTick > 20) {
			bufferLength = 0;
			writeNumber(bonusTicks);
			drawTextAt(graphics, -2, 135, 130, 24, 0, 0);
		}
		graphics.setClip(0, 0, 176, 208);
		if (frameTick > 25) {
			for (int i = missCount + 1; i > 0; i--) {
				largeFont.draw(graphics, 0, 137 - i * 12, 143, 0);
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
			copyText(levelTextId(chosenIndex));
			drawTextAt(graphics, -2, 88, 170, 17, 0, 0);
		}
		int nextOption = 3;
		// The last level offers no next option.
		if (currentLevel == killCount - 1) {
			nextOption = -1;
		}
		if (frameTick > 30) {
			drawMenuRow(graphics, nextOption, 31);
			return;
		}
		drawMenuRow(graphics, nextOption, -1);
	}

	/**
	 * Draws the palette, then its mirror, giving a line twice the sum of paletteSizes wide.
	 */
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
		// path.getClass() is String, so relative paths resolve against java.lang; only paths
		// starting with "/" reach the jar root.
		return path.getClass().getResourceAsStream(path);
	}

	/**
	 * Returns null when the image cannot be created.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Colors must be 0xRRGGBB with a zero top byte, since red is taken unmasked. The area is cut
	 * to the 176×208 screen.
	 */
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
				// The blend uses the absolute row, so row 52 is halfway whatever y is.
				t = row;
			} else if (row == 104) {
				red = toRed;
				green = toGreen;
				blue = toBlue;
				t = 0;
			} else {
				// Below the middle, t turns negative and the color runs from toColor back to
				// fromColor by row 208.
				t = 104 - row;
			}
			graphics.setColor(red + deltaRed * t / 104, green + deltaGreen * t / 104, blue + deltaBlue * t / 104);
			graphics.drawLine(x, row, x + width, row);
		}
	}

	private static int computeOutCode(int x, int y, int minX, int minY, int maxX, int maxY) {
		int code = 0;
		// Bit 1 means below maxY, 2 above minY, 4 right of maxX and 8 left of minX; clipLine
		// handles them in this order.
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
			// Only the possibly clipped start point is written to out.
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
			// A point outside on one side shares that bit with the other point whenever both have
			// the same coordinate on that axis, and that case was rejected above, so no division
			// below is by zero.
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
		// X and Y keep this ray's delta after the call.
		X = x2 - x1;
		Y = y2 - y1;
		// Two probes per tile on the longer axis plus one, so steps is at least 1 and the
		// divisions never divide by zero. For example, X=40, Y=10 and tileShift=4 give steps 5,
		// and stepX is (40<<12)/5, which is 8 pixels.
		int steps = Math.max(Math.abs(X) >> tileShift, Math.abs(Y) >> tileShift) << 1;
		steps++;
		int startX;
		out[0] = startX = x1 << 12;
		int startY;
		out[1] = startY = y1 << 12;
		int stepX = (X << 12) / steps;
		int stepY = (Y << 12) / steps;
		int posX = startX + stepX;
		int posY = startY + stepY;
		out[0] += stepX;
		out[1] += stepY;
		byte tile;
		// The first probe always uses tile mask 15; later probes use flags without bit 0x80.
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
		// On a miss, out holds the exact end point in pixels, not the last probe.
		out[0] = x2;
		out[1] = y2;
		return false;
	}
}
