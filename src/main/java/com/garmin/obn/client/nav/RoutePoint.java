package com.garmin.obn.client.nav;

/**
 * A point with a position, a cost and a link to the next point.
 */
final class RoutePoint
{
    int x, y, cost;
    /**
     * Following next links walks on to the last point, whose next is null.
     */
    RoutePoint next;
}
