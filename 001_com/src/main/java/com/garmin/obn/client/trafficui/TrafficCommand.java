package com.garmin.obn.client.trafficui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.ui.WrappedTextScreen;
import com.garmin.obn.client.locationui.CurrentLocation;
import com.garmin.obn.client.mapui.ViewMapCommand;
import com.garmin.obn.client.pvt.LastPositionStore;
import com.garmin.obn.client.pvt.Pvt;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.SysModule;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Bitmap;
import unnamed.CharSplitter;
import unnamed.FlagSet;
import unnamed.IconFactory;
import unnamed.Loadable;
import unnamed.MenuDataBuilder;
import unnamed.PhoneDevice;
import unnamed.PlaceRecord;
import unnamed.RecordCodec;
import unnamed.Resources;
import unnamed.ResultListener;
import unnamed.ServerRequests;

/**
 * Main traffic menu
 */
public class TrafficCommand extends BaseCommand implements ResultListener {

    /**
     * Built in createScreen; onResult2 reads its finish value into the shared timing stats.
     */
    private ProgressBar cachedCommand    = null;
    private PlaceRecord locationInfo     = null;     //  input: traffic data is gathered for this
                                                     //         location (eg user-selected location)
    private static TimingStats locationHistory = new TimingStats();
    /**
     * True only while this command has set the current-location override, so clearLocationUi
     * clears only an override this command set.
     */
    private boolean locationUiShown = false;

    public TrafficCommand() {
        this(null);
    }

    /**
     *  The place argument is currently ignored; the place is read from the
     *  "locInfo" argument when the screen is created.
     */
    private TrafficCommand(PlaceRecord locInfo) {
        super(Resources.translate("TXT_OK"), FlagSet.FLAG_TWO);
        this.locationInfo = null;
    }

    /**
     * creates a list view screen.
     * @return a screen to display.
     */
    public final ListScreen createScreen() {
        ListScreen screen = null;

        // When the subscription does not allow this, null is returned and no request is sent.
        SubscriptionManager sMan = SubscriptionManager.getInstance();
        if (!sMan.isAllowed(1)) {
            sMan.showRestrictedActivity();
            return null;
        }

        String latStr  = null;
        String longStr = null;

        // Get the place argument, if any
        if (locationInfo == null) {
            // Read only while the place is still null, so later createScreen calls keep the first
            // place.
            locationInfo = (PlaceRecord)getObject("locInfo");
        }

        if (locationInfo != null) {
            latStr = locationInfo.getLatitude();
            longStr = locationInfo.getLongitude();
        } else {
            Pvt pvt = LastPositionStore.getInstance();
            int pvtStatus = pvt.getStatus();
            int latitude2 = pvt.getLatitude2();
            int longitude2 = pvt.getLongitude2();
            // A status of -1, or both coordinates exactly zero, counts as having no position; the
            // unavailable screen is shown and no request is made.
            if (pvtStatus == -1 || (latitude2 == 0 && longitude2 == 0)) {
                screen = new ScrollableList(Resources.translate("TXT_TRAFFIC_SERVICE_UNAVAILABLE"), BaseCommand.backCommand);
            } else {
                // The raw integers are sent as decimal text, e.g. 0 becomes "0".
                latStr = String.valueOf(latitude2);
                longStr = String.valueOf(longitude2);
            }
        }

        if (screen == null) {
            // This command is passed as the listener, so the outcome comes back through onResult2
            // or onError.
            Loadable servReq = ServerRequests.requestNearbyPlaces(this, latStr, longStr, 0);

            // The bar's maximum is the screen height less the bar's own height, e.g. 320 - 20 =
            // 300.
            final int barMaxVal = ScreenManager.getScreenHeight() - ProgressBar.getPreferredHeight();
            this.cachedCommand = new ProgressBar(servReq, 0L, 0L, -1, barMaxVal, -1, null);

            // show the traffic provider's copyright notice, if configured
            String notice = AppConfig.getPropertyOrDefault("Traffic-Provider-Copyright","");

            // The provider is the one stored from an earlier response, so the notice appears only
            // after a response has stored "cc".
            if ("cc".equals(TrafficSettings.getProvider()) && !notice.trim().equals("")) {

                // parse individual lines into an array for later use
                CharSplitter splitter = new CharSplitter(notice, '|');
                Vector lines = new Vector();
                PhoneDevice.initialize();
                while (splitter.hasMoreTokens()) {
                    String s = splitter.nextToken().trim();
                    lines.addElement(PhoneDevice.identity(s));
                }

                // convert from vector of String to string[] (since this is what the
                // splash screen constructor expects for the input string)
                String text[] = new String[lines.size()];
                lines.copyInto(text);

                // create the screen
                Bitmap splashIcon = IconFactory.loadIcon("/traffic_splash.png");
                // The splash screen wraps the progress bar, so the request is still tracked while
                // the notice shows.
                screen = new WrappedTextScreen(this.cachedCommand, splashIcon, text);

            } else {
                // no copyright info, so just display the progress bar
                screen = this.cachedCommand;
            }
        }
        return screen;
    }

    /**
     * Load Error handler
     */
    public final void onError(Throwable e) {
        // The override is cleared before the error is handed on.
        clearLocationUi();
        SysModule.getNavApp().handleError(e);
    }

    /**
     * Loading finished - resulting data is the object.
     * @param result result of loading operation.
     */
    public final void onResult2(Object result) {

        // set the current location icon when traffic was requested for a given place
        if (locationInfo != null) {
            // Set only when a place was given; locationUiShown records it so that the error and
            // no-result paths can undo it.
            CurrentLocation.setOverride(locationInfo.getLatitude(), locationInfo.getLongitude(),
                                        locationInfo.getLabel(),
                                        TrafficSettings.menuId);
            locationUiShown = true;
        }

        // record the progress bar's timing
        if (this.cachedCommand != null) {
            // The stats are static, so samples build up across all instances.
            locationHistory.addSample(this.cachedCommand.finishAndGetValue());
        }

        try {

            // parse the top-row label of the query result
            Vector items = (Vector)result;
            // The first element is a header record holding the status keys. Removing it leaves
            // only incidents in the vector. An empty result throws here and is reported through
            // onError.
            Hashtable buddy = (Hashtable)items.elementAt(0);
            items.removeElementAt(0);  // remove the top item since we copied it to buddy

            String status = (String)buddy.get(RecordCodec.activityStatusKey);

            // null status indicates that the server
            // did not add this tag
            int iStatus = 0;
            if (status != null) {
                // A non-numeric status throws, and the catch below routes it to onError.
                iStatus = Integer.parseInt(status);
            } else {
                Logger.getInstance().info("TrafficCommand: activity status not set on response. assuming OK.");
            }
            if (iStatus == 0) {

                // -- Attempt to set the traffic provider variable --

                String provider = (String)buddy.get(RecordCodec.providerKey);
                if (provider != null) {
                    TrafficSettings.setProvider(provider);
                } else {
                    TrafficSettings.setProvider("");
                }

                // Acceptable (ok) activity status, so now look at the query status
                String qStatus = (String)buddy.get(RecordCodec.queryStatusKey);

                // Without a query status the response cannot be read, so it is treated as an
                // error.
                if (qStatus == null) {
                   onError(new Exception("query status is null"));
                   return;

                } else if (qStatus.equals(RecordCodec.resultsFollowKey)) {
                    // Counted after the header was removed, so it covers incidents only.
                    final int numItems = items.size();

                    String translatedAt = Resources.translate("TXT_MENU_AT");

                    ListScreen scr1            = null;
                    ViewMapCommand vmc          = null;
                    Vector chosenList            = new Vector();

                    // array of places for the map view, one per menu item
                    PlaceRecord[] places = new PlaceRecord[numItems];
                    String detailSourceName = TrafficDetailScreenCommand.class.getName();

                    for (int i = 0; i < numItems; i++) {

                        Hashtable place =  (Hashtable)items.elementAt(i);

                        // -- construct a description of this incidence based on the
                        //    inbound street and the location name

                        String incomingStreetName = (String)place.get(RecordCodec.streetKey);

                        // The label is the street, the translated "at" text, then the location
                        // name.
                        StringBuffer nameStringBuff = new StringBuffer();
                        nameStringBuff.append(incomingStreetName);
                        nameStringBuff.append(translatedAt);
                        nameStringBuff.append((String)place.get(RecordCodec.locationNameKey));

                        // add name to object
                        place.put("name",place.get(RecordCodec.locationNameKey));

                        // add list item
                        chosenList.addElement(MenuDataBuilder.createItem(null,
                                                                         nameStringBuff.toString(),
                                                                         null,
                                                                         detailSourceName,
                                                                         place));
                        // places[i] lines up with list item i.
                        places[i] = new PlaceRecord(place);
                        places[i].setKind(PlaceRecord.KIND_TRAFFIC);
                    }

                    scr1 = new TrafficMenuCommand(chosenList);

                    // Provide a way to view the places on the map
                    vmc = new ViewMapCommand();
                    // The whole array is passed, so the map shows every incident in the list.
                    vmc.setObject("locInfo", places);
                    scr1.addStatic(vmc);

                    // show the list of incidents
                    ScreenManager.getInstance().show(scr1);
                    return;

                } else if ( qStatus.equals(RecordCodec.noResultsKey)) {

                    // reset the current location tied to the traffic menu
                    clearLocationUi();

                    ScrollableList scrollableList = null;

                    String text = Resources.translate("TXT_NO_TRAFFIC_INCIDENTS_FOUND");
                    scrollableList = new ScrollableList(text, BaseCommand.backCommand);

                    ScreenManager.getInstance().show(scrollableList);

                } else {
                   // Unknown query status
                   onError(new Exception("unrecognized queryStatus '" + qStatus + "' in TrafficCommand"));
                }

            } else {

                // Determine the reason for the non-ok status and display an appropriate msg.
                if (iStatus == 10) {

                    // service not available msg
                    clearLocationUi();

                    ScrollableList errorScreen = null;
                    String errMsg = Resources.translate("TXT_TRAFFIC_SERVICE_UNAVAILABLE");
                    errorScreen = new ScrollableList(errMsg,BaseCommand.backCommand);

                    ScreenManager.getInstance().show(errorScreen);

                } else if (iStatus == 15) {

                    // user not authorized for service msg
                    clearLocationUi();

                    ScrollableList errorScreen = null;

                    // As with status 10, the current-location override is cleared here.
                    String errMsg = Resources.translate("TXT_NOT_AUTHORIZED_FOR_SERVICE");
                    errorScreen = new ScrollableList(errMsg,BaseCommand.backCommand);

                    ScreenManager.getInstance().show(errorScreen);

                } else {
                    // Any other activity status is reported as an error.
                    onError(new Exception("unexpected activity status [" + iStatus + "]"));
                }

            }

        } catch (Throwable e) {
            // Also catches cast errors from a result of unexpected shape, so every failure ends in
            // onError.
            onError(e);
        }
    }

    /**
     * Does nothing when no override is shown, so it is safe to call more than once.
     */
    private void clearLocationUi() {
        if (this.locationUiShown) {
            CurrentLocation.clearOverride();
            this.locationUiShown = false;
        }
    }
}
