package find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.SystemPageHolder;

import harness.Holder;
import harness.Phone;
import standin.server.DeskSwitches;
import unnamed.Place;

/**
 * The searches from Where To against the stand-in server (free account, device at 24 Rundle Mall), and the
 * reply branches the searches rest on: need more info, no results, overflow with More, refusal.
 */
public class FindPlacesTest {

    private static final String ADDRESS_PAGE = "com.garmin.obn.client.findui.address.numberstreet";
    private static final String CITY_PAGE = "com.garmin.obn.client.findui.address.cityzip";

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("location.position", "-34.9228,138.6010");
        Phone.startToMainMenu();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
        System.clearProperty("location.position");
    }

    /** A state alone gets "need more info", so the city page follows; then the list, then a detail. */
    @Test
    public void addressAsksForTheCityThenListsTheMatches() throws Exception {
        enterAddress("100", "Street", "Adelaide");
        Phone.waitForPage(null, "com.garmin.obn.client.findui.address.results");
        Find.choose(0);
        Place place = Find.detail();
        assertEquals("100 Hindley Street", place.getName());
        assertEquals("Adelaide", place.getAddressInfo().getCity());
    }

    @Test
    public void addressTheServerCannotPlaceShowsNoAddressFound() throws Exception {
        enterAddress("999", "Hindley", "Adelaide");
        assertEquals(Resources.translate("TXT_NO_ADDRESS_FOUND"), Find.message());
    }

    /** A city centre address. */
    @Test
    public void cityCentre() throws Exception {
        Find.whereTo();
        Find.choose(Find.CITY_CENTER);
        Phone.type("Adelaide");
        Find.choose(1);
        Place place = Find.detail();
        assertEquals("Adelaide", place.getName());
        assertEquals("SA", place.getAddressInfo().getState());
    }

    /** Street 1 (the server asks for the city), then street 2; the list rows name both streets. */
    @Test
    public void intersectionOfTwoStreets() throws Exception {
        Find.whereTo();
        Find.choose(Find.INTERSECTIONS);
        Phone.waitForPage(null, "inputStreet1");
        Phone.key(Phone.DOWN);
        Phone.type("Hindley");
        Find.choose(1);
        Phone.waitForPage(null, "inputCityZip");
        Phone.type("Adelaide");
        Find.choose(2);
        Phone.waitForPage(null, "inputStreet2");
        Phone.type("Street");
        Find.choose(1);
        Phone.waitForPage(null, "resultStreet2");
        assertEquals(java.util.Arrays.asList("Hindley Street & Morphett Street\nAdelaide, SA 5000",
            "Hindley Street & King William Street\nAdelaide, SA 5000"), Phone.rows());
        Find.choose(1);
        assertEquals("Hindley Street & King William Street", Find.detail().getName());
    }

    /** A map set without a region menu (5): street 1 is asked for at once, and the search goes on; so does the address page. */
    @Test
    public void intersectionAndAddressWithoutARegionMenu() throws Exception {
        String mapSet = SystemProperties.getValue("Map-Set");
        SystemProperties.setValue("Map-Set", "5");
        try {
            Find.whereTo();
            Find.choose(Find.INTERSECTIONS);
            Phone.waitForPage(null, "inputStreet1");
            Phone.type("Hindley");
            Find.choose(1);
            Phone.waitForPage(null, "inputStreet2");
            Find.whereTo();
            Find.choose(Find.ADDRESS);
            Phone.waitForPage(null, ADDRESS_PAGE);
        } finally {
            SystemProperties.setValue("Map-Set", mapSet);
        }
    }

    /** Spelled name; one match opens its detail. */
    @Test
    public void spelledName() throws Exception {
        spell("Wattle");
        Place place = Find.detail();
        assertEquals("Wattle Lane Bistro", place.getName());
        assertEquals("24 Hindley Street", place.getAddress());
    }

    /** The free-text local search. */
    @Test
    public void localSearch() throws Exception {
        Find.whereTo();
        Find.choose(Find.LOCAL_SEARCH);
        Phone.type("coffee");
        Find.choose(1);
        Vector rows = Find.rows();
        assertEquals(2, rows.size());
        assertTrue(names(rows).contains("Little Banksia Cafe") && names(rows).contains("Magpie Corner Coffee"));
    }

    /** A category near the current position, nearest first. */
    @Test
    public void categoryNearTheCurrentPosition() throws Exception {
        Vector rows = food(0);
        assertTrue("View Map offered", Find.offers(com.garmin.obn.client.mapui.ViewMapCommand.class));
        assertEquals(8, rows.size());
        assertByDistanceFrom(-34.9228, 138.6010, rows);
    }

    /** A category near a chosen place (the detail's Nearby), nearest to that place first. */
    @Test
    public void nearbyAChosenPlace() throws Exception {
        spell("Kestrel");
        Place chosen = Find.detail();
        Find.choose(3); // Nearby
        Phone.waitForPage(null, "menu.nearby");
        Find.choose(0);
        Find.choose(0);
        Vector rows = Find.rows();
        assertEquals(8, rows.size());
        assertByDistanceFrom(deg(chosen.getLat()), deg(chosen.getLon()), rows);
    }

    /** An overflowing answer ends in More; More asks for the next page and appends it. */
    @Test
    public void overflowEndsInMoreWhichAppendsTheNextPage() throws Exception {
        DeskSwitches.setPageCap(Phone.server, 3);
        try {
            Vector first = food(0);
            assertEquals(4, first.size());
            for (int i = 0; i < 3; i++) {
                Phone.key(Phone.DOWN);
            }
            Phone.key(Phone.FIRE); // More
            Phone.waitFor("the next page", 20000, new Phone.Condition() {
                public boolean holds() throws Exception {
                    return Find.rows().size() > 4;
                }
            });
            Vector rows = Find.rows();
            assertEquals(7, rows.size());
            assertEquals(names(first).subList(0, 3), names(rows).subList(0, 3));
            assertByDistanceFrom(-34.9228, 138.6010, new Vector(rows.subList(0, 6)));
        } finally {
            DeskSwitches.setPageCap(Phone.server, 0);
        }
    }

    @Test
    public void nameNobodyHasShowsNoLocationsFound() throws Exception {
        spell("Qqq");
        assertEquals(Resources.translate("TXT_NO_LOCATIONS_FOUND"), Find.message());
    }

    /**
     * A quick reply's page shown while a paint is under way: the paint took the progress pop-up,
     * and the paint nested in it (serviceRepaints) the reply's page. The page keeps its own soft
     * keys, and Back leaves it.
     */
    @Test
    public void aPageShownByAReplyDuringAPaintTakesBack() throws Exception {
        Find.whereTo();
        Find.choose(Find.SPELL_NAME);
        Phone.type("Qqq");
        Phone.key(Phone.DOWN);
        Phone.waitForSoftKeys(Phone.page());
        Object state = Find.field(null, PageManager.class, "stateLock");
        Object canvas = SystemPageHolder.getCurrentPage();
        Holder paint = new Holder(PageManager.getPaintLock());
        Holder nested = null;
        try {
            synchronized (state) {
                Phone.key(Phone.FIRE); // the progress pop-up shows and its paint waits for the paint lock
                Holder.awaitBlocked("event-thread", PageManager.getPaintLock());
                Holder.awaitBlocked("pushPage", state); // the reply is in and its page waits
                nested = new Holder(canvas);
                paint.release(); // the paint takes the pop-up; the paint nested in it waits for the canvas
                Holder.awaitBlocked("event-thread", canvas);
            }
            Phone.waitFor("the reply's page", 20000, new Phone.Condition() {
                public boolean holds() throws Exception {
                    return Find.field(null, PageManager.class, "currentPage") instanceof PagedListPanel;
                }
            });
        } finally {
            paint.release();
            if (nested != null) {
                nested.release();
            }
        }
        assertEquals(Resources.translate("TXT_NO_LOCATIONS_FOUND"), Find.message());
        final Object message = Phone.page();
        Phone.back();
        Phone.waitFor("Back to leave the message", 5000, new Phone.Condition() {
            public boolean holds() {
                return Phone.page() != message;
            }
        });
    }

    /** A refusal in the reply header reaches the user as the program's error text. */
    @Test
    public void serverRefusalIsShown() throws Exception {
        DeskSwitches.setTransactionStatus(Phone.server, 10);
        try {
            spell("Wattle");
            assertTrue(Find.message(), Find.message().startsWith(Resources.translate("TXT_ERROR_PROCESSING_REQUEST")));
        } finally {
            DeskSwitches.setTransactionStatus(Phone.server, 0);
        }
    }

    private static void enterAddress(String number, String street, String city) throws Exception {
        Find.whereTo();
        Find.choose(Find.ADDRESS);
        Phone.waitForPage(null, ADDRESS_PAGE);
        Phone.key(Phone.DOWN);
        Phone.type(number);
        Phone.key(Phone.DOWN);
        Phone.type(street);
        Find.choose(1);
        Phone.waitForPage(null, CITY_PAGE);
        Phone.type(city);
        Find.choose(2);
    }

    private static void spell(String name) throws Exception {
        Find.whereTo();
        Find.choose(Find.SPELL_NAME);
        Phone.type(name);
        Find.choose(1);
    }

    /**
     * Food, All: while navigating from Search Near (the navigating main menu's Options) and the given
     * place (0 current, 1 destination, 2 route); else from Where To > Food, Hotel, Etc. (current).
     */
    static Vector food(int near) throws Exception {
        if (com.garmin.obn.client.nav.Nav.getInstance().isNavigating()) {
            com.garmin.obn.client.menu.PageManager.getNavApp().startUp();
            Phone.waitForPage(com.garmin.obn.client.navapp.MainMenuPage.class, null);
            features.Screen.softKey(Resources.translate("TXT_NAV_SEARCH_NEAR"));
            Phone.waitForPage(null, "menu.search_near");
            Find.choose(near);
        } else {
            Find.whereTo();
            Find.choose(Find.FOOD_HOTEL_ETC);
        }
        Find.choose(0);
        Phone.waitForPage(null, "menu.food");
        Find.choose(0);
        return Find.rows();
    }

    static Vector names(Vector rows) {
        Vector out = new Vector();
        for (int i = 0; i < rows.size(); i++) {
            out.addElement(Find.name(rows.elementAt(i)));
        }
        return out;
    }

    static double deg(String semicircles) {
        return Long.parseLong(semicircles) * (180.0 / 2147483648.0);
    }

    static void assertByDistanceFrom(double lat, double lon, Vector rows) {
        double last = -1;
        for (int i = 0; i < rows.size(); i++) {
            Place p = (Place) rows.elementAt(i);
            double dy = deg(p.getLat()) - lat;
            double dx = (deg(p.getLon()) - lon) * Math.cos(Math.toRadians(lat));
            double d = Math.sqrt(dx * dx + dy * dy);
            assertTrue(names(rows) + " not nearest first from " + lat + "," + lon, d >= last * 0.98);
            last = d;
        }
    }
}
