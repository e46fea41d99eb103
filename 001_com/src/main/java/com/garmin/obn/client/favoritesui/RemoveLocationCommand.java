package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.locationui.FavoritesStore;
import com.garmin.obn.client.sys.SysModule;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.FlagSet;
import unnamed.Loadable;
import unnamed.PlaceRecord;
import unnamed.RecordCodec;
import unnamed.Resources;
import unnamed.ResultListener;
import unnamed.ServerErrorException;
import unnamed.ServerRequests;

public class RemoveLocationCommand extends BaseCommand implements ResultListener {
    private boolean removed = false;
    private PlaceRecord locationInfo = null;
    private ProgressBar activity = null;
    private static TimingStats serviceHelper = new TimingStats();

    /**
     * Default constructor
     */
    public RemoveLocationCommand() {
        super(Resources.translate("TXT_REMOVE"), FlagSet.FLAG_NONE);
    }

    // Construct the menuscreen
    public final ListScreen createScreen() {
        ListScreen retScreen = null;

        // Reset flag
        this.removed = false;

        // Favorites are removed locally; Portal locations are removed
        // through the Portal service.
        locationInfo = (PlaceRecord)getObject("locInfo");

        String kind = null;
        // locationInfo must be set and have a source. Favorites are removed locally and portal
        // locations through the server. Any other kind returns null without notifying.
        if((kind = locationInfo.getLocationSource()).equals(PlaceRecord.KIND_FAVORITES)) {
            // Delete the entry from favorites
            int numRemoved = FavoritesStore.deleteFavorite((PlaceRecord)getObject("locInfo"));
            // If none remain, pop to the my locations screen
            if(numRemoved == 0) {
                ScreenManager.popToTag(MenuKeys.findMyLocationsMenu);
            }
            // Display a info screen
            this.removed = true;
            retScreen = new ScrollableList(Resources.translate("TXT_REMOVED"), 2, null, true);
        } else if(kind.equals(PlaceRecord.KIND_PORTAL)) {
            // Get the LID
            String lid = ((PlaceRecord)getObject("locInfo")).getLid();
            // Contact the server
            Loadable rh = ServerRequests.requestAccountLookup(this, ActivationInfoStore.getActivationId(), lid);
            activity = new ProgressBar(rh, serviceHelper.getAverageTime(), serviceHelper.getMaxTime());
            retScreen = activity;
        }

        // Fires for a local favorites removal; a portal location notifies once the server
        // confirms the removal.
        if (this.removed) locationInfo.notifyRemoved();

        return retScreen;
    }

    public final boolean isSpecial() {
        return removed;
    }

    public final void onError(Throwable t) {
        SysModule.getNavApp().reportError(t);
    }

    public final void onResult2(Object payload) {
        if(activity != null) {
            serviceHelper.addSample(activity.finishAndGetValue());
        }

        try {
            // Payload is the received data vector
            // The first element of the vector is a Hashtable containing the activityStatus
            String stat;
            Vector retVec = (Vector)payload;

            // Get the return data
            Hashtable ht = (Hashtable)retVec.elementAt(0);

            // Remove activity status first
            retVec.removeElementAt(0);

            // Get the Activity Status
            if ( ( (stat = (String)ht.get(RecordCodec.activityStatusKey)) == null) || (stat.length()<=0) ){
                // error - the response did not contain the mandatory activity status
                onError(new Exception("activity status string not set in response from server"));
                return;
            }

            // The received activity status is set to a non-empty String
            // Parse it as int:
            //  0  - OK
            // 10  - Portal Server Error
            // 15  - Portal Authentication Error
            // 20  - Auth Error -- need to prompt for password
            int code = Integer.parseInt(stat);
            if(code == 0) { // OK (auth info checks out)
                // A successful portal removal also drops the record from the recents.
                FavoritesStore.removeRecent(locationInfo);
                locationInfo.notifyRemoved();

                // Navigate back; if no locations remain, pop to the
                // my locations menu
                ScreenManager.popBar();
                Hashtable family = null;
                if(retVec.size() > 0) {
                    family = (Hashtable)retVec.elementAt(0);
                    // The count must parse as an integer, or the catch below reports it. At zero,
                    // the code pops to the my-locations menu, plus one more bar if a different
                    // title is still on top.
                    if(Integer.parseInt((String)family.get(RecordCodec.locCountKey)) == 0) {
                        ScreenManager.popToTag(MenuKeys.findMyLocationsMenu);
                        if (!ScreenManager.getCurrentBar().getTitle().equals(MenuKeys.findMyLocationsMenu)) {
                            ScreenManager.popBar();
                        }
                    }
                }

                // Display a info screen
                this.removed = true;
                // Pushed on top of whatever bar the pops above left current.
                ScrollableList sl = new ScrollableList(Resources.translate("TXT_REMOVED"), 2, null, true);
                ScreenManager.getNavigator().push(sl);
            } else if(code == 20) {
                // The caller Activation ID could not be authenticated -- need to ask the user for his account
                Hashtable res = (Hashtable)retVec.elementAt(0);
                stat = (String)res.get(RecordCodec.authPassKey);
                if(stat != null) {
                    // Stash the password and then pop up the portal account form
                    PortalAccountCommand pac = new PortalAccountCommand(stat);
                    ScreenManager.getNavigator().push(pac.createScreen());
                } else {
                    onError(new Exception("password not in response"));
                }
            } else if(code == 15) {
                // Portal Authentication Error
                String errMsg = Resources.translate("TXT_PORTAL_AUTHENTICATION_ERROR");
                ScrollableList msgSl = new ScrollableList(errMsg, backCommand);
                ScreenManager.getNavigator().push(msgSl);
            } else if(code == 10) {
                // Portal Server Error
                onError(new ServerErrorException(20));
            } else {
                onError(new Exception("unexpected activity status [" + code + "]"));
            }
        } catch (Throwable t) {
            onError(t);
        }
    }
}
