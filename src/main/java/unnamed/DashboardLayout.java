/*
 * Lays out and paints a landscape navigation screen: a bubble and top bar at the top, a background
 * image along the bottom, and the map area between them. Every layout field is static, so the
 * first instance runs onResize, and every later instance reuses the result. onResize loads the
 * bubble and the day background scaled to the screen width, then calls initFonts. It then derives
 * every rectangle from the background size, on a grid 320 units wide and 31 units tall. Each paint
 * method takes the day background while the theme palette is active and otherwise the night image,
 * which is loaded on first use, and it draws only when that image exists.
 */
package unnamed;

import com.garmin.obn.client.menu.CdpProvider;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxRect;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.gfx.MidpSprite;

import javax.microedition.lcdui.Graphics;

/** Painter that shows a dashboard as its bottom area. */
public final class DashboardLayout extends NavPainter
{
    /** Inset of the level images from the edges of their area. */
    private static final int LANE_IMAGE_START_X = 1;
    /** Padding added to top of text string which constitutes the subtitle. */
    private static final int SUBTITLE_TOP_PADDING = 4;
    /** Padding added to left of text string which constitutes the subtitle. */
    private static final int SUBTITLE_LEFT_PADDING = 4;
    // Dashboard attributes
    private static GfxRect exitBounds;
    private static GfxRect laneBounds;
    private static GfxRect leftBounds;
    private static GfxFont timeFont;
    private static GfxRect topBarBounds;
    private static GfxImage nightBackground;
    private static GfxImage dayBackground;
    private static GfxImage navBubble;
    private static GfxRect titleBounds;
    private static GfxFont subtitleFont;
    private static GfxImage topBar;
    private static RotatedRect mapViewport;

    /** Constructs a night and day dashboard and chooses between them at runtime. */
    public DashboardLayout()
    {
        // A null viewport shows that no instance has computed the shared static layout yet, so
        // only the first construction pays for onResize.
        if(mapViewport == null)
        {
            onResize(MapOverlay.screenWidth, MapOverlay.screenHeight);
            
            // Records the computed top bar height in the debug buffer right after the layout
            // exists.
            getDebugBuffer().append("top bar height=" + topBarBounds.height + "\n").toString();
        }
    }

    // Paints the time in the dashboard
    protected void paintMessage(MidpGfx g, String time)
    {
        try
        {
            if(g == null) return;
            
            // An 8-character time loses its last character
            if(time != null)
            {
                time = time.trim();
                if(time.length() == 8)
                    time = time.substring(0, 7);
            }
            
            // A null or blank time, including one that became blank after trimming, shows the
            // placeholder "--:--".
            time = (time != null && time.trim().length() != 0) ? time : "--:--";
            // Attempt to get an image
            final GfxImage img = (ThemePalette.isPaletteActive() ? dayBackground : getNightImage());
            if(img != null)
            {
                int xpos = exitBounds.x + (exitBounds.width >> 1);
                // ypos subtracts half the font height from the box centre, so the glyphs sit
                // vertically centred in exitBounds.
                final int ypos = exitBounds.y + (exitBounds.height >> 1) - (timeFont.getHeight() >> 1);
                g.setColor(ThemePalette.colorAt(47));
                g.setFont(timeFont);
                drawSplitText(g, time, xpos, ypos, 1);
            }
        }
        catch(final Exception ex) {return;}
    }

    /** {@inheritDoc} */
    protected void drawZoomLevel(MidpGfx g, int speed)
    {
        try
        {
            // -1 still gets through to formatSpeed; only values below -1 skip drawing.
            if(g == null || speed < -1) return;
            
            final String text = formatSpeed(speed);
	    // Attempt to get an image
            final GfxImage img = (ThemePalette.isPaletteActive() ? dayBackground : getNightImage());
            if(img != null)
            {
                int xpos = leftBounds.x + (leftBounds.width >> 1);
                final int ypos = leftBounds.y + (leftBounds.height >> 1) - (timeFont.getHeight() >> 1);
                g.setColor(ThemePalette.colorAt(47));
                g.setFont(timeFont);
                drawSplitText(g, text, xpos, ypos, 1);
            }
        }
        catch(final Exception ex) {return;}
    }

    /** {@inheritDoc} */
    protected void drawLevels(MidpGfx g, int signalStrength, int speedLevel, int signalSupport)
    {
	final MidpSprite leftImg = CdpProvider.getImage(1007);
	final MidpSprite middleImg = CdpProvider.getImage(1006);
	final MidpSprite rightImg = CdpProvider.getImage(1005);
	// All three sprites share this y, which centres the left sprite's frame height in laneBounds,
	// so they line up only when their frames are equally tall.
	int ly = laneBounds.y + (laneBounds.height >> 1) - (leftImg.getFrameHeight() >> 1);
	int lx = laneBounds.x + LANE_IMAGE_START_X;
	int rx = laneBounds.x + laneBounds.width - rightImg.getFrameWidth() - LANE_IMAGE_START_X;
	// This centres the middle sprite in the gap between the left sprite's right edge and rx: with
	// lx=101, a left width of 20, rx=180 and a middle width of 30, ((121+180)>>1)-15 = 135.
	final int middleX = ((lx + leftImg.getFrameWidth() + rx) >> 1) - (middleImg.getFrameWidth() >> 1);
	// The left image shows signalSupport, the middle signalStrength and the right speedLevel,
	// which is not the parameter order.
	leftImg.setFrame(signalSupport);
	leftImg.setPosition(lx, ly);
	leftImg.paint(g);
	middleImg.setFrame(signalStrength);
	middleImg.setPosition(middleX, ly);
	middleImg.paint(g);
	rightImg.setFrame(speedLevel);
	rightImg.setPosition(rx, ly);
	rightImg.paint(g);
    }

    /** {@inheritDoc} */
    protected void prepareCanvas(MidpGfx g)
    {
        NavPainter.drawImage(g, topBar);
    }

    /** {@inheritDoc} */
    protected void drawDetails(MidpGfx g, int iconIndex, String secondIcon, String distanceText)
    {
        try
        {
            if(g == null) return;
            
            // Draw the bubble background
            g.drawImage(navBubble, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Draw the distance text
            distanceText = (distanceText != null && distanceText.trim().length() != 0) ? distanceText : "---";
            g.setColor(ThemePalette.colorAt(46));
            g.setFont(subtitleFont);
            int xpos = titleBounds.x;
            final int ypos = titleBounds.y + (titleBounds.height >> 1) - (subtitleFont.getHeight() >> 1);
            drawSplitText(g, distanceText, xpos, ypos, 4);
            // The icon box starts at the horizontal middle of titleBounds and gets half its width
            // and its full height.
            xpos = titleBounds.x + (titleBounds.width >> 1);
            drawIcon(g, xpos, titleBounds.y, (titleBounds.width >> 1), 
            titleBounds.height, iconIndex);
        }
        catch(final Exception ex) {return;}
    }

    /** {@inheritDoc} */
    protected void drawExtras(MidpGfx g)
    {
        try
        {
            if(g == null) return;
            
            final GfxImage img = (ThemePalette.isPaletteActive() ? dayBackground : getNightImage());
            if(img != null)
            {
                final int ty = img.getHeight();
                final int tx = img.getWidth();
                // The image is centred horizontally and bottom-aligned: on a 480x320 screen with a
                // 400x100 image it lands at (40, 220).
                g.drawImage(img, (MapOverlay.screenWidth >> 1) - (tx >> 1), MapOverlay.screenHeight - ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch(final Exception ex) {return;}
    }

    /** {@inheritDoc} */
    protected void onResize(int width, int height)
    {
        // set attributes
        MapOverlay.screenWidth = width;
        // The shared screen size must be stored before the images below are loaded, because their
        // target widths are read from it.
        MapOverlay.screenHeight = height;
        // load images
        navBubble = ImageCache.getImage("/nav_bubble_ls.png", MapOverlay.screenWidth / 3, 0);
        dayBackground = (showMapDetail ? ImageCache.getImage("/dash_ls_detail_day.png", MapOverlay.screenWidth, 0) : ImageCache.getImage("/dash_ls_day.png", MapOverlay.screenWidth, 0));
        // Determine information about images
        int hh = navBubble.getHeight();
        int bubbleWidth = navBubble.getWidth();
        final int w = dayBackground.getWidth();
        final int h = dayBackground.getHeight();
        // The title may be no taller than the bubble and takes 90% of the bubble's width, for
        // example 144 of 160.
        final int maxTitleH = hh;
        final int maxTitleW = bubbleWidth * 9 / 10;
        // This call must follow the dayBackground load, because initFonts sets timeFont only when
        // that image exists; it must also come before defaultFont's height is read below.
        initFonts();
        // Title section positioning
        hh = MapOverlay.defaultFont.getHeight();
        hh += 4;
        // The top bar is the default font height plus 4, capped at the bubble height; a font 24
        // tall and a bubble 60 tall give 28.
        int topBarHeight = Math.min(hh, maxTitleH);
        topBar = NavPainter.createImage(width, topBarHeight);
        // The top bar's text box starts 2 px to the right of the bubble and 2 px from the top, and
        // loses 4 px of height.
        topBarBounds = new GfxRect(bubbleWidth + 2, 2, width - bubbleWidth - 2, topBarHeight - 4);
        // The top padding is subtracted twice so the title keeps equal space above and below
        // inside the bubble's height.
        titleBounds = new GfxRect(SUBTITLE_LEFT_PADDING, SUBTITLE_TOP_PADDING, maxTitleW, maxTitleH - SUBTITLE_TOP_PADDING - SUBTITLE_TOP_PADDING);
        // Bottom elements
        // formatted value; row 1 left
        leftBounds = new GfxRect(w * 30 / 320, MapOverlay.screenHeight - h + (h << 3) / 31, w * 88 / 320 - w * 30 / 320, MapOverlay.screenHeight - h + h * 26 / 31 - (MapOverlay.screenHeight - h + (h << 3) / 31));
        // time; row 1 right
        exitBounds = new GfxRect(w * 230 / 320, MapOverlay.screenHeight - h + (h << 3) / 31, w * 295 / 320 - w * 230 / 320, MapOverlay.screenHeight - h + h * 26 / 31 - (MapOverlay.screenHeight - h + (h << 3) / 31));
        // level images; row 2
        laneBounds = new GfxRect(w * 103 / 320, MapOverlay.screenHeight - h + h * 13 / 31, w * 216 / 320 - w * 103 / 320, MapOverlay.screenHeight - h + h * 31 / 31 - (MapOverlay.screenHeight - h + h * 13 / 31));
        // Determine the map bounds
        int dy = (showMapDetail ? dayBackground.getHeight() / 3 : 0);
        // The viewport is screenHeight - topBarHeight - dy tall, where dy is a third of the
        // background height in detail mode and 0 otherwise; its y works out to screenHeight - dy.
        mapViewport = new RotatedRect(0, topBarHeight + MapOverlay.screenHeight - topBarHeight - dy, width, MapOverlay.screenHeight - topBarHeight - dy);
    }

    /** {@inheritDoc} */
    protected int getBottomHeight()
    {
        // The bottom height always comes from the day image, whichever palette is active.
        return dayBackground.getHeight();
    }

    private GfxImage getNightImage()
    {
        // The night image is loaded on the first night paint and then kept; showMapDetail at that
        // moment decides which variant is used.
        if(nightBackground != null) return nightBackground;
        
        nightBackground = (showMapDetail ? ImageCache.getImage("/dash_ls_detail_night.png", MapOverlay.screenWidth, 0) : ImageCache.getImage("/dash_ls_night.png", MapOverlay.screenWidth, 0));
        return nightBackground;
    }

    /** {@inheritDoc} */
    protected RotatedRect getMapArea()
    {
        return mapViewport;
    }

    /** {@inheritDoc} */
    protected int getLineCount()
    {
        return 1;
    }

    /** {@inheritDoc} */
    protected GfxRect getBounds()
    {
        // The painter's bounds are the top bar text area beside the bubble.
        return topBarBounds;
    }

    /** {@inheritDoc} */
    protected void initFonts()
    {
        MapOverlay.defaultFont = FontFactory.getFont(64, 1, 24);
	NavPainter.smallDefaultFont = FontFactory.getFont(64, 1, 16);
	MapOverlay.secondaryFont = FontFactory.getFont(64, 1, 8);
	if(dayBackground != null)
	{
	    dayBackground.getHeight();
	    // timeFont is assigned only when dayBackground is loaded, which onResize ensures before it
	    // calls this method.
	    timeFont = FontFactory.getFont(64, 1, 24);
	}
	subtitleFont = FontFactory.getFont(64, 1, 24);
	// The small default font becomes the current font after every call.
	MapOverlay.currentFont = NavPainter.smallDefaultFont;
    }
}
