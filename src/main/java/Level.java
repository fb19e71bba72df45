/*
 * The level state: the scene buffer and the main bank made at the start, the loading screen's
 * progress and scroller, and the capture of a drawn frame into a sprite that game code asks for.
 */
public final class Level {
	// Scroller of the loading screen: frames drawn from cachedMap at scrollX, scrollY
	public static Flags cachedMap;
	public static int scrollFrame;
	public static int scrollFrames;
	public static int scrollStride;
	public static int scrollX;
	public static int scrollY;
	public static boolean scrollActive;

	// With spriteHit raised the next frame's rectangle lastX, lastY, lastW, lastH becomes
	// sprites[lastSprite]
	public static ImageData[] sprites;
	public static boolean spriteHit;
	public static int lastSprite;
	public static int lastX;
	public static int lastY;
	public static int lastW;
	public static int lastH;

	private static TickThread ticker;

	public static void init() {
		Clock.currentScene = new PixelBuffer(Globals.viewWidth, Globals.viewHeight);
		ScriptVm.map = new Flags("/m", false);
	}

	/**
	 * Shows the progress bar at percent with the scroller; a TickThread repaints the loading screen
	 * while Globals.adsBusy holds.
	 */
	public static void showProgress(int percent) {
		Globals.flipFlag = percent;
		Globals.flagH2 = true;
		Globals.overlayShown = true;
		if (ticker == null || !ticker.isAlive()) {
			ticker = new TickThread();
			ticker.start();
		}
	}
}
