package start;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.garmin.obn.client.i18n.Resources;

import harness.Phone;

/**
 * Without the server, start-up ends on the program's own error page; Retry then reports the
 * network error with its code.
 */
public class StartWithoutServerTest {

    @Test
    public void startEndsOnTheAuthenticationErrorPageAndRetryReportsTheNetworkCode() throws Exception {
        Phone.startWithoutServer();
        waitForText(Resources.translate("TXT_UNABLE_TO_AUTHENTICATE"));
        Phone.waitForPage(null, null);
        Phone.choose("Retry");
        String network = Resources.translate("TXT_NETWORK_UNAVAILABLE") + " (Code: 405-";
        waitForText(network);
        assertEquals(network + "010)", Phone.text(Phone.page()));
    }

    private static void waitForText(final String start) throws Exception {
        Phone.waitFor("a page '" + start + "...'", 40000, new Phone.Condition() {
            public boolean holds() throws Exception {
                String text = Phone.text(Phone.page());
                return text != null && text.startsWith(start);
            }
        });
    }
}
