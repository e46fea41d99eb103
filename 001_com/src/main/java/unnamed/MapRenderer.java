/*
 * Base for map renderers: subclasses supply drawTile and paintCanvas, and the final draw and paint
 * methods forward to them. setMapData keeps the current RotatedRect and rebuilds a static
 * per-level scale table from its height, which lookupScale reads. updateScale sets a static scale
 * from a screen size.
 */
package unnamed;

import java.util.Vector;

public abstract class MapRenderer {

    protected Game renderer;

    protected RotatedRect mapData;
    /**
     * Shared by all renderers; it stays -1 until updateScale runs.
     */
    public static int scale = -1;
    private static boolean useHighDrawingQuality;
    /**
     * Static, so the last setMapData call on any instance decides what lookupScale returns.
     */
    private static int[] scaleTable;

    static {
        useHighDrawingQuality = !MpmClasses.isQuickRendering();

        StringBuffer stringbuffer = new StringBuffer();

        (stringbuffer).append("useHighDrawingQuality=").append(useHighDrawingQuality).append("\n");
        stringbuffer.toString();
    }

    protected MapRenderer() {
    }


    public abstract Vector getItems();

    public void reset() {}

    protected abstract void drawTile(Graphics2 graphics2);


    public final void draw(Graphics2 graphics2) {
        drawTile(graphics2);
    }

    protected int[] getLevelRange() {
        return new int[]{0, MapConfig.levelCount};
    }

    public boolean isInteractive() {
        return false;
    }

    public void onStop() {}

    public void convertPixelsToSemi(MapView view, int[] out, int start, int count, int[] out2, int outStart) {
        throw new RuntimeException("Mpm.pixToSemi() not implemented");
    }

    protected abstract void paintCanvas(MapView graphics);


    public final void paint(MapView graphics) {
        paintCanvas(graphics);
    }


    protected final void setRenderer(Game game) {
        this.renderer = game;
    }


    /**
     * An equal rect leaves the table as it is. Otherwise entry i becomes levels[i].size * 10 /
     * height, so a size of 500 with a height of 100 gives 50.
     */
    public final void setMapData(RotatedRect rr) {
        if (rr != null && rr.equals(this.mapData)) {
            return;
        }
        this.mapData = rr;

        MapRenderer _this = this;
        scaleTable = new int[MapConfig.levelCount + 1];

        for (int n = _this.mapData.getHeight(), i = 0; i <= MapConfig.levelCount; i++) {
            long l = MapConfig.levels[i].size * 0xaL / (long)n;
            scaleTable[i] = (int)l;
        }
    }


    public final void updateScale(int w, int h) {
        // scale in thousandths relative to a 176x180 reference size
        int val1=(w * 1000) / 176;
        int val2 =(h * 1000) / 180;
        // The larger ratio wins: 352x180 gives 2000 and 1000, so scale becomes 2000, and a result
        // of 0 falls back to 1000.
        int val=val1>val2?val1:val2;
        if(val<1){
            val=1000;
        }
            scale=val;
    }


    public static int lookupScale(int i) {
        // Only the low 8 bits are used, and 0 is returned before any setMapData call has built the
        // table.
        i &= 255;
        if (i < 0) {
            return 0;
        } else {
            if (scaleTable == null)

                return 0;
            else
                return scaleTable[i];
        }
    }
}
