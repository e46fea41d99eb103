package start;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.garmin.obn.client.navapp.MainMenuPage;

import harness.Phone;

/** J1: the start runs the subscription check, the disclaimer and ends on the main menu. */
public class StartTest {

    @After
    public void tearDown() {
        Phone.stop();
    }

    @Test
    public void startPassesTermsStatusAndDisclaimerToTheMainMenu() throws Exception {
        Phone.startToMainMenu();
        assertTrue(Phone.page() instanceof MainMenuPage);
    }
}
