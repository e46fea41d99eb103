/*
 * Builds the network service submenu from the menu definition keyed "menu.service_network" and
 * shows it as a grid with the translated TXT_NETWORK label as its overlay.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.i18n.Resources;

import java.util.Vector;

import unnamed.MenuItemLoader;

/**
 * Shows the network service menu.
 */
public class NetworkCommand extends Page {
    @Override
    public final ContainerPanel createScreen() {
        // The items are rebuilt on every call, not cached.
        Vector items = MenuItemLoader
                .buildMenuItems("menu.service_network");

        return new GridMenuPage(items, true, true, new LabelItem(
                Resources.translate("TXT_NETWORK")));
    }
}
