/*
 * Presents a Vector of Place results as rows of a ScrollList, with the row count taken from the
 * vector size. Each label is the place's address and street name on two lines, and no image view
 * is supplied. Choosing a row passes the selected Place to AddressQueryListener.showLocation and
 * returns no page.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ScrollList;

import java.util.Vector;

import unnamed.Place;

final class ListItemProvider implements ItemSource {
    private final AddressQueryListener host;
    private final Vector items;

    public ListItemProvider(AddressQueryListener host, Vector items) {
        this.host = host;
        this.items = items;
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.ItemSource#getLabel(int, com.garmin.obn.client.menu.IntTriple)
     */
    public final String getLabel(int row, IntTriple item) {
        Place place = (Place) items.elementAt(row);
        // StringBuffer throws NullPointerException on a null address, while a null street name is
        // appended as the text "null".
        StringBuffer label = new StringBuffer(place.getAddress());
        label.append('\n').append(place.getStreetName());

        return label.toString();
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.ItemSource#getRowCount(com.garmin.obn.client.menu.ScrollList)
     */
    public final int getRowCount(ScrollList aListComponent) {
        return items.size();
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.ItemSource#getCommand(com.garmin.obn.client.menu.Component)
     */
    public final Page getCommand(final Component aFrom) {
        // Reads the list's current selection, and an index outside the vector makes elementAt
        // throw ArrayIndexOutOfBoundsException.
        int row = ((ScrollList) aFrom).getSelectedIndex();
        Place place = (Place) items.elementAt(row);

        AddressQueryListener.showLocation(place);
        return null;
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.ItemSource#createView(com.garmin.obn.client.menu.ScrollList, int, int, int)
     */
    public final Object createView(ScrollList aGrid, int aCol, int aRow, int aView) {
        return null;
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.ItemSource#getItem(int)
     */
    public final Object getItem(int aPosition) {
        return items.elementAt(aPosition);
    }
}
