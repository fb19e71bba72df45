/*
 * Checks the frame bank against a game booted once per JVM. A bank built with a nonzero
 * Globals.tileSetMask replaces Globals.layers and draws a grey placeholder for frame 448. A load
 * nested inside one that holds Globals.adsBusy puts its progress in Globals.flipFlag and paints
 * the bar and the scroller. The running loop reloads tile sets whenever Clock.needsReload is
 * raised.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class BankTest {
	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
	}

	@After
	public void restore() {
		// The loop thread keeps reading these statics between tests, so a mask, busy flag or
		// scroller source left set would carry into the next test's pixels.
		Globals.tileSetMask = 0;
		Globals.adsBusy = false;
		Level.cachedMap = null;
	}

	/** Whether frame 448 of the main bank draws its placeholder tile of set 1. */
	private static boolean drawsPlaceholder(Flags bank) {
		// Only pixel 0 is read, and grey there means the placeholder tile was drawn.
		PixelBuffer buffer = new PixelBuffer(16, 16);
		bank.draw(buffer, 448, 0, 0, false);
		return buffer.pixels[0] == 0x808080;
	}

	@Test
	public void aBankBuildsItsFontsAndLoadsTheTileSetsTheMaskWants() {
		TextLayout[] fonts = Globals.layers;
		// Built with true and with the mask still 0 from boot, the bank keeps the same font array
		// and shows no placeholder.
		Flags kept = new Flags("/m", true);
		assertTrue(kept.loaded);
		assertSame(fonts, Globals.layers);
		assertFalse(drawsPlaceholder(kept));

		Globals.tileSetMask = 1;
		// With mask 1, a bank built with false makes one new layout and loads set 1; adsBusy is
		// down afterwards because no outer load held it.
		Flags bank = new Flags("/m", false);
		assertNotSame(fonts, Globals.layers);
		assertEquals(1, Globals.layers.length);
		assertTrue(drawsPlaceholder(bank));
		assertFalse(Globals.adsBusy);

		// A missing resource leaves loaded false and does not touch the fonts made just before.
		assertFalse(new Flags("/none", false).loaded);
		assertEquals(1, Globals.layers.length);
	}

	@Test
	public void theLoadingScreenShowsTheBarAndTheScrollerWhileALoadRuns() throws Exception {
		Level.cachedMap = ScriptVm.map;
		Level.scrollFrame = 33; // the glyph box
		Level.scrollFrames = 1;
		Level.scrollStride = 1;
		Level.scrollX = 50;
		Level.scrollY = 40;
		Globals.tileSetMask = 1;
		Globals.adsBusy = true; // an outer load holds the loading screen
		// With set 1 this gives 20 + 1 * 20 / 2 = 30, so flipFlag reads 30.
		new Flags("/m", true); // a nested load reports 20 + 1 * 20 / 2 for set 1
		assertEquals(30, Globals.flipFlag);
		Game.frames();

		int[] scene = Clock.currentScene.pixels;
		int width = Clock.currentScene.width;
		// bar 156 wide at y 200: 154 * 30 / 100 = 46 pixels of it from x 11 to 55 are filled
		assertEquals(0xff0000, scene[202 * width + 11]);
		assertEquals(0xff0000, scene[202 * width + 55]);
		assertEquals(0xffffff, scene[202 * width + 56]);
		assertEquals(0xffffff, scene[202 * width + 163]);
		// Two pixels in from the scroller origin 50, 40, frame 33 shows white.
		assertEquals(0xffffff, scene[42 * width + 52]);

		// the tick thread repaints the loading screen until the load ends
		assertTrue(ticking());
		// Dropping adsBusy lets the tick thread end; waitFor fails after 2000 ms if it keeps
		// running.
		Globals.adsBusy = false;
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return !ticking();
			}
		}, 2000);
	}

	private static boolean ticking() {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof TickThread && thread.isAlive())
				return true;
		return false;
	}

	@Test
	public void theLoopReloadsAndDropsTileSetsWhenAsked() throws Exception {
		assertFalse(drawsPlaceholder(ScriptVm.map));
		Globals.tileSetMask = 1;
		// Globals.updateTiles clears needsReload and reloads ScriptVm.map's tile sets with the
		// current mask.
		Clock.needsReload = true;
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return drawsPlaceholder(ScriptVm.map);
			}
		}, 2000);
		Globals.tileSetMask = 0;
		Clock.needsReload = true;
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				// Both conditions are needed: a cleared flag alone could still show set 1 if the
				// reload had not yet redrawn.
				return !Clock.needsReload && !drawsPlaceholder(ScriptVm.map);
			}
		}, 2000);
	}
}
