/*
 * Bundle of a route, its bounds, offset, length, count and a preview bundle, never changed after
 * construction and read back through static accessors that take the holder as argument.
 */
package unnamed;

final class RouteHolder {
    private TileBundle route;
    private int offset;
    private int length;
    private ScaledBounds bounds;
    private int count;
    private TileBundle preview;

    public RouteHolder(TileCache cache, TileBundle route, ScaledBounds bounds,
                       int offset, int length, int count, TileBundle preview) {
        this.route = route;
        this.bounds = bounds;
        this.offset = offset;
        this.length = length;
        this.count = count;
        this.preview = preview;
    }

    public final String toString() {
        // Requires a non-null route; otherwise this throws NullPointerException.
        return this.route.toString();
    }

    static TileBundle getRoute(RouteHolder h) { return h.route; }

    static int getCount(RouteHolder h) { return h.count; }

    static ScaledBounds getBounds(RouteHolder h) { return h.bounds; }

    static int getOffset(RouteHolder h) { return h.offset; }

    static int getLength(RouteHolder h) { return h.length; }

    static TileBundle getPreview(RouteHolder h) { return h.preview; }
}
