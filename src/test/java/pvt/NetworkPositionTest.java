package pvt;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import com.garmin.obn.client.pvt.LastKnownPosition;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.sys.SystemProperties;

import harness.Phone;

/**
 * Network position: with MLM-Enabled and no GPS receiver, the PVT service asks the server
 * (mlm) when it starts and takes its position (state 3, kept as the last position); the GPS
 * failure that follows does not replace it.
 */
public class NetworkPositionTest {

    @After
    public void tearDown() {
        Phone.stop();
        System.clearProperty("location.state");
    }

    @Test
    public void serverPositionStandsInForTheMissingGps() throws Exception {
        System.setProperty("location.state", "none");
        SystemProperties.setValue("MLM-Enabled", "true");
        Phone.startToMainMenu();
        // The request needs the transaction key the sign-in gives, so it goes out on the next
        // start of the service (on a phone: the next start of the program).
        PvtService.getInstance().stop();
        PvtService.getInstance().start();
        Phone.waitForPvtState(3, 20000);
        // the stand-in answers with the centre of its streets
        int lat = (int) Math.round((-34.9212 - 34.9292) / 2 / 180.0 * 2147483648.0);
        int lon = (int) Math.round((138.5935 + 138.6092) / 2 / 180.0 * 2147483648.0);
        assertEquals(lat, PvtService.getInstance().getLatitude(), 2);
        assertEquals(lon, PvtService.getInstance().getLongitude(), 2);
        assertEquals(lat, LastKnownPosition.readLastLatitude(), 2);
        Thread.sleep(12000);
        assertEquals(3, PvtService.getInstance().getState());
    }
}
