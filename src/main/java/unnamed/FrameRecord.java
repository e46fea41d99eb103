package unnamed;

/**
 * A maneuver (link) record of a route tag stream (tags 8, 13 and 23). Name and text values are
 * indexes into the stream's string table; 0xFFFF means none. Tag 8 carries no time (the parser
 * passes distance / 25) and, like tag 13, leaves the later name indexes and the kind at 0xFFFF.
 */
public final class FrameRecord implements Feature {
    private final int maneuverType;
    private final int exitNumber;
    private final int secondaryNameIndex;
    private final int primaryNameIndex;
    private final int flags;
    private final int towardNameIndex;
    private final int distance;
    private final int coordinateIndex;
    private final int pointIndex;
    private final int textIndex;
    private final int time;
    private final int nextRoadIndex;
    private final int secondNameIndex;
    private final int thirdNameIndex;
    private final int destinationIndex;
    private final int kind;

    public FrameRecord(int maneuverType, int exitNumber, int secondaryNameIndex, int primaryNameIndex,
                       int flags, int towardNameIndex, int distance, int coordinateIndex, int pointIndex,
                       int textIndex, int time, int nextRoadIndex, int secondNameIndex, int thirdNameIndex,
                       int destinationIndex, int kind) {
        this.maneuverType = maneuverType;
        this.exitNumber = exitNumber;
        this.secondaryNameIndex = secondaryNameIndex;
        this.primaryNameIndex = primaryNameIndex;
        this.flags = flags;
        this.towardNameIndex = towardNameIndex;
        this.distance = distance;
        this.coordinateIndex = coordinateIndex;
        this.pointIndex = pointIndex;
        this.textIndex = textIndex;
        this.time = time;
        this.nextRoadIndex = nextRoadIndex;
        this.secondNameIndex = secondNameIndex;
        this.thirdNameIndex = thirdNameIndex;
        this.destinationIndex = destinationIndex;
        this.kind = kind;
    }

    public final int getManeuverType() {
        return maneuverType;
    }

    public final int getExitNumber() {
        return exitNumber;
    }

    /** The road name of the maneuver; also the first of the names RouteMatcher collects. */
    public final int getPrimaryNameIndex() {
        return primaryNameIndex;
    }

    public final int getSecondaryNameIndex() {
        return secondaryNameIndex;
    }

    public final int getTowardNameIndex() {
        return towardNameIndex;
    }

    public final int getNextRoadIndex() {
        return nextRoadIndex;
    }

    public final int getDestinationIndex() {
        return destinationIndex;
    }

    public final int getSecondNameIndex() {
        return secondNameIndex;
    }

    public final int getThirdNameIndex() {
        return thirdNameIndex;
    }

    public final int getTextIndex() {
        return textIndex;
    }

    /** Turn flags; the low five bits select the turn arrow. */
    public final int getFlags() {
        return flags;
    }

    /** Distance in metres up to this maneuver. */
    public final int getDistance() {
        return distance;
    }

    /** Time in seconds. */
    public final int getTime() {
        return time;
    }

    /** Index of the maneuver point's x value in the coordinate array (already doubled). */
    public final int getCoordinateIndex() {
        return coordinateIndex;
    }

    /** Index of the maneuver point (its x value is at twice this index in the coordinate array). */
    public final int getPointIndex() {
        return pointIndex;
    }

    public final int getKind() {
        return kind;
    }

    public final int compareTo(Object other) {
        return 0;
    }
}
