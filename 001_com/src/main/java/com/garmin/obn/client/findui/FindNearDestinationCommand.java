/*
 * Opens the find-category menu headed with the near-my-destination message, then overrides the
 * current location with the coordinates and label of the record from
 * CurrentLocation.getLocationInfo, tagged with the new screen's title.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.MessageBox;
import com.garmin.obn.client.locationui.CurrentLocation;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.FlagSet;
import unnamed.MenuDataBuilder;
import unnamed.PlaceRecord;
import unnamed.Resources;

public class FindNearDestinationCommand extends BaseCommand {

    public FindNearDestinationCommand() {
        super(Resources.translate("TXT_MY_DESTINATION"), FlagSet.FLAG_NONE);
    }

    public ListScreen createScreen() {
        Vector menuDefs = MenuDataBuilder.buildMenu(MenuKeys.foodHotelEtc);

        Hashtable props = new Hashtable();

        // destination record from the current location
        PlaceRecord locInfo = CurrentLocation.getLocationInfo();

        MenuScreen menuScreen = new MenuScreen(menuDefs, props, new MessageBox(Resources.translate("TXT_NEAR_MY_DESTINATION")));
        menuScreen.setActive(true);
        // The title must be set before the override below, because the override takes its tag from
        // getTitle.
        menuScreen.setTitle(MenuKeys.foodHotelEtc);

        CurrentLocation.setOverride(locInfo.getLatitude(), locInfo.getLongitude(), locInfo.getLabel(),
                menuScreen.getTitle());

        return menuScreen;
    }

}
