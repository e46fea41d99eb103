package com.garmin.obn.client.nav;

/**
 * A node with a position, a cost and a parent link.
 */
final class RouteNode2
{
    int x, y, cost;
    /**
     * Following parent links walks back toward a node whose parent is null.
     */
    RouteNode2 parent;
}
