/*
 * Stand-in for javax.microedition.location.QualifiedCoordinates (JSR-179, Location API), which
 * MicroEmulator does not provide. Only the accuracy getters the program calls (metres, NaN when
 * unknown).
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

    private final float horizontalAccuracy;
    private final float verticalAccuracy;

    QualifiedCoordinates(double latitude, double longitude, float altitude,
            float horizontalAccuracy, float verticalAccuracy) {
        super(latitude, longitude, altitude);
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public float getVerticalAccuracy() {
        return verticalAccuracy;
    }
}
