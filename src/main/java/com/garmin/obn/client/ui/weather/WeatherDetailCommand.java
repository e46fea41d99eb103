package com.garmin.obn.client.ui.weather;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;

import java.util.Vector;

/**
 * this command creates the weather detail screens.
 * It supports the following parameters:
 * <pre>
 * locInfo : 	Place describing the location that we are
 * 				requesting weather for
 * 
 * dayIndex : 	Integer index describing which day we are getting
 * 				detailed information for.  This can be null, which
 * 				indicates that you are getting today's
 * 				conditions.
 * 
 * forecasts : 	Vector containing Hashtables which hold the weather
 * 		 		conditions for this location
 * </pre>
 */
public class WeatherDetailCommand extends Page {	
	/**
	 * Without dayIndex this shows today's conditions from the page's own properties; otherwise the
	 * entry at dayIndex in forecasts.
	 */
	public final ContainerPanel createScreen() {
		// get the parameters
		getObject("locInfo");
		Integer dayIndex = (Integer)getObject("dayIndex");
		if(dayIndex == null) {
			// access today's weather
			return new DayForecastPanel("", null, getProperties(), true);
		}
		else {
			// access the specified day
			Vector forecasts = (Vector) getObject("forecasts");
			// dayIndex must lie within forecasts; WeatherCommand sets it from its loop index.
			return new DayForecastPanel(dayIndex.intValue(),
					forecasts);
		}
	}
}
