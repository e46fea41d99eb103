/*
 * Builds a category list of nearby searches around the location in the locInfo property. The title
 * reads TXT_NEAR followed by a name chosen from the location's source: current, selected, or
 * otherwise the location's own name. When set up, it also shows or opens a page chosen by source
 * and sets an override location for the PAGE_NEARBY page.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TextLabel;
import com.garmin.obn.client.locationui.LocationManager;

import java.util.Vector;

import unnamed.AddressKeys;
import unnamed.FavoriteData;
import unnamed.ItemStyle;
import unnamed.Strings;

/**
 * Screen command for initiating "Nearby" menu item search command
 */
public class NearbyCommand extends BaseScreen {

  public NearbyCommand() {
    super(Strings.getString("TXT_NEARBY"), ItemStyle.DEFAULT_STYLE);
  }

  public final Screen createScreen() {

    FavoriteData data = (FavoriteData) getProperty("locInfo");

    String source = data.getSource();
    String lat = data.getLatitude();
    String lon = data.getLongitude();
    String nearTitle = null;

    // Sources are compared null-safely; e.g. a null source or SOURCE_OTHER falls to the else
    // branch and uses the location's name.
    if (source != null && source.equals(FavoriteData.SOURCE_CURRENT)) {
      nearTitle = Strings.getString("TXT_CURRENT_LOCATION");
    } else if (source != null && source.equals(FavoriteData.SOURCE_SELECTED)) {
      nearTitle = Strings.getString("TXT_SELECTED_LOCATION");
    } else {
      nearTitle = data.getName();
    }

    Vector items = AddressKeys.getItems(LookupCommand.PAGE_NEARBY);
    ListScreen2 screen = null;

    // When the item list or either coordinate is missing nothing is set up and the method returns
    // null.
    if (items != null && lat != null && lon != null) {

      StringBuffer buf = new StringBuffer(Strings.getString("TXT_NEAR"));
      buf.append(' ');
      buf.append(nearTitle);

      screen = new ListScreen2(items, null, new TextLabel(buf.toString()));
      // Only the selected and other sources change pages; the current source opens neither.
      if (source != null && source.equals(FavoriteData.SOURCE_SELECTED)) {
        ScreenManager.showPage("MPM_PAGE");
      } else if (source != null && source.equals(FavoriteData.SOURCE_OTHER)) {
        ScreenManager.openPage(LookupCommand.PAGE_DETAIL);
      }
      screen.setName(LookupCommand.PAGE_NEARBY);
      screen.setDirty(true);

      LocationManager.setOverrideLocation(lat, lon, nearTitle,
          LookupCommand.PAGE_NEARBY);
    }

    return screen;
  }

}
