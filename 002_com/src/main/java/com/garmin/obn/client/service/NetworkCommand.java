/*
 * Opens a ListScreen2 titled with the localized TXT_NETWORK string. Its entries are the menu items
 * AddressKeys returns for the "menu.service_network" key.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.TextLabel;

import java.util.Vector;

import unnamed.AddressKeys;
import unnamed.Strings;

/**
 * A packaging of network information menu items
 *
 */
public class NetworkCommand extends BaseScreen {
    public final Screen createScreen() {
        Vector menuItems = AddressKeys.getMenuItems("menu.service_network");
        // Passes the item Vector unchanged, together with two true flags and the header label.
        ListScreen2 menu = new ListScreen2(menuItems, true, 
                true, new TextLabel(Strings.get("TXT_NETWORK")));
        return menu;
    }
}
