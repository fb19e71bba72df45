/*
 * Holds palette-indexed sprite graphics read from a resource and draws them into a PixelBuffer.
 * load accepts either an "SPRT" stream (a palette, a per-frame table of start row, palette base
 * and span width, a row offset table and one run-length coded byte stream) or an 8-bit palettized
 * BMP laid out as a grid of fixed-size tiles. drawFrame copies one grid tile, and drawRle decodes
 * SPRT rows through the offset table; both can mirror horizontally and vertically.
 */
import java.io.InputStream;

public final class SpriteSheet
{
	//位图
	public int width, height;

	public int[] palette;
	private int colorCount;

	public byte[] pixels;

	/**
	 * Start position in pixels of each row, indexed by global row number; only one of offsets16
	 * and offsets24 is filled, chosen by the offset type byte.
	 */
	private short[] offsets16;

	private int[] offsets24;

	/**
	 * frameStart[f] is the first row of frame f and frameStart[f+1] ends it, hence frameCount+1
	 * entries.
	 */
	private short[] frameStart;

	/**
	 * Width in pixels of each frame's rows; drawRle caps the drawn columns to it.
	 */
	private byte[] frameSpans;

	/**
	 * Added to every stored colour index, so frames can use different parts of one palette.
	 */
	private short[] frameBase;

	private int frameCount;

	private SpriteSheet()
	{
	}

	static SpriteSheet load(String aFile)
	{
		SpriteSheet sheet = new SpriteSheet();
		try
		{
			InputStream stream = Globals.openResource(aFile);
			int b0 = stream.read();
			int b1 = stream.read();
			int b2 = stream.read();
			int b3 = stream.read();

			// The magic bytes choose the layout; a stream matching neither still returns an empty
			// sheet, and any exception returns null.
			if (b0 == 'S' && b1 == 'P' && b2 == 'R' && b3 == 'T')
			{
				// 行偏移表类型：1为24位，否则为16位
				int offsetType = stream.read();
				sheet.colorCount = Globals.readShort(stream);
				sheet.palette = new int[sheet.colorCount];
				for (int i = 0; i < sheet.colorCount; i++)
				{
					int r = stream.read() & 0xff;
					int g = stream.read() & 0xff;
					int b = stream.read() & 0xff;
					sheet.palette[i] = (r << 16) + (g << 8) + b;
				}
				sheet.frameCount = Globals.readShort(stream);
				sheet.frameStart = new short[sheet.frameCount + 1];
				sheet.frameBase = new short[sheet.frameCount + 1];
				sheet.frameSpans = new byte[sheet.frameCount + 1];
				for (int i = 0; i <= sheet.frameCount; i++)
				{
					sheet.frameStart[i] = (short) Globals.readShort(stream);
					sheet.frameBase[i] = (short) Globals.readShort(stream);
					sheet.frameSpans[i] = (byte) stream.read();
				}
				// The extra final entry's start row is the total row count, which sizes the offset
				// table.
				short rowCount = sheet.frameStart[sheet.frameCount];
				if (offsetType == 1)
				{
					sheet.offsets24 = new int[rowCount];
					for (int i = 0; i < rowCount; i++)
					{
						// Offsets are little-endian: bytes 0x10, 0x02, 0x00 give 0x10 + 0x0200 =
						// 528.
						sheet.offsets24[i] = stream.read() & 0xff;
						sheet.offsets24[i] += (stream.read() & 0xff) << 8;
						sheet.offsets24[i] += (stream.read() & 0xff) << 16;
					}
				}
				else
				{
					sheet.offsets16 = new short[rowCount];
					for (int i = 0; i < rowCount; i++)
					{
						sheet.offsets16[i] = (short) (stream.read() & 0xff);
						sheet.offsets16[i] += (short) ((stream.read() & 0xff) << 8);
					}
				}
				// 像素数据长度（24位小端）
				sheet.height = stream.read() & 0xff;
				sheet.height += (stream.read() & 0xff) << 8;
				sheet.height += (stream.read() & 0xff) << 16;
				// Width 1 turns pixels into a flat byte stream whose length is the stored height.
				sheet.width = 1;
				sheet.pixels = new byte[sheet.width * sheet.height];
				for (int i = 0; i < sheet.width * sheet.height; i++)
				{
					sheet.pixels[i] = (byte) stream.read();
				}
			}
			else if (b0 == 'B' && b1 == 'M')
			{
				// 8位调色板BMP
				for (int i = 0; i < 14; i++)
				{
					stream.read();
				}
				// Four magic bytes were already read, so skipping 14 ends at offset 18, the width
				// field; only the low 16 bits of width and height are kept.
				sheet.width = Globals.readShort(stream);
				stream.read();
				stream.read();
				sheet.height = Globals.readShort(stream);
				for (int i = 0; i < 4; i++)
				{
					stream.read();
				}
				// The bit count is discarded; the pixel loop reads one byte per pixel regardless.
				Globals.readShort(stream);
				for (int i = 0; i < 16; i++)
				{
					stream.read();
				}
				sheet.colorCount = Globals.readShort(stream);
				// Zero means the full 256-entry palette, as BMP defines for 8-bit images.
				if (sheet.colorCount == 0)
				{
					sheet.colorCount = 256;
				}
				// This ends at offset 54, so the palette must follow a 40-byte info header
				// directly.
				for (int i = 0; i < 6; i++)
				{
					stream.read();
				}
				sheet.palette = new int[sheet.colorCount];
				for (int i = 0; i < sheet.colorCount; i++)
				{
					int b = stream.read() & 0xff;
					int g = stream.read() & 0xff;
					int r = stream.read() & 0xff;
					stream.read();
					// BMP palette entries are blue, green, red and a spare byte, repacked here as
					// 0xRRGGBB.
					sheet.palette[i] = (r << 16) + (g << 8) + b;
				}
				sheet.pixels = new byte[sheet.width * sheet.height];
				// BMP从下到上存储，每行补齐到4字节
				for (int row = 0; row < sheet.height; row++)
				{
					// BMP rows run bottom-up: with height 32, file row 0 lands at offset 31*width.
					int offset = (sheet.height - row - 1) * sheet.width;
					int col;
					for (col = 0; col < sheet.width; col++)
					{
						sheet.pixels[offset++] = (byte) stream.read();
					}
					// Rows are padded to four bytes: width 30 rounds to 32, so two bytes are
					// skipped.
					for (; col < ((sheet.width + 3) & ~3); col++)
					{
						stream.read();
					}
				}
			}
			stream.close();
			return sheet;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	final int getFrameCount()
	{
		// Counts tiles in the grid: a 64x32 sheet with 16x16 tiles holds 8.
		return (width * height) / (Globals.tileWidth * Globals.tileHeight);
	}

	final void drawFrame(PixelBuffer gbuf, 
			int x, int y, 
			int frame, int flags, 
			boolean clip)
	{
		int w = Globals.tileWidth;
		int h = Globals.tileHeight;
		int offsetx = 0, offsety = 0;

		// Clipping here is against 0 and the view size, not the buffer's clip rectangle; offsetx
		// and offsety skip the trimmed source columns and rows.
		if (clip)
		{
			if (x < 0)
			{
				offsetx -= x;
				w += x;
				x = 0;
			}

			if (y < 0)
			{
				offsety -= y;
				h += y;
				y = 0;
			}

			if (x + w > Globals.viewWidth) w = Globals.viewWidth - x;
			if (y + h > Globals.viewHeight) h = Globals.viewHeight - y;
		}

		if (w <= 0 || h <= 0) return;

		int i =0, j;
		int framesPerRow = width / Globals.tileWidth;
		int frameRow = frame / framesPerRow;
		int frameCol = frame % framesPerRow;
		// Tiles are numbered row by row: with width 64 and 16-pixel tiles, frame 5 is column 1,
		// row 1.
		int offset = (frameCol * Globals.tileWidth) + ((frameRow * Globals.tileHeight) + offsety) * width + offsetx;
		int dw = gbuf.width;
		int cx = 1, cy = dw;
		int dest = x + (dw * y);
		if (frameRow < 0 || (frameRow * Globals.tileHeight) >= height)
		{
			return;
		}

		// 水平翻转
		if ((flags & 1) != 0)
		{
			// Writes right to left from the last destination column, and the source start moves to
			// the mirrored side: tile 16, x -4 gives w 12 and a source start of 16-12-4 = 0.
			cx = -1;
			dest += w - 1;
			offset += Globals.tileWidth - w - 2 * offsetx;
		}
		// 垂直翻转
		if ((flags & 2) != 0)
		{
			dest += (h - 1) * dw;
			offset += (Globals.tileHeight - h - 2 * offsety) * width;
			cy = -dw;
		}

		for (i = 0; i < h; i++)
		{
			int idx = dest + (i * cy);
			int source = offset + (i * width);
			for (j = 0; j < w; j++)
			{
				int value = palette[pixels[source] & 0xff];
				// Palette colour 0xff00ff is transparent and leaves the buffer unchanged.
				if (value != 0xff00ff)
				{
					gbuf.pixels[idx] = value;
				}
				source++;
				idx += cx;
			}
		}
	}

	/**
	 * 画RLE压缩的帧。每个控制字节高2位为类型
	 * （0x00跳过，0x40拷贝，0x80拷贝且0为透明，0xc0单色填充），低6位为像素数。
	 */
	final  void drawRle(PixelBuffer gbuf, int x, int y, int frame, int flags, boolean clip)
	{
		int offset, xPixelsLeft, rowsLeft, length;
		int xStartOffset = 0, yStartOffset = 0;
		int incx, incy;
		int index, rowIndex;
		int rowLength, startingColumn;
		int c, cc, count;

		// Only the SPRT layout fills the frame tables.
		if (frame < 0 || frame >= frameCount) return;

		int base = frameBase[frame];

		// When mirrored, x is the right edge and drawing starts at x-1 going left; columns past
		// clipRight become xStartOffset source columns to skip.
		if ((flags & 1) != 0)
		{
			x--;
			if (x >= gbuf.clipRight)
			{
				xStartOffset = (x - gbuf.clipRight + 1);
				x = gbuf.clipRight - 1;
			}
			incx = -1;
			xPixelsLeft = x - gbuf.clipX + 1;
		}
		else
		{
			if (x < gbuf.clipX)
			{
				xStartOffset = gbuf.clipX - x;
				x = gbuf.clipX;
			}
			incx = 1;
			xPixelsLeft = gbuf.clipRight - x;
		}
		// Example: span 20, xStartOffset 5 and 100 free columns leave 15 to draw.
		if (xPixelsLeft + xStartOffset > (frameSpans[frame] & 0xff)) xPixelsLeft = (frameSpans[frame] & 0xff) - xStartOffset;
		if (xPixelsLeft <= 0) return;//水平方向无可见像素

		if ((flags & 2) != 0)
		{
			y--;
			if (y >= gbuf.clipBottom)
			{
				yStartOffset = (y - gbuf.clipBottom + 1);
				y = gbuf.clipBottom - 1;
			}
			incy = -1;
			rowsLeft = y - gbuf.clipY + 1;
		}
		else
		{
			if (y < gbuf.clipY)
			{
				yStartOffset = gbuf.clipY - y;
				y = gbuf.clipY;
			}
			incy = 1;
			rowsLeft = gbuf.clipBottom - y;
		}
		if (rowsLeft <= 0) return;
		// Rows clipped at the start are skipped in the row table, and length is capped by the rows
		// left inside the clip.
		rowIndex = frameStart[frame] + yStartOffset;
		length = frameStart[frame + 1] - rowIndex;
		if (length > rowsLeft) length = rowsLeft;
		if (!clip)
		{
			int rowsDrawn = 0;

			for (; rowsDrawn < length;)
			{
				if (offsets16 != null)
				{
					// Values up to 65535 were stored in signed shorts; the mask restores them.
					index = offsets16[rowIndex] & 65535;
				}
				else
				{
					index = offsets24[rowIndex];
				}
				rowLength = xPixelsLeft;
				startingColumn = xStartOffset;
				offset = x + y * gbuf.width;

				// 跳过左侧被裁掉的像素
				while (startingColumn > 0)
				{
					// Consumes codes covering the clipped left columns; a run that crosses the
					// boundary has its visible rest drawn here, e.g. a copy run of 10 with 4 to
					// skip passes 4 data bytes and draws 6.
					c = pixels[index++] & 255;
					cc = c & 192;
					count = c & 63;
					if (count > startingColumn)
					{
						count -= startingColumn;
						if (cc == 64 || cc == 128)
						{
							index += startingColumn;
						}

						rowLength -= count;
						if (rowLength < 0)
						{
							count += rowLength;
							rowLength = 0;
						}

						if (incx > 0)
						{

							switch (cc)
							{
								case 0x40:
									while (count-- != 0)
									{
										c = palette[base + (pixels[index++] & 0xff)];
										gbuf.pixels[offset] = c;
										offset += incx;
									}
									break;
								case 0x80:

									while (count-- != 0)
									{
										c = pixels[index++] & 0xff;
										if (c != 0)
										{
											gbuf.pixels[offset] = palette[base + c];
										}

										offset += incx;
									}
									break;
								case 0xc0:
									cc = palette[base + (pixels[index++] & 0xff)];
									while (count-- != 0)
									{
										gbuf.pixels[offset] = cc;
										offset += incx;
									}
									break;
								case 0x00:
									offset += count;
									break;
								default:
									break;
							}
						}
						else
						{

							switch (cc)
							{
								case 0x40:
									while (count-- != 0)
									{
										gbuf.pixels[offset] = palette[base + (pixels[index++] & 0xff)];
										offset += incx;
									}
									break;
								case 0x80:

									while (count-- != 0)
									{
										c = pixels[index++] & 0xff;
										if (c != 0)
										{
											gbuf.pixels[offset] = palette[base + c];
										}
										offset += incx;
									}
									break;
								case 0xc0:
									cc = palette[base + (pixels[index++] & 0xff)];
									while (count-- != 0)
									{
										gbuf.pixels[offset] = cc;
										offset += incx;
									}
									break;
								case 0x00:
									offset -= count;
									break;
								default:
									break;
							}
						}
						startingColumn = 0;
					}
					else
					{
						startingColumn -= count;
						// A fully skipped fill run still has its one colour byte to pass; skip
						// runs carry no data.
						if (cc == 0xc0)
						{
							index++;
						}
						else if (cc != 0x00)
						{
							index += count;
						}
					}
				}
				while (rowLength > 0)
				{

					c = pixels[index++] & 255;
					cc = c & 192;
					count = c & 63;
					// A run longer than the remaining width is cut; its unread bytes do not matter
					// because the next row starts from its own table offset.
					if (count > rowLength)
					{
						count = rowLength;
					}
					rowLength -= count;

					if (incx > 0)
					{

						switch (cc)
						{
							case 0x40:
								while (count-- != 0)
								{
									c = palette[base + (pixels[index++] & 0xff)];
									gbuf.pixels[offset] = c;
									offset += incx;
								}
								break;
							// In these runs index 0 is transparent, tested before the frame base
							// is added.
							case 0x80:

								while (count-- != 0)
								{
									c = pixels[index++] & 0xff;
									if (c != 0)
									{
										gbuf.pixels[offset] = palette[base + c];
									}

									offset += incx;
								}
								break;
							case 0xc0:
								cc = palette[base + (pixels[index++] & 0xff)];
								while (count-- != 0)
								{
									gbuf.pixels[offset] = cc;
									offset += incx;
								}
								break;
							case 0x00:
								offset += count;
								break;
							default:

								break;
						}
					}
					else
					{

						switch (cc)
						{
							case 0x40:
								while (count-- != 0)
								{
									gbuf.pixels[offset] = palette[base + (pixels[index++] & 0xff)];
									offset += incx;
								}
								break;
							case 0x80:

								while (count-- != 0)
								{
									c = pixels[index++] & 0xff;
									if (c != 0)
									{
										gbuf.pixels[offset] = palette[base + c];
									}
									offset += incx;
								}
								break;
							case 0xc0:
								cc = palette[base + (pixels[index++] & 0xff)];
								while (count-- != 0)
								{
									gbuf.pixels[offset] = cc;
									offset += incx;
								}
								break;
							case 0x00:
								offset -= count;
								break;
							default:
								break;
						}
					}
				}

				// continue to the next scanline
				y += incy;

				// The destination offset is recomputed from x and the new y at the top of each
				// row.
				rowsDrawn += 1;
				rowIndex++;
			}
		}
	}
}
