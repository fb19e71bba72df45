/*
 * Static state shared by the canvas, the frame banks and the engine parts: the view, the loading
 * screen and its progress bar, the fonts of the main bank and the saved record, with the helpers
 * that read resources.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Globals {
	public static boolean adsBusy = false;
	public static boolean adsLoading = false;
	public static boolean exiting = false;
	public static boolean flagH2 = false;
	public static boolean overlayShown = false;
	public static boolean scrollEnabled = false;

	public static int viewWidth;
	public static int viewHeight;
	public static int stepSize = 1;
	public static int tileSetMask;
	public static int flipFlag;
	public static int bufferCountQ;
	public static int bufferCountR;
	public static int bufferCountS;
	public static int bufferCountT;
	public static int tileWidth;
	public static int tileHeight;
	public static int errorPri;
	public static byte textColorShift;
	public static byte[] errorBuf;
	public static TextLayout[] layers;

	// Progress bar: side margins, border, distance from the bottom, height and colours
	public static int delayA = 10;
	public static int delayB = 10;
	public static int scaleStep = 1;
	public static int delayC = 10;
	public static int delayD = 8;
	public static int lightLevel = 255;
	public static int fadeA = 255;
	public static int fadeB = 255;
	public static int angleDefault = 255;
	public static int layerCount = 0;

	public static InputStream openResource(String name) {
		return Globals.class.getResourceAsStream(name);
	}

	public static int readShort(InputStream in) throws IOException {
		return in.read() & 0xff | (in.read() & 0xff) << 8;
	}

	public static int readInt(InputStream in) throws IOException {
		return readShort(in) | readShort(in) << 16;
	}

	public static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = in.read(b, off, len);
			if (n < 0)
				throw new EOFException();
			off += n;
			len -= n;
		}
	}

	public static Image loadImage(String name, Image fallback) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * Copies the first record of the store "save" into errorBuf and keeps its id in errorPri; a
	 * missing or empty store leaves both alone.
	 */
	public static void loadRecord() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("save", false);
			for (int id = 1; id < store.getNextRecordID(); id++) {
				byte[] data;
				try {
					data = store.getRecord(id);
				} catch (Exception e) {
					continue; // deleted
				}
				if (data != null)
					System.arraycopy(data, 0, errorBuf, 0, Math.min(data.length, errorBuf.length));
				errorPri = id;
				break;
			}
		} catch (Exception e) {
		}
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void updateTiles() {
		Clock.needsReload = false;
		ScriptVm.map.loadTileSets();
	}

	public static void releaseLayers() {
		if (layers != null)
			for (int i = 0; i < layers.length; i++)
				layers[i] = null;
	}

	/**
	 * Readies the scene buffer for a frame: the clip back to the whole buffer and every pixel
	 * cleared.
	 */
	public static void drawLayers(PixelBuffer scene) {
		scene.setClip(0, 0, scene.width, scene.height);
		for (int i = 0; i < scene.pixels.length; i++)
			scene.pixels[i] = 0;
	}
}
