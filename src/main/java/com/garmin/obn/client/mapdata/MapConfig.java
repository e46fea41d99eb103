/*
 * Reads 3D and map-data settings from SystemProperties once, when the class initializes, into
 * constants. Boolean flags are true only for a case-insensitive "TRUE"; Threed-M3g-Enabled has no
 * default, so an absent value yields false.
 */
package com.garmin.obn.client.mapdata;

import com.garmin.obn.client.sys.SystemProperties;

public final class MapConfig {

    /**
     * A value Float.parseFloat can't read makes class initialization fail.
     */
    public static final float threedScale =
        Float.parseFloat(SystemProperties.getValueOrDefault("Threed-Scale",
        "1.0f"));

    public static final boolean threedOutlines =
        "TRUE".equalsIgnoreCase(SystemProperties.getValueOrDefault(
        "Threed-Outlines", "TRUE"));
    
    public static final boolean threedM3gEnabled =
        "TRUE".equalsIgnoreCase(SystemProperties.getValue(
        "Threed-M3g-Enabled"));
    
    public static final boolean triangleDataEnabled =
        "TRUE".equalsIgnoreCase(SystemProperties.getValueOrDefault(
        "Threed-Triangle-Data-Enabled", "FALSE"));

    public static final int maxSegmentLength = SystemProperties.
        getIntegerOrDefault("Threed-Max-Segment-Length", 250);

    public static final int zoomLevelScale = SystemProperties.
        getIntegerOrDefault("Mdb-Zoom-Level-Scale", 100);
}
