/*
 * Ties the MIDlet lifecycle to one shared GameCanvas. The first start creates and starts it, and
 * later starts resume it unless its state is 10 or 11. Pausing moves state 10 to 11 and stops the
 * canvas; destroying sets GameCanvas.exitRequested, stops the game and waits one second before
 * notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	public static GameCanvas game = null;
	public static MainMidlet instance = null;

	public MainMidlet() {
		super();
		instance = this;
	}

	public final void destroyApp(boolean isUnconditional) {
		if (game != null) {
			GameCanvas.exitRequested = true;
			game.stop();
			game = null;
		}
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException exception) {
		}
		notifyDestroyed();
	}

	public final void pauseApp() {
		if (game != null) {
			if (GameCanvas.state == 10) {
				GameCanvas.setState(11, true);
			}
			game.stop();
		}
	}

	public final void startApp() {
		if (game == null) {
			game = new GameCanvas();
			game.start();
		}
		else if (GameCanvas.state != 10 && GameCanvas.state != 11) {
			game.resume(0, -1);
		}
		Display.getDisplay(instance).setCurrent(game);

	}
}
