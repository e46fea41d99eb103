/*
 * A route element that holds a step's code and level, plus an exits array that is set after
 * construction.
 */
package unnamed;

public final class RouteStep implements Callback {
    private short code;

    private byte level;

    private TileHeader[] exits;

    /**
     * The tile and stringLength arguments are not stored.
     */
    public RouteStep(TileBundle tile, short code, short stringLength, byte level) {
        this.code = code;
        this.level = level;
    }

    public final short getCode() {
        return code;
    }

    public final byte getLevel() {
        return level;
    }

    /**
     * Every step compares equal to any object.
     */
    public final int compareTo(Object obj) {
        return 0;
    }

    public final void setExits(TileHeader[] exits) {
        this.exits = exits;
    }

    public final TileHeader[] getExits() {
        return exits;
    }

}
