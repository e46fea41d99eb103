/*
 * Lays out and draws a screen with a top bar holding an ETA bubble and a summary area, a bottom
 * bar image carrying the heading, the time and three sprite values, and the map area between them.
 * All layout state is static, so the first instance computes it through setScreenSize and later
 * instances reuse it. setScreenSize loads the bubble and day bar images, then calls loadImages for
 * the fonts, then derives each rectangle from the bar's size. The draw methods only read these
 * shared fields, and most swallow any exception, so a failed draw leaves that part blank.
 */
package unnamed;

import com.garmin.obn.client.ui.Palette;

/** class to render the bottom bar *and* view area */
public final class TopBarRenderer extends LayoutRenderer {

    // size and shape
    private static ViewRect mapArea;  // view area of map

    // images
    private static GraphicImage dayBarImage;      // bottom bar image (day mode)
    /**
     * Loaded on the first night-mode draw by getNightBarImage, not in setScreenSize.
     */
    private static GraphicImage nightBarImage;    // bottom bar image (night mode)
    private static GraphicImage barBackground;    // the background image + summary
    private static GraphicImage bubbleImage;      // the bubble image


    // fonts
    private static TextFont unitImage;     // font used for units in ETA area
    private static TextFont markerImage;  // font used for heading / time

    private static Bounds rightRect;         // the rectangle for time
    private static Bounds centerRect;        // the rectangle for heading

    private static Bounds leftRect;          // the rectangle for "triple" display

    private static Bounds valueRect;   // rectangle for ETA data
    private static Bounds summaryRect;       // top bar summary

    // -----------------------------
    public TopBarRenderer() {
        super();

        // do setScreenSize() if necessary (if getMapArea hasn't been set yet)
        // ** that will in turn call loadImages()
        if (mapArea == null) {
            // mapArea is null only until the first setScreenSize, so later instances skip layout
            // and reuse the static fields.
            setScreenSize(ScreenInfo.width, ScreenInfo.height);
            StringBuffer sb = getDebugBuffer();
            sb.append("top bar height=" + ItemStyle.topBarHeight + "\n");
            sb.toString();
        }
    }

    /** draw the time of day */
    @Override
    protected final void drawTime(DrawContext g, String timeOfDay) {
        if (g == null) return;
        try {

            if (timeOfDay != null) {
                // After trimming, an 8-character time such as "12:13 pm" loses its last character
                // and shows as "12:13 p"; other lengths are kept.
                timeOfDay = timeOfDay.trim();

                // if this is the format "12:13 pm" (8 chars) then
                // shorten it by clipping the trailing "m"
                if (timeOfDay.length() == 8)
                    timeOfDay = timeOfDay.substring(0, 7);
            }
            if ((timeOfDay == null) || (timeOfDay.trim().length() == 0)) {
                timeOfDay = "--:--";
            }


            GraphicImage image =
                    (Palette.isDayMode()) ? dayBarImage : getNightBarImage();
            // Text is drawn only when the bar image for the current day or night mode exists. It
            // is centred horizontally in rightRect, with textY half a font height above the
            // rectangle's vertical middle.
            if (image != null) {
                int textX = rightRect.x + (rightRect.width >> 1);
                int textY = rightRect.y +
                        (rightRect.height >> 1) -
                        (markerImage.getHeight() >> 1);

                g.setColor(Palette.getColor(46));
                g.setFont(markerImage);
                drawText(g, timeOfDay, textX, textY, 1);
            }
        } catch (Exception ex) {
            // catch all
        }
    }

    /** draw the bottom bar */
    @Override
    protected final void drawBarImage(DrawContext g) {
        if (g == null) return;
        try {

            GraphicImage image =
                    (Palette.isDayMode()) ? dayBarImage : getNightBarImage();
            if (image != null) {
                int h = image.getHeight();
                int w = image.getWidth();
                // The image is centred horizontally and placed against the bottom edge; e.g. on a
                // 640 by 480 screen a 600 by 60 image lands at x 20, y 420.
                int x = ((ScreenInfo.width) >>1) - (w >> 1);
                int y = ScreenInfo.height - h;

                g.drawImage(image, x, y, 20);
            }
        } catch (Exception e) {
            // catch all
        }
    }

    /** draw the heading */
    @Override
    protected final void drawHeading(DrawContext g, int headingAngle) {
        if (g == null || headingAngle < -1) return;
        try {
            String text = formatHeading(headingAngle);

            GraphicImage image =
                    (Palette.isDayMode()) ? dayBarImage : getNightBarImage();
            if (image != null) {
                // Same placement as drawTime, but in centerRect.
                int textX = centerRect.x + (centerRect.width >> 1);
                int textY = centerRect.y +
                        (centerRect.height >> 1) -
                        (markerImage.getHeight() >> 1);

                g.setColor(Palette.getColor(46));
                g.setFont(markerImage);
                drawText(g, text, textX, textY, 1);
            }
        } catch (Exception ex) {
            // catch all
        }

    }

    /** draw the three values of the "triple" display */
    @Override
    protected final void drawTriple(
            DrawContext g, int d1, int d2, int d3) {

        // le1 is drawn at the left edge with d3, le2 in the centre with d1 and le3 at the right
        // edge with d2, so the value order differs from the parameter order.
        SpriteView le1 = com.garmin.obn.client.ui.GraphicsProvider.getSprite(
                1007);

        SpriteView le2 = com.garmin.obn.client.ui.GraphicsProvider.getSprite(
                1006);

        SpriteView le3 = com.garmin.obn.client.ui.GraphicsProvider.getSprite(
                1005);

        int y = leftRect.y +
                (leftRect.height >> 1) -
                (le1.getHeight() >> 1);
        int xStart = leftRect.x + 1;
        int xEnd = leftRect.x + leftRect.width - le3.getWidth() - 1;

        // xCenter is the midpoint between le1's right edge and le3's left edge, moved left by half
        // of le2's width; e.g. xStart 1, le1 width 20, xEnd 181 and le2 width 30 give (1 + 20 +
        // 181) / 2 = 101, then 86.
        int xCenter = (xStart + le1.getWidth() + xEnd) >> 1;
        xCenter -= (le2.getWidth() >> 1);

        le1.setValue(d3);
        le1.setPosition(xStart, y);
        le1.draw(g);

        le2.setValue(d1);
        le2.setPosition(xCenter, y);
        le2.draw(g);

        le3.setValue(d2);
        le3.setPosition(xEnd, y);
        le3.draw(g);
    }

    /** draw the bar background */
    @Override
    protected final void drawBar(DrawContext g) {
        LayoutRenderer.drawBackground(g, barBackground);
    }

    /** draw the eta region */
    @Override
    protected final void drawEta(DrawContext g, int value, String name, String units) {
        if (g == null) return;
        try {
            int x = 0;
            int y = 0;

            // The bubble is drawn at the screen origin. The units go at the left of valueRect,
            // vertically centred on it, and the number fills the right half through drawValue.
            g.drawImage(bubbleImage, x, y, 20);

            if ((units == null) || (units.trim().length() == 0)) {
                units = "---";
            }

            int pixelX = valueRect.x;
            int pixelY = valueRect.y + (valueRect.height >> 1);
            pixelY -= (unitImage.getHeight() >> 1);

            g.setColor(Palette.getColor(45));
            g.setFont(unitImage);
            drawText(g, units, pixelX, pixelY, 4);

            pixelX = valueRect.x + (valueRect.width >> 1);
            pixelY = valueRect.y;

            drawValue(g, pixelX, pixelY,
                    valueRect.width >> 1,
                    valueRect.height,
                    value);

        } catch (Exception ex) {
            // catch all
        }
    }

    /** called to change the screen size and arrange icon positions */
    protected final void setScreenSize(int width, int height) {
        ScreenInfo.width = width;
        ScreenInfo.height = height;

        // The bubble is scaled to a third of the screen width and the day bar to the full width;
        // their sizes drive the rectangles below.
        bubbleImage = ImageLoader.loadScaled("/nav_bubble_ls.png", ScreenInfo.width / 3, 0);


        dayBarImage = (detailMode) ?
                ImageLoader.loadScaled("/dash_ls_detail_day.png", ScreenInfo.width,
                0) :
                ImageLoader.loadScaled("/dash_ls_day.png", ScreenInfo.width,
                0);


        int bubbleHeight = bubbleImage.getHeight();
        int bubbleWidth = bubbleImage.getWidth();
        int barWidth = dayBarImage.getWidth();
        int barHeight = dayBarImage.getHeight();

        // Fonts are loaded after dayBarImage so that markerImage gets set, and summaryHeight below
        // needs the large font.
        loadImages();

        int summaryHeight = ScreenInfo.largeFont.getHeight() + 4;

        // The top bar is as tall as the shorter of the bubble and one large-font line plus 4
        // pixels.
        int topBarHeight = Math.min(summaryHeight, bubbleHeight);
        barBackground = LayoutRenderer.createBackground(width, topBarHeight);

        summaryRect =
                new Bounds(2 + bubbleWidth,
                2,
                width - bubbleWidth - 2,
                topBarHeight - 4);

        // valueRect is inset 4 pixels and is 90 percent of the bubble width; e.g. a 213-pixel
        // bubble gives a width of 191.
        valueRect = new Bounds(4, 4,
                bubbleWidth * 9 / 10, bubbleHeight - 4 - 4);

        Bounds rect = null;
        rect = new Bounds();

        // Bar rectangles use fractions of the bar width over 320 and of the bar height over 31.
        // For centerRect with barWidth 640, barHeight 62 and screen height 480: x = 60, width =
        // 176 - 60 = 116, y = 418 + 16 = 434, height = 418 + 52 - 434 = 36.
        rect.x = ((barWidth * 30) / 320);
        rect.y = ((ScreenInfo.height - barHeight) + ((barHeight << 3) / 31));
        rect.width = ((barWidth * 88) / 320) - rect.x;
        rect.height = ((ScreenInfo.height - barHeight) + ((barHeight * 26) / 31)) -
                rect.y;

        centerRect = rect;

        rect = new Bounds();
        rect.x = ((barWidth * 230) / 320);
        rect.y = ((ScreenInfo.height - barHeight) + ((barHeight << 3) / 31));
        rect.width = ((barWidth * 295) / 320) - rect.x;
        rect.height = ((ScreenInfo.height - barHeight) + ((barHeight * 26) / 31)) -
                rect.y;

        rightRect = rect;

        rect = new Bounds();
        // This rectangle spans 103/320 to 216/320 of the bar width, and from 13/31 of the bar
        // height down to the bar's bottom edge.
        rect.x = ((barWidth * 103) / 320);
        rect.y = ((ScreenInfo.height - barHeight) + ((barHeight * 13) / 31));
        rect.width = ((barWidth * 216) / 320) - rect.x;
        rect.height = ((ScreenInfo.height - barHeight) + ((barHeight * 31) / 31)) -
                rect.y;

        leftRect = rect;

        // *** compute the size of the view area
        barWidth = width;
        // reduces the view area a bit

        int reduceHeightBPercent = (detailMode) ? (barHeight / 3) : 0;

        // topBarHeight plus viewHeight is the full height, so the second argument is the screen
        // height minus the detail-mode reduction of a third of the bar height; e.g. height 480
        // with a 60-pixel bar in detail mode gives 460.
        int viewHeight = height - topBarHeight;

        mapArea = new ViewRect(0,
                topBarHeight + viewHeight - reduceHeightBPercent,
                barWidth, viewHeight - reduceHeightBPercent);
        
    }

    /** returns the height of the day bar image */
    protected final int getBarHeight() {
        // Requires setScreenSize to have loaded dayBarImage first.
        return dayBarImage.getHeight();
    }

    // get nightBarImage
    private GraphicImage getNightBarImage() {
        // Loaded once on first use and then cached; detailMode picks which image.
        if (nightBarImage != null) return nightBarImage;

        nightBarImage = (detailMode) ?
                    ImageLoader.loadScaled("/dash_ls_detail_night.png", ScreenInfo.width,
                    0) :
                    ImageLoader.loadScaled("/dash_ls_night.png", ScreenInfo.width,
                    0);

        return nightBarImage;
    }

    /** return the rectangle for the map area */
    protected final ViewRect getMapArea() {
        return mapArea;
    }

    /** returns the layout id */
    protected final int getLayoutId() {
        return 1;
    }

    /** returns the summary rectangle */
    protected final Bounds getSummaryRect() {
        return summaryRect;
    }

    protected final void loadImages() {
        ScreenInfo.largeFont =
                FontFactory.getFont(64,
                1,
                24);

        LayoutRenderer.mediumFont =
                FontFactory.getFont(64,
                1,
                16);

        ScreenInfo.smallFont =
                FontFactory.getFont(64,
                1,
                8);

        // markerImage is set only when the day bar image is already loaded, which setScreenSize
        // ensures by loading it before this call.
        if (dayBarImage != null) {
            int barHeight = dayBarImage.getHeight();

            markerImage =
                    FontFactory.getFont(64,
                    1,
                    24);
        }

        unitImage =
                FontFactory.getFont(64,
                1,
                24);

        ScreenInfo.valueFont =
                LayoutRenderer.mediumFont;


    }

}
