/*
 * Opens the nearby-search category list loaded from the LookupCommand.PAGE_NEAR page. The list
 * gets an empty property table, and the command sets no screen name and no LocationManager label
 * or override.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.TextLabel;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.AddressKeys;
import unnamed.ItemStyle;
import unnamed.Strings;

/**
 * Screen command for initiating "near current location" menu item
 * search command
 */
public class FindNearCurrentLocationCommand extends BaseScreen {

  public FindNearCurrentLocationCommand() {
    super(Strings.getString("TXT_NEARBY"), ItemStyle.DEFAULT_STYLE);
  }

  public final Screen createScreen() {

    String name = LookupCommand.PAGE_NEAR;

    Vector items = AddressKeys.getItems(name);

    // No useRoute entry is put here, unlike the along-route command.
    Hashtable properties = new Hashtable();

    ListScreen2 screen = new ListScreen2(items, properties,
        new TextLabel(Strings.getString("TXT_NEAR_CURR_LOCATION")));
    screen.setDirty(true);

    return screen;
  }
}
