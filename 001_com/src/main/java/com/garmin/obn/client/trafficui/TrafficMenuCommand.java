package com.garmin.obn.client.trafficui;

import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.MenuColors;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.locationui.LocationDistanceItem;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Bitmap;
import unnamed.Graphics2;
import unnamed.ImageLoader;
import unnamed.SeverityIcon;

/**
 * Displays menu items for a set of places associated with incidents. Selecting
 * an item opens {@link TrafficDetailScreenCommand}.
 * 
 * @see TrafficDetailScreenCommand
 */
public final class TrafficMenuCommand extends MenuScreen {

    /**
     * Create a new TrafficMenuCommand Screen.
     * @param items items to include.
     */
    public  TrafficMenuCommand(Vector items) {
        super(items, true, true, null);
        super.addSelectable(new LocationDistanceItem());
        super.title = TrafficSettings.menuId;
    }

    /**
     * Paint the content with the arguments of the selected item.
     * @param g graphics context
     * @param currentData incoming data
     */
    protected final void paintContent(Graphics2 g, Object currentData) {
        Hashtable data = null;
        // With no items, null is passed on and no index is read.
        if (items2.size() > 0) {
            // The menu's selected index picks the ScrollList, and that list's own selected index
            // picks the row in items2.
            ScrollList curItem = (ScrollList)super.getItems()[getSelectedIndex()];
            int idx = curItem.getSelectedIndex();
            data = (Hashtable)items2.elementAt(idx);
            data = (Hashtable)data.get("commandArguments");
        }
        super.paintContent(g, data);
    }

    /**
     * Return the display text for an item.
     * @param list List to query.
     * @param index item index.
     * @param emptyParam text attributes
     * @return the item text
     */
    public final String getItemText(ScrollList list, int index, IntTriple emptyParam) {
        emptyParam.setSecond(4);
        return super.getItemText(list, index, emptyParam);
    }

    /**
     * Return an icon for an item, drawn from its icon index and severity.
     * @param list List to query to determine which item's icon to return.
     * @param index index of item to check.
     * @return the icon, or null if the item has no arguments.
     */
    public final Object getItemData(ScrollList list, int index) {
        Bitmap icon = null;
        Hashtable menuData = (Hashtable)items2.elementAt(index);
        Hashtable incidentData = (Hashtable)menuData.get("commandArguments");

        // The do/while(false) lets break skip drawing, so an item with no arguments gets a null
        // icon.
        do {

            if (incidentData == null) {
                break;
            }

            int iconIndex = -1;
            int severity = 0;

            String itemValue = null;

            // A missing or non-numeric value leaves iconIndex at -1 and severity at 0.
            if ((itemValue = (String)incidentData.get("iconIndex")) != null) {
                try {
                    iconIndex = Integer.parseInt(itemValue);
                } catch (NumberFormatException e) {
                }
            }

            if ((itemValue = (String)incidentData.get("severity")) != null) {
                try {
                    severity = Integer.parseInt(itemValue);
                } catch (NumberFormatException e) {
                }
            }

            int backgroundColor = MenuColors.getThemeColor(1);

            // The icon is 25x25 pixels; integer division puts the centre at 12.
            final int size = 25;
            final int center = size / 2;

            // A new bitmap is created on every call.
            icon = ImageLoader.createImage(size, size);
            Graphics2 g = icon.getGraphics();

            g.setColor(backgroundColor);
            g.fillRect(0, 0, size, size);
    
            SeverityIcon.drawSeverityIndicator(g, iconIndex, severity, center, center, false);

        } while(false);

        return icon;
    }
}
