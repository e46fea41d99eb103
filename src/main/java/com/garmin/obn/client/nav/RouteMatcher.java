package com.garmin.obn.client.nav;

import java.util.Vector;

import unnamed.Feature;
import unnamed.Fixed32Math;
import unnamed.Fixed16Math;
import unnamed.FrameRecord;
import unnamed.GeoUtil;
import unnamed.RouteLeg;
import unnamed.TileData;

/**
 * Matches a route up to positioning data
 */

public final class RouteMatcher {

    private TileData routeData;// Route data
    private int[] coords;           // The raw set of route coordinates
    private Feature[] segments;// Array of segments
    private Maneuver[] maneuvers;      // Array of maneuvers
    private String[] names;         // Array of names
    private int currentSegment;     // Segment we start with
    private int maneuverStart;      // Maneuver we start with
    private int segmentPoint;       // Starting point
    private int totalTime;          // Time remaining on route
    private int timeAhead;          // Time to next maneuver
    private int distanceAhead;      // Distance to next maneuver
    private int totalDistance;      // Distance remaining on route
    private int snapX;
    private int snapY;
    // Current segment
    private int segStartX;
    private int segStartY;
    private int segEndX;
    private int segEndY;
    private int heading;
    private int startX;             // Start of route
    private int startY;
    private int endX;               // End of route
    private int endY;
    private int destX;              // End of current chain of route segments
    private int destY;
    private int flags;              // Route flags
    private int lastSegmentIndex;
    private NavProfile profile = NavProfile.getInstance();
    private Vector activeNames;
    private Vector upcomingNames;


    public RouteMatcher(TileData rd, int dx, int dy) {
        // Flag bits 1 and 2 (mask 3) affect matching; bit 4 changes how total time is summed.
        flags = profile.getWorthlessFlags();
        activeNames = new Vector();
        upcomingNames = new Vector();
        // setRouteData may set endX/endY from frame records. They are overwritten with the given
        // destination right after.
        setRouteData(rd);
        endX = dx;
        endY = dy;
    }

    /**
     * Match the given position against the route and fill the route state
     * @param h heading of the position
     * @param rc speed used to judge the road class
     * @return result of the match, 1 when no segment matched or more route data is needed
     */
    public final int updatePosition(int cx, int cy, int h, int rc, RouteState state) {
        int lastSegment;
        // When no segment matches, keep the raw position
        if (0 != (lastSegment = findNearestSegment(cx, cy, (short)h, rc))) {
            snapX = cx;
            snapY = cy;
            fillMatchInfo(state);
            refreshNames();
            return lastSegment;
        } else {

            // Project the position onto the matched segment
            int x1, y1, dx, dy;
            x1 = segStartX;
            y1 = segStartY;
            dx = segEndX;
            dy = segEndY;
            // Pick the closest position
            long dot,len;
            long rotate;
            // Work in coordinates shifted right by 8 so that the squared terms stay within int.
            int px = cx >> 8, py = cy >> 8;
            x1 >>= 8; y1 >>= 8;
            dx >>= 8; dy >>= 8;
            // The dot product with the end-to-start vector, divided by the length, gives the
            // distance back from the end. Example in shifted units: start (0,0), end (100,0),
            // position (60,5) give dot 4000, len 100, rotate 40, and snap x 100-40 = 60.
            dot = (x1-dx)*(px-dx)+(y1-dy)*(py-dy);
            len = Fixed16Math.sqrt((x1-dx)*(x1-dx)+(y1-dy)*(y1-dy));
            if (len != 0) {
                rotate = dot / len;
                int xp=Fixed16Math.divide((dx-x1)<<16,((int)len)<<16);
                int yp=Fixed16Math.divide((dy-y1)<<16,((int)len)<<16);
                long offset = Fixed16Math.multiply(xp,((int)rotate)<<16);
                offset>>=16;
                snapX = dx-((int)offset); snapX <<= 8;
                offset = Fixed16Math.multiply(yp,((int)rotate)<<16);
                offset>>=16;
                snapY = dy-((int)offset); snapY <<= 8;
                // Heading uses the unshifted endpoints and is then shifted right by 16.
                heading = (Fixed32Math.atan2(segEndY - segStartY, segEndX - segStartX));
                heading >>= 16;
            } else {
                rotate = 0;
                snapX = dx; snapY = dy;
            }
        }

        int result = fillMatchInfo(state);
        refreshNames();
        // If we're reaching the end of our route, prompt the search for another route
        if (GeoUtil.approxDistance(cx, cy, destX, destY) < 8045L && GeoUtil.approxDistance(cx, cy, endX, endY) > 8045L) {
            result = 1;
        }
        return result;
    }

    /**
     * Encode a serialized version of the current route data for, for example, search requests
     * @return an encoded version of the route data, or null on failure
     */
    public final String encodeRoute() {
        try {
            RouteEncoder re = new RouteEncoder();
            if (routeData == null) {
                return null;
            }
            re.setVersion(routeData.getVersion());
            re.setFlags(routeData.getFlags());
            // Iterate through the remaining segments of the route
            for (int i=currentSegment; i < segments.length; i++) {
                if (segments[i] instanceof RouteLeg) {
                    re.addRecord((RouteLeg)segments[i]);
                }
            }
            return re.encode();
        } catch (Exception e) {
            ;
        }
        // Any failure gives null, the same as having no route data.
        return null;
    }

    /**
     * Return the upcoming road names, derived by the route matcher
     * @return Vector of upcoming road names
     */
    public final Vector getUpcomingNames() {
        return upcomingNames;
    }

    /**
     * Return the active road names, derived by the route matcher
     * @return Vector of active road names
     */
    public final Vector getActiveNames() {
        return activeNames;
    }

    /**
     * Return the nth maneuver from the start of the current route
     * @param index index (zero) based of the maneuver to return
     * @return Maneuver
     */
    public final Maneuver getManeuver(int index) {
        return maneuvers[index];
    }

    /**
     * Return the total number of maneuvers along this route
     * @return
     */
    public final int getManeuverCount() {
        return maneuvers.length;
    }

    /**
     * Return the starting point of the entire route
     * @return
     */
    public final int getStartX() {
        return startX;
    }

    /**
     * Return the starting point of the entire route
     * @return
     */
    public final int getStartY() {
        return startY;
    }

    /**
     * Return the last segment of the route
     */
    public final int getLastSegmentIndex() {
        return lastSegmentIndex;
    }

    /**
     * Fill the given RouteState with current position information
     * @param state
     * @return Encoded indicator of why we should consider this a new frame:<br>
     * 2 = Indicates that we have passed a frame record
     * 3 = No further frame record was found
     */
    private int fillMatchInfo(RouteState state) {
        int result = 0;
        RouteLeg rl;
        Vector v = null;
        Feature[] segments = this.segments;
        int currentIndex = -1;

        // Find the next frame record after the current segment
        for (int i=currentSegment+1; i < segments.length; i++) {
            if (segments[i] instanceof FrameRecord) {
                currentIndex = i;
                break;
            }

        }
        // Maneuvers come from the leg directly after that frame record, and only if it has any.
        if (currentIndex != -1 && currentIndex+1 < segments.length) {
            if (segments[currentIndex+1] instanceof RouteLeg) {
                rl = (RouteLeg)segments[currentIndex+1];
                if (rl.hasManeuvers()) {
                    v = rl.getManeuvers();
                }
            }
        }
        // maneuverStart only moves forward. When it moves to a later frame record, result becomes
        // 2.
        if (currentIndex > this.maneuverStart) {
            result = 2;
            this.maneuverStart = currentIndex;
            if (currentIndex == -1) {
                return 3;
            }
        }

        int[] rs;
        // Start by counting the remaining distance in the current segment
        if (currentSegment >= 0 && currentSegment <= segments.length) {
            int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
            rl = (RouteLeg)segments[currentSegment];
            int[] p = rl.getPointIndices();
            int[] coords = this.coords;
            int segmentLen = p.length;
            int totalDistance = 0, totalTime = 0;
            y1 = snapY;
            x1 = snapX;
            for (int i=segmentPoint;i<segmentLen;i++) {
                x2 = coords[(p[i]<<1)];
                y2 = coords[(p[i]<<1) + 1];
                totalDistance += GeoUtil.approxDistance(x1, y1, x2, y2);
                x1 = x2;
                y1 = y2;
            }
            if (rl.getLength() != 0) {
                // Time is prorated by the remaining share of the leg. Example: time 120, length
                // 1000, 250 remaining gives 30.
                totalTime = rl.getTime() * totalDistance / rl.getLength();
            }
            rs = new int[] {totalDistance, totalTime};
        } else {
            rs = new int[] {0, 0};
        }

        // Add the following legs up to the next frame record with a distance
        int tx = 0, ty = 0;
        // Following legs add length and time until a frame record with nonzero distance. Frame
        // records with distance 0 do not stop the sum.
        for (int i=currentSegment+1; i < segments.length; i++) {
            if (segments[i] instanceof RouteLeg) {
                rl = (RouteLeg)segments[i];
                tx += rl.getLength();
                ty += rl.getTime();
            } else if (segments[i] instanceof FrameRecord) {
                if (((FrameRecord)segments[i]).getDistance() != 0) {
                    break;
                }
            }
        }
        // These amounts run to the next such frame record; the totals then start from them.
        distanceAhead = rs[0] + tx;
        timeAhead = rs[1] + ty;
        totalDistance = distanceAhead;
        totalTime = timeAhead;

        // Add up the all distance and time remaining on all frames
        for (int i=Math.max(maneuverStart, 0); i < segments.length; i++) {
            if (segments[i] instanceof FrameRecord) {
                totalDistance += ((FrameRecord)segments[i]).getDistance();
                if ((flags & 4) != 0) {
                    totalTime += ((FrameRecord)segments[i]).getTime();
                }
            }
            if (segments[i] instanceof RouteLeg)
            if ((flags & 4) == 0) {
                totalTime += ((RouteLeg)segments[i]).getTime();
            }
        }
        if ((flags & 4) == 0) {
            // Without bit 4, frame records after the last leg add distance / 25 as time; for
            // example 5000 adds 200. Index 0 is never visited.
            for (int i=segments.length-1; i>0; i--) {
                if (segments[i] instanceof FrameRecord) {
                    totalTime += ((FrameRecord)segments[i]).getDistance() / 25;
                } else if (segments[i] instanceof RouteLeg) {
                    break;
                }
            }
        }

        try {
            // Find the maneuver built from the upcoming frame record
            FrameRecord fr = currentIndex != -1 ? (FrameRecord)segments[currentIndex] : null;
            int maneuverIndex = 0;
            // Falls back to maneuver 0 when no maneuver was built from this frame record.
            for (int i = 0; i < maneuvers.length; i++) {
                if (maneuvers[i].getSource() == fr) {
                    maneuverIndex = i;
                    break;
                }
            }
            state.maneuverIndex = maneuverIndex;
            state.leg = maneuvers[state.maneuverIndex];
            state.distanceToNext = distanceAhead;
            state.distanceToDest = totalDistance;
            state.speedLimit = totalTime;
            state.segmentIndex = currentSegment;
            state.duration = segmentPoint;
            state.segmentCount = maneuverStart;
            state.snappedBearing = heading;
            state.snappedX = snapX;
            state.snappedY = snapY;
            state.suppressTurnSound = (state.maneuverIndex == (maneuvers.length-1));

            // Copy the route name from the current segment if it's available
            RouteLeg leg = (RouteLeg)segments[currentSegment];
            state.roadClass = leg.getRoadClass();
            // 0xFFFF marks a leg without a name. nextRoadName then keeps its previous value.
            if (0xFFFF != leg.getNameIndex()) {
                state.nextRoadName = this.names[leg.getNameIndex()];
            }
            state.maneuvers = v;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Find the route segment nearest to the given coordinate that meets the distance,
     * road class and heading requirements, and remember it as the current position.
     * @param x x coordinate
     * @param y y coordinate
     * @param targetHeading "angle" of heading, or -1 if unknown
     * @param targetRC speed used to check the road class
     * @return 0 if a segment was matched, 1 otherwise
     */
    private int findNearestSegment(int x, int y, short targetHeading, int targetRC) {
        int lx=0, ly=0, cx, cy, cd;
        // Starting at int max lets the first suitable part become the best.
        int bestDistance = 2147483647;
        final int[] coords = this.coords;
        int bestIndex = -1;
        Feature[] segments = this.segments;
        Feature rd;
        RouteLeg rl;
        encrease: {
            // The search starts at the current segment and never goes back.
            for (int i=currentSegment,l=segments.length;i < l;i++) {
                if ((rd = segments[i]) instanceof RouteLeg) {
                    rl = (RouteLeg)rd;
                } else {
                    continue;
                }
                int[] p = rl.getPointIndices();
                int type = rl.getRoadClass();
                // The road class indexes Nav.pvtValues directly, so it must lie within that array.
                int maxDistance = Nav.pvtValues[type];
                boolean live = false;
                for (int k=0,k2=p.length;k<k2;k++) {
                    int j = p[k];
                    // The first point only seeds the previous position.
                    if (!live) {
                        live = true;
                        lx = coords[(j<<1)];
                        ly = coords[(j<<1) + 1];
                        continue;
                    }
                    cx = coords[(j<<1)];
                    cy = coords[(j<<1) + 1];
                    // Parts whose ends fall in the same 256-unit cell after the shift are skipped,
                    // so len is never zero below. The previous point still moves forward.
                    if (lx >> 8 == cx >> 8 && ly >> 8 == cy >> 8) {
                        lx = cx;
                        ly = cy;
                        continue;
                    }
                    try {
                        cd = -1;
                        int dx, dy, dx2, dy2, t1, t2;
                        dx = (lx>>8);
                        dy = (ly>>8);
                        t1 = (x>>8);
                        t2 = (y>>8);
                        dx2 = (cx>>8);
                        dy2 = (cy>>8);
                        // one and two are the projections seen from each end. Opposite signs put
                        // the position beyond one end of the part.
                        int one = (dx-dx2)*(dx-t1) + (dy-dy2)*(dy-t2);
                        int two = (dx2-dx)*(dx2-t1) + (dy2-dy)*(dy2-t2);
                        long dot;
                        if ((one > 0 && two < 0) || (one < 0 && two > 0)) {
                            cd = -1;
                        } else {
                            long len, len2;
                            len = Fixed16Math.sqrt((dx-dx2)*(dx-dx2)+(dy-dy2)*(dy-dy2));
                            len2 = Fixed16Math.sqrt((t1-dx)*(t1-dx)+(t2-dy)*(t2-dy));
                            if (len != 0) {
                                // Distance to the line is the root of the squared distance to the
                                // start minus the squared projection. Example: length 100,
                                // position 30 along and 40 off gives len2 50, one/len 30, and the
                                // root of 2500-900, which is 40.
                                dot = len2*len2 - (one / len) * (one / len);
                                cd = (int)Fixed16Math.sqrt((int)dot);
                            } else {
                                cd = (int)len2;
                            }
                        }
                    } catch (Exception e) {
                        // A failed computation gives MAX_VALUE, which never passes the maxDistance
                        // test.
                        cd = Integer.MAX_VALUE;
                    }
                    if (cd == -1) {
                        // Projection falls outside the part, use the distance to its start
                        int dx, dy;
                        // cd stays -1 when either axis offset reaches maxDistance.
                        dx = Math.abs(lx - x) >> 8;
                        dy = Math.abs(ly - y) >> 8;
                        if (dx < maxDistance && dy < maxDistance) {
                            cd = Fixed16Math.sqrt(dx*dx+dy*dy);
                        }
                    }
                    boolean suitable = false;
                    // A part is suitable when it lies within maxDistance. With a known heading, a
                    // part of road class above 4 is also suitable if the caller's value is within
                    // 6 of the class step and flag bits 1 and 2 are clear.
                    if (cd >= 0 && cd < maxDistance) {
                        suitable = true;
                    } else if (cd > 0 && type > 4 && targetHeading != -1) {
                        // Speed step used for this road class
                        int typeSpeed;
                        // Same step table as RouteCursor.findSegment.
                        switch (type) {
                            case 2: typeSpeed = 11; break;
                            case 3: typeSpeed = 15; break;
                            case 5: typeSpeed = 26; break;
                            case 6: typeSpeed = 31; break;
                            case 7: typeSpeed = 35; break;
                            default: typeSpeed = 20; break;
                        }
                        if (Math.abs(typeSpeed - targetRC) < 7 && (flags & 3) == 0) {
                            suitable = true;
                        }
                    }

                    if (cd >= 0 && suitable) {

                        // Check that the heading is not more than pvtMode
                        if (targetHeading != -1) {
                            // Convert to approximate "angle"
                            int angle = (Fixed32Math.atan2(cy - ly, cx - lx)) >> 16;
                            // The difference, wrapped to half a turn either way, is compared
                            // with Nav.pvtMode.
                            int dh = Math.abs((short)(targetHeading - angle));
                            if (dh > Nav.pvtMode) {
                                lx = cx;
                                ly = cy;
                                continue;
                            }
                        }

                        // Candidates must keep getting closer; the first one that is no closer
                        // ends the search.
                        if (cd >= bestDistance) {
                            break encrease;
                        }
                        bestDistance = cd;
                        // Stash the information about the best segment for near searches
                        bestIndex = i;
                        // Fields are written at once, so a later, closer part overwrites them.
                        // snapX/snapY hold the raw position until updatePosition projects it.
                        this.currentSegment = bestIndex;
                        // k is the index of the part's end point within the leg.
                        this.segmentPoint = k;
                        this.snapX = x;
                        this.snapY = y;
                        this.segStartX = lx;
                        this.segStartY = ly;
                        this.segEndX = cx;
                        this.segEndY = cy;
                    } else if (bestIndex != -1) {
                        // After a match, the first unsuitable part ends the search.
                        break encrease;
                    }
                    lx = cx;
                    ly = cy;

                }
                // Once we find the closest road, bail out of the search
                if (bestIndex != -1) {
                    break encrease;
                }
            }
            // Falling out of the loop returns 1.
            return 1;
        }

        // Leaving the block by break returns 0.
        return 0;
    }

    /**
     * Load route data into local working set
     */
    private void setRouteData(TileData rd) {
        routeData = rd;
        if (rd != null) {
            coords = rd.getCoordinates();
            segments = rd.getFeatures();
            names = rd.getNames();
        } else {
            segments = null;
            coords = null;
            names = null;
            maneuverStart = 0;
            return;
        }

        // Determine the current segment, we'll assume that we start with the first available segment
        for (int i=0,l=segments.length; i<l; i++) {
            if (segments[i] instanceof RouteLeg) {
                RouteLeg rl = (RouteLeg)segments[i];
                // currentSegment is set before the empty check, so if every leg is empty it ends
                // on the last leg.
                currentSegment = i;
                segmentPoint = 0;   // Never start in the middle of a segment
                int[] p = rl.getPointIndices();
                if (p.length == 0) {
                    continue;
                }
                int index = p[0];
                startX = coords[(index<<1)];
                startY = coords[(index<<1) + 1];
                break;
            }
        }
        // Determine when the first available maneuver segment starts
        maneuverStart = -1;
        Vector v = new Vector();
        FrameRecord fr;
        for (int i=0,l=segments.length,index;i<l;i++) {
            if (segments[i] instanceof FrameRecord) {
                if (maneuverStart == -1) {
                    maneuverStart = i;
                }
                // Extract the destination from the current maneuver
                fr = (FrameRecord)segments[i];
                // A frame record's index points straight into coords without doubling. The last
                // frame record decides endX/endY, and an out-of-range index sets both to 0.
                index = fr.getCoordinateIndex();
                try {
                    endX = coords[index];
                    endY = coords[index+1];
                } catch (Exception e) {
                    endX = endY = 0;
                }
                v.addElement(new Maneuver((FrameRecord)segments[i], names));
            } else if (segments[i] instanceof RouteLeg) {
                RouteLeg rl = (RouteLeg)segments[i];
                int[] p = rl.getPointIndices();
                if (p.length == 0) {
                    continue;
                }
                lastSegmentIndex = i;
                // destX/destY end at the last point of the last leg that has points.
                index = p[p.length-1] << 1;
                try {
                    destX = coords[index];
                    destY = coords[index+1];
                } catch (Exception e) {
                    destX = destY = 0;
                }
            }
        }
        
        maneuvers = new Maneuver[v.size()];
        v.copyInto(maneuvers);
        refreshNames();
    }

    /**
     * Update the active and upcoming names vectors
     *
     */
    private final void refreshNames() {
        String dest;
        int k;
        FrameRecord fr;
        activeNames.removeAllElements();
        upcomingNames.removeAllElements();
        // Names from frame records before maneuverStart are active; from maneuverStart on they are
        // upcoming. 0xFFFF marks an unused name slot.
        for (int i = 0; i < maneuverStart; i++) {
            if (segments[i] instanceof FrameRecord) {
                fr = (FrameRecord)segments[i];
                if (fr.getPrimaryNameIndex() != 0xFFFF) {
                    dest = names[fr.getPrimaryNameIndex()];
                    activeNames.addElement(dest);
                }
                if (fr.getSecondNameIndex() != 0xFFFF) {
                    dest = names[fr.getSecondNameIndex()];
                    activeNames.addElement(dest);
                }
                if (fr.getThirdNameIndex() != 0xFFFF) {
                    dest = names[fr.getThirdNameIndex()];
                    activeNames.addElement(dest);
                }
            }
        }
        for (int i = Math.max(maneuverStart, 0); i < segments.length; i++) {
            if (segments[i] instanceof FrameRecord) {
                fr = (FrameRecord)segments[i];
                if (fr.getPrimaryNameIndex() != 0xFFFF) {
                    dest = names[fr.getPrimaryNameIndex()];
                    upcomingNames.addElement(dest);
                }
                if (fr.getSecondNameIndex() != 0xFFFF) {
                    dest = names[fr.getSecondNameIndex()];
                    upcomingNames.addElement(dest);
                }
                if (fr.getThirdNameIndex() != 0xFFFF) {
                    dest = names[fr.getThirdNameIndex()];
                    upcomingNames.addElement(dest);
                }
            }
        }
        // Remove any duplicates between active and upcoming vectors
        String sk;
        // Each occurrence in upcomingNames removes one matching entry from activeNames.
        for (int i = 0, l = upcomingNames.size(); i < l; i++) {
            sk = (String)upcomingNames.elementAt(i);
            k = activeNames.indexOf(sk);
            if (k != -1) {
                activeNames.removeElement(sk);
            }
        }
    }
}
