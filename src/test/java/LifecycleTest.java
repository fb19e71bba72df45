/*
 * Checks how the canvas and the MIDlet handle losing and regaining the screen. Hiding or pausing
 * mutes sound and marks key slots 30 and 31, showing restores sound, the loop resumes a paused
 * game, and a lost audio device stops the player while sound stays on. Visibility events are
 * ignored while Globals.adsLoading holds and in short windows after FIRE. The last test reads the
 * first record of the "save" store through Globals.loadRecord.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the FIRE key's ignore window comes last
public class LifecycleTest {
	private static Player[] players;

	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
		players = Game.players();
	}

	@Before
	public void sound() {
		CGame.soundOn = true;
		Clock.clearKeys(false);
		CGame.engine.playTrack(0);
		// 400 is Player.STARTED, so each test begins with track 0 playing.
		assertEquals(400, players[0].getState());
	}

	@Test
	public void hideAndPauseMuteAndMarkSlotsShowRestores() throws Exception {
		CGame.canvas.hideNotify();
		assertFalse(CGame.soundOn);
		assertNotEquals(400, players[0].getState());
		// Hiding sets both slots; showing clears 30 but leaves 31 set.
		assertEquals(1, Clock.keyState[30]);
		assertEquals(1, Clock.keyState[31]);
		// Because the setting is kept from the first hide, showNotify brings sound back on instead
		// of keeping the muted value.
		CGame.canvas.hideNotify(); // the sound setting is saved once
		CGame.canvas.showNotify();
		assertTrue(CGame.soundOn);
		assertEquals(0, Clock.keyState[30]);
		assertEquals(1, Clock.keyState[31]);

		// the loop resumes a paused game once the canvas is shown
		CGame.instance.pauseApp();
		assertFalse(CGame.soundOn);
		// The loop is given up to 3 s to resume.
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return CGame.soundOn;
			}
		}, 3000);

		// a lost audio device pauses and resumes
		CGame.engine.playTrack(0);
		// DEVICE_UNAVAILABLE stops the player, yet soundOn stays true.
		CGame.canvas.playerUpdate(players[0], PlayerListener.DEVICE_UNAVAILABLE, null);
		assertNotEquals(400, players[0].getState());
		assertTrue(CGame.soundOn);
	}

	@Test
	public void visibilityIsIgnoredWhileLoadingAndJustAfterFire() throws Exception {
		// While loading, hide leaves sound on and show leaves the paused sound off; the finally
		// block lowers the flag again.
		Globals.adsLoading = true;
		try {
			CGame.canvas.hideNotify();
			assertTrue(CGame.soundOn);
			CGame.instance.pauseApp();
			CGame.canvas.showNotify();
			assertFalse(CGame.soundOn);
		} finally {
			Globals.adsLoading = false;
		}
		CGame.canvas.showNotify();
		assertTrue(CGame.soundOn);

		// FIRE opens two windows: hides within 1000 ms and shows within 50 ms are ignored, so
		// after 60 ms a show takes effect again.
		CGame.canvas.keyPressed(-5); // FIRE
		CGame.canvas.hideNotify(); // within 1000 ms
		assertTrue(CGame.soundOn);
		CGame.instance.pauseApp();
		CGame.canvas.showNotify(); // within 50 ms
		assertFalse(CGame.soundOn);
		Thread.sleep(60);
		CGame.canvas.showNotify();
		assertTrue(CGame.soundOn);
	}

	@Test
	public void loadRecordReadsTheFirstRecordOfSave() throws Exception {
		// at the start there was no store
		assertEquals(-1, Globals.errorPri);
		assertEquals(60, Globals.errorBuf.length);

		// An empty store has no records, so errorPri stays -1.
		RecordStore store = RecordStore.openRecordStore("save", true);
		store.closeRecordStore();
		Globals.loadRecord();
		assertEquals(-1, Globals.errorPri);

		store = RecordStore.openRecordStore("save", false);
		store.addRecord(new byte[] { 1, 2, 3 }, 0, 3);
		store.addRecord(new byte[] { 9, 8 }, 0, 2);
		// Record 1 is deleted, so loadRecord skips it and takes record 2: errorPri 2 and bytes 9,
		// 8.
		store.deleteRecord(1);
		store.closeRecordStore();
		Globals.loadRecord();
		assertEquals(2, Globals.errorPri);
		assertEquals(9, Globals.errorBuf[0]);
		assertEquals(8, Globals.errorBuf[1]);
	}
}
