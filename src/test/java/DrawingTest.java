/*
 * Checks the game's drawing code pixel by pixel on an off-screen 240x320 image whose Graphics
 * replaces GameCanvas.screenGraphics, the target drawRegion draws through. The emulator is started
 * once for the class, and the game's loop is stopped before any test draws. Each test reads back
 * ARGB pixels of sprite frames placed about an anchor and mirrored, of frame sequences with their
 * own sizes, palettes and cache, and of a sprite stream parsed from bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawingTest {
	/**
	 * Opaque ARGB, as getRGB reports the pixels of a mutable image.
	 */
	static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF, RED = 0xFFFF0000,
			GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00;

	static Image screen;

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
		// the game's own paint would take over screenGraphics
		Thread loop = MainMidlet.game.loop;
		MainMidlet.instance.pauseApp();
		loop.join();
	}

	static Graphics newScreen() {
		screen = Image.createImage(240, 320);
		GameCanvas.screenGraphics = screen.getGraphics();
		GameCanvas.screenGraphics.setColor(0);
		GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
		return GameCanvas.screenGraphics;
	}

	static int pixel(int x, int y) {
		int[] argb = new int[1];
		screen.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0];
	}

	@Test
	public void gameDrawsTheSpriteFrameCentred() {
		GameCanvas.state = 10;
		MainMidlet.game.spriteFrame = 1;
		MainMidlet.game.paint(newScreen());
		// frame 1: a 16x16 red part at (-20, -8) and a 24x24 green one at (0, -30) from (120, 160)
		assertEquals(WHITE, pixel(100, 152));
		assertEquals(RED, pixel(101, 153));
		assertEquals(GREEN, pixel(121, 131));
		assertEquals(BLACK, pixel(99, 152));
	}

	@Test
	public void runLengthFramesHaveTheirOwnSizes() {
		FrameSequence frames = new FrameSequence();
		frames.loadFromResource("/frames.bin");
		frames.initCache(0, 4);
		Graphics g = newScreen();
		// Frame 0 at (10, 10) must end at (25, 25): its last pixel is white, the one before it
		// red, the next one black.
		frames.drawFrame(g, 0, 10, 10, 0);
		frames.drawFrame(g, 3, 100, 100, 0);
		assertEquals(WHITE, pixel(25, 25));
		assertEquals(RED, pixel(24, 24));
		assertEquals(BLACK, pixel(26, 26));
		// Frame 3 at (100, 100) reaches x 131 and row 107 but not row 108, so its size differs
		// from frame 0's.
		assertEquals(YELLOW, pixel(130, 106));
		assertEquals(WHITE, pixel(131, 107));
		assertEquals(BLACK, pixel(132, 107));
		assertEquals(BLACK, pixel(101, 108));
	}

	@Test
	public void rawFramesWithASecondPaletteCachedOrDecodedUpFront() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1024);
		out.write(new byte[] { 2, 1, 0, 2 }); // 2x1 pixels, 2 frames
		out.writeInt(4);
		out.write(new byte[] { 2, 2 }); // 2 palettes of 2 colours
		out.writeShort(0xF84C);
		out.writeShort(0xFF00);
		out.writeShort(0xF0F0);
		out.writeShort(0xF00F);
		out.write(new byte[] { 0, 1, 1, 0 });
		FrameSequence frames = new FrameSequence();
		// load is not public, so it is called by reflection to feed the frames from memory instead
		// of from a resource.
		Method load = FrameSequence.class.getDeclaredMethod("load", DataInputStream.class);
		load.setAccessible(true);
		load.invoke(frames, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		frames.initCache(0, 2);

		Graphics g = newScreen();
		frames.drawFrame(g, 1, 0, 0, 0);
		frames.setPalette(1);
		frames.drawFrame(g, 1, 0, 2, 0);
		frames.drawFrame(g, 0, 0, 4, 0);
		// Frame 1's pixels are indices 1 and 0; the test expects palette 0 to give red and
		// 0xFF8844CC (0xF84C with each hex digit doubled), and palette 1 to give blue and green.
		assertEquals(RED, pixel(0, 0));
		assertEquals(0xFF8844CC, pixel(1, 0));
		assertEquals(BLUE, pixel(0, 2));
		assertEquals(GREEN, pixel(1, 2));
		assertEquals(GREEN, pixel(0, 4));
		assertEquals(BLUE, pixel(1, 4));
		// the third image took the first one's place, the second stays; the first is decoded again
		assertNull(frames.frameImages[1]);
		assertNotNull(frames.frameImages[3]);
		frames.setPalette(0);
		frames.drawFrame(g, 1, 0, 6, 0);
		assertEquals(RED, pixel(0, 6));
		assertEquals(0xFF8844CC, pixel(1, 6));

		// decoded up front with the second palette
		frames = new FrameSequence();
		load.invoke(frames, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		frames.initCache(1, 0);
		// No setPalette call here, yet the colours match the palette 1 draw at row 2.
		frames.drawFrame(g, 1, 0, 8, 0);
		assertEquals(BLUE, pixel(0, 8));
		assertEquals(GREEN, pixel(1, 8));
	}

	@Test
	public void spritePartsAreMirroredAboutTheAnchor() {
		SpriteSheet sprite = MainMidlet.game.sprite;
		newScreen();
		// Both flips put the red part right of the anchor from row 93 and the green part left and
		// below it, so the green part's unmirrored place at (101, 71) stays black.
		sprite.drawFrame(0, 1, 100, 100, true, true);
		assertEquals(RED, pixel(105, 93));
		assertEquals(GREEN, pixel(77, 107));
		assertEquals(BLACK, pixel(101, 93));
		assertEquals(BLACK, pixel(101, 71));
	}

	@Test
	public void spriteStreamDrawnFromAtlasOrSkippedOffScreen() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(4); // one 4x2 entry
		out.writeShort(2);
		out.writeShort(1);
		out.writeShort(1);
		out.write(new byte[] { (byte) 0x80, 1, 0, 0, 5, 6 }); // one part at (5, 6)
		out.write(new byte[] { 1, 2, 3, 4 }); // transform block 0x80
		out.writeShort(1);
		out.write(new byte[] { 1, 9, 9, 3 }); // one frame data entry
		out.writeByte(0);
		out.write(new byte[] { 0, 11, 0, 12, 0, 13, 0, 14 }); // one bound
		SpriteSheet sprite = new SpriteSheet();
		sprite.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertArrayEquals(new short[] { 1, 2, 3, 4, 0, 0, 0, 0 }, sprite.partTransforms);
		assertArrayEquals(new byte[] { 9, 9 }, sprite.frameData[0]);
		assertEquals(3, sprite.offsets[0]);
		assertArrayEquals(new short[] { 11, 12, 13, 14 }, sprite.bounds);

		sprite.atlas = Image.createImage(4, 2);
		Graphics atlas = sprite.atlas.getGraphics();
		atlas.setColor(0x0000FF);
		atlas.fillRect(0, 0, 2, 2);
		atlas.setColor(0xFF0000);
		atlas.fillRect(2, 0, 2, 2);
		newScreen();
		// The part at (5, 6) covers x 55 to 58 and y 56 to 57: the blue atlas columns first, then
		// the red ones.
		sprite.drawFrame(0, 0, 50, 50, false, false);
		// Mirrored, the same part spans x 41 to 44, that is -9 to -6 from the anchor 50, with red
		// now on the left.
		sprite.drawFrame(0, 0, 50, 100, true, false);
		assertEquals(BLUE, pixel(55, 56));
		assertEquals(RED, pixel(58, 57));
		assertEquals(BLACK, pixel(59, 56));
		assertEquals(RED, pixel(41, 106));
		assertEquals(BLUE, pixel(44, 106));

		sprite.frameSet = new FrameSequence();
		sprite.frameSet.loadFromResource("/frames.bin");
		sprite.frameSet.initCache(0, 4);
		// Anchored at -9, the 4-wide part at offset 5 would cover x -4 to -1, all off screen, and
		// frame 0 stays undecoded; at -8 it reaches column 0 and is decoded.
		sprite.drawFrame(0, 0, -9, 50, false, false);
		assertNull(sprite.frameSet.frameImages[0]);
		sprite.drawFrame(0, 0, -8, 50, false, false);
		assertNotNull(sprite.frameSet.frameImages[0]);
	}
}
