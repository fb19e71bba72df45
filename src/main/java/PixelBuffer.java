import javax.microedition.lcdui.Graphics;

public final class PixelBuffer
{


	/**
	 * buffer的宽度（像素）
	 */
	public int   width;
	/**
	 * buffer的高度（像素）
	 */
	public int   height;

	public int[] pixels;
	public int   clipX;
	public int   clipY;
	public int   clipRight;
	public int   clipBottom;

	/**
	 * 填充颜色（0xRRGGBB）
	 */
	int          color;

	/**
	 * 像素buffer
	 * @param width 位图宽度
	 * @param height 位图高度
	 *
	 */
	public PixelBuffer(int width, int height)
	{
		this.width = width;
		clipRight = width;
		this.height = height;
		clipBottom = height;
		pixels = new int[this.width * this.height];
	}

	/**
	 * 设置裁剪区域
	 * @param x 坐标X
	 * @param y 坐标Y
	 * @param w 宽度
	 * @param h 高度
	 */
	public final void setClip(int x, int y, int w, int h)
	{

		if (x < 0)
		{
			w += x;
			x = 0;
		}
		if (y < 0)
		{
			h += y;
			y = 0;
		}
		if (x + w > width)
		{
			w = width - x;
		}
		if (y + h > height)
		{
			h = height - y;
		}
		if (w < 0 || h < 0)
		{
			h = w = 0;
		}
		clipX = x;
		clipY = y;
		clipRight = clipX + w;
		clipBottom = clipY + h;
	}

	/**
	 * 把缓冲区画到Graphics上
	 * @param g Graphics
	 * @param x 目标x坐标
	 * @param y 目标y坐标
	 * @param x1 未使用
	 * @param y1 未使用
	 * @param w 绘制宽度
	 * @param h 绘制高度
	 */
	public final void drawImage(Graphics g, int x, int y, int x1, int y1,
								int w, int h)
	{

		g.drawRGB(pixels, 0, width, x, y, w, h, false);

	}

	/**
	 * 设置颜色
	 * @param red 红色
	 * @param green 绿色
	 * @param blue 蓝色
	 */
	public final void setColor(int red, int green, int blue)
	{

		color = (red << 16) | (green << 8) | blue;
	}

	/**
	 * 填充矩形
	 * @param x 初始坐标X
	 * @param y 初始坐标Y
	 * @param w 宽度
	 * @param h 长度
	 */
	public final void fillRect(int x, int y, int w, int h)
	{

		if (x < clipX)
		{
			w -= clipX - x;
			x = clipX;
		}
		if (y < clipY)
		{
			h -= clipY - y;
			y = clipY;
		}
		if (((x + w) > clipRight) && ((w = clipRight - x) <= 0))
		{
			return;
		}
		if (((y + h) > clipBottom) && ((h = clipBottom - y) <= 0))
		{
			return;
		}

		int i = (y * width) + x;
		for (int j = 0; j < h; j++)
		{
			int offset = i + (j * width);
			for (int column = 0; column < w; column++)
			{
				pixels[offset++] = color;
			}
		}
	}

	/**
	 * 画矩形
	 * @param x 坐标X
	 * @param y 坐标Y
	 * @param w 宽度
	 * @param h 高度
	 */
	public final void drawRect(int x, int y, int w, int h)
	{
		fillRect(x, y + 1, 1, h - 2);// 左边
		fillRect(x, y, w, 1);// 上
		fillRect(x + w - 1, y + 1, 1, h - 2);// 右边
		fillRect(x, y + h - 1, w, 1);// 下边
	}

	/**
	 * 绘图
	 * <p>
	 * 
	 * @param buffer
	 *            位图缓存
	 * @param x
	 *            x 坐标值
	 * @param y
	 *            y 坐标值
	 */
	public final void blit(PixelBuffer buffer, int x, int y)
	{
		int x1 = 0;
		int y1 = 0;

		int w = buffer.width, h = buffer.height;
		int deltaX, deltaY;

		if (x < clipX)
		{
			deltaX = clipX - x;
			w -= deltaX;
			x1 += deltaX;
			x = clipX;
		}

		if (y < clipY)
		{
			deltaY = clipY - y;
			h -= deltaY;
			y1 += deltaY;
			y = clipY;
		}
		if (x + w > clipRight)
		{
			w = clipRight - x;
		}

		if (y + h > clipBottom)
		{
			h = clipBottom - y;
		}

		if (x1 < 0)
		{
			w += x1;
			x -= x1;
			x1 = 0;
		}

		if (y1 < 0)
		{
			h += y1;
			y -= y1;
			y1 = 0;
		}

		if (x1 + w > buffer.width)
		{
			w = buffer.width - x1;
		}
		if (y1 + h > buffer.height)
		{
			h = buffer.height - y1;
		}
		if (w <= 0 || h <= 0)
		{
			return;
		}

		final int[] image = buffer.pixels;
		final int iw = buffer.width;
		final int pw = width;

		for (int i = 0; i < h; i++)
		{
			int idx1 = x1 + ((y1 + i) * iw);
			int idx2 = x + ((y + i) * pw);

			for (int j = 0; j < w; j++)
			{
				pixels[idx2++] = image[idx1++];
			}
		}
	}
}
