package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.menu.ValueListener;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationCommandNames;

import java.util.Vector;

import unnamed.Place;
import unnamed.PlaceListener;

/**
 * This command displays the list of locations the user has made persistent. <br>
 * Parameters: <br> 1. 'mode' = 'favorites' or 'recents' to indicate to the command to
 * build the list for stored items (favorites or recently used items).
 */
public class PersistedLocationsMenuCommand extends Page implements PlaceListener, ItemSource {

    /**
     * 'locations' is null until the first loadLocations call, which always leaves a vector,
     * possibly empty.
     */
    private Vector locations;
    private GridMenuPage menu;
    /**
     * the mode under which the command is operating - 1 for favorites, 2 for recents
     */
    private int mode = 0;
    private ValueListener listener;

    /**
     * Creates a new instance of PersistedLocationsMenuCommand
     */
    public PersistedLocationsMenuCommand() {
    }

    /**
     * Builds the list of favorites or recent locations.
     */
    public final ContainerPanel createScreen() {
        try {
            ContainerPanel result = null;
            String modeStr = null;
            // A missing or empty mode keeps the previous mode. An unknown value throws, and the
            // exception is rethrown unchecked.
            if ((modeStr = getProperty("mode")) != null
                    && modeStr.length() > 0) {
                if (modeStr.equals("favorites")) {
                    mode = 1;
                } else if (modeStr.equals("recents")) {
                    mode = 2;
                } else {
                    throw new Exception("invalid argument [mode=" + modeStr + "]");
                }
            }
            loadLocations();
            // An empty list shows a message panel instead of the grid, so the placeholder row
            // below only appears if the list empties later.
            if (locations.size() == 0) {
                String title = null;
                switch (mode) {
                    case 1:
                        title = "TXT_NO_FAVORITES";
                        break;
                    case 2:
                        title = "TXT_NO_RECENTS";
                        break;
                    default:
                        break;
                }
                result =
                        new PagedListPanel(Resources.translate(title), Page.BACK_COMMAND);
            } else {
                menu = new GridMenuPage(this, true, true, null);
                // setListener must be called before createScreen, because the listener is only
                // handed over here.
                menu.setSelectionListener(listener);
                result = menu;
            }
            return result;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // --------------------------
    // Model Items
    // --------------------------
    public final Object getItem(int i) {
        return locations.elementAt(i);
    }

    public final int getRowCount(ScrollList l) {
        // An empty list still reports one row, so the placeholder label can render. getLabel and
        // getCommand both handle that row.
        return locations.isEmpty() ? 1 : locations.size();
    }

    public final Object createView(ScrollList l, int i, int j, int k) {
        return null;
    }

    public final String getLabel(int i, IntTriple j) {
        StringBuffer sb = null;
        // The placeholder row has no location and no command, because getCommand returns null for
        // it.
        if (locations.isEmpty()) {
            //Display the empty label then null is returned by getCommand
            j.setX(0);
            j.setY(1);
            return Resources.translate(mode == 2 ? "TXT_NO_RECENTS" : "TXT_NO_FAVORITES");
        }

        Place temp = (Place) locations.elementAt(i);
        sb = new StringBuffer(temp.getDisplayName());
        // if the displayName is not set, use the address instead
        if (sb.length() <= 0) {
            sb = new StringBuffer(temp.getAddress());
            sb.append('\n').append(temp.getStreetName());
        }
        return sb.toString().trim();
    }

    // --------------------------
    // Controller Items
    // --------------------------
    public final Page getCommand(Component c) {
        Page result = null; // the command to execute
        int index = 0;

        // The placeholder row selects nothing.
        if (locations.isEmpty()) {
            //Exit early
            return result;
        }

        // The selected index is used directly on the list, which assumes the list has not changed
        // since it was drawn.
        index = ((ScrollList) c).getSelectedIndex();

        // Same behavior for FAVORITES and RECENTS
        Place locInfo = (Place) locations.elementAt(index);
        // create the detail page for the selected location
        result = Page.createPage(LocationCommandNames.locationDetailCommand);
        result.setObject("locInfo", locInfo);
        return result;
    }

    // ------------------------------------
    // PlaceListener Implementation
    // ----------------------------------
    /**
     * Reloads the list and selects the location that was passed in.
     */
    public final void onSuccess(Object activityData) {
        // The list is reloaded first, so the lookup runs on fresh data. If the lid is not found,
        // the first item is selected. The passed location must have a non-null lid.
        loadLocations();
        String newLid = ((Place) activityData).getLid();
        int selectItem = 0;
        int numItems = locations.size();
        for (int itemIdx = 0; itemIdx < numItems; itemIdx++) {
            String lid = ((Place) locations.elementAt(itemIdx)).getLid();
            if (newLid.equals(lid)) {
                selectItem = itemIdx;
                break;
            }
        }
        menu.setSelectedIndex(selectItem);
    }

    /**
     * Reloads the list and selects the last entry if the passed location was the last one.
     */
    public final void onFailure(Object activityData) {
        // The comparison must happen before the reload replaces the vector. The list must not be
        // empty here, because lastElement throws NoSuchElementException on an empty vector.
        boolean failedOnLastElement = locations.lastElement().equals(activityData);
        loadLocations();
        int numItems = locations.size();
        // The last entry is selected only when the failed location was last and entries remain.
        // Otherwise the selection is left as it is.
        if (failedOnLastElement && numItems > 0) {
            menu.setSelectedIndex(numItems - 1);
        }
    }

    // *******************************
    // Private API
    // *******************************
    /**
     * Reloads the locations for the current mode and registers this command as a listener
     * on each of them.
     */
    private void loadLocations() {
        // Called on every reload, it registers this command again on every listed location. An
        // error is only printed, and the previous list (or an empty one) stays in place.
        try {
            switch (mode) {
                case 1:
                    locations = FavoritesStore.getAll();
                    break;
                case 2:
                    locations = FavoritesStore.getHistory();
                    break;
                default:
                    break;
            }
            if (locations == null) {
                locations = new Vector();
            }

            int numItems = locations.size();
            Place location = null;
            for (int itemIdx = 0; itemIdx < numItems; itemIdx++) {
                location = (Place) locations.elementAt(itemIdx);
                // Registering here is what lets onSuccess and onFailure in this class receive this
                // location's results.
                location.addListener(this);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            if (locations == null) {
                locations = new Vector();
            }
        }
    }

    public final void setListener(ValueListener l) {
        listener = l;
    }

    // Throws the given exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
