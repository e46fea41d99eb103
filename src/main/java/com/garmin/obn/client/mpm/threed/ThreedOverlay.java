package com.garmin.obn.client.mpm.threed;

import com.garmin.obn.client.gfx.MidpGfx;
import unnamed.FeatureBlock;
import unnamed.IntGrid;
import unnamed.MapViewState;
import unnamed.RotatedRect;
import unnamed.TileData;

/**
 * Base class for renderers that send their collected features to a feature builder.
 */
public abstract class ThreedOverlay extends MapRenderer implements IntGrid {

    protected static int clipMargin = 5000;

    /**
     * Sets the shared y-flip flag and builds the renderers' static tables.
     */
    public static void initialize() {
        MapRenderer.flipY = true;
        MapRenderer.initialize();
    }

    /**
     * Drops the tile cache when the renderer goes back into the pool.
     */
    @Override
    protected void onRelease() {
        this.tileCache = null;
    }

    /**
     * Collects the features for the current view and sends them to the feature builder.
     */
    protected final void buildArrow(final MapViewState mapViewState) {
        final int newRouteLeg = mapViewState.getRouteLeg();
        // The mask keeps the index within 0..255 for zoomEnabled.
        final int zoomLevel = mapViewState.getMapZoomLevel() & 0xFF;
        if (!MapRenderer.levelVisibility[zoomLevel]) {
            return;
        }
        // Recorded only at enabled zoom levels, even when no tile cache is attached.
        this.detailLevel = newRouteLeg;
        if (this.tileCache == null) {
            return;
        }
        // A zero layerMask makes notifyListener skip until something sets it again.
        this.layerMask = 0L;
        final FeatureBlock firstBlock = new FeatureBlock();
        firstBlock.setPriority((short)16);
        final FeatureBlock secondBlock = new FeatureBlock();
        secondBlock.setPriority((short)15);
        // Commands 16 and 15 match the two block priorities.
        if (this.buildPathTiles(firstBlock, secondBlock)) {
            this.tileCache.removeByKey(16);
            this.tileCache.removeByKey(15);
        }
        // Both blocks are sent only when the second one received point counts.
        if (secondBlock.getPointCounts() != null) {
            this.tileCache.insertSorted(firstBlock);
            this.tileCache.insertSorted(secondBlock);
        }
    }

    /**
     * Stores the view's route and sends the features collected for it.
     */
    protected final boolean buildRoute(final MapViewState mapViewState) {
        final TileData route = mapViewState.getRoute();
        // Stored before the cache check, so the route is kept even with no tile cache.
        this.mapData = route;
        if (this.tileCache == null) {
            return true;
        }
        this.layerMask = 0L;

        // Commands 13 and 14 are sent even when there is no route.
        this.tileCache.removeByKey(13);
        this.tileCache.removeByKey(14);

        if (route == null) {
            return true;
        }

        final FeatureBlock firstBlock = new FeatureBlock();
        final FeatureBlock secondBlock = new FeatureBlock();
        boolean collected;
        if (collected = this.buildTiles(firstBlock, secondBlock, mapViewState)) {
            this.tileCache.insertSorted(firstBlock);
            this.tileCache.insertSorted(secondBlock);
        }
        return collected;
    }

    /**
     * Passes a hit area to the label layer unless the layer mask is zero.
     */
    protected final void notifyListener(final MidpGfx midpGfx, final MapViewState mapViewState, final int x, final int y) {
        if (this.layerMask == 0L) {
            return;
        }
        if (this.labelLayer != null) {
            final RotatedRect bounds;
            (bounds = new RotatedRect(0, y, x, y)).normalizeCorners();
            this.labelLayer.render(midpGfx, this.layerMask, this, bounds, mapViewState);
        }
    }
}
