/*
 * Loads one sprite resource from a stream: flags, header, 4-bit-per-channel palettes, packed frame
 * data and per-frame offsets. It then decodes frames to ARGB pixels in a shared static scratch
 * buffer on demand. Decoded frames are drawn through a per-sheet image cache limited by a ring,
 * copied into a caller's pixel array, or kept in one of two static image sets shared by sheets.
 * load must run first. With no set selected, cacheFrame must run before draw, which reads
 * imageCache and cacheRing. initSet sizes a set's images by usedSlots, so every sheet's selectSet
 * must come before it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite sheet handler. Owns the frame data, palettes and image caches
// of one loaded sprite resource.
public final class SpriteSheet
{
	/**
	 * Reused as the decode target for frames of at most 2048 pixels.
	 */
	private static int[] pixelBuffer = new int[2048];
	/**
	 * Holds the last decoded frame; draw and blitTo clear it afterwards.
	 */
	private static int[] scratchPixels;

	public byte[] frameData;
	public int[] frameOffsets;
	public int[][] palettes;
	public int currentPalette = -1;

	public Image[] imageCache;
	/**
	 * Each entry is an imageCache index shifted left 16 plus 256; draw evicts the entry at
	 * cacheRingPos before overwriting it.
	 */
	public int[] cacheRing;
	public int cacheRingPos;
	public int cacheSize;

	public int[][][] paletteCache;
	public int[][] activePalette;

	public int frameCount;
	/**
	 * Two unsigned bytes per frame, width then height.
	 */
	public byte[] frameSizes;

	// decode flags from file header
	public int flags;
	public int frameWidth;
	public int frameHeight;
	public int indexShift;
	public int indexMask;
	public int dataSize;

	/**
	 * Equals frameCount * currentPalette, so frame f of palette p sits at f + p * frameCount.
	 */
	public int paletteOffset;
	public int cacheBase;
	/**
	 * A value of -1 routes draw through imageCache; 0 or more routes it through that shared set.
	 */
	public int activeSet = -1;

	// shared image caches, one per set
	public static Image[][] imageSets = new Image[2][];
	/**
	 * For each kept image, the slot index that owns it, or -1 when the place is free.
	 */
	public static short[][] slotOwners = new short[2][];
	public static int[] usedSlots = new int[2];
	public static int[] setCapacity = new int[2];
	/**
	 * Counts down and wraps to setCapacity - 1, so the oldest place is reused first.
	 */
	public static int[] nextSlot = new int[2];

	public static int currentWidth;
	public static int currentHeight;

	/**
	 * Offsets are running sums of per-frame lengths: tileSize squared in tile mode, otherwise one
	 * unsigned byte or one signed short per frame, chosen by flag 0x200000. Lengths 10 and 20 give
	 * offsets 0 and 10. Exceptions are swallowed, so fields keep whatever was read.
	 */
	public final void load(DataInputStream in)
	{
		try
		{
			flags = in.readInt();
			readHeader(in);

			if ((flags & 0x80000) != 0)
			{
				frameCount = in.readUnsignedShort();
				frameSizes = new byte[frameCount * 2];
				in.readFully(frameSizes);
			}

			frameOffsets = new int[frameCount];
			int offset = 0;
			for (int f = 0; f < frameCount; f++)
			{
				frameOffsets[f] = offset;
				if ((flags & 0x400) != 0)
				{
					offset += GameCanvas.tileSize * GameCanvas.tileSize;
				}
				else if (0 == (flags & 0x200000))
				{
					offset += in.read();
				}
				else
				{
					offset += in.readShort();
				}
			}

			selectPalette(0);
		}
		catch (Exception e) {}

		System.gc();
	}

	// reads the header, the packed 4-bit-per-channel palettes and the frame data.
	// flags bit 0x400 = raw 8-bit mode (tiles)
	private void readHeader(DataInputStream in)
	{
		try
		{
			if ((flags & 0x400) != 0)
			{
				frameWidth = in.read() & 0xff;
				frameHeight = in.read() & 0xff;
				frameCount = in.readShort() & 0xffff;
			}
			else
			{
				indexShift = in.read() & 0xff;
				// With indexShift 4 the mask is 255 >> 4 = 15: the low 4 bits index the colour and
				// the high 4 bits give the run.
				indexMask = 255 >> 8 - indexShift;
			}

			dataSize = in.readInt();
			palettes = new int[in.read() & 0xff][];
			int colorsPerPal = in.read() & 0xff;

			for (int p = 0; p < palettes.length; p++)
			{
				palettes[p] = new int[colorsPerPal];
				for (int c = 0; c < colorsPerPal; c++)
				{
					int packed = in.readUnsignedShort();
					// Each 4-bit channel is widened by multiplying by 17 and moved to its ARGB
					// byte; packed 0xF80F becomes 0xFF8800FF.
					palettes[p][c] = ((packed & 0xf000) >>> 12) * 285212672 & -16777216
						| ((packed & 0xf00) >>> 8) * 1114112 & 0xff0000
						| ((packed & 0xf0) >>> 4) * 4352 & 0xff00
						| (packed & 0xf) * 17;
				}
			}

			paletteCache = new int[palettes.length][][];
			frameData = new byte[dataSize];
			in.readFully(frameData);
		}
		catch (Exception e) {}

		System.gc();
	}

	/**
	 * Returns false and changes nothing when pal is out of range or already current. On first use
	 * it fills each colour with a run array of (255 >> indexShift) + 1 copies for decodeFrame's
	 * arraycopy; with indexShift 4 that is 16, the longest run.
	 */
	public final boolean selectPalette(int pal)
	{
		if (pal < palettes.length && currentPalette != pal)
		{
			currentPalette = pal;
			if (paletteCache[pal] == null)
			{
				paletteCache[pal] = new int[palettes[pal].length][];
				for (int c = 0; c < paletteCache[pal].length; c++)
				{
					paletteCache[pal][c] = new int[(255 >> indexShift) + 1];
					for (int i = 0; i <= 255 >> indexShift; i++)
					{
						paletteCache[pal][c][i] = palettes[pal][c];
					}
				}
			}
			activePalette = paletteCache[pal];
			paletteOffset = frameCount * currentPalette;
			return true;
		}
		return false;
	}

	public final void cacheFrame(int pal, int slots)
	{
		if (pal > palettes.length - 1)
		{
			return;
		}

		if (imageCache == null)
		{
			imageCache = new Image[palettes.length * frameCount];
		}

		// Only the palette's first frame is checked to tell whether that palette was already
		// handled.
		if (imageCache[pal * frameCount] == null)
		{
			// Cleared so selectPalette cannot skip the switch.
			currentPalette = -1;
			selectPalette(pal);

			// With zero slots every frame of the palette is decoded at once; otherwise only a ring
			// of that size is made, once, and draw decodes lazily.
			if (slots == 0)
			{
				for (int f = 0; f < frameCount; f++)
				{
					loadFrameSize(f);
					if (currentWidth > 0 && currentHeight > 0)
					{
						decodeFrame(f, currentWidth * currentHeight);
						imageCache[pal * frameCount + f] = Image.createRGBImage(scratchPixels, currentWidth, currentHeight, true);
					}
				}
			}
			else if (cacheRing == null)
			{
				cacheSize = slots;
				cacheRing = new int[slots];
			}
		}
	}

	private void clearCache()
	{
		if (imageCache != null)
		{
			for (int i = 0; i < imageCache.length; i++)
			{
				imageCache[i] = null;
			}
			imageCache = null;
		}
		cacheRing = null;
	}

	public final void release()
	{
		frameData = null;
		frameOffsets = null;
		palettes = null;
		currentPalette = -1;
		paletteCache = null;
		activePalette = null;
		clearCache();
		frameSizes = null;
	}

	private void loadFrameSize(int frame)
	{
		if ((flags & 0x400) != 0)
		{
			currentWidth = frameWidth;
			currentHeight = frameHeight;
			return;
		}
		// frameSizes exists only when load saw flag 0x80000.
		int idx = frame * 2;
		currentWidth = frameSizes[idx] & 0xff;
		currentHeight = frameSizes[idx + 1] & 0xff;
	}

	public final int getFrameWidth(int frame)
	{
		return frameSizes[frame * 2] & 0xff;
	}

	// RLE decompression into scratchPixels.
	// Two modes: tile mode (flag 0x400) reads raw indices,
	// normal mode uses RLE where byte >> indexShift > 0 means repeat run.
	private void decodeFrame(int frame, int totalPixels)
	{
		int out = 0;

		if (totalPixels > 2048)
		{
			scratchPixels = new int[totalPixels];
		}
		else
		{
			scratchPixels = pixelBuffer;
		}

		int[] currentPal = palettes[currentPalette];

		// Ends on pixel count. With indexShift 4, byte 0x23 writes 3 pixels of colour 3, and byte
		// 0x05 writes one pixel of colour 5.
		for (int src = frameOffsets[frame]; out < totalPixels; )
		{
			if ((flags & 0x400) != 0)
			{
				scratchPixels[out++] = currentPal[frameData[src++] & 0xff];
				continue;
			}

			int runLength = (frameData[src] & 0xff) >> indexShift;
			if (runLength == 0)
			{
				scratchPixels[out++] = currentPal[frameData[src++] & indexMask];
			}
			else
			{
				System.arraycopy(activePalette[frameData[src++] & indexMask], 0, scratchPixels, out, ++runLength);
				out += runLength;
			}
		}
	}

	public final void draw(Graphics g, int frame, int x, int y, int transform)
	{
		if (activeSet >= 0)
		{
			drawCached(g, frame, x, y, transform, 0);
			return;
		}

		if (frame < frameCount && currentPalette >= 0)
		{
			loadFrameSize(frame);
			if (currentWidth > 0 && currentHeight > 0)
			{
				int cacheIdx = frame + frameCount * currentPalette;
				if (imageCache[cacheIdx] == null)
				{
					// Frees the image this ring place held before it is reused.
					if (cacheRing[cacheRingPos] >= 0)
					{
						imageCache[cacheRing[cacheRingPos] >> 16] = null;
					}
					cacheRing[cacheRingPos] = cacheIdx << 16;
					cacheRing[cacheRingPos] += 256;
					cacheRingPos = (cacheRingPos + 1) % cacheSize;
					decodeFrame(cacheIdx % frameCount, currentWidth * currentHeight);
					imageCache[cacheIdx] = Image.createRGBImage(scratchPixels, currentWidth, currentHeight, true);
				}
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				g.drawRegion(imageCache[cacheIdx], 0, 0, currentWidth, currentHeight, transform, x, y, 20);
				scratchPixels = null;
			}
		}
	}

	public final void blitTo(int[] dest, int frame, int x, int y, int stride)
	{
		if (frame < frameCount && currentPalette >= 0)
		{
			loadFrameSize(frame);
			if (currentWidth > 0 && currentHeight > 0)
			{
				decodeFrame(frame, currentWidth * currentHeight);
				int src = 0;
				// Writes rows into a row-major array with the given stride and does no clipping,
				// so the frame must fit inside dest at (x, y).
				int destIndex = y * stride + x;
				for (int row = 0; row < currentHeight; row++)
				{
					System.arraycopy(scratchPixels, src, dest, destIndex, currentWidth);
					src += currentWidth;
					destIndex += stride;
				}
				scratchPixels = null;
			}
		}
	}

	/**
	 * Clears images and owners and rewinds nextSlot. With free it also drops the arrays and zeroes
	 * the counts, so sheets can reserve again.
	 */
	public static void resetSet(int set, boolean free)
	{
		if (imageSets[set] != null)
		{
			for (int i = 0; i < imageSets[set].length; i++)
			{
				imageSets[set][i] = null;
			}
		}
		if (slotOwners[set] != null)
		{
			for (int i = 0; i < slotOwners[set].length; i++)
			{
				slotOwners[set][i] = -1;
			}
		}
		nextSlot[set] = setCapacity[set] - 1;
		if (free)
		{
			imageSets[set] = null;
			slotOwners[set] = null;
			usedSlots[set] = 0;
			setCapacity[set] = 0;
		}
	}

	/**
	 * A positive cap replaces the capacity that selectSet built up. Owners are sized by capacity,
	 * the number of images kept, and images by usedSlots, all reserved slots.
	 */
	public static void initSet(int set, int cap)
	{
		if (cap > 0)
		{
			setCapacity[set] = cap;
		}
		slotOwners[set] = new short[setCapacity[set]];
		imageSets[set] = new Image[usedSlots[set]];
		resetSet(set, false);
	}

	/**
	 * Reserves palettes.length * frameCount slots from the set's current end. A first sheet with 2
	 * palettes of 10 frames gets slots 0 to 19, and the next starts at 20.
	 */
	public final void selectSet(int set)
	{
		activeSet = set;
		cacheBase = usedSlots[activeSet];
		usedSlots[activeSet] += palettes.length * frameCount;
		setCapacity[activeSet] += palettes.length * frameCount;
	}

	private void drawCached(Graphics g, int frame, int x, int y, int transform, int anchor)
	{
		loadFrameSize(frame);
		if (currentWidth <= 0 || currentHeight <= 0)
		{
			return;
		}
		int cacheIdx = frame + paletteOffset;
		int slot = cacheIdx + cacheBase;

		if (imageSets[activeSet][slot] == null)
		{
			int[] buf = null;
			// Any Throwable, such as running out of memory in createRGBImage, repeats the loop;
			// that evicts the next-oldest image and retries. buf keeps the decoded pixels, so
			// decoding happens once.
			while (true)
			{
				try
				{
					int next = nextSlot[activeSet];
					short old;
					if ((old = slotOwners[activeSet][next]) >= 0)
					{
						imageSets[activeSet][old] = null;
					}
					slotOwners[activeSet][next] = (short)slot;
					nextSlot[activeSet]--;
					if (nextSlot[activeSet] < 0)
					{
						nextSlot[activeSet] = setCapacity[activeSet] - 1;
					}
					if (buf == null)
					{
						decodeFrame(frame, currentWidth * currentHeight);
						buf = scratchPixels;
					}
					imageSets[activeSet][slot] = Image.createRGBImage(buf, currentWidth, currentHeight, true);
					break;
				}
				catch (Throwable t) {}
			}
		}

		// A null Graphics only fills the cache.
		if (g != null)
		{
			g.drawRegion(imageSets[activeSet][slot], 0, 0, currentWidth, currentHeight, transform, x, y, anchor);
		}
	}
}
