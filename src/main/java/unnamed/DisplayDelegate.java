/*
 * Acts as a NavPainter that forwards its drawing, layout and bounds calls to one of two concrete
 * painters chosen by screen shape. The choice is made when the object is built, from the screen
 * size reported by PageManager, and onPointerPressed makes it again. Each remaining override only
 * passes its arguments through to the current delegate and returns that delegate's result.
 */
package unnamed;

public class DisplayDelegate extends NavPainter {
    /**
     * This initializer calls createDelegate, which also fills the matching renderer field; the two
     * renderer fields below have no initializers, so that cached renderer is kept.
     */
    private NavPainter delegate = createDelegate(com.garmin.obn.client.menu.PageManager.getScreenWidth(), com.garmin.obn.client.menu.PageManager.getScreenHeight());
    private DashTopBar defaultRenderer;
    private DashboardLayout altRenderer;

    protected final void onResize(int w, int h) {
        delegate.onResize(w, h);
    }

    protected final int getBottomHeight() {
        return delegate.getBottomHeight();
    }

    // Landscape sizes get the dashboard layout, all others the top bar; both are created once and reused.
    private NavPainter createDelegate(int w, int h) {
        // Only a strictly wider size counts as landscape: 320 by 240 picks the dashboard, while
        // 240 by 320 and a square 240 by 240 both pick the top bar.
        if (w > h) {
            if (altRenderer == null) altRenderer = new DashboardLayout();
            return altRenderer;
        } else {
            if (defaultRenderer == null) defaultRenderer = new DashTopBar();
            return defaultRenderer;
        }
    }

    protected final com.garmin.obn.client.gfx.GfxRect getBounds() {
        return delegate.getBounds();
    }

    protected final void paintMessage(com.garmin.obn.client.gfx.MidpGfx g, String msg) {
        delegate.paintMessage(g, msg);
    }

    protected final void drawExtras(com.garmin.obn.client.gfx.MidpGfx g) {
        delegate.drawExtras(g);
    }

    protected final void drawStatus(com.garmin.obn.client.gfx.MidpGfx g, int value, boolean flag, String text) {
        delegate.drawStatus(g, value, flag, text);
    }

    protected final void drawZoomLevel(com.garmin.obn.client.gfx.MidpGfx g, int level) {
        delegate.drawZoomLevel(g, level);
    }

    protected final void drawLevels(com.garmin.obn.client.gfx.MidpGfx g, int signalStrength, int speedLevel, int signalSupport) {
        delegate.drawLevels(g, signalStrength, speedLevel, signalSupport);
    }

    protected final void prepareCanvas(com.garmin.obn.client.gfx.MidpGfx g) {
        delegate.prepareCanvas(g);
    }

    protected final void drawDetails(com.garmin.obn.client.gfx.MidpGfx g, int iconIndex, String secondIcon, String distanceText) {
        delegate.drawDetails(g, iconIndex, secondIcon, distanceText);
    }

    protected final RotatedRect getMapArea() {
        return delegate.getMapArea();
    }

    protected final int getLineCount() {
        return delegate.getLineCount();
    }

    protected final boolean computeBottomBounds(com.garmin.obn.client.gfx.GfxRect bottomBounds) {
        return delegate.computeBottomBounds(bottomBounds);
    }

    protected final boolean computeTopBounds(com.garmin.obn.client.gfx.GfxRect topBounds) {
        return delegate.computeTopBounds(topBounds);
    }

    /**
     * The pointer coordinates serve as the new width and height: the delegate is chosen again from
     * them and then resized to them, so a press at (300, 100) switches to the dashboard layout.
     */
    protected final void onPointerPressed(int x, int y) {
        delegate = createDelegate(x, y);
        onResize(x, y);
    }

    protected final void drawProgressBar(com.garmin.obn.client.gfx.MidpGfx g, String msg, int percent) {
        delegate.drawProgressBar(g, msg, percent);
    }
}
