/*
 * Holds the string names used as preference keys. The fields are static but not final, so
 * assigning one anywhere changes it for all readers.
 */
package unnamed;

public final class PreferenceKeys {
//keys for preferences
	public static String avoidancesPref = "Avoidances";
	public static String cameraAlertsPref = "Camera-Alerts";
	public static String routePreferencePref = "Route-Preference";
	public static String promptRoutePreferencePref = "Prompt-Route-Preference";
	public static String vehiclePref = "Vehicle";
	public static String voiceLanguagePref = "Voice-Language";
}
