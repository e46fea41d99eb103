package com.garmin.obn.client.hotelui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.locationui.LocationDetailCommand;

import unnamed.Place;

public class HotelDetailCommand extends LocationDetailCommand {
    /** This method creates the HotelSummaryItem to display the details of a particular Hotel.
    *@return The newly created HotelSummaryItem
    */
    protected final ContainerPanel buildDetailCommand(Place l) {
        // "locInfo" must hold a Hotel. Any other Place fails the cast.
        Hotel location = (Hotel) l;
        HotelSummaryItem bar = new HotelSummaryItem(location);
        return bar.createScreen();
    }
}
