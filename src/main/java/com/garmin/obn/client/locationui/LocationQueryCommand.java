package com.garmin.obn.client.locationui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.navapp.NavApp;
import com.garmin.obn.client.sys.Platform;

import java.util.Hashtable;
import java.util.Vector;

import com.garmin.obn.client.sys.Logger;
import unnamed.Place;
import unnamed.Loadable;
import unnamed.RecordCodec;
import unnamed.ResultCallback;

/**
 * <p>Base class for commands that present both a progress page and return a
 * list form when results are ready to be viewed. The onSuccess() event handler
 * unpacks a response payload and creates a result list.</p>
 *
 */
public abstract class LocationQueryCommand extends IndexedCommand
        implements ResultCallback {
    /** Holds a reference to the list form produced by this command. */
    private LocationListForm listForm;
    /** Label of the location the query was made from. */
    private String locationName;
    /** When not null, holds a reference to the current progress page. */
    private ProgressPage resultCommand = null;
    /** Stores time values for asynchronous data requests. */
    private static TimingStats queryTimes = new TimingStats();

    /** Default constructor. */
    public LocationQueryCommand() {
        super();
    }

    /**
     * Parameterized constructor.
     *
     * @param placemark value passed to the superclass
     */
    public LocationQueryCommand(String placemark) {
        super(placemark);
        // Both properties are set only by this constructor, not the default one.
        properties.put("type", "numeric");
        properties.put("subtype", "numeric");
    }

    /**
     * Invoke a search for locations.
     *
     * @param lat string representation of latitude
     * @param lon string representation of longitude
     * @param route route to search along, null if search location is
     *              unconstrained
     * @return a Loadable with a resulting set of locations
     */
    protected abstract Loadable queryLocations(String lat, String lon, String route);

    /**
     * Invoke queryLocations() with the saved or current location and return
     * a progress page for it.
     *
     * @return a progress page, or null if no query task was created
     */
    public ContainerPanel createScreen() {
        String lat = null;
        String lon = null;
        ContainerPanel screen;

        // After the first query the lat/lon are saved in the properties and
        // reused by subsequent lookups with the same command. See further
        // down.
        lat = getProperty("dlat");
        lon = getProperty("dlon");

        // If either saved coordinate is missing, both come from the current location, so a saved
        // value is never paired with a current one.
        if ((lat == null) || (lon == null)) {
            lat = LocationManager.getLatitudeValue();
            lon = LocationManager.getLongitudeValue();
        }

        // The label is captured at query time and later becomes the "near" title of the result
        // page.
        locationName = LocationManager.getLocationLabel();

        // Only the presence of "useRoute" matters, not its value.
        boolean useRoute = getProperty("useRoute") != null;
        String routeDesc = null;

        if (useRoute == true) {
            Nav nav = Nav.getInstance();
            routeDesc = nav.getRouteDescription();
        }

        Loadable task = queryLocations(lat, lon, routeDesc);

        // Only the command at index 0 stores its coordinates. Other indexes re-query from the
        // current location unless the properties are already set.
        if (getIndex() == 0) {
            setProperty("dlat", lat);
            setProperty("dlon", lon);
        }

        // Cleared before the new query so onSuccess never records timing for an earlier page when
        // no task is created.
        resultCommand = null;

        if (task != null) {
            // The progress page is given the average and maximum of earlier response times as its
            // expected duration.
            resultCommand = new ProgressPage(task, queryTimes.getAverage(), queryTimes.getMax());
            screen = resultCommand;
        } else {
            screen = null;
        }

        return screen;
    }

    /**
     * The base result callback handler passes an exception to the
     * global error handler.
     *
     * @param cause an Exception instance
     */
    public final void onError(Throwable cause) {
        Platform.getActiveNavApp().handleError(cause);
    }

    /**
     * Retrieve a list of locations from a response payload and create a list
     * form from the resulting matches. If the result list is empty, inform
     * the user of this and do not transition.
     *
     * @param object an Object instance, intended to be a Vector
     */
    public final void onSuccess(Object object) {
        // Timing is recorded before the payload is parsed, so failed responses also count. The
        // statistics are static and shared by all query commands.
        if (resultCommand != null) {
            long responseTime = resultCommand.finishTask();
            queryTimes.addSample(responseTime);
        }

        try {
            int status;
            String activityStatus;
            String queryStatus;
            Vector records;
            Hashtable header;

            // Payload layout: element 0 is the header table and the rest are result records. The
            // header is removed so that records holds results only.
            records = (Vector) object;
            header = (Hashtable) records.elementAt(0);
            records.removeElementAt(0);
            activityStatus = (String) header.get(RecordCodec.activityStatusKey);
            // A missing activity status counts as 0, meaning success.
            status = 0;

            if (activityStatus != null) {
                status = Integer.parseInt(activityStatus);
            }

            if (status != 0) {
                handleUnexpectedStatus(status, records);

                return;
            }

            queryStatus = (String) header.get(RecordCodec.queryStatusKey);

            if (queryStatus == null) {
                onError(new Exception("query status is null"));
            } else {
                // An empty result set is treated as no results, whatever the
                // header says.
                if ((records.size() <= 0) && !queryStatus.equals(RecordCodec.noResultsKey)) {
                    Logger.getInstance().error("Server returned no results, but did not indicate " +
                                               "that in its header.");
                    queryStatus = RecordCodec.noResultsKey;
                } else if (queryStatus.equals("needMoreInfo")) {
                    // The first record is dropped before the rest is shown.
                    records.removeElementAt(0);

                    if (records.size() == 0) {
                        queryStatus = RecordCodec.noResultsKey;
                    } else {
                        queryStatus = RecordCodec.resultsFollowKey;
                    }
                }

                if (queryStatus.equals(RecordCodec.resultsFollowKey) ||
                    queryStatus.equals(RecordCodec.resultsOverflowKey)) {
                    // A single result skips the list and opens its detail form directly, tagged
                    // with the location source.
                    if (records.size() == 1) {
                        NavApp app;
                        Hashtable attributes;

                        app = PageManager.getNavApp();
                        attributes = (Hashtable) records.elementAt(0);
                        attributes.put("locationSource", getLocationSource());
                        app.showScreen(new LocationDetailForm(new Place(attributes)));
                    } else {
                        NavApp app;

                        app = PageManager.getNavApp();
                        app.showScreen(createResultPage(queryStatus, records, true));
                    }
                } else if (queryStatus.equals(RecordCodec.noResultsKey)) {
                    showNoResults();
                } else {
                    onError(new Exception("unrecognized queryStatus '" + queryStatus +
                                          "' in LocationQueryCommand"));
                }
            }
        } catch (Throwable t) {
            // Cast, index and number-format failures during unpacking all end up in onError.
            onError(t);
        }
    }

    /**
     * Create and return a new location page, or update the existing list
     * form and return null.
     *
     * @param queryStatus status of the search request
     * @param list component list of results
     * @param forward passed to the page as its noHeader flag
     */
    protected LocationPage createResultPage(String queryStatus, Vector list, boolean forward) {
        LocationPage page;

        // Only an overflow list is given this command as its third argument, and it gets true when
        // its items are replaced.
        if (queryStatus.equals(RecordCodec.resultsOverflowKey)) {
            if (listForm == null) {
                listForm = new LocationListForm(list, getLocationSource(), this);

                LabelItem label;
                String title;
                StringBuffer buffer;

                label = null;
                title = locationName;

                // The title is the translated "near" text, a space, then the label. Without a
                // label, null is passed, and LocationPage adds its own header unless forward is
                // true.
                if (title != null) {
                    buffer = new StringBuffer(Resources.translate("TXT_NEAR"));
                    buffer.append(' ');
                    buffer.append(title);
                    label = new LabelItem(buffer.toString());
                }

                page = new LocationPage(listForm, forward, label);
            } else {
                // On a repeated query the existing list form is refilled in place and no new page
                // is made.
                listForm.setItems(list, getLocationSource(), true);
                page = null;
            }
        } else {
            if (listForm == null) {
                listForm = new LocationListForm(list, getLocationSource(), null);

                StringBuffer buffer;
                String title;

                title = locationName;

                if (title != null) {
                    buffer = new StringBuffer(Resources.translate("TXT_NEAR"));
                    buffer.append(' ');
                    buffer.append(title);
                    page = new LocationPage(listForm, forward, new LabelItem(buffer.toString()));
                } else {
                    page = new LocationPage(listForm, forward, null);
                }
            } else {
                listForm.setItems(list, getLocationSource(), false);
                page = null;
            }
        }

        return page;
    }

    /**
     * Called when the server returns a status code other than 0 (zero).
     * Override this method to handle application-specific errors.
     *
     * @param status integer value of the status message received
     * @param records records packaged with the message
     */
    protected void handleUnexpectedStatus(int status, Vector records) {
        onError(new Exception("unexpected activity status [" + status + "]"));
    }

    /**
     * Return the location source stored with each result.
     */
    protected abstract String getLocationSource();

    /** Show an "no results found" message. */
    protected void showNoResults() {
        PagedListPanel paged;
        String text;

        text = Resources.translate("TXT_NO_LOCATIONS_FOUND");
        paged = new PagedListPanel(text, Page.BACK_COMMAND);
        PageManager.getNavApp().showScreen(paged);
    }

    /** Reset all local references to objects held by this command. */
    protected final void reset() {
        super.reset();
        // Dropping the list form makes the next result build a new page instead of updating the
        // old one.
        listForm = null;
    }
}
