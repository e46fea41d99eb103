/*
 * Holds the property names for the unit, format, language, map set, bandwidth and colour settings.
 * The fields are static but not final, so any code can reassign them.
 */
package unnamed;

/**
 * Property names for the settings data.
 *
 */
public final class SettingKeys {
    public static String distanceUnitsKey = "Distance-Units";
    public static String decimalSeparatorKey = "Decimal-Separator";
    public static String temperatureUnitsKey = "Temperature-Units";
    public static String timeFormatKey = "Time-Format";
    public static String lastLanguageKey = "Last-Selected-Language";
    public static String onboardLanguagesKey = "Onboard-Languages";
    public static String mapSetKey = "Map-Set";
    public static String bandwidthUsageKey = "Bandwidth-Usage";
    public static String colorModeKey = "Color-Mode";
}
