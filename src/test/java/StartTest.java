/*
 * Boots the game once, then checks the static state that start leaves behind: a 176x220 canvas, a
 * loaded map with one layer, a matching scene, an engine and a frame rate near eight per second. A
 * second test calls Clock's private readIdent by reflection to check the fallback pass, then
 * re-runs the first pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
	}

	@Test
	public void startLoadsTheMainBankBehindTheLoadingScreenAndPaintsAtEightFps() throws Exception {
		assertEquals(176, CGame.canvas.getWidth());
		assertEquals(220, CGame.canvas.getHeight());
		assertTrue(ScriptVm.map.loaded);
		assertEquals(1, Globals.layers.length);
		assertNotNull(Globals.layers[0]);
		assertEquals(176, Clock.currentScene.width);
		assertEquals(220, Clock.currentScene.height);
		assertNotNull(CGame.engine);
		// The sleep lets Clock.fps be measured after boot; 6 to 9 allows some timing slack around
		// eight.
		Thread.sleep(2100);
		assertTrue("fps " + Clock.fps, Clock.fps >= 6 && Clock.fps <= 9);
	}

	@Test
	public void identTakesTheRecordOfThisScreenOrFallsBackToTheFirst() throws Exception {
		assertEquals(0x03, SoundPlayer.getFlags());

		// the second pass, run when no record matches, takes the first record with the device's keys
		Method readIdent = Clock.class.getDeclaredMethod("readIdent", boolean.class);
		readIdent.setAccessible(true);
		try {
			assertEquals(Boolean.FALSE, readIdent.invoke(CGame.canvas, Boolean.TRUE));
			assertEquals(0x01, SoundPlayer.getFlags());
		} finally {
			// This re-runs the first pass, which must still match, so the second pass's flags
			// don't leak into other tests.
			assertEquals(Boolean.TRUE, readIdent.invoke(CGame.canvas, Boolean.FALSE));
		}
	}
}
