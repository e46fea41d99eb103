package unnamed;

import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Calendar;
import java.util.Date;

/**
 * Holds the maneuvers and legs of one route, indexed by segment position, and answers guidance
 * queries against the position Nav reports. The route arrays are swapped together under lock, so
 * code holding lock sees one consistent route.
 */
public final class RouteTracker {

    private Nav nav;

    /**
     * Zero-length array used only as a monitor. The synchronized blocks below nest freely because
     * Java monitors are reentrant.
     */
    private byte[] lock = new byte[0];

    /**
     * items, maneuvers and legs share one index space: slot i of maneuvers or legs is non-null
     * only when items[i] is of that type.
     */
    private Feature[] items;
    private String[] names;
    private int[] coordinates; // array of [x,y] pairs for each point
    private FrameRecord[] maneuvers;
    private RouteLeg[] legs;
    /**
     * Highest index holding a maneuver, -1 when there is none.
     */
    private int lastManeuverIndex = -1;

    /**
     * Stays -1 until a non-empty route is loaded.
     */
    private int lastMileLegIndex = -1;

    private Calendar calendar = Calendar.getInstance();
    private Date arrivalDate = new Date();

    private int firstManeuverIndex;

    /**
     * Offset in milliseconds added to the current time to get the arrival date.
     */
    private long timeOffset;

    /**
     * Creates a tracker for the given route.
     */
    public RouteTracker(TileData routeData) {
        this.nav = Nav.getInstance();
        updateRoute(routeData);
    }

    /**
     * Recomputes the arrival date and calendar from the current time.
     */
    public final void updateClock() {
        // In state 4 the previous offset is kept. Any other state refreshes it, scaled by 1000
        // into milliseconds, e.g. 90 becomes 90000.
        int state = nav.getState();
        if (state != 4) {
            timeOffset = nav.getSpeedLimit() * 1000;
        }
        arrivalDate.setTime(System.currentTimeMillis() + timeOffset);
        calendar.setTime(arrivalDate);
    }

    /**
     * Determines the index of the last mile route leg and returns that number
     */
    private int findLastMileLeg() {
        synchronized (lock) {
            int index = 0;
            int distance = 0;
            index = items.length - 1;

            // Returned when no leg fits, including when the leg nearest the end is already over
            // 2415 meters. With a single item it is -1.
            int lastRouteLeg = index - 1;
            int lastMileLegDistance = 0;
            // Walks backward summing leg lengths. Index items.length - 1 is never examined,
            // because the decrement comes before the check.
            while (index > 0) {
                index -= 1;
                if (hasLeg(index)) {
                    distance += legs[index].getLength();
                    // Stops once the sum exceeds 2415 meters, so the result is the farthest leg
                    // still within that total. Example: legs of 1000 m at 7, 5 and 3 sum to 1000,
                    // 2000, then 3000, so 5 is returned.
                    if (distance > 2415) {
                        break;
                    }
                    lastRouteLeg = index;
                    lastMileLegDistance = distance;
                }
            }
            log("findLastMileRouteLeg", "Last Mile: route leg=" + lastRouteLeg + ", distance (meter)=" + lastMileLegDistance, true);
            return lastRouteLeg;
        }
    }

    /**
     * Returns the name of the first maneuver from the current position on
     * that has one, or null.
     */
    public final String getNextStreetName() {
        // Any exception, such as a name index past the end of names, yields null.
        try {
            if (items == null) {
                return null;
            }
            int idx;
            // The value from getSegmentIndex is used as the starting segment index, and that
            // index itself is included in the search.
            int i = nav.getSegmentIndex();
            FrameRecord maneuver;
            for (idx = items.length; i < idx; i++) {
                if (hasManeuver(i)) {
                    maneuver = maneuvers[i];
                    // A name index of 65535 is skipped and the search goes on.
                    if (maneuver.getPrimaryNameIndex() != 65535) {
                        return names[maneuvers[i].getPrimaryNameIndex()];
                    }
                }
            }
        } catch (Exception ex) {
            // fall through to null
        }
        return null;
    }

    /**
     * Finds next maneuver starting from given segment position index.
     */
    private int findNextManeuver(int i) {
        if (i < 0) {
            return -1;
        }
        synchronized (lock) {
            if (items == null) {
                return -1;
            } else {
                int idx;
                // The search starts strictly after i. It gives -1 when nothing follows or no route
                // is loaded.
                for (idx = items.length, i++; i < idx; i++) {
                    if (hasManeuver(i)) {
                        return i;
                    }
                }
                return -1;
            }
        }
    }

    /**
     * Finds previous maneuver starting from given segment position index.
     */
    private int findPreviousManeuver(int i) {
        if (i < 0) {
            return -1;
        } else {
            synchronized (lock) {
                // The search starts strictly before i, so index 0 always gives -1.
                for (--i; i >= 0; --i) {
                    if (hasManeuver(i)) {
                        return i;
                    }
                }
                return -1;
            }
        }
    }

    /**
     * Returns the formatted distance to the next maneuver.
     */
    public final String getNextManeuverDistanceText() {
        int nextManeuvFromTurn = nav.getDistanceToNext();
        return GeoUtil.formatDistance(nextManeuvFromTurn);
    }

    /**
     * Returns the distance left along the route, adding up the distances of
     * the maneuvers after the current position.
     */
    public final long getRemainingDistance() {
        synchronized (lock) {
            long remaining = 0;
            int currentIndex = nav.getSegmentIndex();
            int nextIndex = findNextManeuver(currentIndex);
            int lastManeuvIndex = lastManeuverIndex;
            // At index 0 the whole distance of the next maneuver counts; elsewhere Nav's distance
            // to it is used. All maneuver distances beyond that one are added. Example: maneuvers
            // at 2, 5 and 9 with 100, 200 and 300, current index 3 and 50 to go give 50 + 300 =
            // 350.
            if (currentIndex == 0) {
                remaining = maneuvers[nextIndex].getDistance();
            } else {
                remaining = nav.getDistanceToNext();
            }
            // Nothing more is added when the next maneuver is the last one.
            if (nextIndex != lastManeuvIndex) {
                nextIndex = findNextManeuver(nextIndex);
                for (int i = nextIndex, size = items.length; i >= 0 && i < size; i++) {
                    if (hasManeuver(i)) {
                        remaining += maneuvers[i].getDistance();
                    }
                }
            }
            return remaining;
        }
    }

    /**
     * Returns the arrival date computed by updateClock.
     */
    public final Date getArrivalDate() {
        return arrivalDate;
    }

    /**
     * Returns the arrival time as text, in 12 or 24 hour format depending on
     * the time format setting.
     */
    public final String getArrivalTimeText() {
        Calendar cal = calendar;
        int hour = 0;
        int min = 0;
        StringBuffer s = new StringBuffer();

        boolean b24HourFormat = false;
        boolean bLeadingZero = false;
        Integer timeFormat = SystemProperties.getIntegerValue(SettingKeys.timeFormat);
        if (timeFormat != null) {
            // Setting 2 falls through to 1. Both select 24-hour text, and 2 also pads the hour.
            // Any other value, or no setting, gives 12-hour text. For 07:05, 2 gives 07:05, 1
            // gives 7:05, and 12-hour gives 7:05 am.
            switch (timeFormat.intValue()) {
                case 2: {
                    bLeadingZero = true;
                    // fall through
                }
                case 1: {
                    b24HourFormat = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (b24HourFormat == true) {
            hour = cal.get(Calendar.HOUR_OF_DAY);
            if (hour < 10 && bLeadingZero) {
                s.append("0");
            }
            s.append(hour);
            s.append(":");
            min = cal.get(Calendar.MINUTE);
            if (min < 10) {
                s.append("0");
            }
            s.append(min);
        } else {
            hour = cal.get(Calendar.HOUR);
            // Calendar.HOUR is 0 at noon and midnight, which is shown as 12, e.g. 12:05 am.
            if (hour == 0) {
                s.append("12");
            } else {
                s.append(hour);
            }
            s.append(":");
            min = cal.get(Calendar.MINUTE);
            if (min < 10) {
                s.append("0");
            }
            s.append(min);

            // AM_PM 0 is Calendar.AM.
            if (cal.get(Calendar.AM_PM) == 0) {
                s.append(" am");
            } else {
                s.append(" pm");
            }
        }
        return s.toString();
    }

    /**
     * Returns the index of the first maneuver after the start of the route.
     */
    public final int getFirstManeuverIndex() {
        return firstManeuverIndex;
    }

    /**
     * Returns time offset in milliseconds before actual arrival time
     */
    public final long getTimeOffset() {
        return timeOffset;
    }

    public final RouteLeg getLeg(int index) {
        return legs[index];
    }

    /**
     * Fills the given array with information about the next maneuver after
     * the given index.
     */
    public final void fillManeuverInformation(int index, String[] name) {
        // name needs at least 7 slots: 0 street, 1 turn code, 2 next street, 3 junction, 4 and 5
        // point coordinates, 6 exit. A slot whose name index is out of range keeps its previous
        // contents.
        synchronized (lock) {
            try {
                FrameRecord maneuver;
                // Clamping keeps the search start below the last element, so a following maneuver
                // can still be found.
                int maxIndex = maneuvers.length - 2;
                if (index > maxIndex) {
                    index = maxIndex;
                }
                index = findNextManeuver(index);
                // With no maneuver after index, slot 0 of maneuvers is used.
                if (index == -1) {
                    maneuver = maneuvers[0];
                    log("getManeuverInformationAfter", "Whooa, only one guidance point exist", true);
                } else {
                    maneuver = maneuvers[index];
                }
                // street name
                int nameIndex = maneuver.getPrimaryNameIndex();
                if (nameIndex >= 0 && nameIndex < names.length) {
                    // Null or blank names become "---". Slot 2 is copied as is, null included.
                    if (names[nameIndex] == null || names[nameIndex].trim().length() == 0) {
                        name[0] = "---";
                    } else {
                        name[0] = names[nameIndex];
                    }
                }
                // next street name
                nameIndex = maneuver.getNextRoadIndex();
                if (nameIndex >= 0 && nameIndex < names.length) {
                    name[2] = names[nameIndex];
                }
                // maneuver type
                name[1] = String.valueOf(maneuver.getFlags());
                // junction name
                nameIndex = maneuver.getTowardNameIndex();
                if (nameIndex >= 0 && nameIndex < names.length) {
                    if (names[nameIndex] == null || names[nameIndex].trim().length() == 0) {
                        name[3] = "---";
                    } else {
                        name[3] = names[nameIndex];
                    }
                }
                // Each point takes two ints, so point 3 reads entries 6 and 7.
                int thisLatMercI = coordinates[(maneuver.getPointIndex() << 1)];
                int thisLonMercI = coordinates[(maneuver.getPointIndex() << 1) + 1];
                name[4] = Integer.toString(thisLatMercI);
                name[5] = Integer.toString(thisLonMercI);
                // exit name
                nameIndex = maneuver.getSecondaryNameIndex();
                if (nameIndex >= 0 && nameIndex < names.length) {
                    if (names[nameIndex] == null || names[nameIndex].trim().length() == 0) {
                        name[6] = "---";
                    } else {
                        name[6] = names[nameIndex];
                    }
                }
            } catch (Exception ex) {
                // An exception stops filling. Slots already written keep their new values and the
                // rest keep their old ones.
                log("getManeuverInformationAfter", ex.toString(), true);
            }
        }
    }

    /**
     * Returns true when the maneuver at the given index is more than 805
     * meters away from its neighbours.
     */
    public final boolean isFarFromNextManeuver(int index) {
        synchronized (lock) {
            if (index <= 0) {
                return false;
            }
            if (isNearNextManeuver(index)) {
                return false;
            }
            // Without a maneuver just before index the answer is true. With maneuvers on both
            // sides the leg at index is measured; otherwise the next maneuver's distance is used.
            if (hasManeuver(index - 1)) {
                if (hasManeuver(index + 1)) {
                    // check the length of the leg at this index
                    RouteLeg leg = legs[index];
                    int length = leg.getLength();
                    return length > 805;
                } else {
                    // check the distance of the following maneuver
                    int stopIndex = findNextManeuver(index);
                    if (stopIndex < 0) {
                        return false;
                    }
                    FrameRecord stopManeuver = maneuvers[stopIndex];
                    return stopManeuver.getDistance() > 805;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Returns true when the given index lies within the last mile of the route.
     */
    public final boolean isPastLastMileLeg(int index) {
        synchronized (lock) {
            // Before a route is loaded lastMileLegIndex is -1, so every non-negative index counts
            // as past.
            return index >= lastMileLegIndex;
        }
    }

    /**
     * Returns true when the maneuvers before and after the given index are both
     * special and the following one is less than 805 meters away.
     */
    private boolean isNearNextManeuver(int index) {
        synchronized (lock) {
            if (index <= 0) {
                return false;
            }
            // A search that finds no maneuver gives -1, which isSpecialManeuver answers false.
            if (!isSpecialManeuver(findPreviousManeuver(index))) {
                return false;
            }
            index = findNextManeuver(index);
            if (!isSpecialManeuver(index)) {
                return false;
            }
            final FrameRecord stopManeuver = maneuvers[index];
            return stopManeuver.getDistance() < 805;
        }
    }

    /**
     * Determines is given route internal segment index is a valid maneuver index.
     */
    private boolean hasManeuver(int i) {
        synchronized (lock) {
            boolean has = false;
            // Negative indices and indices past the array end give false.
            if (i >= 0 && i < maneuvers.length) {
                has = maneuvers[i] != null;

            }
            return has;
        }
    }

    /**
     * Checks whether the turn code bits under mask 0x1c0 equal 0x80.
     */
    private boolean isSpecialManeuver(int i) {
        synchronized (lock) {
            // i must be -1 or index a non-null maneuver.
            return i >= 0 && (maneuvers[i].getFlags() & 448) == 128;
        }
    }

    /**
     * Determines is given segment index is a valid route leg index.
     */
    private boolean hasLeg(int i) {
        synchronized (lock) {
            boolean has = false;
            if (i >= 0) {
                has = legs[i] != null;
            }
            return has;
        }
    }

    /**
     * Assigns new route data object to this route tracker
     */
    private void updateRoute(TileData routeData) {
        log("routeUpdate", "start", false);
        try {
            if (routeData != null) {
                log("routeUpdate", "route=" + routeData.toString(), true);

                // The arrays are built outside the lock and published together below, so readers
                // never see a half-built route. A null or empty route leaves the previous one in
                // place.
                Feature[] items = routeData.getFeatures();
                int size = items.length;
                if (size > 0) {
                    String[] names = routeData.getNames();
                    FrameRecord[] maneuvers = new FrameRecord[size];
                    RouteLeg[] legs = new RouteLeg[size];
                    int lastManeuverIndex = -1;

                    Object obj;
                    for (int i = 0; i < size; i++) {
                        obj = items[i];
                        if (obj instanceof FrameRecord) {
                            maneuvers[i] = (FrameRecord) obj;
                            lastManeuverIndex = i;
                        } else if (obj instanceof RouteLeg) {
                            legs[i] = (RouteLeg) obj;
                        }
                    }
                    synchronized (lock) {
                        this.items = items;
                        this.names = names;
                        this.coordinates = routeData.getCoordinates();
                        this.maneuvers = maneuvers;
                        this.legs = legs;
                        this.lastManeuverIndex = lastManeuverIndex;
                        // Order matters: findLastMileLeg and findNextManeuver read the fields
                        // assigned just above.
                        this.lastMileLegIndex = findLastMileLeg();
                        this.firstManeuverIndex = findNextManeuver(0);
                        updateClock();
                    }
                }
            }
        } catch (Exception e) {
            // If the error came before the publish block, the earlier route stays in place.
            log("routeUpdate", e.toString(), true);
        }
        log("routeUpdate", "finish", false);
    }

    /**
     * Prints the message to the system output and, if requested, also to the log.
     */
    private static void log(String method, String msg, boolean logThis) {
        // Every message goes to standard output with a millisecond timestamp. Only logThis
        // messages also reach Logger.
        StringBuffer b = new StringBuffer("RouteTracker.");
        b.append(method);
        b.append(": ");
        b.append(msg);
        System.out.println(System.currentTimeMillis() + "-" + b.toString());
        if (logThis) {
            Logger.getInstance().info(b.toString());
        }
    }
}
