/*
 * Base for map overlays that feed route tile data into an inherited route layer and draw through
 * an inherited renderer. updateRoute and loadRoute both reset pendingStamp to zero before building
 * tile data, and drawOverlay does nothing while that stamp is zero, so drawing happens only once
 * the stamp is nonzero. onRecycle and resetAll tie the overlay into ObjectPool recycling and the
 * shared Drawable cache.
 */
package unnamed;

public abstract class MapOverlay2 extends Drawable implements CoordTransform {
    protected static int defaultDelay = 5000;

    public static void resetAll() {
        // Both statics belong to Drawable, so this marks the cache invalid for every Drawable, not
        // only for overlays.
        Drawable.cacheInvalid = true;
        Drawable.invalidateCache();
    }

    protected void onRecycle() {
        // Called by ObjectPool.release before pooling; while the layer is null, updateRoute and
        // loadRoute return early.
        this.routeLayer = null;
    }

    protected final void updateRoute(MapState mapState) {
        int zoomFactor = mapState.getZoomFactor();
        // The zoom level is masked to 0..255 so a negative level still gives a non-negative index;
        // a disabled level also leaves mapFactor unchanged.
        if (!Drawable.zoomEnabled[mapState.getMapZoomLevel() & 255]) {
            return;
        }
        this.mapFactor = zoomFactor;
        if (this.routeLayer == null) {
            return;
        }
        this.pendingStamp = 0L;
        RouteTileData data16 = new RouteTileData();
        data16.setTileId((short) 16);
        RouteTileData data15 = new RouteTileData();
        data15.setTileId((short) 15);
        // Tiles 16 and 15 are requested only when buildTiles reports true, but both are applied
        // whenever data15 received node ids, whatever that result was.
        if (buildTiles(data16, data15)) {
            this.routeLayer.requestTile(16);
            this.routeLayer.requestTile(15);
        }
        if (data15.getNodeIds() != null) {
            this.routeLayer.applyTiles(data16);
            this.routeLayer.applyTiles(data15);
        }
    }

    protected final boolean loadRoute(MapState mapState) {
        TileBundle route = mapState.getBundle();
        this.currentBundle = route;
        if (this.routeLayer == null) {
            return true;
        }
        this.pendingStamp = 0L;
        // Tiles 13 and 14 are requested even for a null bundle; only building and applying are
        // skipped then, and the method still returns true.
        this.routeLayer.requestTile(13);
        this.routeLayer.requestTile(14);
        if (route == null) {
            return true;
        }
        RouteTileData firstData = new RouteTileData();
        RouteTileData secondData = new RouteTileData();
        if (buildTiles(firstData, secondData, mapState)) {
            this.routeLayer.applyTiles(firstData);
            this.routeLayer.applyTiles(secondData);
            return true;
        }
        return false;
    }

    protected final void drawOverlay(Graphics2 g, MapState mapState, int cx, int cy) {
        // A zero stamp means nothing is pending to render.
        if (this.pendingStamp == 0L) {
            return;
        }
        if (this.overlayRenderer != null) {
            RotatedRect bounds = new RotatedRect(0, cy, cx, cy);
            bounds.normalizeCorners();
            this.overlayRenderer.render(g, this.pendingStamp, this, bounds, mapState);
        }
    }
}
