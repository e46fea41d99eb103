/*
 * Stand-in for javax.microedition.location.Coordinates (JSR-179, Location API), which
 * MicroEmulator does not provide. Only the getters the program calls; degrees (WGS84), altitude in
 * metres or NaN.
 */
package javax.microedition.location;

public class Coordinates {

    private final double latitude;
    private final double longitude;
    private final float altitude;

    Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
}
