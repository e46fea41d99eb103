package unnamed;

import java.util.Vector;

/**
 * A road segment record of a route or map tag stream (tags 11, 15, 18, 34 and 35): road kind,
 * length in metres, time in seconds, road class, the indexes of its points in the coordinate
 * array, and a name index (0xFFFF for none). Tags 18 and up add the node and point values the
 * route encoder writes back; tag 35 adds a list of maneuver entries.
 */
public final class RouteLeg implements Feature {
    private final int kind;
    private final int length;
    private final int time;
    private final int roadClass;
    private final int[] pointIndices;
    private final int nameIndex;
    private final int nodeX;
    private final int nodeY;
    private final int pointX;
    private final int pointY;
    private final int pointCost;
    private final Vector maneuvers;

    public RouteLeg(int kind, int length, int time, int roadClass, int[] pointIndices, int nameIndex,
                    int nodeX, int nodeY, int pointX) {
        this(kind, length, time, roadClass, pointIndices, nameIndex, nodeX, nodeY, pointX,
             (short) 0, (short) 0, null);
    }

    public RouteLeg(int kind, int length, int time, int roadClass, int[] pointIndices, int nameIndex,
                    int nodeX, int nodeY, int pointX, short pointY, short pointCost) {
        this(kind, length, time, roadClass, pointIndices, nameIndex, nodeX, nodeY, pointX,
             pointY, pointCost, null);
    }

    public RouteLeg(int kind, int length, int time, int roadClass, int[] pointIndices, int nameIndex,
                    int nodeX, int nodeY, int pointX, short pointY, short pointCost, Vector maneuvers) {
        this.kind = kind;
        this.length = length;
        this.time = time;
        this.roadClass = roadClass;
        this.pointIndices = pointIndices;
        this.nameIndex = nameIndex;
        this.nodeX = nodeX;
        this.nodeY = nodeY;
        this.pointX = pointX;
        this.pointY = pointY;
        this.pointCost = pointCost;
        this.maneuvers = maneuvers;
    }

    public final int getKind() {
        return kind;
    }

    public final int getLength() {
        return length;
    }

    public final int getTime() {
        return time;
    }

    public final int getRoadClass() {
        return roadClass;
    }

    public final int[] getPointIndices() {
        return pointIndices;
    }

    public final int getNameIndex() {
        return nameIndex;
    }

    public final int getNodeX() {
        return nodeX;
    }

    public final int getNodeY() {
        return nodeY;
    }

    public final int getPointX() {
        return pointX;
    }

    public final int getPointY() {
        return pointY;
    }

    public final int getPointCost() {
        return pointCost;
    }

    public final boolean hasManeuvers() {
        return maneuvers != null && maneuvers.size() > 0;
    }

    /** The tag 35 entries (IntPair), or null. */
    public final Vector getManeuvers() {
        return maneuvers;
    }

    public final int compareTo(Object other) {
        return 0;
    }
}
