package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.locationui.FavoritesStore;
import com.garmin.obn.client.locationui.LocationActionMenu;
import com.garmin.obn.client.locationui.LocationCommandNames;
import com.garmin.obn.client.sys.SysModule;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

import unnamed.FlagSet;
import unnamed.Loadable;
import unnamed.PlaceRecord;
import unnamed.RecordCodec;
import unnamed.Resources;
import unnamed.ResultListener;
import unnamed.ServerRequests;

/**
 * The special command class related to persisting of location records.
 */
public class PersistLocationCommand extends BaseCommand implements ResultListener {
    private static String favoritesMode = "favorites";
    private PlaceRecord locationInfo = null;
    private PlaceRecord callback = null;
    private boolean saved = false;
    private ProgressBar activity = null;
    /**
     * Shared by all instances, so each progress bar is estimated from the timings of every earlier
     * portal submission.
     */
    private static TimingStats serviceHelper = new TimingStats();

    public PersistLocationCommand() {
        super(Resources.translate("TXT_OK"), FlagSet.FLAG_NONE);
    }

    /**
     * A missing target or "favorites" saves locally and returns the confirmation screen. Any other
     * target returns a progress bar, and the result arrives later in onResult2.
     */
    public final ListScreen createScreen() {
        ListScreen ret = null;

        // Locations for favorites are saved locally; any other target is
        // sent to the Portal server.
        locationInfo = (PlaceRecord)getObject("locInfo");

        // Obtain the properties
        String target = getProperty("target");
        // On the local path a missing "saveAction" adds the location, like any value other than
        // "update".
        String addAction = getProperty("saveAction");

        if (target == null || target.equals(favoritesMode)) {
            ret = saveLocation(addAction);
        } else {
            ret = sendToPortal();
        }

        // Notify the record
        if (locationInfo != null && saved && (target == null || target.equals(favoritesMode))) {
            // Only a completed local save is notified here; onResult2 notifies portal records
            // once the server accepts them.
            locationInfo.notifyAdded();
        }

        return ret;
    }

    public final void setCallback(PlaceRecord newRecord) {
        this.callback = newRecord;
    }

    /**
     * True only after a save has completed, either locally or after a code 0 reply.
     */
    public final boolean isSpecial() {
        return saved;
    }

    /**
     * Records the elapsed time first. Element 0 of the payload is the status table; after it is
     * removed, element 0 is the first result. A failed cast, parse or index lookup falls through
     * to onError.
     */
    public final void onResult2(Object payload) {
        if (activity != null) {
            serviceHelper.addSample(activity.finishAndGetValue());
        }

        try {
            // Payload is the received data vector
            // The first element of the vector is a Hashtable containing the activityStatus
            String stat;
            Vector retVec = (Vector)payload;
            Hashtable ht = (Hashtable)retVec.elementAt(0);
            // A missing or empty status is reported as an error and nothing else is done.
            if ( ( (stat = (String)ht.get(RecordCodec.activityStatusKey)) == null) || (stat.length()<=0) ){
                onError(new Exception("activity status string not set in response from server"));
                return;
            }

            // Remove activity status first
            retVec.removeElementAt(0);

            //  0  - OK
            // 11  - Portal Locations Full
            // 15  - Portal Authentication Error
            // 20  - Auth Error -- need to prompt for password
            int code = Integer.parseInt(stat);
            // The old duplicate-name index is cleared before the reply is read. It is set again
            // only when the reply holds a number above zero, so a missing, zero or unparseable
            // value leaves it cleared.
            if(code == 0) { // OK (auth info checks out)
                // For a Portal location the duplicate name index
                // is set in the response objects
                if(locationInfo.getLocationSource() == PlaceRecord.KIND_PORTAL) {
                    locationInfo.clearDupNameIdx();
                    Hashtable responseFam = (Hashtable)retVec.elementAt(0);
                    if((stat = (String)responseFam.get(RecordCodec.dupNameIdxKey)) != null) {
                        try {
                            int nameIdx = Integer.parseInt(stat);
                            if(nameIdx > 0) {
                                locationInfo.setDupNameIdx(nameIdx);
                            }
                        } catch(NumberFormatException nfe) {
                        }
                    }
                    // Notify the record
                    locationInfo.notifyAdded();
                }

                // Clear the old entry from the recents
                if(callback != null) {
                    // A record passed to setCallback is taken out of the recents before the saved
                    // one is added.
                    FavoritesStore.removeRecent(callback);
                }

                // Add the entry to the recents
                try {
                    FavoritesStore.addRecent(locationInfo);
                }
                catch (Throwable t) {
                    // recents are not critical, so ignore errors
                }

                // Save done
                ScreenManager.popToTag(LocationCommandNames.locationDetailMenuKey);
                // Back to the location detail menu, then one more bar, before the confirmation is
                // pushed on top.
                ScreenManager.popBar();
                // Display a info screen
                saved = true;
                ListScreen ovScreen = new ScrollableList(buildSavedMessage(), 2, null, true);
                ScreenManager.getNavigator().push(ovScreen);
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
            } else if(code == 11) {
                // Portal Locations Full
                String errMsg = Resources.translate("TXT_PORTAL_LOCATIONS_FULL");
                ScrollableList msgSl = new ScrollableList(errMsg, backCommand);
                ScreenManager.getNavigator().push(msgSl);
            } else {
                onError(new Exception("unexpected activity status [" + code + "]"));
            }
        } catch (Throwable t) {
            onError(t);
        }
    }

    public final void onError(Throwable t) {
        SysModule.getNavApp().reportError(t);
    }

    private ListScreen saveLocation(String addAction) {
        // Reset first, so a full store leaves isSpecial false and skips all navigation below.
        saved = false;
        // Only "update" updates an existing favorite; any other value adds a new one.
        if("update".equals(addAction)) {
            try {
                FavoritesStore.updateFavorite(this.locationInfo);
            } catch (RecordStoreFullException ex) {
                return new ScrollableList(Resources.translate("TXT_FAVORITES_FULL"), backCommand);
            }
        } else {
            try {
                FavoritesStore.addFavorite(this.locationInfo);
            } catch (RecordStoreFullException ex) {
                return new ScrollableList(Resources.translate("TXT_FAVORITES_FULL"), backCommand);
            }
        }

        // Do we have an active mini-menu?  If so, replace
        if (ScreenManager.getCurrentBar() instanceof LocationActionMenu) {
            // An open action mini-menu is stashed rather than popped.
            ScreenManager.stashCurrentBar();
        } else {
            // Pop back to location detail menu
            ScreenManager.popToTag(LocationCommandNames.locationDetailMenuKey);
        }

        // Display the confirmation message
        saved = true;
        ListScreen ovScreen = new ScrollableList(buildSavedMessage(), 2, null, true);
        return ovScreen;
    }

    private ListScreen sendToPortal() {
        String portalUrl = getProperty("portalId");
        String labelName = getProperty("labelName");
        Loadable rh = ServerRequests.submitUserProfile(this, portalUrl, locationInfo, labelName);
        // The progress bar is seeded with the average and maximum times of earlier submissions.
        activity = new ProgressBar(rh, serviceHelper.getAverageTime(), serviceHelper.getMaxTime());
        return activity;
    }

    private String buildSavedMessage() {
        String msg = null;
        // With no portalId the message names favorites; otherwise the generic saved text is shown.
        String target = getProperty("portalId");
        if(target == null) {
            msg = Resources.translate("TXT_SAVED_TO_FAVORITES");
        } else {
            msg = Resources.translate("TXT_SAVED");
        }
        return msg;
    }
}
