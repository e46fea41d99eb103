package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationCommandNames;
import com.garmin.obn.client.sys.Platform;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.AccountCommand;
import unnamed.AccountCommands;
import unnamed.Loadable;
import unnamed.MenuItemLoader;
import unnamed.Place;
import unnamed.RecordCodec;
import unnamed.ResultCallback;

/**
 * Command to save a location to the local favorites or to the portal, prompting for a name
 * first when needed. <br> <p> Parameters: <br> 1. 'locInfo' = the location to save. <br>
 * 2. 'target' = "favorites" or "portal"; a menu is shown when it can't be determined. <br>
 * 3. 'saveAction' = "add" or "update". <br> </p>
 */
public class SaveLocationCommand extends Page implements ResultCallback {

    /**
     * These are compared with the 'target' property and written into it, so their values must
     * match what PersistLocationCommand and the save-to menu items use.
     */
    private static String favoritesTarget = "favorites";
    private static String portalTarget = "portal";
    // Default names of the current and the selected location
    private static String myCurrentLocationName = Resources.translate("TXT_MY_CURRENT_LOCATION");
    private static String selectedLocationName = Resources.translate("TXT_SELECTED_LOCATION");
    // portal activation info of the user, null if not logged on
    private String portalId = null;
    // The field in which the user can enter the name of the location being added
    private EditField nameEntry = null;
    // Original location, before the user gave it a new name
    private Place location = null;
    private boolean saved = false;
    // progress page of the running portal transaction
    private ProgressPage activity = null;
    // used to measure how long the portal transaction is taking
    private static TimingStats activityTimes = new TimingStats();

    /**
     * {@inheritDoc}
     */
    public final boolean isCloseable() {
        return saved;
    }

    /**
     * {@inheritDoc}
     */
    public final ContainerPanel createScreen() {
        try {
            saved = false;
            // if the user is logged on to the portal this will contain their
            // activation info
            portalId = AccountCommands.getActivationInfo();

            if (portalId != null) {
                // Stored in the properties so that the persist command and its save message see
                // the login.
                getProperties().put("portalId", portalId);
            }

            ContainerPanel panel = null;

            Place locInfo = (Place) getObject("locInfo");


            // Check whether the name entry screen has already been shown
            boolean nameCheckPerformed = false;
            String temp = getProperty("nameEntryScreenPresented");
            if (temp != null) {
                nameCheckPerformed = temp.equals("true");
            }

            if (!nameCheckPerformed) {
                if (nameEntry != null) {
                    // Set before reading the entry, so later calls on this page skip the name
                    // handling.
                    setProperty("nameEntryScreenPresented", "true");

                    String entryText = nameEntry.toString();
                    // An empty entry keeps the current name and leaves 'location' null, so no old
                    // history entry is removed.
                    if (entryText != null && entryText.length() > 0) {
                        // Keep a copy of the location before giving it the entered name
                        location = new Place(locInfo.toHashtable());
                        locInfo.setName(nameEntry.toString());
                    }
                } else {
                    boolean needNamePrompt = false;
                    String name = locInfo.getName();
                    String src = locInfo.getLocationSource();

                    String action = getProperty("saveAction");
                    // A missing 'saveAction' counts as an add.
                    boolean isUpdate = (action == null ? false : action.equals("update"));

                    // check if we should prompt for a name
                    String street1 = locInfo.getAddressInfo().getStreetLine();
                    String street2 = locInfo.getAddressInfo().formatCityLine();
                    // With no street lines at all, the name field is placed at the head of the
                    // prompt.
                    boolean noAddressInfo =
                            (street1 == null || street1.length() <= 0) && (street2 == null || street2.length() <= 0);

                    // Prompt if there is no name, on update, or if the location still has its default name.
                    if (name == null || name.length() <= 0 || isUpdate) {
                        needNamePrompt = true;
                    } else if (src != null) {
                        if (src.equals(Place.CURRENT) && name.equals(myCurrentLocationName)) {
                            needNamePrompt = true;
                        } else if (src.equals(Place.USER_SELECTED) && name.equals(selectedLocationName)) {
                            needNamePrompt = true;
                        }
                    }
                    if (needNamePrompt) {
                        // Prompt for a name; the returned command continues the save.
                        SaveLocationCommand cmd = new SaveLocationCommand();
                        // The copy gets this page's properties, so it continues with the same
                        // location, action and target.
                        cmd.setProperties(this.getProperties());

                        ConstraintMenu constraintsMenu = new ConstraintMenu();
                        EditField nameEntry =
                                EditField.create(Resources.translate("TXT_ENTER_NAME"),
                                50);
                        nameEntry.setInputMode((byte) 1);
                        cmd.nameEntry = nameEntry;
                        if (noAddressInfo) {
                            constraintsMenu.addHeadComponent(nameEntry);
                        } else {
                            constraintsMenu.addComponent(nameEntry);
                        }

                        constraintsMenu.setReturnItem(cmd);
                        panel = constraintsMenu;

                    }
                }
            }

            // If we've got the NameEntry screen on deck, don't continue into handling the
            // target stuff, we'll come back here when the user comes back.
            if (panel == null) {
                String target = null;
                // With no target given, the rules are: no login saves to favorites, and an update
                // while logged on follows the location's source. Otherwise the target stays null
                // and the user chooses.
                if ((target = getProperty("target")) == null || target.length() <= 0) {
                    // If no portal id, then for now, just save it to favorites.  
                    String updateStr = getProperty("saveAction");
                    if (portalId == null) {
                        target = favoritesTarget;
                    } else if ("update".equals(updateStr)) {
                        Place loc = (Place) getObject("locInfo");
                        if (loc != null) {
                            String src = loc.getLocationSource();
                            if (src != null) {
                                if (src.equals(Place.PORTAL)) {
                                    target = portalTarget;
                                } else if (src.equals(Place.FAVORITES)) {
                                    target = favoritesTarget;
                                }
                            }
                        }
                    }
                    if (target != null) {
                        // Stored so that the persist command and later passes see the chosen
                        // target.
                        setProperty("target", target);
                    }

                }
                if (target == null) {
                    // Let the user choose the target.
                    Vector items =
                            MenuItemLoader.buildMenuItems(
                            LocationCommandNames.locationSaveToMenu);

                    //create a menu from the items in the vector with a label set to the title string
                    panel = new GridMenuPage(items, true, this.getProperties(), new LabelItem(
                            "TXT_SAVE_TO", false));
                } else {
                    if (target.equals(favoritesTarget)) {
                        panel = openPersistCommand();
                    } else if (target.equals(portalTarget)) {
                        String action = getProperty("saveAction");
                        // Adding to the portal first fetches the labels. onSuccess then offers
                        // them before the save is sent. Any other action goes straight to the
                        // persist command.
                        if ("add".equals(action)) {
                            Loadable loadable = AccountCommands.locationLabelsRequest(this,
                                    portalId, false);
                            activity = new ProgressPage(loadable, activityTimes.getAverage(),
                                    activityTimes.getMax());
                            panel = activity;
                        } else {
                            panel = openPersistCommand();
                        }
                    } else {
                        // We were called with an unexpected target argument.
                        throw new Exception("unknown target in save [" + target + "]");
                    }
                }
            }
            return panel;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // ------------------------------------
    // ResultCallback Implementation
    // ----------------------------------
    /**
     * {@inheritDoc}
     */
    public final void onSuccess(Object activityData) {
        // Handles the label reply. After the status table is removed, each remaining element is
        // one label table.
        if (activity != null) {
            activityTimes.addSample(activity.finishTask());
        }
        try {
            Vector v = (Vector) activityData;
            Hashtable status = (Hashtable) v.elementAt(0);

            String statusString = (String) status.get(RecordCodec.activityStatusKey);
            if (statusString == null || statusString.length() <= 0) {
                onError(new Exception("activity status string not set in response from server"));
            } else {
                v.removeElementAt(0);
                int statusCode = Integer.parseInt(statusString);
                if (statusCode == 0) {
                    int numLabels = v.size();
                    // With no labels, the location is saved with the current properties and no
                    // label chooser is shown.
                    if (numLabels == 0) {

                        ContainerPanel newPage = openPersistCommand();
                        //Just put this series on the stack; the portal save's progress page is a popup
                        if (newPage instanceof ProgressPage) PageManager.showPopup(newPage); else
                        PageManager.getNavApp().showScreen(newPage);
                    } else {
                        //Build the page and put it on the stack
                        Vector labelItems = new Vector();
                        Hashtable firstEntry = null;
                        String labelName = null;

                        // displays where the info will be saved if the user doesn't pick one of the labels
                        String defaultText = Resources.translate("TXT_NONE");
                        String defaultInfo = null;
                        String defaultCommand = LocationCommandNames.persistLocationCommand;

                        // the first item of the menu saves the location without a label
                        Hashtable itemParams = new Hashtable();
                        Place loc = (Place) this.getObject("locInfo");

                        itemParams.put("portalId", portalId);
                        itemParams.put("labelName", "");
                        itemParams.put("saveAction", "add");
                        itemParams.put("target", portalTarget);
                        itemParams.put("locInfo", loc);

                        labelItems.addElement(MenuItemLoader.createItemTable(null, defaultText,
                                defaultInfo, defaultCommand, itemParams));

                        // one item for each label returned by the portal
                        for (int counter = 0; counter < numLabels; counter++) {
                            // pull the next label from the vector (which is a Hashtable)
                            firstEntry = (Hashtable) v.elementAt(counter);

                            labelName = (String) firstEntry.get(RecordCodec.labelNameKey);

                            // create the table we are going to push into the menu
                            itemParams = new Hashtable();
                            itemParams.put("portalId", portalId);
                            itemParams.put("labelName", labelName);
                            itemParams.put("saveAction", "add");
                            itemParams.put("target", portalTarget);
                            itemParams.put("locInfo", loc);

                            labelItems.addElement(MenuItemLoader.createItemTable(null, labelName,
                                    defaultInfo, defaultCommand, itemParams));
                        }
                        GridMenuPage firstMenu = new GridMenuPage(labelItems, true, false,
                                null);
                        PageManager.getNavApp().showScreen(firstMenu);

                    }
                } else if (statusCode == 20) {
                    // Element 0 is the password table, because the status table was already
                    // removed.
                    String password =
                            (String) ((Hashtable) v.elementAt(0)).get(RecordCodec.authPassKey);
                    if (password == null) {
                        onError(new Exception("password not in response"));
                    } else {
                        AccountCommand login = new AccountCommand(password);
                        PageManager.getNavApp().showScreen(login.createScreen());
                    }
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

    /**
     * {@inheritDoc}
     */
    public final void onError(Throwable t) {
        Platform.getActiveNavApp().handleError(t);
    }

    /**
     * Runs the persist command at once. A favorites save is finished inside createScreen, so
     * 'saved' reflects its result. A portal save leaves 'saved' false until its reply.
     */
    private ContainerPanel openPersistCommand() {
        ContainerPanel result = null;
        PersistLocationCommand psave = new PersistLocationCommand();
        psave.setProperties(this.getProperties());
        // the original location, replaced once the new one is saved
        psave.setSavedLocation(this.location);
        result = psave.createScreen();
        // closeable once the persist command has saved the location
        this.saved = psave.isCloseable();
        return result;
    }

    // Throws the given exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
