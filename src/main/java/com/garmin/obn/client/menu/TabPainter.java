/*
 * Paints one cell of a ScrollList: a filled background with top, left and right borders, a
 * gradient bar when the cell's index is the list's selected index, and the label text from the
 * ItemSource wrapped inside the cell.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.MidpGfx;

/**
 * Paints one item cell, highlighted when selected.
 */
final class TabPainter implements MenuItemRenderer {

    public final void paint( MidpGfx g, ScrollList source, ItemSource dp,
                       int index, int x, int y, int width, int height ) {

        boolean selected = source.getSelectedIndex() == index;

        g.setColor( ThemePalette.colorAt( 1 ) );
        g.fillRect( x, y, width, height );

        g.setColor( ThemePalette.colorAt( 30 ) );
        g.drawLine( x, y, x + width - 1, y );
        g.drawLine( x, y, x, y + height - 1 );
        g.drawLine( x + width - 1, y, x + width - 1, y + height - 1 );

        if ( selected ) {
            PageDrawing.drawGradientBar(
                g, x + 1, y + 1, width - 2, height - 1,
                ThemePalette.colorAt( 34 ),
                ThemePalette.colorAt( 35 ) );
        }

        int margin = PageDrawing.getInnerBorderWidth();

        g.setColor( selected
            ? ThemePalette.colorAt( 9 )
            : ThemePalette.colorAt( 8 ) );

        // The IntTriple carries the text color in Z and the values 1 and 4 in X and Y; getLabel
        // may change any of them, and a changed color is applied before the text is drawn.
        int oldColor = g.getColor();
        IntTriple style = new IntTriple();
        style.setZ( oldColor );
        style.setX( 1 );
        style.setY( 4 );

        String text = dp.getLabel( index, style );
        if ( (oldColor = style.getZ()) != g.getColor() )
            g.setColor( oldColor );

        PageDrawing.drawWrappedText( g,
                                     text,
                                     x + margin + 1, y + 1,
                                     width, height - 1,
                                     1, style.getX(), style.getY() );
    }
}
