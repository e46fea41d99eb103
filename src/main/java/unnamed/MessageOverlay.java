/*
 * Drawing helpers for an overlay that shows messages: a status string shortened to fit, a progress
 * bar near the bottom of the screen, a gradient bitmap, and text in theme colour 46 at the
 * top-left. Shortened text is held in lastText with its source string in lastKey, so redrawing the
 * same string skips ellipsize. Subclasses supply the font size and resize handling. Screen size,
 * fonts and canvas setup come from inherited state.
 */
package unnamed;

import com.garmin.obn.client.menu.ColorUtil;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.gfx.MidpGfx;

import javax.microedition.lcdui.Graphics;

public abstract class MessageOverlay
    extends MapOverlay
{

  private String lastText;
  private String lastKey;

  /**
   * Delegates to drawWrappedText, so a blank text or a null graphics draws nothing.
   */
  protected final void drawStatusText( MidpGfx g, String text, String caption ) {
    drawWrappedText( g, text, caption );
  }

  protected abstract void onResize( int width, int height );

  protected abstract int getFontSize();

  protected final void drawCaption( MidpGfx g, String s ) {
  }

  protected final void onVisibilityChanged( boolean isVisible ) {
    dayMode = isVisible;
  }

  protected final void drawWrappedText( MidpGfx g, String str, String preget ) {
    if ( g == null || str == null || str.trim().length() == 0 ) {
      return;
    }
    // the shortened text is cached for the last string drawn
    if ( !str.equals( lastKey ) || lastText == null ) {
      lastText = ellipsize( str, getFontSize(), defaultFont );
      lastKey = str;
    }
    str = lastText;
    prepareCanvas( g );
    drawLabelWithFont( g, str, defaultFont );
  }

  protected static GfxImage createBitmap( int width, int height ) {
    if ( width <= 0 || height <= 0 ) {
      return null;
    }
    GfxImage img;
    try {
      img = GfxModule.createBlankImage( width, height );
      final MidpGfx g = img.getGraphics();
      PageDrawing.drawGradientBar( g, 0, 0, width, height,
          ThemePalette.colorAt( 44 ),
          ThemePalette.colorAt( 45 ) );
      g.setColor( ColorUtil.rgb( 0x00, 0x5D, 0x00 ) );
      g.fillRect( 0, height - 1, width, 1 );
    } catch ( Exception e ) {
      return null;
    }
    return img;
  }

  /**
   * Draws a progress bar with the specified message.
   *
   * @param g
   *            the graphics object to use for drawing
   * @param progressMsg
   *            the text to display with the bar
   * @param progressTotal
   *            integer percentage 0..100 of progress complete
   */
  protected final void drawProgressBar( MidpGfx g, String progressMsg, int progressTotal ) {
    // Values outside 0..100 draw nothing rather than being clamped.
    if ( ( ( progressTotal < 0 ) || ( progressTotal > 100 ) ) ) {
      return;
    }
    final int margin = zoomOutSmallDay.getWidth();
    final int barHeight = ProgressPage.getPreferredHeight();
    // The bar is 90% of the width left after two margins, and it is centred. Width 240 and margin
    // 16 give (240 - 32) * 9 / 10 = 187 and x1 = 120 - 93 = 27. Its bottom edge sits half a bar
    // height above the screen bottom.
    final int barWidth = ( screenWidth - ( margin << 1 ) ) * 9 / 10;
    final int x1 = ( screenWidth >> 1 ) - ( barWidth >> 1 );
    final int y1 = screenHeight - barHeight - ( barHeight >> 1 );

    ProgressPage.drawFrame( g, x1, y1, barWidth, barHeight );
    ProgressPage.drawProgress( g, x1, y1, barWidth, barHeight, progressTotal, progressMsg );
  }

  protected final void drawTextWithFont( MidpGfx g, String text, GfxFont font ) {
    if ( g == null || text == null || text.trim().length() == 0 ) {
      return;
    }
    g.setColor( ThemePalette.colorAt( 46 ) );
    // A null font falls back to defaultFont. The text is anchored top-left at (4, 2).
    g.setFont( font == null ? defaultFont : font );
    g.drawString( text, 4, 2, Graphics.TOP | Graphics.LEFT );
  }

  /**
   * Draws the same way as drawTextWithFont. drawWrappedText draws its shortened text through this
   * method.
   */
  protected final void drawLabelWithFont( MidpGfx g, String text, GfxFont font ) {
    if ( g == null || text == null || text.trim().length() == 0 ) {
      return;
    }
    g.setColor( ThemePalette.colorAt( 46 ) );
    g.setFont( font == null ? defaultFont : font );
    g.drawString( text, 4, 2, Graphics.TOP | Graphics.LEFT );
  }

}
