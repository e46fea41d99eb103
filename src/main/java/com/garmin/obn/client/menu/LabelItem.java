/*
 * Draws a full-width header bar: a themed background band with two separator lines beneath it, one
 * line of text truncated with an ellipsis to fit, and an optional icon at the right edge. The
 * constructors funnel into one private constructor that fixes the bar height from the screen unit
 * width and shrinks an oversized icon; paint then lays everything out from that height, the screen
 * width and the menu margin.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.i18n.Resources;

import unnamed.TextWrap;

/**
 * Simple Label widget that may optionally contain an image
 *
 */
public class LabelItem {

    /**
     * Text displayed by this control.
     */
    private String text = null;

    /**
     * Optional icon displayed in addition to the text
     */
    private GfxImage icon;

    protected LabelItem() {
        this( null, null, 20, true );
    }

    /**
     * Passes true for the localized flag, so paint draws the text as given without translation.
     */
    public LabelItem( String label ) {
        this( label, null, 20, true );
    }

    public boolean isFocusable() {
        return true;
    }


    /**
     * Passes false for the localized flag, so paint runs the text through Resources.translate
     * before drawing.
     */
    public LabelItem( String label, boolean isLocalized ) {
        this( label, null, 20, false );
    }

    private int alignment;
    private int height = 0;
    private GfxFont font = null;
    private boolean localized;

    private LabelItem( String label, GfxImage img, int flags,
                      boolean isLocalized ) {

        text = label;
        height = PageDrawing.getScreenUnitWidth();
        icon = img;
        // The icon keeps a 4 pixel allowance inside the bar; for example, with height 30 a 28
        // pixel icon gives 32 > 30 and is scaled to 26 pixels tall.
        if ( icon != null && icon.getHeight() + 4 > height )
            icon = FontFactory.scaleImage( icon,
                                           icon.getWidth(),
                                           height - 4, true );
        localized = isLocalized;
        alignment = 20;
    }

    public void paint( MidpGfx g, Object selectedItem ) {

        int oldColor = 0;
        int newColor = 0;
        GfxFont oldFont = g.getFont();

        // The band covers rows 0 to height-3, and rows height-2 and height-1 get the two separator
        // lines drawn next; oldColor and newColor hold these y positions, not colors.
        g.setColor( ThemePalette.colorAt( 40 ) );
        g.fillRect( 0,
                    0,
                    PageManager.getScreenWidth(),
                    height - 2 );

        oldColor = height - 2;
        g.setColor( ThemePalette.colorAt( 41 ) );
        g.drawLine( 0, oldColor,
                    PageManager.getScreenWidth(),
                    oldColor );

        newColor = height - 1;
        g.setColor( ThemePalette.colorAt( 42 ) );
        g.drawLine( 0, newColor,
                    PageManager.getScreenWidth(),
                    newColor );

        // newColor now holds the band height, and text and icon are vertically centered on half of
        // it; with height 30 the text top is 14 minus half the font height.
        newColor = height - 2;
        g.setColor( ThemePalette.colorAt( 43 ) );

        // ensure that a valid font is loaded
        if ( font == null )
            font = FontFactory.getFontForHeight(
                PageDrawing.getMenuWidth(), 1 );

        g.setFont(  font );

        int margin = PageDrawing.getMenuMargin();
        // With an icon, a third margin separates text from icon: screen 240, margin 5 and icon 20
        // leave 240 - 15 - 20 = 205 pixels for text.
        int maxWidth = icon == null
                       ? PageManager.getScreenWidth() - (margin << 1)
                       : PageManager.getScreenWidth() - 3 * margin
                         - icon.getWidth();

        String dispText = localized ? text
                                    : Resources.translate( text );
        int limit = font.stringWidth( dispText );
        if ( limit > maxWidth )
            dispText = TextWrap.truncateWithEllipsis(
                dispText, maxWidth, font );

        // alignment is set to 20 by the constructor, so its low bit is clear and the text starts
        // at the left margin; the centering branch runs only when that bit is set.
        int xpos = margin;

        // this could be a truncated label which requires the text to
        // be centered, rather than the label itself
        if ( (alignment & 1) != 0 )
            xpos = PageManager.getScreenWidth() >> 1;

        // place text on the screen
        g.drawString(
            dispText,
            xpos,
            (newColor >> 1) - (font.getHeight() >> 1),
            alignment );

        if ( icon != null ) {
            int imgLeft = PageManager.getScreenWidth() - icon.getWidth() - margin;
            int imgTop = (newColor >> 1) - (icon.getHeight() >> 1);

            g.drawImage( icon, imgLeft, imgTop, 20 );
        }

        // Only the font is restored; the color is left as the last one set.
        g.setFont( oldFont );
    }

    public int getHeight() {
        return height;
    }

    public final void setHeight( int h ) {
        height = h;
    }

    public final void setText( String label ) {
        text = label;
    }

    public final void setFont( GfxFont fnt ) {
        font = fnt;
    }
}
