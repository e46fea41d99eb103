/*
 * Fixed text with drawing flags that draws at a given left and bottom position and returns the
 * bottom moved down one font line, so that labels can be stacked.
 */
package com.garmin.obn.client.ui;

import unnamed.Graphics2;

final class TextLabel
{
    private final String text;
    private final int flags;

    public TextLabel( String text, int flags )
    {
        this.text = text;
        this.flags = flags;
    }

    public final int drawText( Graphics2 g, int left, int bottom )
    {
        g.drawString( this.text, left, bottom, 0x10 | this.flags );
        bottom += g.getFont().getHeight();
        return bottom;
    }
}
