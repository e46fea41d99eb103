/*
 * Runs a location query for one portal. The constructor stores the portal id and name as
 * properties, and queryLocations sends them with the coordinates and getIndex() through
 * AccountCommands.locationRequest, tagging results with the portal place source. Status 20 builds
 * an AccountCommand screen from the returned password, status 15 shows an authentication error
 * page, and any other unexpected status goes to the superclass.
 */
package unnamed;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationPage;
import com.garmin.obn.client.locationui.LocationQueryCommand;

import java.util.Hashtable;
import java.util.Vector;

public final class PortalLocationScreen extends LocationQueryCommand {
    public PortalLocationScreen() {
    }

    /**
     * queryLocations reads these properties back when building the request.
     */
    public PortalLocationScreen(String queryString, String portalId, String portalName) {
        super(queryString);
        setProperty("portalId", portalId);
        setProperty("labelName", portalName);
    }

    protected final Loadable queryLocations(String latitude, String longitude, String searchRadius) {
        // The stored label name travels with the portal id, so both constructor properties must be
        // set before a query runs.
        return AccountCommands.locationRequest(this, getProperty("portalId"),
                getProperty("labelName"), latitude, longitude, getIndex());
    }

    protected final String getLocationSource() {
        return Place.PORTAL;
    }

    protected final LocationPage createResultPage(String text, Vector results, boolean mapResult) {
        LocationPage screen = super.createResultPage(text, results, mapResult);
        if (screen != null) {
            // The new result page receives a focus change immediately.
            screen.onFocusChanged(true);
        }
        return screen;
    }

    protected final void handleUnexpectedStatus(int statusCode, Vector response) {
        // Status 20 expects a Hashtable at index 0 carrying the password, which opens the account
        // screen. Without a password, an error is reported instead.
        if (statusCode == 20) {
            Hashtable tab = (Hashtable) response.elementAt(0);
            String password = (String) tab.get(RecordCodec.authPassKey);
            if (password != null) {
                ContainerPanel screen = new AccountCommand(password).createScreen();
                PageManager.getNavApp().showScreen(screen);
                return;
            }
            // Only a status 20 response with no password reaches this; an empty response Vector or
            // a non-Hashtable first element throws from elementAt or the cast instead.
            onError(new Exception("password not in response"));
        } else if (statusCode == 15) {
            // Status 15 is not passed to the superclass; it shows a translated message page whose
            // only command is back.
            PageManager.getNavApp().showScreen(new PagedListPanel(Resources.translate("TXT_PORTAL_AUTHENTICATION_ERROR"), Page.BACK_COMMAND));
        } else {
            super.handleUnexpectedStatus(statusCode, response);
        }
    }

    protected final void showNoResults() {
        PageManager.getNavApp().showScreen(new PagedListPanel(Resources.translate("TXT_NO_PORTAL_LOCATIONS_FOUND"), Page.BACK_COMMAND));
    }
}
