package com.garmin.obn.client.ui.traffic;

import com.garmin.obn.client.menu.Renderable;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;

import unnamed.TrafficIcons;

/**
 * A simple wrapper class that holds the information needed to draw one line
 * on the traffic detail screen. Methods are provided to retrieve its size
 * and draw to a graphics context.
 * 
 */
public final class TrafficListItem implements Renderable
{
	/**
	 * -1 means the line has no icon.
	 */
	private final int iconIndex;
	private final String text;
	private final boolean bold;
	private final GfxFont font;
	private final int height;

	/**
	 * Creates a traffic list item.
	 * 
	 *  @param iconIndex the icon, if any to draw at the beginning of the line
	 *  @param text the text to show after the icon (if any)
	 *  @param bold true to draw the icon as a severity bar instead of a sprite
	 *  @param lead true whether this line should count a leading line in size
	 *  @param font the font the line should be drawn with
	 */
	public TrafficListItem(int iconIndex, String text, boolean bold, boolean lead, GfxFont font)
	{
		this.iconIndex = iconIndex;
		this.text = text;
		this.bold = bold;
		this.font = font;

		int imgSize = TrafficIcons.getIconSize();
		int fontHeight = font.getHeight();

		// Lead lines: with an icon and a font taller than it, the height is font + border.
		// Otherwise it is icon/2 + font/2 + border; for example, icon 16, font 10, border 2 gives
		// 8 + 5 + 2 = 15. Non-lead lines use the larger of icon and font.
		if (lead)
		{
			// add a ruled line by making the output grow larger than the font
			if (iconIndex != -1)
			{
				// we have an icon that is now bottom aligned
				if (fontHeight > imgSize)
				{
					// the icon is smaller than the font
					// push the bottom of the text down some
					this.height = fontHeight + PageDrawing.getInnerBorderWidth();
				}
				else
				{
					// the font is smaller than the icon
					// push the text down so that the bottom is aligned with the icon
					this.height = (imgSize >> 1) + (fontHeight >> 1) + PageDrawing.getInnerBorderWidth();
				}
			}
			else
			{
				// consider the text as normal
				this.height = fontHeight;
			}
		}
		else
		{
			// whichever is largest (icons may be smaller than the font)
			this.height = Math.max(imgSize, fontHeight);
		}
	}

	/**
	 * Draw this line to a graphics context. The parameters specify the upper
	 * left corner of the area to draw this into.
	 * 
	 * @param gfx the graphics context to draw this line to
	 * @param x the x coordinate to draw the line at (far left)
	 * @param y the y coordinate to draw the line at (top of height)
	 * @return the height of the line (which is the same as <code>getHeight()</code>)
	 */
	public final int draw(MidpGfx gfx, int x, int y)
	{
		// save the current font (we'll need to change it)
		// all of the words in the list have the same font,
		// so changing it for this function is okay
		GfxFont oldFont = gfx.getFont();

		// The caller's font is restored before returning.
		gfx.setFont(this.font);

		int imgSize = TrafficIcons.getIconSize();
		// The icon is drawn at half the icon size in from the line's corner, shifted down by one
		// border.
		int offset = imgSize >> 1;
		int textY = y;

		if (iconIndex != -1)
		{
			// center the image and align the text next to it
			// the text is centered next to the image
			// but the row is top aligned
			// so the text may need to be adjusted down to match
			int iy = y + PageDrawing.getInnerBorderWidth();

			// Perform the actual drawing
			if (bold)
			{
				TrafficIcons.drawSeverityBar(gfx, iconIndex, x + offset, iy + offset);
			}
			else
			{
				TrafficIcons.drawSpriteAt(gfx, iconIndex, x + offset, iy + offset);
			}

			// A font shorter than the icon is centred on it. With y = 0, border 2, icon 16 and
			// font 10: 2 + 8 - 5 = 5.
			if (font.getHeight() < imgSize)
			{
				textY = iy + offset - (font.getHeight() >> 1);
			}
		}

		gfx.setColor(ThemePalette.colorAt(19));

		// The text always starts after the icon column, even without an icon, so wrapped lines
		// stay aligned.
		int textX = x + imgSize + PageDrawing.getInnerBorderWidth();

		// Draw the text
		gfx.drawString(this.text, textX, textY, 0);
		gfx.setFont(oldFont);
		return this.height;
	}

	/**
	 * Returns the height of this line.
	 * 
	 * @return the height of this line
	 */
	public final int getHeight()
	{
		return this.height;
	}
}
