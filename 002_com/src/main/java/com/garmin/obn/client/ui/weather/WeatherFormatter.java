package com.garmin.obn.client.ui.weather;

import com.garmin.obn.client.sys.DebugLog;
import com.garmin.obn.client.sys.PropertyStore;

import unnamed.ConfigKeys;
import unnamed.DistanceMath;
import unnamed.Strings;

/**
 * Helper class for presenting weather-related strings.
 * 
 * All of these are stateless.
 */
final class WeatherFormatter {

    /**
     * Format the temperature in terms of the user's preferences.  (e.g. F/C)
     * 
     * @param temperature string containing temperature
     */
    static String formatTemperature(final String temperature) {
        
        String tempString = null;
        int tempInt;
        
        try {
            // parseInt(null) also throws NumberFormatException, so null or non-numeric input
            // yields "" instead of failing.
            tempInt = Integer.parseInt(temperature);
            tempString = DistanceMath.formatTemperature(tempInt);
        }
        catch(NumberFormatException nfe) {
            tempString = "";
        }
        
        return(tempString);
    }
    
    /**
     * Format the windSpeed in mph, or in km/h when metric units are set.
     * Speeds of 5 or less are presented simply as "Calm".
     *
     * @param velocity string containing windSpeed  (km/h)
     */
    static String formatWind(final String velocity) {

     final StringBuffer buffer = new StringBuffer();
     String units = "km/h";
     long value = 0L;
        
        try {
         value = Integer.parseInt(velocity);
            
        // Only positive speeds are converted; zero and negative values stay as parsed and then
        // fall to the calm text.
        if(value > 0) {
            final Integer unitsSetting = PropertyStore.getInteger(ConfigKeys.UNITS);
            // Units setting 1 keeps km/h; a missing setting or any other value converts to mph.
            // Example: 16 km/h * 621 / 1000 = 9 mph.
            if (unitsSetting == null || unitsSetting.intValue() != 1) {
                value = (value * 621L) / 1000L;
                units = "mph";
            }
        }

        // The threshold applies after conversion: 8 km/h becomes 4 mph and reads as calm, while
        // with units 1 it shows "8 km/h".
        if (value > 5L) {
            buffer.append(value).append(' ').append(units);
        } else {
            buffer.append(Strings.get("TXT_WIND_CALM"));
        }

        } catch (Exception exc) { }
        
        // A non-numeric or null speed is swallowed and returns "".
        return(buffer.toString());
    }

    
    /**
     * Given the integer representation of the Day of week, format in the local language.
     * 
     * @param day string containing value
     * @param abbr unused
     */
    static String formatDayOfWeek(String day, boolean abbr) {
        String str;
        try {
            int dayIdx = Integer.parseInt(day);
            // 1 is Sunday through 7 Saturday; other numbers give "" silently, while non-numeric
            // input, including null, is logged and also gives "".
            switch(dayIdx) {
            case 1: str = Strings.get("TXT_SUNDAY"); break;
            case 2: str = Strings.get("TXT_MONDAY"); break;
            case 3: str = Strings.get("TXT_TUESDAY"); break;
            case 4: str = Strings.get("TXT_WEDNESDAY"); break;
            case 5: str = Strings.get("TXT_THURSDAY"); break;
            case 6: str = Strings.get("TXT_FRIDAY"); break;
            case 7: str = Strings.get("TXT_SATURDAY"); break;
            default: str = ""; break;
            }
        }
        catch (NumberFormatException e) {
            DebugLog.getInstance().log("error with day of week index value ["+day+"] "+e.toString());
            str = "";
        }
        return str;
    }

}
