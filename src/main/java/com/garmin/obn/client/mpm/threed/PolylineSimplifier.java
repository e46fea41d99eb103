/*
 * Reduces a polyline with the Ramer-Douglas-Peucker method in 16.16 fixed point. simplify copies
 * the point references into a reusable buffer and marks both ends as kept. simplifyRange then
 * recursively keeps the point farthest from each segment while its squared distance exceeds the
 * squared tolerance. Points are two-int arrays; dot, distanceSquared and subtract supply the
 * vector math, and each dot product is shifted right 16.
 */
package com.garmin.obn.client.mpm.threed;

import unnamed.Fixed16Math;

public final class PolylineSimplifier {
    private int[][] buffer;

    public PolylineSimplifier() {
        this.buffer = new int[1024][];
    }

    /**
     * Synchronized because every call shares the same buffer. Output receives kept
     * points in their original order, and the method returns how many. An empty points array fails
     * at points[0].
     */
    public final synchronized int simplify(final int tolerance, final int[][] points, final int[][] output) {
        final boolean[] keep = new boolean[points.length];
        // The buffer only grows, to the largest input seen, and is never shrunk.
        if (this.buffer.length < points.length) {
            this.buffer = new int[points.length][];
        }
        this.buffer[0] = points[0];
        int count = 1;
        int last;
        for (last = 0; count < points.length; ++count) {
            this.buffer[count] = points[count];
            last = count;
        }
        if (last < points.length - 1) {
            this.buffer[count++] = points[points.length - 1];
        }
        // For a single point both marks fall on index 0, and simplifyRange returns at once because
        // to <= from + 1.
        keep[count - 1] = true;
        keep[0] = true;
        this.simplifyRange(tolerance, this.buffer, 0, count - 1, keep);
        int outCount = 0;
        for (int i = 0; i < count; ++i) {
            if (keep[i]) {
                output[outCount++] = this.buffer[i];
            }
        }
        return outCount;
    }

    private void simplifyRange(final int tolerance, final int[][] points, final int from, final int to, final boolean[] keep) {
        // A range with no interior point has nothing to test.
        if (to <= from + 1) {
            return;
        }
        int farthest = from;
        int maxDistance = 0;
        final int toleranceSquared = Fixed16Math.multiply(tolerance, tolerance);
        final int[][] ends = { points[from], points[to] };
        final int[] segment = subtract(ends[1], ends[0]);
        final int segmentLength = dot(segment, segment);
        for (int i = from + 1; i < to; ++i) {
            final int[] offset = subtract(points[i], ends[0]);
            final int projection;
            int distanceSquared;
            // The projection is clamped: at or before the start, the distance is measured to the
            // start point; at or past segmentLength, it is measured to the end point. This makes
            // the distance one to the segment, not to the infinite line. For example, a segment
            // from (0,0) to (4.0,0) with the point (1.0,3.0) gives projection 4.0 and
            // segmentLength 16.0. The ratio is then 0.25, the foot of the perpendicular is
            // (1.0,0), and the squared distance is 9.0.
            if ((projection = dot(offset, segment)) <= 0) {
                distanceSquared = distanceSquared(points[i], ends[0]);
            }
            else if (segmentLength <= projection) {
                distanceSquared = distanceSquared(points[i], ends[1]);
            }
            else {
                final int ratio = Fixed16Math.divide(projection, segmentLength);
                distanceSquared = distanceSquared(points[i], new int[] { ends[0][0] + (int)((long)ratio * segment[0] >> 16), ends[0][1] + (int)((long)ratio * segment[1] >> 16) });
            }
            // The strict comparison keeps the first point among equally distant ones. Because the
            // test against toleranceSquared is also strict, a point exactly at the tolerance is
            // dropped.
            if (distanceSquared > maxDistance) {
                farthest = i;
                maxDistance = distanceSquared;
            }
        }
        if (maxDistance > toleranceSquared) {
            keep[farthest] = true;
            // Splits at the kept point, which becomes the shared endpoint of both halves.
            this.simplifyRange(tolerance, points, from, farthest, keep);
            this.simplifyRange(tolerance, points, farthest, to, keep);
        }
    }

    private static final int dot(final int[] first, final int[] second) {
        // The products are summed in long before the shift, so the result is a 16.16 value.
        return (int)(((long)first[0] * second[0] + (long)first[1] * second[1]) >> 16);
    }

    private static final int distanceSquared(final int[] first, final int[] second) {
        final int[] difference = subtract(first, second);
        return dot(difference, difference);
    }

    private static final int[] subtract(final int[] first, final int[] second) {
        return new int[] { first[0] - second[0], first[1] - second[1] };
    }
}
