/*
 * Loads a sprite frame table from a .bin resource and draws frames through tile sets loaded on
 * demand. The constructor runs load, which fills the tile and frame records and may rebuild
 * Globals.layers, then loadTileSets, which loads only the sets enabled in Globals.tileSetMask; the
 * getters and draw decode the packed record bytes.
 */
import java.io.InputStream;

public final class Flags {
	private int[] tileSetIds;
	// 5 bytes per tile: image index (2), width, height, tile set
	private byte[] tileData;
	// 4 bytes per frame: x offset, y offset, tile index (12 bits) and flags
	private byte[] frameData;
	private int tileCount;
	private int frameCount;
	private SpriteSheet[] tileSets;
	private String baseName;
	private int tileSetCount;
	public static boolean active;
	public boolean loaded = true;

	/**
	 * Returns false on any read error with the object partly filled; the constructor then clears
	 * loaded and skips the tile sets.
	 */
	private boolean load(String name, boolean keepLayers) {
		int[] layerIds = null;
		try {
			this.baseName = name;
			InputStream in;
			(in = Globals.openResource(name + ".bin")).read();
			in.read();
			tileCount = Globals.readShort(in);
			frameCount = Globals.readShort(in);
			tileSetCount = in.read();
			tileSetIds = new int[tileSetCount];
			in.read();
			for (int i = 0; i < tileSetCount; i++) {
				tileSetIds[i] = Globals.readShort(in);
			}
			int layerCount;
			// Only the low 7 bits count; with zero layers layerIds stays null, and the layer loop
			// below then runs zero times.
			if ((layerCount = in.read() & 0x7f) != 0) {
				layerIds = new int[layerCount];
				for (int i = 0; i < layerCount; i++) {
					layerIds[i] = Globals.readShort(in);
				}
			}
			tileData = new byte[tileCount * 5];
			frameData = new byte[frameCount << 2];
			int bufferSize = frameCount;
			if (tileCount > bufferSize) {
				bufferSize = tileCount;
			}
			byte[] buffer = new byte[bufferSize];
			// records are stored one byte column at a time
			for (int column = 0; column < 5; column++) {
				// Every tile's first byte comes before any second byte, and so on; the inner loop
				// transposes them, so byte t of column 2 becomes tile t's width.
				Globals.readFully(in, buffer, 0, tileCount);
				for (int t = 0; t < tileCount; t++) {
					tileData[t * 5 + column] = buffer[t];
				}
			}
			for (int column = 0; column < 4; column++) {
				Globals.readFully(in, buffer, 0, frameCount);
				for (int f = 0; f < frameCount; f++) {
					frameData[(f << 2) + column] = buffer[f];
				}
			}
			in.close();
			// When keepLayers is set the existing Globals.layers stay; otherwise they are released
			// and one TextLayout per listed id is built from this object.
			if (!keepLayers) {
				Globals.releaseLayers();
				Globals.layers = new TextLayout[layerCount];
				for (int i = 0; i < layerCount; i++) {
					Globals.layers[i] = new TextLayout(this, layerIds[i]);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public Flags(String name, boolean keepLayers) {
		if (!load(name, keepLayers)) {
			loaded = false;
			return;
		}
		tileSets = new SpriteSheet[tileSetCount];
		loadTileSets();
	}

	public final void loadTileSets() {
		// The first pass drops sets whose id is not enabled in the mask, except id 65535 which is
		// always wanted, and counts wanted sets not yet loaded.
		int missing = 0;
		for (int i = 0; i < tileSetCount; i++) {
			int id = tileSetIds[i];
			if ((Globals.tileSetMask & 1 << id) == 0 && id != 65535) {
				tileSets[i] = null;
			} else if (tileSets[i] == null) {
				missing++;
			}
		}
		// Only a caller that finds adsBusy clear owns the loading screen and resets it and its
		// flags at the end; a nested call leaves them alone.
		boolean ownsLoadingScreen = false;
		if (!Globals.adsBusy) {
			Globals.adsBusy = true;
			ownsLoadingScreen = true;
		}
		for (int i = 0; i < tileSetCount; i++) {
			int id = tileSetIds[i];
			if ((Globals.tileSetMask & 1 << id) != 0 || id == 65535) {
				String file = baseName + i + ".rls";
				int progress;
				if (ownsLoadingScreen) {
					// With 4 sets and i = 2 the owner reports 50, while a nested load reports 30,
					// staying within 20 to 40.
					progress = i * 100 / tileSetCount;
				} else {
					progress = 20 + i * 20 / tileSetCount;
				}
				if (missing != 0) {
					Level.showProgress(progress);
				}
				if (tileSets[i] == null) {
					tileSets[i] = SpriteSheet.load(file);
				}
			}
		}
		if (ownsLoadingScreen) {
			Globals.adsBusy = false;
			Globals.flagH2 = false;
			Globals.overlayShown = false;
		}
	}

	private int tileOffset(int frame) {
		int off = frame << 2;
		// Bytes 2 and 3 form a little-endian value whose low 12 bits index the tile; times 5 gives
		// its record offset, so index 3 starts at byte 15.
		return ((frameData[off + 2] & 0xff | frameData[off + 3] << 8) & 0xfff) * 5;
	}

	public final int getOffsetX(int frame) {
		int off = frame << 2;
		int value = frameData[off] & 0xff;
		// Bit 6 of byte 3 sign-extends the x byte before negation: 0x10 gives -16, but with the
		// bit set it becomes -240 and 240 is returned.
		if ((frameData[off + 3] & 0x40) != 0) {
			value |= 0xffffff00;
		}
		return -value;
	}

	public final int getOffsetY(int frame) {
		int off = frame << 2;
		int value = frameData[off + 1] & 0xff;
		if ((frameData[off + 3] & 0x80) != 0) {
			value |= 0xffffff00;
		}
		return -value;
	}

	public final int getWidth(int frame) {
		return tileData[tileOffset(frame) + 2] & 0xff;
	}

	public final int getHeight(int frame) {
		return tileData[tileOffset(frame) + 3] & 0xff;
	}

	public final void draw(PixelBuffer target, int frame, int x, int y, boolean clip) {
		int viewWidth = Globals.viewWidth;
		int viewHeight = Globals.viewHeight;
		int tile = tileOffset(frame);
		int width = tileData[tile + 2] & 0xff;
		int height = tileData[tile + 3] & 0xff;
		int transform = frameData[(frame << 2) + 3] >> 4 & 3;
		if (width <= 0) {
			return;
		}
		int fullWidth = width;
		int fullHeight = height;
		int offsetX = getOffsetX(frame);
		int offsetY = getOffsetY(frame);
		int set = tileData[tile + 4] & 0xff;
		int drawX = x + offsetX;
		int drawY = y + offsetY;
		int clipX = drawX;
		int clipY = drawY;
		// The drawn area is trimmed to the view: a 20-pixel tile at drawX -5 keeps 15 columns from
		// clipX 0, and on a 100-wide view one at drawX 90 keeps 10; the unclipped size still
		// places flipped anchors.
		if (drawX < 0) {
			width += drawX;
			clipX = 0;
		}
		if (drawY < 0) {
			height += drawY;
			clipY = 0;
		}
		if (clipY + height > viewHeight) {
			height = viewHeight - clipY;
		}
		if (clipX + width > viewWidth) {
			width = viewWidth - clipX;
		}
		if (width > 0 && height > 0) {
			target.setClip(clipX, clipY, width, height);
			if (tileSets[set] == null) {
				return;
			}
			int index = (tileData[tile] & 0xff) + ((tileData[tile + 1] & 0xff) << 8);
			// the anchor moves to the opposite edge for flipped tiles
			switch (transform) {
				case 0:
					tileSets[set].drawRle(target, drawX, drawY, index, transform, clip);
					return;
				case 1:
					tileSets[set].drawRle(target, drawX + fullWidth, drawY, index, transform, clip);
					return;
				case 2:
					tileSets[set].drawRle(target, drawX, drawY + fullHeight, index, transform, clip);
					return;
				case 3:
					tileSets[set].drawRle(target, drawX + fullWidth, drawY + fullHeight, index, transform, clip);
					return;
				default:
					return;
			}
		}
	}
}
