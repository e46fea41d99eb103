/*
 * Chooses which map detail index to use for a route leg, from the vehicle preference, the leg's
 * road class and which levels the map cache already holds. Route types map to indices 0 to 2
 * through toDetailIndex. findDetailLevel checks the cache and falls back to a neighbouring level
 * when the first choice is missing. getDetailLevel reads mapData, so setMapData must be called
 * before it. While the policy is disabled, getDetailLevel returns the caller's current level
 * masked to its low byte, except for legs past the last-mile leg.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.mapdata.DetailLevels;
import com.garmin.obn.client.mapdata.MapCache;
import com.garmin.obn.client.nav.PreferenceKeys;
import com.garmin.obn.client.sys.SystemProperties;

public final class DetailZoomPolicy {
    private RouteTracker mapData;
    private boolean enabled = true;
    private int detailLevel;

    /**
     * detailLevel is the index used for road classes 5 to 7: the property value "true" in any case
     * gives 2, and a missing or any other value gives 4.
     */
    DetailZoomPolicy() {
        String overrideValue = SystemProperties.getValue("Use-Higher-Detail-Zoom-Level-For-Highways");
        if (overrideValue == null) {
            detailLevel = 4;
        } else if ("true".equalsIgnoreCase(overrideValue)) {
            detailLevel = 2;
        } else {
            detailLevel = 4;
        }
    }

    /**
     * The clone runs the constructor again, so detailLevel is read from the property anew rather
     * than copied; the clone shares the same RouteTracker reference.
     */
    public final DetailZoomPolicy copy() {
        DetailZoomPolicy clone = new DetailZoomPolicy();
        clone.enabled = this.enabled;
        clone.mapData = this.mapData;
        return clone;
    }

    public final void disable() {
        this.enabled = false;
    }

    public final void enable() {
        this.enabled = true;
    }

    /**
     * Route type 1 gives 0, type 2 gives 1, and every other value, including 3 and 0, gives 2.
     */
    public static int toDetailIndex(int routeType) {
        switch (routeType) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
            default:
                return 2;
        }
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Returns primary when neither neighbour is cached either. For example, routeType 2 gives
     * primary 1: if 1 is not cached, level 0 is tried, and if that also misses the result stays 1,
     * because type 2 never tries upward. For routeType 1, primary is 0, so the first fallback
     * checks 0 again and then 1 is tried. Every check passes the same flags value and buffer.
     */
    public static int findDetailLevel(int routeType, int x, int y, TileData buffer) {
        final int primary = toDetailIndex(routeType);
        MapCache cache = MapCache.getInstance();
        final int flags = 65536;

        int result = primary;
        if (!cache.isCached(x, y, primary, flags, buffer)) {
            // primary level is not available: try one level lower
            int alt = (primary > 0) ? primary - 1 : primary;
            if (cache.isCached(x, y, alt, flags, buffer)) {
                result = alt;
            } else if (routeType != 2) {
                // then try one level higher, except for route type 2
                alt = (primary < DetailLevels.levelCount)
                        ? primary + 1 : primary;
                if (cache.isCached(x, y, alt, flags, buffer)) {
                    result = alt;
                }
            }
        }

        return result;
    }

    /**
     * The checks run in a fixed order: legs past the last-mile leg come first, then vehicle types
     * 1 and 2, then the leg's road class. A missing vehicle preference counts as type 0.
     */
    public final int getDetailLevel(int legIndex, int currentLevel) {
        Integer vehicleSetting = SystemProperties.getIntegerValue(PreferenceKeys.vehicleKey);
        int vehicleType = (vehicleSetting == null) ? 0 : vehicleSetting.intValue();

        if (this.mapData.isPastLastMileLeg(legIndex)) {
            if (vehicleType == 1 || vehicleType == 2) {
                return 0;
            }
            return 1;
        }
        if (vehicleType == 1) {
            int level = toDetailIndex(1);
            if (this.enabled) {
                return level;
            }
            // Masking keeps only the low byte, so a current level of -1 comes back as 255.
            return currentLevel & 0xff;
        }
        if (vehicleType == 2) {
            int level = toDetailIndex(2);
            if (this.enabled) {
                return level;
            }
            return currentLevel & 0xff;
        }
        final RouteLeg leg = this.mapData.getLeg(legIndex);
        // vehicleType here is neither 1 nor 2, so toDetailIndex always gives 2 for a missing leg.
        if (leg == null) {
            return toDetailIndex(vehicleType);
        }
        if (this.enabled) {
            switch (leg.getRoadClass()) {
                case 1:
                    return 1;
                case 2:
                case 3:
                case 4:
                    return 2;
                case 5:
                case 6:
                case 7:
                    return this.detailLevel;
                default:
                    // Unlisted road classes get toDetailIndex(0), which is 2.
                    return toDetailIndex(0);
            }
        }
        return currentLevel & 0xff;
    }

    public final void setMapData(RouteTracker mapData) {
        this.mapData = mapData;
    }
}
