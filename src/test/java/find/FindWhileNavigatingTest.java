package find;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationManager;

import harness.Phone;
import unnamed.Place;

/** Places near the destination and along the route, and set home / go home: both navigate, so paid. */
public class FindWhileNavigatingTest {

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("location.position", "-34.9228,138.6010");
        Phone.startPaidToMainMenu();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
        System.clearProperty("location.position");
    }

    /**
     * While navigating to a place, its category search runs around the destination and along the
     * route (west on Rundle Mall, south on King William Street, east on Flinders Street): only the places
     * beside it, in driving order, not Little Banksia Cafe a block off it.
     */
    @Test
    public void categoriesNearTheDestinationAndAlongTheRoute() throws Exception {
        Find.whereTo();
        Find.choose(Find.SPELL_NAME);
        Phone.type("Kestrel");
        Find.choose(1);
        Place destination = Find.detail();
        Find.choose(0); // Start Navigating
        navigatingTo(destination.getName());

        Vector rows = FindPlacesTest.food(1);
        assertEquals(header("TXT_MY_DESTINATION"), header());
        assertEquals(8, rows.size());
        FindPlacesTest.assertByDistanceFrom(FindPlacesTest.deg(destination.getLat()),
            FindPlacesTest.deg(destination.getLon()), rows);

        rows = FindPlacesTest.food(2);
        assertEquals(header("TXT_MY_CURRENT_ROUTE"), header());
        assertEquals(java.util.Arrays.asList("Magpie Corner Coffee", "Red Gum Pizza Kitchen"), FindPlacesTest.names(rows));
    }

    /** Without a home, Go Home sets one from an address; then Go Home navigates there. */
    @Test
    public void setHomeThenGoHome() throws Exception {
        Find.whereTo();
        Find.choose(Find.GO_HOME);
        Phone.waitForPage(null, "GoHomePageId");
        Find.choose(0); // Enter an Address
        Phone.waitForPage(null, "com.garmin.obn.client.findui.address.numberstreet");
        Phone.key(Phone.DOWN);
        Phone.type("12");
        Phone.key(Phone.DOWN);
        Phone.type("King");
        Find.choose(1);
        Phone.waitForPage(null, "com.garmin.obn.client.findui.address.cityzip");
        Phone.key(Phone.DOWN);
        Phone.type("5000");
        Find.choose(1);
        Place home = Find.detail();
        assertEquals("12 King William Street", home.getName());
        Find.choose(0); // Set Home Location
        assertEquals(Resources.translate("TXT_GO_HOME_LOCATION_SAVED"), Find.message());

        Find.whereTo();
        Find.choose(Find.GO_HOME);
        navigatingTo("Home");
        assertEquals(home.getLat(), LocationManager.getCurrentLocation().getLat());
        assertEquals(home.getLon(), LocationManager.getCurrentLocation().getLon());
    }

    private static void navigatingTo(final String name) throws Exception {
        Phone.waitFor("navigation to " + name, 30000, new Phone.Condition() {
            public boolean holds() {
                Place destination = LocationManager.getCurrentLocation();
                // the route is taken when the program has its turns
                return destination != null && name.equals(destination.getName())
                    && com.garmin.obn.client.nav.Nav.getInstance().isNavigating()
                    && com.garmin.obn.client.nav.Nav.getInstance().getSegmentCount() > 0;
            }
        });
    }

    /** The header of the result list: "Near" and the place the search ran around. */
    private static String header() throws Exception {
        return (String) Find.field(Phone.page().getOverlay(), com.garmin.obn.client.menu.LabelItem.class, "text");
    }

    private static String header(String placeKey) {
        return Resources.translate("TXT_NEAR") + " " + Resources.translate(placeKey);
    }
}
