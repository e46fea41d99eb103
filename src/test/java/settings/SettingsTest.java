package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.app.ui.Message;

import com.garmin.obn.client.findui.CategoryQueryCommand;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationPage;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.rms.Preferences;
import com.garmin.obn.client.settingsui.AboutCommand;
import com.garmin.obn.client.settingsui.LocaleSettingsMenuScreenCommand;
import com.garmin.obn.client.settingsui.SensisHelpCommand;
import com.garmin.obn.client.settingsui.SettingChoiceScreen;
import com.garmin.obn.client.settingsui.SettingsMenuScreenCommand;
import com.garmin.obn.client.settingsui.SettingsScreen;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.volumeui.VolumeCommand;

import features.Screen;
import harness.Phone;

/** Settings, language, about and volume, from the main menu of the unpaid user. */
public class SettingsTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMainMenu();
        // the fix comes after the sign-in, so the provider lines for About are fetched
        System.setProperty("location.position", "-34.9212,138.6000");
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
    public void aSettingChangedIsShownKeptAndUsed() throws Exception {
        Screen.open(new SettingsMenuScreenCommand());
        ContainerPanel settings = Screen.next(null, SettingsScreen.class);
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE); // Route Preference
        Screen.next(settings, SettingChoiceScreen.class);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // Shorter Distance
        Screen.softKey(Page.BACK_COMMAND.getLabel());
        Phone.waitForPage(SettingsScreen.class, null);
        assertTrue(Phone.rows().get(3), Phone.rows().get(3).contains("Shorter Distance"));
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.FIRE); // Avoidances: several may be ticked, each a bit
        Screen.next(settings, SettingChoiceScreen.class);
        Phone.key(Phone.FIRE); // toll roads on
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // ferries on
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE); // toll roads off again
        Screen.softKey(Page.BACK_COMMAND.getLabel());
        Phone.waitForPage(SettingsScreen.class, null);
        // the main settings take effect when the settings page is left
        Screen.softKey(Page.BACK_COMMAND.getLabel());
        assertEquals("1", SystemProperties.getValue("Route-Preference"));
        assertEquals("32", SystemProperties.getValue("Avoidances"));

        // kept: the record store written when the program stops is read back on the next start
        Preferences.saveSettings();
        SystemProperties.setValue("Route-Preference", "0");
        Preferences.loadSettings();
        assertEquals("1", SystemProperties.getValue("Route-Preference"));

        // distance units: a search shows metres or kilometres, then feet or miles once statute is chosen
        CategoryQueryCommand fuel = new CategoryQueryCommand();
        fuel.setProperty("poiCategoryList", "FUEL");
        Screen.open(fuel);
        Screen.next(null, LocationPage.class);
        assertTrue(Screen.text(), Screen.text().matches("(?s).*\\d (m|km)View Map.*"));
        Screen.home();
        Screen.open(new LocaleSettingsMenuScreenCommand());
        ContainerPanel units = Screen.next(null, SettingsScreen.class);
        Phone.key(Phone.FIRE); // Distance Units
        Screen.next(units, SettingChoiceScreen.class);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE); // Statute
        assertEquals("0", SystemProperties.getValue("Distance-Units"));
        Screen.home();
        Screen.open(fuel = new CategoryQueryCommand());
        fuel.setProperty("poiCategoryList", "FUEL");
        Screen.next(null, LocationPage.class);
        assertTrue(Screen.text(), Screen.text().matches("(?s).*\\d (ft|mi)View Map.*"));
    }

    @Test
    public void languagesComeFromTheOnboardListAndOnlyTheShippedBundleLoads() throws Exception {
        Phone.choose("Language"); // the main menu's Options entry
        ContainerPanel list = Screen.next(null, GridMenuPage.class);
        assertEquals(Arrays.asList("English (United Kingdom)", "Fran\u00e7ais", "Deutsch"), Phone.rows());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // French: no bundle shipped
        Screen.next(list, PagedListPanel.class);
        assertTrue(Screen.text(), Screen.text().contains("This language is not available."));
        assertEquals("en_GB", SystemProperties.getValue("Locale"));

        Screen.home();
        Phone.choose("Language");
        list = Screen.next(null, GridMenuPage.class);
        Phone.key(Phone.FIRE); // English
        Screen.next(list, PagedListPanel.class);
        assertTrue(Screen.text(), Screen.text().contains("Success"));
        assertEquals("Yes", Resources.translate("TXT_YES"));
    }

    @Test
    public void aboutShowsVersionCreditsAndProviderLinesAndHelpOpensInTheBrowser() throws Exception {
        Phone.waitFor("provider lines", 20000, () -> {
            Screen.home();
            Screen.open(new AboutCommand());
            Screen.next(null, PagedListPanel.class);
            return Screen.text().contains("Weather data (c) 2026");
        });
        String text = Screen.text();
        assertTrue(text, text.contains("NavClient") && text.contains("Version 4.0.2")
                && text.contains("(c) 2026 the NavClient") && text.contains("Traffic data (c) its"));

        // help is handed to the phone's browser (MicroEmulator reports the platform request)
        StringBuffer requested = new StringBuffer();
        Message.addListener((level, title, message, error) -> requested.append(message));
        Screen.open(new SensisHelpCommand());
        Phone.waitFor("the help request", 20000, () -> requested.indexOf("http://help.example/codfiles/help.html") >= 0);
    }

    @Test
    public void volumeWidgetStepsTheLevelKeepsItAndHandsItToTheSoundDriver() throws Exception {
        SystemProperties.setValue("Volume", "50");
        Screen.open(new VolumeCommand());
        ContainerPanel widget = Screen.next(null, ContainerPanel.class);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.DOWN);
        assertEquals("60", SystemProperties.getValue("Volume"));
        java.lang.reflect.Field driverVolume = Class.forName("com.garmin.obn.client.snd.jsr135.Jsr135SampleDriver")
                .getDeclaredField("volume");
        driverVolume.setAccessible(true);
        assertEquals(60, driverVolume.getInt(null));
        Phone.waitFor("the widget to close itself", 20000, () -> Phone.page() != widget);
        assertEquals(60, Preferences.readInt("Volume", -1));
    }
}
