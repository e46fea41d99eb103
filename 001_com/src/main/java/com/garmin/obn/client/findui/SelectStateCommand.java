/*
 * Shows a region selection menu chosen by the configured map set and preselects the best known
 * region. The constructor picks the menu key from the map-set setting, builds the menu and indexes
 * each entry by its region, state or country code. createScreen can rewrite each entry's command
 * class from the "cls" property. It then asks getInitialIndex, which prefers the current
 * location's result name on the first launch and the saved last state otherwise.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.locationui.CurrentLocation;
import com.garmin.obn.client.sys.AppConfig;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuDataBuilder;
import unnamed.SettingKeys;

public class SelectStateCommand extends BaseCommand {
    // index of last state
    private int lastIndex = 0;
    // hashtable of state indices by code/name/etc
    private Hashtable indexByCode = new Hashtable();
    // state menu definitions
    private Vector states = null;
    /**
     * Static, so once any instance saves a current-location name, all later instances use the
     * saved state instead.
     */
    private static boolean firstLaunch = true;

    public SelectStateCommand() {
        if (states == null) {
            int mapSet = AppConfig.getInteger(SettingKeys.mapSetKey).intValue();
            String menuCode = null;
            // Example: map set 1 selects MenuKeys.stateSelection and map set 3 the Australian
            // state menu; a map set not listed leaves menuCode null.
            if (mapSet == 1) {
                menuCode = MenuKeys.stateSelection;
            } else if (mapSet == 0) {
                menuCode = MenuKeys.euroCountrySelection;
            } else if (mapSet == 2) {
                menuCode = MenuKeys.middleEastCountrySelection;
            } else if (mapSet == 3) {
                menuCode = MenuKeys.australianStateSelection;
            } else if (mapSet == 4) {
                menuCode = MenuKeys.southAfricanStateSelection;
            } else if (mapSet == 8) {
                menuCode = MenuKeys.argentinaStateSelection;
            } else if (mapSet == 10) {
                menuCode = MenuKeys.croatiaStateSelection;
            } else if (mapSet == 11) {
                menuCode = MenuKeys.southEastAsiaHongKongCountrySelection;
            } else if (mapSet == 12) {
                menuCode = MenuKeys.taiwanStateSelection;
            } else if (mapSet == 9) {
                menuCode = MenuKeys.indonesiaProvinceSelection;
            }
            this.states = MenuDataBuilder.buildMenu(menuCode);
        }
        indexStates();
    }

    public ListScreen createScreen() {
        String cls = (String) getProperty("cls");

        // Rewrites the states vector in place, so the override stays for later screens from this
        // instance.
        if (cls != null) {
            Enumeration itr = states.elements();
            while (itr.hasMoreElements()) {
                Hashtable props = (Hashtable) itr.nextElement();
                props.put("commandClass", cls);
            }
        }

        MenuScreen menuScreen = new MenuScreen(states, null, null);
        menuScreen.setTitle(MenuKeys.regionSelection);
        int index = getInitialIndex();
        menuScreen.setSelectedIndex2(index);

        return menuScreen;
    }

    private int getInitialIndex() {
        int index = 0;

        // default to first entry
        String current = null;

        if (firstLaunch) {
            current = CurrentLocation.getResultName();
        }

        // When no name came from the current location, the last saved state is loaded; an
        // exception there leaves current null and the index at 0.
        if (current == null) {
            try {
                current = RegionUtil.loadLastState();
            } catch (Exception e) {
                // no worries
            }
        } else {
            // A name from the current location is saved, which ends first-launch handling.
            RegionUtil.saveLastState(current);
            firstLaunch = false;
        }

        if (current != null) {
            Integer idx = (Integer) indexByCode.get(current);
            // Example: with three entries lastIndex is 2, so a stored index of 1 is used, while an
            // unknown code or an out-of-range value keeps 0.
            if ((idx != null) && (idx.intValue() >= 0) && (idx.intValue() <= lastIndex)) {
                index = idx.intValue();
            }
        }
        return index;
    }

    private void indexStates() {
        int len = states.size();
        for (int i = 0; i < len; i++) {
            Hashtable item = (Hashtable) this.states.elementAt(i);
            Hashtable args = (Hashtable) item.get("commandArguments");
            // Codes are tried in order: regionCode, then state, then country. Every entry needs
            // commandArguments holding one of them, since Hashtable rejects null keys.
            String code = (String) args.get("regionCode");
            if (code == null) {
                code = (String) args.get("state");
            }
            if (code == null) {
                code = (String) args.get("country");
            }
            // A duplicate code overwrites the earlier index, so the last entry with that code
            // wins.
            indexByCode.put(code, new Integer(i));
        }
        lastIndex = this.states.size() - 1;
    }

}
