package unnamed;

/**
 * Formatting helper methods.
 */
public final class NavFormat
{
    /**
     * Format the count with the appropriate singular or plural term.
     * 
     * @param count the count to display
     * @param singular the text representing the count of one unit (may be null)
     * @param plural the text representing the count of >1 units (may be null)
     *        <p>
     *        If either string is null this method will return the decimal digits of count with no text or spaces prepended. If
     *        count is >1, the plural string is used otherwise the singular string is used.
     * @return the count with its unit
     */
    private static String pluralize(int count, String singular, String plural)
    {
        if (singular == null || plural == null)
        {
            return Integer.valueOf(count).toString();
        }
        StringBuffer sb = new StringBuffer();
        sb.append(count);
        sb.append(' ');
        if (count > 1)
        {
            sb.append(plural);
        }
        else
        {
            sb.append(singular);
        }
        return sb.toString();
    }

    /**
     * Format a duration in units of minutes/hours/days.
     * 
     * @param duration - the duration, in milliseconds
     * @param isCompact - whether to use shortened descriptions or not
     * @return duration formatted into a descriptive string
     * @exception IllegalArgumentException if duration is negative
     */
    public static String formatDuration(long duration, boolean isCompact)
    {
        if (duration < 0)
        {
            throw new IllegalArgumentException("duration is negative");
        }
        // Under one minute only the phrase is returned, without the "about" prefix.
        if (duration < 60 * 1000)
        {
            return com.garmin.obn.client.i18n.Resources.translate(isCompact ? "TXT_DURATION_LESS_THAN_MIN" : "TXT_DURATION_LESS_THAN_MINUTE");
        }
        StringBuffer sb = new StringBuffer();
        if (!isCompact)
        {
            // About
            sb.append(com.garmin.obn.client.i18n.Resources.translate("TXT_DURATION_ABOUT"));
        }
        // Example: 89,999 ms gives 1 min and 90,000 ms gives 2 min. 1540 min gives day 1, leaving
        // 100 min.
        int min = (int)((duration + (30 * 1000)) / (60 * 1000)); // round to the nearest minute
        int day = min / (24 * 60);
        int hr;
        min %= 24 * 60;
        // Once days are shown, minutes are dropped and hours rounded. Example: 100 min left gives
        // (100+30)/60 = 2 hours.
        if (day > 0)
        {
            // Round to the nearest hour
            hr = (min + 30) / 60;
            min = 0;
            if (hr == 24)
            {
                day++;
                hr = 0;
            }
            sb.append(' ');
            sb.append(pluralize(day, com.garmin.obn.client.i18n.Resources.translate("TXT_DURATION_DAY"), com.garmin.obn.client.i18n.Resources.translate("TXT_DURATION_DAYS")));
        }
        else if (min < 60)
        {
            hr = 0;
        }
        else if (min == 60)
        {
            hr = 1;
            min = 0;
        }
        else
        {
            hr = min / 60;
            min %= 60;
        }
        if (hr > 0)
        {
            String hourShortText;
            String hourFullText;
            if (isCompact)
            {
                // Same short unit for one or more
                hourShortText = com.garmin.obn.client.i18n.Resources.translate("TXT_DURATION_HR");
                hourFullText = hourShortText;
            }
            else
            {
                hourShortText = com.garmin.obn.client.i18n.Resources.translate("TXT_DURATION_HOUR");
                hourFullText = com.garmin.obn.client.i18n.Resources.translate("TXT_DURATION_HOURS");
            }
            sb.append(' ');
            sb.append(pluralize(hr, hourShortText, hourFullText));
        }
        if (min > 0)
        {
            String minuteShortText;
            String minuteFullText;
            if (isCompact)
            {
                // Same short unit for one or more
                minuteShortText = com.garmin.obn.client.i18n.Resources.translate("TXT_DURATION_MIN");
                minuteFullText = minuteShortText;
            }
            else
            {
                minuteShortText = com.garmin.obn.client.i18n.Resources.translate("TXT_DURATION_MINUTE");
                minuteFullText = com.garmin.obn.client.i18n.Resources.translate("TXT_DURATION_MINUTES");
            }
            sb.append(' ');
            sb.append(pluralize(min, minuteShortText, minuteFullText));
        }
        return sb.toString();
    }

    /**
     * Format a direction.
     * 
     * @param rad the direction in 1/65536 of a full turn, 0 as north and increasing clockwise.
     * @param isVerbose whether to return the full name ("TXT_DIRECTION_NORTH") or the abbreviation ("TXT_DIRECTION_N").
     * @return the direction.
     */
    public static String formatDirection(int rad, boolean isVerbose)
    {
        // Each sector is 0x2000 wide and centred on a compass point, so north wraps from 0xf000 to
        // 0x0fff. Negative input wraps too: -4096 masks to 0xf000, which is north.
        int dir = rad & 0xffff; // 65536 / 16 = 4096.
        if ((dir >= 0xf000 && dir <= 0xffff) || (dir >= 0x0000 && dir < 0x1000))
        {
            if (isVerbose)
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_NORTH");
            }
            else
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_N");
            }
        }
        else if (dir >= 0x1000 && dir < 0x3000)
        {
            if (isVerbose)
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_NORTH_EAST");
            }
            else
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_NE");
            }
        }
        else if (dir >= 0x3000 && dir < 0x5000)
        {
            if (isVerbose)
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_EAST");
            }
            else
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_E");
            }
        }
        else if (dir >= 0x5000 && dir < 0x7000)
        {
            if (isVerbose)
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_SOUTH_EAST");
            }
            else
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_SE");
            }
        }
        else if (dir >= 0x7000 && dir < 0x9000)
        {
            if (isVerbose)
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_SOUTH");
            }
            else
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_S");
            }
        }
        else if (dir >= 0x9000 && dir < 0xb000)
        {
            if (isVerbose)
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_SOUTH_WEST");
            }
            else
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_SW");
            }
        }
        else if (dir >= 0xb000 && dir < 0xd000)
        {
            if (isVerbose)
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_WEST");
            }
            else
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_W");
            }
        }
        else
        {
            if (isVerbose)
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_NORTH_WEST");
            }
            else
            {
                return com.garmin.obn.client.i18n.Resources.translate("TXT_DIRECTION_NW");
            }
        }
    }
}
