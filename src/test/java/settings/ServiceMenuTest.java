package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garmin.obn.client.loggerui.LogListPage;
import com.garmin.obn.client.loggerui.ViewLogCommand;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.service.DeviceInfoCommand;
import com.garmin.obn.client.service.NavStatusCommand;
import com.garmin.obn.client.service.NetworkCommand;
import com.garmin.obn.client.service.PerformanceMonitorCommand;
import com.garmin.obn.client.service.PvtStatusCommand;
import com.garmin.obn.client.sys.SystemProperties;

import features.Screen;
import harness.Phone;

/**
 * The error log and the service menu. The service menu opens only behind the access-code check;
 * the tests open its pages with the menu's own commands.
 */
public class ServiceMenuTest {

    private static File debugLog;

    @BeforeClass
    public static void start() throws Exception {
        debugLog = File.createTempFile("standin-debug", ".log");
        System.setProperty("standin.log", debugLog.getPath());
        System.setProperty("location.position", "-34.9212,138.6000");
        Phone.startToMainMenu();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
        debugLog.delete();
    }

    @Before
    public void home() throws Exception {
        Screen.home();
    }

    @Test
    public void aWrongAccessCodeIsRefused() throws Exception {
        type("1#3*#*1#");
        Phone.waitForPage(PagedListPanel.class, "service.helpme.id"); // the challenge
        type("2468#");
        Thread.sleep(500);
        assertEquals("service.helpme.id", Phone.page().getTitle());
    }

    @Test
    public void theErrorLogIsListedOpenedAndSentToTheServer() throws Exception {
        Screen.open(new ViewLogCommand());
        ContainerPanel log = Screen.next(null, LogListPage.class);
        String first = Phone.rows().get(0);
        Phone.key(Phone.FIRE);
        Screen.next(log, ContainerPanel.class);
        assertTrue(Screen.text(), Screen.text().replace(" ", "").contains(first.replace(" ", "")));
        Screen.home();
        Screen.open(new ViewLogCommand());
        Screen.next(null, LogListPage.class);
        Screen.softKey("Report");
        Phone.waitFor("the report", 20000, () -> Screen.text().contains("Log reported to server"));
        String sent = text(debugLog);
        assertTrue(sent, sent.contains(first) && sent.contains("Nav History {"));
    }

    @Test
    public void theServicePagesShowDeviceNavNetworkPerformanceAndGps() throws Exception {
        Screen.open(new DeviceInfoCommand());
        Screen.next(null, PagedListPanel.class);
        assertTrue(Screen.text(), Screen.text().contains("Device Info"));
        Screen.open(new NavStatusCommand());
        Phone.waitFor("nav status", 20000, () -> Screen.text().contains("Destination:"));
        Screen.open(new PerformanceMonitorCommand());
        Phone.waitFor("performance", 20000, () -> Screen.text().contains("Used memory:"));
        Screen.open(new PvtStatusCommand());
        Phone.waitFor("gps status", 20000, () -> Screen.text().contains("Lat: -34.9212"));

        Screen.home();
        Screen.open(new NetworkCommand());
        Screen.next(null, GridMenuPage.class);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // Send Navigation History
        Phone.waitFor("the history report", 20000, () -> Screen.text().contains("Status reported to server"));
        assertTrue(text(debugLog).contains("Nav History {"));
    }

    @Test
    public void aPropertyIsViewedAndSaved() throws Exception {
        Screen.open(new NetworkCommand());
        ContainerPanel network = Screen.next(null, GridMenuPage.class);
        Phone.key(Phone.FIRE); // View Settings
        ContainerPanel properties = Screen.next(network, GridMenuPage.class);
        assertEquals("Application-ID", Phone.rows().get(0));
        Phone.key(Phone.FIRE);
        Screen.next(properties, PagedListPanel.class);
        assertTrue(Screen.text(), Screen.text().contains("Value: NavClient"));

        SystemProperties.setValue("Debug-Mode", "true"); // the properties become editable
        Screen.home();
        Screen.open(new NetworkCommand());
        network = Screen.next(null, GridMenuPage.class);
        Phone.key(Phone.FIRE);
        properties = Screen.next(network, GridMenuPage.class);
        Phone.key(Phone.FIRE);
        Screen.next(properties, ContainerPanel.class);
        type("9");
        Thread.sleep(1500);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the saved value", 20000, () -> !"NavClient".equals(SystemProperties.getValue("Application-ID")));
        assertEquals("NavClient9", SystemProperties.getValue("Application-ID"));
    }

    private static void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            Phone.key(c);
        }
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
