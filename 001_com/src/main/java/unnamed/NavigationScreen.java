/*
 * Lays out a navigation text screen as a top text bar with a map area below it. The layout lives
 * in static fields shared by all instances. The constructor computes it from the MapOverlay screen
 * size while it is still unset, and onSizeChanged recomputes it. paintItem picks up to two lines
 * of text for paintLines, and resetPainter draws the top bar background.
 */
package unnamed;

public class NavigationScreen extends TextScreen {

  private static int screenWidth2;
  private static RotatedRect screenArea;
  private static int topBarHeight;
  private static Bitmap backgroundImage;


  public NavigationScreen()
  {
    if ( null == screenArea ) {
      onSizeChanged( MapOverlay.screenWidth, MapOverlay.screenHeight );
      StringBuffer s = getDebugBuffer();
      s.append( "top bar height=" + topBarHeight + "\n" );
      s.toString();
    }
  }


  protected final void paintText( Graphics2 painter, String text )
  {
  }


  protected final void paintFrame( Graphics2 painter )
  {
  }


  protected final void paintItem( Graphics2 painter, int desiredDirection, boolean drawClosestRoad, String closestRoad )
  {
    if ( null == painter ) {
      return;
    }
    String t1 = null;
    String t2 = null;
    // With drawClosestRoad the first line is the translated going-text plus the direction name;
    // otherwise a direction other than -1 shows the ready text, and with neither both lines stay
    // null.
    if ( drawClosestRoad ) {
      StringBuffer direction = new StringBuffer( Resources.translate( "TXT_GOING" ) );
      direction.append( " " );

      direction.append( FormatUtil.directionName( desiredDirection, true ) );
      // The road name line is left out on trackball devices.
      if ( !SysPageSettings.isTrackball() ) {
        t2 = closestRoad;
      }
      t1 = direction.toString();
    } else if ( desiredDirection != -1 ) {
      if ( !SysPageSettings.isTrackball() ) {
        t2 = closestRoad;
      }
      t1 = Resources.translate( "TXT_READY_TO_NAVIGATE" );
    }
    paintLines( painter, t1, t2 );
  }


  protected final void paintValue( Graphics2 painter, int value )
  {
  }


  protected final void paintStatus( Graphics2 painter )
  {
  }


  protected final void resetPainter( Graphics2 painter )
  {
    Bitmap bgImg = backgroundImage;
    Graphics2 g = painter;
    if ( null != g ) {
      try {
        g.drawImage( bgImg, 0, 0, 20 );
      } catch ( Exception e ) {}
    }
  }


  protected final void paintRow( Graphics2 painter, int i, String symbol, String text )
  {
  }


  protected final void paintHeader( Graphics2 painter )
  {
  }


  protected final void onSizeChanged( int width, int height )
  {
    MapOverlay.screenWidth = width;
    MapOverlay.screenHeight = height;
    initLayout();
    screenWidth2 = width;
    topBarHeight = MapOverlay.defaultFont.getHeight();
    // The top bar is the font height plus a 4-pixel margin; with height 320 and a 16-pixel font
    // the bar is 20, the map area 300, and the rectangle's second argument 320.
    int topBorderMargin = 4;
    topBarHeight += topBorderMargin;
    backgroundImage = TextScreen.createTextImage( width, topBarHeight );
    int areaHeight = height - topBarHeight;
    screenArea = new RotatedRect( 0, topBarHeight + areaHeight, width, areaHeight );
  }


  protected final RotatedRect getMapArea()
  {
    return screenArea;
  }


  protected final int getScreenWidth()
  {
    return screenWidth2;
  }

}
