/*
 * Draws map-screen chrome: a title bar across the top with an icon, text and a rotated heading
 * icon, and a bitmap along the bottom whose fixed slots hold a speed, a text field and a
 * three-sprite indicator. All layout lives in static fields shared by every instance;
 * onSizeChanged loads both bitmaps, derives the regions from their sizes and picks fonts, and the
 * constructor runs it only while topBarBounds is null. paintText, paintOverlay, paintValue and
 * paintRow return on a null Graphics2 and drop any exception, leaving that part blank.
 */
package unnamed;

import com.garmin.obn.client.ui.MenuColors;
import com.garmin.obn.client.ui.UiFactory;

public final class TopBarRenderer extends BaseMapWidget {
    private static Bitmap topBarBackground;
    private static Bitmap titleIcon;
    private static Bitmap timeIcon;
    private static TextMetrics titleFont;
    private static TextMetrics timeFont;
    private static Region titleRect;
    private static Region timeRect;
    private static Region speedRect;
    private static Region headingRect;
    private static Region topBarRect;
    private static RotatedRect topBarBounds;

    /**
     * topBarBounds is set last in onSizeChanged, so a layout that throws earlier is retried by the
     * next construction; the bar height is appended to the buffer from getDebugLog.
     */
    public TopBarRenderer() {
        if (TopBarRenderer.topBarBounds == null) {
            this.onSizeChanged(MapOverlay.screenWidth, MapOverlay.screenHeight);
            final StringBuffer log = getDebugLog();
            log.append(new StringBuffer().append("top bar height=").append(TopBarRenderer.topBarRect.height).append("\n").toString());
            log.toString();
        }
    }

    /**
     * Draws the text, or --:-- when null or blank, from headingRect's horizontal centre,
     * vertically centred by font height; only when timeIcon loaded, the one case where timeFont is
     * set.
     */
    protected final void paintText(final Graphics2 graphics2, final String text) {
        if (graphics2 == null) {
            return;
        }
        try {
            final String shown = text != null && text.trim().length() != 0 ? text : "--:--";
            if (TopBarRenderer.timeIcon != null) {
                final int x = TopBarRenderer.headingRect.x + (TopBarRenderer.headingRect.width >> 1);
                final int y = TopBarRenderer.headingRect.y + (TopBarRenderer.headingRect.height >> 1) - (TopBarRenderer.timeFont.getHeight() >> 1);
                graphics2.setColor(MenuColors.getThemeColor(46));
                graphics2.setFont(TopBarRenderer.timeFont);
                drawSplitText(graphics2, shown, x, y, 1);
            }
        } catch (Exception ex) {
        }
    }

    protected final void paintOverlay(final Graphics2 graphics2) {
        if (graphics2 == null) {
            return;
        }
        try {
            if (TopBarRenderer.timeIcon != null) {
                final int iconHeight = TopBarRenderer.timeIcon.getHeight();
                final int iconWidth = TopBarRenderer.timeIcon.getWidth();
                // Centres the icon horizontally with its bottom on the screen's bottom edge; a
                // 78-high icon on a 480-high screen is drawn at y 402.
                final int x = (MapOverlay.screenWidth >> 1) - (iconWidth >> 1);
                final int y = MapOverlay.screenHeight - iconHeight;
                graphics2.drawImage(TopBarRenderer.timeIcon, x, y, 20);
            }
        } catch (Exception ex) {
        }
    }

    protected final void paintValue(final Graphics2 graphics2, final int value) {
        // Values below -1 draw nothing; -1 still reaches formatSpeed.
        if (graphics2 == null || value < -1) {
            return;
        }
        try {
            final String formatSpeed = formatSpeed(value);
            if (TopBarRenderer.timeIcon != null) {
                final int x = TopBarRenderer.speedRect.x + (TopBarRenderer.speedRect.width >> 1);
                final int y = TopBarRenderer.speedRect.y + (TopBarRenderer.speedRect.height >> 1) - (TopBarRenderer.timeFont.getHeight() >> 1);
                graphics2.setColor(MenuColors.getThemeColor(46));
                graphics2.setFont(TopBarRenderer.timeFont);
                drawSplitText(graphics2, formatSpeed, x, y, 1);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * All three sprites are centred vertically in timeRect by the left sprite's height; left and
     * right sit 1 pixel inside the edges and middle is centred in the gap between them. Example:
     * timeRect x 115 width 90, sprites 10, 20 and 10 wide: leftX 116, rightX 194, middleX (116 +
     * 10 + 194 >> 1) - 10 = 150.
     */
    protected final void drawIndicator(final Graphics2 graphics2, final int rightFrame, final int middleFrame, final int leftFrame) {
        final SpriteWrapper left = UiFactory.getComponent(1007);
        final SpriteWrapper right = UiFactory.getComponent(1006);
        final SpriteWrapper middle = UiFactory.getComponent(1005);
        final int y = TopBarRenderer.timeRect.y + (TopBarRenderer.timeRect.height >> 1) - (left.getHeight() >> 1);
        final int leftX = TopBarRenderer.timeRect.x + 1;
        final int rightX = TopBarRenderer.timeRect.x + TopBarRenderer.timeRect.width - right.getWidth() - 1;
        final int middleX = (leftX + left.getWidth() + rightX >> 1) - (middle.getWidth() >> 1);
        left.setFrameIndex(leftFrame);
        left.setPosition2(leftX, y);
        left.paint(graphics2);
        middle.setFrameIndex(middleFrame);
        middle.setPosition2(middleX, y);
        middle.paint(graphics2);
        right.setFrameIndex(rightFrame);
        right.setPosition2(rightX, y);
        right.paint(graphics2);
    }

    protected final void resetPainter(final Graphics2 graphics2) {
        drawImage(graphics2, TopBarRenderer.topBarBackground);
    }

    /**
     * Unlike the bottom-bar methods this does not depend on timeIcon; text defaults to --- at
     * titleRect's left edge and the heading icon fills titleRect's right half.
     */
    protected final void paintRow(final Graphics2 graphics2, final int heading, final String name, final String text) {
        if (graphics2 == null) {
            return;
        }
        try {
            graphics2.drawImage(TopBarRenderer.titleIcon, 0, 0, 20);
            final String shown = text != null && text.trim().length() != 0 ? text : "---";
            graphics2.setColor(MenuColors.getThemeColor(45));
            graphics2.setFont(TopBarRenderer.titleFont);
            drawSplitText(graphics2, shown, TopBarRenderer.titleRect.x, TopBarRenderer.titleRect.y + (TopBarRenderer.titleRect.height >> 1) - (TopBarRenderer.titleFont.getHeight() >> 1), 4);
            drawRotatedIcon(graphics2, TopBarRenderer.titleRect.x + (TopBarRenderer.titleRect.width >> 1), TopBarRenderer.titleRect.y, TopBarRenderer.titleRect.width >> 1, TopBarRenderer.titleRect.height, heading);
        } catch (Exception ex) {
        }
    }

    /**
     * The bitmaps must load before their sizes feed the regions, and fonts are chosen before
     * topBarBounds is set. Bottom regions are fixed fractions of timeIcon measured from the
     * screen's bottom: a 320 by 78 icon on a 480-high screen gives speedRect x 38, y 428, 62 by
     * 42, headingRect x 225 width 60, and timeRect x 115, y 442, 90 by 24.
     */
    protected final void onSizeChanged(final int screenWidth, final int screenHeight) {
        MapOverlay.screenWidth = screenWidth;
        MapOverlay.screenHeight = screenHeight;
        TopBarRenderer.titleIcon = UiFactory.getControl(2005);
        TopBarRenderer.timeIcon = UiFactory.getControl(2001);
        final int titleHeight = TopBarRenderer.titleIcon.getHeight();
        final int titleWidth = TopBarRenderer.titleIcon.getWidth();
        final int timeWidth = TopBarRenderer.timeIcon.getWidth();
        final int timeHeight = TopBarRenderer.timeIcon.getHeight();
        final int barHeight = titleHeight - 3;
        TopBarRenderer.topBarBackground = createBackground(screenWidth, barHeight);
        TopBarRenderer.topBarRect = new Region(titleWidth + 2, 2, screenWidth - titleWidth - 2, barHeight - 4);
        TopBarRenderer.titleRect = new Region(4, 4, titleWidth * 9 / 10, titleHeight - 4 - 4);
        final Region speed = new Region();
        speed.x = timeWidth * 19 / 160;
        speed.y = MapOverlay.screenHeight - timeHeight + timeHeight / 3;
        speed.width = timeWidth * 5 / 16 - speed.x;
        speed.height = MapOverlay.screenHeight - timeHeight + timeHeight * 34 / 39 - speed.y;
        TopBarRenderer.speedRect = speed;
        final Region heading = new Region();
        heading.x = timeWidth * 45 / 64;
        heading.y = MapOverlay.screenHeight - timeHeight + timeHeight / 3;
        heading.width = timeWidth * 57 / 64 - heading.x;
        heading.height = MapOverlay.screenHeight - timeHeight + timeHeight * 34 / 39 - heading.y;
        TopBarRenderer.headingRect = heading;
        final Region time = new Region();
        time.x = timeWidth * 115 / 320;
        time.y = MapOverlay.screenHeight - timeHeight + timeHeight * 20 / 39;
        time.width = timeWidth * 205 / 320 - time.x;
        time.height = MapOverlay.screenHeight - timeHeight + (timeHeight << 5) / 39 - time.y;
        TopBarRenderer.timeRect = time;
        this.loadStatusFont();
        // The y passed simplifies to screenHeight - overlap and the height reaches down to
        // barHeight. Example: titleHeight 43 and a 78-high timeIcon on a 480-high screen give y
        // 454 and height 414, putting D at y 40.
        final int overlap = TopBarRenderer.timeIcon.getHeight() / 3;
        TopBarRenderer.topBarBounds = new RotatedRect(0, barHeight + screenHeight - barHeight - overlap, screenWidth, screenHeight - barHeight - overlap);
    }

    /**
     * Full height of the bottom bitmap, not of the top bar.
     */
    protected final int getBarHeight() {
        return TopBarRenderer.timeIcon.getHeight();
    }

    protected final RotatedRect getMapArea() {
        return TopBarRenderer.topBarBounds;
    }

    protected final int getMaxLines() {
        return 1;
    }

    protected final Region getRect() {
        return TopBarRenderer.topBarRect;
    }

    /**
     * timeFont is set only when timeIcon exists; every method that uses it checks timeIcon first.
     */
    protected final void loadStatusFont() {
        MapOverlay.defaultFont = FontUtil.getFont(64, 1, 24);
        BaseMapWidget.font = FontUtil.getFont(64, 1, 16);
        MapOverlay.altFont = FontUtil.getFont(64, 1, 8);
        if (TopBarRenderer.timeIcon != null) {
            TopBarRenderer.timeIcon.getHeight();
            TopBarRenderer.timeFont = FontUtil.getFont(64, 1, 16);
        }
        TopBarRenderer.titleFont = FontUtil.getFont(64, 1, 24);
        MapOverlay.activeFont = BaseMapWidget.font;
    }
}
