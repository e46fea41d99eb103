/*
 * Opens the find-category menu from MenuKeys.foodHotelEtc as an active MenuScreen headed with the
 * near-current-location message.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.MessageBox;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.FlagSet;
import unnamed.MenuDataBuilder;
import unnamed.Resources;

public class FindNearCurrentLocationCommand extends BaseCommand {

    public FindNearCurrentLocationCommand() {
        super(Resources.translate("TXT_NEARBY"), FlagSet.FLAG_NONE);
    }

    public ListScreen createScreen() {
        Vector menuDefs = MenuDataBuilder.buildMenu(MenuKeys.foodHotelEtc);

        // Left empty, so no "useRoute" or other search flag reaches the menu.
        Hashtable props = new Hashtable();

        MenuScreen menuScreen = new MenuScreen(menuDefs, props, new MessageBox(Resources.translate("TXT_NEAR_CURR_LOCATION")));
        menuScreen.setActive(true);
        return menuScreen;
    }

}
