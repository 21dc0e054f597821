/*
 * Brings up the shared fixture: the ranking server on the http.proxyPort system property's port,
 * then headless MicroEmulator at 240x320 with in-memory stores, waiting up to 2 s for the canvas.
 */
import com.sun.net.httpserver.HttpServer;

import org.microemu.app.Headless;

/** Starts the ranking stand-in on the proxy port, then the real MainMidlet in MicroEmulator. */
final class Emulator {
	static HttpServer ranking;

	static void start() throws Exception {
		ranking = RankingServer.start(Integer.getInteger("http.proxyPort").intValue(), "stubs/ranking");
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory",
				"--appclassloader", "system", "MainMidlet" });
		// the host shows the screen from its event queue
		for (int i = 0; i < 100 && !MainMidlet.game.isShown(); i++) {
			Thread.sleep(20);
		}
	}
}
