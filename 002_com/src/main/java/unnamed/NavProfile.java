/*
 * Builds one navigation profile from the application property store the first time getInstance is
 * called, and returns that same object afterwards. loadProfile reads each setting inside its own
 * try block, so a value that fails to parse stops loading with a RuntimeException naming that
 * property. The parsed values reach the private constructor, except the reroute sound count, which
 * is assigned afterwards. Callers read the values through the getters, and equals compares two
 * profiles field by field.
 */
package unnamed;

/** Navigation profile settings read from the application properties */
public final class NavProfile {

    /**
     * Stays null until a load completes.
     */
    private static NavProfile instance = null;

    /** Returns the profile, loading it on first use */
    public static NavProfile getInstance () {
        // If loadProfile throws, nothing is assigned and the next call tries the load again.
        if (instance == null) {
            instance = loadProfile();
        }
        return instance;
    }

    /** Load the nav profile settings from the application properties */
    private static final NavProfile loadProfile() {
        // Each block below either assigns its local or throws, which is what lets these count as
        // definitely assigned at the constructor call.
        int[] recalcDistanceTable;
        int changeRouteLegMax, headingAngle, projectionTime, worthlessFlags;
        int offRouteDistance, guidancePointVersion, numSoundsOnReroute;

        try {
            String recalcString = 
                    com.garmin.obn.client.sys.PropertyStore.getProperty
                    ("Nav-Profile-Recalc-Distance-Table");

            // Eight comma-separated tokens are parsed in order into the table; a token that is not
            // a decimal integer makes Integer.parseInt throw.
            Tokenizer st = new Tokenizer(recalcString, ',');
            recalcDistanceTable = new int[]{
                Integer.parseInt(st.nextToken()),
                Integer.parseInt(st.nextToken()),
                Integer.parseInt(st.nextToken()),
                Integer.parseInt(st.nextToken()),
                Integer.parseInt(st.nextToken()),
                Integer.parseInt(st.nextToken()),
                Integer.parseInt(st.nextToken()),
                Integer.parseInt(st.nextToken())};

            // A ninth token makes the list invalid. This bare exception, like any other in the
            // block, is replaced by the catch with a message naming the property.
            if (st.hasMoreTokens()) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            throw new RuntimeException(
                    "Nav-Profile-Recalc-Distance-Table not properly formed");
        }

        try {
            String str = 
                    com.garmin.obn.client.sys.PropertyStore.getProperty
                    ("Nav-Profile-Change-Route-Leg-Max");
            // A null from the store also makes Integer.parseInt throw, so that case ends in this
            // same message.
            changeRouteLegMax = Integer.parseInt(str);
        } catch (Exception e) {
            throw new RuntimeException(
                    "Nav-Profile-Change-Route-Leg-Max not properly formed");
        }

        try {
            String str = 
                    com.garmin.obn.client.sys.PropertyStore.getProperty
                    ("Nav-Profile-Off-Route-Heading-Angle");

            // The angle must carry a lowercase "0x" prefix and is parsed as hex, so "0x2000" gives
            // 8192 while "2000" or "0X2000" is rejected; a null string fails at startsWith.
            if (!str.startsWith("0x")) {
                throw new RuntimeException();
            }
            headingAngle = Integer.parseInt(str.substring(2), 16);
        } catch (Exception e) {
            throw new RuntimeException(
                    "Nav-Profile-Off-Route-Heading-Angle not properly formed");
        }

        try {
            String str = 
                    com.garmin.obn.client.sys.PropertyStore.getProperty
                    ("Nav-Profile-Projection-Time");
            projectionTime = Integer.parseInt(str);
        } catch (Exception e) {
            throw new RuntimeException(
                    "Nav-Profile-Projection-Time not properly formed");
        }

        // Two optional booleans default to false and set separate bits, 0x01 for heading and 0x02
        // for velocity, so both true gives 3.
        worthlessFlags = 0;
        if (com.garmin.obn.client.sys.PropertyStore.
                getBooleanProperty("Nav-Profile-Heading-Is-Worthless", false)) {

            worthlessFlags |= 0x01;
        }

        if (com.garmin.obn.client.sys.PropertyStore.
                getBooleanProperty("Nav-Profile-Velocity-Is-Worthless", false)) {

            worthlessFlags |= 0x02;
        }

        // Unlike the other settings, a null value is handled here: a present value is parsed as
        // the version, otherwise the older boolean selects 2 when true and 1 when false.
        try {
            String str = com.garmin.obn.client.sys.PropertyStore.
                    getProperty("Nav-Profile-Guidance-Point-Version");
            if (str != null) {
                guidancePointVersion = Integer.parseInt(str);
            }
            else {
                // fall back to the older boolean setting
                boolean useGP2 = com.garmin.obn.client.sys.
                        PropertyStore.getBooleanProperty("Nav-Profile-Use-Guidance-Point-2",
                            false);
                if (useGP2) {
                    guidancePointVersion = 2;
                }
                else {
                    guidancePointVersion = 1;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(
                    "Nav-Profile-Guidance-Point-Version no properly formed");
        }

        try {
            String str = 
                    com.garmin.obn.client.sys.PropertyStore.getProperty
                    ("Nav-Profile-Off-Route-Distance");
            offRouteDistance = Integer.parseInt(str);
        } catch (Exception e) {
            throw new RuntimeException(
                    "Nav-Profile-Off-Route-Distance not properly formed");
        }
        
        try {
            String str = 
                    com.garmin.obn.client.sys.PropertyStore.getProperty
                    ("Nav-Profile-Num-Sounds-On-Reroute");
            numSoundsOnReroute = Integer.parseInt(str);
        } catch (Exception e) {
            throw new RuntimeException(
                    "Nav-Profile-Num-Sounds-On-Reroute not properly formed");
        }

        // The constructor omits the reroute sound count, so it is set on the new object before it
        // is returned.
        NavProfile np = new NavProfile(recalcDistanceTable, changeRouteLegMax, 
                headingAngle, projectionTime, worthlessFlags, 
                offRouteDistance, guidancePointVersion);
        np.numSoundsOnReroute = numSoundsOnReroute;
        return np;
    }

    // Instance fields
    private int[]  recalcDistanceTable;
    private int    changeRouteLegMax;
    private int    offRouteHeadingAngle;
    private int    projectionTime;
    /**
     * Bit 0x01 marks heading and bit 0x02 marks velocity as configured worthless.
     */
    private int    worthlessFlags;
    private int    offRouteDistance;
    private int    numSoundsOnReroute;
    /**
     * 1 or 2 when taken from the fallback boolean; any parsed integer otherwise.
     */
    private int    guidancePointVersion;

    /** Constructor to set all fields except numSoundsOnReroute */
    private NavProfile(int[] recalcDistanceTable, int changeRouteLegMax, 
            int offRouteHeadingAngle, int projectionTime, int worthlessFlags, 
            int offRouteDistance, int guidancePointVersion) {
        this.recalcDistanceTable = recalcDistanceTable;
        this.changeRouteLegMax   = changeRouteLegMax;
        this.offRouteHeadingAngle= offRouteHeadingAngle;
        this.projectionTime      = projectionTime;
        this.worthlessFlags      = worthlessFlags;
        this.offRouteDistance    = offRouteDistance;
        this.guidancePointVersion= guidancePointVersion;
    }

    /**
     * Accessor, gets recalc distance table
     * 
     * @return the recalc distance table
     */
    public final int[] getRecalcDistanceTable() {
        // Returns the stored array itself, not a copy, so writes through it change this profile.
        return recalcDistanceTable;
    }

    /**
     * Accessor, gets value of offRouteHeadingAngle
     * 
     * @return the offRouteHeadingAngle
     */
    public final int getOffRouteHeadingAngle() {
        return offRouteHeadingAngle;
    }

    /**
     * Accessor, gets projectionTime
     * 
     * @return the projectionTime
     */
    public final int getProjectionTime() {
        return projectionTime;
    }

    /**
     * Accessor, gets worthlessFlags
     * 
     * @return the worthlessFlags
     */
    public final int getWorthlessFlags() {
        return worthlessFlags;
    }

    /**
     * Accessor, gets offRouteDistance
     * 
     * @return the offRouteDistance
     */
    public final int getOffRouteDistance() {
        return offRouteDistance;
    }

    /**
     * Return the desired Guidance Point version in use.
     * @return the guidancePointVersion
     */
    public final int getGuidancePointVersion() {
        return guidancePointVersion;
    }

    /**
     * Get the number of sounds played on a reroute
     * @return the numSoundsOnReroute
     */
    public final int getNumSoundsOnReroute() {
        return numSoundsOnReroute;
    }

    /**
     * A null or non-profile argument is unequal. The int fields are compared first, then the
     * recalc tables by length and index by index, returning false at the first difference.
     */
    public final boolean equals(Object obj) {
        if (!(obj instanceof NavProfile)) {
            return false;
        }

        NavProfile np = (NavProfile)obj;
        if (np.changeRouteLegMax != changeRouteLegMax) {
            return false;
        }
        if (np.worthlessFlags != worthlessFlags) {
            return false;
        }
        if (np.offRouteDistance != offRouteDistance) {
            return false;
        }
        if (np.offRouteHeadingAngle != offRouteHeadingAngle) {
            return false;
        }
        if (np.projectionTime != projectionTime) {
            return false;
        }
        if (np.guidancePointVersion != guidancePointVersion) {
            return false;
        }
        if (np.numSoundsOnReroute != numSoundsOnReroute) {
            return false;
        }
        int rdt[] = np.recalcDistanceTable;
        if (rdt.length != recalcDistanceTable.length) {
            return false;
        }
        for (int ii = 0; ii < rdt.length; ii++) {
            if (rdt[ii] != recalcDistanceTable[ii]) {
                return false;
            }
        }
        return true;
    }
}
