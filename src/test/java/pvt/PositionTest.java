package pvt;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import com.garmin.obn.client.pvt.LastKnownPosition;
import com.garmin.obn.client.pvt.PvtService;

import harness.Phone;
import unnamed.GeoUtil;

/**
 * The JSR-179 stand-in's states and positions reach the program's PVT service: access denied
 * at start (state 100), the restart after the no-fix timeout once access is given, the fix (state
 * 0) at the stand-in's position, and, when the provider loses the fix, the 25 s timeout that saves
 * the last position and goes back to searching (state 2). A provider that goes out of service is
 * given up sooner (15 s); its restarts fail while it stays out, and the fix comes back with it.
 */
public class PositionTest {

    @After
    public void tearDown() {
        Phone.stop();
        System.clearProperty("location.state");
    }

    @Test
    public void deniedThenFixThenLostFixThenOutOfService() throws Exception {
        System.setProperty("location.state", "denied");
        System.setProperty("location.position", "-34.9245,138.6000");
        Phone.start();
        Phone.waitForPvtState(100, 30000);

        System.setProperty("location.state", "available");
        Phone.waitForPvtState(0, 30000);
        int lat = GeoUtil.scaleDegrees(-3492450);
        int lon = GeoUtil.scaleDegrees(13860000);
        assertEquals(lat, PvtService.getInstance().getLatitude(), 2);
        assertEquals(lon, PvtService.getInstance().getLongitude(), 2);

        System.setProperty("location.state", "unavailable");
        Phone.waitForPvtState(2, 45000);
        assertEquals(lat, LastKnownPosition.readLastLatitude(), 2);
        assertEquals(lon, LastKnownPosition.readLastLongitude(), 2);

        System.setProperty("location.state", "available");
        Phone.waitForPvtState(0, 30000);
        System.setProperty("location.state", "outofservice");
        // the 15 s branch: searching again before the 25 s one could take it
        Phone.waitForPvtState(2, 23000);
        Thread.sleep(15000);
        assertEquals(2, PvtService.getInstance().getState());
        System.setProperty("location.state", "available");
        Phone.waitForPvtState(0, 40000);
    }
}
