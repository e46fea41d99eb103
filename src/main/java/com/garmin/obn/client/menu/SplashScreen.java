/*
 * Shows a full-screen splash page: a black background, a tiled strip and a logo banner near the
 * top, a centered icon, and message strings packed into lines centered above a reserved progress
 * area. Painting computes all positions from the clip size and the banner height on each call,
 * while the packed lines are built once on first paint and cached. Activation shows the progress
 * callback as a popup, and a StopCommand dispatched while this page is current pops it off the
 * page stack.
 */
package com.garmin.obn.client.menu;

import java.util.Vector;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.syspage.MenuItem;

/**
 * Page that displays a banner, a centered icon and wrapped message lines.
 * It pops itself when a StopCommand is dispatched while it is the current
 * page.
 */
public final class SplashScreen extends ContainerPanel {

    private final GfxImage icon;
    private String[] messages;
    private ProgressPage callback;

    private Vector wrappedLines;

    private GfxImage banner;
    private GfxImage background;

    public SplashScreen( ProgressPage progressCB,
                         GfxImage icon,
                         String[] messages ) {

        this( progressCB, icon, messages,
              ImageCache.getImage( "/garmin_logo.png" ), //$NON-NLS-1$
              ImageCache.getImage( "/black_banner.png" ) ); //$NON-NLS-1$
    }

    private SplashScreen( ProgressPage progressCB, GfxImage icon,
                          String[] messages, GfxImage banner,
                          GfxImage color ) {
        callback = progressCB;
        this.icon = icon;
        this.messages = messages;
        this.banner = banner;
        background = color;
        // Starts hidden, overriding the visible flag the base constructor sets to true.
        visible = false;
    }

    /**
     * Replaces the base hook that activateComponents calls, so activation shows the progress popup
     * instead of calling onShow on components; without a callback it does nothing.
     */
    public final void destroyComponents() {
        if ( callback != null )
            PageManager.showPopup( callback );
    }

    public final void dispatchEvent( MenuItem item ) {
        super.dispatchEvent( item );

        // dismiss the page on a stop command
        if ( item instanceof StopCommand )
            // ensure that the current page is this page
            if ( PageManager.getCurrentPage() == this )
                PageManager.popPage();
    }

    protected final void paint( MidpGfx g ) {
        PageDrawing.fillScreen( g );

        GfxFont textFont = null;

        int width = g.getClipWidth();

        // reserve space for the progress area
        int progressHeight = callback != null
            ? ProgressPage.getTotalHeight()
            : ProgressPage.getPreferredHeight();

        // Message lines are stacked upward from textTop; the reserved height is the full progress
        // height when a callback exists and the preferred height otherwise.
        int textTop = g.getClipHeight() - progressHeight;

        textFont = FontFactory.getFont( 129, 0, 8 );

        g.setFont( textFont );

        g.setColor( 0 );

        g.fillRect( 0, 0,
                    PageManager.getScreenWidth(),
                    PageManager.getScreenHeight() );

        // Without a banner the strip row falls back to the screen unit width; with a 20 pixel
        // banner it is 40, and the banner is placed at half that, y 20, with x at width/40.
        int bannerTop = banner != null
                        ? banner.getHeight() << 1
                        : PageDrawing.getScreenUnitWidth();

        int iconLeft = width / 40;

        // tile the background image along the banner row
        if ( background != null )
            for ( int colorX = 0; colorX < width; colorX++ )
                g.drawImage( background,
                             colorX, bannerTop,
                             20 );

        if ( banner != null ) {
            g.drawImage( banner,
                         iconLeft,
                         (bannerTop >> 1),
                         6 );
        }

        // Packed on the first paint and cached in wrappedLines for later paints.
        if ( wrappedLines == null ) {
            wrappedLines = new Vector();

            int messageCount = messages.length;
            if ( messageCount > 0 ) {
                int index = 0;
                String result = null;
                int maxWidth = PageManager.getScreenWidth();
                StringBuffer message = new StringBuffer( messages[0] );
                // Greedy packing: each message is appended after a space, and when the joined text
                // exceeds the screen width, the text before that message becomes a line and a new
                // line starts with it. If "A B" fits but "A B C" does not, the lines are "A B" and
                // "C". A single message is never split, even when wider than the screen.
                for ( index = 1; index < messageCount; index++ ) {
                    message.append( ' ' );
                    result = message.toString().trim();

                    message.append( messages[index] );
                    if ( textFont.stringWidth( message.toString() )
                        > maxWidth ) {

                        wrappedLines.addElement( result );
                        message = new StringBuffer( messages[index] );
                    }
                }

                // The line still being built is added after the loop.
                wrappedLines.addElement( message.toString() );
            }
        }

        // the message lines sit above the progress area
        int lineTop = textTop - textFont.getHeight() * wrappedLines.size() - 3;
        // With clip height 320, a 40 pixel progress area, a 16 pixel font and 2 lines, lineTop is
        // 280 - 32 - 3 = 245; the icon's center then sits midway between the strip row and the
        // first text line.
        int iconTop = (lineTop >> 1) - (icon.getHeight() >> 1) + (bannerTop >> 1);
        // messageIndex briefly holds the icon's x, centering it horizontally, before being reset
        // to serve as the line index.
        int messageIndex = (width >> 1) - (icon.getWidth() >> 1);

        g.drawImage( icon,
                     messageIndex,
                     iconTop,
                     0 );

        messageIndex = 0;
        g.setColor( 0xFFFFFF );

        for ( int msgSize = wrappedLines.size();
              messageIndex < msgSize;
              messageIndex++ ) {
            String message = (String) wrappedLines.elementAt( messageIndex );

            // Each line is centered horizontally, and the next one is placed one font height
            // lower.
            g.drawString( message,
                          textFont,
                          (width >> 1) - (textFont.stringWidth( message ) >> 1),
                          lineTop );

            lineTop += textFont.getHeight();
        }
    }
}
