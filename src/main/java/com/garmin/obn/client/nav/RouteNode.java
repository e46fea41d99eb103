/*
 * Holds one route position and a singly linked list of its points, plus a link to the next node,
 * so RouteEncoder can chain nodes and write each node's points in the order they were added. The
 * static helpers let the encoder read coordinates and relink nodes.
 */
package com.garmin.obn.client.nav;

/**
 * A single serializable route node for use with RouteEncoder
 */
final class RouteNode {
    private int xCoord;
    private int yCoord;
    private int pointCount;
    private RoutePoint firstPoint;
    private RouteNode nextNode = null;
    private final RouteEncoder owner;

    public RouteNode(RouteEncoder re, int x, int y) {
        owner = re;
        xCoord = x;
        yCoord = y;
        pointCount = 0;
        firstPoint = null;
    }

    public final int getXCoord() {
        return xCoord;
    }

    public final int getYCoord() {
        return yCoord;
    }

    public final int getPointCount() {
        return pointCount;
    }

    public final RoutePoint getFirstPoint() {
        return firstPoint;
    }

    public final RouteNode getNextNode() {
        return nextNode;
    }

    /**
     * Add a coordinate into the route node
     */
    public final void addPoint(int x, int y, int cost) {
        // Walks the whole list to find the tail on every call, so adding n points costs time
        // proportional to n squared; on an empty list the new point becomes the head.
        RoutePoint last = null;
        // Search to the end of the list
        for (RoutePoint rn = firstPoint; rn != null; rn = rn.next) {
            last = rn;
        }
        if (last == null) {
            firstPoint = new RoutePoint();
            firstPoint.x = x;
            firstPoint.y = y;
            firstPoint.cost = cost;
        } else {
            last.next = new RoutePoint();
            last.next.x = x;
            last.next.y = y;
            last.next.cost = cost;
        }
        // The encoder writes this count ahead of the points, so it must stay equal to the list
        // length.
        pointCount++;
    }

    static int xCoordOf(RouteNode x) {return x.xCoord;}
    static int yCoordOf(RouteNode x) {return x.yCoord;}
    static RouteNode setNextNode(RouteNode x, RouteNode y) {return x.nextNode = y;}
    static RouteNode nextNodeOf(RouteNode x) {return x.nextNode;}
}
