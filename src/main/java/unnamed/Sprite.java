/*
 * Draws single frames from a sprite sheet in one of two layouts. In layout 1 the sheet is a grid
 * of equal cells: each frameIndices entry holds the cell number in its high byte and a drawRegion
 * transform in its low three bits, and the cell is split into row and column by the column count.
 * In layout 2 each frameRects entry packs source x and y into word 0, width and height into word
 * 1, and a transform into word 2, which a flipFlags value other than -1 XORs into the stored
 * transform.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	public Image image;
	public short frameWidth;
	public short frameHeight;
	public int columns;
	public short[] frameIndices;
	public int[][] frameRects;
	public byte layout = 1;

	public Sprite(Image img, short w, short h, short[] indices)
	{
		this.image = img;
		this.frameWidth = w;
		this.frameHeight = h;
		this.columns = (byte) (img.getWidth() / this.frameWidth);
		this.frameIndices = indices;
	}

	public Sprite(Image img, int[][] rects)
	{
		this.layout = 2;
		this.image = img;
		this.frameRects = rects;
	}

	public final void drawFrame(Graphics g, int index, int x, int y, int flipFlags)
	{
		byte cell = 0;
		if (this.layout == 1)
		{
			cell = (byte) (this.frameIndices[index] >> 8);
		}

		int srcX;
		int srcY;
		int w;
		int h;
		int trans;
		if (this.layout == 1)
		{
			// An entry of 0x0305 on a sheet 4 cells wide gives cell 3, row 0, column 3 and
			// transform 5.
			srcY = cell / this.columns;
			srcX = cell % this.columns;
			w = this.frameWidth;
			h = this.frameHeight;
			int pixelX = w * srcX;
			int pixelY = h * srcY;
			trans = this.frameIndices[index] & 7;
			g.drawRegion(this.image, pixelX, pixelY, w, h, trans, x, y, 20);
		}
		else
		{
			srcY = this.frameRects[index][0] & '\uffff';
			srcX = this.frameRects[index][0] >> 16;
			w = this.frameRects[index][1] >> 16;
			h = this.frameRects[index][1] & '\uffff';
			int trans1 = this.frameRects[index][2];
			if (flipFlags != -1)
			{
				trans = trans1 ^ flipFlags;
			}
			else
			{
				trans = trans1;
			}
			g.drawRegion(this.image, srcX, srcY, w, h, trans, x, y, 20);
		}
	}

	public final void drawFrame(Graphics g, int index, int x, int y)
	{
		this.drawFrame(g, index, x, y, -1);
	}

	public final int getFrameHeight(int index)
	{
		return this.layout == 1 ? this.frameHeight : this.frameRects[index][1] & '\uffff';
	}

	public final int getFrameWidth(int index)
	{
		return this.layout == 1 ? this.frameWidth : this.frameRects[index][1] >> 16;
	}
}
