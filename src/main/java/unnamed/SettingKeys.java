/*
 * Holds seven public string fields, each a hyphenated, capitalised setting name; since none is
 * final, assigning one changes what every later read of that field returns.
 */
package unnamed;

/**
 * Setting names. These are mutable statics, not constants.
 */
public final class SettingKeys
{
    public static String temperatureUnits = "Temperature-Units";
    public static String distanceUnits = "Distance-Units";
    public static String decimalSeparator = "Decimal-Separator";
    public static String timeFormat = "Time-Format";
    public static String mapSet = "Map-Set";
    public static String bandwidthUsage = "Bandwidth-Usage";
    public static String colorMode = "Color-Mode";
}
