/*
 * Runs the program as an unpaid user at a fixed position: traffic and fuel prices stop at the
 * subscription page, while weather opens and follows the temperature-unit setting. Each test
 * starts from the main menu and reaches its screen by key presses or by running a command the way
 * a menu entry does.
 */
package features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.ui.fuelprices.FuelSelectionCommand;
import com.garmin.obn.client.ui.weather.WeatherCommand;

import harness.Phone;
import unnamed.Place;

/** The stand-in's unpaid (limited) user: weather is open to it, traffic and fuel prices are not. */
public class RestrictedTest {

    /**
     * The page id the restricted page is shown under; waitForPage matches on it.
     */
    private static final String RESTRICTED = "com.garmin.obn.client.subscription.sensis.ID";

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("location.position", "-34.9212,138.6000");
        // Starts unpaid, unlike LocalInfoTest's paid start, which is what brings up the
        // subscription page.
        Phone.startToMainMenu();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    @Before
    public void home() throws Exception {
        Screen.home();
    }

    @Test
    public void trafficAndFuelPricesShowTheRestrictedPageFirst() throws Exception {
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // Traffic, the first secondary entry of the main menu
        Phone.waitForPage(PagedListPanel.class, RESTRICTED);
        assertTrue(Screen.text(), Screen.text().contains("This feature requires a subscription."));

        Screen.home();
        // Running the fuel command directly must stop at the same page, not only the menu path.
        Screen.open(new FuelSelectionCommand());
        Phone.waitForPage(PagedListPanel.class, RESTRICTED);
    }

    @Test
    public void weatherShowsNowAndFiveDaysInTheChosenUnitAndADaysDetail() throws Exception {
        // As the asserts show, the value "1" gives Celsius (27°C) and "0" gives Fahrenheit (80°F).
        SystemProperties.setValue("Temperature-Units", "1");
        Screen.open(new WeatherCommand());
        ContainerPanel grid = Screen.next(null, GridMenuPage.class);
        List<String> cells = Phone.rows();
        // Six cells: the current conditions, then five days.
        assertEquals(cells.toString(), 6, cells.size());
        assertEquals("Currently\n27\u00B0C", cells.get(0));
        assertTrue(cells.get(1), cells.get(1).endsWith("\n31\u00B0C/18\u00B0C"));
        // RIGHT moves from the current-conditions cell to the first forecast day, whose detail
        // panel is opened.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertEquals("DayForecastPanel", Screen.next(grid, ContainerPanel.class).getClass().getSimpleName());
        assertTrue(Screen.text(), Screen.text().contains("Warm with a light breeze"));

        Screen.home();
        SystemProperties.setValue("Temperature-Units", "0");
        Screen.open(new WeatherCommand());
        Screen.next(null, GridMenuPage.class);
        assertEquals("Currently\n80\u00B0F", Phone.rows().get(0));
    }

    @Test
    public void weatherFarFromTheDataIsUnavailable() throws Exception {
        Hashtable far = new Hashtable();
        far.put("dlat", "0");
        far.put("dlon", "0");
        far.put("name", "Null Island");
        WeatherCommand weather = new WeatherCommand();
        // The place passed as locInfo is used instead of the phone's position, putting the query
        // far from any weather data.
        weather.setObject("locInfo", new Place(far));
        Screen.open(weather);
        Screen.next(null, PagedListPanel.class);
        assertTrue(Screen.text(), Screen.text().contains("Weather information is unavailable."));
    }
}
