/*
 * Loads an image resource into a width, height and pixel arrays. Files starting with "BM" go
 * through SpriteSheet, keeping palette indices and the palette, and are flagged transparent when
 * the palette holds 0xff00ff; other files are loaded by Globals.loadImage and copied out as ARGB
 * values with getRGB.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageData
{
	int width;
	int height;
	byte[] indices;
	int[] pixels;
	boolean hasTransparency;

	public static ImageData load(String aFile)
	{
		try
		{
			InputStream stream = Globals.openResource(aFile);
			int first = stream.read();
			int second = stream.read();
			stream.close();

			ImageData im = new ImageData();

			if (first == 'B' && second == 'M')
			{
				SpriteSheet sheet = SpriteSheet.load(aFile);
				if (sheet == null) return im;

				im.width = sheet.width;
				im.height = sheet.height;
				im.indices = sheet.pixels;
				im.pixels = sheet.palette;

				for (int i = 0; i < im.pixels.length; i++)
				{
					if (im.pixels[i] == 0xff00ff) 
					{
						im.hasTransparency = true;
						break;
					}
				}
				return im;
			}
			Image image = Globals.loadImage(aFile, null);
			// A failed load yields an empty ImageData of zero size, while an exception yields
			// null.
			if (image == null) return im;

			return ImageData.fromImage(image);
		} catch (Exception ex){return null;}
	}

	public static ImageData fromImage(Image image)
	{
		if (image == null) return null;

		ImageData im = new ImageData();
		im.width = image.getWidth();
		im.height = image.getHeight();
		im.pixels = new int[im.width*im.height];
		image.getRGB(im.pixels, 0, im.width, 0, 0, im.width, im.height);

		return im;
	}
}
