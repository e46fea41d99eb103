/*
 * Stand-in for javax.microedition.location.Location (JSR-179, Location API), which MicroEmulator
 * does not provide. Only the getters the program calls: speed in m/s and course in degrees
 * clockwise from north (NaN when unknown), timestamp in ms since the epoch.
 */
package javax.microedition.location;

public class Location {

    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final long timestamp;
    private final boolean valid;

    Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp, boolean valid) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
        this.valid = valid;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public boolean isValid() {
        return valid;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
