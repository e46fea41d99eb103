/*
 * Backs a three-row menu for one address value of a contact: getLabel gives the translated row
 * texts, and getCommand acts on the selected row by pushing a page itself. Row 0 goes on to
 * address detail or lookup, row 1 asks for confirmation before an AddressSyncCommand, and row 2
 * opens a map at the marker coordinates. The two coordinate strings pass unchanged to the sync
 * command and to the map place.
 */
package com.garmin.obn.client.ui.contacts;

import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.syspage.SystemPageFeatures;

import unnamed.MapNavigationPage;
import unnamed.Place;
import unnamed.PostalAddress;
import unnamed.SettingKeys;

/**
 * Offers three choices for an address whose stored data no longer matches: update it, keep it, or
 * show the place marker on a map. Row indices 0, 1 and 2 match in getLabel and getCommand.
 */
final class ConflictResolutionHandler implements ItemSource {
    private final ContactFieldValues contactFields;
    private final String placeMarkerLat;
    private final String placeMarkerLng;
    /**
     * Position of the address within the contact's wrapped field, passed to getEntry and to each
     * command built here.
     */
    private final int fieldIndex;

    public ConflictResolutionHandler(ContactFieldValues contactFields,
            int fieldIndex, String lat, String lng) {
        this.contactFields = contactFields;
        this.fieldIndex = fieldIndex;
        this.placeMarkerLat = lat;
        this.placeMarkerLng = lng;
    }

    /**
     * Rows carry no item object, and createView returns no view.
     */
    public Object getItem(int index) {
        return null;
    }

    public Object createView(ScrollList activeWidget, int index, int color, int style) {
        return null;
    }

    /**
     * Any index other than 0, 1 or 2 gets a null label.
     */
    public String getLabel(int index, IntTriple textDimensions) {
        String label = null;
        switch (index) {
            case 0:
                label = Resources.translate("TXT_OUT_OF_SYNC_UPDATE");
                break;
            case 1:
                label = Resources.translate("TXT_OUT_OF_SYNC_KEEP");
                break;
            case 2:
                label = Resources.translate("TXT_OUT_OF_SYNC_SHOW");
                break;
        }
        return label;
    }

    public int getRowCount(ScrollList activeWidget) {
        // Three rows, matching the three cases handled in getLabel and getCommand.
        return 3;
    }

    /**
     * activeWidget must be a ScrollList, since the selected index is read from it. Every branch
     * returns null and works by pushing a page or handing a menu to the navigation app; an index
     * outside 0 to 2 does nothing.
     */
    public Page getCommand(Component activeWidget) {
        ScrollList list = (ScrollList) activeWidget;
        int index = list.getSelectedIndex();
        if (index == 0) {
            // A plain-text formatted field goes to AddressDetailCommand; a structured field goes
            // through AddressLookupCommand.createWithQuery.
            Page menu =
                    contactFields.isFormatted() ?
                            new AddressDetailCommand(this.contactFields,
                                    this.fieldIndex) :
                            AddressLookupCommand.createWithQuery(
                                    this.contactFields, this.fieldIndex);
            int mapSet = SystemProperties
                    .getIntegerValue(SettingKeys.mapSet).intValue();
            // With map set 3, a structured address whose country name is non-empty and is not
            // "au", "aus" or "australia" gets a message screen carrying the menu instead of direct
            // navigation. An empty country name goes straight through.
            if (mapSet == 3 &&
                    !contactFields.isFormatted()) {
                // Only structured fields reach this point, which matters because getEntry throws
                // IllegalStateException for a formatted field.
                PostalAddress address = contactFields.getEntry(fieldIndex);
                // Lowercasing makes the match case-insensitive, so "AUS" or "Australia" skip the
                // message screen.
                String country = address.getCountryName().toLowerCase();
                if (country.length() > 0 && !country.equals("au") && !country.equals("aus") && !country.equals("australia")) {

                    String msg =
                            Resources.translate("TXT_SENSIS_NOT_IN_AUSTRALIA");
                    PagedListPanel panel = new PagedListPanel(msg, menu);
                    panel.setVisible(false);
                    // With command support the panel gets the back command as a listener;
                    // otherwise it is made selectable.
                    if (SystemPageFeatures.hasCommandSupport()) {
                        panel.addListener(Page.BACK_COMMAND);
                    } else {
                        panel.setSelectable(true);
                    }
                    PageManager.pushPage(panel);
                    // Returning here skips onItemSelected, so the menu is reached only through the
                    // message panel.
                    return null;
                }
            }
            PageManager.getNavApp().onItemSelected(menu);
        } else if (index == 1) {
            String msg = Resources.translate("TXT_OUT_OF_SYNC_KEEP_CONFIRM");
            PagedListPanel panel =
                    new PagedListPanel(msg, new AddressSyncCommand(
                            contactFields, fieldIndex, placeMarkerLat,
                            placeMarkerLng));
            if (SystemPageFeatures.hasCommandSupport()) {
                panel.addListener(Page.BACK_COMMAND);
            } else {
                panel.setSelectable(true);
            }
            panel.setVisible(false);
            PageManager.pushPage(panel);
        } else if (index == 2) {
            // The marker is labelled with the contact's display name, which falls back to the
            // family and given name, the organization, or a translated unnamed text.
            Place placeRecord =
                    new Place(contactFields.getDisplayName());
            placeRecord.setLat(placeMarkerLat);
            placeRecord.setLon(placeMarkerLng);
            MapNavigationPage mapPage =
                    MapNavigationPage.createForRoute(placeRecord, null);
            mapPage.disablePan(false);
            PageManager.pushPage(mapPage);
        }
        return null;
    }
}
