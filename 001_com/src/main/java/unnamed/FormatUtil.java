/*
 * Builds localized text for durations and compass directions from keys looked up through
 * Resources.translate. formatDuration rounds milliseconds to whole minutes, splits them into days,
 * hours and minutes, and joins the nonzero parts with spaces, using pluralize for each
 * count-and-unit piece. directionName maps a 16-bit heading onto eight sectors.
 */
package unnamed;

public final class FormatUtil {
    /**
     * Gives the bare count when either word is null; otherwise the count, a space and a word,
     * taking the plural only when count exceeds 1, so 0 and 1 both take the singular.
     */
    private static String pluralize(final int count, final String singular, final String plural) {
        if (singular == null || plural == null) {
            return new Integer(count).toString();
        }
        final StringBuffer sb = new StringBuffer();
        sb.append(count);
        sb.append(' ');
        if (count > 1) {
            sb.append(plural);
        } else {
            sb.append(singular);
        }
        return sb.toString();
    }

    public static String formatDuration(final long millis, final boolean compact) {
        if (millis < 0L) {
            throw new IllegalArgumentException("duration is negative");
        }
        // Anything under one minute, 0 included, returns one fixed phrase instead of a zero count.
        if (millis < 60000L) {
            return Resources.translate(compact ? "TXT_DURATION_LESS_THAN_MIN" : "TXT_DURATION_LESS_THAN_MINUTE");
        }
        final StringBuffer sb = new StringBuffer();
        if (!compact) {
            sb.append(Resources.translate("TXT_DURATION_ABOUT"));
        }
        // rounded to the nearest minute
        final int totalMinutes = (int)((millis + 30000L) / 60000L);
        // Rounding is half up: 5,430,000 ms is 90.5 minutes and becomes 91, while 5,400,000 ms
        // gives 90, which the last branch below splits into 1 hour and 30 minutes.
        final int days = totalMinutes / 1440;
        final int minutesOfDay = totalMinutes % 1440;
        int hours;
        int minutes;
        // With at least one day, minutes are dropped and the rest rounds to whole hours, a rounded
        // 24 carrying into the days. Example: 2,860 minutes gives 1 day and 1,420 minutes, hours =
        // 1,450 / 60 = 24, so the text reads 2 days with no hour part.
        if (days > 0) {
            hours = (minutesOfDay + 30) / 60;
            minutes = 0;
            sb.append(' ');
            sb.append(pluralize(days + hours / 24, Resources.translate("TXT_DURATION_DAY"), Resources.translate("TXT_DURATION_DAYS")));
            hours = hours % 24;
        } else if (minutesOfDay < 60) {
            hours = 0;
            minutes = minutesOfDay;
        } else if (minutesOfDay == 60) {
            hours = 1;
            minutes = 0;
        } else {
            hours = minutesOfDay / 60;
            minutes = minutesOfDay % 60;
        }
        // Zero parts are left out; the compact form uses one abbreviation for both singular and
        // plural.
        if (hours > 0) {
            String singular;
            String plural;
            if (compact) {
                singular = plural = Resources.translate("TXT_DURATION_HR");
            } else {
                singular = Resources.translate("TXT_DURATION_HOUR");
                plural = Resources.translate("TXT_DURATION_HOURS");
            }
            sb.append(' ');
            sb.append(pluralize(hours, singular, plural));
        }
        if (minutes > 0) {
            String singular;
            String plural;
            if (compact) {
                singular = plural = Resources.translate("TXT_DURATION_MIN");
            } else {
                singular = Resources.translate("TXT_DURATION_MINUTE");
                plural = Resources.translate("TXT_DURATION_MINUTES");
            }
            sb.append(' ');
            sb.append(pluralize(minutes, singular, plural));
        }
        return sb.toString();
    }

    /**
     * Masking to the low 16 bits makes 65536 units a full turn and wraps negatives, so -1 becomes
     * 65535. Each sector is 8192 wide and centred on a multiple of 8192, north spanning the wrap
     * from 61440 to 4095; the remainder, 53248 to 61439, falls through to north-west. fullName
     * picks the long or abbreviated key.
     */
    public static String directionName(int heading, final boolean fullName) {
        heading &= 0xFFFF;
        if ((heading >= 61440 && heading <= 65535) || (heading >= 0 && heading < 4096)) {
            if (fullName) {
                return Resources.translate("TXT_DIRECTION_NORTH");
            }
            return Resources.translate("TXT_DIRECTION_N");
        }
        if (heading >= 4096 && heading < 12288) {
            if (fullName) {
                return Resources.translate("TXT_DIRECTION_NORTH_EAST");
            }
            return Resources.translate("TXT_DIRECTION_NE");
        }
        if (heading >= 12288 && heading < 20480) {
            if (fullName) {
                return Resources.translate("TXT_DIRECTION_EAST");
            }
            return Resources.translate("TXT_DIRECTION_E");
        }
        if (heading >= 20480 && heading < 28672) {
            if (fullName) {
                return Resources.translate("TXT_DIRECTION_SOUTH_EAST");
            }
            return Resources.translate("TXT_DIRECTION_SE");
        }
        if (heading >= 28672 && heading < 36864) {
            if (fullName) {
                return Resources.translate("TXT_DIRECTION_SOUTH");
            }
            return Resources.translate("TXT_DIRECTION_S");
        }
        if (heading >= 36864 && heading < 45056) {
            if (fullName) {
                return Resources.translate("TXT_DIRECTION_SOUTH_WEST");
            }
            return Resources.translate("TXT_DIRECTION_SW");
        }
        if (heading >= 45056 && heading < 53248) {
            if (fullName) {
                return Resources.translate("TXT_DIRECTION_WEST");
            }
            return Resources.translate("TXT_DIRECTION_W");
        }
        if (fullName) {
            return Resources.translate("TXT_DIRECTION_NORTH_WEST");
        }
        return Resources.translate("TXT_DIRECTION_NW");
    }
}
