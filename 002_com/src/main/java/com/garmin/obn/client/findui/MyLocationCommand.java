/*
 * Builds the My Location list from the user items of the PAGE_MY_LOCATION page. When an activation
 * key exists, one extra item built from TXT_MOBILE_MANAGER_INFO and the activation icon is
 * appended. Every item then gets a callingPage argument naming this page, in a commandArguments
 * table created when missing, and the list is named after the page.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.favoritesui.ActivationConstants;
import com.garmin.obn.client.favoritesui.ActivationRequests;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AddressKeys;

/**
 * Screen command for initiating "My Location" menu item search command
 */
public class MyLocationCommand extends BaseScreen {

  public final Screen createScreen() {
    String name = LookupCommand.PAGE_MY_LOCATION;

    Vector v = AddressKeys.getUserItems(name);

    if (ActivationRequests.getActivationKey() != null) {
      Hashtable properties = new Hashtable();
      v.addElement(AddressKeys.createItem(
          "TXT_MOBILE_MANAGER_INFO",
          null,
          null,
          ActivationConstants.ICON,
          properties));
    }

    for (Enumeration i = v.elements(); i.hasMoreElements();) {
      Hashtable ht = (Hashtable) i.nextElement();
      Hashtable table = (Hashtable) ht.get("commandArguments");

      if (table == null) {
        table = new Hashtable();
        ht.put("commandArguments", table);
      }

      // Items that already carry commandArguments keep their other entries; only callingPage is
      // set or overwritten.
      table.put("callingPage", name);
    }

    ListScreen2 screen = new ListScreen2(v, true, false, null);
    screen.setName(name);

    return screen;
  }

}
