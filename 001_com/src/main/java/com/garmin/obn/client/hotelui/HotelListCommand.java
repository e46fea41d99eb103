package com.garmin.obn.client.hotelui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.locationui.LocationDetailScreen;
import com.garmin.obn.client.locationui.MoreMenuItem;

import java.util.Vector;

import unnamed.PlaceRecord;

/**
*The HotelList extends LocationDetailScreen, implementing
*a list of Hotel objects.
*/
public final class HotelListCommand extends LocationDetailScreen {
    
    /**
    *<p>Class constructor generating a Hotel list pop-up screen.</p> 
    *@param locations Vector of PlaceRecord objects
    *@param title The title of the ListBar
    *@param moreItem The 'Next' item, can be null
    *@param selectedIndex The selected index in the Vector.
    */
    public HotelListCommand(Vector locations, String title, 
        MoreMenuItem moreItem, int selectedIndex) {
        // locations may end with a non-Hotel PlaceRecord that stands for the 'More' item.
        super(locations, title, moreItem);
        enableShortLabels(true);
        // A negative index is still passed on as the selection, but only a non-negative one
        // scrolls the list.
        int specialIndex = selectedIndex;
        list.setSelectedIndex(specialIndex);
        if (specialIndex >= 0) {
            list.setTopIndex(specialIndex);
        }
    }
    
    /**
     *Given an index, return the appropriate String.
     *@param index int index of the item to be returned.
     *@return text of the item at <code>index</code>
     */
    public final String getItemText(ScrollList list, int index, IntTriple itemRect) {
        // An empty string is returned for null or unknown elements and for any exception, such as
        // an index out of range.
        String ret = "";
        try {
            Object obj = locations.elementAt(index);
            //get appropriate Hotel string...
            if (obj != null && obj instanceof Hotel) {               
                ret = ((Hotel)locations.elementAt(index)).getTitle();        
            }
            //get More String...
            else if (obj != null && (obj instanceof PlaceRecord)) {
                // The 'More' entry shows its display name and sets the item rect values to 2 and
                // 1.
                ret = ((PlaceRecord)obj).getDisplayName();
                itemRect.setFirst(2);
                itemRect.setSecond(1);
            }
        } catch (Exception e) {}
        return ret;
    }
    
    /**
    *The resolve method executes a pop-up Hotel Information Screen
    *with more Hotel detail information.
    */
    public final BaseCommand resolve(Widget window) {
        int index = list.getSelectedIndex();
        BaseCommand command = null;
        
        // A hotel opens its detail screen. The 'More' record runs moreHandler only if it is the
        // very object held in moreItem.
        if (locations.elementAt(index) instanceof Hotel) {
            Hotel hotel = (Hotel)locations.elementAt(index);
            command = new HotelDetailCommand();
            command.setObject("locInfo", hotel);
        //more item selected
        } else if(locations.elementAt(index) instanceof PlaceRecord) {
            PlaceRecord pr = (PlaceRecord)locations.elementAt(index);
            //the 'More' item was selected
            if (pr == moreItem && moreHandler != null) {
                command = moreHandler;
            }
        }
        
        if (command != null) {
            ScreenManager.getNavigator().execute(command);
        }
        
        // Always null: navigation happens through execute above.
        return null;
    }
}
