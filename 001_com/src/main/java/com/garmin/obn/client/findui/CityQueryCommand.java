/*
 * Looks up the centre of the city typed into an edit field and shows the answer. createScreen
 * sends the request with this command as the ResultListener and shows a ProgressBar until the
 * answer arrives. onResult2 records how long the request took, then reads a status row followed by
 * result rows. It shows a single match directly, shows several in a list, and shows a message when
 * the city is not found. The static TimingStats is shared by every instance, so each finished
 * query tunes the progress estimate for later ones.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.locationui.LocationActionMenu;
import com.garmin.obn.client.locationui.LocationDetailScreen;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.FlagSet;
import unnamed.PlaceRecord;
import unnamed.RecordCodec;
import unnamed.Resources;
import unnamed.ResponseTask;
import unnamed.ResultListener;
import unnamed.ServerRequests;
import unnamed.TransactionException;
import com.garmin.obn.client.sys.SysModule;

public final class CityQueryCommand extends BaseCommand implements ResultListener {

    public CityQueryCommand(String label, EditField cityInput) {
        super(label, FlagSet.FLAG_NONE);
        this.cityInput = cityInput;
    }

    /**
     * Saves the typed name as the "city" property before sending the request, so the query text
     * stays on the command.
     */
    public final ListScreen createScreen() {
        String name = cityInput.toString();
        setProperty("city", name);
        ResponseTask task = ServerRequests.requestCityCenter(this, name, null);
        // The bar is fed the running average and maximum of earlier query times; onResult2 later
        // takes its final value as a new sample.
        pendingQuery = new ProgressBar(task, queryHelper.getAverageTime(), queryHelper.getMaxTime());
        return pendingQuery;
    }

    /**
     * Every failure, including those raised inside onResult2, goes to the app's central error
     * report.
     */
    public final void onError(Throwable error) {
        SysModule.getNavApp().reportError(error);
    }

    public final void onResult2(Object response) {
        if (pendingQuery != null) {
            // When no bar was made, no timing sample is added.
            queryHelper.addSample(pendingQuery.finishAndGetValue());
        }

        LocationDetailScreen result = null;
        try {
            Vector resultSet = (Vector)response;
            Hashtable bgob;
            String queryStatus;
            // The first element is a status table rather than a place; removing it leaves only
            // real result rows, so the count and the indexes below start at the first city.
            bgob = (Hashtable) resultSet.elementAt(0);
            resultSet.removeElementAt(0); // clear bgob off resultSet
            queryStatus = (String)bgob.get(RecordCodec.queryStatusKey);
            int count = 0;
            // A missing status is handled the same as results-follow.
            if (queryStatus == null || queryStatus.equals(RecordCodec.resultsFollowKey)) {
                count = resultSet.size();
                if (count > 0) {
                    // Copy the origin coordinates into the destination
                    // coordinates of each row
                    Hashtable row;
                    String startX;
                    String startY;
                    // Rows that lack olat or olon keep whatever dlat or dlon they already had.
                    for (int index = 0; index < count; index++) {
                        row = (Hashtable) resultSet.elementAt(index);
                        startX = (String) row.get("olat");
                        if (startX != null) {
                            row.put("dlat", startX);
                        }
                        startY = (String) row.get("olon");
                        if (startY != null) {
                            row.put("dlon", startY);
                        }
                    }
                    // Avoid useless dialog if the search returned
                    // only one match
                    if (count == 1) {
                        row = (Hashtable) resultSet.elementAt(0);
                        // Marks the row as a point of interest before it becomes a PlaceRecord,
                        // the same kind given to the multi-row list.
                        row.put("locationSource",
                                PlaceRecord.KIND_POI);
                        PlaceRecord record = new PlaceRecord(row);
                        ScreenManager.getNavigator().showScreen(
                                new LocationActionMenu(record));
                    } else {
                        ScreenManager.getNavigator().showScreen(
                                new LocationDetailScreen(resultSet,
                                                         PlaceRecord.KIND_POI));
                    }
                } else {
                    // Reaching this point means the status promised results but none came, so it
                    // is reported as an error instead of an empty list.
                    onError(new Exception("Results follow, but " +
                            "resultSet.size() == 0"));
                }
            } else if (queryStatus.equals(RecordCodec.noResultsKey)) {
                // A not-found answer is shown as a one-message list with a back command, not as an
                // error.
                String msg = Resources.translate("TXT_NO_CITY_FOUND");
                ScreenManager.getNavigator().showScreen(
                        new ScrollableList(msg, BaseCommand.backCommand));
            } else {
                onError(new Exception("unrecognized queryStatus '"
                                      + queryStatus + "' in CityQueryCommand"));

            }
        } catch (Throwable t) {
            // Any failure while reading the response, such as a cast or a missing element, is
            // reported as one generic transaction error, and the original cause is dropped.
            onError(new TransactionException(20));
        }
    }

    private EditField cityInput = null;
    private ProgressBar pendingQuery = null;
    /**
     * Static, so samples from every city query build up in one shared set of timing statistics.
     */
    private static TimingStats queryHelper = new TimingStats();
}
