package com.garmin.obn.client.api;

import com.garmin.obn.client.mapdata.DetailLevels;

import unnamed.NavFormat;

/**
 * This abstract class models the current navigation settings, such as
 * the state of the map and of the route.
 *
 * A MapModel consist of read-only state information.
 */
public abstract class MapModel {

    /** Track position mode changed bit mask */
    public static final int CHG_TRACK_MODE = 1;
    /** Color mode changed bit mask */
    public static final int CHG_COLOR_MODE = 2;
    /** Map orientation changed bit mask */
    public static final int CHG_MAP_ORIENTATION = 4;
    /** Map zoom level changed bit mask */
    public static final int CHG_MAP_ZOOM_LEVEL = 8;

    protected String label;

    /**
     * Bit mask of the CHG_ flags for the state that has changed in the
     * MapModel since last checked.
     */
    public int changed = 0;

    /** Navigation mode. */
    protected int navigationMode;

    /** Map orientation. */
    protected int mapOrientation;

    /** Zoom level */
    protected int zoomLevel;

    /** Label of the destination of the current route. */
    protected String routeDestinationLabel;

    /** Map load progress. */
    protected int mapLoadProgress;

    /** Track mode. */
    protected int trackMode;

    /** Create a map model instance */
    protected MapModel() {
    }

    /**
     * Returns true if navigation along a route is active.
     *
     * @return {@code true} if navigating; {@code false} otherwise.
     */
    public boolean isNavigating() {
        // The base class always reports that no route is being navigated; a subclass has to
        // override this to report real state.
        return false;
    }

    /**
     * Returns true if the map is in pan mode.
     *
     * @return {@code true} if the map is in pan mode;
     *         {@code false} otherwise.
     */
    public boolean isPanning() {
        // Always false here, so the base model never reports pan mode.
        return false;
    }

    //
    // Camera
    //

    /**
     * Returns true if track mode is active but oriented in a north
     * up fashion.
     *
     * @return {@code true} if track mode is active and set in
     * in north up mode; {@code false} otherwise.
     */
    public boolean isTrackNorthUp() {
        // Always false in the base class, as is isTrackUp below.
        return false;
    }

    /**
     * Returns true if track up mode is active.
     *
     * @return {@code true} if track-up mode is active;
     *         {@code false} otherwise.
     */
    public boolean isTrackUp() {
        return false;
    }

    //
    // Map
    //

    /**
     * Get the amount of map loaded as a percentage, with 100 being
     * all loaded and 0 being none loaded.
     *
     * @return the amount of map loaded as a percentage
     */
    public int getMapLoadProgressAsPercent() {
        // The base class always reports a fully loaded map (100), never a partial value.
        return 100;
    }

    /**
     * Get a cardinal direction for the current orientation of the
     * map.
     *
     * @param abbreviated if {@code true}, the abbreviation will be
     * returned; otherwise, the entire word will be returned.
     * @return the current map orientation as a cardinal direction,
     *         abbreviated or the entire word, if the abbreviation
     *         parameter is set.
     */
    public String getMapOrientationAsCardinalDirection(boolean
            abbreviated) {
        // Formats the stored mapOrientation field as is; nothing here normalizes it first.
        return NavFormat.formatDirection(mapOrientation, abbreviated);
    }

    /**
     * Get the current map zoom level.
     *
     * @see #MAP_ZOOM_LEVEL_MIN
     * @see #MAP_ZOOM_LEVEL_MAX
     * @return the current map zoom level
     */
    public int getMapZoomLevel() {
        // Only the low 8 bits of zoomLevel are returned, so the result is always 0 to 255; a
        // stored 0x10A reads as 10. The value is not clamped to MAP_ZOOM_LEVEL_MAX.
        return zoomLevel & 0xFF;
    }

    /**
     * Minimum map zoom level.
     *
     * @see #getMapZoomLevel
     */
    public static final int MAP_ZOOM_LEVEL_MIN = 0;

    /**
     * Maximum map zoom level.
     *
     * @see #getMapZoomLevel
     */
    public static final int MAP_ZOOM_LEVEL_MAX =
            DetailLevels.levelCount;

    //
    // Destinations
    //

    /**
     * Returns the label of the POI being viewed.
     *
     * @return the current POI label being viewed
     */
    public abstract String getPoiLabel();

    /**
     * Get the label of the current destination of the route, if any.
     *
     * @return the label of the current destination of the route, if
     * any
     */
    public String getRouteDestinationLabel() {
        // Returns null until a destination label has been assigned to the field.
        return routeDestinationLabel;
    }

    /**
     * Returns true if the current color mode in the map app is
     * daytime mode, false if night time mode.
     *
     * @return {@code true} if the current color mode in the map app
     *         is daytime mode; {@code false} if night time mode.
     */
    public boolean isDaytimeColorMode() {
        // The base class always answers false, so callers see night time mode unless a subclass
        // overrides this.
        return false;
    }

    /**
     * Returns true if a POI is being viewed in the map.
     *
     * @return {@code true} if a POI is being viewed in the map; {@code
     * false} otherwise.
     */
    public boolean isPoiViewing() {
        return false;
    }
}
