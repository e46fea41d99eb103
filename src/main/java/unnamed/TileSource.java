/*
 * Draws a tiled map layer with a vehicle marker, an optional circle, pushpins, a finish flag and
 * an info balloon, and converts between map coordinates and screen pixels. drawOverlay receives
 * each new MapViewState and copies it into viewState. When renderGate admits it, drawOverlay
 * rebuilds the route polyline if the route changed and asks the TileLayer to update tiles. draw
 * snapshots viewState, builds tileGeometry for that frame and paints in layers, tiles first.
 * sample and convert read tileGeometry, so a draw must run first; getPannedPosition and
 * pixelsToSemi build their own viewport from a given state.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.gfx.MidpGfx;

import java.util.Vector;

public class TileSource extends MapLayer implements IntGrid {
    /**
     * Bit count per zoom level, from 24 at level 0 down to 10 at level 14. Pixel coordinates at a
     * level range over 0..2^bits-1.
     */
    private static int[] zoomBitsByLevel;
    private static FinishFlagPainter finishFlagPainter;
    private MapViewState viewState;
    private MapViewport tileGeometry;
    private TileLayer tileRenderer;
    private static RotatingArrow rotatingArrow;
    private static PushpinOverlay poiLayer;
    private static InfoBalloon poiIconRenderer;
    private static GfxImage pushpinIcon;
    /**
     * Route pixels at 24 bits as x,y pairs, rebuilt only when the route object changes.
     */
    private int[] tileSegments;
    private TileData lastTileData;
    private Vector poiResults;
    private Object renderLock;
    private boolean[] renderingFlag;
    private Semaphore renderGate;

    static {
        TileSource.zoomBitsByLevel = new int[] { 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10 };
        TileSource.rotatingArrow = new RotatingArrow(1000);
        TileSource.poiLayer = new PushpinOverlay();
        TileSource.poiIconRenderer = new InfoBalloon();
        TileSource.finishFlagPainter = new FinishFlagPainter();
        try {
            TileSource.pushpinIcon = GfxModule.loadImageFromPath("/pushpin_24x24.png");
        }
        catch (Exception ex) {}
    }

    public TileSource() {
        this.renderLock = new Object();
        this.renderingFlag = new boolean[1];
        this.renderGate = new Semaphore(2);
        this.tileRenderer = new TileLayer(TileCache.getInstance(this));
        this.viewState = new MapViewState();
    }

    @Override
    protected final void draw(MidpGfx midpGfx) {
        try {
            // Copies viewState under its lock, so the frame uses one consistent state while
            // drawOverlay may be writing it.
            final MapViewState state = new MapViewState();
            synchronized (this.viewState) {
                this.viewState.copyTo(state);
            }
            (this.tileGeometry = new MapViewport()).updateTileRange(state, this.mapModel, TileSource.zoomBitsByLevel);
            this.tileRenderer.paint(midpGfx, this.tileGeometry);
            final int[] vehiclePosition = state.getVehiclePosition();
            final int pvtState = state.getPvtState();
            if (pvtState == 3 || pvtState == 1) {
                final int layerTag = state.getLayerTag();
                // Any non-zero layerTag up to 30000 is the radius; 0 or a larger value gives
                // 30000, so 45000 becomes 30000.
                int radius = (layerTag != 0 && layerTag <= 30000) ? layerTag : 30000;
                final int pixelRadius;
                // sample converts through tileGeometry, which this draw just set.
                final int[] sample = this.sample(vehiclePosition[0], vehiclePosition[1]);
                // The pixel radius is the change in screen y when the first input coordinate moves
                // by radius. Circles of 3 pixels or less are skipped.
                if ((pixelRadius = Math.abs(sample[1] - this.sample(vehiclePosition[0] + radius, vehiclePosition[1])[1])) > 3) {
                    // The fill is centred on the vehicle, shifted down by mapModel's minimum y.
                    FontFactory.fillCircle(midpGfx, sample[0], sample[1] + this.mapModel.getMinY(), pixelRadius, 1077952576);
                    midpGfx.setColor(-16777216);
                    // The outline covers the same square as the fill: diameter pixelRadius << 1, a full
                    // 360 degrees, with the same y offset.
                    midpGfx.drawArc(sample[0] - pixelRadius, sample[1] - pixelRadius + this.mapModel.getMinY(), pixelRadius << 1, pixelRadius << 1, 0, 360);
                }
            }
            // Bounds are passed negated as the drawing offset, and the boolean is true when the
            // position is not valid.
            TileSource.rotatingArrow.draw(midpGfx, -this.tileGeometry.boundsLeft, -this.tileGeometry.boundsTop, vehiclePosition[0], vehiclePosition[1], vehiclePosition[2], 0, !state.isPositionValid(), this);
            TileSource.poiLayer.setYOffset(this.mapModel.getMinY());
            TileSource.poiLayer.draw(state, this, midpGfx, this.tileGeometry.boundsLeft, this.tileGeometry.boundsTop);
            final int[] routeDestination;
            // The flag is drawn only when neither destination coordinate equals 2143289344.
            if ((routeDestination = state.getRouteDestination())[0] != 2143289344 && routeDestination[1] != 2143289344) {
                TileSource.finishFlagPainter.paintFinishFlag(midpGfx, state.getPoiLabel(), routeDestination[0], routeDestination[1], -this.tileGeometry.boundsLeft, -this.tileGeometry.boundsTop, state.isDaytimeColorMode(), this);
            }
            // Looks up items at the view centre in map pixels: boundsLeft plus half the width, and
            // boundsTop plus half the height. The result is kept for getVisibleItems.
            this.poiResults = TileSource.poiLayer.itemsAt(this.tileGeometry.boundsLeft + (this.tileGeometry.viewWidth >> 1), this.tileGeometry.boundsTop + (this.tileGeometry.viewHeight >> 1), false);
            if (this.poiResults != null) {
                TileSource.poiIconRenderer.drawList(midpGfx, this.poiResults, (this.tileGeometry.viewWidth >> 1) + this.tileGeometry.boundsLeft, (this.tileGeometry.viewHeight >> 1) + this.tileGeometry.boundsTop, this.tileGeometry.viewWidth, this.tileGeometry.viewHeight);
            }
        }
        catch (Exception ex) {
            Logger.getInstance().info("TiledMpm.blit(): " + ex.getMessage() + " : " + ex);
            ex.printStackTrace();
        }
    }

    @Override
    protected final void drawOverlay(final MapViewState mapViewState) {
        synchronized (this.viewState) {
            mapViewState.copyTo(this.viewState);
        }
        // Pauses the tile cache whenever the user action differs from 2143289344.
        TileCache.getInstance(this).setPaused(mapViewState.getUserAction() != 2143289344);
        // Rendering is skipped entirely when acquire(false) returns false; the finally block
        // releases after each successful acquire.
        if (this.renderGate.acquire(false)) {
            try {
                // The flag is cleared before waiting on renderLock and set once the lock is held.
                // updateTiles gets the one-element array, so it shares the flag by reference.
                this.renderingFlag[0] = false;
                synchronized (this.renderLock) {
                    this.renderingFlag[0] = true;
                    final MapViewport mapViewport = new MapViewport();
                    synchronized (this.viewState) {
                        mapViewport.updateTileRange(this.viewState, this.mapModel, TileSource.zoomBitsByLevel);
                    }
                    final TileData route;
                    // Compared by reference, so the same TileData object is not converted again
                    // even if its contents changed. A null route clears the segments.
                    if (this.lastTileData != (route = mapViewState.getRoute())) {
                        int[] segments;
                        if (route == null) {
                            segments = null;
                        }
                        else {
                            // Starts with room for 512 points and doubles as needed.
                            int[] points = new int[1024];
                            int capacity = points.length;
                            int size = 0;
                            final Feature[] elements = route.getFeatures();
                            final int[] indexes = route.getCoordinates();
                            // Both start at 0, so a first point that projects to pixel 0,0 is
                            // dropped as a repeat.
                            int lastX = 0;
                            int lastY = 0;
                            // Walks only RouteLeg features. Each point index i reads the
                            // coordinate pair at 2i and 2i+1 of the route's coordinates and
                            // projects it at 24 bits.
                            for (int length = elements.length, i = 0; i < length; ++i) {
                                if (elements[i] instanceof RouteLeg) {
                                    final int[] pointIndexes;
                                    for (int length2 = (pointIndexes = ((RouteLeg)elements[i]).getPointIndices()).length, j = 0; j < length2; ++j) {
                                        final int k = pointIndexes[j] << 1;
                                        // Writes at size, but size advances only for a new point,
                                        // so a repeated point is overwritten by the next one.
                                        MercatorProjection.latLonToPixel(indexes[k], indexes[k + 1], 24, points, size);
                                        final int x = points[size];
                                        final int y = points[size + 1];
                                        // only keep points that differ from the previous one
                                        if (x != lastX || y != lastY) {
                                            lastX = x;
                                            lastY = y;
                                            // Grows as soon as size reaches capacity, so there is
                                            // always room for the pair written at size. For example,
                                            // the 512th kept point grows the array from 1024 to
                                            // 2048.
                                            if ((size += 2) == capacity) {
                                                final int[] grown = new int[capacity << 1];
                                                System.arraycopy(points, 0, grown, 0, capacity);
                                                points = grown;
                                                capacity <<= 1;
                                            }
                                        }
                                    }
                                }
                            }
                            // Trimmed to exactly size ints. A route without RouteLeg points gives
                            // an empty array, not null.
                            segments = new int[size];
                            System.arraycopy(points, 0, segments, 0, size);
                        }
                        this.tileSegments = segments;
                        this.lastTileData = route;
                    }
                    // Runs even when the route is unchanged, with the cached segments and this
                    // call's viewport.
                    this.tileRenderer.updateTiles(this.tileSegments, mapViewport, this.renderingFlag);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Logger.getInstance().info("TiledMpm.render(): " + ex);
            }
            finally {
                this.renderGate.release();
            }
        }
    }

    @Override
    public final void onResize(final int width, final int height) {
    }

    public final int[] sample(final int x, final int y) {
        return this.convert(new int[] { x, y });
    }

    public final int[] convert(final int[] coords) {
        // The zoom level is masked to 0..255 before indexing the bit table.
        final int bits = TileSource.zoomBitsByLevel[this.viewState.getMapZoomLevel() & 0xFF];
        final int[] pixels = new int[coords.length];
        // Handles coords as x,y pairs; an odd trailing value is not converted and its slot stays
        // 0.
        for (int length = coords.length, i = 0; i < length >> 1; ++i) {
            final int[] pixel = new int[2];
            MercatorProjection.latLonToPixel(coords[i << 1], coords[(i << 1) + 1], bits, pixel, 0);
            // Results are relative to the top-left of the view from the last draw.
            pixels[i << 1] = pixel[0] - this.tileGeometry.viewLeft;
            pixels[(i << 1) + 1] = pixel[1] - this.tileGeometry.viewTop;
        }
        return pixels;
    }

    /**
     * Returns the items found at the view centre in the last draw, or a new empty Vector when none
     * are held.
     */
    public final Vector getVisibleItems() {
        if (this.poiResults != null) {
            return this.poiResults;
        }
        return new Vector();
    }

    @Override
    public final boolean canSkipFrame() {
        return true;
    }

    /**
     * Moves the map focus point by dx,dy pixels at the state's zoom, clamps each axis to
     * 0..2^bits-1 and converts back. For example, at 10 bits, 1100 clamps to 1023.
     */
    public final int[] getPannedPosition(final int dx, final int dy, final MapViewState mapViewState) {
        final int bits = TileSource.zoomBitsByLevel[mapViewState.getMapZoomLevel() & 0xFF];
        final int[] mapFocusPoint = mapViewState.getMapFocusPoint();
        final int[] pixel;
        // Projects at the given state's zoom, not at the viewState zoom that convert uses.
        MercatorProjection.latLonToPixel(mapFocusPoint[0], mapFocusPoint[1], bits, pixel = new int[2], 0);
        int x;
        if ((x = pixel[0] + dx) < 0) {
            x = 0;
        }
        int clampedX;
        // 1 << bits stays within int range, since bits is at most 24.
        if (x >= 1 << bits) {
            clampedX = (1 << bits) - 1;
        }
        else {
            clampedX = x;
        }
        int y;
        if ((y = pixel[1] + dy) < 0) {
            y = 0;
        }
        int clampedY;
        if (y >= 1 << bits) {
            clampedY = (1 << bits) - 1;
        }
        else {
            clampedY = y;
        }
        // Returns the y-derived value first, the reverse of the dx,dy order.
        return new int[] { MercatorProjection.pixelYToLatitude(clampedY, bits), MercatorProjection.pixelXToLongitude(clampedX, bits) };
    }

    @Override
    protected final int[] getDetailRange() {
        // Returns the first and last zoom level index, 0 and 14.
        return new int[] { 0, TileSource.zoomBitsByLevel.length - 1 };
    }

    /**
     * Converts exactly four screen points (8 ints of pixels) into 8 ints of results starting at
     * resultOffset. offset and length are not read.
     */
    public final void pixelsToSemi(final MapViewState mapViewState, final int[] pixels, int offset, final int length, final int[] results, int resultOffset) {
        final MapViewport mapViewport = new MapViewport();
        mapViewport.updateTileRange(mapViewState, this.mapModel, TileSource.zoomBitsByLevel);
        for (int i = 0; i < 4; ++i) {
            // Screen pixels become map pixels by adding the viewport's top-left; each axis is then
            // clamped as in getPannedPosition.
            int x = mapViewport.viewLeft + pixels[i << 1];
            int y = mapViewport.viewTop + pixels[(i << 1) + 1];
            final int maxPixel = (1 << mapViewport.zoomLevel) - 1;
            if (x < 0) {
                x = 0;
            }
            if (x > maxPixel) {
                x = maxPixel;
            }
            if (y < 0) {
                y = 0;
            }
            if (y > maxPixel) {
                y = maxPixel;
            }
            // Each point writes latitude from y before longitude from x.
            results[resultOffset++] = MercatorProjection.pixelYToLatitude(y, mapViewport.zoomLevel);
            results[resultOffset++] = MercatorProjection.pixelXToLongitude(x, mapViewport.zoomLevel);
        }
    }
}
