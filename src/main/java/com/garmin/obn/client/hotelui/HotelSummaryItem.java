package com.garmin.obn.client.hotelui;

import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.menu.ContainerPanel;

import java.util.Vector;

import unnamed.Place;

/**
 * The hotel's detail screen: a LocationDetailForm showing the hotel lines above the actions of the
 * menu hotelDetailMenu, whose first entry (TXT_MORE_INFO) names HotelMoreInformationCommand; the
 * form hands the hotel to it as "locInfo".
 */
public final class HotelSummaryItem {
    
    /** The location detail actions with "more info" first. */
    private static String hotelDetailMenu = "menu.location_detail_hotel";
    
    private final Hotel location;
    
    public HotelSummaryItem(Hotel location) {
        this.location = location;
    }
    
    public final ContainerPanel createScreen() {
        return new LocationDetailForm(location, hotelDetailMenu, buildDetailLines(location));
    }
    
    public final Vector buildDetailLines(Place location) {
        Vector detailLines = null;
        
        if (location instanceof Hotel) {
            Hotel hotel = (Hotel)location;
            detailLines = new Vector();
        
            addTrimmedLine(detailLines, hotel.getName());
            addTrimmedLine(detailLines, hotel.getAddress());
            addTrimmedLine(detailLines, hotel.getAddressInfo() == null ? "" : hotel.getAddressInfo().formatCityLine());
            addTrimmedLine(detailLines, hotel.getAddressInfo() == null ? "" : hotel.getAddressInfo().getCountry());
            addTrimmedLine(detailLines, hotel.getFormattedPhone());
            StringBuffer b = new StringBuffer();
            // The "Rate: " line is always added, even when the rate is null and formats as "".
            b.append("Rate: ").append(hotel.getFormattedRate());
            addTrimmedLine(detailLines, b.toString());
        }
        
        return detailLines;
    }
    
    /**
     * Lines that are empty after trimming are dropped, so details never contains blank entries.
     */
    private static void addTrimmedLine(Vector details, String line) {
        line = line.trim();
        if (!line.equals("")) {
            details.addElement(line);
        }
    }
}
