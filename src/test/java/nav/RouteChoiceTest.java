package nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.mapui.StartNavigatingCommand;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.sys.SystemProperties;

import features.Screen;
import harness.Phone;
import unnamed.MapNavigationPage;

/**
 * Without a GPS fix and with route preference "ask" (stand-in paid from the test): location
 * access denied gives the code's reason instead of a route, searching the wait message; once a fix
 * comes, preference 3 asks the server to compare the routes (routeCompare) and navigates the one
 * the user picks. With Bandwidth Usage "Low" (5, bit 0 set) the main menu under the map is the
 * turns-only one.
 */
public class RouteChoiceTest {

    @After
    public void tearDown() {
        Phone.stop();
        System.clearProperty("location.state");
    }

    @Test
    public void noFixGivesTheReasonThenAskChoosesTheShorterRouteTurnsOnly() throws Exception {
        System.setProperty("location.state", "denied");
        System.setProperty("location.position", "-34.9212,138.6000");
        Phone.startPaidToMainMenu();
        Phone.waitForPvtState(100, 20000);
        // the GPS thread retries after 5 s and then shows "searching" (2): ask at once
        PageManager.getNavApp().onItemSelected(new StartNavigatingCommand());
        Phone.waitForPage(PagedListPanel.class, null);
        assertEquals("Cannot navigate to this location. GPS access is disabled.", Phone.text(Phone.page()));
        Phone.back();
        Phone.waitForPage(com.garmin.obn.client.navapp.MainMenuPage.class, null);

        // Where To? > Food, Hotel, ... > Food > All > first result
        int[] keys = {Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE};
        for (int i = 0; i < keys.length; i++) {
            Phone.key(keys[i]);
            Thread.sleep(700);
        }
        Phone.waitForPage(com.garmin.obn.client.locationui.LocationPage.class, null);
        Thread.sleep(1500);
        Phone.key(Phone.FIRE);
        Phone.waitForPage(LocationDetailForm.class, null);
        // still no fix, but searching (2): the wait message instead of a route
        Phone.waitForPvtState(2, 20000);
        PageManager.getNavApp().onItemSelected(new StartNavigatingCommand());
        Phone.waitForPage(PagedListPanel.class, null);
        assertEquals("Acquiring satellites...", Phone.text(Phone.page()));
        Phone.back();
        Phone.waitForPage(LocationDetailForm.class, null);

        System.setProperty("location.state", "available");
        Phone.waitForPvtState(0, 30000);
        SystemProperties.setValue("Route-Preference", "3");
        SystemProperties.setValue("Bandwidth-Usage", "5");
        Phone.key(Phone.FIRE);
        Phone.waitForPage(GridMenuPage.class, null);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForPage(MapNavigationPage.class, null);
        assertEquals("1", SystemProperties.getValue("Prompt-Route-Preference"));
        Phone.waitFor("the route", 20000, new Phone.Condition() {
            public boolean holds() {
                return Nav.getInstance().getRoute() != null;
            }
        });
        assertTrue(Nav.getInstance().isNavigating());

        Phone.back();
        Phone.waitForPage(com.garmin.obn.client.navapp.MainMenuPage.class, null);
        String menu = Screen.text();
        // turn list, where to, stop and settings; no map or traffic entry
        assertTrue(menu, menu.contains("StopNavigatingCommand") && !menu.contains("ViewNavMapCommand") && !menu.contains("TrafficCommand"));
    }
}
