/*
 * A route element that marks the start of a route and holds a sort key and a coordinate array.
 */
package unnamed;

public final class RouteStartMarker implements Callback {
    private int sortKey;
    private int[] coordinates;

    /**
     * The type and size arguments are not stored.
     */
    public RouteStartMarker(int sortKey, int type, int size, int[] coordinates) {
        this.sortKey = sortKey;
        this.coordinates = coordinates;
    }

    public final int[] getCoordinates() {
        return coordinates;
    }

    /**
     * Among start markers the order is by ascending key: the result is -1 when the other key is
     * larger. The result is -1 against end markers, 1 against route points and 0 for any other
     * type.
     */
    public final int compareTo(Object other) {
        int result = 0;
        if (other instanceof RouteStartMarker) {
            RouteStartMarker other1 = (RouteStartMarker) other;
            RouteStartMarker other2 = other1;
            if (other1.sortKey > this.sortKey) {
                result = -1;
            } else {
                other2 = other1;
                result = other2.sortKey == this.sortKey ? 0 : 1;
            }
        } else if (other instanceof RouteEndMarker) {
            result = -1;
        } else if (other instanceof RoutePoint) {
            result = 1;
        }
        return result;
    }

}
