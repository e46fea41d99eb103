/*
 * Turns the coordinates of the PlaceRecord stored under "locInfo" into an address. createScreen
 * sends a reverse lookup request and returns a progress screen. onResult2 closes that screen and,
 * when results follow, copies the address of the first record into the same PlaceRecord and
 * notifies it. An empty result is reported as an error, a no-results status opens a list with a
 * back command, and any other status also goes to onError.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.sys.SysModule;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Loadable;
import unnamed.PlaceRecord;
import unnamed.RecordCodec;
import unnamed.ResultListener;
import unnamed.ServerRequests;

public class ResolveCoordinatesCommand extends BaseCommand implements ResultListener {

    private ProgressBar queryCommand;
    /**
     * Kept from createScreen so onResult2 updates the record it was given.
     */
    private PlaceRecord locInfo;

    public ListScreen createScreen() {

        locInfo = (PlaceRecord) this.getObject("locInfo");

        Hashtable props = new Hashtable();

        props.put(RecordCodec.activityTypeKey, "addrinterfromlonlat");
        props.put("olat", locInfo.getLatitude());
        props.put("olon", locInfo.getLongitude());

        Loadable loadable = ServerRequests.submitRequest(props, this);
        queryCommand = new ProgressBar(loadable);

        return queryCommand;
    }

    public void onError(Throwable e) {
        SysModule.getNavApp().showError(e);
    }

    public void onResult2(Object response) {
        queryCommand.finishAndGetValue();

        Vector respVector = (Vector) response;
        Hashtable headers = (Hashtable) respVector.elementAt(0);
        // The first element is the header table; removing it leaves only records.
        respVector.removeElementAt(0);
        String status = (String) headers.get(RecordCodec.queryStatusKey);
        // if not found, assume everything OK
        if (status == null) {
            status = RecordCodec.resultsFollowKey;
        }

        // happiest case - got results, hand one back.
        if (status.equals(RecordCodec.resultsFollowKey)) {
            if (respVector.size() == 0) {
                onError(new Exception("results follow but no results"));
            } else {
                // The "isIntersection" property must be exactly the string "true" for the reply to
                // be read as an intersection.
                boolean useIntersection = "true".equals(getProperty("isIntersection"));
                PlaceRecord newRec = new PlaceRecord((Hashtable) respVector.elementAt(0), useIntersection);
                // Only the first record's address is taken; any further records are ignored.
                locInfo.setAddress(newRec.getAddress());
                locInfo.notifyAdded();
                ScreenManager.hideOverlayBar();
            }
        }
        // we got a message saying that there are no records
        else if (status.equals(RecordCodec.noResultsKey)) {
            // there are no matched names...
            ScrollableList noResultsScreen = new ScrollableList("No results", BaseCommand.backCommand);
            noResultsScreen.setAcceptsInput(true);
            ScreenManager.pushBar(noResultsScreen);
        } else {
            onError(new Exception("unknown query status [" + status + "]"));
        }

    }

}
