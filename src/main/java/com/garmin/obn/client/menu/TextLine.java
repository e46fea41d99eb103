package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;

/**
 * A Renderable object which draws a String label into an MidpGfx context.
 */
public final class TextLine implements Renderable {
    private final String label;
    private final int color;
    private final GfxFont font;
    
    /**
     * Required constructor that defines which string to draw and in which GfxFont.
     *
     * @param label   The label to draw.
     * @param font    The font to use to draw the label.
     * @param color   Anchor flags combined with the top anchor when drawing.
     */
    public TextLine(String label, GfxFont font, int color) {
        this.label = label;
        this.color = color;
        this.font = font;
    }

    /**
     * Draw the label into an MidpGfx context at the specified location.
     *
     * @param g The MidpGfx context to draw into.
     * @param x The x-coordinate of the label's anchor point.
     * @param y The y-coordinate of the upper edge of the label's area.
     * @return The height of the label's font.
     */
    public final int draw(MidpGfx g, int x, int y) {
        // The caller's font is saved and restored, so drawing leaves it unchanged.
        GfxFont oldFont = g.getFont();

        g.setFont(font);
        // The color field is not a colour; it is merged into the anchor flags.
        g.drawString(label, x, y, 0x10 | color);

        int height = g.getFont().getHeight();

        g.setFont(oldFont);

        return height;
    }

    /**
     * Returns the font height, which the label text does not affect.
     */
    public final int getHeight() {
        return font.getHeight();
    }
}
