/*
 * Holds a fixed text, font and alignment. measure draws the text with that font set temporarily,
 * restores the previous font, and returns the line height; getMeasuredSize returns the same height
 * without drawing.
 */
package com.garmin.obn.client.ui;

import unnamed.Font;
import unnamed.Graphics;

public final class TextLabel2
implements Sizeable
{

    private final String text;

    private final int alignFlags;

    private final Font font;

    public TextLabel2( String text, Font font, int alignment )
    {
        this.text = text;
        this.alignFlags = alignment;
        this.font = font;
    }

    public final int measure( Graphics g, int width, int height )
    {
        Font old = g.getFont();
        g.setFont( this.font );
        // The width and height arguments serve as the drawing position, and 16 is added to the
        // stored alignment flags.
        g.drawString( this.text, width, height, this.alignFlags | 16 );
        int h = g.getFont().getHeight();
        g.setFont( old );
        return h;
    }

    public final int getMeasuredSize()
    {
        return this.font.getHeight();
    }
}
