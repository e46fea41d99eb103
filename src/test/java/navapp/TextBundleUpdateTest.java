package navapp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import com.garmin.obn.client.i18n.Resources;

import harness.Phone;
import unnamed.AppLifecycle;

/**
 * The stand-in holds a newer text bundle; the program stores it, shows the notice, and the
 * text module's next start reads the new text. (A second MIDlet start in one JVM gets a fresh
 * in-memory record store from MicroEmulator, so the next start is played by the text module.)
 */
public class TextBundleUpdateTest {

    @After
    public void tearDown() {
        Phone.stop();
    }

    @Test
    public void newerBundleIsStoredNoticedAndReadOnTheNextStart() throws Exception {
        File dir = Files.createTempDirectory("bundles").toFile();
        String source = new String(Files.readAllBytes(new File("res-src/bundle/en_GB.txt").toPath()), "UTF-8");
        source = source.replaceFirst("@timestamp \\d+", "@timestamp 1300000000000")
                .replace("TXT_WHERE_TO = Where To?", "TXT_WHERE_TO = Go Where?");
        Files.write(new File(dir, "en_GB.txt").toPath(), source.getBytes("UTF-8"));
        System.setProperty("standin.bundles", dir.getPath());

        Phone.start();
        Phone.waitForPage(com.garmin.obn.client.menu.ActivationPage.class, null);
        Phone.key(Phone.FIRE);
        final String notice = Resources.translate("TXT_APP_UPDATED");
        Phone.waitFor("the application updated notice", 20000, new Phone.Condition() {
            public boolean holds() throws Exception {
                return notice.equals(Phone.text(Phone.page()));
            }
        });
        assertEquals("Where To?", Resources.translate("TXT_WHERE_TO"));
        assertEquals(1300000000000L, Resources.loadBundle("en_GB").getTimestamp());

        new AppLifecycle().init();
        assertEquals("Go Where?", Resources.translate("TXT_WHERE_TO"));
    }
}
