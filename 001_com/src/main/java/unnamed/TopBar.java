/*
 * Lays out and paints a navigation bar widget whose layout lives in static fields shared by all
 * instances. onSizeChanged builds the regions from control images and font heights. The
 * constructor runs it only while contentBounds is still null, so later instances reuse the first
 * layout. The paint methods then draw text, values and sprites centred in those regions.
 * paintText, paintValue, paintOverlay and paintRow return on a null graphics context and swallow
 * exceptions, so a bad frame is skipped rather than thrown.
 */
package unnamed;

import com.garmin.obn.client.ui.MenuColors;
import com.garmin.obn.client.ui.UiFactory;

/**
 * Navigation top bar: lays out and paints the bar, its text fields and indicator icons.
 */
public final class TopBar extends BaseMapWidget {

    /** Image resources used during rendering. */
    private static Bitmap backgroundImage;
    private static Bitmap barIcon;
    private static Bitmap barBackground;

    /** Text metrics and font resources for bar content. */
    private static TextMetrics smallFont;
    private static TextMetrics barFont;

    /** Layout rectangles for bar elements. */
    private static Region barRect;
    private static Region distanceRect;
    private static Region timeRect;
    private static Region iconRect;
    private static Region textRect;

    /** Current map content bounds. */
    private static RotatedRect contentBounds;

    /**
     * Creates a new top bar controller and initializes layout if needed.
     */
    public TopBar() {
        if (contentBounds == null) {
            onSizeChanged(MapOverlay.screenWidth, MapOverlay.screenHeight);
            // Logs the bar height to the debug buffer; barRect was just set by the onSizeChanged
            // call above.
            getDebugBuffer().append("top bar height=").append(barRect.height).append("\n").toString();
        }
    }

    /**
     * Paints the guidance text line inside the bar.
     */
    protected final void paintText(Graphics2 g, String text) {
        if (g == null) return;
        try {
            String displayText = text;
            if (text == null || text.trim().length() == 0) {
                displayText = "--:--";
            }

            // Text is drawn only once barIcon exists, because timeRect is sized from it and
            // barFont is loaded only when it is set.
            if (barIcon != null) {
                int centerX = timeRect.x + (timeRect.width >> 1);
                int centerY = timeRect.y + (timeRect.height >> 1) - (barFont.getHeight() >> 1);
                g.setColor(MenuColors.getThemeColor(46));
                g.setFont(barFont);
                drawSplitText(g, displayText, centerX, centerY, 1);
            }
        } catch (Exception e) {
            // Ignore paint errors.
        }
    }

    /**
     * Paints the bar overlay icons.
     */
    protected final void paintOverlay(Graphics2 g) {
        if (g == null) return;
        try {
            if (barIcon != null) {
                int iconH = barIcon.getHeight();
                int iconW = barIcon.getWidth();
                int barX = (MapOverlay.screenWidth >> 1) - (iconW >> 1);
                int barY = MapOverlay.screenHeight - iconH;
                g.drawImage(barIcon, barX, barY, 20);
            }
        } catch (Exception e) {
            // Ignore paint errors.
        }
    }

    /**
     * Paints guidance values such as speed inside the bar.
     */
    protected final void paintValue(Graphics2 g, int value) {
        // Values below -1 are not drawn; -1 itself still goes to formatSpeed.
        if (g == null || value < -1) return;
        try {
            String speedText = formatSpeed(value);
            if (barIcon != null) {
                int textX = distanceRect.x + (distanceRect.width >> 1);
                int textY = distanceRect.y + (distanceRect.height >> 1) - (barFont.getHeight() >> 1);
                g.setColor(MenuColors.getThemeColor(46));
                g.setFont(barFont);
                drawSplitText(g, speedText, textX, textY, 1);
            }
        } catch (Exception e) {
            // Ignore paint errors.
        }
    }

    /**
     * Draws the status indicator icon set.
     */
    protected final void drawIndicator(Graphics2 g, int centerIconIndex, int rightIconIndex, int leftIconIndex) {
        SpriteWrapper s1 = UiFactory.getComponent(1007);
        SpriteWrapper s2 = UiFactory.getComponent(1006);
        SpriteWrapper s3 = UiFactory.getComponent(1005);
        // All three sprites share one top edge computed from s1's height. s1 sits 2 from the left
        // edge, s3 sits 2 from the right edge, and s2 is centred.
        int iconH = iconRect.y + (iconRect.height >> 1) - (s1.getHeight() >> 1);
        int leftX = iconRect.x + 2;
        int centerX = iconRect.x + (iconRect.width >> 1) - (s2.getWidth() >> 1);
        int rightX = iconRect.x + iconRect.width - s3.getWidth() - 2;
        s1.setFrameIndex(leftIconIndex);
        s1.setPosition2(leftX, iconH);
        s1.paint(g);

        s3.setFrameIndex(rightIconIndex);
        s3.setPosition2(rightX, iconH);
        s3.paint(g);

        s2.setFrameIndex(centerIconIndex);
        s2.setPosition2(centerX, iconH);
        s2.paint(g);
    }

    /**
     * Resets the painter to the cached background bar.
     */
    protected final void resetPainter(Graphics2 g) {
        drawImage(g, barBackground);
    }

    /**
     * Draws a guidance row with arrow/icon and text.
     */
    protected final void paintRow(Graphics2 g, int iconIndex, String primaryText, String secondaryText) {
        if (g == null) return;
        try {
            g.drawImage(backgroundImage, 0, 0, 20);
            String displayText = secondaryText;
            // Blank or null secondary text shows as "---". The text is centred at three quarters
            // of textRect's height, and the icon fills its top half.
            if (secondaryText == null || secondaryText.trim().length() == 0) {
                displayText = "---";
            }

            g.setColor(MenuColors.getThemeColor(45));
            g.setFont(smallFont);
            drawSplitText(g,
                    displayText,
                    textRect.x + (textRect.width >> 1),
                    textRect.y + (textRect.height * 3 / 4) - (smallFont.getHeight() >> 1),
                    1);

            drawRotatedIcon(g,
                    textRect.x,
                    textRect.y,
                    textRect.width,
                    textRect.height >> 1,
                    iconIndex);
        } catch (Exception e) {
            // Ignore paint errors.
        }
    }

    /**
     * Rebuilds cached layouts on size change.
     */
    @Override
    protected final void onSizeChanged(int w, int h) {
        MapOverlay.screenWidth = w;
        MapOverlay.screenHeight = h;
        backgroundImage = UiFactory.getControl(2006);
        TopBar self = this;
        barIcon = self.showMapDetail ? UiFactory.getControl(2004) : UiFactory.getControl(2003);
        int h2 = backgroundImage.getHeight();
        int w2 = backgroundImage.getWidth();
        int h3 = barIcon.getWidth();
        int n6 = barIcon.getHeight();
        // textRect takes 70% of the background image width and is inset 4 at the top and bottom.
        textRect = new Region(4, 4, w2 * 7 / 10, h2 - 4 - 4);
        // loadStatusFont must run here: after barIcon is set, since it loads barFont only when
        // barIcon exists, and before the next line reads font's height.
        loadStatusFont();
        int calculatedNavBarH = 4 + (font.getHeight() * 2);
        barBackground = createBackground(w, calculatedNavBarH);
        // barRect starts 2 to the right of the background image and fills the rest of the width.
        barRect = new Region(w2 + 2, 2, w - w2 - 2, calculatedNavBarH - 4);

        final int n7 = n6;
        final int n8 = h3;
        self = this;
        final Region distanceRect = new Region();
        // distanceRect and timeRect are placed by fractions of barIcon's size, with vertical
        // fractions over 56 in map-detail mode and 39 otherwise. Take width 240, height 39, screen
        // height 320 and no detail mode: distanceRect has x 40, y 281 + 11 = 292, width 74 and
        // height 315 - 292 = 23. timeRect has the same y and height, with x 125 and width 82.
        distanceRect.x = n8 * 40 / 240;
        distanceRect.y = MapOverlay.screenHeight - n7 + n7 * 11 / (self.showMapDetail ? 56 : 39);
        distanceRect.width = n8 * 114 / 240 - distanceRect.x;
        distanceRect.height = MapOverlay.screenHeight - n7 + n7 * 34 / (self.showMapDetail ? 56 : 39) - distanceRect.y;
        TopBar.distanceRect = distanceRect;

        final int n9 = n6;
        final int n10 = h3;
        self = this;
        final Region timeRect = new Region();
        timeRect.x = n10 * 125 / 240;
        timeRect.y = MapOverlay.screenHeight - n9 + n9 * 11 / (self.showMapDetail ? 56 : 39);
        timeRect.width = n10 * 207 / 240 - timeRect.x;
        timeRect.height = MapOverlay.screenHeight - n9 + n9 * 34 / (self.showMapDetail ? 56 : 39) - timeRect.y;
        TopBar.timeRect = timeRect;

        final int n11 = n6;
        final int n12 = h3;
        self = this;
        final Region iconRect = new Region();
        // iconRect gets coordinates only in map-detail mode; otherwise it stays as the no-arg
        // Region constructor leaves it.
        if (self.showMapDetail) {
            iconRect.x = n12 * 10 / 240;
            iconRect.y = MapOverlay.screenHeight - n11 + n11 * 38 / 56;
            iconRect.width = n12 * 229 / 240 - iconRect.x;
            iconRect.height = n11 * 17 / 56;
        }
        TopBar.iconRect = iconRect;

        int n13;
        // n13 is 35/56 of barIcon's height in detail mode and a third of it otherwise; it is
        // subtracted from the height left under the bar.
        if (showMapDetail) {
            n13 = (barIcon.getHeight() * 35 / 56);
        } else {
            n13 = barIcon.getHeight() / 3;
        }
        final int n14 = w;
        h3 = h - calculatedNavBarH - n13;
        // The y argument works out to h - n13 and the height to h3. For h 320, bar height 44 and
        // n13 13, h3 is 263 and y is 307.
        contentBounds = new RotatedRect(0, calculatedNavBarH + h3, n14, h3);
    }

    protected final int getBarHeight() {
        return barIcon.getHeight();
    }

    protected final RotatedRect getMapArea() {
        return contentBounds;
    }

    protected final int getLayoutId() {
        return 2;
    }

    protected final Region getRect() {
        return barRect;
    }

    /**
     * Loads and caches text metrics used by the bar.
     */
    protected final void loadStatusFont() {
        MapOverlay.defaultFont = FontUtil.getFont(64, 1, 24);
        font = FontUtil.getFont(64, 1, 16);
        MapOverlay.altFont = FontUtil.getFont(64, 1, 8);
        if (barIcon != null) {
            barIcon.getHeight();
            // barFont is replaced only when barIcon is set; otherwise the earlier value stays.
            barFont = FontUtil.getFont(64, 1, 24);
        }
        smallFont = FontUtil.getFont(64, 1, 24);
        // onSizeChanged reads font's height right after this returns, so font must be loaded here.
        MapOverlay.activeFont = font;
    }

}
