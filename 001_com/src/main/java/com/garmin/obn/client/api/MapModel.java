package com.garmin.obn.client.api;

import unnamed.FormatUtil;
import unnamed.MapConfig;

/**
 * Abstract class to prepare drawing map engine dependent map view
 * 
 */
public abstract class MapModel {

    /**
     * This flag is for changing track mode.
     */
    public static final int                     CHG_TRACK_MODE       = 1;

    /**
     * This flag is for changing color mode.
     */
    public static final int                     CHG_COLOR_MODE       = 2;

    /**
     * This flag is for changing map orientation.
     */
    public static final int                     CHG_MAP_ORIENTATION  = 4;

    /**
     * This flag is for changing map zoom level.
     */
    public static final int                     CHG_MAP_ZOOM_LEVEL   = 8;

    /**
     * This is minimum map zoom level.
     */
    public static final int                     MAP_ZOOM_LEVEL_MIN   = 0;

    /**
     * This is maximum map zoom level.
     */
    public static final int                     MAP_ZOOM_LEVEL_MAX   = MapConfig.levelCount;

    /** 
     * Change flags to update the map. 
     */
    public int                                  changed              = 0;

    protected String                            poiLabel;

    protected String                            routeDestinationLabel;

    protected int                               orientation;

    /**
     * Read back through getMapZoomLevel, which keeps only the low byte of this value.
     */
    protected int                               zoomLevel;

    protected int                               loadProgress;

    protected int                               trackMode;

    protected int                               colorMode;

    /**
     * This is constructor to make map model.
     */
    protected MapModel() {

    }

    /**
     * Return POI label.
     */
    public abstract String getPoiLabel();

    /**
     * Return route destination label.
     */
    public String getRouteDestinationLabel() {
        return routeDestinationLabel;
    }

    /**
     * Checking map view is for navigating or not.
     * @return True if map view is for navigation.
     */
    public boolean isNavigating() {
        // The default is false. A subclass overrides this to report a navigation view.
        return false;
    }

    /**
     * Checking in POI viewing.
     */
    public boolean isPoiViewing() {
        return false;
    }

    /**
     * Return navigation view is track north up mode or not.
     * @return True if tack up mode is track north up .
     */
    public boolean isTrackNorthUp() {
        // The default is false. A base model also reports false for isTrackUp, so it is in neither
        // track mode.
        return false;
    }

    /**
     * Return navigation view is track up mode or not.
     * @return True if tack up mode is track up .
     */
    public boolean isTrackUp() {
        return false;
    }

    /**
     * Checking map color mode is Day or night mode.
     * @return True if day color mode.
     */
    public boolean isDaytimeColorMode() {
        return false;
    }

    /**
     * Checking panning is available or not.
     * @return True if panning mode.
     */
    public boolean isPanning() {
        return false;
    }

    /**
     * Return map loading percentage.
     */
    public int getMapLoadProgressAsPercent() {
        // The default always reports a fully loaded map. The loadProgress field is not consulted
        // here.
        return 100;
    }

    /**
     * Return map orientation.
     * @param abbreviated If this parameter is true, return string will be abbreviated.
     */
    public String getMapOrientationAsCardinalDirection(boolean abbreviated) {
        // The orientation field is passed to FormatUtil.directionName unchanged, so no range check
        // happens in this class.
        return FormatUtil.directionName(orientation, abbreviated);
    }

    /**
     * Return map zoom level.
     */
    public int getMapZoomLevel() {
        // Only the low 8 bits are returned, so the level always reads as 0 to 255. For example, a
        // stored 0x105 reads as 5.
        return zoomLevel & 0xff;
    }

}
