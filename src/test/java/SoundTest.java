/*
 * Drives SoundPlayer and reads its private statics current, players, trackMap and volume by
 * reflection. playTrack maps a track through trackMap to a player, and the flags change whether a
 * start is immediate, whether a playing sound is kept, and whether players are made only on
 * demand. A resource that fails to load leaves an empty slot, and setVolume clamps to 0 to 100.
 * After each test, everything is stopped and flags 0x03 and trackMap 0, 1 are restored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Sequence;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
	/**
	 * The value of Player.STARTED.
	 */
	private static final int STARTED = 400;

	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
	}

	@After
	public void restore() throws Exception {
		CGame.engine.stopAll();
		SoundPlayer.setFlags(0x03);
		// The field is static, so set takes null as the object.
		field("trackMap").set(null, new byte[] { 0, 1 });
	}

	private static Field field(String name) throws Exception {
		Field field = SoundPlayer.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Player current() throws Exception {
		return (Player) field("current").get(null);
	}

	/** The pitch of the note that a MIDI player of the emulator plays. */
	private static int pitch(Player player) throws Exception {
		// Reads the emulator MIDI player's private sequence; data1 of the first message of track 0
		// is the note number.
		Field sequence = player.getClass().getDeclaredField("sequence");
		sequence.setAccessible(true);
		return ((ShortMessage) ((Sequence) sequence.get(player)).getTracks()[0].get(0).getMessage()).getData1();
	}

	@Test
	public void playTrackPlaysTheFileOfTheTrackMap() throws Exception {
		Player[] players = Game.players();
		CGame.engine.playTrack(0);
		assertSame(players[0], current());
		assertEquals(STARTED, players[0].getState());
		CGame.engine.playTrack(1);
		assertSame(players[1], current());
		assertEquals(STARTED, players[1].getState());
		// Pitch 67 marks file 1.
		assertEquals(67, pitch(players[1]));

		// Track 2 lies past the two-entry map, so nothing changes.
		CGame.engine.playTrack(2); // past the map
		assertSame(players[1], current());
		// -1 stops only the current player; players[0] keeps playing until stopAll.
		CGame.engine.playTrack(-1); // stops the current sound
		assertNotEquals(STARTED, players[1].getState());
		assertEquals(STARTED, players[0].getState());
		CGame.engine.stopAll();
		assertNotEquals(STARTED, players[0].getState());
	}

	@Test
	public void soundFlagsStartOnACallbackKeepAPlayingSoundAndMakePlayersOnDemand() throws Exception {
		final Player[] players = Game.players();
		// With flag 4 the start may come later, so the state is polled.
		SoundPlayer.setFlags(0x03 | 4);
		CGame.engine.playTrack(1);
		Game.waitFor(new Game.Condition() {
			public boolean holds() throws Exception {
				return current() == players[1] && players[1].getState() == STARTED;
			}
		}, 2000);

		// With flag 8, asking for track 0 leaves the playing track 1 as current.
		SoundPlayer.setFlags(0x03 | 8);
		CGame.engine.playTrack(0);
		assertSame(players[1], current());

		// on demand, the player opens the file that the track maps to
		CGame.engine.stopAll();
		field("current").set(null, null); // a new engine takes over; the game's players stay open
		// With 0x80 the constructor makes no players, leaving the array null.
		SoundPlayer.setFlags(0x80);
		SoundPlayer engine = new SoundPlayer();
		assertNull(field("players").get(engine));
		// Mapping track 0 to file 1 makes the pitch 67.
		field("trackMap").set(null, new byte[] { 1, 0 });
		engine.playTrack(0);
		assertEquals(STARTED, current().getState());
		assertEquals(67, pitch(current()));
		Player first = current();
		engine.playTrack(0); // the same track again takes the place of the one playing
		// Playing the same track again closes the first player.
		assertEquals(Player.CLOSED, first.getState());
		assertEquals(STARTED, current().getState());
		// This player belongs to no players array, so it is closed here.
		current().close();
	}

	@Test
	public void aSoundThatFailsToLoadLeavesTheOthersPlaying() throws Exception {
		// Resource /0 is renamed aside so the constructor cannot load it; the finally block puts
		// it back before any assert runs.
		File file = new File(SoundPlayer.class.getResource("/0").toURI());
		File aside = new File(file.getPath() + ".aside");
		assertTrue(file.renameTo(aside));
		SoundPlayer engine;
		try {
			SoundPlayer.setFlags(0);
			engine = new SoundPlayer();
		} finally {
			aside.renameTo(file);
		}
		Player[] players = (Player[]) field("players").get(engine);
		// Slot 0 is empty, but track 1 still starts from slot 1.
		assertNull(players[0]);
		field("current").set(null, null);
		engine.playTrack(1);
		assertEquals(STARTED, players[1].getState());
		players[1].close();
	}

	@Test
	public void setVolumeKeepsZeroToHundred() throws Exception {
		// 150 is clamped to 100, -5 to 0, and 40 is kept.
		SoundPlayer.setVolume(150);
		assertEquals(100, field("volume").get(null));
		SoundPlayer.setVolume(-5);
		assertEquals(0, field("volume").get(null));
		SoundPlayer.setVolume(40);
		assertEquals(40, field("volume").get(null));
	}
}
