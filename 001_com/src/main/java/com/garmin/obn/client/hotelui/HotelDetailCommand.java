package com.garmin.obn.client.hotelui;

import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.locationui.LocationDetailCommand;

public class HotelDetailCommand extends LocationDetailCommand {
    /** This method creates the HotelSummaryItem to display the details of a particular Hotel.
    *@return The newly created HotelSummaryItem
    */
    public final ListScreen createScreen() {
        // "locInfo" must hold a Hotel. Any other PlaceRecord fails the cast.
        Hotel location = (Hotel) getObject("locInfo");
        HotelSummaryItem bar = new HotelSummaryItem(location);
        return bar;
    }
}
