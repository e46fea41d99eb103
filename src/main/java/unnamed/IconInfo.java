package unnamed;

/**
 * An icon point: a map pin from a tag stream (tags 12 and 20: type 0..6, value, the index of its
 * point in the coordinate array, and a name index, -1 for none), or the icon of a result record
 * (icon index, severity, no point).
 */
public final class IconInfo implements Feature {
    private final int type;
    private final int value;
    private final int coordIndex;
    private final int nameIndex;

    public IconInfo(int type, int value, int coordIndex) {
        this(type, value, coordIndex, -1);
    }

    public IconInfo(int type, int value, int coordIndex, int nameIndex) {
        this.type = type;
        this.value = value;
        this.coordIndex = coordIndex;
        this.nameIndex = nameIndex;
    }

    /** Pin type, or the icon index of a result record. */
    public final int getType() {
        return type;
    }

    /** Pin value, or the severity of a result record. */
    public final int getValue() {
        return value;
    }

    /** Index of the point (its x value is at twice this index in the coordinate array); -1 for none. */
    public final int getCoordIndex() {
        return coordIndex;
    }

    public final int getNameIndex() {
        return nameIndex;
    }

    public final int compareTo(Object other) {
        return 0;
    }
}
