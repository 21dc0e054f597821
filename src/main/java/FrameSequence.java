/*
 * Loads palette-indexed frames from a resource stream and turns them into ARGB images drawn on the
 * 240x320 screen. loadFromResource runs load, which reads the flags, then calls readPalettes for
 * the header, palettes and pixel data, then reads the per-frame sizes and offsets. initCache must
 * run before drawFrame, because it allocates frameImages and either decodes every frame for one
 * palette or sets up a ring of cache slots. drawFrame builds a missing image through readFrameSize
 * and decodeFrame, which share frameWidth, frameHeight and framePixels as scratch state.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSequence {

	/**
	 * One ARGB color array per palette, each with the same entry count, built in readPalettes from
	 * 16-bit values holding 4 bits per channel.
	 */
	int[][] palettes;

	int fullWidth;

	int fullHeight;

	Image[] frameImages;

	/**
	 * Bit 1024 means raw frames, all fullWidth x fullHeight at one byte per pixel; without it
	 * frames are run-length encoded. Bit 524288 adds a per-frame size table, and bit 2097152
	 * widens each frame's stored byte length to two bytes.
	 */
	int flags;

	/**
	 * Every frame's encoded bytes, back to back; frameOffsets gives where each frame starts.
	 */
	byte[] pixelIndices;

	int[] frameOffsets;

	int frameCount;

	/**
	 * Stays -1 until a palette is chosen, and drawFrame draws nothing while it is negative.
	 */
	int currentPalette = -1;

	byte[] frameDimensions;

	int indexMask;

	int bitDepth;

	int frameWidth;

	int frameHeight;

	private int[] pixelBuffer = new int[2048];

	private int[] framePixels;

	/**
	 * Ring of cacheSize slots, each holding an image key shifted left by 16 bits, so >>16 reads
	 * the key back.
	 */
	int[] cacheKeys;

	int cacheCursor;

	int cacheSize;

	public final void drawFrame(Graphics graphics, int frameIndex, int x,
			int y, int transform) {
		if ((frameIndex >= frameCount) || (currentPalette < 0)) {
			return;
		}
		readFrameSize(frameIndex);
		if ((frameWidth <= 0) || (frameHeight <= 0)) {
			return;
		}

		// There is one image slot per palette and frame. With frameCount 10, palette 2 and frame
		// 3, the key is 23, and 23 % 10 gives back frame 3 for decodeFrame.
		int paletteFrameKey = frameIndex + frameCount * currentPalette;
		if (frameImages[paletteFrameKey] == null) {
			// The slot under the cursor is reused, so the image it recorded is dropped first; this
			// keeps the number of images cached here bounded by the slot count.
			if (cacheKeys[cacheCursor] >= 0) {
				frameImages[cacheKeys[cacheCursor] >> 16] = null;
			}
			cacheKeys[cacheCursor] = paletteFrameKey << 16;
			// The added 256 sits in the low 16 bits and does not change the key read back with
			// >>16.
			cacheKeys[cacheCursor] += 256;

			cacheCursor = (cacheCursor + 1) % cacheSize;

			decodeFrame(paletteFrameKey % frameCount, frameWidth * frameHeight);

			frameImages[paletteFrameKey] = Image.createRGBImage(framePixels,
					frameWidth, frameHeight, true);
		}

		// The clip starts at the draw position and spans a full screen size; afterwards it is
		// reset to the whole 240x320 screen, replacing any clip the caller had set.
		GameCanvas.screenGraphics.setClip(x, y, 240, 320);
		graphics.drawRegion(frameImages[paletteFrameKey], 0, 0, frameWidth,
				frameHeight, transform, x, y, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, 0, 240, 320);

		// Drops the reference so that a large per-frame array can be reclaimed; the shared
		// pixelBuffer stays held by its own field.
		framePixels = null;
	}

	/**
	 * Only the first call does any work, because the body is guarded by frameImages being null;
	 * any exception is swallowed.
	 */
	public final void initCache(int startPalette, int cacheCount) {
		try {
			if (frameImages == null) {
				frameImages = new Image[palettes.length * frameCount];
				currentPalette = -1;
				setPalette(startPalette);

				// A count of 0 decodes every frame for the start palette now and sets up no cache
				// ring. Any other count only sizes the ring, and drawFrame then decodes frames on
				// demand.
				if (cacheCount == 0) {
					for (int i = 0; i < frameCount; i++) {
						readFrameSize(i);
						if ((frameWidth <= 0) || (frameHeight <= 0)) {
							continue;
						}

						decodeFrame(i, frameWidth * frameHeight);

						frameImages[i + frameCount * currentPalette] = Image.createRGBImage(framePixels,
								frameWidth, frameHeight, true);
					}

				}
				else {

					cacheSize = cacheCount;

					cacheKeys = new int[cacheCount];

				}

			}

		}
		catch (Exception e) {
		}
	}

	/**
	 * Frames not yet decoded can't be built after this; images already in frameImages stay usable.
	 */
	public final void release() {
		pixelIndices = null;
		frameOffsets = null;
		palettes = null;
	}

	/**
	 * No range check is made: the index is stored as given, and the method always reports true.
	 */
	public final boolean setPalette(int paletteIndex) {
		currentPalette = paletteIndex;
		return true;
	}

	/**
	 * Fills framePixels with the frame's pixelCount ARGB pixels. More than 2048 pixels gets a new
	 * array; fewer reuse pixelBuffer.
	 */
	private void decodeFrame(int frameIndex, int pixelCount) {
		int x = 0;
		if (pixelCount > 2048) {
			framePixels = new int[pixelCount];
		}
		else {
			framePixels = pixelBuffer;
		}
		int[] palette = palettes[currentPalette];

		int sourceIndex = frameOffsets[frameIndex];
		try {

			// For raw frames both indices start one back, so the pre-increments write pixel 0 from
			// the byte at the frame's offset.
			if ((flags & 1024) != 0) {
				x--;
				sourceIndex--;
				for (;;) {
					if (++x >= pixelCount) {
						break;
					}
					framePixels[x] = palette[pixelIndices[++sourceIndex] & 255];
				}
			}
			else {
				// run-length encoded: high bits hold the run length, low bits the palette index
				while (x < pixelCount) {
					// With bitDepth 5, indexMask is 31. The byte 0x65 (101) gives a run of (101 >>
					// 5) + 1 = 4 pixels, all of palette entry 101 & 31 = 5.
					int runLength = ((pixelIndices[sourceIndex] & 255) >> bitDepth) + 1;
					int color = palette[pixelIndices[sourceIndex++]
							& indexMask];
					while (--runLength >= 0) {
						framePixels[x++] = color;
					}
				}
			}

		}
		catch (Exception e) {
		}
	}

	private void readFrameSize(int frameIndex) {
		// Raw frames all share the full size read from the header.
		if ((flags & 1024) != 0) {
			frameWidth = fullWidth;
			frameHeight = fullHeight;
			return;
		}

		frameIndex *= 2;
		// The table holds width then height for each frame, so frame 3 reads entries 6 and 7.
		frameWidth = frameDimensions[frameIndex] & 255;
		frameHeight = frameDimensions[frameIndex + 1] & 255;
	}

	private void load(DataInputStream inputStream) {
		try {

			flags = GameCanvas.readInt(inputStream);

			// Pixel data comes before the size table in the stream, so this order of reads has to
			// match the file.
			readPalettes(inputStream);

			if ((flags & 524288) != 0) {
				frameCount = GameCanvas.readUnsignedShort(inputStream);
				frameDimensions = new byte[frameCount * 2];
				GameCanvas.readFully(inputStream, frameDimensions, 0, frameDimensions.length);

			}

			// Offsets are running sums of each frame's byte length: lengths 10 and 25 give offsets
			// 0, 10 and 35.
			frameOffsets = new int[frameCount];
			int currentOffset = 0;
			for (int i = 0; i < frameCount; i++) {
				frameOffsets[i] = currentOffset;
				if ((flags & 1024) != 0) {
					currentOffset += fullWidth * fullHeight;
				}
				else if (0 == (flags & 2097152)) {
					currentOffset += GameCanvas.readByte(inputStream) & 255;
				}
				else {
					currentOffset += GameCanvas.readShort(inputStream) & 65535;
				}
			}
			setPalette(0);

		}
		catch (Exception e) {
		}
		System.gc();

	}

	public final void loadFromResource(String resourcePath) {
		try {
			DataInputStream inputStream = new DataInputStream(getClass()
					.getResourceAsStream(resourcePath));
			load(inputStream);
			inputStream.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	private void readPalettes(DataInputStream inputStream) {
		try {
			if ((flags & 1024) != 0) {
				fullWidth = GameCanvas.readByte(inputStream) & 255;
				fullHeight = GameCanvas.readByte(inputStream) & 255;
				frameCount = GameCanvas.readUnsignedShort(inputStream);
			}
			else {
				bitDepth = GameCanvas.readByte(inputStream) & 255;
				// The mask keeps the low bitDepth bits, so bitDepth 5 gives 255 >> 3 = 31; the
				// bits above hold the run length.
				indexMask = 255 >> (8 - bitDepth);
			}
			// This is the total byte count of the pixel data read at the end of this method.
			int pixelCount = GameCanvas.readInt(inputStream);
			palettes = new int[GameCanvas.readByte(inputStream) & 255][];
			int paletteEntryCount = GameCanvas.readByte(inputStream) & 255;

			for (int p = 0; p < palettes.length; p++) {
				palettes[p] = new int[paletteEntryCount];
				for (int entry = 0; entry < paletteEntryCount; entry++) {
					int color = GameCanvas.readUnsignedShort(inputStream);
					// Each 4-bit channel is multiplied by 17 to spread 0–15 over 0–255. For
					// example, 0xF80A becomes alpha 255, red 0x88, green 0 and blue 0xAA, giving
					// 0xFF8800AA.
					palettes[p][entry] = (((color & 0xF000) >>> 12) * 17 * 16777216 & 0xFF000000)
							| (((color & 0xF00) >>> 8) * 17 * 65536 & 0x00FF0000)
							| (((color & 0xF0) >>> 4) * 17 * 256 & 0x0000FF00)
							| ((color & 0xF) * 17);
				}
			}

			pixelIndices = new byte[pixelCount];
			GameCanvas.readFully(inputStream, pixelIndices, 0, pixelCount);
		}
		catch (Exception e) {
		}
		System.gc();
	}
}
