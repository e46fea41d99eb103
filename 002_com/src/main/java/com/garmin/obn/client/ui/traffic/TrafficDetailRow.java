package com.garmin.obn.client.ui.traffic;

import com.garmin.obn.client.ui.Display;
import com.garmin.obn.client.ui.Palette;
import com.garmin.obn.client.ui.Sizeable;

import unnamed.Font;
import unnamed.Graphics;
import unnamed.TrafficIcons;

/**
 * Represents a draw-on-demand row in the list.
 */
public final class TrafficDetailRow implements Sizeable
{
    /** Index of the icon to render; -1 if icon is not applicable */
    private final int iconIndex;

    /** The text */
    private final String text;

    /** Whether or not to apply the 'severe' icon */
    private final boolean severe;

    /** The font to use for this row */
    private final Font font;

    /** The height */
    private final int height;

    /**
     * Creates a traffic detail row.
     * 
     * @param iconIndex The icon index; -1 if no icon is to be drawn
     * @param text The text
     * @param severe Whether or not to apply the severity icon
     * @param andMore Whether or not this row continues on the next row
     * @param font The font to use for this row
     */
    public TrafficDetailRow (int iconIndex, final String text, boolean severe, boolean andMore,
            final Font font)
    {
        this.iconIndex = iconIndex;
        this.text = text;
        this.severe = severe;
        this.font = font;

        // Compute the height
        int fontHeight = font.getHeight();
        // The last row is at least 40 high: font height 16 gives 40, and font height 48 gives 48.
        if (andMore)
        {
            // The text has more text on the next row. If this row has an
            // icon, the height accounts for the icon. Otherwise, keep the
            // height to that of the text.
            if (iconIndex != -1)
            {
                // With an icon on a continued row, a font taller than 40 sets the height to
                // padding plus font height. Otherwise the text is centred on the icon. With font
                // 16 and padding 4 the height is 20 + 8 + 4 = 32.
                if (fontHeight > 40)
                {
                    this.height = Display.getPadding() + fontHeight;
                }
                else
                {
                    // the text height is less than the icon height; center
                    // vertically about the icon's center
                    this.height = 20 + (fontHeight >> 1) + Display.getPadding();
                }
            }
            else
            {
                this.height = fontHeight;
            }
        }
        else
        {
            // This is the last row. Compute the row height based on the
            // text height. In case the text is so small that it would look
            // wrong, we should set a minimum height.
            this.height = Math.max(40, fontHeight);
        }
    }

    //
    // Sizeable implementation
    //

    public final int measure (Graphics g, int x, int y)
    {
        // The caller's font is restored before returning.
        Font prevFont = g.getFont();
        g.setFont(font);

        // Draw the icon at the start of the row.
        int textY = y;
        if (iconIndex != -1)
        {
            // The icon is centred 20 pixels right of x and 20 pixels below the padded top, inside
            // a 40-pixel square.
            int iconRowY = y + Display.getPadding();
            if (severe)
            {
                TrafficIcons.paintSevereIcon(g, iconIndex, x + 20, iconRowY
                        + 20);
            }
            else
            {
                TrafficIcons.paintIcon(g, iconIndex, x + 20, iconRowY
                        + 20);
            }

            int fontHeight = font.getHeight();
            if (fontHeight < 40)
            {
                // Text shorter than the icon is centred on the icon's centre. Font height 16 puts
                // it 12 pixels below iconRowY.
                textY = iconRowY + 20 - (fontHeight >> 1);
            }
        }

        // Print the text
        g.setColor(Palette.getColor(19));
        // Text always starts after the 40-pixel icon column, so lines without an icon align with
        // lines that have one.
        int textX = x + (40 + Display.getPadding());
        g.drawString(text, textX, textY, 0);

        g.setFont(prevFont);

        // Returns the height fixed in the constructor, not one measured from what was drawn.
        return height;
    }

    public final int getMeasuredSize ()
    {
        return height;
    }
}
