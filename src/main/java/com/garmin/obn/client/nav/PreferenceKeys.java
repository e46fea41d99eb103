package com.garmin.obn.client.nav;

/**
 * Define the preference keys commonly found
 */

public final class PreferenceKeys {

    /** Avoidance preference */
    public static String avoidancesKey = "Avoidances";

    /** Setting controlling display of camera alerts on the map */
    public static String cameraAlertsKey = "Camera-Alerts";

    /** Setting controlling route preference */
    public static String routePreferenceKey = "Route-Preference";

    /** Setting controlling whether we should prompt for a route preference */
    public static String promptRoutePreferenceKey = "Prompt-Route-Preference";

    /** Type of vehicle driven by user */
    public static String vehicleKey = "Vehicle";

    /** Language to use for voice readings */
    public static String voiceLanguageKey = "Voice-Language";

}
