/*
 * A MapOverlay in which most drawing hooks are empty. It draws only a heading bubble, a progress
 * bar and components passed to it. A frame rectangle is built from the inherited screen size at
 * construction and rebuilt whenever onResize or onPointerPressed supplies new dimensions.
 * getMapArea returns that frame.
 */
package unnamed;

import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.MidpGfx;

public class ee extends MapOverlay {

    private RotatedRect frame;

    public ee() {
        createFrame();
    }


    protected final void paintOverlay(MidpGfx graphics) { }

    protected final void paintMessage(MidpGfx g, String message) { }

    protected final void drawStatusText(MidpGfx g, String primary, String secondary) { }

    protected final void drawStatus(MidpGfx g, int gpsState, boolean chooseLargerIcon, String addr) { }

    protected final void drawMap(MidpGfx g) { }

    protected final void drawZoomLevel(MidpGfx g, int zoomLevel) { }

    protected final void prepareCanvas(MidpGfx g) { }

    protected final void drawFooter(MidpGfx g) { }

    protected final void drawDetails(MidpGfx g, int iconIndex, String secondIcon, String distanceText) { }

    protected final void drawCaption(MidpGfx g, String message) { }

    protected final void onVisibilityChanged(boolean visible) {
        dayMode = visible;

    }

    protected final void drawValueLabel(MidpGfx graphics, int heading) {
        if (graphics == null) return;
        try {
            // Any exception, including one from a frame or format call, is swallowed, so the label
            // is simply not drawn.
            RotatedRect bounds = frame;

            // The bubble is placed 5 pixels right of and below the frame's top-left corner.
            int mx = bounds.getBoundsLeft() + 5;
            int my = bounds.getBoundsTop() + 5;
            
            String direction = NavFormat.formatDirection(heading, false);
            drawBubble(graphics, direction, mx, my);
        } catch (Exception e) { }
    }

    protected final void drawDefault(MidpGfx g) { }

    protected final void drawLabelPair(MidpGfx g, String text, String caption) { }

    protected final void drawLabel(MidpGfx g, String text) { }

    protected final void drawComponentSafely(MidpGfx graphics, MapLayer component) {
        // Exceptions thrown by the component's paint are swallowed, so one failing layer does not
        // stop the rest of the paint.
        if (graphics == null || component == null) return;
         try {
            component.paint(graphics);
        } catch (Exception e) { }
    }


    protected final void onResize(int width, int height) {
        screenWidth  = width;
        screenHeight = height;
        // Fonts are reloaded and the frame rebuilt after the size fields are set, because
        // createFrame reads them.
        initFonts();
        createFrame();
    }

    protected final RotatedRect getMapArea() {
        return frame;
    }

    protected final void initFonts() {
        currentFont = FontFactory.getFont(64, 1, 16);
    }

    protected final void drawProgressBar(MidpGfx graphics, String title, int percent) {
        // Percentages outside 0 to 100 draw nothing.
        if (percent < 0) return;
        if (percent > 100) return;

        int progressHeight  = ProgressPage.getPreferredHeight();
        int progressMargins = (zoomLargeWidth << 1);
        int progressWidth   = screenWidth - progressMargins;
        // Example: screenWidth 480 and zoomLargeWidth 20 give a width of 440, of which 396 is
        // used, so left = 240 - 198 = 42. A bar height of 30 puts top at screenHeight - 45.
        int availWidth      = 9 * progressWidth / 10;
        int left            = (screenWidth >> 1) - (availWidth >> 1);
        int progressOffset  = progressHeight >> 1;
        int top             =  screenHeight - (progressHeight + progressOffset);

        ProgressPage.drawFrame(graphics, left, top, availWidth, progressHeight);
        ProgressPage.drawProgress(graphics, left, top, availWidth, progressHeight, percent, title);
    }

    protected final void onPointerPressed(int width, int height) {
        screenWidth  = width;
        screenHeight = height;
        createFrame();
    }

    /**
     * Reads screenWidth and screenHeight, so it must run after they are updated, as onResize and
     * onPointerPressed do.
     */
    private void createFrame() {
        int left   = 0;
        int top    = screenHeight;
        int right  = screenWidth;
        int bottom = screenHeight;

        frame = new RotatedRect(left, top, right, bottom);
    }

}
