import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest {
	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
	}

	@Before
	public void clear() {
		Clock.inputBlockUntil = 0;
		Clock.clearKeys(false);
	}

	@Test
	public void mappedCodesSetTheirSlotsAndSlot30() {
		CGame.canvas.keyPressed(-3); // LEFT, ident code 1
		CGame.canvas.keyPressed(-5); // FIRE, ident code 5
		assertEquals(1, Clock.keyState[0]);
		assertEquals(1, Clock.keyState[4]);
		assertEquals(1, Clock.keyState[30]);
		assertEquals(0, Clock.keyState[1]);

		// '0' is ident code 10 of key 9 and the first code of key 10
		Clock.clearKeys(false);
		CGame.canvas.keyPressed('0');
		assertEquals(1, Clock.keyState[9]);
		assertEquals(1, Clock.keyState[10]);
		CGame.canvas.keyReleased('0');
		assertEquals(1, Clock.keyState[10]); // a release leaves keyState set

		Clock.clearKeys(false);
		CGame.canvas.keyPressed(999); // bound to no key
		assertEquals(0, Clock.keyState[30]);
	}

	@Test
	public void inputBeforeInputBlockUntilIsDropped() {
		Clock.inputBlockUntil = System.currentTimeMillis() + 10000;
		CGame.canvas.keyPressed(-3);
		assertEquals(0, Clock.keyState[0]);
		assertEquals(0, Clock.keyState[30]);
	}

	@Test
	public void loadKeyMapFindsOnlyTheFlagsOfKMap() {
		assertFalse(Clock.loadKeyMap(7));
		assertTrue(Clock.loadKeyMap(0));
		CGame.canvas.keyPressed('4'); // second code of key 0
		assertEquals(1, Clock.keyState[0]);
	}
}
