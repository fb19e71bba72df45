/*
 * Calls the drawing classes directly, mostly on small buffers filled with BG, so any pixel that a
 * draw leaves alone still reads BG, and compares whole rows through row(). It covers run-length
 * sprites from /t24.rls with flips and clipping, BMP sheets cut into Globals.tileWidth by
 * Globals.tileHeight tiles with a keyed colour, and ImageData loaded from BMP, PNG and lcdui
 * images. The last test runs PixelBuffer's clip clamping, fills, outlines, blits and export to a
 * Graphics.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite sheets, images and the pixel buffer, as game code calls them. */
public class EngineTest {
	/**
	 * BG is none of the test colours, so an untouched pixel can be told apart from any drawn one.
	 */
	private static final int BG = 0x123456;
	private static final int R = 0xff0000, G = 0x00ff00, B = 0x0000ff, W = 0xffffff;

	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
	}

	/**
	 * The components 0x12, 0x34, 0x56 give exactly BG.
	 */
	private static PixelBuffer buffer(int width, int height) {
		PixelBuffer buffer = new PixelBuffer(width, height);
		buffer.setColor(0x12, 0x34, 0x56);
		buffer.fillRect(0, 0, width, height);
		return buffer;
	}

	/**
	 * Copies one width of pixels starting at y * width.
	 */
	private static int[] row(PixelBuffer buffer, int y) {
		int[] row = new int[buffer.width];
		System.arraycopy(buffer.pixels, y * buffer.width, row, 0, row.length);
		return row;
	}

	@Test
	public void drawRleRunsSkipCopyTransparentCopyAndFillFlippedAndClipped() {
		// /t24.rls, 24-bit row offsets: row 0 skip 1, copy red green, copy 0 (transparent) blue,
		// fill white; row 1 fill green
		SpriteSheet sheet = SpriteSheet.load("/t24.rls");
		PixelBuffer buffer = buffer(8, 2);
		// The arguments are x 1, y 0, frame 0 and no flip: skip 1 leaves x 1, red and green go to
		// 2 and 3, the transparent 0 leaves x 4 as BG, blue goes to 5 and the one-pixel white fill
		// to 6.
		sheet.drawRle(buffer, 1, 0, 0, 0, false);
		assertArrayEquals(new int[] { BG, BG, R, G, BG, B, W, BG }, row(buffer, 0));
		assertArrayEquals(new int[] { BG, G, G, G, G, G, G, BG }, row(buffer, 1));

		buffer = buffer(8, 2);
		// Anchored at x 7, y 2, the sprite is drawn right to left from x 6 and bottom up, so row 1
		// becomes W, B, BG, G, R from x 1 and the skipped pixel lands at x 6.
		sheet.drawRle(buffer, 7, 2, 0, 3, false); // both flips, anchored at the far corner
		assertArrayEquals(new int[] { BG, G, G, G, G, G, G, BG }, row(buffer, 0));
		assertArrayEquals(new int[] { BG, W, B, BG, G, R, BG, BG }, row(buffer, 1));

		buffer = buffer(8, 2);
		// The clip covers x 3 to 5 from y 1, so only three greens of row 1 show and row 0 is
		// untouched.
		buffer.setClip(3, 1, 3, 5);
		sheet.drawRle(buffer, 1, 0, 0, 0, false);
		assertArrayEquals(new int[] { BG, BG, BG, G, G, G, BG, BG }, row(buffer, 1));
		assertArrayEquals(new int[] { BG, BG, BG, BG, BG, BG, BG, BG }, row(buffer, 0));
		// On row 0, x 3 keeps green, x 4 stays BG because its copied pixel is transparent, x 5
		// gets blue, and red at 2 and white at 6 are cut off.
		buffer.setClip(3, 0, 3, 1);
		sheet.drawRle(buffer, 1, 0, 0, 0, false);
		assertArrayEquals(new int[] { BG, BG, BG, G, BG, B, BG, BG }, row(buffer, 0));

		// Asking for a frame the sheet lacks has to return without throwing.
		sheet.drawRle(buffer, 1, 0, 1, 0, false); // no such frame
		// A resource in neither format still gives a sheet, with null pixels; a missing one gives
		// null.
		assertNull(SpriteSheet.load("/t.bin").pixels); // neither format
		assertNull(SpriteSheet.load("/none"));
	}

	@Test
	public void bmpSheetsAreCutIntoTilesFlippedClippedAndKeyed() {
		// /t.bmp, 6x2 (rows padded to 8): red green green | blue magenta blue over
		// green green green | blue blue blue
		SpriteSheet sheet = SpriteSheet.load("/t.bmp");
		assertEquals(6, sheet.width);
		assertEquals(2, sheet.height);
		// The tile size comes from Globals, so the 6x2 sheet with 3x2 tiles gives 2 frames; these
		// statics are not reset afterwards.
		Globals.tileWidth = 3;
		Globals.tileHeight = 2;
		assertEquals(2, sheet.getFrameCount());

		PixelBuffer scene = Clock.currentScene;
		// This is the live scene, so it is first filled with BG.
		for (int i = 0; i < scene.pixels.length; i++)
			scene.pixels[i] = BG;
		// The arguments are x, y, frame and flip; frame 1 at x 4 shows magenta as BG because of
		// the keying, and flip 1 at x 8 reverses rows while flip 2 at x 12 swaps them.
		sheet.drawFrame(scene, 0, 0, 0, 0, true);
		sheet.drawFrame(scene, 4, 0, 1, 0, true);
		sheet.drawFrame(scene, 8, 0, 0, 1, true);
		sheet.drawFrame(scene, 12, 0, 0, 2, true);
		// At x -2 only the third column fits: green at x 0 and BG at x 1.
		sheet.drawFrame(scene, -2, 2, 0, 0, true);
		// At x 174 two columns fit, red and green; row 5 at x 0 shows that nothing wrapped.
		sheet.drawFrame(scene, 174, 4, 0, 0, true);
		int[] top = row(scene, 0), bottom = row(scene, 1);
		assertArrayEquals(new int[] { R, G, G, BG, B, BG, B, BG, G, G, R, BG, G, G, G, BG },
				java.util.Arrays.copyOf(top, 16));
		assertArrayEquals(new int[] { G, G, G, BG, B, B, B, BG, G, G, G, BG, R, G, G, BG },
				java.util.Arrays.copyOf(bottom, 16));
		assertEquals(G, row(scene, 2)[0]);
		assertEquals(BG, row(scene, 2)[1]);
		assertEquals(R, row(scene, 4)[174]);
		assertEquals(G, row(scene, 4)[175]);
		assertEquals(BG, row(scene, 5)[0]); // nothing wraps to the next row

		// flipped and clipped: the part of the flipped frame that lies in the view
		sheet.drawFrame(scene, -1, 6, 0, 1, true);
		sheet.drawFrame(scene, 174, 6, 0, 1, true);
		sheet.drawFrame(scene, 0, Globals.viewHeight - 1, 0, 2, true);
		assertArrayEquals(new int[] { G, R, BG }, java.util.Arrays.copyOf(row(scene, 6), 3));
		assertEquals(G, row(scene, 6)[174]);
		assertEquals(G, row(scene, 6)[175]);
		// Row 8 at x 0 would take the column cut off at 174 on row 7 if it wrapped.
		assertEquals(BG, row(scene, 8)[0]);
		// Flip 2 at the last row shows only the flipped top row, which is the green bottom row.
		assertArrayEquals(new int[] { G, G, G, BG }, java.util.Arrays.copyOf(row(scene, Globals.viewHeight - 1), 4));
	}

	@Test
	public void imagesLoadFromBmpAndPng() {
		// The BMP's pixels carry no alpha byte, and the load also fills an indices array.
		ImageData bmp = ImageData.load("/t.bmp");
		assertEquals(6, bmp.width);
		assertEquals(0xff00ff, bmp.pixels[0]);
		assertEquals(3, bmp.indices[3]);
		assertTrue(bmp.hasTransparency);

		ImageData png = ImageData.load("/t.png");
		assertEquals(2, png.width);
		// PNG pixels keep alpha: the first is opaque red, the second has alpha 0, yet
		// hasTransparency stays false.
		assertEquals(0xffff0000, png.pixels[0]);
		assertEquals(0, png.pixels[1] >>> 24);
		assertFalse(png.hasTransparency);

		// A new mutable lcdui image reads opaque white; index 5 is the last pixel of 3x2.
		assertEquals(0xffffffff, ImageData.fromImage(Image.createImage(3, 2)).pixels[5]);
		assertNull(ImageData.fromImage(null));
		assertNull(ImageData.load("/none"));
	}

	@Test
	public void pixelBufferClipsFillsDrawsBlitsAndHandsOnItsPixels() {
		PixelBuffer buffer = buffer(6, 4);
		// The clip is clamped to the buffer: 0 to 6 across and 0 to 4 down.
		buffer.setClip(-2, -1, 100, 100);
		assertEquals(0, buffer.clipX);
		assertEquals(6, buffer.clipRight);
		assertEquals(4, buffer.clipBottom);
		// A negative width leaves an empty clip, right equal to left.
		buffer.setClip(4, 1, -8, 2);
		assertEquals(buffer.clipX, buffer.clipRight);

		buffer.setClip(1, 1, 3, 2);
		buffer.setColor(255, 0, 0);
		// The oversized fill is cut to x 1 to 3 on rows 1 and 2; row 3 stays BG.
		buffer.fillRect(-5, -5, 20, 20);
		assertArrayEquals(new int[] { BG, R, R, R, BG, BG }, row(buffer, 1));
		assertArrayEquals(new int[] { BG, BG, BG, BG, BG, BG }, row(buffer, 3));

		buffer.setClip(0, 0, 6, 4);
		buffer.setColor(0, 0, 255);
		// The outline reaches x 5 and y 3, the last column and row, and leaves the inside as it
		// was.
		buffer.drawRect(0, 0, 6, 4);
		assertArrayEquals(new int[] { B, B, B, B, B, B }, row(buffer, 0));
		assertArrayEquals(new int[] { B, R, R, R, BG, B }, row(buffer, 2));

		PixelBuffer source = new PixelBuffer(3, 3);
		for (int i = 0; i < 9; i++)
			source.pixels[i] = i + 1;
		PixelBuffer target = new PixelBuffer(4, 3);
		// At -1, -1 the source's first row and column fall off, so 5, 6 and 8, 9 land at the top
		// left.
		target.blit(source, -1, -1);
		assertArrayEquals(new int[] { 5, 6, 0, 0 }, row(target, 0));
		assertArrayEquals(new int[] { 8, 9, 0, 0 }, row(target, 1));
		target.setClip(0, 0, 4, 2);
		// With the clip at rows 0 and 1, only source pixel 1 lands, at 3, 1, and row 2 stays 0.
		target.blit(source, 3, 1);
		assertArrayEquals(new int[] { 8, 9, 0, 1 }, row(target, 1));
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, row(target, 2));

		Image image = Image.createImage(6, 4);
		buffer.drawImage(image.getGraphics(), 0, 0, 0, 0, 6, 4);
		int[] argb = new int[6];
		// Row 2 is read back with alpha 0xff added: red at x 1, BG at x 4.
		image.getRGB(argb, 0, 6, 0, 2, 6, 1);
		assertEquals(0xff000000 | R, argb[1]);
		assertEquals(0xff000000 | BG, argb[4]);
	}
}
