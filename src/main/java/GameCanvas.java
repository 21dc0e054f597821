/*
 * Draws either a text menu (user ID, typed SMS number, network state, ranking list) or one
 * animated sprite. The drawing runs from a loop thread that repaints every 100 ms and advances the
 * frame only in state 10. Keys edit the number, switch states and start RemoteDataLoader threads,
 * which share the static fields with paint. loadRankingRecords turns the "flack" store into the
 * list that paint shows. drawRegion needs a prior paint to have set screenGraphics.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's screen and loop. States: 0 menu, 10 playing, 11 paused. networkStatus: 0 idle, 1 busy,
 * 2 done, 3 failed.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static int state = 0;

	public static boolean exitRequested = false;

	public static boolean fullScreen = true;

	public static int topOffset = 0;

	/**
	 * The Graphics of the latest paint, which drawRegion draws through; null until the first
	 * paint.
	 */
	public static Graphics screenGraphics;

	public static int networkStatus = 0;

	/**
	 * Overwritten by every string record loadRankingRecords reads, so the store's last string
	 * wins.
	 */
	public static String downloadUrl = "";

	public static String smsNumber = "";

	// The "flack" records as loadRankingRecords read them: Strings and Images.
	public static Vector rankingItems = new Vector();

	SpriteSheet sprite = new SpriteSheet();

	int spriteFrame;

	/**
	 * run continues only while this is its own thread, so clearing or replacing it stops the old
	 * loop after its current sleep.
	 */
	Thread loop;

	public GameCanvas() {
		setFullScreenMode(fullScreen);
		sprite.frameSet = new FrameSequence();
		sprite.frameSet.loadFromResource("/frames.bin");
		sprite.frameSet.initCache(0, 4);
		try {
			DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream(
					"/sprite.bin"));
			sprite.load(inputStream);
			inputStream.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// The loader fetches an ID only into an empty store, so a stored one is read here.
		try {
			RecordStore rs = RecordStore.openRecordStore("userinfor", true);
			if (rs.getNumRecords() > 0) {
				// Record 1 is the first record added; its bytes are decoded with the platform's
				// default encoding.
				RemoteDataLoader.userId = new String(rs.getRecord(1));
			}
			rs.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		new RemoteDataLoader(0).start();
	}

	public final void start() {
		loop = new Thread(this);
		loop.start();
	}

	public final void stop() {
		loop = null;
	}

	public final void resume(int startFrame, int newState) {
		spriteFrame = startFrame;
		// -1 keeps the current state; the frame is set either way, and a new loop thread always
		// starts.
		if (newState != -1) {
			state = newState;
		}
		start();
	}

	public final void run() {
		while (loop == Thread.currentThread() && !exitRequested) {
			if (state == 10) {
				// Wraps to 0 after the last span: with 4 spans, frame 3 is followed by frame 0.
				spriteFrame = (spriteFrame + 1) % sprite.frameSpans.length;
			}
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(100L);
			}
			catch (InterruptedException e) {
			}
		}
	}

	public static void setState(int newState, boolean repaintNow) {
		state = newState;
		// Skipped when no game canvas exists, for example after destroyApp has cleared it.
		if (repaintNow && MainMidlet.game != null) {
			MainMidlet.game.repaint();
		}
	}

	protected void paint(Graphics g) {
		screenGraphics = g;
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		int y = topOffset;
		if (state == 0) {
			g.drawString("ID: " + RemoteDataLoader.userId, 0, y, Graphics.LEFT | Graphics.TOP);
			g.drawString("SMS to: " + smsNumber, 0, y += 20, Graphics.LEFT | Graphics.TOP);
			g.drawString("* list  # share  FIRE play", 0, y += 20, Graphics.LEFT | Graphics.TOP);
			if (networkStatus == 1) {
				g.drawString("Connecting...", 0, y += 20, Graphics.LEFT | Graphics.TOP);
			}
			else if (networkStatus == 3) {
				g.drawString("Network failed", 0, y += 20, Graphics.LEFT | Graphics.TOP);
			}
			// Moves below the last line drawn: with topOffset 0 the list starts at 60, or at 80
			// when a status line was shown.
			y += 20;
			Vector items = rankingItems;
			for (int i = 0; i < items.size(); i++) {
				Object item = items.elementAt(i);
				if (item instanceof Image) {
					g.drawImage((Image) item, 0, y, Graphics.LEFT | Graphics.TOP);
					y += ((Image) item).getHeight();
				}
				else if (!item.equals("null")) {
					g.drawString((String) item, 0, y, Graphics.LEFT | Graphics.TOP);
					y += 20;
				}
			}
		}
		else {
			sprite.drawFrame(0, spriteFrame, 120, topOffset + ScreenLayout.remainingHeight / 2,
					false, false);
			if (state == 11) {
				g.drawString("Paused", 120, y, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	protected void keyPressed(int keyCode) {
		if (state == 0) {
			// KEY_NUM0 to KEY_NUM9 are the codes of the characters '0' to '9', so the cast appends
			// the digit; tested first, so a digit key never starts play even where it maps to
			// FIRE.
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				smsNumber += (char) keyCode;
			}
			else if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
				networkStatus = 1;
				new RemoteDataLoader(keyCode == KEY_STAR ? 5 : 6).start();
			}
			else if (getGameAction(keyCode) == FIRE) {
				state = 10;
			}
		}
		else if (state == 10) {
			if (getGameAction(keyCode) == FIRE) {
				state = 0;
			}
		}
		else if (state == 11) {
			// Any key leaves pause, keeping the current frame and starting a new loop.
			resume(spriteFrame, 10);
		}
		repaint();
	}

	/**
	 * Reads the "flack" store in record order. A record that begins with the PNG signature becomes
	 * an Image, any other holds a writeUTF string; the last string is the download address.
	 */
	static void loadRankingRecords() throws Exception {
		// Built apart and swapped in at the end, so paint never sees a partial list, and a failed
		// read leaves the old one.
		Vector items = new Vector();
		RecordStore rs = RecordStore.openRecordStore("flack", false);
		for (int id = 1; id <= rs.getNumRecords(); id++) {
			byte[] record = rs.getRecord(id);
			// The record must be over 4 bytes and begin with 0x89 'P' 'N' 'G', the first four
			// bytes of the PNG signature.
			if (record.length > 4 && record[0] == (byte) 0x89 && record[1] == 'P'
					&& record[2] == 'N' && record[3] == 'G') {
				items.addElement(Image.createImage(record, 0, record.length));
			}
			else {
				downloadUrl = new DataInputStream(new ByteArrayInputStream(record)).readUTF();
				items.addElement(downloadUrl);
			}
		}
		rs.closeRecordStore();
		rankingItems = items;
	}

	static void drawRegion(Image image, int x, int y, int width, int height, int transform,
			int destX, int destY, int anchor) {
		screenGraphics.drawRegion(image, x, y, width, height, transform, destX, destY, anchor);
	}

	static int readInt(DataInputStream inputStream) throws IOException {
		return inputStream.readInt();
	}

	static short readShort(DataInputStream inputStream) throws IOException {
		return inputStream.readShort();
	}

	static int readUnsignedShort(DataInputStream inputStream) throws IOException {
		return inputStream.readUnsignedShort();
	}

	static byte readByte(DataInputStream inputStream) throws IOException {
		return inputStream.readByte();
	}

	static void readFully(DataInputStream inputStream, byte[] buffer, int offset, int length)
			throws IOException {
		inputStream.readFully(buffer, offset, length);
	}
}
