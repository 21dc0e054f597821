/*
 * Runs the midlet through one lifecycle in order and checks each time whether the loop thread
 * lives. It starts on the menu, then pauses and resumes there. It pauses while playing, which
 * holds state 11 until a key, and finally destroys the midlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class MainMidletTest {
	@Test
	public void startPauseResumeAndExit() throws Exception {
		Emulator.start();
		GameCanvas game = MainMidlet.game;
		assertNotNull(game);
		assertSame(game, Display.getDisplay(MainMidlet.instance).getCurrent());
		assertEquals(0, GameCanvas.state);
		Thread loop = game.loop;
		assertTrue(loop.isAlive());

		// paused on the menu: startApp restarts the loop in the same state
		MainMidlet.instance.pauseApp();
		loop.join(1000);
		assertFalse(loop.isAlive());
		MainMidlet.instance.startApp();
		assertEquals(0, GameCanvas.state);
		assertTrue(game.loop.isAlive());

		// paused while playing: stays paused until a key
		game.keyPressed(game.getKeyCode(Canvas.FIRE));
		assertEquals(10, GameCanvas.state);
		// Waits up to 2 s for the loop to move spriteFrame off 0, which shows it runs in state 10.
		for (int i = 0; i < 100 && game.spriteFrame == 0; i++) {
			Thread.sleep(20);
		}
		assertTrue(game.spriteFrame != 0);
		loop = game.loop;
		MainMidlet.instance.pauseApp();
		assertEquals(11, GameCanvas.state);
		loop.join(1000);
		assertFalse(loop.isAlive());
		MainMidlet.instance.startApp();
		assertEquals(11, GameCanvas.state);
		assertNull(game.loop);
		// In state 11 any key, here 1, resumes at state 10 with a new loop thread.
		game.keyPressed(Canvas.KEY_NUM1);
		assertEquals(10, GameCanvas.state);
		assertTrue(game.loop.isAlive());

		loop = game.loop;
		MainMidlet.instance.destroyApp(true);
		assertTrue(GameCanvas.exitRequested);
		assertNull(MainMidlet.game);
		loop.join(1000);
		assertFalse(loop.isAlive());
	}
}
