package com.garmin.obn.client.contactsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ItemSource;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.sys.AppConfig;

import unnamed.MpmPage;
import unnamed.PlaceRecord;
import unnamed.PostalAddress;
import unnamed.Resources;
import unnamed.SettingKeys;
import unnamed.SysPageSettings;

/**
 * Offers three choices for an address whose stored data no longer matches: update it, keep it, or
 * show the place marker on a map. Row indices 0, 1 and 2 match in getItemText and resolve.
 */
final class ConflictResolutionHandler implements ItemSource {
    private final ContactFieldValues contactFields;
    private final String placeMarkerLat;
    private final String placeMarkerLng;
    private final int actionCode;

    public ConflictResolutionHandler(ContactFieldValues contactFields,
            int actionCode, String lat, String lng) {
        this.contactFields = contactFields;
        this.actionCode = actionCode;
        this.placeMarkerLat = lat;
        this.placeMarkerLng = lng;
    }

    public Object getItemData(ScrollList activeWidget, int index) {
        return null;
    }

    public String getItemText(ScrollList activeWidget, int index,
            IntTriple textDimensions) {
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

    public int getItemType(ScrollList activeWidget) {
        // Three rows, matching the three cases handled in getItemText and resolve.
        return 3;
    }

    public BaseCommand resolve(Widget activeWidget) {
        ScrollList l = (ScrollList) activeWidget;
        int index = l.getSelectedIndex();
        if (index == 0) {
            // Formatted (text) fields take the action path, and structured addresses take the
            // command path with address info.
            BaseCommand menu =
                    contactFields.isFormatted() ?
                            new ContactAddressAction(this.contactFields,
                                    this.actionCode) :
                            ContactAddressCommand.forAddressWithInfo(
                                    this.contactFields, this.actionCode);
            int mapSet = AppConfig
                    .getInteger(SettingKeys.mapSetKey).intValue();
            // With map set 3, a structured address whose country name is non-empty and does not
            // start with "au" gets a message screen carrying the menu instead of direct
            // navigation. An empty country name goes straight through.
            if (mapSet == 3 &&
                    !contactFields.isFormatted()) {
                // actionCode is used as the index of the address in the wrapped field.
                PostalAddress address = contactFields.getEntry(actionCode);
                String country = address.getCountryName().toLowerCase();
                if (country.length() > 0 && !country.startsWith("au")) {

                    String msg =
                            Resources.translate("TXT_SENSIS_NOT_IN_AUSTRALIA");
                    ScrollableList l2 = new ScrollableList(msg, menu);
                    l2.setEnabled(false);
                    if (SysPageSettings.isCommandSupport()) {
                        l2.setBackCommand(BaseCommand.backCommand);
                    }
                    ScreenManager.pushBar(l2);
                    return null;
                }
            }
            ScreenManager.getNavigator().navigateTo(menu);
        } else if (index == 1) {
            String msg = Resources.translate("TXT_OUT_OF_SYNC_KEEP_CONFIRM");
            ScrollableList l2 =
                    new ScrollableList(msg, new ContactFormCommand(
                            contactFields, actionCode, placeMarkerLat,
                            placeMarkerLng));
            // Devices with command support get a back command. Otherwise the message list must
            // accept input to be dismissed.
            if (SysPageSettings.isCommandSupport()) {
                l2.setBackCommand(BaseCommand.backCommand);
            } else {
                l2.setAcceptsInput(true);
            }
            l2.setEnabled(false);
            ScreenManager.pushBar(l2);
        } else if (index == 2) {
            // The map is centered on the stored place marker coordinates and labelled with the
            // contact's display name.
            PlaceRecord placeRecord =
                    new PlaceRecord(contactFields.getDisplayName());
            placeRecord.setLatitude(placeMarkerLat);
            placeRecord.setLongitude(placeMarkerLng);
            MpmPage mapPage =
                    MpmPage.createForLocation(placeRecord, null);
            mapPage.disablePan(false);
            ScreenManager.pushBar(mapPage);
        }
        return null;
    }
}
