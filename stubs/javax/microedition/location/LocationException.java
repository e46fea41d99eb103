/*
 * Stand-in for javax.microedition.location.LocationException (JSR-179, Location API), which
 * MicroEmulator does not provide. Only the constructor the program uses.
 */
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException(String s) {
        super(s);
    }
}
