/*
 * Reads a sprite sheet description from a stream and draws its frames, each built from parts
 * placed around an anchor point. load fills the part-size table coords, the flat parts array with
 * four bytes per part, each frame's start and count, optional per-frame transform bytes, grouped
 * frame data and bounds. drawFrame walks one frame's parts, applies the flips and clips each part
 * to the 240x320 screen. It then draws the part from the FrameSequence in frameSet, using the
 * part's size index as that sequence's frame number, or from the atlas image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {
	public static int scratch[];

	public int version;

	/**
	 * With useShortCoords, each entry is a width/height pair; otherwise it is four values: x, y,
	 * width and height.
	 */
	public short[] coords;

	public boolean useShortCoords;

	/**
	 * Each part takes four bytes: the low 8 bits of the size index; a byte whose top two bits are
	 * the transform and low six bits the index's high bits; then signed x and y offsets from the
	 * anchor.
	 */
	public byte[] parts;

	public short[] partTransforms;

	public byte[] frameSpans;

	/**
	 * Start of each frame's parts, counted in parts; multiplying by 4 gives the byte position in
	 * parts.
	 */
	public short[] frameStarts;

	public byte[] frameCounts;

	public byte[][] frameData;

	public byte[] offsets;

	public short[] bounds;

	public Image atlas;

	public FrameSequence frameSet;

	public static long[] longData;

	public final void drawFrame(int paletteIndex, int frameNumber, int anchorX,
			int anchorY, boolean flipX, boolean flipY) {
		int partX;
		int partY;
		int clipX2;
		int clipY2;
		int clipY;
		int frameTransform;
		int frameCoordIndex;
		short coordX;
		short coordY;
		short coordW;
		short coordH;
		int frameStart;
		int frameEnd;
		byte[] frameParts = parts;
		// Frame n's parts occupy bytes frameStarts[n]*4 up to that value plus frameSpans[n]*4.
		frameEnd = (frameStart = frameStarts[frameNumber] << 2)
				+ (frameSpans[frameNumber] << 2);

		for (int i = frameStart; i < frameEnd; i += 4) {

			// The top two bits hold a transform from 0 to 3, matching Sprite's TRANS_NONE,
			// TRANS_MIRROR_ROT180, TRANS_MIRROR and TRANS_ROT180.
			frameTransform = (frameParts[i + 1] & 0xFF) >> 6;

			if (useShortCoords) {
				// Bytes 0x05 and 0x81 give transform 2 and index 5 + (1 << 8) = 261, so width and
				// height come from coords[522] and coords[523].
				frameCoordIndex = (frameParts[i] & 0xFF)
						+ ((frameParts[i + 1] & 0x3F) << 8);
				frameCoordIndex <<= 1;
				coordX = 0;
				coordY = 0;
				coordW = coords[frameCoordIndex];
				coordH = coords[frameCoordIndex + 1];
			}
			else {
				frameCoordIndex = (frameParts[i] & 0xFF) << 2;

				coordX = coords[frameCoordIndex];
				coordY = coords[frameCoordIndex + 1];
				coordW = coords[frameCoordIndex + 2];
				coordH = coords[frameCoordIndex + 3];
			}
			// Flipping negates the offset and toggles the matching mirror bit; flipping both ways
			// XORs the transform with 3, so TRANS_NONE becomes TRANS_ROT180.
			if (flipX) {
				partX = anchorX - frameParts[i + 2];
				frameTransform ^= Sprite.TRANS_MIRROR;
			}
			else {
				partX = anchorX + frameParts[i + 2];
			}
			if (flipY) {
				partY = anchorY - frameParts[i + 3];
				frameTransform ^= Sprite.TRANS_MIRROR_ROT180;
			}
			else {
				partY = anchorY + frameParts[i + 3];
			}
			// A mirrored part is shifted by its size so its box flips around the anchor. With
			// anchor 100, offset 10 and width 20, the part covers 110–130 unflipped and 70–90 with
			// flipX.
			if ((frameTransform & Sprite.TRANS_MIRROR) != 0) {
				partX -= coordW;
			}
			if ((frameTransform & Sprite.TRANS_MIRROR_ROT180) != 0) {
				partY -= coordH;
			}
			int clipX = partX;
			clipY = partY;
			clipX2 = partX + coordW;
			clipY2 = partY + coordH;
			// Only the right and bottom edges are clamped. The part is skipped when it ends at or
			// left of x 0, ends at or above the top limit (topOffset unless fullScreen), or has no
			// width or height left.
			if (clipX2 > 240) {
				clipX2 = 240;
			}
			if (clipY2 > 320) {
				clipY2 = 320;
			}
			int clipTop = GameCanvas.topOffset;
			if (GameCanvas.fullScreen) {
				clipTop = 0;
			}
			if (clipX2 <= 0 || clipY2 <= clipTop || (clipX2 - clipX) <= 0
					|| (clipY2 - clipY) <= 0) {
				continue;
			}

			GameCanvas.screenGraphics.setClip(clipX, clipY, clipX2 - clipX, clipY2 - clipY);

			// The part's size index, with the <<1 or <<2 scaling undone, serves as the
			// FrameSequence frame number and is drawn with the caller's palette.
			if (frameSet != null) {
				frameSet.setPalette(paletteIndex);
				if (useShortCoords) {
					frameSet.drawFrame(GameCanvas.screenGraphics, frameCoordIndex >> 1, partX,
							partY, frameTransform);
				}
				else {
					frameSet.drawFrame(GameCanvas.screenGraphics, frameCoordIndex >> 2, partX,
							partY, frameTransform);
				}
			}
			else {

				// In short-coordinate mode, coordX and coordY are 0, so atlas drawing reads from
				// the image's top-left corner; drawing errors are ignored.
				try {
					GameCanvas.drawRegion(atlas, coordX, coordY, coordW, coordH,
							frameTransform, partX, partY, Graphics.LEFT
									| Graphics.TOP);
				}
				catch (Exception e) {
				}
			}
			// The clip is reset to the whole screen after each part.
			GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
		}

	}

	public final void load(DataInputStream inputStream) throws Exception {

		version = GameCanvas.readInt(inputStream);

		int vertexTransformCount = GameCanvas.readUnsignedShort(inputStream);

		int coordCount = GameCanvas.readUnsignedShort(inputStream);
		coords = new short[coordCount * 2];
		// The format is always read as width/height pairs, so coords holds coordCount*2 shorts.
		useShortCoords = true;
		int coordValueLength = useShortCoords ? 2 : 4;
		for (int coordIndex = 0; coordIndex < coordCount; coordIndex++) {
			for (int coordValue = 0; coordValue < coordValueLength; coordValue++) {
				coords[coordIndex * coordValueLength + coordValue] = GameCanvas
						.readShort(inputStream);
			}
		}

		int frameCount = GameCanvas.readUnsignedShort(inputStream);

		partTransforms = new short[frameCount * 8];
		frameSpans = new byte[frameCount];
		frameStarts = new short[frameCount];

		short partCursor = 0;
		int partDataCount = GameCanvas.readUnsignedShort(inputStream);
		// parts is sized from the total part count up front, and frames fill it in order through
		// partCursor.
		parts = new byte[partDataCount << 2];
		for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {

			byte transformFlags = GameCanvas.readByte(inputStream);

			byte framePartCount = GameCanvas.readByte(inputStream);

			frameSpans[frameIndex] = framePartCount;

			frameStarts[frameIndex] = partCursor;

			int partOffset = partCursor << 2;
			partCursor += framePartCount;

			for (int partIndex = framePartCount << 2; --partIndex >= 0;) {
				parts[partOffset++] = GameCanvas.readByte(inputStream);
			}

			// Bit 0x80 of the frame's flag byte adds four transform bytes in slots 0–3, and bit
			// 0x40 adds four more in slots 4–7; slots not read stay 0.
			if ((transformFlags & 0x80) != 0) {
				partTransforms[frameIndex * 8] = GameCanvas.readByte(inputStream);
				partTransforms[frameIndex * 8 + 1] = GameCanvas
						.readByte(inputStream);
				partTransforms[frameIndex * 8 + 2] = GameCanvas
						.readByte(inputStream);
				partTransforms[frameIndex * 8 + 3] = GameCanvas
						.readByte(inputStream);
			}
			if ((transformFlags & 0x40) != 0) {
				partTransforms[frameIndex * 8 + 4] = GameCanvas
						.readByte(inputStream);
				partTransforms[frameIndex * 8 + 5] = GameCanvas
						.readByte(inputStream);
				partTransforms[frameIndex * 8 + 6] = GameCanvas
						.readByte(inputStream);
				partTransforms[frameIndex * 8 + 7] = GameCanvas
						.readByte(inputStream);
			}
		}

		int frameDataCount = GameCanvas.readUnsignedShort(inputStream);

		frameCounts = new byte[frameDataCount];

		frameData = new byte[frameDataCount][];

		offsets = new byte[frameDataCount];

		// Each group is a count, then count*2 bytes, then one offset byte; a read error inside a
		// group is swallowed and the loop moves on.
		for (int frameDataIndex = 0; frameDataIndex < frameDataCount; frameDataIndex++) {

			byte frameCountByte = GameCanvas.readByte(inputStream);

			frameCounts[frameDataIndex] = frameCountByte;

			frameData[frameDataIndex] = new byte[frameCountByte * 2];
			try {

				GameCanvas.readFully(inputStream, frameData[frameDataIndex], 0,
						frameCountByte * 2);

				offsets[frameDataIndex] = GameCanvas.readByte(inputStream);
			}
			catch (Exception e) {
			}
		}

		// The stored bound count is one less than the real count, so 0 means one bound of four
		// shorts.
		int boundCount = GameCanvas.readByte(inputStream);
		boundCount++;
		bounds = new short[boundCount * 4];
		for (int boundIndex = 0; boundIndex < boundCount; boundIndex++) {
			bounds[boundIndex * 4 + 0] = GameCanvas.readShort(inputStream);
			bounds[boundIndex * 4 + 1] = GameCanvas.readShort(inputStream);
			bounds[boundIndex * 4 + 2] = GameCanvas.readShort(inputStream);
			bounds[boundIndex * 4 + 3] = GameCanvas.readShort(inputStream);
		}

	}
}
