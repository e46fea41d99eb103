package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.AccountCommand;
import unnamed.AccountCommands;
import unnamed.Loadable;
import unnamed.Place;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.TransactionException;

/**
 * Command to remove a location from the portal or the local favorites store. <br> <p> Parameters:
 * <br> 1. 'locInfo' - Required. The location to be removed. <br> </p>
 */
public class RemoveLocationCommand extends Page implements ResultCallback {

    private boolean removed = false;
    private Place location = null;
    // progress page of the running portal transaction
    private ProgressPage activity = null;
    // used to measure how long the portal transaction is taking
    private static TimingStats activityTimes = new TimingStats();

    /**
     * Default constructor. Needs no parameters.
     */
    public RemoveLocationCommand() {
        super(Resources.translate("TXT_REMOVE"), MenuItem.FLAG_EMPTY);
    }

    /**
     * Removes the location locally or starts the removal on the portal.
     */
    public final ContainerPanel createScreen() {
        // A favorite is deleted immediately. A portal location only starts a request, and
        // onSuccess finishes it. Any other source returns null without notifying. The source must
        // not be null.
        ContainerPanel panel = null;
        // Start from scratch
        removed = false;
        int locCount = -1;


        location = (Place) getObject("locInfo");
        String source = location.getLocationSource();
        if (source.equals(Place.FAVORITES)) {
            locCount =
                    FavoritesStore.delete((Place) getObject("locInfo"));
            // delete returns the number of favorites left. When it is zero, no list remains, so
            // navigation unwinds to the My Locations menu.
            if (locCount == 0) {
                // If this was the last one, pop back to the My Locations menu.
                PageManager.popToPage(MenuKeys.findMyLocationsMenu);
            }
            // Now that it's deleted, can close this page.
            removed = true;
            panel = new PagedListPanel(
                    Resources.translate("TXT_REMOVED"), 2, null, true);
        } else if (source.equals(Place.PORTAL)) {
            // Portal location: need to contact the portal.
            String locationId =
                    ((Place) getObject("locInfo")).getLid();
            // The activation info comes from the account here, not from a page property as in
            // PersistLocationCommand.
            String portalInfo = AccountCommands.getActivationInfo();
            Loadable service = AccountCommands.deleteLocationRequest(this, portalInfo,
                    locationId);
            activity = new ProgressPage(service, activityTimes.getAverage(),
                    activityTimes.getMax());
            panel = activity;
        }
        // Listeners are notified here only when a removal has happened; a portal removal notifies
        // them in onSuccess.
        if (removed) {
            location.notifyChanged();
        }
        return panel;
    }

    /**
     * {@inheritDoc}
     */
    public final void onError(Throwable t) {
        Platform.getActiveNavApp().handleError(t);
    }

    /**
     * {@inheritDoc}
     */
    public final void onSuccess(Object activityData) {
        // 'activity' is only set on the portal path. The sample feeds the progress estimate of
        // later removals.
        if (activity != null) {
            activityTimes.addSample(activity.finishTask());
        }
        try {
            Vector v = (Vector) activityData;
            // The status table is removed right away, so element 0 is then the optional count
            // table, or the password table for status 20.
            Hashtable status = (Hashtable) v.elementAt(0);
            v.removeElementAt(0);

            String statusString = (String) status.get(RecordCodec.activityStatusKey);
            if (statusString == null || statusString.length() <= 0) {
                onError(new Exception("activity status string not set in response from server"));
            } else {
                int statusCode = Integer.parseInt(statusString);
                if (statusCode == 0) {
                    FavoritesStore.removeFromHistory(location);
                    location.notifyChanged();
                    PageManager.popPage();
                    // The count table is optional. If it lacks the count, parseInt(null) throws a
                    // NumberFormatException that goes to onError after the page has already been
                    // popped.
                    if (v.size() > 0) {
                        Hashtable countHash = (Hashtable) v.elementAt(0);
                        int remaining =
                                Integer.parseInt((String) countHash.get(RecordCodec.locCountKey));
                        if (remaining == 0) {
                            // no locations left: go back to the My Locations menu
                            PageManager.popToPage(MenuKeys.findMyLocationsMenu);

                            // If the page on top after unwinding is not the My Locations menu, one
                            // more page is popped.
                            if (!PageManager.getCurrentPage().getTitle().equals(
                                    MenuKeys.findMyLocationsMenu)) {
                                PageManager.popPage();
                            }
                        }
                    }
                    removed = true;
                    PagedListPanel newPanel =
                            new PagedListPanel(Resources.translate("TXT_REMOVED"),
                            2, null, true);
                    PageManager.getNavApp().showScreen(newPanel);
                } else if (statusCode == 20) {
                    Hashtable h = (Hashtable) v.elementAt(0);
                    String password = (String) h.get(RecordCodec.authPassKey);
                    if (password == null) {
                        onError(new Exception("password not in response"));
                    } else {
                        AccountCommand login = new AccountCommand(password);
                        PageManager.getNavApp().showScreen(login.createScreen());
                    }
                } else if (statusCode == 10) {
                    // Status 10 is passed on as a TransactionException with code 20.
                    onError(new TransactionException(20));
                } else if (statusCode == 15) {
                    String message = Resources.translate("TXT_PORTAL_AUTHENTICATION_ERROR");
                    PageManager.getNavApp().showScreen(
                            new PagedListPanel(message, Page.BACK_COMMAND));
                } else {
                    // unexpected code...
                    onError(new Exception("unexpected activity status [" + statusCode + "]"));
                }
            }
        } catch (Throwable t) {
            onError(t);
        }
    }

    // ------------------------------------
    // Overrides parent
    // ----------------------------------

    /**
     * {@inheritDoc}
     */
    public final boolean isCloseable() {
        return removed;
    }
}
