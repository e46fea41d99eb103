package com.garmin.obn.client.hotelui;

import com.garmin.obn.client.locationui.LocationActionMenu;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuDataBuilder;
import unnamed.PlaceRecord;

public final class HotelSummaryItem extends LocationActionMenu {
    
    public HotelSummaryItem(Hotel location) {
        super(location);
        // Set after super(), so it takes effect once the base constructor has run.
        truncateWithMore = true;
    }
    
    public final Vector buildDetailLines(PlaceRecord location) {
        Vector detailLines = null;
        
        // Non-hotel records fall back to the base class lines.
        if (location instanceof Hotel) {
            Hotel hotel = (Hotel)location;
            detailLines = new Vector();
        
            addTrimmedLine(detailLines, hotel.getName());
            addTrimmedLine(detailLines, hotel.getStreet());
            addTrimmedLine(detailLines, hotel.getAddressLabel());
            addTrimmedLine(detailLines, hotel.getAddressAlt());
            addTrimmedLine(detailLines, hotel.getFormattedPhone());
            StringBuffer b = new StringBuffer();
            // The "Rate: " line is always added, even when the rate is null and formats as "".
            b.append("Rate: ").append(hotel.getFormattedRate());
            addTrimmedLine(detailLines, b.toString());
        } else {
            detailLines = super.buildDetailLines(location);
        }
        
        return detailLines;
    }
    
    public final void addMoreInfoItem() {
        // The command is named by a string, so it must match HotelMoreInformationCommand's full
        // name. The "locInfo" key must match the key it reads.
        Hotel hotel = (Hotel)location;
        Hashtable data = new Hashtable();
        data.put("locInfo", hotel);
        addCommand(MenuDataBuilder.createItem("TXT_MORE_INFO", null, null, "com.garmin.obn.client.hotelui.HotelMoreInformationCommand", data));
    }
}
