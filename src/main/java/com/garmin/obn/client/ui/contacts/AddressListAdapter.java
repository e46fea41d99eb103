/*
 * Feeds a scroll list with a contact's address attribute values, one row per value, each labelled
 * by its attribute. Selecting a row starts an add-mode address lookup for the chosen attribute
 * through the navigation app, and no page is returned.
 */
package com.garmin.obn.client.ui.contacts;

import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ScrollList;

/**
 * Lists the address entries of a contact.
 */
final class AddressListAdapter implements ItemSource {
    private final ContactFieldValues contact;
    /**
     * Attribute values, one per row; a row index selects a value here, not an entry of the
     * contact.
     */
    private final int[] addresses;

    public AddressListAdapter(ContactFieldValues contact, int[] addresses) {
        this.contact = contact;
        this.addresses = addresses;
    }

    public final Object getItem(int index) {
        return new Integer(addresses[index]);
    }

    public final Object createView(ScrollList menu, int index, int color, int flags) {
        return null;
    }

    public final String getLabel(int index, IntTriple parentPadding) {
        return ContactFieldValues.attributeLabel(addresses[index]);
    }

    public final int getRowCount(ScrollList menu) {
        return addresses.length;
    }

    public final Page getCommand(Component owner) {
        ScrollList list = (ScrollList) owner;
        int index = list.getSelectedIndex();
        // The selected attribute value, not the row index, is passed on, and add mode hands it to
        // addEntry.
        AddressLookupCommand cmd = AddressLookupCommand.createForAddress(contact, addresses[index]);
        PageManager.getNavApp().onItemSelected(cmd);
        // Navigation already happened through onItemSelected, so there is no page for the caller
        // to push.
        return null;
    }
}
