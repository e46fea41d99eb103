/*
 * A route element that marks the end of a route and holds a sort key and a coordinate array.
 */
package unnamed;

public final class RouteEndMarker implements Callback {

    private int sortKey;
    private int[] coordinates;

    /**
     * The type and size arguments are not stored.
     */
    public RouteEndMarker(int sortKey, int type, int size, int[] coordinates) {
        this.sortKey = sortKey;
        this.coordinates = coordinates;
    }

    public final int[] getCoordinates() {
        return coordinates;
    }

    /**
     * Among end markers the order is by descending key: the result is 1 when the other key is
     * larger. The result is also 1 against start markers and route points, and 0 for any other
     * type.
     */
    public final int compareTo(Object other) {
        int result = 0;
        if (other instanceof RouteEndMarker) {
            RouteEndMarker other2 = (RouteEndMarker) other;
            RouteEndMarker other1 = other2;

            if (other2.sortKey > this.sortKey) {
                result = 1;
            } else {
                other1 = other2;
                result = other1.sortKey == this.sortKey ? 0 : -1;
            }
        } else if (other instanceof RouteStartMarker) {
            result = 1;
        } else if (other instanceof RoutePoint) {
            result = 1;
        }
        return result;
    }

}
