package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationCommandNames;
import com.garmin.obn.client.locationui.LocationCommands;
import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.rms.RecordStoreBase;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.syspage.MenuItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

import unnamed.AccountCommand;
import unnamed.AccountCommands;
import unnamed.Loadable;
import unnamed.Place;
import unnamed.RecordCodec;
import unnamed.ResultCallback;

/**
 * Saves the given location to the given target (portal or favorites). <br><br> Parameters: <br>
 * 1. 'target' = "favorites" to save to the Favorites, any other value saves to the portal. <br>
 * 2. 'locInfo' Required. The location to save. <br>
 * 3. 'saveAction' = "update" to update an existing favorite, otherwise the location is added. <br>
 * 4. 'portalId', the portal activation ID. Required if saving to the portal. <br>
 * 5. 'labelName', the name of the label under which to save the location on the portal.
 */
public class PersistLocationCommand extends Page implements ResultCallback {

    /**
     * Compared with the 'target' property. Any other non-null value sends the location to the
     * portal, and a null target saves locally.
     */
    private static String favoritesTarget = "favorites";

    // Place to be persisted to Favorites...
    private Place location = null;
    // Place saved already. 
    private Place savedLocation = null;
    private boolean saved = false;

    // progress page of the running portal transaction
    private ProgressPage activity = null;
    // used to measure how long the portal transaction is taking
    private static TimingStats activityTimes = new TimingStats();

    /**
     * Default constructor. No parameters
     */
    public PersistLocationCommand() {
        // The page is only closeable once 'saved' is true, so an open save cannot be dismissed
        // halfway.
        super(Resources.translate("TXT_OK"), MenuItem.FLAG_EMPTY);
    }

    /**
     * {@inheritDoc}
     */
    public final ContainerPanel createScreen() {
        ContainerPanel result = null;
        location = (Place) getObject("locInfo");
        String target = getProperty("target");
        String saveAction = getProperty("saveAction");
        // A missing target falls through to the local save, the same as "favorites".
        if (target != null && !target.equals(favoritesTarget)) {
            String portalId = getProperty("portalId");
            String labelName = getProperty("labelName");
            Loadable service = AccountCommands.updateLocationRequest(this, portalId, location,
                    labelName);
            activity = new ProgressPage(service, activityTimes.getAverage(),
                    activityTimes.getMax());
            result = activity;
        } else {
            // On this path a missing 'saveAction' adds the location, like any value other than
            // "update".
            result = saveByAction(saveAction);
        }

        // Only a completed local save is notified here; onSuccess notifies portal locations
        if (location != null && saved) {
            location.notifyAdded();
        }
        return result;
    }

    public final void setSavedLocation(Place prevSavedLocation) {
        savedLocation = prevSavedLocation;
    }

    public final boolean isCloseable() {
        return saved;
    }

    // ------------------------------------
    // ResultCallback Implementation
    // ----------------------------------

    /**
     * Handles the portal response. On success the saved location is added to the history,
     * a previously saved location is removed from it and the pages are popped back to the
     * location detail menu.
     */
    public final void onSuccess(Object activityData) {
        // 'activity' is only set on the portal path. The measured duration feeds the average and
        // maximum given to the next ProgressPage.
        if (activity != null) {
            activityTimes.addSample(activity.finishTask());
        }
        try {
            String status = null;
            Vector v = (Vector) activityData;
            // Element 0 is the status table. It is removed further down, so element 0 then holds
            // the first payload table.
            Hashtable h = (Hashtable) v.elementAt(0);
            status = (String) h.get(RecordCodec.activityStatusKey);
            // A missing or empty status goes to onError rather than to parseInt. A non-numeric
            // status throws inside the try and also ends in onError.
            if (status == null || status.length() <= 0) {
                onError(new Exception("activity status string not set in response from server"));
            } else {
                v.removeElementAt(0);
                int iStatus = Integer.parseInt(status);
                // Status 0 is success, 20 asks for a login with the returned password, 15 shows
                // the authentication error, and 11 shows the locations-full message.
                if (iStatus == 0) {
                    if (location.getLocationSource() == Place.PORTAL) {
                        // Reset first, so an index left over from an update does not survive when
                        // the reply has no index, has zero, or has a non-numeric value.
                        location.resetDupNameIdx(); // reset in case the user was updating
                        String adList = (String) ((Hashtable) v.elementAt(0)).get(RecordCodec.dupNameIdxKey);
                        if (adList != null) {
                            try {
                                int tmp = Integer.parseInt(adList);
                                // Only a positive index is applied. For example, "3" sets 3, while
                                // "0" or "x" keep the reset value.
                                if (tmp > 0) {
                                    location.setDupNameIdx(tmp);
                                }
                            } catch (NumberFormatException ne) {
                                //ignore
                            }
                        }
                        location.notifyAdded();
                    }
                    //In case the user updated a  Favorite we get rid of the old one.
                    if (savedLocation != null) {
                        // savedLocation is the copy taken before a rename in SaveLocationCommand.
                        // It is removed first so that the old and new entries do not both stay in
                        // history.
                        FavoritesStore.removeFromHistory(savedLocation);
                    }
                    // A history failure must not stop the navigation below, because the portal
                    // already holds the location.
                    try {
                        FavoritesStore.addToHistory(location);
                    } catch (Throwable t) {
                        //ignore
                    }

                    // Pops back to the detail menu and then one page further, and only then marks
                    // the page closeable and shows the confirmation.
                    PageManager.popToPage(LocationCommandNames.locationDetailMenu);
                    PageManager.popPage();
                    saved = true;
                    PageManager.getNavApp().showScreen(
                            new PagedListPanel(getSaveMessage(), 2, null, true));
                } else if (iStatus == 20) {
                    String password = (String) ((Hashtable) v.elementAt(0)).get(RecordCodec.authPassKey);
                    if (password == null) {
                        onError(new Exception("password not in response"));
                    } else {
                        AccountCommand login = new AccountCommand(password);
                        PageManager.getNavApp().showScreen(login.createScreen());
                    }
                } else if (iStatus == 15) {
                    String message = Resources.translate("TXT_PORTAL_AUTHENTICATION_ERROR");
                    PageManager.getNavApp().showScreen(
                            new PagedListPanel(message, Page.BACK_COMMAND));
                } else if (iStatus == 11) {
                    String message = Resources.translate("TXT_PORTAL_LOCATIONS_FULL");
                    PageManager.getNavApp().showScreen(
                            new PagedListPanel(message, Page.BACK_COMMAND));
                } else {
                    onError(new Exception("unexpected activity status [" + iStatus + "]"));
                }
            }
        } catch (Throwable t) {
            onError(t);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void onError(Throwable t) {
        Platform.getActiveNavApp().handleError(t);
    }

    /**
     * The local save. A full record store returns a message panel and leaves 'saved' false. Any
     * other failure is rethrown unchecked to the caller.
     */
    private ContainerPanel saveByAction(String saveAction) {
        try {
            ContainerPanel panel = null;
            // Can handle updates as well...
            saved = false;

            // Any value other than "update", including "add", goes to the add branch.
            if ("update".equals(saveAction)) {
                try {
                    // Update the location to local favorites....
                    Place newValues = location;
                    // Only favorites can be updated. The location source must not be null here.
                    if (!newValues.getLocationSource().equals(Place.FAVORITES)) {
                        throw new Exception("location to update not a favorite");
                    }
                    String id = newValues.getLid();
                    // The lid is the record ID as a decimal string, parsed below. A non-numeric
                    // lid throws a NumberFormatException.
                    if (id == null || id.length() == 0) {
                        throw new Exception("ID not set on location for update");
                    }
                    Place oldValues = null;

                    // Gets dupNameIdx set correctly if newValues has a name that's currently being used.
                    Vector locsList = FavoritesStore.findById(newValues.getName());
                    // The record being updated is not a duplicate of itself.
                    for (int i = locsList.size() - 1; i >= 0; i--) {
                        if (id.equals(((Place) locsList.elementAt(i)).getLid())) {
                            locsList.removeElementAt(i);
                        }
                    }
                    // The new duplicate index is one above the highest index among the entries
                    // returned for the new name. For example, indices 0 and 2 give 3, and an empty
                    // result resets it to zero.
                    if (locsList.size() > 0) {
                        //List of favorites entries that have the same name...
                        //Create a new index, use this.
                        int newDupNameIdx = 0; // value the duplicate name index could be...
                        int listSize = locsList.size();
                        Place tmpLoc = null;
                        for (int i = 0; i < listSize; i++) {
                            tmpLoc = (Place) locsList.elementAt(i);
                            if (newDupNameIdx < tmpLoc.getDupNameIdx()) {
                                newDupNameIdx = tmpLoc.getDupNameIdx();
                            }
                        }
                        newDupNameIdx += 1;
                        newValues.setDupNameIdx(newDupNameIdx);
                    } else {
                        newValues.resetDupNameIdx(); //if not default to zero.
                    }


                    // The record is serialized before the store is opened, so a write failure
                    // leaves the stored record unchanged.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    newValues.write(dos);
                    dos.flush();
                    byte[] newIRRecord = baos.toByteArray();

                    RecordStoreBase rss = null;
                    try {
                        int recordId = Integer.parseInt(id);
                        rss = RecordStoreBase.open(LocationCommands.favoritesTitle, true);
                        // The old record is read before it is overwritten, so the old entry can
                        // still be removed from history afterwards.
                        byte[] oldIRRecord = rss.get(recordId);

                        // Deserialize the old record so it's available for the new
                        ByteArrayInputStream bais = new ByteArrayInputStream(oldIRRecord);
                        DataInputStream dis = new DataInputStream(bais);
                        oldValues = new Place(dis, String.valueOf(recordId), Place.FAVORITES);

                        // The record keeps its ID, so the lid of the updated location stays valid.
                        rss.update(recordId, newIRRecord, 0, newIRRecord.length);
                    } finally {
                        // Closing runs even when the update fails. A close error is swallowed so
                        // that it cannot mask the original exception.
                        try {
                            if (rss != null) {
                                rss.close();
                            }
                        } catch (Exception ex) {
                        }
                    }
                    // Replace the old entry in the favorites history with the updated one
                    FavoritesStore.removeFromHistory(oldValues);
                    // oldValues is set here, because any failure before its assignment has already
                    // left this block by throwing.
                    FavoritesStore.addToHistory(newValues);

                } catch (RecordStoreFullException e) {
                    // The full-store message keeps the page open with a back command, since
                    // 'saved' is still false.
                    panel = new PagedListPanel(
                            Resources.translate("TXT_FAVORITES_FULL"),
                            Page.BACK_COMMAND);
                    return panel;
                }
            } else {
                try {
                    FavoritesStore.add(location);
                } catch (RecordStoreFullException e) {
                    panel = new PagedListPanel(
                            Resources.translate("TXT_FAVORITES_FULL"),
                            Page.BACK_COMMAND);
                    return panel;
                }
            }
            // If the current page is the location detail form, push the current page;
            // otherwise pop back to the location detail menu.
            ContainerPanel currentPage = PageManager.getCurrentPage();
            // When the detail form is on top it is kept on the stack. Otherwise navigation unwinds
            // to the detail menu.
            if (currentPage instanceof LocationDetailForm) {
                PageManager.pushCurrentPage();
            } else {
                PageManager.popToPage(LocationCommandNames.locationDetailMenu);
            }
            // 'saved' is set only after both the store write and the navigation have succeeded.
            saved = true;
            panel = new PagedListPanel(
                    getSaveMessage(), 2, null, true);
            return panel;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private String getSaveMessage() {
        String saveMesage = null;
        String portalId = getProperty("portalId");
        // SaveLocationCommand stores 'portalId' whenever the user is logged on, so a local save
        // made while logged on also shows TXT_SAVED.
        if (portalId != null) {
            saveMesage = Resources.translate("TXT_SAVED");
        } else {
            saveMesage = Resources.translate("TXT_SAVED_TO_FAVORITES");
        }
        return saveMesage;
    }

    // Throws the given exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
