import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class NetworkTest {
	static final String DOWNLOAD_URL = "http://wap.example.com/game.jad";

	@BeforeClass
	public static void startEmulator() throws Exception {
		Emulator.start();
		joinLoaders();
	}

	/** Waits for the network jobs that the game started. */
	static void joinLoaders() throws InterruptedException {
		// Only threads alive now are listed; a RemoteDataLoader started after this call is not
		// waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof RemoteDataLoader) {
				thread.join();
			}
		}
	}

	static void press(int keyCode) throws InterruptedException {
		MainMidlet.game.keyPressed(keyCode);
		joinLoaders();
	}

	static String readUTF(byte[] record) throws Exception {
		return new DataInputStream(new ByteArrayInputStream(record)).readUTF();
	}

	@Test
	public void userIdIsFetchedOnlyIntoAnEmptyStore() throws Exception {
		// the game fetched it at start
		RecordStore store = RecordStore.openRecordStore("userinfor", true);
		assertEquals(String.valueOf(RankingServer.lastId), new String(store.getRecord(1)));
		assertEquals(RemoteDataLoader.userId, new String(store.getRecord(1)));

		int lastId = RankingServer.lastId;
		RemoteDataLoader loader = new RemoteDataLoader(0);
		loader.start();
		loader.join();
		// An unchanged counter shows no getid.jsp request was made while the store held an ID.
		assertEquals(lastId, RankingServer.lastId);
		// the loader closed the handle, which MicroEmulator shares
		store = RecordStore.openRecordStore("userinfor", false);
		assertEquals(1, store.getNumRecords());

		// the next start shows the stored ID
		String userId = RemoteDataLoader.userId;
		RemoteDataLoader.userId = "";
		// The constructor reads the stored ID back into the cleared userId and starts another ID
		// job, which again must not fetch.
		new GameCanvas();
		joinLoaders();
		assertEquals(userId, RemoteDataLoader.userId);
		assertEquals(lastId, RankingServer.lastId);
	}

	@Test
	public void rankingListIsStoredInOrderAndReadBack() throws Exception {
		press(Canvas.KEY_STAR);
		assertEquals(0, GameCanvas.networkStatus);
		RecordStore store = RecordStore.openRecordStore("flack", false);
		// Records 1 to 3 hold the ranking lines, record 4 the PNG bytes as served, and record 5
		// the download address.
		assertEquals(5, store.getNumRecords());
		assertEquals("1. Li Lei 9800", readUTF(store.getRecord(1)));
		assertEquals("3. Wang Fang 7600", readUTF(store.getRecord(3)));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/ranking/top.png")), store.getRecord(4));
		assertEquals(DOWNLOAD_URL, readUTF(store.getRecord(5)));

		// rankingItems keeps store order, so element 1 is record 2.
		assertEquals("2. Han Mei 8750", GameCanvas.rankingItems.elementAt(1));
		assertTrue(GameCanvas.rankingItems.elementAt(3) instanceof Image);
		assertEquals(DOWNLOAD_URL, GameCanvas.downloadUrl);
	}

	@Test
	public void shareLoadsTheListAndTextsTheDownloadAddress() throws Exception {
		GameCanvas.downloadUrl = "";
		GameCanvas.smsNumber = "";
		MainMidlet.game.keyPressed(Canvas.KEY_NUM1);
		MainMidlet.game.keyPressed(Canvas.KEY_NUM0);
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The SMS stub prints to standard output, so output is captured while the share job runs.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			press(Canvas.KEY_POUND);
		}
		finally {
			System.setOut(stdout);
		}
		assertEquals(0, GameCanvas.networkStatus);
		assertEquals(DOWNLOAD_URL, GameCanvas.downloadUrl);
		String sms = printed.toString("UTF-8");
		assertTrue(sms, sms.contains("SMS to sms://10: "));
		assertTrue(sms, sms.contains(DOWNLOAD_URL + "\n"));
	}

	@Test
	public void missingNumberOrListFails() throws Exception {
		GameCanvas.downloadUrl = DOWNLOAD_URL;
		GameCanvas.smsNumber = "";
		// With no digits typed the address has no number, which the SMS stub's openConnection
		// rejects, and the status ends at 3.
		press(Canvas.KEY_POUND);
		assertEquals(3, GameCanvas.networkStatus);

		// a ranking server without wap_m.txt answers 404
		int port = Integer.getInteger("http.proxyPort").intValue();
		Emulator.ranking.stop(0);
		// Same port, empty folder: every file request now gets 404, while getid.jsp still answers.
		Emulator.ranking = RankingServer.start(port, Files.createTempDirectory("ranking").toString());
		try {
			press(Canvas.KEY_STAR);
			assertEquals(3, GameCanvas.networkStatus);
			// the failed load closed the store, so it can be deleted
			RecordStore.deleteRecordStore("flack");
		}
		finally {
			// Restores the usual server so later tests in this JVM still find the list.
			Emulator.ranking.stop(0);
			Emulator.ranking = RankingServer.start(port, "stubs/ranking");
		}
	}
}
