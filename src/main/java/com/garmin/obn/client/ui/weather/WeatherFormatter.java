package com.garmin.obn.client.ui.weather;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Calendar;

import unnamed.GeoUtil;
import com.garmin.obn.client.sys.Logger;
import unnamed.SettingKeys;

/**
 * This class contains static utility methods for formatting weather-related strings.
 * 
 */
final class WeatherFormatter {
	/**
	 * format the temperature into a human-readable string
	 */
	static String formatTemperature(String temperatureString) {
		String temperature = null;
		try {
			// A null or non-numeric value yields an empty string.
			int temp = Integer.parseInt(temperatureString);
			temperature = GeoUtil.formatTemperature(temp);
		}
		catch(NumberFormatException nfe) {
			temperature = "";
		}
		return temperature;
	}
	
	/**
	 * format the wind speed into a human-readable string
	 */
	static String formatWindSpeed(String windSpeedString) {
		StringBuffer windSpeedBuffer = new StringBuffer();
		String speedUnits = "km/h";
		long conversion = 1;
		long windSpeed = 0;
		try {
			// A null or non-numeric value yields an empty string, not the calm text.
			windSpeed = Integer.parseInt(windSpeedString);
			
			// convert from km/h to mph
			if(windSpeed > 0) {
				Integer distanceUnits = SystemProperties.getIntegerValue(
				        SettingKeys.distanceUnits
				        );
				// Unless the distance setting is 1, km/h becomes mph by integer arithmetic: 10
				// km/h gives 10 * 621 / 1000 = 6 mph.
				if(distanceUnits == null || 
				        distanceUnits.intValue() != 1) {
					conversion = 621;
					windSpeed = ((windSpeed * conversion) / 1000L);
					speedUnits = "mph";					
				}
			}
			
			// output the speed only if wind speed is greater than 5
			if (windSpeed > 5L) {
				windSpeedBuffer.append(windSpeed);
				windSpeedBuffer.append(' ');
				windSpeedBuffer.append(speedUnits);
			}
			
			// if wind speed is 5 or less - display wind calm
			else {
				windSpeedBuffer.append(Resources.translate("TXT_WIND_CALM"));
			}	
		}
		catch(Exception exx){
			// format exception
		}
		return windSpeedBuffer.toString();
	}
	
	/**
	 * format the day of the week into a human-readable string
	 */
	static String formatDayOfWeek(String dayOfWeek, boolean abbrev) {
		String dow = null;
		try {
			// Values follow Calendar, Sunday 1 to Saturday 7; anything outside that range gives an
			// empty string, and unparseable input is logged and also gives an empty string.
			int iDayOfWeek = Integer.parseInt(dayOfWeek);
			switch (iDayOfWeek) {
				case Calendar.SUNDAY:
					dow = Resources.translate("TXT_SUNDAY");
                break;

				case Calendar.MONDAY:
					dow = Resources.translate("TXT_MONDAY");
                break;
                
				case Calendar.TUESDAY:
					dow = Resources.translate("TXT_TUESDAY");
                break;
                
				case Calendar.WEDNESDAY:
					dow = Resources.translate("TXT_WEDNESDAY");
                break;
                    
				case Calendar.THURSDAY:
					dow = Resources.translate("TXT_THURSDAY");
                break;
				
				case Calendar.FRIDAY:
					dow = Resources.translate("TXT_FRIDAY");
                break;
                    
				case Calendar.SATURDAY:
					dow = Resources.translate("TXT_SATURDAY");
                break;
                    
				default:
					dow = "";
					break;
            }
		}
		catch(NumberFormatException nfe) {
			Logger.getInstance().info("error with day of week index value ["+
					dayOfWeek+"] "+nfe.toString());
			dow = "";
		}
		return dow;
	}
}
