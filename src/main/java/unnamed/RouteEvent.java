/*
 * Holds an event's code and kind, fixed at construction, and an actions array that stays null
 * until setActions supplies one.
 */
package unnamed;

public final class RouteEvent implements Feature {

    private short code;
    private byte kind;
    private TileInfo[] actions;

    public RouteEvent(TileData parent, short code, short flags, byte kind) {
        this.code = code;
        this.kind = kind;
    }

    public final short getCode() {
        return code;
    }

    public final byte getKind() {
        return kind;
    }

    /**
     * Every comparison returns 0, so all events compare equal to everything.
     */
    public final int compareTo(Object obj) {
        return 0;
    }

    /**
     * The array is stored as given, not copied, so later changes by the caller show through
     * getActions.
     */
    public final void setActions(TileInfo[] actions) {
        this.actions = actions;
    }

    public final TileInfo[] getActions() {
        return this.actions;
    }
}
