package com.garmin.obn.client.nav;

import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.SystemProperties;
import unnamed.Feature;
import unnamed.Fixed32Math;
import unnamed.GeoUtil;
import unnamed.RouteLeg;

/**
 * This class is akin to a file descriptor, but for routes.
 * It may iterate over the entire length of a route, returning coordinates that
 * can be displayed on a map.
 */
public final class RouteCursor {

    /**
     * Entries that are not RouteLeg add no distance; the cursor only steps over them.
     */
    private Feature[] segments;      // All route segments
    private int[] coords;            // The raw set of route coordinates
    private int segmentIndex;        // Index of the current segment
    private int pointIndex;          // Index of the current point within the segment
    private int distanceTraveled;    // Distance traveled since the start of the route
    private int segmentStartDistance;// Distance to the start of the current segment
    private int partDistance;        // Part of distance that lies inside the current segment
    private int currentX;            // Current X position
    private int currentY;            // Current y position
    private int speed;               // Current speed in "steps", increment remaining by this when advanced
    private int[][] segmentLengths;  // Cache distances of each segment as we find them
    /**
     * Multiplies speed in advance; nothing in this class changes it from 1.
     */
    private int stepScale = 1;

    /**
     * Create a route cursor that can move over the given route data
     * @param segments the route segments
     * @param coords the route coordinates
     * @param stepScale not used, the step scale stays 1
     */
    public RouteCursor(Feature[] segments, int[] coords, int stepScale) {
        this.segments = segments;
        // Coordinates are shared, not copied
        this.coords = coords;
        this.distanceTraveled = 0;
        this.segmentStartDistance = 0;
        this.pointIndex = 1;
        // coords must hold at least one x,y pair. The cursor starts on that first pair, not on the
        // first point of the first leg.
        this.currentX = coords[0];
        this.currentY = coords[1];
        segmentLengths = new int[segments.length][];
    }

    /**
     * Move the cursor ahead the configured number of steps.  This sets a new value for currentX/Y
     * @return true if the cursor advanced to another location, or false if we reached the end
     */
    public final boolean advance() {
        int dx, dy, cx, cy, cd, ld;
        // speed is 0 until findSegment sets it. The first advance after construction or reset
        // therefore does not move, and a leg's speed applies from the next call.
        distanceTraveled += speed * stepScale;
        if (findSegment()) {

            // We are inside the active segment, walk its parts
            RouteLeg rl = (RouteLeg)segments[segmentIndex];
            int[] p = rl.getPointIndices();
            cd = segmentStartDistance + partDistance;
            // Part lengths are measured on first use and cached. Slot i-1 holds the length from
            // point i-1 to point i.
            int[] sl = segmentLengths[segmentIndex];
            if (sl == null) {
                sl = new int[p.length-1];
                segmentLengths[segmentIndex] = sl;
            }
            dx = coords[(p[pointIndex-1]<<1)];
            dy = coords[(p[pointIndex-1]<<1) + 1];
            int i = pointIndex;
            for (int l=p.length; ;) {
                // Walked past the last point: the cursor stays on the final point and the position
                // does not change.
                if (i >= l) {
                    pointIndex = l - 1;
                    return true;
                }
                cx = coords[(p[i]<<1)];
                cy = coords[(p[i]<<1) + 1];
                ld = sl[i-1];
                // A cached 0 means either not measured yet or two equal points. Equal points are
                // never measured and stay 0.
                if (ld == 0 && (dx != cx || dy != cy)) {
                    ld = (int)GeoUtil.approxDistance(dx, dy, cx, cy);
                    sl[i-1] = ld;
                }
                // Stop at the first part whose end reaches distanceTraveled, because the position
                // lies inside it.
                if (cd + ld >= distanceTraveled) {
                    break;
                }
                dx = cx;
                dy = cy;
                partDistance += ld;
                cd += ld;
                i++;
            }
            // This is the distance already covered inside the part. Example: a part from (0,0) to
            // (1000,0) with ld 100 and newSpeed 25 gives currentX 250.
            long newSpeed = distanceTraveled - cd;
            if (ld > 0) {
                long rotate;
                // newSpeed is long, so the delta times distance product is computed in long and
                // cannot overflow int.
                rotate = (cx - dx) * newSpeed / (long)ld;
                currentX = dx + (int)rotate;
                rotate = (cy - dy) * newSpeed / (long)ld;
                currentY = dy + (int)rotate;
                Fixed32Math.atan2((cy - dy) >> 8, (cx - dx) >> 8);
            } else {
                // A zero-length part snaps straight to its end point.
                currentX = cx;
                currentY = cy;
            }
            pointIndex = i;
            return true;
        }

        return false;
    }

    /**
     * Fast forward through the segments until the current position of the cursor is found
     * @return true if a segment holding the current distance was found
     */
    private boolean findSegment() {
        try {
            Feature[] segments = this.segments;
            // Skip past segments until we find one that straddles the current distance
            for (;segmentIndex < segments.length;) {
                Feature rd = segments[segmentIndex];
                if (rd instanceof RouteLeg) {
                    RouteLeg rl = (RouteLeg)rd;
                    // Strict > means a distance exactly at a leg's end belongs to the next leg.
                    if ((segmentStartDistance + rl.getLength()) > distanceTraveled) {
                        // Traveled inside segment
                        Integer vehicle = SystemProperties.getIntegerValue(PreferenceKeys.vehicleKey);
                        // Vehicle value 1 forces step 5 whatever the road class.
                        if (vehicle != null && vehicle.intValue() == 1) {
                            speed = 5;
                        } else {
                            int rc = rl.getRoadClass();
                            // Step per road class; unlisted classes use 20.
                            // RouteMatcher.findNearestSegment repeats this table, so the two must
                            // change together.
                            switch (rc) {
                                case 5: speed = 26; break;
                                case 6: speed = 31; break;
                                case 7: speed = 35; break;
                                case 2: speed = 11; break;
                                case 3: speed = 15; break;
                                default: speed = 20;

                            }
                        }

                        return true;
                    }
                    segmentStartDistance += rl.getLength();

                }
                // Entering a new segment restarts the walk at its second point and clears the
                // in-segment distance.
                segmentIndex++;
                pointIndex = 1;
                partDistance = 0;
            }
        } catch (Exception e) {
            // Any exception ends the walk, and the cursor reports no segment.
            ;
        }
        return false;
    }

    /**
     * Return the current X coordinate of the cursor
     * @return
     */
    public final int getCurrentX() {
        return currentX;
    }

    public final int getPointIndex() {
        return pointIndex;
    }

    /**
     * Return the current Y coordinate of the cursor
     * @return
     */
    public final int getCurrentY() {
        return currentY;
    }

    /**
     * Return the index of the current segment
     * @return
     */
    public final int getSegmentIndex() {
        return segmentIndex;
    }

    /**
     * Explicitly set the position of the cursor
     * @param index segment to move to
     * @param pointIndex point within that segment
     * @param currentX x coordinate of the position
     * @param currentY y coordinate of the position
     */
    public final boolean seekTo(int index, int pointIndex, int currentX, int currentY) {
        int[] coords = this.coords;
        Feature[] segments = this.segments;
        RouteLeg rl;
        try {
            // Walk to the segment that we are seeking
            while (segmentIndex < index) {
                Feature rd = segments[segmentIndex];
                if (rd instanceof RouteLeg) {
                    rl = (RouteLeg)rd;
                    segmentStartDistance += rl.getLength();

                }
                segmentIndex++;
                // Bail out on any invalid conditions
                if (segmentIndex >= segments.length) {
                    // On this return, segmentIndex and segmentStartDistance have already moved.
                    return false;
                }
            }
            distanceTraveled = segmentStartDistance;
        } catch (Exception e) {
            return false;
        }
        // The segment at index must be a RouteLeg; this cast is outside the try.
        rl = (RouteLeg)segments[segmentIndex]; // The new segment
        int[] p = rl.getPointIndices();
        // Validate pointIndex
        if (pointIndex >= p.length || pointIndex < 1) {
            return false;
        }
        int[] sl = segmentLengths[segmentIndex];
        if (sl == null) {
            sl = new int[p.length-1];
            segmentLengths[segmentIndex] = sl;
        }
        int ld;
        int dx = coords[(p[0]<<1)];
        int dy = coords[(p[0]<<1) + 1];
        int cx, cy;
        partDistance = 0;
        // Adds the cached lengths of the parts before pointIndex to partDistance, filling the
        // cache on the way.
        for (int i=1; i<pointIndex; i++) {
            cx = coords[(p[i]<<1)];
            cy = coords[(p[i]<<1) + 1];
            ld = sl[i-1];
            if (ld == 0 && (dx != cx || dy != cy)) {
                sl[i-1] = ld = (int)GeoUtil.approxDistance(dx, dy, cx, cy);
            }
            partDistance += sl[i-1];
            dx = cx;
            dy = cy;
        }
        distanceTraveled += partDistance;
        this.pointIndex = pointIndex;
        // Last, add the offset from the last point walked to the given position.
        distanceTraveled += GeoUtil.approxDistance(dx, dy, currentX, currentY);
        this.currentX = currentX;
        this.currentY = currentY;
        return true;
    }

    /**
     * Reset the cursor to the origin of the route data
     */
    public final void reset() {
        segmentIndex = 0;
        pointIndex = 1;
        distanceTraveled = 0;
        segmentStartDistance = 0;
        partDistance = 0;
        currentX = coords[0];
        currentY = coords[1];
        // With speed 0, the next advance stays at the first coordinate.
        speed = 0;
    }

    
}
