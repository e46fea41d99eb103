package com.garmin.obn.client.nav;

/**
 * A node with a position, a cost and a parent link.
 */
final class RoutePoint
{
    int x, y, cost;
    /**
     * Following parent links walks back toward a node whose parent is null.
     */
    RoutePoint parent;
}
