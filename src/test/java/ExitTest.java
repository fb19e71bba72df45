/*
 * Raises Globals.exiting, captures the next whole 176x220 frame through Level.spriteHit and checks
 * the exit message drawn on black. The lit rows have to form at least two separate bands, and the
 * lit columns have to be centred. A '5' key press must then destroy the MIDlet with the game
 * stopped, sound off and both players let go.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** Ends the game: runs in a JVM of its own, as every test class does. */
public class ExitTest {
	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
	}

	@Test
	public void exitingShowsTheMessageAndAKeyEndsTheGame() throws Exception {
		// The players are taken before exit so their slots can be checked once the game has ended.
		Object[] players = Game.players();
		// A playing track leaves something for the exit to stop.
		CGame.engine.playTrack(0);

		Globals.exiting = true;
		// the next frame, captured whole through Level.spriteHit
		Level.sprites = new ImageData[1];
		Level.lastW = 176;
		Level.lastH = 220;
		Level.spriteHit = true;
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return Level.sprites[0] != null;
			}
		}, 2000);
		int[] screen = Level.sprites[0].pixels;
		assertEquals(0xff000000, screen[0]);
		int left = 176, right = -1, bands = 0;
		boolean inBand = false;
		for (int y = 0; y < 220; y++) {
			boolean lit = false;
			for (int x = 0; x < 176; x++) {
				// A blue channel above 128 counts as lit.
				if ((screen[y * 176 + x] & 0xff) > 128) {
					lit = true;
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
			}
			if (lit && !inBand)
				bands++;
			inBand = lit;
		}
		assertTrue("lines " + bands, bands >= 2); // wrapped into lines
		// Centred means left + right is near 175: with left 20, right has to lie between 152 and
		// 158.
		assertTrue("from " + left + " to " + right, Math.abs(left + right - 175) <= 3); // centred

		CGame.canvas.keyPressed('5');
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				// The emulator's MIDlet keeps its destroyed state in a private field, read here by
				// reflection.
				Field destroyed = MIDlet.class.getDeclaredField("destroyed");
				destroyed.setAccessible(true);
				return destroyed.getBoolean(CGame.instance);
			}
		}, 3000);
		assertFalse(CGame.running);
		assertFalse(CGame.soundOn);
		assertEquals(null, players[0]);
		assertEquals(null, players[1]);
	}
}
