/*
 * Map overlay that draws only a direction label, a progress bar and whatever a supplied
 * MapRenderer paints, leaving the other paint hooks empty. The label is placed from a RotatedRect
 * built from the screen size and rebuilt whenever onSizeChanged reports new dimensions. Label and
 * painter errors are swallowed so they do not interrupt the frame.
 */
package unnamed;

import com.garmin.obn.client.ui.ProgressBar;

public class MapScreen2 extends MapOverlay {
    private RotatedRect area;

    /**
     * Builds the area from the screenWidth and screenHeight values current at construction;
     * onSizeChanged replaces it later.
     */
    public MapScreen2() {
        initMapArea();
    }

    protected final void setActive(boolean active) {
        super.hasHeader = active;
    }

    protected final void paintHeader(Graphics2 graphics) {
    }

    protected final void paintIcon(Graphics2 graphics, int type) {
        if (graphics == null) {
            return;
        }

        try {
            int x, y;
            MapScreen2 self = this;
            RotatedRect area;

            // The bubble sits 5 pixels right of and below the area's left corner point.
            x = (area = this.area).getLeftX() + 5;
            y = area.getLeftY() + 5;
            paintLabelBubble(graphics, FormatUtil.directionName(type, false), x, y);
        } catch (Exception exception) {
            return;
        }
    }

    protected final void paintStatus(Graphics2 graphics) {
    }

    protected final void paintText(Graphics2 graphics, String text) {
    }

    protected final void paintTitled(Graphics2 graphics, String value, String title) {
    }

    protected final void paintValue(Graphics2 graphics, int value) {
    }

    protected final void paintCaption(Graphics2 graphics, String title) {
    }

    protected final void paintProgress(Graphics2 graphics, String text, int percent) {
        // Any percent outside 0..100 draws nothing.
        if (percent >= 0 && percent <= 100) {
            int frameHeight = ProgressBar.getPreferredHeight();
            // The bar is centred and 90% as wide as the space between the two zoom icons: with
            // screenWidth 240 and zoomIconWidth 20, frameWidth is 200*9/10 = 180 and startX is
            // 120-90 = 30, and its bottom sits half a bar height above the screen bottom.
            int frameWidth = (screenWidth - (zoomIconWidth << 1)) * 9 / 10;
            int startX = (screenWidth >> 1) - (frameWidth >> 1);
            int startY = screenHeight - (frameHeight + (frameHeight >> 1));

            ProgressBar.drawFrame(graphics, startX, startY, frameWidth, frameHeight);
            ProgressBar.drawProgress(graphics, startX, startY, frameWidth, frameHeight, percent, text);
        }

    }

    protected final void paintItem(Graphics2 graphics, int index, boolean selected, String title) {
    }

    protected final void paintFrame(Graphics2 graphics) {
    }

    protected final void paintRow(Graphics2 graphics, int index, String label, String value) {
    }

    /**
     * Exceptions from the painter are discarded, so a failing renderer leaves the frame partly
     * drawn instead of propagating.
     */
    protected final void runWithPainter(Graphics2 graphics, MapRenderer painter) {
        if (graphics == null || painter == null) {
            return;
        }

        try {
            painter.draw(graphics);
        } catch (Exception exception) {
            return;
        }
    }

    protected final void resetPainter(Graphics2 graphics) {
    }

    protected final void paintDefault(Graphics2 graphics) {
    }

    protected final void paintLabelMessage(Graphics2 graphics, String text) {
    }

    protected final void paintTwoLines(Graphics2 graphics, String line1, String line2) {
    }

    protected final void onSizeChanged(int width, int height) {
        // The new size must be stored before initMapArea, which reads these fields to rebuild the
        // area.
        screenWidth = width;
        screenHeight = height;
        loadStatusFont();

        initMapArea();
    }

    protected final RotatedRect getMapArea() {
        return this.area;
    }

    private void initMapArea() {
        this.area = new RotatedRect(0, screenHeight, screenWidth, screenHeight);
    }

    protected final void loadStatusFont() {
        activeFont = FontUtil.getFont(64, 1, 16);
    }
}
