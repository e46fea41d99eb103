package subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.menu.ActivationPage;

import harness.Phone;
import standin.server.DeskSwitches;
import standin.server.StandInServer;
import unnamed.ServerRequests;

/**
 * When the sign-in does not go through: the server failing at start gives Retry/Exit; a
 * versionStatus of 9 on the retry gives the optional update page, whose No continues to the
 * terms without further update prompts.
 */
public class StartCheckTest {

    @After
    public void tearDown() {
        Phone.stop();
    }

    @Test
    public void retryAfterAServerErrorThenDeclineTheOptionalUpdate() throws Exception {
        Phone.server = StandInServer.start(0);
        DeskSwitches.setHttpError(Phone.server, 503);
        Phone.startMidlet(Phone.server.getBaseUrl());
        waitForText(Resources.translate("TXT_UNABLE_TO_AUTHENTICATE"));
        assertEquals(Arrays.asList("Retry", "Exit"), Phone.buttons());

        DeskSwitches.setHttpError(Phone.server, 0);
        DeskSwitches.setVersionStatus(Phone.server, 9, Phone.server.getBaseUrl() + "/update");
        Phone.waitForPage(null, null);
        Phone.choose("Retry");
        waitForText(Resources.translate("TXT_OPTIONAL_UPDATE_AVAILABLE"));
        assertEquals(Arrays.asList("View Detail", "No", "Exit"), Phone.buttons());

        Phone.waitForPage(null, null);
        Phone.choose("No");
        Phone.waitForPage(ActivationPage.class, null);
        assertTrue(ServerRequests.isUpdateCheckDisabled());
        Phone.key(Phone.FIRE); // Accept
        waitForText(Resources.translate("TXT_TRIAL_EXPIRED"));
    }

    private static void waitForText(final String text) throws Exception {
        Phone.waitForText(text, 40000);
    }
}
