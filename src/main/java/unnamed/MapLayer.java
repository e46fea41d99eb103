/*
 * Base class for map layers that a controller paints; paint and paintOverlay hand drawing to the
 * subclass's draw and drawOverlay. Two pieces of state are static and shared by every layer. scale
 * is a per-mille size factor, recomputed on resize. scaleTable holds one value per detail level,
 * rebuilt by setMapModel and read through getScale. Because the state is shared, whichever layer
 * last resizes or sets a model decides the values for all layers.
 */
package unnamed;

import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.mapdata.DetailLevels;

import java.util.Vector;

public abstract class MapLayer {
    /**
     * Stays -1 until the first resize or updateScale call.
     */
    public static int scale = -1;
    private static boolean useHighDrawingQuality;
    private static int[] scaleTable;
    protected NavMapController view;
    protected RotatedRect mapModel;

    static {
        // High drawing quality is on exactly when quick rendering is off.
        useHighDrawingQuality = !MapClassLoader.isQuickRendering();
        StringBuffer log = new StringBuffer();
        log.append(new StringBuffer().append("useHighDrawingQuality=").append(useHighDrawingQuality).append("\n").toString());
        log.toString();
    }

    protected MapLayer() {
    }

    public void onStart() {
    }

    protected abstract void draw(MidpGfx midpGfx);

    public final void paint(MidpGfx g) {
        draw(g);
    }

    /**
     * By default a layer covers every detail level from 0 up to levelCount.
     */
    protected int[] getDetailRange() {
        return new int[]{0, DetailLevels.levelCount};
    }

    public boolean canSkipFrame() {
        return false;
    }

    public void onStop() {
    }

    public void pixelsToSemi(MapViewState viewState, int[] pixel, int offset, int length, int[] results, int resultOffset) {
        throw new RuntimeException("Mpm.pixToSemi() not implemented");
    }

    protected abstract void drawOverlay(MapViewState mapViewState);

    public final void paintOverlay(MapViewState viewState) {
        drawOverlay(viewState);
    }

    /**
     * The model's size takes precedence over the new screen size whenever a model is set.
     */
    public void onResize(int newWidth, int newHeight) {
        if (this.mapModel != null) {
            scale = computeScale(this.mapModel.getWidth(), this.mapModel.getHeight());
        } else {
            scale = computeScale(newWidth, newHeight);
        }
    }

    protected final void setView(NavMapController controller) {
        this.view = controller;
    }

    public final void setMapModel(RotatedRect rect) {
        // A null rect always rebuilds, leaving an all-zero table; an equal rect keeps the existing
        // table. The table has levelCount + 1 entries, so index levelCount is included.
        if (rect == null || !rect.equals(this.mapModel)) {
            this.mapModel = rect;
            this.scaleTable = new int[(DetailLevels.levelCount + 1)];
            if (this.mapModel != null) {
                int height = this.mapModel.getHeight();
                int i = 0;
                while (i <= DetailLevels.levelCount) {
                    // long arithmetic keeps halfWidth * 10 from overflowing. For example, halfWidth 5000 and
                    // height 200 give 250. The model height must be nonzero.
                    this.scaleTable[i] = (int) ((((long) DetailLevels.levels[i].halfWidth) * 10) / ((long) height));
                    i++;
                }
            }
        }
    }

    public final void updateScale(int width, int height) {
        scale = computeScale(width, height);
    }

    /**
     * Masking maps the level into 0 to 255, so a level of -1 reads index 255. Returns 0 while no
     * table has been built.
     */
    public static int getScale(int detailLevel) {
        detailLevel &= 255;
        if (detailLevel < 0) {
            return 0;
        }
        if (scaleTable == null) {
            return 0;
        }
        return scaleTable[detailLevel];
    }

    /**
     * The reference size 176 by 180 gives 1000, and the larger axis wins. For example, 352 by 180
     * gives max(2000, 1000) = 2000. A size that yields less than 1 on both axes, such as 0 by 0,
     * falls back to 1000.
     */
    private static int computeScale(int width, int height) {
        int xscale = ((width * 1000) / 176) + 0;
        int yscale = ((height * 1000) / 180) + 0;
        int newScale = xscale > yscale ? xscale : yscale;
        return newScale < 1 ? 1000 : newScale;
    }

    public abstract Vector getVisibleItems();
}
