/*
 * Stand-in for javax.microedition.location.LocationProvider (JSR-179, Location API), which
 * MicroEmulator does not provide. Only the members the program calls (pvt.jsr179_nokia.Pvt and
 * GpsThread): getInstance(Criteria), getState, setLocationListener, reset, getLocation and the
 * three state constants.
 *
 * The device's position comes from system properties, read again on every fix, so a user or a test
 * can change them while the program runs (see Simulator):
 *   location.track=FILE        a file of "lat,lon" lines in degrees; the device moves to the next
 *                              line every second (location.step=MS changes that) and stays on the
 *                              last one. A one-line file is a fixed position.
 *   location.position=LAT,LON  a fixed position in degrees, used when no track is set.
 *   location.state=available | unavailable | outofservice | denied | none
 *                              available (the default) reports fixes when a position is set and
 *                              "searching" (TEMPORARILY_UNAVAILABLE) when none is; unavailable and
 *                              outofservice report that state; denied makes getInstance throw
 *                              SecurityException (no permission); none makes getInstance return
 *                              null (no provider).
 * A provider with a listener reports a fix about once a second while AVAILABLE, and every state
 * change, on its own thread.
 */
package javax.microedition.location;

public abstract class LocationProvider {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    protected LocationProvider() {
    }

    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String mode = Simulator.stateSetting();
        if ("denied".equals(mode)) {
            throw new SecurityException("location access denied (location.state=denied)");
        }
        if ("none".equals(mode)) {
            return null;
        }
        if (Simulator.state() == OUT_OF_SERVICE) {
            throw new LocationException("all location providers are out of service");
        }
        return new Simulator.Provider();
    }

    public abstract int getState();

    public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);

    public abstract void reset();

    public abstract Location getLocation(int timeout) throws LocationException, InterruptedException;
}
