/*
 * Matches a position with a heading against a stored route of segment and link primitives, and
 * reports progress along it. The constructor loads the route through setRoute, which records the
 * start point, the first link, the route end and one LinkHandle per link. Each match call runs
 * findMatch, which searches forward from the current step for the nearest edge within a road-class
 * search radius. fillResult then fills a RouteResult with distances, times, the next link and
 * street data, and updateNames splits link names into passed and upcoming lists. stepIndex,
 * segmentPointIndex and firstLinkIndex persist between calls and only move forward, so matching
 * never goes back along the route.
 */
package unnamed;

import java.util.Vector;

public final class RouteMatcher
{
    /**
     * Kept for getRouteName's id and version; null after a null route.
     */
    private MapData route;
    /**
     * Flat coordinate array: point n has its x at index 2n and its y at 2n+1, as the <<1 indexing
     * shows.
     */
    private int[] routeX;
    /**
     * Route primitives in order; segments and links may be interleaved and are told apart with
     * instanceof.
     */
    private Primitive[] routeSteps;
    /**
     * One handle per LinkElement, in route order; filled only by setRoute for a non-null route.
     */
    private LinkHandle[] routeLinks;
    private String[] routeNames;
    private int stepIndex; // what is the current SegmentElement
    private int segmentPointIndex; // what point on that
                                            // SegmentElement
    private int firstLinkIndex; // what is the next LinkElement; -1 when there
                        // is none
    private int heading;
    private int matchedX, matchedY; // point on segment matched to
    private int matchX1, matchY1; // end-point of segment which actually
                                            // matched
    private int matchX2, matchY2; // end-point of segment which actually
                                            // matched
    private int routeEndX, routeEndY; // end point of the last segment
    private int currentX, currentY; // where are we?
    private int startX, startY; // where do we begin?
    /**
     * Profile flags: mask 4 makes link times, instead of segment times, count toward
     * timeAheadWithLinks; masks 1 and 2 both clear allow the road-class fallback in findMatch.
     */
    private int worthlessFlags;
    private int timeAheadWithLinks;
    private int timeAhead;
    private int distanceAhead;
    private int distanceAheadWithLinks;
    /**
     * Index of the last segment that has points, set by setRoute; the local of the same name in
     * fillResult does not change it.
     */
    private int segmentIndex;
    /**
     * Cleared and refilled in place by updateNames, so references handed out by the getters see
     * each update.
     */
    private Vector namesAhead;
    private Vector namesBehind;

    private NavProfile clock;

    public RouteMatcher(MapData route, int x, int y)
    {
        this.clock = NavProfile.getInstance();
        this.worthlessFlags = clock.getWorthlessFlags();
        this.namesAhead = new Vector();
        this.namesBehind = new Vector();
        // setRoute runs first, so the x and y given here replace the last-link position that
        // setRoute writes into currentX and currentY.
        this.setRoute(route);
        
        this.currentX = x;
        this.currentY = y;
    }

    /**
     * Returns 1 when findMatch accepts nothing; otherwise fillResult's status, forced to 1 near
     * the route end. The angle argument reaches findMatch as its road value.
     */
    public int match(int x, int y, int direction, int angle, RouteResult result)
    {
        int res;

        int res1 = this.findMatch(x, y, (short) direction, angle);
        // findMatch returns nonzero only when no edge from stepIndex on was accepted; then the raw
        // position stands as the match and the stored edge ends are left alone.
        if (0 != res1)
        {
            this.matchedX = x;
            this.matchedY = y;
            res = res1;
            this.fillResult(result);
            this.updateNames();

            return res;
        }

        // no segment matched: project the position onto the last matched
        // segment edge
        
        long dot;
        long mag;

        int x1 = this.matchX1;
        int y1 = this.matchY1;
        int x2 = this.matchX2;
        int y2 = this.matchY2;
        // Work is done on coordinates shifted right by 8, and the result is shifted back up by 8,
        // so the low 8 bits of the match are zero.
        int xm = x >> 8;
        int ym = y >> 8;
        x1 = x1 >> 8;
        x2 = x2 >> 8;
        y1 = y1 >> 8;
        y2 = y2 >> 8;

        // dot is (P1-P2)·(M-P2); divided by the edge length it is how far M's projection lies from
        // P2 toward P1. Example: P1 (0,0), P2 (10,0), M (4,3) give dot 60 and length 10, so 6;
        // moving 6 from P2 toward P1 gives the match (4,0).
        dot = (x1 - x2)*(xm - x2) + (y1 - y2)*(ym - y2);
        mag = FixedPoint.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));

        // A zero length means both edge ends coincide, so the end point is used as the match.
        if (mag != 0)
        {
            // Find (interpolated) coordinates of closest point on line
            // (x1,y1)->(x2,y2)
            dot = dot / mag; // (1 / mag) * dot
            
            // Unit direction from P1 to P2 in 16.16, made by shifting both operands up 16 before
            // the divide.
            int unitx = x2 - x1;
            unitx = unitx << 16;
            unitx = FixedPoint.divide(unitx, (int)(mag<<16)); // (x2-x1)/mag
            
            int unity = y2 - y1;
            unity = unity << 16;
            unity = FixedPoint.divide(unity, (int)(mag<<16)); // (y2-y1)/mag
                        
            int dotmag = (int)(dot<<16);
            
            int matchx = FixedPoint.multiply(unitx, dotmag); // (x2-x1)/mag * dot
            matchx = matchx >> 16; // translate back to int from 16.16 fixed
            
            matchx = x2 - matchx;
            this.matchedX = matchx << 8;


            int matchy = FixedPoint.multiply(unity, dotmag); // (y2-y1)/mag * dot
            matchy = matchy >> 16; // translate back to int from 16.16 fixed
            
            matchy = y2 - matchy;
            this.matchedY = matchy << 8;


            // compute our heading
            this.heading = FixedMath.atan2(this.matchY2 - this.matchY1, this.matchX2 - this.matchX1);
            this.heading = this.heading >> 16;
        }
        else
        {
            this.matchedX = x2;
            this.matchedY = y2;
        }

        res = this.fillResult(result);
        this.updateNames();

        // report 1 when the position is within about 5 miles of the route end
        // but farther than that from the current location
        long dRoute = DistanceMath.distance(x, y, this.routeEndX, this.routeEndY);
        if ((dRoute < (5*1609)) && (DistanceMath.distance(x, y, this.currentX, this.currentY) > (5*1609)))
        {
            res = 1;
        }
        
        return res;
    }
    
    /**
     * Builds a name from the route id, version and each segment from the current step on; returns
     * null for a null route or when any step throws.
     */
    public final String getRouteName()
    {
        String name = null;

        try
        {
            RouteNameBuilder routeNameBuilder = new RouteNameBuilder();

            if (this.route == null)
            {
                return name;
            }

            routeNameBuilder.setRouteId(this.route.getRouteId());
            routeNameBuilder.setRouteVersion(this.route.getRouteVersion());

            // Only segments are added; links are passed over.
            for (int i = this.stepIndex; i < this.routeSteps.length; i++)
            {
                if (this.routeSteps[i] instanceof SegmentElement)
                {
                    routeNameBuilder.addSegment((SegmentElement) this.routeSteps[i]);
                }
            }

            name = routeNameBuilder.build();
        }
        catch (Exception ex)
        {
            name = null;
        }

        return name;
    }

    public final Vector getNamesBehind()
    {
        return this.namesBehind;
    }

    public final Vector getNamesAhead()
    {
        return this.namesAhead;
    }

    /**
     * The index must lie in 0..getLinkCount()-1.
     */
    public final LinkHandle getLink (int index)
    {
        return this.routeLinks[index];
    }
    
    public final int getLinkCount ()
    {
        return this.routeLinks.length;
    }
    
    /**
     * First point of the first segment that has points, in routeX units; stays 0 when no segment
     * has points.
     */
    public final int getSegmentX()
    {
        return this.startX;
    }
    
    public final int getSegmentY()
    {
        return this.startY;
    }
    
    /**
     * Index of the last segment with points, as set by setRoute.
     */
    public final int getSegmentIndex()
    {
        return this.segmentIndex;
    }
    
    /**
     * Returns 2 when the next link after stepIndex lies beyond firstLinkIndex, else 0, and fills
     * result plus the distance and time fields as it goes.
     */
    private int fillResult(RouteResult result)
    {
        int stat = 0;

        // where is the next link?
        int linkIndex = -1;
        // First link after the current step, or -1 when none follows.
        for (int i = this.stepIndex+1; i<this.routeSteps.length; i++)
        {
            Primitive prim = this.routeSteps[i];
            if (prim instanceof LinkElement)
            {
                linkIndex = i;
                break;
            }
        }

        // check to see if we got into the
        // next link, set pass flag
        if (linkIndex > this.firstLinkIndex)
        {
            // firstLinkIndex only grows here, since a smaller or equal linkIndex is ignored.
            stat = 2;
            this.firstLinkIndex = linkIndex;
            if (-1 == linkIndex)
            {
                return 3;
            }
        }

        // find distance and time to the end of the current segment
        int[] distAndTimeToLink;
        // Distance from the matched point along the rest of the current segment: first to the
        // point at segmentPointIndex (the far end of the matched edge), then through each later
        // point.
        if (this.stepIndex >= 0 && this.stepIndex <= this.routeSteps.length )
        {
            int px;
            int py;

            // The cast relies on stepIndex pointing at a segment; setRoute and findMatch only set
            // it at a SegmentElement.
            SegmentElement element = (SegmentElement) this.routeSteps[this.stepIndex];

            int[] pointIndices = element.getPointIndices();
            int[] coords = this.routeX;
            int pointCount = pointIndices.length;
            px = this.matchedX;
            py = this.matchedY;

            int nX  = 0;
            int nY  = 0;
            int dist = 0;
            int time = 0;

            for (int i = this.segmentPointIndex; i < pointCount; i++)
            {
                nX = coords[pointIndices[i] << 1];
                nY = coords[(pointIndices[i] << 1) + 1];
                dist = (int) (dist + DistanceMath.distance(px, py, nX, nY));
                px = nX;
                py = nY;
            }

            // Time is prorated by the share of length left. Example: time 60, length 1000 and 250
            // left give 60*250/1000 = 15; a zero length leaves time 0.
            if (element.getLength() != 0)
            {
                time = element.getTime() * dist
                        / element.getLength();
            }
            
            distAndTimeToLink = new int[]
            {
                dist, time
            };
        }
        else
        {
            distAndTimeToLink = new int[]
            {
                0, 0
            };
        }

        // add up the following segments until a link with a distance
        int[] distAndTimeToEndOfSegments;
        int distanceToEndOfSegmentNow = 0;
        int timeToEndOfSegmentNow = 0;
        SegmentElement element1 = null;

        // DONT DOUBLECOUNT THE CURRENT SEGMENT
        int segmentIndex = this.stepIndex + 1;
        for (; segmentIndex < this.routeSteps.length; segmentIndex++)
        {
            Primitive primitive = this.routeSteps[segmentIndex];
            if (primitive instanceof SegmentElement)
            {
                SegmentElement element2 = (SegmentElement) primitive;
                distanceToEndOfSegmentNow += element2.getLength();
                timeToEndOfSegmentNow += element2.getTime();
            }
            else if (primitive instanceof LinkElement)
            {
                LinkElement element3 = (LinkElement) primitive;
                if (element3.getDistance() != 0)
                {
                    break;
                }
            }
        }

        distAndTimeToEndOfSegments = new int[]
        {
            distanceToEndOfSegmentNow, timeToEndOfSegmentNow
        };

        // Totals up to the first link with a distance; the WithLinks copies then add every link
        // from firstLinkIndex (or 0) onward.
        this.distanceAhead = distAndTimeToLink[0] + distAndTimeToEndOfSegments[0];
        this.timeAhead = distAndTimeToLink[1] + distAndTimeToEndOfSegments[1];

        this.distanceAheadWithLinks = this.distanceAhead;
        this.timeAheadWithLinks = this.timeAhead;

        // Link distances always add; mask 4 picks whether link times or segment times add to
        // timeAheadWithLinks, never both.
        for (int j = Math.max(this.firstLinkIndex, 0); j < this.routeSteps.length; j++)
        {
            if (this.routeSteps[j] instanceof LinkElement)
            {
                LinkElement linkElement = (LinkElement) this.routeSteps[j];
                this.distanceAheadWithLinks += linkElement.getDistance();

                // link times count only when flag 4 is set
                if ((this.worthlessFlags & 4) != 0)
                {
                    this.timeAheadWithLinks += linkElement.getTime();
                }
            }

            // otherwise segment times count
            if (this.routeSteps[j] instanceof SegmentElement)
            {
                if ((this.worthlessFlags & 4) == 0)
                {
                    this.timeAheadWithLinks += ((SegmentElement) this.routeSteps[j]).getTime();
                }
            }
        }

        // Without mask 4, each link after the last segment adds distance/25 to the time, e.g. 500
        // adds 20; the walk stops at the first segment from the end and never checks index 0.
        if ((this.worthlessFlags & 4) == 0)
        {
            for (int j = this.routeSteps.length - 1; j > 0; j--)
            {
                if (this.routeSteps[j] instanceof LinkElement)
                {
                    // trailing links add their distance divided by 25
                    this.timeAheadWithLinks += ((LinkElement) this.routeSteps[j]).getDistance() / 25;
                }
                else if (this.routeSteps[j] instanceof SegmentElement)
                {
                    break;
                }
            }
        }

        // An exception anywhere in this block, such as indexing an empty routeLinks, leaves the
        // result fields not yet assigned as they were; stat is still returned.
        try
        {
            // When no link follows stepIndex, linkIndex is -1 and no handle matches, so link 0 is
            // used.
            LinkElement nextLinkElement = linkIndex != -1 ? (LinkElement) this.routeSteps[linkIndex] : null;

            int linkIndexFinal = 0;

            for (int i = 0; i < this.routeLinks.length; i++)
            {
                LinkHandle handle = this.routeLinks[i];
                if (handle.getElement() == nextLinkElement)
                {
                    linkIndexFinal = i;
                    break;
                }
            }
            result.linkIndex = linkIndexFinal;
            result.link = this.routeLinks[result.linkIndex];

            result.distanceAhead = this.distanceAhead;
            result.distanceAheadWithLinks = this.distanceAheadWithLinks;
            result.timeAheadWithLinks = this.timeAheadWithLinks;
            result.stepIndex = this.stepIndex;
            result.segmentPointIndex = this.segmentPointIndex;
            result.firstLinkIndex = this.firstLinkIndex;
            result.heading = this.heading;
            result.matchedX = this.matchedX;
            result.matchedY = this.matchedY;

            // True when the chosen handle is the final one, including the default 0 on a one-link
            // route.
            result.isLastLink = false;
            if (result.linkIndex == this.routeLinks.length - 1)
            {
                result.isLastLink = true;
            }

            // Road class and street name come from the current step; a name index of 65535 is
            // skipped, so streetName then keeps its earlier value.
            element1 = (SegmentElement) this.routeSteps[this.stepIndex];

            result.roadClass = element1.getRoadClass();

            if (65535 != element1.getNameIndex())
            {
                result.streetName = this.routeNames[element1.getNameIndex()];
            }
        }
        catch (Exception e)
        {
        }

        return stat;
    }
    
    /**
     * Runs in array order. stepIndex and the start point come from the first segment with points,
     * firstLinkIndex from the first link, currentX/currentY from the last link, and the route end
     * from the final point of the last segment with points. A null route clears the arrays but
     * does not set routeLinks.
     */
    private void setRoute(MapData route)
    {
        this.route = route;
    
        if (route != null)
        {
            this.routeX = route.getCoordinates();
            this.routeSteps = route.getPrimitives();
            this.routeNames = route.getNames();
    
            // Stops at the first segment with points; if none has points, stepIndex ends on the
            // last segment and the start point stays 0.
            for (int i = 0; i < this.routeSteps.length; i++)
            {
                if (this.routeSteps[i] instanceof SegmentElement)
                {
                    SegmentElement element = (SegmentElement) this.routeSteps[i];
                    this.stepIndex = i;
                    this.segmentPointIndex = 0;
    
                    int pointIndices[];
                    if ((pointIndices = element.getPointIndices()).length != 0)
                    {
                        this.startX = this.routeX[pointIndices[0] << 1];
                        this.startY = this.routeX[(pointIndices[0] << 1) + 1];
                        break;
                    }
                }
            }
    
            this.firstLinkIndex = -1;
            Vector linkElements = new Vector();
    
            for (int i = 0; i < this.routeSteps.length; i++)
            {
                if (this.routeSteps[i] instanceof LinkElement)
                {
                    if (this.firstLinkIndex == -1)
                    {
                        this.firstLinkIndex = i;
                    }
                    // The link's point index is used directly as the routeX offset; an
                    // out-of-range offset leaves (0,0).
                    int linkPointIndex = ((LinkElement) this.routeSteps[i])
                            .getPointIndex();
                    try
                    {
                        this.currentX = this.routeX[linkPointIndex];
                        this.currentY = this.routeX[linkPointIndex + 1];
                    }
                    catch (Exception e3)
                    {
                        this.currentX = 0;
                        this.currentY = 0;
                    }
                    // Handles follow route order, so fillResult can map a LinkElement back to its
                    // handle by identity.
                    linkElements.addElement(new LinkHandle(
                            (LinkElement) this.routeSteps[i], this.routeNames));
                }
                else if (this.routeSteps[i] instanceof SegmentElement)
                {
                    SegmentElement element = (SegmentElement) this.routeSteps[i];
                    int[] pointIndices = element.getPointIndices();
                    int lastPointIndex;
                    // A segment with no points is skipped; the route end comes from the last one
                    // with points.
                    if (pointIndices.length == 0)
                    {
                        continue;
                    }
                    lastPointIndex = pointIndices[pointIndices.length - 1] << 1;
                    this.segmentIndex = i;
                    try
                    {
                        this.routeEndX = this.routeX[lastPointIndex];
                        this.routeEndY = this.routeX[lastPointIndex + 1];
                    }
                    catch (Exception e4)
                    {
                        this.routeEndX = 0;
                        this.routeEndY = 0;
                    }
                }
            }
    
            this.routeLinks = new LinkHandle[linkElements.size()];
            linkElements.copyInto(this.routeLinks);
    
            // Fills the name lists for the starting firstLinkIndex.
            this.updateNames();
        }
        else
        {
            this.routeX = null;
            this.routeSteps = null;
            this.routeNames = null;
            this.firstLinkIndex = 0;
        }
    }
    
    /**
     * Returns 1 only when the loop runs past the end of the route, otherwise 0. An accepted edge
     * moves stepIndex, segmentPointIndex and the match fields forward.
     */
    private int findMatch(int mapX, int mapY, short heading, int road)
    {
    
        Primitive[] routeElements = this.routeSteps;
        int cnt;
        int matchedDist = Integer.MAX_VALUE;
        int matchedHead = -1;
        int prevX = 0, prevY = 0;
        int currX = 0, currY = 0;
        int hdg = heading;
        int rc;
    
        // Starting at the current step keeps the match from moving back along the route.
        for (cnt = this.stepIndex; cnt < routeElements.length; cnt++)
        {
            Primitive element; 
            if ((element = routeElements[cnt]) instanceof SegmentElement)
            {
                SegmentElement segmentElement = (SegmentElement) element;
    
                int pointIndices[] = segmentElement.getPointIndices();
                rc = segmentElement.getRoadClass();
                
                boolean seenPoint1 = false;
                // Search radius per road class, in the same >>8 units the distances use.
                int maxDist = MapRenderer.searchRadius[rc];

                for (int pIndex = 0; pIndex < pointIndices.length; pIndex++)
                {
                    int pointIndex = pointIndices[pIndex];
                    int dist = Integer.MAX_VALUE;
                    
                    // The first point of each segment only seeds prev; edges begin at the second
                    // point.
                    if (!seenPoint1)
                    {
                        prevX = this.routeX[pointIndex << 1];
                        prevY = this.routeX[(pointIndex << 1) + 1];

                        seenPoint1 = true;
                    }
                    else
                    {
                        currX = this.routeX[pointIndex << 1];
                        currY = this.routeX[(pointIndex << 1) + 1];
    
                        // Handle duplicate points
                        if ((prevX >> 8) == (currX >> 8)
                            && (prevY >> 8) == (currY >> 8))
                        {
                            // Points that are equal after >>8 form a zero-length edge, so prev
                            // moves on without testing it.
                            prevX = currX;
                            prevY = currY;
                            continue;
                        }
    
                        try
                        {
	                        // Distance to the edge in >>8 units; any exception counts as no usable
	                        // distance.
	                        dist = (int) (distanceToSegment(prevX >> 8,
	                                prevY >> 8, currX >> 8, currY >> 8, mapX >> 8,
	                                mapY >> 8));
                        }
                        catch (Exception e) 
                        {
                            dist = Integer.MAX_VALUE;
                        }

                        // -1 means the position projects past an end of the edge; the distance to
                        // prev is used then, but only when both offsets are under the radius, else
                        // dist stays -1 and the edge fails.
                        if (dist == -1)
                        {
                            int dx = (int) Math.abs(prevX - mapX) >> 8;
                            int dy = (int) Math.abs(prevY - mapY) >> 8;
                            if ((dx < maxDist) && (dy < maxDist))
                            {
                                dist = FixedPoint.sqrt((dx * dx) + (dy * dy));
                            }
                        }
    
                        // take this segment if the distance is within the
                        // search radius
                        boolean headMatch = false;
    
                        if (dist >= 0
                                && dist < maxDist)
                        {
                            headMatch = true;
                        }
                        else if ((dist > 0
                                && rc > 4)
                                && (hdg != -1))
                        {
                            // For road classes above 4 with a heading, an edge outside the radius
                            // can still pass when road is within 7 of the class value (35 for
                            // class 7, 31 for 6, 26 for 5, else 20) and masks 1 and 2 are clear.
                            // Example: class 6 with road 28 differs by 3, so it passes.
                            int absSpeed = 20;
                            int maxDiff = 7;
                            switch (rc)
                            {
                                case 7:
    
                                    absSpeed = 35;
                                    break;
                                case 6:
    
                                    absSpeed = 31;
                                    break;
                                case 5:
    
                                    absSpeed = 26;
                                    break;
                                case 3:
    
                                    absSpeed = 15;
                                    break;
                                case 2:
    
                                    absSpeed = 11;
                                    break;
                            }
                            if ((Math.abs(absSpeed - road) < maxDiff)
                                    && (this.worthlessFlags & 3) == 0)
                            {
                                headMatch = true;
                            }
                        }
    
                        if ((dist >= 0)
                                && headMatch)
                        {
    
                            // skip segments whose direction differs too much
                            // from the given heading
                            if (hdg != -1)
                            {
                                // The short cast wraps the heading difference into the signed
                                // 16-bit range before abs; edges turning more than maxTurnAngle
                                // are skipped without ending the search.
                                int ah = FixedMath.atan2(currY - prevY, currX
                                        - prevX) >> 16;
                                int test = Math.abs((short) (hdg - ah));
    
                                // The skipped edge's end becomes prev, so the next edge starts
                                // where this one ends.
                                if (test > MapRenderer.maxTurnAngle)
                                {
                                    prevX = currX;
                                    prevY = currY;
                                    continue;
                                }
                            }
    
                            // Within a run of accepted edges each must be nearer than the last;
                            // the first that is not ends the search, keeping the best edge found.
                            if (dist < matchedDist)
                            {
                                matchedDist = dist;
                                matchedHead = cnt;
                                this.stepIndex = cnt;
                                this.segmentPointIndex = pIndex;
                                this.matchedX = mapX;
                                this.matchedY = mapY;
                                this.matchX1 = prevX;
                                this.matchX2 = currX;
                                this.matchY1 = prevY;
                                this.matchY2 = currY;
                            }
                            else
                            {
                                return 0;
                            }
                        }
                        else if (matchedHead != -1)
                        {
                            // first we found something, and then we
                            // found something that was not within
                            // threshold, we can now stop because we
                            // found the end of the group of points
                            // within the threshold
                            return 0;
                        }
                        prevX = currX;
                        prevY = currY;
                    }
                }
            }
    
            // stop after the first element that produced a match
            if (matchedHead != -1)
            {
                return 0;
            }
        }
    
        // did not find anything on the entire route
    
        return 1;
    }

    // Distance from (px, py) to the segment (x1, y1)-(x2, y2); -1 when the
    // point projects outside the segment
    private static int distanceToSegment(int x1, int y1, int x2, int y2, int px, int py)
    {
        // dot1 and dot2 project the point from each end; opposite signs mean it lies past one end.
        // Example: ends (0,0) and (10,0), point (4,3): dot1 40, dot2 60, length 10, distance to
        // the first end 5, so the result is the root of 25 - 4*4 = 9, i.e. 3.
        int dot1 = (x1 - x2) * (x1 - px) + (y1 - y2) * (y1 - py);
        int dot2 = (x2 - x1) * (x2 - px) + (y2 - y1) * (y2 - py);
        if (dot1 > 0 && dot2 < 0 || dot1 < 0 && dot2 > 0)
        {
            return -1;
        }
        long len = FixedPoint.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        long dist = FixedPoint.sqrt((px - x1) * (px - x1) + (py - y1) * (py - y1));
        // A zero-length edge returns the plain distance to its first end; dot1/len is integer
        // division, so the projected length is truncated.
        return len != 0L ? (int) FixedPoint.sqrt((int) (dist * dist - dot1 / len * (dot1 / len))) : (int) dist;
    }

    /**
     * Splits link names at firstLinkIndex: earlier (passed) links fill namesBehind and later ones
     * fill namesAhead. Every name that is also in namesAhead is then dropped from namesBehind.
     */
    private void updateNames()
    {
        // Both lists are rebuilt from scratch on every call.
        this.namesAhead.removeAllElements();
        this.namesBehind.removeAllElements();

        // When firstLinkIndex is -1 this loop does nothing, and every link counts as ahead.
        for (int i = 0; i < this.firstLinkIndex; i++)
        {
            if (this.routeSteps[i] instanceof LinkElement)
            {
                LinkElement link = (LinkElement) this.routeSteps[i];
                // Each link has up to three name slots; 65535 marks an empty one.
                if (link.getNameIndex1() != 65535)
                {
                    this.namesBehind.addElement(this.routeNames[link.getNameIndex1()]);
                }
                if (link.getNameIndex2() != 65535)
                {
                    this.namesBehind.addElement(this.routeNames[link.getNameIndex2()]);
                }
                if (link.getNameIndex3() != 65535)
                {
                    this.namesBehind.addElement(this.routeNames[link.getNameIndex3()]);
                }
            }
        }

        for (int i = Math.max(this.firstLinkIndex, 0); i < this.routeSteps.length; i++)
        {
            if (this.routeSteps[i] instanceof LinkElement)
            {
                LinkElement link = (LinkElement) this.routeSteps[i];
                if (link.getNameIndex1() != 65535)
                {
                    this.namesAhead.addElement(this.routeNames[link.getNameIndex1()]);
                }
                if (link.getNameIndex2() != 65535)
                {
                    this.namesAhead.addElement(this.routeNames[link.getNameIndex2()]);
                }
                if (link.getNameIndex3() != 65535)
                {
                    this.namesAhead.addElement(this.routeNames[link.getNameIndex3()]);
                }
            }
        }

        for (int i = 0; i < this.namesAhead.size(); i++)
        {
            String name = (String) this.namesAhead.elementAt(i);
            if (this.namesBehind.indexOf(name) != -1)
            {
                // removeElement drops one occurrence per entry in namesAhead, so a name listed
                // twice behind and once ahead stays behind once.
                this.namesBehind.removeElement(name);
            }
        }
    }

}
