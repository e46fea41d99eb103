package com.garmin.obn.client.menu;

import java.util.Vector;

import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.sys.Platform;

/**
 * Menu entry that draws underlined text lines and opens its link on request.
 *
 */
public final class TextList implements MenuListener {

    private String label = null;
    private GfxFont font = null;

    private int textTop = 0;
    private int height = 0;

    private Vector lines;

    public TextList( String pwn, Vector lines, GfxFont font ) {
        // This label is what openLink hands to the platform request.
        this.label = pwn;
        this.lines = lines;
        this.font = font;

        int vmargin = font.getHeight() >> 1;
        // Total height is the lines plus half a line. Example: 3 lines at 16 pixels gives 56.
        height = lines.size() * font.getHeight() + vmargin;
    }

    /**
     * Draws the lines unselected.
     *
     * @param con graphics context
     * @param width left edge of the text
     * @param height top edge of the text
     * @return the total height of the lines
     */
    public final int draw( MidpGfx con, int width, int height ) {

        return paintLines( con, width, height, false );
    }

    public final int paintLines( MidpGfx g, int width, int height,
                           boolean setIsActive ) {

        // Drawing starts a quarter of the font height below the given top, and that position is
        // kept for getTextTop. Example: top 10 with a 16 pixel font gives 14.
        textTop = height += font.getHeight() >> 2;

        GfxFont oldFont = g.getFont();
        int lineWidth = 0;
        int oldColor = g.getColor();

        g.setFont( font );
        int scaledHeight = font.getHeight();

        int ypos = textTop;

        for ( int c = 0, len = lines.size(); c < len; c++ ) {
            String line = (String) lines.elementAt( c );
            // Width is measured on the trimmed line, so leading or trailing spaces get no
            // background or underline.
            lineWidth = font.stringWidth( line.trim() );
            if ( setIsActive ) {
                // clear text background
                if ( ThemePalette.isPaletteActive() )
                    g.setColor( ThemePalette.colorAt( 40 ) );
                else
                    g.setColor( 0xFFFFFFFF );

                // The background box starts one pixel left of the text and is 2 pixels wider and
                // one pixel taller than the line.
                g.fillRect( width - 1, ypos, lineWidth + 2, scaledHeight + 1 );

                if ( ThemePalette.isPaletteActive() )
                    g.setColor( ThemePalette.colorAt( 43 ) );
                else
                    g.setColor( 0xFF000000 );
            }
            else {
                g.setColor( ThemePalette.colorAt( 18 ) );
                g.fillRect( width - 1, ypos, lineWidth + 2, scaledHeight + 1 );

                if ( ThemePalette.isPaletteActive() )
                    g.setColor( 0xFF0000FF );
                else
                    g.setColor( ThemePalette.colorAt( 19 ) );
            }

            g.drawString( line, width, ypos, 0 );
            // The underline sits on the last pixel row of each line.
            g.drawLine( width, ypos + scaledHeight - 1,
                        width + lineWidth, ypos + scaledHeight - 1 );
            ypos += scaledHeight;
        }

        g.setColor( oldColor );
        g.setFont( oldFont );

        // Returns the height fixed in the constructor, not the position reached while drawing.
        return this.height;
    }

    public final void openLink() {
        try {
            // The midlet is refreshed only when the platform request returns true; exceptions are
            // printed and swallowed.
            if ( Platform.platformRequest( label ) )
                Platform.refreshMidlet();
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the total height of the lines.
     *
     * @return the total height of the lines.
     */
    public final int getHeight() {

        return height;
    }

    /**
     * Returns the vertical position where the lines were last drawn.
     *
     * @return the position in screen coordinates along the top edge where this
     *         TextList begins drawing.
     */
    public final int getTextTop() {

        return textTop;
    }
}
