package com.garmin.obn.client.ui.weather;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Screen;

/**
 * Command that shows the weather details of one list item.
 */
public class WeatherDetailCommand extends BaseScreen {

    /**
     * Creates the detail screen for the current conditions or a forecast day.
     */
    public final Screen createScreen() {
        getProperty("locInfo");
        final String dayOfWeek = getStringProperty("dayOfWeek");
        
        /* Any "dayOfWeek" indicates this is a forecast item */
        final boolean today = (dayOfWeek == null || dayOfWeek.length() == 0);

        // A missing or empty "dayOfWeek" selects the current-conditions layout; all item
        // properties go to WeatherItem as they are.
        return new WeatherItem("", null, getProperties(), today);
    }
}
