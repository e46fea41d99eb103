package start;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import com.garmin.obn.client.menu.ActivationPage;

import harness.Phone;

/** J1: the program starts its modules and asks the server's subscription check first. */
public class StartTest {

    @After
    public void tearDown() {
        Phone.stop();
    }

    @Test
    public void startShowsTheTermsPageOfTheSubscriptionCheck() throws Exception {
        Phone.start();
        Phone.waitFor("the terms page", 20000, new Phone.Condition() {
            public boolean holds() {
                return Phone.page() instanceof ActivationPage;
            }
        });
        assertEquals(ActivationPage.class, Phone.page().getClass());
    }
}
