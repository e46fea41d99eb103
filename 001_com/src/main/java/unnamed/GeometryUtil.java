package unnamed;

/**
 * Contains 2D geometry helper functions to aid spatial queries.
 */
public final class GeometryUtil {

    /**
     * Returns (2 * triangle-area).
     * If P2 lies to the LEFT of P0->P1 then the sign is POSITIVE;
     * If P2 lies to the RIGHT of P0->P1 then the sign is NEGATIVE;
     */
    public static int crossProduct(
        final int x0, final int y0,
        final int x1, final int y1,
        final int x2, final int y2)
    {
        // Uses int arithmetic, so coordinate differences must stay below 46341 in magnitude for an
        // exact result.
        return (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
    }

    /**
     * Tests whether segment A (ax1,ay1)-(ax2,ay2) intersects segment B (bx1,by1)-(bx2,by2).
     */
    public static boolean segmentsIntersect(
        final int ax1, final int ay1,
        final int ax2, final int ay2,
        final int bx1, final int by1,
        final int bx2, final int by2)
    {
        int cp1 = crossProduct(ax1, ay1, ax2, ay2, bx1, by1);
        int cp2 = crossProduct(ax1, ay1, ax2, ay2, bx2, by2);
        if ((cp1 < 0 && cp2 < 0) || (cp1 > 0 && cp2 > 0)) {
            return false;
        }

        int cp3 = crossProduct(bx1, by1, bx2, by2, ax1, ay1);
        int cp4 = crossProduct(bx1, by1, bx2, by2, ax2, ay2);
        if ((cp3 < 0 && cp4 < 0) || (cp3 > 0 && cp4 > 0)) {
            return false;
        }

        // Both pairs of cross products have opposite signs, so the segments cross properly.
        if (cp3 != 0 && cp4 != 0) {
            return true;
        }

        // What remains is an endpoint lying on the other segment's line. Overlap is checked on x,
        // or on y when A is vertical. Example: (0,0)-(2,0) and (1,0)-(3,0) overlap on x from 1 to
        // 2, so the result is true.
        int af, ae, bf, be;
        if (ax1 != ax2) {
            af = Math.min(ax1, ax2);
            ae = Math.max(ax1, ax2);
            bf = Math.min(bx1, bx2);
            be = Math.max(bx1, bx2);
        }
        else {
            af = Math.min(ay1, ay2);
            ae = Math.max(ay1, ay2);
            bf = Math.min(by1, by2);
            be = Math.max(by1, by2);
        }

        return !(ae < bf || be < af);
    }

}
