/*
 * Matches GPS positions to a route bundle and reports the progress. The constructor's setRoute
 * caches the route's coordinate pairs, records and strings. It then picks the start point, the
 * first guidance point as the boundary, the stop list and the final point. Each updatePosition
 * call runs findSegment to find the nearest point pair at or after the current segment, and
 * projects the position onto that pair. matchSegment then fills the caller's MatchResult with the
 * distance and time left, and updateNames rebuilds the passed and remaining name lists.
 * segmentIndex only moves forward, because every search starts at it.
 */
package unnamed;

import java.util.Vector;

/**
 * Tracks the user's progress along a route, keeping distance and time
 *  information and the names of the passed and remaining guidance points.
 *
 */
public final class RouteTracker {
    /**
     * Kept for describe; null means no route was given.
     */
    private TileBundle source;
    /**
     * Point coordinates, stored as x,y pairs.
     */
    private int[] coordinates;
    /**
     * Records in route order, mixing ChainSegment and GuidancePoint entries.
     */
    private Callback[] segments;
    /**
     * One ParsedEntry per guidance point, in the order of the records.
     */
    private ParsedEntry[] stops;
    private String[] names;
    /**
     * Record index of the chain segment that was last matched.
     */
    private int segmentIndex;

    /**
     * Record index of the next guidance point ahead. Points before it count as passed, and the
     * value only rises in matchSegment.
     */
    private int boundaryIndex;

    /**
     * Index in the current segment's point list of the end of the matched pair. Remaining distance
     * is summed from this point.
     */
    private int stopIndex;
    /**
     * Total time to the end of the route, as built in matchSegment.
     */
    private int distanceTotal;
    /**
     * Time up to the next guidance point that has a distance.
     */
    private int lengthTotal;
    /**
     * Distance up to the next guidance point that has a distance.
     */
    private int baseDistance;
    /**
     * Distance to the end of the route: baseDistance plus the distances of the guidance points
     * from the boundary on.
     */
    private int fullDistance;

    /**
     * Ends of the matched point pair, at full resolution.
     */
    private int segStartX;

    private int segStartY;

    private int segEndX;

    private int segEndY;
    /**
     * Direction of the matched pair, kept as the upper 16 bits of the atan2 result.
     */
    private int bearing;
    private int curX;

    private int curY;

    /**
     * End point of the last chain that has points; used by the arrival test in updatePosition.
     */
    private int lastX;
    private int lastY;
    /**
     * Settings bits. Bit 4 chooses guidance-point times over chain times, and a set bit 1 or 2
     * turns off the rate fallback in findSegment.
     */
    private int flags;
    /**
     * Record index of the last chain segment that has points.
     */
    private int lastSegment;

    private SettingsStore settings;

    /**
     * First point of the first chain segment that has points.
     */
    private int startX;
    private int startY;
    /**
     * Reference point for the arrival test.
     */
    private int pointX;
    private int pointY;
    private Vector passedNames;
    private Vector remainingNames;

    public RouteTracker(TileBundle route2, int pointLat, int pointLon) {
        this.settings = SettingsStore.getInstance();
        this.flags = settings.getFlags();
        passedNames = new Vector();
        remainingNames = new Vector();

        this.setRoute(route2);

        // Assigned after setRoute, so the arguments replace the guidance-point coordinates that
        // setRoute left here.
        this.pointX = pointLat;
        this.pointY = pointLon;
    }

    public final int updatePosition(int lon, int lat, int heading, int mechanismType, MatchResult result) {
        int status = this.findSegment(lon, lat, (short) heading, mechanismType);
        // findSegment returns only 0 or 1. On 1 the raw position is kept and matchSegment still
        // fills result, but its status is dropped and 1 is returned.
        if (0 != status) {
            this.curX = lon;
            this.curY = lat;
            this.matchSegment(result);

            this.updateNames();
            return status;
        }

        // project the position onto the current segment, working at 1/256 resolution
        int fromX = this.segStartX >> 8;
        int fromY = this.segStartY >> 8;
        int toX = this.segEndX >> 8;
        int toY = this.segEndY >> 8;
        // Projects at 1/256 resolution: dot divided by length gives the distance back from the end
        // point, and cur is the end point minus that much along the direction. For example, with
        // from (0,0), to (10,0) and position (4,3): dot = -10 * -6 = 60 and length = 10, so along
        // = 6 and cur = (10 - 6, 0) = (4, 0). That is then shifted back up by 8 bits.
        long dot = (fromX - toX) * ((lon >> 8) - toX) + (fromY - toY) * ((lat >> 8) - toY);
        long length;
        // When the pair collapses to one point at this resolution, the bearing keeps its previous
        // value.
        if ((length = FixedMath.isqrt((fromX - toX) * (fromX - toX) + (fromY - toY) * (fromY - toY))) != 0L) {
            long along = dot / length;
            int dirX = FixedMath.divideFixed(toX - fromX << 16, (int) (length << 16));
            int dirY = FixedMath.divideFixed(toY - fromY << 16, (int) (length << 16));
            this.curX = toX - (FixedMath.multiplyFixed(dirX, (int) along << 16) >> 16) << 8;
            this.curY = toY - (FixedMath.multiplyFixed(dirY, (int) along << 16) >> 16) << 8;
            this.bearing = FixedMath2.atan2(this.segEndY - this.segStartY, this.segEndX - this.segStartX);
            this.bearing >>= 16;
        } else {
            this.curX = toX;
            this.curY = toY;
        }

        int matchStatus = this.matchSegment(result);

        this.updateNames();
        // Near the final point but away from the reference point, the status is forced to 1 and
        // matchSegment's status is replaced.
        if (UnitFormat.estimateDistance(lon, lat, this.lastX, this.lastY) < 8045L
                && UnitFormat.estimateDistance(lon, lat, this.pointX, this.pointY) > 8045L) {
            matchStatus = 1;
        }

        return matchStatus;
    }

    /**
     * Encodes the chain segments from the current one to the end, sized by the bundle's count and
     * total. It returns null when there is no route or when any step throws.
     */
    public final String describe() {
        try {
            LayerEncoder layer = new LayerEncoder();

            if (this.source == null)
                return null;

            layer.setWidth(this.source.getCount());
            layer.setDepth(this.source.getTotal());

            for (int i = this.segmentIndex; i < this.segments.length; i++)
                if (this.segments[i] instanceof ChainSegment)
                    layer.addSample((ChainSegment) this.segments[i]);

            return layer.toBytes();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the live Vector, which updateNames empties and refills in place. A caller holding it
     * sees its contents change after the next update.
     */
    public final Vector getRemainingNames() {
        return this.remainingNames;
    }

    public final Vector getPassedNames() {
        return this.passedNames;
    }

    public final ParsedEntry getStop(int idx) {
        return this.stops[idx];
    }

    public final int getStopCount() {
        return this.stops.length;
    }

    public final int getStartX() {
        return this.startX;
    }

    public final int getStartY() {
        return this.startY;
    }

    public final int getLastSegment() {
        return this.lastSegment;
    }

    /**
     * Returns 2 when the first guidance point after the current segment lies beyond boundaryIndex,
     * which then moves up to it; otherwise it returns 0.
     */
    private int matchSegment(MatchResult result) {
        int status = 0;

        // first guidance point after the current segment
        int nextStopIndex = -1;
        for (int i = this.segmentIndex + 1; i < this.segments.length; i++) {
            if (this.segments[i] instanceof GuidancePoint) {
                nextStopIndex = i;
                break;
            }
        }

        if (nextStopIndex > this.boundaryIndex) {
            status = 2;
            this.boundaryIndex = nextStopIndex;
            if (nextStopIndex == -1)
                return 3;
        }

        // distance and time left on the current segment
        int[] current;
        // Adds the distance from the current position through the rest of the segment's points,
        // starting at stopIndex. Time is scaled in proportion to that distance: for example, time
        // 120, length 1000 and distance 250 give 30. A length of 0 gives time 0.
        if (this.segmentIndex >= 0 && this.segmentIndex <= this.segments.length) {
            ChainSegment segment = (ChainSegment) this.segments[this.segmentIndex];
            int[] points = segment.getPointIndices();
            int distance = 0;
            int time = 0;
            int fromX = this.curX;
            int fromY = this.curY;
            for (int p = this.stopIndex; p < points.length; p++) {
                int toX = this.coordinates[points[p] << 1];
                int toY = this.coordinates[(points[p] << 1) + 1];
                distance = (int) (distance + UnitFormat.estimateDistance(fromX, fromY, toX, toY));
                fromX = toX;
                fromY = toY;
            }
            if (segment.getLength() != 0) {
                time = segment.getTime() * distance / segment.getLength();
            }
            current = new int[]{distance, time};
        } else {
            current = new int[]{0, 0};
        }

        // following segments up to the next guidance point that has a distance
        int nextDistance = 0;
        int nextTime = 0;
        // Adds the whole length and time of each following chain. It stops at the first guidance
        // point with a nonzero distance, and guidance points with zero distance are stepped over.
        for (int i = this.segmentIndex + 1; i < this.segments.length; i++) {
            if (this.segments[i] instanceof ChainSegment) {
                ChainSegment segment = (ChainSegment) this.segments[i];
                nextDistance += segment.getLength();
                nextTime += segment.getTime();
            } else if (this.segments[i] instanceof GuidancePoint
                    && ((GuidancePoint) this.segments[i]).getDistance() != 0) {
                break;
            }
        }

        // The two "full" values start from the near stretch and grow to the end of the route in
        // the loops below.
        this.baseDistance = current[0] + nextDistance;
        this.lengthTotal = current[1] + nextTime;
        this.fullDistance = this.baseDistance;
        this.distanceTotal = this.lengthTotal;

        // From the boundary on, each guidance point adds its distance. Time comes from guidance
        // points when bit 4 is set, and from chains otherwise.
        for (int i = Math.max(this.boundaryIndex, 0); i < this.segments.length; i++) {
            if (this.segments[i] instanceof GuidancePoint) {
                GuidancePoint point = (GuidancePoint) this.segments[i];
                this.fullDistance += point.getDistance();
                if ((this.flags & 4) != 0) {
                    this.distanceTotal += point.getTime();
                }
            }
            if (this.segments[i] instanceof ChainSegment && (this.flags & 4) == 0) {
                this.distanceTotal += ((ChainSegment) this.segments[i]).getTime();
            }
        }

        // With bit 4 clear, each guidance point after the last chain (scanning back to index 1)
        // adds its distance divided by 25 to the time; for example, 500 adds 20.
        if ((this.flags & 4) == 0) {
            for (int i = this.segments.length - 1; i > 0; i--) {
                if (this.segments[i] instanceof GuidancePoint) {
                    this.distanceTotal += ((GuidancePoint) this.segments[i]).getDistance() / 25;
                } else if (this.segments[i] instanceof ChainSegment) {
                    break;
                }
            }
        }

        // A failed cast stops filling result. Fields already set keep their new values, and status
        // is still returned. With no guidance point ahead, no stop matches and index 0 is used.
        try {
            // Stops are matched by object identity with the next guidance point. If none matches,
            // index 0 is used.
            GuidancePoint nextStop = nextStopIndex != -1 ? (GuidancePoint) this.segments[nextStopIndex] : null;
            int matched = 0;
            for (int k = 0; k < this.stops.length; k++) {
                if (this.stops[k].getRaw() == nextStop) {
                    matched = k;
                    break;
                }
            }

            result.stopIndex = matched;
            result.stop = this.stops[result.stopIndex];
            result.distance = this.baseDistance;
            result.totalDistance = this.fullDistance;
            result.totalTime = this.distanceTotal;
            result.segmentIndex = this.segmentIndex;
            result.pointIndex = this.stopIndex;
            result.boundaryIndex = this.boundaryIndex;
            result.bearing = this.bearing;
            result.x = this.curX;
            result.y = this.curY;
            // True only when the matched stop is the last one in the list.
            result.lastStop = result.stopIndex == this.stops.length - 1;

            ChainSegment segment = (ChainSegment) this.segments[this.segmentIndex];
            result.roadClass = segment.getRoadClass();
            // 65535 means the segment has no name, and result.streetName is then left as it was.
            if (65535 != segment.getNameIndex()) {
                result.streetName = this.names[segment.getNameIndex()];
            }
            return status;
        } catch (Exception e) {
        }
        return status;
    }

    private void setRoute(TileBundle route) {
        this.source = route;
        if (route != null) {
            this.coordinates = route.getInts();
            this.segments = route.getRecords();
            this.names = route.getStrings();

            // Takes the first chain segment that has points as the current one, and its first
            // point as the start. Chains with no points are passed over.
            for (int i = 0; i < this.segments.length; i++)
                if (this.segments[i] instanceof ChainSegment) {
                    ChainSegment lns = (ChainSegment) this.segments[i];
                    this.segmentIndex = i;
                    this.stopIndex = 0;

                    int[] idx;
                    if ((idx = lns.getPointIndices()).length != 0) {
                        this.startX = this.coordinates[idx[0] << 1];
                        this.startY = this.coordinates[(idx[0] << 1) + 1];
                        break;
                    }
                }

            this.boundaryIndex = -1;

            Vector stops2 = new Vector();
            int[] cp;

            // In one pass over the records, the first guidance point becomes the boundary and each
            // guidance point becomes a stop. The last chain with points sets lastSegment and the
            // final point. A coordinate index out of range gives 0,0.
            for (int p = 0; p < this.segments.length; p++) {
                if (this.segments[p] instanceof GuidancePoint) {
                    if (this.boundaryIndex == -1)
                        this.boundaryIndex = p;

                    int cpIdx = ((GuidancePoint) this.segments[p]).getPointIndex();

                    try {
                        this.pointX = this.coordinates[cpIdx];
                        this.pointY = this.coordinates[cpIdx + 1];
                    } catch (Exception e) {
                        this.pointX = 0;
                        this.pointY = 0;
                    }

                    stops2.addElement(new ParsedEntry((GuidancePoint) this.segments[p], this.names));
                } else if (this.segments[p] instanceof ChainSegment) {
                    cp = ((ChainSegment) this.segments[p]).getPointIndices();
                    if (cp.length == 0)
                        continue;
                    int cpIdxX = cp[cp.length - 1];
                    cpIdxX <<= 1; // x,y

                    this.lastSegment = p;

                    try {
                        this.lastX = this.coordinates[cpIdxX];
                        this.lastY = this.coordinates[cpIdxX + 1];
                    } catch (Exception e) {
                        this.lastX = 0;
                        this.lastY = 0;
                    }
                }
            }

            this.stops = new ParsedEntry[stops2.size()];
            stops2.copyInto(this.stops);

            // Fills the name lists now, so the getters have data before the first update.
            this.updateNames();

        } else {
            // With no route, stops stays unset and boundaryIndex is 0.
            this.coordinates = null;
            this.segments = null;
            this.names = null;
            this.boundaryIndex = 0;
        }
    }

    /**
     * Looks for the route segment closest to the position.
     *
     * @return 0 when a matching segment was found, 1 otherwise
     */
    private int findSegment(int x, int y, short heading, int rateType) {
        // Walks consecutive point pairs at 1/256 resolution, from the current segment forward, and
        // skips pairs that collapse to one point. It returns 0 as soon as a match stops improving
        // or is followed by a pair that is not near, or at the end of the first chain that had a
        // match.
        int[] coordinates = this.coordinates;
        Callback[] segments = this.segments;
        int prevX = 0;
        int prevY = 0;
        int bestDistance = Integer.MAX_VALUE;
        int bestSegment = -1;
        for (int seg = this.segmentIndex; seg < segments.length; seg++) {
            Callback record;
            if ((record = segments[seg]) instanceof ChainSegment) {
                ChainSegment chain = (ChainSegment) record;
                int[] points = chain.getPointIndices();
                int roadClass = chain.getRoadClass();
                int radius = RoutingConstants.matchRadii[roadClass];
                boolean started = false;
                for (int p = 0; p < points.length; p++) {
                    int point = points[p];
                    if (!started) {
                        prevX = coordinates[point << 1];
                        prevY = coordinates[(point << 1) + 1];
                        started = true;
                    } else {
                        int nextX = coordinates[point << 1];
                        int nextY = coordinates[(point << 1) + 1];
                        if (prevX >> 8 != nextX >> 8 || prevY >> 8 != nextY >> 8) {
                            int distance;
                            try {
                                int ax = prevX >> 8;
                                int ay = prevY >> 8;
                                int bx = nextX >> 8;
                                int by = nextY >> 8;
                                int px = x >> 8;
                                int py = y >> 8;
                                // dotA and dotB with opposite signs mean the position projects
                                // past one end, which is marked -1. Otherwise the distance to the
                                // line is sqrt(|ap|^2 - (dotA/|ab|)^2). For example, with a (0,0),
                                // b (10,0) and p (4,3): dotA = 40 and dotB = 60, and the result is
                                // sqrt(25 - 16) = 3.
                                int dotA = (ax - bx) * (ax - px) + (ay - by) * (ay - py);
                                int dotB = (bx - ax) * (bx - px) + (by - ay) * (by - py);
                                if (dotA > 0 && dotB < 0 || dotA < 0 && dotB > 0) {
                                    distance = -1;
                                } else {
                                    long segmentLength = FixedMath.isqrt((ax - bx) * (ax - bx) + (ay - by) * (ay - by));
                                    long pointDistance = FixedMath.isqrt((px - ax) * (px - ax) + (py - ay) * (py - ay));
                                    distance = segmentLength != 0L
                                            ? (int) FixedMath.isqrt((int) (pointDistance * pointDistance
                                                    - dotA / segmentLength * (dotA / segmentLength)))
                                            : (int) pointDistance;
                                }
                            } catch (Exception e) {
                                distance = Integer.MAX_VALUE;
                            }

                            if (distance == -1) {
                                // Past the end of the pair, distance is taken to the pair's first
                                // point, but only inside a square of the match radius; outside it
                                // the value stays -1 and the pair does not count.
                                int dx = Math.abs(prevX - x) >> 8;
                                int dy = Math.abs(prevY - y) >> 8;
                                if (dx < radius && dy < radius) {
                                    distance = FixedMath.isqrt(dx * dx + dy * dy);
                                }
                            }

                            boolean near = false;
                            if (distance >= 0 && distance < radius) {
                                near = true;
                            } else if (distance > 0 && roadClass > 4 && heading != -1) {
                                int expectedRate;
                                switch (roadClass) {
                                    case 2:
                                        expectedRate = 11;
                                        break;
                                    case 3:
                                        expectedRate = 15;
                                        break;
                                    case 5:
                                        expectedRate = 26;
                                        break;
                                    case 6:
                                        expectedRate = 31;
                                        break;
                                    case 7:
                                        expectedRate = 35;
                                        break;
                                    default:
                                        expectedRate = 20;
                                        break;
                                }
                                if (Math.abs(expectedRate - rateType) < 7 && (this.flags & 3) == 0) {
                                    near = true;
                                }
                            }

                            if (distance >= 0 && near) {
                                int delta;
                                // A direction far from the heading rejects the pair. Its end
                                // becomes prev, so the next pair starts where this one ends.
                                if (heading != -1 && (delta = Math.abs((short) (heading
                                        - (FixedMath2.atan2(nextY - prevY, nextX - prevX) >> 16)))) > RoutingConstants.maxHeadingDelta) {
                                    prevX = nextX;
                                    prevY = nextY;
                                    continue;
                                }
                                // Distances grow once the search has moved past the closest pair,
                                // so the first pair that is no closer ends the search with the
                                // earlier match kept.
                                if (distance >= bestDistance) {
                                    return 0;
                                }
                                bestDistance = distance;
                                bestSegment = seg;
                                this.segmentIndex = seg;
                                this.stopIndex = p;
                                this.curX = x;
                                this.curY = y;
                                this.segStartX = prevX;
                                this.segEndX = nextX;
                                this.segStartY = prevY;
                                this.segEndY = nextY;
                            } else if (bestSegment != -1) {
                                return 0;
                            }
                        }
                        prevX = nextX;
                        prevY = nextY;
                    }
                }
            }
            if (bestSegment != -1) {
                return 0;
            }
        }
        // Nothing matched, so segmentIndex and the other match fields keep their old values.
        return 1;
    }

    /**
     * Collects the names of the guidance points before and after the boundary;
     *  names that are still ahead are not listed as passed.
     */
    private void updateNames() {
        // Each guidance point gives up to three names, and 65535 marks an empty slot.
        this.passedNames.removeAllElements();
        this.remainingNames.removeAllElements();

        for (int i = 0; i < this.boundaryIndex; i++) {
            if (this.segments[i] instanceof GuidancePoint) {
                GuidancePoint point = (GuidancePoint) this.segments[i];
                if (point.getNameIndex() != 65535)
                    this.passedNames.addElement(this.names[point.getNameIndex()]);
                if (point.getSecondNameIndex() != 65535)
                    this.passedNames.addElement(this.names[point.getSecondNameIndex()]);
                if (point.getThirdNameIndex() != 65535)
                    this.passedNames.addElement(this.names[point.getThirdNameIndex()]);
            }
        }

        for (int i = Math.max(this.boundaryIndex, 0); i < this.segments.length; i++) {
            if (this.segments[i] instanceof GuidancePoint) {
                GuidancePoint point = (GuidancePoint) this.segments[i];
                if (point.getNameIndex() != 65535)
                    this.remainingNames.addElement(this.names[point.getNameIndex()]);
                if (point.getSecondNameIndex() != 65535)
                    this.remainingNames.addElement(this.names[point.getSecondNameIndex()]);
                if (point.getThirdNameIndex() != 65535)
                    this.remainingNames.addElement(this.names[point.getThirdNameIndex()]);
            }
        }

        // removeElement drops only the first copy, so a name listed twice as passed keeps one copy
        // there.
        for (int i = 0; i < this.remainingNames.size(); i++) {
            String name = (String) this.remainingNames.elementAt(i);
            if (this.passedNames.indexOf(name) != -1)
                this.passedNames.removeElement(name);
        }
    }
}
