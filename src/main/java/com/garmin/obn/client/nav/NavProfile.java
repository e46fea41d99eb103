package com.garmin.obn.client.nav;

import com.garmin.obn.client.sys.SystemProperties;
import unnamed.Tokenizer;

/**
 * Encapsulation of the navigation parameters profile.
 */
public final class NavProfile {
    
    /**
     * Set only by a successful load; if load throws, this stays null and the next getInstance call
     * tries again.
     */
    private static NavProfile instance = null;
    
    /**
     * Get the singleton navigation parameters profile instance.
     * 
     * @return The navigation profile object.
     */
    public static NavProfile getInstance(){
        if (instance==null){
            instance = load();
        }
        return instance;
    }
    /**
     * Every property except the guidance point version is required, and any missing or malformed
     * value throws a RuntimeException naming that property, so no partly filled profile is ever
     * built.
     */
    private static final NavProfile load(){
        
        int tmpRecalcDistanceTable[] = null;
        int tmpChangeRouteLegMax = 0;
        int tmpOffRouteHeadingAngle = 0;
        int tmpProjectionTime = 0;
        int tmpWorthlessFlags = 0;
        int tmpOffRouteDistance = 0;
        int tmpGuidancePointVersion = 1;
        int tmpNumSoundsOnReroute = 2;
        
        try {
            String sTmp = SystemProperties.getValue("Nav-Profile-Recalc-Distance-Table");
            // The value must be exactly eight comma-separated integers, such as
            // "50,100,150,200,300,400,600,800"; a ninth token is rejected below, and any failure
            // here is reported with the single message in the catch.
            Tokenizer sizeTokens = new Tokenizer(sTmp, ',');
            tmpRecalcDistanceTable = new int[8];
            tmpRecalcDistanceTable[0] = Integer.parseInt(sizeTokens.nextToken());
            tmpRecalcDistanceTable[1] = Integer.parseInt(sizeTokens.nextToken());
            tmpRecalcDistanceTable[2] = Integer.parseInt(sizeTokens.nextToken());
            tmpRecalcDistanceTable[3] = Integer.parseInt(sizeTokens.nextToken());
            tmpRecalcDistanceTable[4] = Integer.parseInt(sizeTokens.nextToken());
            tmpRecalcDistanceTable[5] = Integer.parseInt(sizeTokens.nextToken());
            tmpRecalcDistanceTable[6] = Integer.parseInt(sizeTokens.nextToken());
            tmpRecalcDistanceTable[7] = Integer.parseInt(sizeTokens.nextToken());
            if (sizeTokens.hasMoreTokens()){
                throw new RuntimeException();
            }
        } catch (Exception e) {
            throw new RuntimeException("Nav-Profile-Recalc-Distance-Table not properly formed");
        }
        try {
            String sTmp = SystemProperties.getValue("Nav-Profile-Change-Route-Leg-Max");
            // A missing value comes back as null and makes parseInt throw, so absence is reported
            // the same way as bad text.
            tmpChangeRouteLegMax = Integer.parseInt(sTmp);
        } catch (Exception e) {
            throw new RuntimeException("Nav-Profile-Change-Route-Leg-Max not properly formed");
        }
        try {
            String sTmp = SystemProperties.getValue("Nav-Profile-Off-Route-Heading-Angle");
            // Only the lowercase "0x" prefix is accepted: "0x2D" gives 45, while "45" or "0X2D" is
            // rejected.
            if (sTmp.startsWith("0x")){
                sTmp = sTmp.substring(2);
            }else{
                throw new RuntimeException();
            }
            tmpOffRouteHeadingAngle = Integer.parseInt(sTmp, 16);
        } catch (Exception e) {
            throw new RuntimeException("Nav-Profile-Off-Route-Heading-Angle not properly formed");
        }
        try {
            String sTmp = SystemProperties.getValue("Nav-Profile-Projection-Time");
            tmpProjectionTime = Integer.parseInt(sTmp);
        } catch (Exception e) {
            throw new RuntimeException("Nav-Profile-Projection-Time not properly formed");
        }
        // Both properties true gives 3; neither, or absent, gives 0.
        tmpWorthlessFlags = 0;
        if(SystemProperties.getBooleanOrDefault("Nav-Profile-Heading-Is-Worthless", false)){
            tmpWorthlessFlags |= 1;
        }
        if(SystemProperties.getBooleanOrDefault("Nav-Profile-Velocity-Is-Worthless", false)){
            tmpWorthlessFlags |= 2;
        }
        try {
            String sTmp = SystemProperties.getValue("Nav-Profile-Guidance-Point-Version");
            // An explicit version wins over the Use-Guidance-Point-2 flag; with neither set the
            // version stays 1.
            if (sTmp!=null){
                tmpGuidancePointVersion = Integer.parseInt(sTmp);
            }else if (SystemProperties.getBooleanOrDefault("Nav-Profile-Use-Guidance-Point-2", false)){
                tmpGuidancePointVersion = 2;
            }
        } catch (Exception e) {
            throw new RuntimeException("Nav-Profile-Guidance-Point-Version no properly formed");
        }
        try {
            String sTmp = SystemProperties.getValue("Nav-Profile-Off-Route-Distance");
            tmpOffRouteDistance = Integer.parseInt(sTmp);
        } catch (Exception e) {
            throw new RuntimeException("Nav-Profile-Off-Route-Distance not properly formed");
        }
        try {
            String sTmp = SystemProperties.getValue("Nav-Profile-Num-Sounds-On-Reroute");
            tmpNumSoundsOnReroute = Integer.parseInt(sTmp);
        } catch (Exception e) {
            throw new RuntimeException("Nav-Profile-Num-Sounds-On-Reroute not properly formed");
        }
        NavProfile navProfile = new NavProfile(tmpRecalcDistanceTable, tmpChangeRouteLegMax, tmpOffRouteHeadingAngle, tmpProjectionTime,tmpWorthlessFlags, tmpOffRouteDistance, tmpGuidancePointVersion);
        // This value is not a constructor parameter, so it has to be set here after construction.
        navProfile.numSoundsOnReroute = tmpNumSoundsOnReroute;
        return navProfile;
    }
    private int[] recalcDistanceTable;
    /**
     * Gets the threshold distances from the guidance point at which new directions will be fetched from the server.
     * @return The distance table.
     */
    public final int[] getRecalcDistanceTable(){
        // The stored array itself is returned, so a caller writing into it changes the shared
        // profile.
        return recalcDistanceTable;
    }
    
    private int changeRouteLegMax;
    
    private int offRouteHeadingAngle;
    /**
     * Gets the max angular difference between the vehicle heading and the direction to the guidance point
     * beyond which the vehicle is considered to be moving away from the route.
     * 
     * @return The max off route heading angle.
     */
    public final int getOffRouteHeadingAngle(){
        return offRouteHeadingAngle;
    }
    
    private int projectionTime;
    /**
     * Gets the time (in seconds) in the future at which to project the vehicle position (based on it's current position and velocity) to 
     * determine where a leg location is for the purposes of computing the off route metrcic.
     * @return the projection time.
     */
    public final int getProjectionTime(){
        return projectionTime;
    }
    /**
     * Flags indicating whether the heading is disregarded, the velocity is disregarded or both.
     * Bit 0 set ==> the heading is worthless
     * Bit 1 set ==> the velocity is worthless
     */
    private int worthlessFlags;
    /**
     * Gets the flags that indicate that either or both of track heading and speed are invalid.
     * @return The "worthless indicator" flags.
     */
    public final int getWorthlessFlags(){
        return worthlessFlags;
    }
    
    private int offRouteDistance;
    /**
     * gets the distance from the guidance point in meters that considers the vehicle off route.
     * @return The off route distance.
     */
    public final int getOffRouteDistance(){
        return offRouteDistance;
    }
    
    private int guidancePointVersion;
    /**
     * Gets the guidance point calculation version.
     * @return The guidance point version.
     */
    public final int getGuidancePointVersion(){
        return guidancePointVersion;
    }
    
    private int numSoundsOnReroute;
    /**
     * Gets the number of sounds to play on reaching an off route guidance point.
     * @return The number of sounds on reroute.
     */
    public final int getNumSoundsOnReroute(){
        return numSoundsOnReroute;
    }
    
    private NavProfile(int[] recalcDistanceTable, int changeRouteLegMax, int offRouteHeadingAngle,
            int projectionTime, int worthlessFlags, int offRouteDistance, int guidancePointVersion){
        this.recalcDistanceTable = recalcDistanceTable;
        this.changeRouteLegMax = changeRouteLegMax;
        this.offRouteHeadingAngle = offRouteHeadingAngle;
        this.projectionTime = projectionTime;
        this.worthlessFlags = worthlessFlags;
        this.offRouteDistance = offRouteDistance;
        this.guidancePointVersion = guidancePointVersion;
    }
    
    /**
     * Compares the values of this profile with another profile.
     * 
     * @param o The profile to compare to.
     * @return True if the profiles are equivelant.
     */
    public final boolean equals(Object o){
        if (o instanceof NavProfile){
            NavProfile other = (NavProfile)o;
            if (other.changeRouteLegMax != changeRouteLegMax){
                return false;
            }
            if (other.worthlessFlags != worthlessFlags){
                return false;
            }
            if (other.offRouteDistance != offRouteDistance){
                return false;
            }
            if (other.offRouteHeadingAngle != offRouteHeadingAngle){
                return false;
            }
            if (other.projectionTime != projectionTime){
                return false;
            }
            if (other.guidancePointVersion != guidancePointVersion){
                return false;
            }
            if (other.numSoundsOnReroute != numSoundsOnReroute){
                return false;
            }
            int otherTable[] = other.recalcDistanceTable;
            if (otherTable.length != recalcDistanceTable.length){
                return false;
            }
            for (int i=0; i < otherTable.length; i++){
                if (otherTable[i] != recalcDistanceTable[i]){
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
