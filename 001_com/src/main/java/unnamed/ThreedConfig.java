/*
 * Reads 3D rendering and map-scale settings from AppConfig once, at class initialisation, so later
 * property changes are not seen.
 */
package unnamed;

import com.garmin.obn.client.sys.AppConfig;

public final class ThreedConfig {
    public static final boolean threedEnabled = "TRUE".equalsIgnoreCase(AppConfig.getProperty("Threed-M3g-Enabled")) ? true : false;

    /**
     * Float.parseFloat accepts the trailing f of the default; a malformed value makes class
     * initialisation fail.
     */
    public static final float threedScale = Float.parseFloat(AppConfig.getPropertyOrDefault("Threed-Scale", "1.0f"));

    public static final boolean threedOutlines = "TRUE".equalsIgnoreCase(AppConfig.getPropertyOrDefault("Threed-Outlines", "TRUE"));

    public static final boolean triangleDataEnabled =
                    "TRUE".equalsIgnoreCase(AppConfig.getPropertyOrDefault("Threed-Triangle-Data-Enabled", "FALSE"));

    public static final int maxSegmentLength = AppConfig.getIntegerOrDefault("Threed-Max-Segment-Length", 250);

    public static final int zoomLevelScale = AppConfig.getIntegerOrDefault("Mdb-Zoom-Level-Scale", 100);
}
