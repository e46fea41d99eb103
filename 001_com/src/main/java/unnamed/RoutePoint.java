/*
 * Route record carrying an x value and a coordinate index; only those two constructor arguments
 * are kept.
 */
package unnamed;

public final class RoutePoint implements Callback {
    private int x;
    private int index;

    public RoutePoint(int x, int firstUnused, int secondUnused, int index) {
        this.x = x;
        this.index = index;
    }

    public final int getIndex() {
        return this.index;
    }

    /**
     * Returns 1 when the other point has the larger x, 0 when equal and -1 when smaller; start and
     * end markers always give -1, and any other type gives 0.
     */
    public final int compareWith(Object other) {
        int cmp = 0;
        if (other instanceof RoutePoint) {
            RoutePoint o = (RoutePoint) other;
            int ox = o.x;
            if (ox > this.x) {
                cmp = 1;
            } else if (o.x == this.x) {
                cmp = 0;
            } else {
                cmp = -1;
            }
        } else if (other instanceof RouteStartMarker
                || other instanceof RouteEndMarker) {
            cmp = -1;
        }
        return cmp;
    }
}
