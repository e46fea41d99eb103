/*
 * Stand-in for javax.microedition.location.LocationListener (JSR-179, Location API), which
 * MicroEmulator does not provide. The two callbacks the program implements (pvt.jsr179_nokia.Pvt).
 */
package javax.microedition.location;

public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
