/*
 * Draws frames of the /t bank and text of the first font into the live scene buffer, then reads
 * single pixels back through at(). The checks cover placement, frame offsets, the three flips,
 * clipping at the right and bottom view edges without wrapping, glyph advances and the end of text
 * at a zero byte. The last two tests hand work to the running loop: a Level.spriteHit capture of a
 * rectangle, and the per-frame reset of the scene while Globals.scrollEnabled holds.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawTest {
	/**
	 * A pixel that reads 0 is one that no draw reached.
	 */
	private static final int RED = 0xff0000;
	private static final int GREEN = 0x00ff00;
	private static final int WHITE = 0xffffff;

	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
	}

	/**
	 * The scene is row-major, so x, y sits at index y * width + x.
	 */
	private static int at(int x, int y) {
		return Clock.currentScene.pixels[y * Clock.currentScene.width + x];
	}

	@Test
	public void framesArePlacedClippedAndFlipped() {
		// /t.bin: a 3x2 tile, red at its top left, green elsewhere; frame 1 is offset by +2, +1,
		// frames 2, 3, 4 flip it horizontally, vertically and both
		Flags bank = new Flags("/t", true);
		PixelBuffer scene = Clock.currentScene;
		// The 3x2 tile at 10, 10 covers x 10 to 12 and y 10 to 11, so x 13 stays 0.
		bank.draw(scene, 0, 10, 10, false);
		assertEquals(RED, at(10, 10));
		assertEquals(GREEN, at(12, 11));
		assertEquals(0, at(13, 10));
		// The +2, +1 offset moves red from 20, 10 to 22, 11.
		bank.draw(scene, 1, 20, 10, false);
		assertEquals(0, at(20, 10));
		assertEquals(RED, at(22, 11));
		// A horizontal flip moves red from the left column to x 30 + 2.
		bank.draw(scene, 2, 30, 10, false);
		assertEquals(GREEN, at(30, 10));
		assertEquals(RED, at(32, 10));
		bank.draw(scene, 3, 40, 10, false);
		assertEquals(GREEN, at(40, 10));
		assertEquals(RED, at(40, 11));
		// Both flips put red in the bottom right corner, at 50 + 2, 10 + 1.
		bank.draw(scene, 4, 50, 10, false);
		assertEquals(RED, at(52, 11));

		// clipped at the view's edges, nothing wraps to the next row
		bank.draw(scene, 0, -1, 20, false);
		// At x -1 the red column falls off; a pixel at the end of row 19 would mean the cut column
		// wrapped back.
		assertEquals(GREEN, at(0, 20));
		assertEquals(0, at(175, 19));
		// At x 174 only two of the three columns fit; the third would land at x 0 of row 31 if it
		// wrapped.
		bank.draw(scene, 0, 174, 30, false);
		assertEquals(RED, at(174, 30));
		assertEquals(GREEN, at(175, 30));
		assertEquals(0, at(0, 31));
		// At y 219 only the top row fits, and after both flips that row is the unflipped bottom
		// row, all green.
		bank.draw(scene, 4, 60, 219, false);
		assertEquals(GREEN, at(60, 219));
	}

	@Test
	public void textDrawsAGlyphBoxPerCharacterAndReturnsTheNextX() {
		TextLayout font = Globals.layers[0];
		// The next x is 10 + 6 (A) + 6 (B) + 3 (space) + 6 (C) = 31, matching the 21 entries of
		// row below.
		assertEquals(31, font.drawText(Clock.currentScene, "AB C".getBytes(), 0, 4, 10, 100, false));
		int[] row = { 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0 };
		for (int i = 0; i < row.length; i++)
			assertEquals("x " + (10 + i), row[i] * WHITE, at(10 + i, 103));
		// Four rows down from 103, at y 107, the glyph box has already ended.
		assertEquals(0, at(10, 107));

		assertEquals(6, font.advanceOf('A'));
		assertEquals(3, font.advanceOf(' '));
		assertEquals(8, font.spaceWidth());
		// The shift adds one to each advance, 6 to 7; the finally block puts it back so later text
		// keeps its width.
		Globals.textColorShift = 1;
		try {
			assertEquals(7, font.advanceOf('A'));
		} finally {
			Globals.textColorShift = 0;
		}
		// a zero byte ends the text
		assertEquals(16, font.drawText(Clock.currentScene, new byte[] { 'A', 0, 'B' }, 0, 3, 10, 120, false));
		assertEquals(0, at(16, 121));
	}

	@Test
	public void spriteHitCapturesTheNextFrameRectangle() throws Exception {
		PixelBuffer scene = Clock.currentScene;
		// A full clip keeps an earlier clip from cutting the fill.
		scene.setClip(0, 0, scene.width, scene.height);
		scene.setColor(0, 0, 255);
		// The fill is 4 wide, the capture rectangle 5, so column 4 of the capture lies outside the
		// blue.
		scene.fillRect(60, 150, 4, 3);
		Level.sprites = new ImageData[3];
		Level.lastSprite = 2;
		Level.lastX = 60;
		Level.lastY = 150;
		Level.lastW = 5;
		Level.lastH = 3;
		Level.spriteHit = true;
		// The loop takes the capture on a later frame and lowers spriteHit, which is checked
		// below.
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return Level.sprites[2] != null;
			}
		}, 2000);
		ImageData sprite = Level.sprites[2];
		assertEquals(false, Level.spriteHit);
		assertEquals(5, sprite.width);
		assertEquals(3, sprite.height);
		// Captured pixels come back as opaque ARGB; index 2 * 5 + 3 is row 2, column 3, the last
		// blue pixel, and index 4 is the uncovered column.
		assertEquals(0xff0000ff, sprite.pixels[0]);
		assertEquals(0xff0000ff, sprite.pixels[2 * 5 + 3]);
		assertEquals(0xff000000, sprite.pixels[4]);
	}

	@Test
	public void withScrollEnabledEachFrameReadiesTheScene() throws Exception {
		final PixelBuffer scene = Clock.currentScene;
		// A 1x1 clip and a white pixel 0 that the loop has to undo: Globals.drawLayers resets the
		// clip and zeroes every pixel.
		scene.setClip(5, 5, 1, 1);
		scene.pixels[0] = WHITE;
		Globals.scrollEnabled = true;
		try {
			Game.waitFor(new Game.Condition() {
				public boolean holds() {
					return scene.pixels[0] == 0 && scene.clipX == 0 && scene.clipBottom == scene.height;
				}
			}, 2000);
		} finally {
			// Turned off in finally, otherwise the loop would go on wiping pixels that later tests
			// draw.
			Globals.scrollEnabled = false;
		}
	}
}
