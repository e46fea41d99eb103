/*
 * Simplifies a fixed-point polyline by recursive splitting. simplify copies the points into a
 * shared buffer and always keeps both ends. simplifyRange keeps the point farthest from each chord
 * when its squared distance exceeds the squared tolerance, then recurses on both halves.
 */
package unnamed;

public final class PolylineSimplifier {

    /**
     * This buffer is shared, which is why simplify is synchronized; more than 1024 input points
     * overflow it.
     */
    private int[][] points = new int[0x400][];

    /**
     * Input must be non-empty, and output needs room for every kept point; returns the kept count,
     * with points in input order.
     */
    public final synchronized int simplify(int tolerance, int[][] input, int[][] output) {
        int length = input.length;
        boolean[] keep = new boolean[length];
        int count = 0;
        int lastIdx = 0;

        this.points[count++] = input[0];

        for (int i = 1; i < length; i++) {
            this.points[count++] = input[i];
            lastIdx = i;
        }

        if (lastIdx < length - 1) {
            this.points[count++] = input[length - 1];
        }

        keep[count - 1] = true;
        keep[0] = true;

        this.simplifyRange(tolerance, this.points, 0, count - 1, keep);

        int outCount = 0;
        for (int idx = 0; idx < count; idx++) {
            if (keep[idx]) {
                output[outCount++] = this.points[idx];
            }
        }
        return outCount;
    }

    private void simplifyRange(int tolerance, int[][] pts, int first, int last, boolean[] keep) {
        if (last <= first + 1) {
            return;
        }

        int maxIdx = first;
        int maxDist = 0;
        int tolSq = FixedMath.multiplyFixed(tolerance, tolerance);

        int[][] ends = new int[][]{pts[first], pts[last]};
        int[] dir = subtract(ends[1], ends[0]);
        int dirLen = dot(dir, dir);

        for (int k = first + 1; k < last; k++) {
            int dist;
            int[] vec = subtract(pts[k], ends[0]);
            int proj = dot(vec, dir);
            // Points that project before or past the chord are measured to the nearer end, the
            // others to the foot of the perpendicular; e.g. ends (0,0) and (4,0) with point (2,3)
            // give ratio one half, nearest point (2,0) and squared distance 9.
            if (proj <= 0) {
                dist = squaredDistance(pts[k], ends[0]);
            } else if (dirLen <= proj) {
                dist = squaredDistance(pts[k], ends[1]);
            } else {
                int ratio = FixedMath.divideFixed(proj, dirLen);
                int[] base = ends[0];
                int[] d = dir;
                int r = ratio;
                int[] scaled = new int[]{(int) ((long) r * (long) d[0] >> 16),
                        (int) ((long) r * (long) d[1] >> 16)};
                int[] p0 = base;
                int[] nearest = new int[]{p0[0] + scaled[0], p0[1] + scaled[1]};
                dist = squaredDistance(pts[k], nearest);
            }
            if (dist > maxDist) {
                maxIdx = k;
                maxDist = dist;
            }
        }

        // Comparing squares avoids a root: a tolerance of 2 squares to 4, so a distance of 9 keeps
        // the point, and because the test is strict, points at distance zero never cause a split.
        if (maxDist > tolSq) {
            keep[maxIdx] = true;
            this.simplifyRange(tolerance, pts, first, maxIdx, keep);
            this.simplifyRange(tolerance, pts, maxIdx, last, keep);
        }
    }

    /**
     * The products are taken in long and shifted right by 16, which treats the values as 16.16
     * fixed point.
     */
    private static final int dot(int[] u, int[] v) {
        return (int) ((long) u[0] * (long) v[0] + (long) u[1] * (long) v[1] >> 16);
    }

    private static final int squaredDistance(int[] u, int[] v) {
        int[] diff = new int[]{u[0] - v[0], u[1] - v[1]};
        return PolylineSimplifier.dot(diff, diff);
    }

    private static final int[] subtract(int[] u, int[] v) {
        return new int[]{u[0] - v[0], u[1] - v[1]};
    }
}
