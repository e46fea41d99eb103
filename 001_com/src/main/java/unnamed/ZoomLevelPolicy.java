/*
 * Chooses a zoom-level index. getZoomLevel combines the vehicle preference from AppConfig, the
 * road class of the current leg from the RouteTracker2 given to setMap, and whether high detail is
 * enabled, keeping the caller's zoom when it is not. pickZoomLevel separately falls back to a
 * neighbouring level when TileCache has no tile.
 */
package unnamed;

import com.garmin.obn.client.sys.AppConfig;

public final class ZoomLevelPolicy {
    private RouteTracker2 map;
    private boolean highDetailEnabled = true;
    private int highDetailZoom = -1;

    /**
     * Highway level is 2 only when the property is true, case ignored; absent or any other value
     * gives 4.
     */
    ZoomLevelPolicy() {
        String property;
        ZoomLevelPolicy zoomLevelPolicy;
        int zoom;
        if ((property = AppConfig.getProperty("Use-Higher-Detail-Zoom-Level-For-Highways")) == null) {
            zoomLevelPolicy = this;
            zoom = 4;
        } else {
            zoomLevelPolicy = this;
            if ("true".equalsIgnoreCase(property)) {
                zoom = 2;
            } else {
                zoom = 4;
            }
        }
        zoomLevelPolicy.highDetailZoom = zoom;
    }

    /**
     * The copy re-reads the property rather than copying highDetailZoom, and shares the same map
     * object.
     */
    public final ZoomLevelPolicy copy() {
        ZoomLevelPolicy zoomLevelPolicy;
        (zoomLevelPolicy = new ZoomLevelPolicy()).highDetailEnabled = highDetailEnabled;
        zoomLevelPolicy.map = map;
        return zoomLevelPolicy;
    }

    public final void disableHighDetail() {
        highDetailEnabled = false;
    }

    public final void enableHighDetail() {
        highDetailEnabled = true;
    }

    /**
     * 1 maps to 0, 2 to 1, and anything else, 0 included, to 2.
     */
    public static int toIndex(final int type) {
        switch (type) {
            case 1:
                return 0;
            case 2:
                return 1;
        }
        return 2;
    }

    public final boolean isHighDetail() {
        return this.highDetailEnabled;
    }

    /**
     * Type 1 starts at 0; if missing, lower is 0 again and fails, so level 1 is tried. Type 2
     * starts at 1 and may fall to 0 but never moves up.
     */
    public static int pickZoomLevel(final int type, final int x, final int y, final TileBundle tileBundle) {
        int result = toIndex(type);
        final TileCache instance = TileCache.getInstance();
        // fall back to a neighbouring level when the preferred one has no tile
        if (!instance.hasTile(x, y, result, 65536, tileBundle)) {
            final int lower = (result > 0) ? (result - 1) : result;
            if (instance.hasTile(x, y, lower, 65536, tileBundle)) {
                result = lower;
            } else if (type != 2) {
                final int higher = (result < MapConfig.levelCount) ? (result + 1) : result;
                if (instance.hasTile(x, y, higher, 65536, tileBundle)) {
                    result = higher;
                }
            }
        }
        return result;
    }

    /**
     * setMap must have run, since map is dereferenced first on every path; past the last mile,
     * preferences 1 and 2 give 0 and others 1.
     */
    public final int getZoomLevel(final int legIndex, final int currentZoom) {
        final Integer integer;
        final int intValue = ((integer = AppConfig.getInteger(PreferenceKeys.vehiclePref)) == null) ? 0 : integer.intValue();
        if (this.map.isPastLastMile(legIndex)) {
            return (intValue == 1 || intValue == 2) ? 0 : 1;
        }
        if (intValue == 1) {
            if (this.highDetailEnabled) {
                return toIndex(1);
            }
            // Keeps the low 8 bits of currentZoom, so 0x105 gives 5.
            return currentZoom & 0xFF;
        }
        if (intValue == 2) {
            if (this.highDetailEnabled) {
                return toIndex(2);
            }
            return currentZoom & 0xFF;
        }
        // The preference here is neither 1 nor 2, so with no leg toIndex gives 2. With a leg, road
        // class 1 gives 1, classes 2 to 4 give 2, 5 to 7 the highway level, and any other class 2.
        final ChainSegment leg;
        if ((leg = this.map.getLeg(legIndex)) == null) {
            return toIndex(intValue);
        }
        final int roadClass = leg.getRoadClass();
        if (this.highDetailEnabled) {
            switch (roadClass) {
                case 1: {
                    return 1;
                }
                case 2:
                case 3:
                case 4: {
                    return 2;
                }
                case 5:
                case 6:
                case 7: {
                    return this.highDetailZoom;
                }
            }
            return toIndex(0);
        }
        return currentZoom & 0xFF;
    }

    public final void setMap(final RouteTracker2 map) {
        this.map = map;
    }
}
