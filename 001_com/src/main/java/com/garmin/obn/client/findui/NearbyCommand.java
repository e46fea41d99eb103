/*
 * Opens the find-category menu centred on the PlaceRecord stored under this command's "locInfo"
 * object. The header reads near plus a location text: the current-location or selected-location
 * text for those sources, otherwise the record's own label. The screen is built only when the menu
 * exists and both coordinates are present. In that case the screen stack is trimmed and the
 * current location is overridden with this point.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.MessageBox;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.locationui.CurrentLocation;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.FlagSet;
import unnamed.MenuDataBuilder;
import unnamed.PlaceRecord;
import unnamed.Resources;

public class NearbyCommand extends BaseCommand {

    public NearbyCommand() {
        super(Resources.translate("TXT_NEARBY"), FlagSet.FLAG_NONE);
    }

    public ListScreen createScreen() {
        PlaceRecord locInfo = (PlaceRecord) this.getObject("locInfo");
        String source = locInfo.getLocationSource();
        String lat = locInfo.getLatitude();
        String lon = locInfo.getLongitude();
        String locText = null;

        // Example: a record whose source is KIND_USER_SELECTED shows the selected-location text
        // rather than its label.
        if (PlaceRecord.KIND_CURRENT.equals(source)) {
            locText = Resources.translate("TXT_CURRENT_LOCATION");
        } else if (PlaceRecord.KIND_USER_SELECTED.equals(source)) {
            locText = Resources.translate("TXT_SELECTED_LOCATION");
        } else {
            locText = locInfo.getLabel();
        }

        Vector menuDefs = null;

        MenuScreen menuScreen = null;

        menuDefs = MenuDataBuilder.buildMenu(MenuKeys.foodHotelEtc);

        // Allow 'near' only if we have a lat/lon pair:
        if (menuDefs != null && (lat != null) && (lon != null)) {
            Hashtable props = null;
            StringBuffer mesgBuf = new StringBuffer(Resources.translate("TXT_NEAR"));
            mesgBuf.append(' ');
            mesgBuf.append(locText);
            menuScreen = new MenuScreen(menuDefs, props, new MessageBox(mesgBuf.toString()));
            // User-selected points pop back to the bottom of the "MPM_PAGE" tag and other points
            // to the where-to tag, before the new screen is returned.
            if (PlaceRecord.KIND_USER_SELECTED.equals(source)) {
                ScreenManager.popToTagBottom("MPM_PAGE");
            } else {
                ScreenManager.popToTag(MenuKeys.whereTo);
            }
            menuScreen.setTitle(MenuKeys.foodHotelEtc);
            menuScreen.setActive(true);

            CurrentLocation.setOverride(lat, lon, locText, MenuKeys.foodHotelEtc);
        }

        // Null when the menu or either coordinate is missing.
        return menuScreen;
    }
}
