/*
 * Opens the nearby-search category list loaded from the LookupCommand.PAGE_NEAR page with a
 * useRoute property set to "true". It names the screen after that page and registers the
 * current-route label with LocationManager under the same page name.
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
import unnamed.ItemStyle;
import unnamed.Strings;

/**
 * Screen command for initiating "Along my route..." menu item search command
 */
public class FindAlongRouteCommand extends BaseScreen {

  public FindAlongRouteCommand() {
    super(Strings.getString("TXT_ALONG_ROUTE"), ItemStyle.DEFAULT_STYLE);
  }

  public final Screen createScreen() {

    String name = LookupCommand.PAGE_NEAR;

    Vector items = AddressKeys.getItems(name);

    Hashtable properties = new Hashtable();
    properties.put("useRoute", "true");

    ListScreen2 screen = new ListScreen2(items, properties, new TextLabel(
        Strings.getString("TXT_NEAR_MY_ROUTE")));
    screen.setName(name);
    screen.setDirty(true);

    String label = Strings.getString("TXT_MY_CURRENT_ROUTE");

    // The label is keyed by the same page name given to the screen above, so both refer to
    // PAGE_NEAR.
    LocationManager.setLocationLabel(label, name);

    return screen;
  }
}
