package com.garmin.obn.client.hotelui;

import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ValueListener;
import com.garmin.obn.client.locationui.IndexedCommand;
import com.garmin.obn.client.locationui.LocationListForm;

import java.util.Vector;

import unnamed.Place;

/**
*The HotelList extends LocationListForm, implementing
*a list of Hotel objects.
*/
public final class HotelListCommand extends LocationListForm implements ValueListener {
    
    /**
    *<p>Class constructor generating a Hotel list.</p> 
    *@param locations Vector of Place objects
    *@param title The location source of the listed places
    *@param moreItem The 'Next' item, can be null
    */
    public HotelListCommand(Vector locations, String title, 
        IndexedCommand moreItem) {
        // The list appends its own 'More' entry after the hotels when moreItem is given.
        super(locations, title, moreItem);
        setPreferName(true);
        // A selected hotel comes to onValueChanged; the 'More' entry runs moreItem.
        setItemHandler(this);
    }
    
    /**
     *Given an index, return the appropriate String.
     *@param index int index of the item to be returned.
     *@return text of the item at <code>index</code>
     */
    public final String getLabel(int index, IntTriple itemRect) {
        // An empty string is returned for null or unknown elements and for any exception, such as
        // an index out of range.
        String ret = "";
        try {
            Object obj = items.elementAt(index);
            //get appropriate Hotel string...
            if (obj != null && obj instanceof Hotel) {               
                ret = ((Hotel)items.elementAt(index)).getListTitle();        
            }
            //get More String...
            else if (obj != null && (obj instanceof Place)) {
                // The 'More' entry shows its display name and sets the item rect values to 2 and
                // 1.
                ret = ((Place)obj).getDisplayName();
                itemRect.setX(2);
                itemRect.setY(1);
            }
        } catch (Exception e) {}
        return ret;
    }
    
    /**
    *A selected hotel executes a pop-up Hotel Information Screen
    *with more Hotel detail information.
    */
    public final void onValueChanged(Object selected, int index) {
        Page command = null;
        
        // A hotel opens its detail screen. The 'More' record never comes here: the list runs
        // its 'More' command itself.
        if (items.elementAt(index) instanceof Hotel) {
            Hotel hotel = (Hotel)items.elementAt(index);
            command = new HotelDetailCommand();
            command.setObject("locInfo", hotel);
        }
        
        if (command != null) {
            PageManager.getNavApp().onItemSelected(command);
        }
    }
}
