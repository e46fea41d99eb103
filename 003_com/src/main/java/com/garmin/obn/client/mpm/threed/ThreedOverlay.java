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

    protected static int defaultTimeout = 5000;

    /**
     * Sets the shared disabled flag and stops all renderers.
     */
    public static void disableAll() {
        MapRenderer.disabled = true;
        MapRenderer.stopAll();
    }

    /**
     * Drops the feature builder when the renderer goes back into the pool.
     */
    @Override
    protected void onRelease() {
        this.featureBuilder = null;
    }

    /**
     * Collects the features for the current view and sends them to the feature builder.
     */
    protected final void onRender(final MapViewState mapViewState) {
        final int newRouteLeg = mapViewState.getRouteLeg();
        // The mask keeps the index within 0..255 for zoomEnabled.
        final int zoomLevel = mapViewState.getMapZoomLevel() & 0xFF;
        if (!MapRenderer.zoomEnabled[zoomLevel]) {
            return;
        }
        // Recorded only at enabled zoom levels, even when no feature builder is attached.
        this.lastRouteLeg = newRouteLeg;
        if (this.featureBuilder == null) {
            return;
        }
        // A zero activeTime makes notifyListener skip until something sets it again.
        this.activeTime = 0L;
        final FeatureBlock firstBlock = new FeatureBlock();
        firstBlock.setPriority((short)16);
        final FeatureBlock secondBlock = new FeatureBlock();
        secondBlock.setPriority((short)15);
        // Commands 16 and 15 match the two block priorities.
        if (this.collectFeatures(firstBlock, secondBlock)) {
            this.featureBuilder.sendCommand(16);
            this.featureBuilder.sendCommand(15);
        }
        // Both blocks are sent only when the second one received point counts.
        if (secondBlock.getPointCounts() != null) {
            this.featureBuilder.sendFeatures(firstBlock);
            this.featureBuilder.sendFeatures(secondBlock);
        }
    }

    /**
     * Stores the view's route and sends the features collected for it.
     */
    protected final boolean handleInput(final MapViewState mapViewState) {
        final TileData route = mapViewState.getRoute();
        // Stored before the builder check, so the route is kept even with no builder.
        this.routeTile = route;
        if (this.featureBuilder == null) {
            return true;
        }
        this.activeTime = 0L;

        // Commands 13 and 14 are sent even when there is no route.
        this.featureBuilder.sendCommand(13);
        this.featureBuilder.sendCommand(14);

        if (route == null) {
            return true;
        }

        final FeatureBlock firstBlock = new FeatureBlock();
        final FeatureBlock secondBlock = new FeatureBlock();
        boolean collected;
        if (collected = this.collectFeatures(firstBlock, secondBlock, mapViewState)) {
            this.featureBuilder.sendFeatures(firstBlock);
            this.featureBuilder.sendFeatures(secondBlock);
        }
        return collected;
    }

    /**
     * Passes a hit area to the listener unless the active time is zero.
     */
    protected final void notifyListener(final MidpGfx midpGfx, final MapViewState mapViewState, final int x, final int y) {
        if (this.activeTime == 0L) {
            return;
        }
        if (this.listener != null) {
            final RotatedRect bounds;
            (bounds = new RotatedRect(0, y, x, y)).normalizeCorners();
            this.listener.onEvent(midpGfx, this.activeTime, this, bounds, mapViewState);
        }
    }
}
