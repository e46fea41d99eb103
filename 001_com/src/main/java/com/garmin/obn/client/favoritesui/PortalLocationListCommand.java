/*
 * Runs a paged server query for the locations saved on the portal, filtered by the "portalId" and
 * "labelName" properties, and plugs into the LocationQueryCommand flow by overriding its hooks.
 * The base class calls queryLocation for each page, then builds the result screen through
 * createTaskFor and createTaskForStatus. Server status codes go through handleStatus: status 20
 * opens the portal completion screen, and status 15 shows an authentication error. Every other
 * status goes to the base class.
 */
package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.locationui.LocationDetailScreen;
import com.garmin.obn.client.locationui.LocationQueryCommand;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Loadable;
import unnamed.PlaceRecord;
import unnamed.RecordCodec;
import unnamed.Resources;
import unnamed.ServerRequests;

/** Queries the server for the locations saved on the portal under a label. */
public final class PortalLocationListCommand
extends LocationQueryCommand {

  /** The presupposition here is that if used, all relevant parameters are
      copied into this command's properties object.   */
  public PortalLocationListCommand() {
  }

  public PortalLocationListCommand(String forwardText, String portalId, String label) {
    super(forwardText);

    // These two properties are read back by queryLocation and by createTaskFor, so a command made
    // with the no-argument constructor needs both copied in before it runs.
    setProperty("portalId", portalId);
    setProperty("labelName", label);
  }


  protected final Loadable queryLocation(
    String street, String city, String state) {

    Loadable returnValue = null;

    // The street and city filters come from the base class, and the page index selects which slice
    // of the results the server returns.
    returnValue = ServerRequests.requestUserData(this, this.getProperty("portalId"),
      this.getProperty("labelName"), street, city, this.getPageIndex());

    return returnValue;
  }


  protected final String getLocationSource() {
    return PlaceRecord.KIND_PORTAL;
  }


  protected final LocationDetailScreen createTaskFor(Vector records,
    LocationQueryCommand nextCmd) {
    LocationDetailScreen scr = null;

    // Only on the first page is the given next command replaced, so the "more" command keeps the
    // same portal id and label; on later pages the command passed in is used as given.
    if (this.getPageIndex() == 0) {
      // replace the nextCommand with a new one
      nextCmd = new PortalLocationListCommand(
        Resources.translate("TXT_MORE"), this.getProperty("portalId"),
        this.getProperty("labelName"));
    }

    scr = super.createTaskFor(records, nextCmd);

    return scr;
  }


  protected final LocationDetailScreen createTaskForStatus(
    String statusString, Vector records) {
    LocationDetailScreen scr = null;

    scr = super.createTaskForStatus(statusString, records);

    // Portal result screens always use short labels.
    scr.enableShortLabels(true);

    return scr;
  }


  protected final void handleStatus(int status, Vector records) {
    if (status == 20) {
      Vector results = records;
      // For status 20, the first record holds the temporary password.
      Hashtable authP = (Hashtable)results.elementAt(0);

      String password = (String)authP.get(RecordCodec.authPassKey);

      if (password == null) {
        onError(new Exception("password not in response"));
        return;
      }

      // The one-argument constructor puts PortalAccountCommand in completion mode, which reads the
      // username from the stored activation info.
      PortalAccountCommand cmd = new PortalAccountCommand(password);

      ListScreen scr = cmd.createScreen();

      ScreenManager.getNavigator().show(scr);
    }
    else if (status == 15) {
      // username/password were invalid
      String outView = "TXT_PORTAL_AUTHENTICATION_ERROR";

      String translation = Resources.translate(outView);

      ScreenManager.getNavigator().show(new ScrollableList(translation, BaseCommand.backCommand));
    }
    else {
      super.handleStatus(status, records);
    }
  }


  protected final void showNoLocationsFound() {

    String outView = "TXT_NO_PORTAL_LOCATIONS_FOUND";

    String translation = Resources.translate(outView);

    ScreenManager.getNavigator().show(new ScrollableList(translation, BaseCommand.backCommand));
  }
}
