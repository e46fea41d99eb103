package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ItemSource;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.locationui.FavoritesStore;
import com.garmin.obn.client.locationui.LocationCommandNames;

import java.util.Vector;

import unnamed.Listener;
import unnamed.PlaceRecord;
import unnamed.Resources;

public class PersistedLocationsMenuCommand  extends BaseCommand
    implements ItemSource, Listener {

    private Vector locations = null;
    private MenuScreen menu = null;
    /**
     * 1 means favorites and 2 means recents. Without a "mode" property it keeps its previous
     * value, initially 0, and loadLocations then loads nothing.
     */
    private int mode = 0;

    public PersistedLocationsMenuCommand() {
    }

    public final ListScreen createScreen() {
        String modeStr = getProperty("mode");
        if((modeStr != null) && (modeStr.length() > 0)) {
            if(modeStr.equals("favorites")) {
                mode = 1;
            } else if(modeStr.equals("recents")) {
                mode = 2;
            } else {
                // sneakyThrow never returns. The leading throw only satisfies the compiler, and
                // the checked Exception escapes without being declared.
                throw PersistedLocationsMenuCommand.<RuntimeException>sneakyThrow(
                    new Exception("invalid argument [mode=" + modeStr + "]"));
            }
        }

        String stringName = null;

        // Load the locations
        ListScreen ret = null;
        loadLocations();

        // Check the size, if 0, display a proper string, otherwise,
        // construct the menu
        if (locations.size() == 0) {

            switch (mode) {
                case 1:     stringName = "TXT_NO_FAVORITES";
                            break;
                case 2:     stringName = "TXT_NO_RECENTS";
                            break;
                default:
                    stringName = null;
            }

            ret = new ScrollableList(Resources.translate(stringName), backCommand);
        } else {
            menu = new MenuScreen(this, true, true, null);
            ret = menu;
        }

        return ret;
    }

    // ItemSource implementation methods
    public final int getItemType(ScrollList list) {
        // An empty list still reports one row, so the placeholder text can be shown.
        int ret = 0;

        if (locations.isEmpty()) {
            ret = 1;
        } else {
            ret = locations.size();
        }

        return ret;
    }

    public final Object getItemData(ScrollList list, int index) {
        return null;
    }

    public final String getItemText (ScrollList list, int index, IntTriple txtStyle) {
        String ret = null;

        // The placeholder row uses the no-recents text in recents mode, otherwise the no-favorites text.
        if (locations.isEmpty()) {
            txtStyle.setFirst(0);
            txtStyle.setSecond(1);
            ret = Resources.translate(mode == 2 ? "TXT_NO_RECENTS" : "TXT_NO_FAVORITES");
        } else {
            PlaceRecord placeRec = (PlaceRecord)locations.elementAt(index);

            // Use the name.  If we have no name, create a string
            // using the street and the address label.
            StringBuffer sb = null;
            String tmpDisplayName = placeRec.getDisplayName();
            // A record with an empty display name shows its street and address label on two lines.
            // Either form is trimmed.
            if ((sb = new StringBuffer(tmpDisplayName)).length() <= 0) {
                sb = new StringBuffer(placeRec.getStreet());
                sb.append('\n').append(placeRec.getAddressLabel());
            }

            // Trim the selected value to get rid of any
            // extra preceding/trailing spaces.
            ret = sb.toString().trim();
        }

        return ret;
    }

    // ItemSource method
    public final BaseCommand resolve(Widget w) {
        BaseCommand ret = null;

        // The placeholder row opens nothing.
        if (locations.isEmpty()) {
            return null;
        }

        // The listener is our list.  Get the selected index, which will be
        // the actual index, and use that to get the related location record.
        ScrollList list = (ScrollList)w;
        // The list has one row per location, so the selected index is used directly as an index
        // into locations.
        int selIndex = list.getSelectedIndex();

        PlaceRecord locationInfo = (PlaceRecord)locations.elementAt(selIndex);

        // Create the detail command
        ret = BaseCommand.createCommand(LocationCommandNames.locationDetailCommandName);
        ret.setObject("locInfo", locationInfo);

        // Return the command
        return ret;
    }

    // Listener callback method
    public final void onResult(Object result) {
        // Reloads, then selects the entry with the same lid as the changed record, or the first
        // entry if none matches. The record's lid must be non-null.
        loadLocations();

        int newIdx = 0;
        PlaceRecord loc = (PlaceRecord)result;
        String refLid = loc.getLid();
        int numLocations = locations.size();
        for(int i=0; i<numLocations; i++) {
            PlaceRecord tmpLoc = (PlaceRecord)locations.elementAt(i);
            String curLid = tmpLoc.getLid();
            if(refLid.equals(curLid)) {
                newIdx = i;
                break;
            }
        }
        menu.setSelectedIndex2(newIdx);
    }

    // Listener callback method
    public final void onError(Object error) {
        // Worked out before the reload, because loadLocations replaces the vector. If the removed
        // entry was the last one, the new last entry is selected.
        boolean wasLast = (locations.lastElement().equals(error));
        loadLocations();
        int numLocations = locations.size();
        if((wasLast) && (numLocations > 0)) {
            menu.setSelectedIndex2(numLocations-1);
        }
    }

    /**
     * Registers this object as a listener on every loaded record, again on each reload. If loading
     * throws, the error is only printed and locations keeps its previous value, or is empty if it had none.
     */
    private void loadLocations() {
        try {
            switch (mode) {
                case 1:     locations = FavoritesStore.getFavorites();
                            break;
                case 2:     locations = FavoritesStore.getRecents();
                            break;
            }

            if( locations == null) {
                locations = new Vector();
            }

            // Register to get notified of notifications
            int numLocations = locations.size();
            for(int i=0; i<numLocations; i++) {
                PlaceRecord loc = (PlaceRecord)locations.elementAt(i);
                loc.addListener(this);
            }
        } catch (Throwable t) {
            // track the exception
            t.printStackTrace();
            if (locations == null) {
                locations = new Vector();
            }
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
