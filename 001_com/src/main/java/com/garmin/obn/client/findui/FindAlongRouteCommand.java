/*
 * Opens the find-category menu built from MenuKeys.foodHotelEtc as an active MenuScreen, headed
 * with the near-my-route message and given properties that mark it for route searching.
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

public class FindAlongRouteCommand extends BaseCommand {

    public FindAlongRouteCommand() {
        super(Resources.translate("TXT_ALONG_ROUTE"), FlagSet.FLAG_NONE);
    }

    public ListScreen createScreen() {
        Vector menuDefs = MenuDataBuilder.buildMenu(MenuKeys.foodHotelEtc);

        Hashtable props = new Hashtable();
        // The "useRoute" entry, the string "true", is what sets this menu apart from the nearby
        // variant, which passes an empty table.
        props.put("useRoute", "true");

        MenuScreen menuScreen = new MenuScreen(menuDefs, props, new MessageBox(Resources.translate("TXT_NEAR_MY_ROUTE")));
        menuScreen.setActive(true);
        return menuScreen;
    }

}
