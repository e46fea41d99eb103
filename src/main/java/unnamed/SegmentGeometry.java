package unnamed;

/**
 * finds whether two arbitrary segments: s1 {x1, y1, x2, y2} and s2 {x3, y3, x4, y4} intersect (the lines)
 * the segments can be described as s1: (x1,y1) -> (x2,y2), and s2: (x3,y3)-> (x4, y4)
 */
public final class SegmentGeometry {
    
    /**
     * helper for segmentsIntersect
     */
    public static int crossProduct(int x1, int y1, int x2, int y2, int x3, int y3) {
        return (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
    }
    /**
     * finds if segments s1 and 2 intersect (including edges); LINE GEOMETRY
     */
    public static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Signs show on which side of line 1-2 points 3 and 4 lie. Zero means collinear.
        int res1_34 = crossProduct(x1, y1, x2, y2, x3, y3);
        int res2_34 = crossProduct(x1, y1, x2, y2, x4, y4);
        // Both points strictly on the same side means no crossing. A zero counts as touching.
        if( (res1_34 < 0 && res2_34 < 0) || (res1_34 > 0 && res2_34 > 0) ) {
            // left or rights are the same; no intersection
            return false;
        }
        // The same side test, repeated for points 1 and 2 against line 3-4.
        int res3_12 = crossProduct(x3, y3, x4, y4, x1, y1);
        int res4_12 = crossProduct(x3, y3, x4, y4, x2, y2);
        // Past this test, if neither endpoint of segment 1 lies on line 3-4, the segments properly
        // cross. Otherwise only the overlap check below decides.
        if( (res3_12 < 0 && res4_12 < 0) || (res3_12 > 0 && res4_12 > 0) ) {
            // left or rights are the same for segment12; no intersection
            return false;
        }
        // lines may overlapped
        if( res3_12 != 0 && res4_12 != 0 ) {
            // lines are not overlapped
            return true;
        }
        // project on the x axis, or on the y axis when segment 1 is vertical
        int s1_min = 0;
        int s1_max = 0;
        int s2_min = 0;
        int s2_max = 0;
        // A vertical segment 1 has no x extent, so the projection uses the y axis instead.
        if( x1 != x2 ) {
            // consider the x-axis, project all on it
            s1_min = Math.min(x1, x2); 
            s1_max = Math.max(x1, x2);
            s2_min = Math.min(x3, x4);
            s2_max = Math.max(x3, x4);
        }
        else {
            s1_min = Math.min(y1, y2);
            s1_max = Math.max(y1, y2);
            s2_min = Math.min(y3, y4);
            s2_max = Math.max(y3, y4);
        }
        // Closed intervals, so a shared endpoint counts as an intersection.
        if( (s1_max >= s2_min && s2_max >= s1_min) ) {
            // lines intersect (touch)
            return true;            
        }
        return false;
    }
}
