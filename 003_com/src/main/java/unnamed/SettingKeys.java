package unnamed;

/**
 * Setting names. These are mutable statics, not constants.
 */
public final class SettingKeys
{
    public static String TEMP_UNITS = "Temperature-Units";
    public static String DISTANCE_UNITS = "Distance-Units";
    public static String DECIMAL_SEPARATOR = "Decimal-Separator";
    public static String TIME_FORMAT = "Time-Format";
    public static String MAP_SET = "Map-Set";
    public static String BANDWIDTH_USAGE = "Bandwidth-Usage";
    public static String COLOR_MODE = "Color-Mode";
}
