/*
 * Tracks progress along a loaded route. updateRoute splits the bundle's records into parallel
 * guidancePoints and legs arrays, indexed like routeElements and null where an element is the
 * other kind, then publishes them under lock together with street names and coordinates. The query
 * methods walk these arrays from the navigator's current step to find the next street, remaining
 * distance, maneuver details and the final stretch of the route. updateEta turns the navigator's
 * travel time into an arrival time, which getEtaText formats using the time-format setting.
 */
package unnamed;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;
import java.util.Calendar;
import java.util.Date;

public final class RouteTracker2 {

    private Navigator navigator;

    private GuidancePoint[]          guidancePoints;
    private ChainSegment[]           legs;
    private int[]                    coordinates;
    private Callback[]               routeElements;
    private String[]                 streetNames;

    /**
     * An empty array used only as the monitor that guards the route fields; the nested
     * synchronized blocks work because Java monitors are reentrant.
     */
    private byte[] lock = new byte[0];

    private int firstGuidanceIndex;
    /**
     * Index of the last guidance point in the route, or -1 before a route that has one is loaded.
     */
    private int guidanceIndex = -1;
    private long timeOffsetMillis;

    // updated by updateEta()
    private Calendar calendar = Calendar.getInstance();
    private Date eta = new Date();

    /**
     * Start of the final stretch, found by findLastMileLeg. It is -1 until a route is loaded, so
     * isPastLastMile is true for every non-negative index until then.
     */
    private int lastMileIndex = -1;


    public RouteTracker2( TileBundle tileBundle ) {

        navigator = Navigator.getInstance();

        this.updateRoute( tileBundle );

    }


    /**
     * In navigator state 4 the previous offset is kept; otherwise the travel time in seconds
     * becomes milliseconds. Example: 600 s puts the ETA 600000 ms after now.
     */
    public final void updateEta() {
        if( navigator.getState() != 4 ) {
            timeOffsetMillis = navigator.getTravelTime() * 1000;
        }

        eta.setTime( System.currentTimeMillis() + timeOffsetMillis );

        calendar.setTime( eta );
    }


    /**
     * Find the last leg before the leg lengths accumulated from the route end exceed 2415 metres.
     *
     * @return route leg index
     */
    private int findLastMileLeg() {

        int distance = 0;

        synchronized( lock ) {

            int index = routeElements.length - 1;

            // The walk starts at the element before the last. If no leg fits within the limit, the
            // result stays length - 2, and a one-element route gives -1.
            int lastMileLeg = index - 1;
            int lastMilePoi = 0;

            while( index > 0 ) {
                --index;
                if( hasLeg( index ) ) {

                    distance += legs[ index ].getLength(); //accumulate the leg length

                    // Example: legs of 1000, 1000 and 600 m counted back from the end reach 1000,
                    // 2000 and then 2600; the third leg breaks the loop, so the second leg counted
                    // is returned.
                    if( distance > 2415 ) {
                        break;
                    }
                    else {
                        lastMileLeg = index;
                        lastMilePoi = distance;
                    }
                }
            }

            log( "findLastMileRouteLeg", "Last Mile: route leg=" + lastMileLeg + ", distance (meter)=" + lastMilePoi, true );

            return lastMileLeg;
        }
    }


    public final String getStreetName() {

        GuidancePoint guidancePoint;

        String streetName = null;
        try {
            if( routeElements == null ) {
                return null;
            }

            // Scans forward from the navigator's current step for the first guidance point whose
            // street index is not 65535; any exception ends the scan and null is returned.
            int start = navigator.getStepIndex();
            int end   = routeElements.length;

            for( int index = start; index < end; ++index ) {
                if( hasGuidancePoint( index ) ) {
                    guidancePoint = guidancePoints[ index ];
                    if( guidancePoint.getStreetIndex() != 65535 ) {
                        streetName = streetNames[ guidancePoint.getStreetIndex() ];
                        break;
                    }
                }
            }
        }
        catch ( Exception x ) {
            // lookup failed; no street name
        }

        return streetName;
    }


    /**
     * Returns the first index strictly after the given one that holds a guidance point, or -1 for
     * a negative input, no loaded route or no match.
     */
    private int findNextGuidanceIndex( int guidanceIndex ) {
        if( guidanceIndex < 0 ) {
            return -1;
        }
        synchronized( lock ) {
            if( routeElements != null ) {
                for( int index = guidanceIndex + 1; index < routeElements.length; ++index ) {
                    if( hasGuidancePoint( index ) ) {
                        return index;
                    }
                }
            }
        }
        return -1;
    }


    /**
     * Works like findNextGuidanceIndex but searches strictly before the given index.
     */
    private int findPreviousGuidanceIndex( int guidanceIndex ) {
        if( guidanceIndex < 0 ) {
            return -1;
        }
        synchronized( lock ) {
            for( int index = guidanceIndex - 1; index >= 0; --index ) {
                if( hasGuidancePoint( index ) ) {
                    return index;
                }
            }
        }
        return -1;
    }


    /**
     * Formats the navigator's distance to the next turn, in metres, as text.
     */
    public final String getRemainingTimeString() {

        int remainingMetres = navigator.getDistanceToNextTurn();

        return UrlEncoder.formatDistance( ( long ) remainingMetres );
    }


    public final long getRemainingDistance() {

        long distance = 0;
        synchronized( lock ) {

            int     stepIndex    = navigator.getStepIndex();

            int nextIndex    = findNextGuidanceIndex( stepIndex );
            int currentIndex = guidanceIndex;

            // At step 0 the distance is taken from the next guidance point itself; later steps use
            // the navigator's live distance to the next turn.
            if( stepIndex == 0 ) {
                distance = guidancePoints[ nextIndex ].getDistance();
            }
            else {
                distance = navigator.getDistanceToNextTurn();
            }

            // Adds the distance of every guidance point after the next one up to the route end.
            // Example: guidance points at 2, 5 and 8 with step 1 make 2 the next point and add the
            // distances at 5 and 8.
            if( nextIndex != currentIndex ) { //next turn not the same one
                // If nothing follows, this is -1 and the loop does not run.
                int finalIndex = findNextGuidanceIndex( nextIndex );
                for( int index = finalIndex; index >= 0 && index < routeElements.length; ++index ) {
                    if( hasGuidancePoint( index ) ) {
                        distance += guidancePoints[ index ].getDistance();
                    }
                }
            }
        }
        return distance;
    }


    public final Date getEta() {
        return eta;
    }


    public final String getEtaText() {
        Calendar c = calendar;

        StringBuffer sb = new StringBuffer();

        int hour, min;

        boolean isHour24Based = false;
        boolean addLeadingZero = false;

        Integer format = AppConfig.getInteger( SettingKeys.timeFormatKey );
        if( format != null ) {
            // 1: 24-hour clock, 2: 24-hour clock with leading zero
            switch( format.intValue() ) {
                case 1:
                    isHour24Based = true;
                    break;
                case 2:
                    isHour24Based = true;
                    addLeadingZero = true;
                    break;
                default:
                    isHour24Based = false;
                    break;
            }
        }

        // Example: 21:05 gives "21:05" under format 1 or 2 and "9:05 pm" otherwise. 9:05 in the
        // morning gives "9:05" under format 1 and "09:05" under format 2. Minutes always get two
        // digits.
        if( isHour24Based ) {
            if( ( hour = c.get( Calendar.HOUR_OF_DAY ) ) < 10 && addLeadingZero ) {
                sb.append( "0" );
            }
            sb.append( hour );

            sb.append( ":" );
            if( ( min = c.get( Calendar.MINUTE ) ) < 10 ) {
                sb.append( "0" );
            }
            sb.append( min );
        }
        else {

            // Calendar.HOUR is 0 at noon and midnight, which is shown as 12.
            if( ( hour = c.get( Calendar.HOUR ) ) == 0 ) {
                sb.append( "12" );
            }
            else {
                sb.append( hour );
            }

            sb.append( ":" );
            if( ( min = c.get( Calendar.MINUTE ) ) < 10 ) {
                sb.append( "0" );
            }
            sb.append( min );
            if( c.get( Calendar.AM_PM ) == Calendar.AM ) {
                sb.append( " am" );
            }
            else {
                sb.append( " pm" );
            }
        }

        return sb.toString();
    }


    public final int getFirstGuidanceIndex() {
        return firstGuidanceIndex;
    }


    public final long getTimeOffset() {
        return timeOffsetMillis;
    }


    /**
     * Returns null when the element at that index is not a ChainSegment.
     */
    public final ChainSegment getLeg( int routeElementIndex ) {
        return legs[ routeElementIndex ];
    }


    /**
     * Fills output from the guidance point after index: slot 0 street name, 1 turn type, 2 sign
     * text, 3 destination, 4 and 5 x and y, 6 exit name, so output needs at least seven slots.
     * Name slots whose index is out of range keep their old value, and blank names in slots 0, 3
     * and 6 become "---".
     */
    public final void getManeuverInformation( int index, String[] output ) {

        GuidancePoint   point = null;

        synchronized( lock ) {

            try {
                // Clamping to length - 2 leaves room for a following index. If no guidance point
                // follows, slot 0 of guidancePoints is used instead. Any exception is logged, and
                // the slots already written are kept.
                if( index > guidancePoints.length - 2 ) {
                    index = guidancePoints.length - 2;
                }

                index = findNextGuidanceIndex( index );

                if( index == -1 ) {
                    point = guidancePoints[ 0 ];
                    log( "getManeuverInformationAfter", "Whooa, only one guidance point exist", true );
                }
                else {
                    point = guidancePoints[ index ];
                }

                int streetIndex = point.getNameIndex();
                if( streetIndex >= 0 && streetIndex < streetNames.length ) {
                    output[ 0 ] = streetNames[ streetIndex ];

                    if( output[ 0 ] == null || output[ 0 ].trim().length() == 0 ) {
                        output[ 0 ] = "---";
                    }
                }

                int signIndex = point.getSignIndex();
                if( signIndex >= 0 && signIndex < streetNames.length ) {
                    output[ 2 ] = streetNames[ signIndex ];
                }

                output[ 1 ] = String.valueOf( point.getTurnType() );

                int destIndex = point.getDestIndex();
                if( destIndex >= 0 && destIndex < streetNames.length ) {
                    output[ 3 ] = streetNames[ destIndex ];

                    if( output[ 3 ] == null || output[ 3 ].trim().length() == 0 ) {
                        output[ 3 ] = "---";
                    }
                }


                // Coordinates are stored as interleaved x, y pairs, so point n sits at 2n and 2n +
                // 1.
                int guidanceX = coordinates[ ( point.getCoordinateIndex() << 1 ) ];
                int guidanceY = coordinates[ ( point.getCoordinateIndex() << 1 ) + 1 ];

                output[ 4 ] = String.valueOf( guidanceX );
                output[ 5 ] = String.valueOf( guidanceY );

                int exitIndex = point.getExitIndex();
                if( exitIndex >= 0 && exitIndex < streetNames.length ) {
                    output[ 6 ] = streetNames[ exitIndex ];

                    if( output[ 6 ] == null || output[ 6 ].trim().length() == 0 ) {
                        output[ 6 ] = "---";
                    }
                }
            }
            catch( Exception x ) {
                log( "getManeuverInformationAfter", x.toString(), true );
            }
        }
    }


    /**
     * True only when the guidance points on both sides of index carry the turn flag and the
     * following one lies less than 805 metres away.
     */
    private boolean isShortSegment( int index ) {
        synchronized( lock ) {

            if( index <= 0 ) {
                return false;
            }
            int prevIndex = findPreviousGuidanceIndex( index );
            if( prevIndex < 0 || !hasTurnFlag( prevIndex ) ) {
                return false;
            }
            int nextIndex = findNextGuidanceIndex( index );
            if( nextIndex < 0 || !hasTurnFlag( nextIndex ) ) {
                return false;
            }
            GuidancePoint dest = guidancePoints[ nextIndex ];
            return dest.getDistance() < 805; // less than 805 metres
        }
    }


    private boolean hasGuidancePoint( int routeElementIndex ) {
        synchronized( lock ) {
            return routeElementIndex >= 0 && routeElementIndex < guidancePoints.length
                    && guidancePoints[ routeElementIndex ] != null;
        }
    }


    /**
     * Requires a guidance point at the index. Tests whether bits 6 to 8 of the turn type equal
     * binary 010. Example: 0x85 masks to 0x80 = 128, which is true; 0xC5 masks to 0xC0, which is
     * false.
     */
    private boolean hasTurnFlag( int routeElementIndex ) {
        synchronized( lock ) {
            GuidancePoint point = guidancePoints[ routeElementIndex ];
            return ( ( point.getTurnType() & 0x1c0 ) == 128 );
        }
    }


    /**
     * False at index 0 or below and for short segments. After a guidance point, the gap is long
     * when this leg exceeds 805 metres if a guidance point also follows; otherwise it is long when
     * the next guidance point is over 805 metres away, and false when there is none. Without a
     * guidance point just before, it is always long.
     */
    public final boolean isLongGap( int routeElementIndex ) {
        synchronized( lock ) {
            if( routeElementIndex <= 0 ) {
                return false;
            }
            if( isShortSegment( routeElementIndex ) ) {
                return false;
            }
            if( hasGuidancePoint( routeElementIndex - 1 ) ) {
                if( hasGuidancePoint( routeElementIndex + 1 ) ) {
                    ChainSegment leg = legs[ routeElementIndex ];

                    int length = leg.getLength();

                    return length > 805;
                }
                else {
                    int               nextIndex = findNextGuidanceIndex( routeElementIndex );
                    if( nextIndex < 0 ) {
                        return false;
                    }
                    GuidancePoint dest = guidancePoints[ nextIndex ];
                    return dest.getDistance() > 805;
                }
            }
            return true;
        }
    }


    public final boolean isPastLastMile( int routeElementIndex ) {
        synchronized( lock ) {
            return routeElementIndex >= lastMileIndex;
        }
    }


    /**
     * Checks only the lower bound, so callers must keep the index below legs.length.
     */
    private boolean hasLeg( int routeElementIndex ) {
        synchronized( lock ) {
            return routeElementIndex >= 0 && legs[ routeElementIndex ] != null;
        }
    }


    private void updateRoute( TileBundle tileBundle ) {

        log( "routeUpdate", "start", false );

        try {
            // A null bundle, or one with no records, leaves the current route unchanged.
            if( tileBundle != null ) {

                log( "routeUpdate", "route=" + tileBundle.toString(), true );

                Callback[] routeElements = tileBundle.getRecords();

                int count = routeElements.length;

                if( count > 0 ) {

                    String[] streetNames = tileBundle.getStrings();

                    // Both arrays are built outside the lock, so readers keep seeing the old route
                    // until the swap.
                    GuidancePoint[] guidancePoints = new GuidancePoint[ count ];
                    ChainSegment[] legs            = new ChainSegment[ count ];
                    int tempIndex = -1;

                    for( int i = 0; i < count; ++i ) {
                        if( routeElements[ i ] instanceof GuidancePoint ) {
                            guidancePoints[ i ] = ( GuidancePoint ) routeElements[ i ];
                            // After the loop this holds the index of the last guidance point, or
                            // -1 if there is none.
                            tempIndex = i;
                        }
                        else if( routeElements[ i ] instanceof ChainSegment ) {
                            legs[ i ] = ( ChainSegment ) routeElements[ i ];
                        }
                    }

                    // All route fields are replaced in one locked block. findLastMileLeg and
                    // findNextGuidanceIndex read the new arrays, so they must run after those
                    // assignments. firstGuidanceIndex never takes index 0, because the search
                    // starts strictly after it.
                    synchronized( lock ) {
                        this.routeElements     = routeElements;
                        this.streetNames       = streetNames;
                        this.coordinates       = tileBundle.getInts();
                        this.guidancePoints 	= guidancePoints;
                        this.legs              = legs;
                        this.guidanceIndex     = tempIndex;
                        this.lastMileIndex     = findLastMileLeg();
                        this.firstGuidanceIndex 	= findNextGuidanceIndex( 0 );

                        updateEta();
                    }
                }
            }
        }
        catch( Exception x ) {
            log( "routeUpdate", x.toString(), true );
        }

        log( "routeUpdate", "finish", false );
    }


    /**
     * Always prints a timestamped line to standard output; forceWrite also sends the message to
     * the Logger.
     */
    private static void log( String method, String message, boolean forceWrite ) {

        StringBuffer buffer = new StringBuffer( "RouteTracker." );

        buffer.append( method );
        buffer.append( ": " );
        buffer.append( message );

        System.out.println( System.currentTimeMillis() + "-" + buffer.toString() );

        if( forceWrite ) {
            Logger.getInstance().info( buffer.toString() );
        }
    }
}
