package start;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import harness.Phone;

/** The start runs the subscription check, the disclaimer and ends on the main menu. */
public class StartTest {

    @After
    public void tearDown() {
        Phone.stop();
    }

    @Test
    public void startPassesTermsStatusAndDisclaimerToTheMainMenu() throws Exception {
        Phone.startToMainMenu();
        assertEquals("Page-Id-Main", Phone.page().getTitle());
    }
}
