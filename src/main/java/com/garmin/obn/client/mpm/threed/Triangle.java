/*
 * Holds a triangle with precomputed axis-aligned bounds and decides whether it overlaps a
 * RotatedRect. intersects tries cheap tests first: the bounding boxes must overlap, and a triangle
 * vertex inside the rectangle is a hit. Next, any triangle edge crossing any rectangle edge is a
 * hit. Finally, a rectangle corner strictly inside the triangle covers the case where the
 * rectangle lies wholly within it.
 */
package com.garmin.obn.client.mpm.threed;

import unnamed.RotatedRect;
import unnamed.SegmentGeometry;

public final class Triangle {
    private int x1;
    private int y1;
    private int x2;
    private int y2;
    private int x3;
    private int y3;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;

    public Triangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x3 = x3;
        this.y3 = y3;
        // The bounds are computed once here, so intersects can reject distant rectangles without
        // fetching corners.
        this.minX = x1;
        if (x2 < this.minX) {
            this.minX = x2;
        }
        if (x3 < this.minX) {
            this.minX = x3;
        }
        this.maxX = x1;
        if (x2 > this.maxX) {
            this.maxX = x2;
        }
        if (x3 > this.maxX) {
            this.maxX = x3;
        }
        this.minY = y1;
        if (y2 < this.minY) {
            this.minY = y2;
        }
        if (y3 < this.minY) {
            this.minY = y3;
        }
        this.maxY = y1;
        if (y2 > this.maxY) {
            this.maxY = y2;
        }
        if (y3 > this.maxY) {
            this.maxY = y3;
        }
    }

    public final boolean intersects(final RotatedRect rotatedRect) {
        final int rectMaxX = rotatedRect.getMaxX();
        final int rectMaxY = rotatedRect.getMaxY();
        final int rectMinX = rotatedRect.getMinX();
        final int rectMinY = rotatedRect.getMinY();
        // Boxes that do not overlap rule out any intersection, so false is returned before any
        // contains call.
        if (this.minX <= rectMaxX && this.maxX >= rectMinX && this.minY <= rectMaxY && this.maxY >= rectMinY) {
            // Any triangle vertex inside the rectangle is enough; that case returns true at the
            // end of this branch.
            if (!rotatedRect.contains(this.x1, this.y1) && !rotatedRect.contains(this.x2, this.y2) && !rotatedRect.contains(this.x3, this.y3)) {
                final int[] corners = rotatedRect.getCorners();
                // Test each rectangle edge against the three triangle edges.
                for (int i = 0; i < 4; ++i) {
                    final int edgeX1 = corners[i << 1];
                    final int edgeY1 = corners[(i << 1) + 1];
                    // Modulo 8 wraps the last edge back to the first corner, so i = 3 joins the
                    // corner at indices 6 and 7 to the one at 0 and 1.
                    final int edgeX2 = corners[((i << 1) + 2) % 8];
                    final int edgeY2 = corners[((i << 1) + 3) % 8];
                    if (SegmentGeometry.segmentsIntersect(this.x1, this.y1, this.x2, this.y2, edgeX1, edgeY1, edgeX2, edgeY2)
                            || SegmentGeometry.segmentsIntersect(this.x2, this.y2, this.x3, this.y3, edgeX1, edgeY1, edgeX2, edgeY2)
                            || SegmentGeometry.segmentsIntersect(this.x3, this.y3, this.x1, this.y1, edgeX1, edgeY1, edgeX2, edgeY2)) {
                        return true;
                    }
                }
                // No edges cross: the rectangle is inside the triangle if its first corner is.
                final int pointX = corners[0];
                final int pointY = corners[1];
                // Each side value is the cross product of one triangle edge with the vector to the
                // point. All three positive, or all three negative, puts the point strictly inside
                // whichever way the vertices wind; a zero, meaning the point lies on an edge line,
                // counts as outside. For the triangle (0,0), (4,0), (0,4) and the point (1,1), the
                // sides are 4, 8 and 4.
                final int side1 = (this.x2 - this.x1) * (pointY - this.y1) - (this.y2 - this.y1) * (pointX - this.x1);
                final int side2 = (this.x3 - this.x2) * (pointY - this.y2) - (this.y3 - this.y2) * (pointX - this.x2);
                final int side3 = (this.x1 - this.x3) * (pointY - this.y3) - (this.y1 - this.y3) * (pointX - this.x3);
                if ((side1 > 0 && side2 > 0 && side3 > 0) || (side1 < 0 && side2 < 0 && side3 < 0)) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }
}
