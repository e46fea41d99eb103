/*
 * Builds the my-locations menu from MenuKeys.findMyLocations and adds a mobile manager info item
 * when an activation id is stored. It then tags every item's commandArguments with the calling
 * page and shows them in a MenuScreen titled with that page key.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.favoritesui.ActivationInfoStore;
import com.garmin.obn.client.favoritesui.PortalKeys;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuDataBuilder;

public class MyLocationCommand extends BaseCommand {

    public MyLocationCommand() {
    }

    public ListScreen createScreen() {

        String callingPage = MenuKeys.findMyLocations;

        Vector mlmMenuDefset = MenuDataBuilder.getMenu(callingPage);

        // Without an activation id, the info item is left out.
        if (ActivationInfoStore.getActivationId() != null) {
            Hashtable passInfoArgs = new Hashtable();
            mlmMenuDefset.addElement(MenuDataBuilder
                    .createItem("TXT_MOBILE_MANAGER_INFO", null, null,
                            PortalKeys.infoCommandClass, passInfoArgs));
        }
        // Runs after the optional item is appended, so that item is tagged too.
        for (Enumeration e = mlmMenuDefset.elements(); e.hasMoreElements();) {
            Hashtable hashtable = (Hashtable) e.nextElement();
            Hashtable commandArgs = (Hashtable) hashtable
                    .get("commandArguments");
            // Items that lack commandArguments get a new table, so each one carries callingPage.
            if (commandArgs == null) {
                commandArgs = new Hashtable();
                hashtable.put("commandArguments", commandArgs);
            }
            commandArgs.put("callingPage", callingPage);

        }

        MenuScreen grfScreen = new MenuScreen(mlmMenuDefset, true, false, null);
        grfScreen.setTitle(callingPage);
        return grfScreen;
    }
}
