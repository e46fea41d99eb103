/*
 * Opens the PAGE_NEAR category list around the last location held by LocationManager. After
 * creating and naming the list it sets an override location from that location's coordinates. The
 * override is labelled as the destination and keyed by the screen's name.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.TextLabel;
import com.garmin.obn.client.locationui.LocationManager;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.AddressKeys;
import unnamed.FavoriteData;
import unnamed.ItemStyle;
import unnamed.Strings;

/**
 * Screen command for initiating "near destination" menu item search command
 */
public class FindNearDestinationCommand extends BaseScreen {

  public FindNearDestinationCommand() {
    super(Strings.getString("TXT_MY_DESTINATION"), ItemStyle.DEFAULT_STYLE);
  }

  public final Screen createScreen() {

    String name = LookupCommand.PAGE_NEAR;

    Vector items = AddressKeys.getItems(name);

    Hashtable properties = new Hashtable();

    // The last location is read before the screen is built; its latitude and longitude feed the
    // override below.
    FavoriteData location = LocationManager.getLastLocation();

    ListScreen2 screen = new ListScreen2(items, properties, new TextLabel(
        Strings.getString("TXT_NEAR_MY_DESTINATION")));
    screen.setDirty(true);
    screen.setName(LookupCommand.PAGE_NEAR);

    String label = Strings.getString("TXT_MY_DESTINATION");

    // screen.getName() is read only after setName above, so the override is keyed by PAGE_NEAR.
    LocationManager.setOverrideLocation(location.getLatitude(), location
        .getLongitude(), label, screen.getName());

    return screen;
  }
}
