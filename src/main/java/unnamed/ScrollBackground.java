/*
 * Draws a background image tiled horizontally and offset by scrollX, eases scrollX toward a point
 * it centers on screen, and paints the match HUD: a timer, fighter names, round markers and health
 * and meter bars for two fighters. load must run before drawBackground or scrollTo, since both
 * read the image it sets and scrollTo clamps against the maxScroll it derives. The constructor
 * overwrites the static barWidth, which drawStatusBars then uses for both fighters' bars.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBackground
{
	public int viewWidth;
	public int viewHeight;
	public int scrollX = 0;
	public int maxScroll;
	public int tileCount;
	public Image background;
	public static int barWidth = 76;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public ScrollBackground(int w, int h)
	{
		this.viewWidth = w;
		this.viewHeight = h;
		// Each health bar gets half the width left after the 20-pixel timer box, minus 4; a width
		// of 176 gives (156 / 2) - 4 = 74.
		barWidth = (w - 20) / 2 - 4;
	}

	public final void unload()
	{
		this.background = null;
		this.scrollX = 0;
	}

	/**
	 * Four white copies offset by one pixel around x + 1 form an outline, and the stroke-colored
	 * copy at x + 1 is drawn last so it stays on top.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int align, int strokeColor)
	{
		g.setColor(16777215);
		g.drawString(text, x, y, align);
		g.drawString(text, x + 2, y, align);
		g.drawString(text, x + 1, y - 1, align);
		g.drawString(text, x + 1, y + 1, align);
		g.setColor(strokeColor);
		g.drawString(text, x + 1, y, align);
	}

	public final void drawBackground(Graphics g)
	{
		// Drawing viewWidth / imageWidth + 2 copies from -offset covers the partial tiles at both
		// edges; with a 100-pixel image and scrollX 250, offset is 50 and tiles start at -50, 50,
		// 150 and so on. The anchor 20 is TOP | LEFT, and the tiles sit on the bottom edge of the
		// view.
		int offset = this.scrollX % this.background.getWidth();

		for (int rep = 0; rep <= this.viewWidth / this.background.getWidth() + 1; ++rep)
		{
			g.drawImage(this.background, rep * this.background.getWidth() - offset, this.viewHeight - this.background.getHeight(), 20);
		}
	}

	public static void drawStatusBars(Graphics g, Fighter p1, Fighter p2, int elapsed)
	{
		byte hp1 = p1.health;
		byte hp2 = p2.health;
		byte meter1 = p1.meter;
		byte meter2 = p2.meter;
		// Health is treated as a percentage of barWidth: hp 50 with barWidth 74 gives 50 * 100 *
		// 74 / 10000 = 37 pixels.
		int healthWidth1 = hp1 * 100 * barWidth / 10000;
		int healthWidth2 = hp2 * 100 * barWidth / 10000;
		// A meter of 90 maps to 60 pixels, three 20-pixel segments; a meter of 45 gives 30, which
		// is one full segment plus a 10-pixel partial.
		int meterWidth1 = meter1 * 100 * 20 * 3 / 9000;
		int meterWidth2 = meter2 * 100 * 20 * 3 / 9000;
		g.setColor(16711680);
		g.setFont(font);
		g.fillRect((MatchCanvas.screenWidth - 20) / 2, 0, 20, 20);
		// elapsed is in milliseconds; 37500 shows the digits 3 and 7.
		int tensDigit = elapsed / 10000;
		int onesDigit = elapsed / 1000 % 10;
		GameScreen.digitSprite.drawFrame(g, tensDigit, (MatchCanvas.screenWidth - 20) / 2 + 3, 5);
		GameScreen.digitSprite.drawFrame(g, onesDigit, (MatchCanvas.screenWidth - 20) / 2 + GameScreen.digitSprite.frameWidth + 4, 5);
		drawOutlinedText(g, p1.characterName, 3, 20, 20, 16744512);
		int nameWidth2 = font.stringWidth(p2.characterName);
		int nameX2 = MatchCanvas.screenWidth - nameWidth2 - 3;
		drawOutlinedText(g, p2.characterName, nameX2, 20, 20, 16744512);
		int roundY = 20 + font.getHeight() + 2;

		int i;
		// One 5x5 box per roundsWon at a 7-pixel pitch; player 2's row is right-aligned.
		for (i = 0; i < p1.roundsWon; ++i)
		{
			GameScreen.drawFramedRect(g, 3 + i * 7, roundY, 5, 5, (byte) 15, 1727987712, 16777215);
			g.drawRect(3 + i * 7, roundY, 5, 5);
		}

		i = MatchCanvas.screenWidth - 3 - p2.roundsWon * 7;

		int m;
		for (m = 0; m < p2.roundsWon; ++m)
		{
			GameScreen.drawFramedRect(g, i + m * 7, roundY, 5, 5, (byte) 15, -1761673216, 16777215);
			g.drawRect(i + m * 7, roundY, 5, 5);
		}

		g.setColor(15461355);
		g.fillRect(0, 3, barWidth + 1, 1);
		g.fillRect(barWidth + 1, 3, 3, 4);
		g.setColor(10855845);
		g.fillRect(0, 10, barWidth + 1, 1);
		g.fillRect(barWidth + 1, 7, 3, 4);
		g.setColor(10813440);
		g.fillRect(0, 5, barWidth, 4);
		g.setColor(16773120);
		// Player 1's fill is right-aligned at barWidth, so it shrinks away from the left edge
		// toward the center.
		g.fillRect(barWidth - healthWidth1, 5, healthWidth1, 4);
		m = meterWidth1 / 20;

		for (i = 0; i < m; ++i)
		{
			g.setColor(15461355);
			g.fillRect(i * 20 + i, 12, 21, 1);
			g.fillRect(i * 20 + i, 18, 21, 1);
			if (p1.meter == 90)
			{
				// Full meter blinks between red and white
				if (MatchCanvas.instance.frameCounter % 10L / 5L == 0L)
				{
					g.setColor(16711680);
				}
				else
				{
					g.setColor(16777215);
				}
			}
			else
			{
				g.setColor(4750591);
			}

			g.fillRect(i * 20 + i, 14, 20, 3);
		}

		g.setColor(15461355);
		g.fillRect(m * 20 + m, 13, 20 * (3 - m), 1);
		g.fillRect(m * 20 + m, 18, 20 * (3 - m), 1);
		int partialWidth;
		partialWidth = meterWidth1 % 20;
		g.setColor(0);
		g.fillRect(m * 20 + m, 15, (3 - m) * 20, 2);
		g.setColor(11861760);
		g.fillRect(m * 20 + m, 15, partialWidth, 2);
		g.setColor(15461355);
		g.fillRect(MatchCanvas.screenWidth - barWidth - 1, 3, barWidth + 1, 1);
		g.fillRect(MatchCanvas.screenWidth - barWidth - 1 - 3, 3, 3, 4);
		g.setColor(10855845);
		g.fillRect(MatchCanvas.screenWidth - barWidth - 1, 10, barWidth + 1, 1);
		g.fillRect(MatchCanvas.screenWidth - barWidth - 1 - 3, 7, 3, 4);
		g.setColor(10813440);
		g.fillRect(MatchCanvas.screenWidth - barWidth, 5, barWidth, 4);
		g.setColor(16773120);
		// Player 2's fill starts at the inner end of its bar and is left-aligned, mirroring player
		// 1.
		g.fillRect(MatchCanvas.screenWidth - barWidth, 5, healthWidth2, 4);

		int n = meterWidth2 / 20;
		int l;
		// Segments count from the right edge inward, each 21 pixels apart, mirroring player 1's
		// row.
		for (l = 1; l <= n; ++l)
		{
			g.setColor(15461355);
			g.fillRect(MatchCanvas.screenWidth - l * 20 - l, 12, 20 + l, 1);
			g.fillRect(MatchCanvas.screenWidth - l * 20 - l, 18, 20 + l, 1);
			if (p2.meter == 90)
			{
				if (MatchCanvas.instance.frameCounter % 10L / 5L == 0L)
				{
					g.setColor(16711680);
				}
				else
				{
					g.setColor(16777215);
				}
			}
			else
			{
				g.setColor(4750591);
			}

			g.fillRect(MatchCanvas.screenWidth - l * 20 - l + 1, 14, 20, 3);
		}

		g.setColor(15461355);
		g.fillRect(MatchCanvas.screenWidth - 60 - n, 13, 20 * (3 - n) + n - 1, 1);
		g.fillRect(MatchCanvas.screenWidth - 60 - n, 18, 20 * (3 - n) + n - 1, 1);
		g.setColor(0);
		g.fillRect(MatchCanvas.screenWidth - 60 - n, 15, (3 - n) * 20, 2);
		partialWidth = meterWidth2 % 20;
		g.setColor(11861760);
		g.fillRect(MatchCanvas.screenWidth - n * 20 - n - partialWidth, 15, partialWidth, 2);
	}

	public final void load(String filenamePrefix) throws Exception
	{
		byte[] data = MatchCanvas.instance.readResource(new StringBuffer().append(filenamePrefix).append(".png").toString());
		this.background = Image.createImage(data, 0, data.length);
		// The scrollable world is twelve image widths wide.
		this.maxScroll = this.background.getWidth() * 12;
		this.scrollX = 0;
	}

	public final boolean scrollTo(int targetX, boolean instant)
	{
		// Centers the view on targetX, then clamps it to [0, maxScroll - viewWidth].
		int clamped = targetX - this.viewWidth / 2;
		if (clamped < 0)
		{
			clamped = 0;
		}

		if (clamped > this.maxScroll - this.viewWidth)
		{
			clamped = this.maxScroll - this.viewWidth;
		}

		// Returns false only when the view already sits at the target; otherwise it moves and
		// returns true, so callers can repeat until false.
		if (this.scrollX == clamped)
		{
			return false;
		}
		else
		{
			if (instant || clamped != this.scrollX)
			{
				// Move at most 6 pixels per call unless instant
				if (instant || Math.abs(this.scrollX - clamped) <= 6)
				{
					this.scrollX = clamped;
				}
				else if (this.scrollX - clamped > 0)
				{
					this.scrollX -= 6;
				}
				else
				{
					this.scrollX += 6;
				}
			}

			return true;
		}
	}
}
