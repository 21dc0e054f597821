/*
 * Runs one network job on its own thread, chosen by the static mode set in the constructor:
 * fetching and storing a user id, downloading a ranking list into a record store, or sending an
 * SMS that shares a download link. Outcomes go into the static result (-1 while pending, 0 on
 * success, 1 on failure) and into GameCanvas.networkStatus (2 on success, 3 on failure, then 0
 * after some successful jobs). httpGet contacts the server directly when useDirectServer is set;
 * otherwise it goes through a gateway, with the real host named in a header.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class RemoteDataLoader extends Thread {
	static int result;

	static int mode;

	/**
	 * While this flag is set, a gateway request is repeated once and the flag is cleared, so the
	 * repeat happens only once until something sets the flag again.
	 */
	public static boolean retryPending = true;

	public byte[] data;

	public String text;

	static boolean useDirectServer = false;

	public static byte[] userIdBytes;

	public static String userId = "";

	/**
	 * mode and result are static, so constructing a new loader overwrites the state left by any
	 * earlier one.
	 */
	public RemoteDataLoader(int newMode) {
		mode = newMode;
		result = -1;
	}

	private void loadRankingList() {
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		RecordStore rs = null;
		try {
			// Opening with create set guarantees the store exists so the delete can succeed;
			// reopening then yields an empty store, so every load starts with no records.
			rs = RecordStore.openRecordStore("flack", true);
			rs.closeRecordStore();
			RecordStore.deleteRecordStore("flack");
			rs = RecordStore.openRecordStore("flack", true);

			String urlName = "wap_m.txt";

			if (useDirectServer) {
				data = httpGet(
						"http://203.0.113.10" + "/wap/ranking/brainstorm/"
								+ urlName, null);
			}
			else {

				data = httpGet("http://10.0.0.172:80" + "/wap/ranking/brainstorm/" + urlName, "203.0.113.10");
				// On the gateway path, the first fetch is repeated while retryPending is set,
				// whatever it returned, and the second result is the one kept.
				if (retryPending) {
					retryPending = false;
					data = httpGet("http://10.0.0.172:80" + "/wap/ranking/brainstorm/" + urlName, "203.0.113.10");
				}
			}
			// A null download makes this constructor throw, so the catch below reports the load as
			// failed.
			text = new String(data, "UTF-8");
			System.out.println("flackAllStr = " + text);

			text = text.trim();
			data = null;
			String flackAllStr = text;
			text = null;
			String findStr = "&&";

			// Each "&&"-separated token becomes one record, in order, with the text after the last
			// "&&" stored after the loop; empty tokens are stored as the text "null". For
			// "a&&b.png&&c", the records are UTF "a", the downloaded bytes of b.png, then UTF "c".
			int offset = flackAllStr.indexOf(findStr);
			while (offset != -1) {
				String flackStr;
				flackStr = flackAllStr.substring(0, offset);
				flackStr = flackStr.trim();
				if (flackStr == null || flackStr.equals("")) {
					flackStr = "null";
				}
				// Tokens naming a .png are fetched and stored as raw bytes; all other tokens are
				// stored writeUTF-encoded.
				if (flackStr.indexOf(".png") != -1) {
					byte flackData[];
					if (useDirectServer) {
						flackData = httpGet("http://203.0.113.10"
								+ "/wap/ranking/brainstorm/" + flackStr, null);
					}
					else {
						flackData = httpGet("http://10.0.0.172:80"
								+ "/wap/ranking/brainstorm/" + flackStr, "203.0.113.10");
						// Here the repeat happens only when the first fetch returned data.
						if (retryPending && flackData != null) {
							flackData = httpGet("http://10.0.0.172:80"
									+ "/wap/ranking/brainstorm/" + flackStr, "203.0.113.10");
							retryPending = false;
						}
					}
					// A null download makes this call throw, which ends the whole load as a
					// failure.
					rs.addRecord(flackData, 0, flackData.length);
				}
				else {
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					dos.writeUTF(flackStr);
					byte flackData[] = baos.toByteArray();
					rs.addRecord(flackData, 0, flackData.length);
				}
				flackAllStr = flackAllStr.substring(offset + findStr.length());
				offset = flackAllStr.indexOf(findStr);
			}
			flackAllStr = flackAllStr.trim();
			if (flackAllStr == null || flackAllStr.equals("")) {
				flackAllStr = "null";
			}
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(flackAllStr);
			byte flackData[] = baos.toByteArray();
			rs.addRecord(flackData, 0, flackData.length);
			rs.closeRecordStore();
			// The store is closed before GameCanvas reads the records back.
			GameCanvas.loadRankingRecords();
			// Mode 6 leaves result at -1, so run goes on to send the SMS, which sets the final
			// result itself.
			if (mode != 6) {
				result = 0;
				GameCanvas.networkStatus = 2;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			try {
				rs.closeRecordStore();
			}
			catch (Exception ex) {
			}
			result = 1;
			GameCanvas.networkStatus = 3;
		}
	}

	/**
	 * Returns the body bytes, or null on a non-200 status, a missing stream, a stream shorter than
	 * the declared length, or any Throwable. The finally block closes the stream and the
	 * connection on every path, including the early returns.
	 */
	private static byte[] httpGet(String url, String strHost) {
		int rc = -1;
		HttpConnection httpConnection = null;
		InputStream is = null;
		byte data[] = null;
		try {
			int length;
			httpConnection = (HttpConnection) Connector.open(url);

			if (httpConnection == null) {
				return null;
			}

			httpConnection.setRequestMethod(HttpConnection.GET);
			httpConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			if (strHost != null) {
				// Through a gateway, the URL points at the gateway and this header names the host
				// the request is meant for.
				httpConnection.setRequestProperty("X-Online-Host", strHost);
			}
			rc = httpConnection.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) {
				return null;
			}

			is = httpConnection.openInputStream();
			if (is == null) {
				return null;
			}

			// With a known length, the body is read in chunks of at most 1024 bytes into an array
			// of exactly that size; otherwise it is read one byte at a time until end of stream.
			length = (int) httpConnection.getLength();
			if (length > 0) {
				int actual = 0;
				int bytesread = 0;

				data = new byte[length];
				while ((bytesread != length) && (actual != -1)) {
					actual = is.read(data, bytesread, Math.min(1024, length
							- bytesread));
					bytesread += actual;
				}
				// A stream that ends before the declared length is a failed download.
				if (actual == -1) {
					data = null;
				}

			}
			else {
				int ch;

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((ch = is.read()) != -1) {
					baos.write(ch);
				}
				baos.close();
				data = baos.toByteArray();
			}
		}
		catch (Throwable t) {
			data = null;
			t.printStackTrace();
		}
		finally {
			try {
				if (is != null)
					is.close();
				if (httpConnection != null)
					httpConnection.close();
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		return data;
	}

	private static void loadUserId() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("userinfor", true);
			// The id is fetched and stored only when the store is empty; when a record exists,
			// nothing is fetched or read into userId here.
			if (rs.getNumRecords() == 0) {
				if (useDirectServer) {
					userIdBytes = httpGet("http://203.0.113.10"
							+ "/wap/ranking/brainstorm/getid.jsp", null);
				}
				else {
					userIdBytes = httpGet("http://10.0.0.172:80"
							+ "/wap/ranking/brainstorm/getid.jsp", "203.0.113.10");
					if (retryPending && userIdBytes != null) {
						userIdBytes = httpGet("http://10.0.0.172:80"
								+ "/wap/ranking/brainstorm/getid.jsp", "203.0.113.10");
						retryPending = false;
					}
				}
				userId = "";
				// Each byte becomes one char by a direct cast, with no charset decoding, and the
				// result is trimmed afterwards.
				for (int i = 0; i < userIdBytes.length; i++) {
					userId += (char) userIdBytes[i];
				}

				System.out.println("userIDStr = " + userId);
				userId = userId.trim();
				userIdBytes = userId.getBytes();
				rs.addRecord(userId.getBytes(), 0, userId.getBytes().length);

			}
			rs.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
			try {
				rs.closeRecordStore();
			}
			catch (Exception ex) {
			}
			result = 1;
			GameCanvas.networkStatus = 3;
		}
	}

	/**
	 * Mode 0 fetches the user id, 5 loads the ranking list and 6 sends the SMS; mode 3 and any
	 * other mode do nothing.
	 */
	public final void run() {
		switch (mode) {
		case 0:
			loadUserId();
			return;

		case 3:

			break;

		case 5:
			loadRankingList();
			if (result == 0) {
				GameCanvas.networkStatus = 0;
			}
			break;

		case 6:
			// The ranking list is loaded first only when no download URL is known. result stays -1
			// unless that load fails, and a failure skips the SMS.
			if (GameCanvas.downloadUrl == null || GameCanvas.downloadUrl.trim().equals("")) {
				loadRankingList();
			}
			if (result != 1) {
				// The message is fixed text with GameCanvas.downloadUrl appended, sent to
				// GameCanvas.smsNumber.
				sendSms(
						GameCanvas.smsNumber,
						"我这两天发现了一个超酷超好玩的手机游戏--《烧死脑细胞--智勇大冲关》，一起来玩玩看吧！手机下载地址："
								.concat(GameCanvas.downloadUrl));
			}
			if (result == 0) {
				GameCanvas.networkStatus = 0;
			}

			break;
		}
	}

	/**
	 * Any failure while opening, sending or closing marks the send as failed; the connection is
	 * closed whether or not the send worked.
	 */
	private static void sendSms(String number, String message) {
		boolean success = true;
		if (Runtime.getRuntime().totalMemory() == 8000000L) {
			success = true;
		}
		MessageConnection messageConnection = null;
		try {
			String destination = "sms://" + number;
			messageConnection = (MessageConnection) Connector.open(destination);

			TextMessage textMessage = (TextMessage) messageConnection
					.newMessage("text");
			textMessage.setAddress(destination);
			textMessage.setPayloadText(message);
			messageConnection.send(textMessage);
		}
		catch (Throwable throwable) {
			throwable.printStackTrace();
			success = false;
		}
		try {
			if (messageConnection != null) {
				messageConnection.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		if (success) {
			result = 0;
			GameCanvas.networkStatus = 2;
			System.out.println("sendSMS OK");
		}
		else {
			result = 1;
			GameCanvas.networkStatus = 3;
		}
	}
}
