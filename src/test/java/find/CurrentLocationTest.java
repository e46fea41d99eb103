/*
 * Drives Where To > Current Location twice: with no position set it expects the no-GPS message,
 * then with the position property set it waits for a fix, opens the place's detail, presses Find
 * Address and checks the address filled in.
 */
package find;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import com.garmin.obn.client.i18n.Resources;

import harness.Phone;
import unnamed.Place;

/** Without a fix, the GPS message; with one, the position resolved to an address by the server. */
public class CurrentLocationTest {

    @After
    public void tearDown() {
        Phone.stop();
        // System properties are JVM-wide, so clearing this keeps the position out of later test
        // classes.
        System.clearProperty("location.position");
    }

    @Test
    public void currentLocation() throws Exception {
        Phone.startToMainMenu();
        Find.whereTo();
        Find.choose(Find.CURRENT_LOCATION);
        assertEquals(Resources.translate("TXT_NO_GPS_RECEPTION"), Find.message());

        System.setProperty("location.position", "-34.9228,138.6010");
        // State 0 is a fix; the second choice needs it, or the message page would show again.
        Phone.waitForPvtState(0, 20000);
        Find.whereTo();
        Find.choose(Find.CURRENT_LOCATION);
        final Place here = Find.detail();
        Phone.key(Phone.FIRE); // Find Address
        Phone.waitFor("the address", 20000, new Phone.Condition() {
            public boolean holds() {
                // `here` is the object the detail page holds, so this polls until the lookup fills
                // its address.
                return here.getAddress().length() > 0;
            }
        });
        assertEquals("24 Rundle Mall", here.getAddress());
        assertEquals("Adelaide", here.getAddressInfo().getCity());
    }
}
