/*
 * Drives the running program through its traffic, fuel-price and hotel screens as a paid user at a
 * fixed position, checking the rows, texts and pixels each screen shows. Each test starts at the
 * main menu and reaches a screen in one of two ways: it runs a command as a menu entry would, or
 * it hands a command a built reply through onSuccess. It then waits with Screen.next for a new
 * page of the expected class. The phone and its server are shared by all the tests in this class,
 * so a test that changes server paging puts it back in a finally block.
 */
package features;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.hotelui.Hotel;
import com.garmin.obn.client.hotelui.HotelCommand;
import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.locationui.LocationListForm;
import com.garmin.obn.client.locationui.LocationPage;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.DefaultMenuScreenCommand;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.PagedListModel;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.Renderable;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.ui.fuelprices.FuelPricesQueryCommand;
import com.garmin.obn.client.ui.fuelprices.FuelSelectionCommand;
import com.garmin.obn.client.ui.traffic.TrafficCommand;

import harness.Phone;
import standin.server.DeskSwitches;
import unnamed.Place;

/** Hotels, traffic and fuel prices for a paid user near the stand-in's data (Adelaide). */
public class LocalInfoTest {

    @BeforeClass
    public static void startPaid() throws Exception {
        // The position is set before the phone starts, so it is in place when the program comes
        // up; the expected rows and the 200 m distance below assume this point.
        System.setProperty("location.position", "-34.9212,138.6000");
        // Starts as a paid user, so traffic and fuel prices open directly instead of stopping at
        // the subscription page that RestrictedTest checks.
        Phone.startPaidToMainMenu();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    @Before
    public void home() throws Exception {
        // Pops pages back to the main menu before each test, so a page left open by an earlier
        // test cannot shift this test's key presses.
        Screen.home();
    }

    @Test
    public void trafficListsIncidentsByDistanceThenImpactAndOpensOneWithItsMap() throws Exception {
        Screen.open(new TrafficCommand());
        Phone.waitForPage(GridMenuPage.class, "menu.traffic");
        // The list first comes sorted by distance; these rows are the reference that the impact
        // order is checked against.
        List<String> rows = Phone.rows();
        assertEquals(Arrays.asList("Adelaide, SA at King William Street near Currie Street",
                "Adelaide, SA at North Terrace near Frome Street", "Adelaide, SA at Pulteney Street at Flinders Street",
                "Adelaide, SA at Grote Street"), rows);
        ContainerPanel byDistance = Phone.page();
        // Fires the Options entry through the page's listeners, without opening and stepping
        // through the pop-up.
        Screen.softKey("Sort by Impact");
        // Passing the old page makes the wait hold out for a new GridMenuPage; otherwise the list
        // already on top, of the same class, would match at once.
        Screen.next(byDistance, GridMenuPage.class);
        // high (North Terrace), medium (King William Street, Pulteney Street), low (Grote Street)
        assertEquals(Arrays.asList(rows.get(1), rows.get(0), rows.get(2), rows.get(3)), Phone.rows());
        ContainerPanel list = Phone.page();
        // After the impact sort the top row is the high-impact incident, so its detail must hold
        // the crash text.
        Phone.key(Phone.FIRE);
        ContainerPanel detail = Screen.next(list, PagedListPanel.class);
        assertTrue(Screen.text(), Screen.text().contains("Crash blocking two lanes, expect long delays"));
        Phone.waitForPage(PagedListPanel.class, null); // the detail's soft keys reach the canvas
        // The label is looked up through the translation resources, so a change in the resource
        // text does not break the choice.
        Phone.choose(com.garmin.obn.client.i18n.Resources.translate("TXT_CMD_VIEW_MAP"));
        Screen.next(detail, unnamed.MapNavigationPage.class);
    }

    /** The incident detail's total height is the sum of its rows' heights, so it scrolls to its last row. */
    @Test
    public void trafficDetailHeightIsTheSumOfItsRows() throws Exception {
        Screen.open(new TrafficCommand());
        Phone.waitForPage(GridMenuPage.class, "menu.traffic");
        ContainerPanel list = Phone.page();
        Phone.key(Phone.FIRE);
        ContainerPanel detail = Screen.next(list, PagedListPanel.class);
        // The heights are summed over the panel's own items Vector, which is read by reflection;
        // the model's count must equal that sum, so it counts height units, not rows. For example,
        // rows 20, 40 and 20 high need a count of 80.
        int sum = 0;
        for (Object row : (Vector<?>) Phone.field(detail, PagedListPanel.class, "items")) {
            sum += ((Renderable) row).getHeight();
        }
        assertEquals(sum, ((PagedListModel) Phone.field(detail, PagedListPanel.class, "model")).getCount());
    }

    @Test
    public void trafficShowsTheServersEmptyAndUnavailableReplies() throws Exception {
        // A place at zero latitude and longitude lies far from the server's data, so the query
        // finds no incidents and the empty-list text is shown.
        Hashtable far = new Hashtable();
        far.put("dlat", "0");
        far.put("dlon", "0");
        far.put("name", "Null Island");
        Screen.open(new TrafficCommand(new Place(far)));
        // An empty or refused reply is shown on a PagedListPanel, not on the GridMenuPage that
        // lists incidents.
        Screen.next(null, PagedListPanel.class);
        assertTrue(Screen.text(), Screen.text().contains("No traffic incidents found."));

        Screen.home();
        // No request goes out: the command gets a reply that holds only a header with these two
        // statuses, and it must turn them into the region message.
        reply(new TrafficCommand(), "10", "serviceNotAvailable");
        assertTrue(Screen.text(), Screen.text().contains("Traffic information is not available in this region."));
    }

    @Test
    public void fuelPricesListStationsWithPriceAndOpenADetail() throws Exception {
        Screen.open(new FuelSelectionCommand());
        ContainerPanel kinds = Screen.next(null, GridMenuPage.class);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // premium
        // The fuel list is a LocationPage whose rows read as the price, then the station name.
        ContainerPanel list = Screen.next(kinds, LocationPage.class);
        assertEquals(Arrays.asList("$2.019 Bluegum", "$2.049 Coolabah", "$2.069 Kestrel"), Phone.rows());
        assertTrue(Screen.text(), Screen.text().contains("Near ")); // the list's label: "Near" and where
        Phone.key(Phone.FIRE);
        Screen.next(list, LocationDetailForm.class);
        String text = Screen.text();
        assertTrue(text, text.contains("$2.019") && text.contains("Bluegum") && text.contains("17/12/2026"));
    }

    /** The detail names the fuel chosen in the menu, with that fuel's price. */
    @Test
    public void fuelPricesDetailNamesTheChosenFuel() throws Exception {
        Screen.open(new FuelSelectionCommand());
        ContainerPanel kinds = Screen.next(null, GridMenuPage.class);
        // to the top (the menu opens on the fuel chosen last), then down to Diesel
        int[] keys = {Phone.UP, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.FIRE};
        for (int i = 0; i < keys.length; i++) {
            Phone.key(keys[i]);
        }
        ContainerPanel list = Screen.next(kinds, LocationPage.class);
        Phone.key(Phone.FIRE); // the nearest, $1.979 Bluegum
        Screen.next(list, LocationDetailForm.class);
        assertTrue(Screen.text(), Screen.text().contains("Diesel: $1.979"));
    }

    @Test
    public void fuelPricesPagedByTheServerAreFetchedOnByTheMoreEntry() throws Exception {
        // A page cap of two splits the three stations over two replies, so the list ends with a
        // More entry; the finally block puts the cap back to 0, so a failure here cannot change
        // the pages that later tests get.
        DeskSwitches.setPageCap(Phone.server, 2);
        try {
            FuelPricesQueryCommand regular = new FuelPricesQueryCommand();
            // The type property picks the fuel, as choosing it in the menu would, so the test
            // skips the fuel menu.
            regular.setProperty("type", "1");
            Screen.open(regular);
            ContainerPanel list = Screen.next(null, LocationPage.class);
            assertEquals(Arrays.asList("$1.859 Bluegum", "$1.879 Coolabah", "More"), Phone.rows());
            Phone.key(Phone.DOWN);
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE); // More: the next page holds only the third station, shown at once
            Screen.next(list, LocationDetailForm.class);
            // The second page holds a single station, so it opens straight into its detail and no
            // list is shown.
            assertTrue(Screen.text(), Screen.text().contains("Kestrel") && Screen.text().contains("$1.899"));
        } finally {
            DeskSwitches.setPageCap(Phone.server, 0);
        }
    }

    @Test
    public void fuelPricesShowTheEmptyAndRefusedReplies() throws Exception {
        FuelPricesQueryCommand none = new FuelPricesQueryCommand();
        none.setProperty("type", "9"); // a fuel no station sells
        Screen.open(none);
        Screen.next(null, PagedListPanel.class);
        assertTrue(Screen.text(), Screen.text().contains("No locations found."));

        Screen.home();
        // Although the query status names an empty result, the screen must show the authorisation
        // message for this activity status.
        reply(new FuelPricesQueryCommand(), "15", "noResults");
        assertTrue(Screen.text(), Screen.text().contains("You are not authorised for this service."));
    }

    @Test
    public void hotelsFromTheLodgingMenuListRatesAndOpenDetailAndMoreInformation() throws Exception {
        // A generic menu command given a menu id opens that menu directly, without going through
        // the main menu.
        DefaultMenuScreenCommand lodging = new DefaultMenuScreenCommand();
        lodging.setProperty("menuId", "menu.lodging");
        Screen.open(lodging);
        ContainerPanel menu = Phone.waitForPage(GridMenuPage.class, "menu.lodging");
        // Four DOWN presses move from the first entry to the fifth, Hotel Rates.
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE); // Hotel Rates
        ContainerPanel list = Screen.next(menu, LocationPage.class);
        assertEquals(4, Phone.rows().size());
        // the header of a list near the current location: "Distance: " and the distance (too near for a direction)
        Place first = (Place) ((LocationListForm) Phone.field(list, LocationPage.class, "results")).getItem(0);
        // The overlay is painted twice, once for the plain text "Distance: 200 m" and once for the
        // first hotel; equal pixels show that the hotel's header renders exactly as that text,
        // with no direction.
        assertArrayEquals(header(list, "Distance: 200 m"), header(list, first));
        Phone.key(Phone.FIRE);
        ContainerPanel detail = Screen.next(list, LocationDetailForm.class);
        assertTrue(Screen.text(), Screen.text().contains("Rate: $189"));
        Phone.key(Phone.FIRE); // More Info
        Screen.next(detail, PagedListPanel.class);
        String text = Screen.text();
        assertTrue(text, text.contains("Pool, gym, restaurant, free wifi") && text.contains("Stay 3 nights, pay 2"));
        // The rating (4) shows as stars, full-star frames of the rating image
        assertTrue("the rating's stars", Screen.shows(Screen.paint(), ImageCache.getImage("/rating_stars.png"), 0, 0, 12, 12));
    }

    @Test
    public void hotelsOfferTheNextPageOnlyAfterAFullPageAndAppendIt() throws Exception {
        HotelCommand first = new HotelCommand();
        // The reply is built and handed to onSuccess, so no request is made; 19 records are short
        // of a full page, so no next-page entry follows them.
        first.onSuccess(hotelReply(19));
        Screen.next(null, LocationPage.class);
        assertEquals(19, Phone.rows().size());

        HotelCommand full = new HotelCommand();
        full.onSuccess(hotelReply(20));
        ContainerPanel page = Screen.next(null, LocationPage.class);
        List<String> rows = Phone.rows();
        // A full reply of 20 records makes the list add a 21st row that asks for the next page.
        assertEquals(21, rows.size()); // 20 hotels and the next-page entry
        // Twenty DOWN presses from the first row land on the 21st row, the next-page entry.
        for (int i = 0; i < 20; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Screen.next(page, LocationPage.class);
        // The next page comes from the server and is appended after the 20 built hotels: 20 plus 4
        // is 24 rows.
        assertEquals(24, Phone.rows().size()); // the stand-in's four hotels appended
        assertTrue(Phone.rows().toString(), Phone.rows().subList(20, 24).contains("$189 - Harbourview Terrace Hotel"));

        Screen.home();
        reply(new HotelCommand(), "15", "noResults");
        assertTrue(Screen.text(), Screen.text().contains("You are not authorised for this service."));
    }

    /** A hotel name's "&amp;" becomes "&" and the text after it is kept whole. */
    @Test
    public void hotelNameDecodesAnAmpersandAndKeepsTheNextCharacter() {
        Hashtable h = new Hashtable();
        h.put("hotelName", "Bed &amp; Breakfast");
        h.put("hotelId", "T1");
        // The whole name is compared, so the space after the entity must survive the decoding as
        // well as the ampersand.
        assertEquals("Bed & Breakfast", new Hotel(h).getName());
    }

    /** The traffic list paints its rows' labels, and its Options pop-up over them. */
    @Test
    public void trafficListRowsAndItsOptionsPopUpArePainted() throws Exception {
        Screen.open(new TrafficCommand());
        Phone.waitForPage(GridMenuPage.class, "menu.traffic");
        Phone.options();
        // The pop-up opens asynchronously, so the wait polls the popupPage field of PageManager
        // until it is set.
        Phone.waitFor("the Options pop-up", 20000, () -> Phone.field(null, PageManager.class, "popupPage") != null);
        Object popup = Phone.field(null, PageManager.class, "popupPage");
        int[] screen = Screen.paint();
        // The sampled pixel is the horizontal middle of the pop-up's top row, read from the
        // pop-up's own position and width fields.
        int x = (Integer) Phone.field(popup, popup.getClass(), "popupX") + (Integer) Phone.field(popup, popup.getClass(), "popupWidth") / 2;
        int y = (Integer) Phone.field(popup, popup.getClass(), "popupY");
        // Both sides are masked to their RGB bits, so only the colour is compared and a difference
        // in the alpha byte cannot fail the check.
        assertEquals("the pop-up's top edge", ThemePalette.colorAt(31) & 0xFFFFFF, screen[y * PageManager.getScreenWidth() + x] & 0xFFFFFF);
        // Any pixel anywhere in palette colour 8 counts as evidence that the row labels were
        // painted.
        assertTrue("the rows' labels", Arrays.stream(screen).anyMatch(p -> (p & 0xFFFFFF) == (ThemePalette.colorAt(8) & 0xFFFFFF)));
        Phone.options();
    }

    /** The header band of the page, painted for this place or text. */
    private static int[] header(ContainerPanel page, Object ref) {
        int w = PageManager.getScreenWidth();
        // The band is one screen unit high and a full screen wide, painted off screen into its own
        // image.
        int h = PageDrawing.getScreenUnitWidth();
        Image image = Image.createImage(w, h);
        // The overlay takes either a text or a place as ref, so the same method yields the band
        // for both and they can be compared.
        page.getOverlay().paint(new MidpGfx(image.getGraphics()), ref);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    /** Hands the command a reply header with the given statuses, as the transport does. */
    private static void reply(unnamed.ResultCallback command, String activityStatus, String queryStatus)
            throws Exception {
        // The reply holds the header alone, with no records after it, which is what the empty and
        // refused cases carry.
        Hashtable header = new Hashtable();
        header.put("activityStatus", activityStatus);
        header.put("queryStatusStr", queryStatus);
        Vector reply = new Vector();
        reply.addElement(header);
        command.onSuccess(reply);
        // Waits for the message panel that the command shows for these statuses.
        Screen.next(null, PagedListPanel.class);
    }

    private static Vector hotelReply(int count) {
        Vector reply = new Vector();
        Hashtable header = new Hashtable();
        header.put("activityStatus", "0");
        // The header marks a meta record, so the Hashtable after it is read as metadata and not as
        // a hotel.
        header.put("metaRecord", "1");
        reply.addElement(header);
        Hashtable meta = new Hashtable();
        meta.put("cacheKey", "standin-hotels");
        meta.put("cacheLocation", "0");
        reply.addElement(meta);
        // Each hotel gets a distinct name and id but the same position and rate, so only the count
        // changes what the list shows.
        for (int i = 0; i < count; i++) {
            Hashtable h = new Hashtable();
            h.put("hotelName", "Hotel " + i);
            h.put("hotelId", "T" + i);
            h.put("dlat", "-416626144");
            h.put("dlon", "1653587457");
            h.put("rate", "100");
            reply.addElement(h);
        }
        return reply;
    }
}
