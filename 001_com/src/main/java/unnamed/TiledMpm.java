/*
 * Renders a tiled map view and converts between map coordinates and screen pixels. paintCanvas
 * copies each incoming RenderContext into the shared mapState and pauses the tile cache while the
 * pan state is set. When its gate admits it, it also rebuilds the pixel path for a changed tile
 * bundle and asks the tile renderer to draw. drawTile works from a locked copy of mapState, sets
 * the viewport and draws the position circle, pointer, pins, finish flag and center messages.
 * transformPoints relies on that viewport.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;
import java.util.Vector;

public class TiledMpm extends MapRenderer implements CoordTransform {

    /**
     * Maps zoom levels 0 to 14 to projection shifts from 24 down to 10; getLevelRange reports that
     * span, and a level above 14 would index past the end of the array.
     */
    private static int[] zoomShifts = new int[]{24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10};
    private static FinishFlagRenderer labelRenderer;
    private static Pointer tileRenderer = new Pointer(1000);
    private static PushpinLayer overlayRenderer = new PushpinLayer();
    private static BalloonPainter routeRenderer = new BalloonPainter();
    private static Bitmap pushpinImage;
    private RenderContext mapState;
    private TileViewport viewport;
    private MapTileRenderer renderer2;
    private int[] cachedPaths;
    private TileBundle lastSource;
    private Vector lastOverlay;
    private Object lock = new Object();
    /**
     * A one-element array, so the same flag object reaches renderTiles; paintCanvas clears it
     * before waiting for the lock and sets it once inside.
     */
    private boolean[] busyFlag = new boolean[1];
    private CountingSemaphore renderGate = new CountingSemaphore(2);

    static {
        labelRenderer = new FinishFlagRenderer();
        try {
            pushpinImage = ImageLoader.loadResource("/pushpin_24x24.png");
        } catch (Exception e) {
        }
    }

    public TiledMpm() {
        this.renderer2 = new MapTileRenderer(TileCache2.getInstance(this));
        this.mapState = new RenderContext();
    }

    protected final void drawTile(Graphics2 g) {
        try {
            RenderContext ctx = new RenderContext();
            // Copies mapState under its lock, so the draw works from one consistent snapshot while
            // paintCanvas may be replacing it.
            synchronized (this.mapState) {
                this.mapState.copyTo(ctx);
            }
            this.viewport = new TileViewport();
            this.viewport.computeTileRange(ctx, this.mapData, zoomShifts);
            this.renderer2.onViewChanged(g, this.viewport);
            int[] pos = ctx.getPosition();
            int mode;
            // In modes 1 and 3, r is the absolute vertical pixel gap between the position and a
            // point 30000 units further along its first coordinate; a radius of 3 pixels or less
            // draws nothing.
            if ((mode = ctx.getMode()) == 3 || mode == 1) {
                int[] p1 = this.transformPoint(pos[0], pos[1]);
                int[] p2 = this.transformPoint(pos[0] + 30000, pos[1]);
                int r;
                if ((r = p1[1] - p2[1]) < 0) {
                    r = -r;
                }
                if (r > 3) {
                    FontUtil.fillCircle(g, p1[0], p1[1], r, 0x40404040);
                    g.setColor(-16777216);
                    g.drawArc(p1[0] - r, p1[1] - r, r << 1, r << 1, 0, 360);
                }
            }
            // The offsets are the negated viewport origin, and the last flag is true when the view
            // is not north-up.
            tileRenderer.drawPointer(g, -this.viewport.viewOriginX, -this.viewport.viewOriginY, pos[0], pos[1], pos[2], 0, !ctx.isNorthUp(), this);
            overlayRenderer.drawPins(ctx, this, g, this.viewport.viewOriginX, this.viewport.viewOriginY);
            int[] pin;
            // 2143289344 marks an unset coordinate
            if ((pin = ctx.getFinishPoint())[0] != 2143289344 && pin[1] != 2143289344) {
                labelRenderer.drawFinishFlag(g, ctx.getPoiLabel(), pin[0], pin[1], -this.viewport.viewOriginX, -this.viewport.viewOriginY, ctx.isDaytimeColorMode(), this);
            }
            // Looks up the pins at half the view width and height, e.g. (120, 160) for a 240 by
            // 320 view, and keeps them for getItems.
            this.lastOverlay = overlayRenderer.pinsAt(this.viewport.viewWidth >> 1, this.viewport.viewHeight >> 1, false);
            if (this.lastOverlay != null) {
                routeRenderer.paintMessages(g, this.lastOverlay, (this.viewport.viewWidth >> 1) + this.viewport.viewOriginX,
                        (this.viewport.viewHeight >> 1) + this.viewport.viewOriginY, this.viewport.viewWidth, this.viewport.viewHeight);
            }
        } catch (Exception e) {
            Logger.getInstance().info(new StringBuffer().append("TiledMpm.blit(): ").append(e.getMessage()).append(" : ").append(e).toString());
            e.printStackTrace();
        }
    }

    /**
     * Publishes ctx to mapState first, so drawTile reads this newest state.
     */
    protected final void paintCanvas(RenderContext ctx) {
        synchronized (this.mapState) {
            ctx.copyTo(this.mapState);
        }
        // The cache is paused whenever the pan state differs from the constant drawTile checks for
        // an unset finish point.
        TileCache2.getInstance(this).setPaused(ctx.getPanState() != 2143289344);
        // When acquire returns false, this call skips rendering; the release in finally runs only
        // after a successful acquire.
        if (this.renderGate.acquire(false)) {
            try {
                // Cleared before waiting for the lock, so a renderTiles call already holding the
                // lock finds the shared flag false.
                this.busyFlag[0] = false;
                synchronized (this.lock) {
                    this.busyFlag[0] = true;
                    TileViewport view;
                    synchronized (this.mapState) {
                        (view = new TileViewport()).computeTileRange(this.mapState, this.mapData, zoomShifts);
                    }
                    TileBundle bundle = ctx.getTileBundle();
                    // The path is rebuilt only when the bundle object changes; a null bundle
                    // leaves cachedPaths null.
                    if (this.lastSource != bundle) {
                        TileBundle source = bundle;
                        int[] result;
                        if (bundle == null) {
                            result = null;
                        } else {
                            int[] buf;
                            int length = (buf = new int[0x400]).length;
                            int n = 0;
                            Callback[] records = source.getRecords();
                            int[] ints = source.getInts();
                            int lastX = 0;
                            int lastY = 0;
                            int recCount = records.length;
                            for (int i = 0; i < recCount; i++) {
                                Callback rec;
                                // Only IndexedPolyline records add points, and each index selects
                                // an x, y pair in ints; e.g. index 3 reads ints[6] and ints[7].
                                if ((rec = records[i]) instanceof IndexedPolyline) {
                                    IndexedPolyline seg;
                                    int[] idx;
                                    int segLen = (idx = (seg = (IndexedPolyline) records[i]).getIndices()).length;
                                    for (int j = 0; j < segLen; j++) {
                                        int k = idx[j] << 1;
                                        // Projects at shift 24, the level-0 entry of zoomShifts,
                                        // writing straight into buf at position n.
                                        TileProjection.toPixel(ints[k], ints[k + 1], 24, buf, n);
                                        int px = buf[n];
                                        int py = buf[n + 1];
                                        // A point equal to the last kept one is overwritten by the
                                        // next one, because n only advances for a new pixel.
                                        if (px != lastX || py != lastY) {
                                            lastX = px;
                                            lastY = py;
                                            n += 2;
                                            // Doubles the buffer when it is full, e.g. 1024 ints
                                            // become 2048, so the next pair always fits.
                                            if (n == length) {
                                                int[] grown = new int[length << 1];
                                                System.arraycopy(buf, 0, grown, 0, length);
                                                buf = grown;
                                                length <<= 1;
                                            }
                                        }
                                    }
                                }
                            }
                            int[] trimmed = new int[n];
                            System.arraycopy(buf, 0, trimmed, 0, n);
                            result = trimmed;
                        }
                        this.cachedPaths = result;
                        this.lastSource = bundle;
                    }
                    this.renderer2.renderTiles(this.cachedPaths, view, this.busyFlag);
                }
            } catch (Exception e) {
                Exception failure = e;
                e.printStackTrace();
                Logger.getInstance().info(new StringBuffer().append("TiledMpm.render(): ").append(failure).toString());
            } finally {
                this.renderGate.release();
            }
        }
    }

    public final int[] transformPoint(int x, int y) {
        return this.transformPoints(new int[]{x, y});
    }

    /**
     * Reads this.viewport, so drawTile must have run first. Each x, y pair is projected at the
     * current zoom shift and made relative to the viewport's left and top.
     */
    public final int[] transformPoints(int[] points) {
        int shift = zoomShifts[this.mapState.getMapZoomLevel() & 255];
        int[] out = new int[points.length];
        int count = points.length >> 1;
        for (int k = 0; k < count; k++) {
            int[] xy = new int[2];
            TileProjection.toPixel(points[k << 1], points[(k << 1) + 1], shift, xy, 0);
            out[k << 1] = xy[0] - this.viewport.viewLeft;
            out[(k << 1) + 1] = xy[1] - this.viewport.viewTop;
        }
        return out;
    }

    /**
     * Never returns null: before any overlay exists, it returns a fresh empty Vector.
     */
    public final Vector getItems() {
        if (this.lastOverlay != null) {
            return this.lastOverlay;
        }
        return new Vector();
    }

    public final boolean isInteractive() {
        return true;
    }

    /**
     * Offsets the center's pixel position by dx and dy, clamps each to 0 through 2^shift - 1, and
     * returns the y-derived value first; e.g. at shift 10, -5 becomes 0 and 1030 becomes 1023.
     */
    public final int[] tileIndexAt(int dx, int dy, RenderContext ctx) {
        int shift = zoomShifts[ctx.getMapZoomLevel() & 255];
        int[] center = ctx.getCenter();
        Object unused = null;
        int[] tileXY = new int[2];
        TileProjection.toPixel(center[0], center[1], shift, tileXY, 0);
        int tx;
        if ((tx = tileXY[0] + dx) < 0) {
            tx = 0;
        }
        if (tx >= 1 << shift) {
            tx = (1 << shift) - 1;
        }
        int ty;
        if ((ty = tileXY[1] + dy) < 0) {
            ty = 0;
        }
        if (ty >= 1 << shift) {
            ty = (1 << shift) - 1;
        }
        return new int[]{TileProjection.yToSemicircles((long) ty, shift), TileProjection.xToSemicircles(tx, shift)};
    }

    protected final int[] getLevelRange() {
        return new int[]{0, zoomShifts.length - 1};
    }

    /**
     * Converts four x, y pixel pairs from src, taken relative to the viewport's left and top, into
     * eight values written from dstOff, with the y-derived value of each pair first; unused1 and
     * unused2 are ignored.
     */
    public final void convertPixelsToSemi(RenderContext ctx, int[] src, int unused1, int unused2, int[] dst, int dstOff) {
        TileViewport view;
        (view = new TileViewport()).computeTileRange(ctx, this.mapData, zoomShifts);
        for (int k = 0; k < 4; k++) {
            int x = view.viewLeft + src[k << 1];
            int y = view.viewTop + src[(k << 1) + 1];
            int max = (1 << view.zoomLevel) - 1;
            if (x < 0) {
                x = 0;
            }
            if (x > max) {
                x = max;
            }
            if (y < 0) {
                y = 0;
            }
            if (y > max) {
                y = max;
            }
            dst[dstOff++] = TileProjection.yToSemicircles((long) y, view.zoomLevel);
            dst[dstOff++] = TileProjection.xToSemicircles(x, view.zoomLevel);
        }
    }
}
