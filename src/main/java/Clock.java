/*
 * Runs the game on a GameCanvas whose thread, started by startThread, does one-time setup and then
 * paints frames at a fixed pace until CGame.running turns false. Key events are mapped through a
 * device-specific key map into static per-key arrays that game code polls. pause and resume,
 * driven by visibility changes, the loop and player events, mute sound and post marker presses on
 * reserved key slots, while paint shows the scene, a loading screen or an exit message.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Clock extends GameCanvas implements Runnable, PlayerListener {

	public Clock() {
		super(false);

		screenGraphics = getGraphics();
		setFullScreenMode(true);

		// Slots 0 to 29 of the state arrays follow the logical keys in keyMap order, slot 30 is
		// set for any key and slot 31 is used by pause and resume.
		keyMap = new short[30 * 3]; // 30 keys, 3 keycode bindings per key
		keyDown = new byte[33];
		keyState = new byte[33];
		prevKeyState = new byte[33];

		gameThread = new Thread(this);
	}

	/**
	 * Scans /id.ent for a record matching the screen size whose first four key codes map to the
	 * arrow actions; each record's ten codes are read into keyCodes as it goes, so a match leaves
	 * them in place. With forceDefault the first record is taken even without a match, its first
	 * five codes replaced by the device's own, and its sound flag byte goes to SoundPlayer.
	 */
	private boolean readIdent(boolean forceDefault) {
		int width = getWidth();
		int height = getHeight();
		boolean found = false;

		try {
			InputStream in = Globals.openResource("/id.ent");
			int count = in.read();

			for (int j = 0; j < count; ++j) {
				Globals.readInt(in);
				int identWidth = Globals.readInt(in);
				int identHeight = Globals.readInt(in);

				for (int i = 0; i < 10; ++i)
					keyCodes[i] = Globals.readInt(in);

				try {
					if (identWidth == width && identHeight == height
							&& getGameAction(keyCodes[0]) == LEFT
							&& getGameAction(keyCodes[1]) == RIGHT
							&& getGameAction(keyCodes[2]) == UP
							&& getGameAction(keyCodes[3]) == DOWN) {
						found = true;
					}
				} catch (IllegalArgumentException e) {
				}

				if (!found && !forceDefault) {
					in.skip(8); // 8 more ignored bytes
				} else {
					if (!found) {
						keyCodes[0] = getKeyCode(LEFT);
						keyCodes[1] = getKeyCode(RIGHT);
						keyCodes[2] = getKeyCode(UP);
						keyCodes[3] = getKeyCode(DOWN);
						keyCodes[4] = getKeyCode(FIRE);
					}

					int soundFlags = in.read();
					SoundPlayer.setFlags(soundFlags);
					in.read(); // Ignore this 8-bit value
					in.read(); // Ignore this 8-bit value
					in.read(); // Ignore this 8-bit value
					in.read(); // Ignore this 8-bit value
					in.read(); // Ignore this 8-bit value
					in.read(); // Ignore this 8-bit value
					break;
				}
			}

			in.close();
		} catch (Exception e) {
		}
		return found;
	}

	/**
	 * Each block in /k.map is a flag byte followed by 81 mapping bytes, so non-matching blocks are
	 * skipped whole and false is returned if the flag never appears; the chosen block fills the
	 * first 81 keyMap entries, 27 keys of three bindings.
	 */
	public static boolean loadKeyMap(int flag) {
		int field = -1;
		try {
			InputStream in = Globals.openResource("/k.map");
			while (field != flag) {
				field = in.read();
				if (field == -1)
					return false;
				if (flag != field)
					in.skip(81);
			}
			int i = 0;
			while (i < 81) {
				// values below 20 refer to the device key codes
				if ((field = in.read()) < 20 && field != 0)
					field = keyCodes[field - 1];
				// For example 3 becomes keyCodes[2]; 0 stays 0, which never matches because
				// handleKey drops key code 0.
				keyMap[i] = (short) field;
				++i;
			}
			in.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * Video
	 */
	private static Graphics screenGraphics;

	/*
	 * Begin Input
	 */

	private static void handleKey(int keyCode, byte isPressed) {
		// key counts the logical key of each triplet, so one code bound to several keys updates
		// all of them.
		int key = 0;

		if (keyCode == 0) // ignore
			return;

		if (isPressed != 0) {
			for (int i = 0; i < keyMap.length; i += 3) {
				if (keyMap[i] == keyCode || // key pressed
						keyMap[i + 1] == keyCode || keyMap[i + 2] == keyCode) {
					keyDown[key] = 1;
					keyDown[30] = 1;
					keyState[key] = 1;
					keyState[30] = 1;
				}
				key++;
			}
		} else {
			// A release clears the held flag and records it in prevKeyState; keyState is left set
			// here.
			for (int i = 0; i < keyMap.length; i += 3) {
				if (keyMap[i] == keyCode || // key released
						keyMap[i + 1] == keyCode || keyMap[i + 2] == keyCode) {
					keyDown[key] = 0;
					keyDown[30] = 0;
					prevKeyState[key] = 1;
					prevKeyState[30] = 1;
				}
				key++;
			}
		}
	}

	public static long inputBlockUntil = 0;
	private static short[] keyMap;
	// Key State
	public static byte[] keyState;
	private static byte[] prevKeyState;

	private static byte[] keyDown;

	/**
	 * While the exit message is shown any key stops the main loop, which then exits the MIDlet.
	 */
	public final void keyPressed(int keyCode) {
		if (Globals.exiting) {
			CGame.running = false;
			return;
		}
		if (inputBlockUntil > System.currentTimeMillis()) {
			clearKeys(false);
			return; // block input
		}

		// show/hide notifications right after this key are ignored
		if (keyCode == keyCodes[4])
			firePressTime = System.currentTimeMillis();

		handleKey(keyCode, (byte) 0x01);
	}

	public final void keyReleased(int keyCode) {
		if (inputBlockUntil > System.currentTimeMillis()) {
			clearKeys(false);
			return; // block input
		}

		handleKey(keyCode, (byte) 0x00);
	}

	/**
	 * Covers slots 0 to 31 only, so slot 32 is never cleared; keepReserved spares slot 31 so pause
	 * and resume markers survive.
	 */
	public static void clearKeys(boolean keepReserved) {
		for (int i = 0; i < 32; ++i) {
			if (i != 31 || !keepReserved) // 31 is reserved
			{
				prevKeyState[i] = keyState[i] = keyDown[i] = 0;
			}
		}
	}

	/*
	 * end input
	 */

	private Thread gameThread;

	public static int frameState = 0;

	/*
	 * Video
	 */
	public static boolean needsReload = false;

	public static PixelBuffer currentScene = null;

	private long lastFpsTime = 0;
	private long now = 0;
	private long frameCounter = 0;

	public static int fps;
	private int fpsSum;

	private long lastTimeCheck = 0;

	private long frameTime = 0;
	private long frameCountSec = 0;

	private static int[] keyCodes = new int[10];

	public final void startThread() {
		try {
			gameThread.start();
		} catch (Exception e) {
		}
	}

	private static boolean firstPaint = true;
	public static byte keyFlag = 0;
	public static long startTime = 0;

	private static int drawIndex = 0;
	private static int prevFrame = 0;
	private static int scrollOffset = 0;

	private boolean initialized = false;

	private static long firePressTime = 0;
	private static byte savedSound = -1;

	private static boolean painting = false;
	private static boolean paused = false;
	private static long lastFrameStart = 0;

	public final void run() {
		if (!initialized) {
			setFullScreenMode(true);

			Globals.errorBuf = new byte[60];
			Globals.errorPri = -1;
			clearKeys(false);
			Globals.loadRecord();
			CGame.running = true;

			startTime = System.currentTimeMillis();

			// If no record matches, a second pass takes the first record with device default keys;
			// this has to come before loadKeyMap, which looks map values up in keyCodes.
			if (!readIdent(false)) {
				System.err.println("ident failed");
				readIdent(true);
			}

			loadKeyMap(0);
			CGame.createEngine();

			Globals.bufferCountQ = getWidth();
			Globals.bufferCountR = getHeight();

			if (Globals.viewWidth == 0)
				Globals.viewWidth = Globals.bufferCountQ;
			if (Globals.viewHeight == 0)
				Globals.viewHeight = Globals.bufferCountR;

			// The view is the screen divided by stepSize, so a 240x320 screen with stepSize 2
			// gives a 120x160 view.
			Globals.viewWidth = Globals.bufferCountQ / Globals.stepSize;
			Globals.viewHeight = Globals.bufferCountR / Globals.stepSize;

			Globals.bufferCountS = 0;
			Globals.bufferCountT = 0;

			clearKeys(false);
			Level.init();

			initialized = true;
		}

		try {
			while (true) {
				long loopStart = System.currentTimeMillis();

				// Logic
				if (paused && CGame.canvas.isShown()) {
					// While paused but visible again, wait a second and then try to resume through
					// showNotify.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
					}
					showNotify();
				}

				if (needsReload)
					Globals.updateTiles();

				now = System.currentTimeMillis();
				frameCounter++;

				if (now - lastFpsTime > 999) {
					fps = (int) frameCounter;
					frameCounter = 0;
					lastFpsTime = System.currentTimeMillis();
				}

				// fpsHistory is a 16-entry ring; masking with 15 wraps the index and fpsSum stays
				// the total of the stored samples.
				fpsHistoryIndex++;
				fpsHistoryIndex &= 15;
				fpsSum -= fpsHistory[fpsHistoryIndex];
				fpsSum += fps;
				fpsHistory[fpsHistoryIndex] = fps;

				// Video
				render();

				// Wait efficiently according to custom framerate
				lastFrameStart = System.currentTimeMillis();
				// frameDelay is 125 ms, so a frame taking 40 ms waits 85 ms and one taking 200 ms
				// waits the 5 ms floor.
				long waitInterval = frameDelay
						- (lastFrameStart - loopStart);

				// floor the interval to 5ms minimum
				if (waitInterval <= 5)
					waitInterval = 5;

				// Wait
				long waitUntil = System.currentTimeMillis() + waitInterval;
				do {
					Thread.yield();
				} while (System.currentTimeMillis() <= waitUntil);

				if (!CGame.running)
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached when running turns false or the loop throws; pause mutes and stops sound before
		// the MIDlet exits.
		pause();
		CGame.exit();
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// On losing the audio device the game pauses and resumes 100 ms later, which stops all
		// sounds and restores the saved sound setting.
		if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
			try {
				pause();
				Thread.sleep(100);
				resume();
			} catch (InterruptedException ex) {
			}
		}
	}

	public final void paint(Graphics g) {
		try {
			Image img = null;
			// With Level.spriteHit set the frame is drawn offscreen so its pixels can be read
			// back; the flag is cleared after one capture.
			if (Level.spriteHit) {
				img = Image.createImage(Globals.viewWidth, Globals.viewHeight);
				drawFrame(img.getGraphics());
			} else
				drawFrame(g);

			if (Level.spriteHit) {
				g.drawImage(img, 0, 0, 0);

				Level.spriteHit = false;
				if (Level.sprites != null) {
					if (Level.sprites[Level.lastSprite] != null)
						Level.sprites[Level.lastSprite] = null;

					// capture the rendered area as the sprite's pixels
					ImageData[] sprites = Level.sprites;
					// The rectangle at Level.lastX, lastY of size lastW by lastH is copied as ARGB
					// into a new ImageData at lastSprite, replacing any earlier entry.
					int index = Level.lastSprite;
					int x = Level.lastX;
					int y = Level.lastY;
					int w = Level.lastW;
					int h = Level.lastH;
					ImageData data;
					if (img == null) {
						data = null;
					} else {
						data = new ImageData();
						data.width = w;
						data.height = h;
						data.pixels = new int[w * h];
						img.getRGB(data.pixels, 0, w, x, y, w, h);
					}
					sprites[index] = data;
				}
			}
		} catch (Exception e) {
		}
	}

	private void drawFrame(Graphics g) {
		if (Globals.exiting) {
			String message = "There is no internet connection available.\nLeaving now.";

			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

			g.setFont(font);

			String outStr[] = new String[getHeight() / font.getHeight()];
			int numLines = 0;
			int pos = 0;
			boolean done = false;

			// word-wrap the message into lines that fit the screen
			for (;;) {
				// Grows the prefix one character at a time, measuring it plus a 30 pixel margin;
				// once too wide or at a newline it backs up to the nearest space or newline,
				// stores the text before it as a line and goes on with the rest.
				pos++;
				int strWidth = font.charsWidth(
						message.toCharArray(), 0, pos)
						+ 30;
				done = (pos >= message.length());

				if (done || numLines == outStr.length - 1)
					break;

				if (strWidth <= getWidth()
						&& message.charAt(pos) != '\n')
					continue;

				for (int i = pos; i > 0; i--) {
					if (message.charAt(i) == ' '
							|| message.charAt(i) == '\n') {
						outStr[numLines++] = message.substring(0, i);

						message = message.substring(i + 1);
						pos = 0;
						break;
					}
				}
			}

			outStr[numLines++] = message;

			// Clear screen
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());

			g.setColor(255, 255, 255);
			// Starts half a block of numLines + 1 lines above centre and steps down before each
			// line, so the text sits about mid-screen; each line is centred horizontally.
			int ypos = getHeight() / 2 - font.getHeight()
					* (numLines + 1) / 2;

			for (int i = 0; i < numLines; i++) {
				char[] line = outStr[i].toCharArray();

				int lineX = getWidth() / 2
						- font.charsWidth(line, 0, line.length) / 2;
				ypos += font.getHeight();
				g.drawChars(line, 0, line.length, lineX, ypos, 0);
			}
			return;
		}

		// --

		if (firstPaint) {
			g.setClip(0, 0, getWidth(), getHeight());

			g.setColor(255, 255, 255);

			g.fillRect(0, 0, getWidth(), getHeight());
			firstPaint = false;
		}

		if (!CGame.running)
			return;

		// While adsBusy is set the loading screen is composed into currentScene, scroller frames
		// from Level.cachedMap first, then the progress bar, then the whole scene goes to the
		// screen.
		if (Globals.adsBusy) {
			// Draw the scroller
			if (currentScene != null) {

				PixelBuffer img = currentScene;

				if (Globals.overlayShown && Level.cachedMap != null) {
					int f = Level.scrollFrame;
					int frames = Level.scrollFrames;
					int stride = Level.scrollStride;
					boolean animated = Level.scrollActive;

					// Animated mode steps scrollOffset by stride each paint and wraps it at
					// scrollFrames times stride: with frame 1, stride 3 and 4 frames the drawn
					// runs are 1-3, 4-6, 7-9, 10-12, then 1-3 again; a new base frame restarts at
					// offset 0.
					if (animated) {
						if (f != prevFrame)
							scrollOffset = 0;

						prevFrame = f;
						drawIndex = scrollOffset + f;
						scrollOffset += stride;

						if (scrollOffset >= frames * stride)
							scrollOffset = 0;

						if (scrollOffset < 0)
							scrollOffset = (frames - 1) * stride;
					} else {
						// Here flipFlag is used as a percentage of scrollFrames: 4 frames at 50
						// gives f + 2, falling back to f when past the last frame.
						drawIndex = f + (frames * Globals.flipFlag / 100);

						// No flip? Draw first scene
						if (drawIndex == 0)
							drawIndex = f;

						if (drawIndex >= frames * stride)
							drawIndex = f;
					}
					img.setClip(0, 0, getWidth(),
							getHeight());
					int x = Level.scrollX;
					int y = Level.scrollY;

					for (int t = 0; t < Level.scrollStride; t++) {
						if (drawIndex == 0)
							drawIndex += 1;
						Level.cachedMap.draw(img, drawIndex, x, y, false);
						drawIndex++;
					}
				}

				// progress bar
				if (Globals.flagH2) {
					// barWidth is the bar width between the side margins and filledWidth the filled
					// length: with a 120-wide view, both margins 10 and scaleStep 1, barWidth is 100
					// and 50 percent gives filledWidth 49.
					final int barWidth = Globals.viewWidth - Globals.delayA - Globals.delayB;
					final int baseY = Globals.viewHeight - 2 * Globals.delayC;
					final int filledWidth = (barWidth - (Globals.scaleStep << 1)) * Globals.flipFlag
							/ 100;

					img.setClip(0, 0, Globals.viewWidth, Globals.viewHeight);
					img.setColor(0, 0, 0);
					img.drawRect(Globals.delayA - 1, baseY - 1, barWidth + 1,
							Globals.delayD + 1);

					img.setColor(Globals.lightLevel, Globals.fadeA, Globals.fadeB);
					img.fillRect(Globals.delayA + Globals.scaleStep, baseY
							+ Globals.scaleStep, barWidth - (Globals.scaleStep << 1) - 1,
							Globals.delayD - (Globals.scaleStep << 1) - 1);

					img.setColor(Globals.angleDefault, 0, Globals.layerCount);
					img.fillRect(Globals.delayA + Globals.scaleStep, baseY
							+ Globals.scaleStep, filledWidth - 1,
							Globals.delayD - (Globals.scaleStep << 1) - 1);
				}

				// Draw!
				img.drawImage(g, 0, 0, 0, 0, currentScene.width,
						currentScene.height);
			}

		} else {
			if (!this.initialized)
				return; // don't try to draw them yet

			if (painting)
				return; // prevent triggering a new iteration of the paint code
			// while we are already in it!

			painting = true;

			try {

				// Setup buffer for scrolling layers
				if (Globals.scrollEnabled)
					Globals.drawLayers(currentScene);

				frameTime = System.currentTimeMillis();
				frameCountSec++;

				if (frameTime - lastTimeCheck > 999) {
					frameCountSec = 0;
					lastTimeCheck = System.currentTimeMillis();
				}

				g.setClip(0, 0, getWidth(), getHeight());

				if (currentScene != null)
					currentScene.drawImage(g, 0, 0, 0, 0,
							Globals.viewWidth, Globals.viewHeight);

				painting = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private int[] fpsHistory = new int[16];
	private int fpsHistoryIndex = 0;

	public final void render() {
		paint(screenGraphics);
		flushGraphics();
	}

	public static void pause() {
		clearKeys(true);
		// Slots 31 and 30 report a press while paused, and resume reports their release through
		// prevKeyState.
		keyState[31] = keyState[30] = 1;
		paused = true;

		// mute
		if (savedSound == -1) {
			// savedSound -1 means not muted by pause; only the first of repeated pauses saves
			// soundOn, so resume restores the value from before pausing.
			savedSound = (byte) (CGame.soundOn ? 0x01 : 0x00);
			CGame.soundOn = false;
		}

		// stop any sound activity in progress
		if (CGame.engine != null)
			CGame.engine.stopAll();
	}

	private static void resume() {
		paused = false;
		clearKeys(true);
		prevKeyState[31] = prevKeyState[30] = 1;

		// cancel mute
		if (savedSound != -1)
			CGame.soundOn = savedSound != 0x00;
		savedSound = -1;

		// stop any sound activity in progress
		if (CGame.engine != null)
			CGame.engine.stopAll();

		painting = false;
		paused = false;
	}

	protected final void showNotify() {
		if (Globals.adsLoading)
			return;

		// Visibility changes right after the fire key are ignored, within 50 ms here and within
		// 1000 ms in hideNotify, and none are handled while Globals.adsLoading is set.
		if (firePressTime + 50 > System.currentTimeMillis())
			return;

		resume();
	}

	protected final void hideNotify() {
		if (Globals.adsLoading)
			return;

		if (firePressTime + 1000 > System.currentTimeMillis())
			return;

		pause();
	}

	private static int frameDelay = 1000 / 8;
}
