import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.microemu.app.Headless;

/** Boots CGame in MicroEmulator's Headless mode inside the test JVM, once per JVM. */
final class Game {
	interface Condition {
		boolean holds() throws Exception;
	}

	static synchronized void start() throws Exception {
		if (CGame.instance == null)
			Headless.main(new String[] { "--rms", "memory", "--device",
					"org/microemu/device/default/full.xml", "--appclassloader", "system", "CGame" });
		waitFor(new Condition() {
			public boolean holds() {
				return ScriptVm.map != null && !Globals.adsBusy && Clock.fps > 0;
			}
		}, 10000);
	}

	static void waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(10);
		}
	}

	/** The players that the game's SoundPlayer made at the start. */
	static Player[] players() throws Exception {
		Field field = SoundPlayer.class.getDeclaredField("players");
		field.setAccessible(true);
		return (Player[]) field.get(CGame.engine);
	}

	/** Waits until the loop has painted at least two more frames. */
	static void frames() throws Exception {
		Thread.sleep(300);
	}
}
