package unnamed;

/**
 * Provide methods for produce text string of various data values according
 * to a locale.
 */
public final class NavTextFormat {

    /**
     * Either label being null gives the bare number. Only counts above 1 take the plural label;
     * every other count takes the singular. Callers here pass only positive counts.
     */
    private static String formatCount (int count, String singular,
            String multiple)
    {
        if ((singular == null) || (multiple == null))
            return (new Integer(count)).toString();

        StringBuffer sb = new StringBuffer();
        sb.append(count);
        sb.append(' ');
        if (count > 1)
            sb.append(multiple);
        else                // count == 1, it should not be 0 here
            sb.append(singular);

        return sb.toString();
    }

    /**
     * Produces a text for given duration in milliseconds.
     *
     * @param durationMs
     *            the duration in milliseconds
     * @param compact
     *            a flag indicating that the duration must be as compact as
     *            possible, ex. instead of using "1 hour" it would return
     *            "1 hr"
     * @return a text representing given duration according to a current locale
     */
    public static String formatDuration (long durationMs, boolean compact)
    {
        // Negative durations are rejected before any text is built.
        if (durationMs < 0) {
            throw new IllegalArgumentException("duration is negative");
        }

        String resultText;

        // if ETA is less than a min, then say it as "less than a minute"
        if (durationMs < 60000) {    // if(ETA < 1 min)
            resultText = Strings.get((compact) ? "TXT_DURATION_LESS_THAN_MIN"
                    : "TXT_DURATION_LESS_THAN_MINUTE");
            return resultText;
        }

        StringBuffer sb = new StringBuffer();

        if (compact == false) {
            sb.append(Strings.get("TXT_DURATION_ABOUT"));
        }

        // Adding 30000 rounds to the nearest minute. For example, 89999 ms gives 1 minute and
        // 90000 ms gives 2.
        int remMinutes;
        {
            // round to the nearest minute
            remMinutes = (int)((durationMs + 30000) / 60000);
        }

        // 1440 minutes make a day. For example, 1600 minutes become 1 day with 160 minutes left
        // over.
        int remDays = remMinutes / (60 * 24); // number of days
        remMinutes = remMinutes % (60 * 24); // remaining minutes
        int remHours = 0; // number of hours

        // Once there are days, the leftover minutes are rounded into hours and not shown. For
        // example, 160 minutes give (160 + 30) / 60 = 3, so the output reads 1 day 3 hours.
        if (remDays > 0) {
            remHours = (remMinutes + 30) / 60;
            remMinutes = 0;
            if (remHours == 24) {
                remDays++;
                remHours = 0;
            }

            // add space before next value
            sb.append(' ');
            sb.append(formatCount(remDays,
                    Strings.get("TXT_DURATION_DAY"),
                    Strings.get("TXT_DURATION_DAYS")));
        }
        else {
            if (remMinutes < 60) {
                remHours = 0;
            }
            else {
                if (remMinutes == 60) {
                    remHours = 1;
                    remMinutes = 0;
                }
                else {
                    remHours = remMinutes / 60;
                    remMinutes = remMinutes % 60;
                }
            }
        }

        if (remHours > 0) {
            String singularLabel, pluralLabel;
            if (compact) {
                singularLabel = pluralLabel =
                    Strings.get("TXT_DURATION_HR");
            }
            else {
                singularLabel = Strings.get("TXT_DURATION_HOUR");
                pluralLabel = Strings.get("TXT_DURATION_HOURS");
            }

            // add space before next value
            sb.append(' ');
            sb.append(formatCount(remHours, singularLabel, pluralLabel));
        }

        if (remMinutes > 0) {
            String singularLabel, pluralLabel;
            if (compact) {
                singularLabel = pluralLabel =
                    Strings.get("TXT_DURATION_MIN");
            }
            else {
                singularLabel = Strings.get("TXT_DURATION_MINUTE");
                pluralLabel = Strings.get("TXT_DURATION_MINUTES");
            }

            // add space before next value
            sb.append(' ');
            sb.append(formatCount(remMinutes, singularLabel, pluralLabel));
        }

        resultText = sb.toString();
        return resultText;
    }

    /**
     * Produces a text for a given direction (0x10000 is a full circle)
     *
     * @param direction
     *            the direction (0x10000 is a full circle)
     * @param fullText
     *            a flag indicating if full text must be produced such as
     *            "north east" or shortened such as "NE".
     * @return a text representation of the direction
     */
    public static String formatDirection (int direction, boolean fullText)
    {
        // Only the low 16 bits are kept, so negative values and values beyond a full turn wrap
        // around. For example, -0x1000 becomes 0xF000, which is north.
        direction = direction & 0xFFFF;

        // Each sector is 0x2000 wide and centred on its compass point. North spans the wrap from
        // 0xF000 through 0x0FFF, and 0x4000, a quarter turn, falls in east.
        if (((direction >= 0xF000) && (direction <= 0xFFFF)) ||
                ((direction >= 0x0000) && (direction < 0x1000))) {

            if (fullText) {
                return Strings.get("TXT_DIRECTION_NORTH");
            }
            return Strings.get("TXT_DIRECTION_N");
        }

        if ((direction >= 0x1000) && (direction < 0x3000)) {
            if (fullText) {
                return Strings.get("TXT_DIRECTION_NORTH_EAST");
            }
            return Strings.get("TXT_DIRECTION_NE");
        }

        if ((direction >= 0x3000) && (direction < 0x5000)) {
            if (fullText) {
                return Strings.get("TXT_DIRECTION_EAST");
            }
            return Strings.get("TXT_DIRECTION_E");
        }

        if ((direction >= 0x5000) && (direction < 0x7000)) {
            if (fullText) {
                return Strings.get("TXT_DIRECTION_SOUTH_EAST");
            }
            return Strings.get("TXT_DIRECTION_SE");
        }

        if ((direction >= 0x7000) && (direction < 0x9000)) {
            if (fullText) {
                return Strings.get("TXT_DIRECTION_SOUTH");
            }
            return Strings.get("TXT_DIRECTION_S");
        }

        if ((direction >= 0x9000) && (direction < 0xB000)) {
            if (fullText) {
                return Strings.get("TXT_DIRECTION_SOUTH_WEST");
            }
            return Strings.get("TXT_DIRECTION_SW");
        }

        if ((direction >= 0xB000) && (direction < 0xD000)) {
            if (fullText) {
                return Strings.get("TXT_DIRECTION_WEST");
            }
            return Strings.get("TXT_DIRECTION_W");
        }

        // remaining to 0xF000
        if (fullText) {
            // This covers the rest, from 0xD000 up to 0xF000.
            return Strings.get("TXT_DIRECTION_NORTH_WEST");
        }
        return Strings.get("TXT_DIRECTION_NW");
    }
}
