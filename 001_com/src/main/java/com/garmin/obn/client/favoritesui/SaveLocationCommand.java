package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ConstrainedInputScreen;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.MessageBox;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.locationui.LocationCommandNames;
import com.garmin.obn.client.sys.SysModule;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Loadable;
import unnamed.MenuDataBuilder;
import unnamed.PlaceRecord;
import unnamed.RecordCodec;
import unnamed.Resources;
import unnamed.ResultListener;
import unnamed.ServerRequests;

/** Creates the screen for saving a location. The job of this class is to get the appropriate
    input from the user where to save the location info, then pass that information on to the
    appropriate handler class. */
public class SaveLocationCommand extends BaseCommand implements ResultListener {

  // names of targets where location data can be saved
  private static String favoritesTarget = "favorites", portalTarget = "portal";

  // names of special built-in entries
  private static String
    myLocationLabel = Resources.translate("TXT_MY_CURRENT_LOCATION"),
    selectedLocationLabel = Resources.translate("TXT_SELECTED_LOCATION");

  /**
   * Activation id read at the start of each createScreen; null means the portal is not activated,
   * which forces the favorites target.
   */
  private String portalId = null;

  // entry of name of location; only non-null on the command that runs after the name entry
  // screen has been shown
  private EditField nameEntry = null;

  /** Request timing statistics used for the progress bar. */
  private static TimingStats store = new TimingStats();

  // copy of the location info as it was before the entered name was applied
  private PlaceRecord locInfo = null;

  // set from the result of the persist command
  private boolean saved = false;

  /**
   * Progress bar of the outstanding account request; onResult stops it and adds its time to the
   * shared timing stats.
   */
  private ProgressBar pendingRequest = null;


  /** Returns the saved flag reported by the persist command. */
  public final boolean isSpecial() { return saved; }


  /**
   * May run in two passes. The first may return the name form, whose done command is a new
   * SaveLocationCommand given these properties. That command's pass applies the typed name, then
   * picks the target and the screen for it.
   */
  public final ListScreen createScreen() {
    ListScreen scr = null;
    // Reset so isSpecial reflects only the persist command built in this pass.
    saved = false;

    // okay to call every time, but if none, then not used
    portalId = ActivationInfoStore.getActivationId();

    // Stored under "portalId" so screens and commands built from these properties can read it.
    if (portalId != null) {
      // set property for use later and for others who will need it
      this.getProperties().put("portalId", portalId);
    }

    // This local shadows the field; the field only ever holds the copy made before a rename.
    PlaceRecord locInfo = (PlaceRecord)getObject("locInfo");

    // if this is the first time through here, then no name decision has been made, there's still
    // the possibility to get the name from the user here, otherwise we will be going in
    // the regular way (called createScreen the next time with "nameEntryScreenPresented" set)
    boolean nameEntryPresented;

    {
      String temp = getProperty("nameEntryScreenPresented");
      // Only the exact string "true" counts; absent or any other value means the name step has not
      // run yet.
      nameEntryPresented = (temp != null && temp.equals("true")) ? true : false;
    }

    // if the nameEntry has already been presented, move onto creating the next screen
    // for the command, which is the target choice
    if (nameEntryPresented == false) {
      // if there was a field presented, then extract the name as typed
      if (nameEntry != null) {
        // update the nameEntryScreenPresented property so it does not interfere
        // on subsequent createScreen() calls
        setProperty("nameEntryScreenPresented", "true");

        // extract the string and check legitimacy
        String userEntry = nameEntry.toString();

        // only if we have a zero length name do we let the default name be, otherwise we
        // set the name
        if (userEntry != null && userEntry.length() > 0) {
          // keep a copy of the location info before changing the name
          this.locInfo = new PlaceRecord(locInfo.toHashtable());

          // update the name
          locInfo.setName(nameEntry.toString());
        }
        else {
          // nothing here for now, the default name from the location info stays
        }
      }
      else {
        // get existing name
        String name = locInfo.getName();

        // see if there is an existing locationSource field
        String locType = locInfo.getLocationSource();

        // if the existing name is empty, or the location is one of the special ones, then
        // need to get a name for the location

        // see if it's an "update"
        boolean isUpdate;

        {
          String temp = getProperty("saveAction");
          // An "update" always asks for a name, even when the location already has one.
          isUpdate = (temp == null) ? false : temp.equals("update");
        }

        // get the address to see if it's blank

        String addr1 = locInfo.getAddress().getLine1();
        String addr2 = locInfo.getAddress().getLine2();

        // True only when both address lines are null or empty; the field then goes to resolve
        // instead of addItem.
        boolean addrBlankP = (addr1 == null || addr1.length() <= 0)
                              && (addr2 == null || addr2.length() <= 0);

        // The name form is skipped only if the name is non-empty, this is not an update, and the
        // name is not the built-in label of a current or user-selected location.
        if ((name != null && name.length() > 0) && isUpdate == false

          // not current location with name My Current Location
          && ((locType == null || locType.equals(PlaceRecord.KIND_CURRENT) == false
              || name.equals(myLocationLabel) == false))

          // not selected location with name Selected Location
          && ((locType == null || locType.equals(PlaceRecord.KIND_USER_SELECTED) == false
              || name.equals(selectedLocationLabel) == false))) {
          // don't do anything; no name entry screen is needed
        }
        else {
          // otherwise, create a screen allowing user to input the name

          // create a temp command in order to pass off the same properties of this command
          SaveLocationCommand temp = new SaveLocationCommand();
          // The new command gets these properties, so its pass sees the same "locInfo",
          // "saveAction" and "target".
          temp.setProperties(this.getProperties());

          // single entry form

          ConstrainedInputScreen form = new ConstrainedInputScreen();

          String blurb = "TXT_ENTER_NAME";
          String translatedBlurb = Resources.translate(blurb);

          ScreenManager.getScreenWidth();
          MenuDrawing.getScreenHeight();

          EditField ed = EditField.create(translatedBlurb, 50);

          ed.setJustification((byte)1);
          // The field goes on the new command, not this one, so only that command's pass takes the
          // typed-name branch.
          temp.nameEntry = ed;

          if (addrBlankP == true) {
            form.resolve(ed);
          }
          else {
            form.addItem(ed);
          }
          // when done move to the very next step (by setting the temp command as the doneCommand
          // it will work its way back to this same method, at which point we'll retrieve the
          // location info and check to see if we are updating (save as) vs. adding (save)
          form.setDoneCommand(temp);

          // set scr
          scr = form;
        }
      }
    }

    // was not primarily a screen generator for name change, so continue on
    if (scr == null) {

      // if a target has been selected go there, otherwise ask target question via menu

      String targetString = getProperty("target");

      // if no target came back from properties, see if it can be derived from the
      // activation state or the source of the location being updated
      if (targetString == null || targetString.length() <= 0) {
        // without a portalId the portal has not been activated, so saving to
        // "My Locations" is the only valid choice

        // remember the save-action; if it's an update, then can override the target
        String saveAction = getProperty("saveAction");

        // Without an activation id favorites is the only target, whatever the save action.
        if (portalId == null)  {
          targetString = favoritesTarget;
        }
        else if ("update".equals(saveAction) == true) {

          // For an update the target follows the location's source: portal entries go back to the
          // portal, favorites to favorites; any other source leaves the target null and the menu
          // is shown.
          PlaceRecord li = (PlaceRecord)this.getObject("locInfo");

          String srcType = li.getLocationSource();

          if (li == null || srcType == null) {
          }
          else if (srcType.equals(PlaceRecord.KIND_PORTAL) == true) {
            targetString = portalTarget;
          }
          else if (srcType.equals(PlaceRecord.KIND_FAVORITES) == true) {
            targetString = favoritesTarget;
          }
          else {
            // other srcType...do nothing and continue on
          }
        }
        else {
          // no update...go about your business
        }

        // put this targetString on properties
        if (targetString != null) {
          // Stored so later passes, and commands built from these properties, skip the target
          // menu.
          this.setProperty("target", targetString);
        }
      }

      // target is still null for default case of target menu
      if (targetString == null) {
        // No target could be derived, so the user picks from the save-to menu; the menu screen
        // gets these properties.
        Vector menu = MenuDataBuilder.buildMenu(LocationCommandNames.locationSaveToMenuKey);

        scr = new MenuScreen(menu, true, this.getProperties(), new MessageBox(Resources.translate(
          "TXT_SAVE_TO")));
      }
      else {
        // got target, now what screen to show depends on the target and saveAction
        String target = getProperty("target");

        if (target.equals(favoritesTarget) == true) {

          scr = this.createPersistCommand();

        }
        else if (target.equals(portalTarget) == true) {

          String saveAction = getProperty("saveAction");

          // Adding to the portal first fetches the user's labels; the bar is returned now and the
          // label menu is shown from onResult. Updates skip the label choice.
          if ("add".equals(saveAction) == true) {
            // ask the server first; the result comes back in onResult
            ProgressBar pb = null;

            {
              Loadable request = ServerRequests.requestUserAccount(
                this, portalId, false);

              // Average and maximum of earlier request times are passed to the bar.
              pb = new ProgressBar(request, store.getAverageTime(), store.getMaxTime());
            }

            // loading
            scr = pb;

            // Kept so onResult can stop the bar and record its time.
            pendingRequest = pb;

          }
          else {
            scr = this.createPersistCommand();
          }
        }
        else {
          // createScreen declares no checked exceptions; sneakyThrow lets the checked Exception
          // escape as it is.
          throw sneakyThrow(new Exception("unknown target in save [" + target + "]"));
        }
      }
    }

    return scr;
  }


  /**
   * Element 0 of the response is a status table; the rest are records. Status 0 lists labels, 20
   * carries a password for the completion screen, 15 means invalid credentials. Any failure,
   * including a cast or parse error, goes to onError.
   */
  public final void onResult(Object values) {

    // log statistics
    if (pendingRequest != null) {
      // Sample is recorded before parsing, so failed responses are timed too.
      int time = pendingRequest.finishAndGetValue();

      store.addSample(time);
    }

    try {
      Vector rs = (Vector)values;

      Hashtable status = (Hashtable)rs.elementAt(0);

      String activityStatusString = (String)status.get(RecordCodec.activityStatusKey);

      if (activityStatusString == null || activityStatusString.length() <= 0) {
        onError(new Exception("activity status string not set in response from server"));
        return;
      }

      // remove element 0 because we don't need it w/the ActivityStatus which has already been
      // established
      rs.removeElementAt(0);

      // After the removal rs holds only records; a non-numeric status is caught below.
      int actStatus = Integer.parseInt(activityStatusString);

      if (actStatus != 0) {
        if (actStatus == 20) {

          Vector records = rs;
          // For status 20 the first remaining record has to hold the password.
          Hashtable authP = (Hashtable)records.elementAt(0);

          String password = (String)authP.get(RecordCodec.authPassKey);

          if (password == null) {
            onError(new Exception("password not in response"));
            return;
          }

          // The password constructor builds the completion screen from the stored username.
          PortalAccountCommand cmd = new PortalAccountCommand(password);

          ListScreen scr = cmd.createScreen();

          ScreenManager.getNavigator().show(scr);
        }
        else if (actStatus == 15) {
          // username/password were invalid
          String outView = "TXT_PORTAL_AUTHENTICATION_ERROR";

          String translation = Resources.translate(outView);

          ScreenManager.getNavigator().show(new ScrollableList(translation, backCommand));
        }
        else {
          onError(new Exception("unexpected activity status [" + actStatus + "]"));
        }
      }
      else {
        // success

        Vector labels = rs;

        int size = labels.size();

        // if none, let the PersistLocation command work with it
        if (size == 0) {

          // No labels: persist directly without offering a label choice.
          ScreenManager.getNavigator().show(createPersistCommand());
        }
        else {

          // build the menu of labels for the user to choose from
          Vector menu = new Vector();

          Hashtable htab = new Hashtable();

          Hashtable savePortalParams = new Hashtable();

          // Taken from the properties, which already carry any typed name.
          PlaceRecord locInfo = (PlaceRecord)getObject("locInfo");

          htab.put("portalId", portalId);
          htab.put("labelName", "");
          htab.put("saveAction", "add");
          htab.put("target", portalTarget);
          htab.put("locInfo", locInfo);

          // "None" comes first and sends an empty label name.
          menu.addElement(MenuDataBuilder.createItem(null, Resources.translate("TXT_NONE"),
            null, LocationCommandNames.persistLocationCommandName, htab));

          // One item per label record, in response order; each gets its own table so the chosen
          // item sends its own label to the persist command.
          for (int i = 0; i < size; i++) {
            Hashtable record = (Hashtable)labels.elementAt(i);

            // each row corresponds to a hashtable with one label
            String labelName = (String)record.get(RecordCodec.labelNameKey);

            Hashtable htab2 = new Hashtable();

            htab2.put("portalId", this.portalId);
            htab2.put("labelName", labelName);
            htab2.put("saveAction", "add");
            htab2.put("target", portalTarget);
            htab2.put("locInfo", locInfo);

            menu.addElement(MenuDataBuilder.createItem(
              null, labelName, null, LocationCommandNames.persistLocationCommandName, htab2));
          }

          ListScreen scr = new MenuScreen(menu, true, false, null);

          ScreenManager.getNavigator().show(scr);
        }
      }
    }
    catch (Throwable t) {
      this.onError(t);
    }
  }


  public final void onError(Throwable t) {
    SysModule.getNavApp().reportError(t);
  }


  // helper method for instantiating a PersistLocationCommand and returning its screen.
  private ListScreen createPersistCommand() {
    SaveLocationCommand that = this;

    PersistLocationCommand plc = new PersistLocationCommand();

    // copy properties
    plc.setProperties(this.getProperties());

    // pass on the copy of the location info, if one was made
    plc.setCallback(that.locInfo);

    // Screen built right away so the persist command's isSpecial can be copied into saved.
    ListScreen scr = plc.createScreen();

    saved = plc.isSpecial();

    return scr;

  }


  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    // The cast to T is unchecked, so the throwable is rethrown unchanged; the return type lets
    // callers write "throw" so the compiler treats the path as ending.
    throw (T) t;
  }
}
