package com.garmin.obn.client.gfx;

/**
 * Point - this class encapsulates a pair of points, representing x and y
 * coordinates on the display.
 */
public final class Point
{
    /**
     * x coordinate of this point.
     */
    public int x;

    /**
     * y coordinate of this point.
     */
    public int y;

    /**
     * Create a point object.
     */
    public Point()
    {
        // A default point sits at the origin (0, 0).
        this(0, 0);
    }

    /**
     * Create a point with the specified x and y coordinates.
     * 
     * @param sx x value of the point
     * @param sy y value of the point
     */
    public Point(int sx, int sy)
    {
        // The fields are public and mutable, so any holder of a shared point can change it.
        x = sx;
        y = sy;
    }
}
