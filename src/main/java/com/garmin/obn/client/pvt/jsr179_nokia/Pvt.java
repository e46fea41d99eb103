package com.garmin.obn.client.pvt.jsr179_nokia;

import com.garmin.obn.client.pvt.AbstractPvt;
import com.garmin.obn.client.pvt.LastKnownPosition;
import com.garmin.obn.client.sys.SystemProperties;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import unnamed.GeoUtil;

/**
 * GPS implementation based on the JSR-179 location API.
 */
public class Pvt extends AbstractPvt implements LocationListener {

    /** flag indicates if single fix has requested */
    private boolean firstFixRequested;

    /** flag when set, indicates need to restart gps tracking */
    private boolean trackingEnabled = false;

    /** flag indicates that a fix has been received after the first fix request */
    private boolean firstFixReceived = false;

    /** flag indicates that restart requested */
    private boolean restartRequested = false;

    /** this is used to set thread sync */
    private Object waitLock = new Object();

    /** last fix time */
    private long lastFixTime;

    /** object to hold last latitude for comparing */
    private int lastLatitude;

    /** object to hold last longitude for comparing */
    private int lastLongitude;

    /** flag that is set when during the gps thread is running */
    private boolean running = false;

    /** gps thread instance */
    private Thread gpsThread;

    /** last heading informatiom */
    private int lastHeading;

    /** horizontal accuracy */
    private int horizontalAccuracy;

    /** object to hold last known speed */
    private int speed;

    /** obj ref managed by the helper class processing runnable */
    private LocationProvider locationProvider;

    /** object used to represent last known provider state */
    private int providerState = LocationProvider.AVAILABLE;

    /** location interval used as parameter */
    private int locationInterval = 1;
    
    /**
     * Constructor. Attempts to set the Last Known Position.
     */
    public Pvt() {
        // Seeds the position from storage so listeners have a position before any fix. If reading
        // throws, state stays -1 and horizontalAccuracy stays 0.
        try {
            logMessage("constructor", "Attempting to get Last Known GPS fix", false);
            data.coordinates[0] = LastKnownPosition.readLastLatitude();
            data.coordinates[1] = LastKnownPosition.readLastLongitude();

            // State 2 counts as a valid fix in hasValidFix but not as a live one.
            state = 2;
            // This is the horizontal accuracy requested in the tracking criteria.
            horizontalAccuracy = SystemProperties.getIntegerOrDefault("Pvt-Horizontal-Accuracy", 25).intValue();

        } catch (Exception e) {
            // No error with a Last known position.
        }
    }

    /**
     * start gps thread
     */
    public final void start() {
        // network position (mlm) first, when enabled
        super.start();
        try {
            logMessage("startGps", "start GPS...", false);
            GpsThread gpsThreadRunnable = new GpsThread(this);
            gpsThread = new Thread(gpsThreadRunnable);
            // running is set before the thread starts so its loop does not exit at once. Each call
            // creates a new thread.
            running = true;
            gpsThread.start();
        } catch (Exception e) {
            logMessage("startGps", "Excep:" + e.toString(), false);
        }
    }

    /**
     * Stops the GPS implementation.
     * 
     * @see com.garmin.obn.client.pvt.PvtService#stop()
     */
    public final void stop() {
        logMessage("stopGps", "stop GPS...", false);

        // The provider is detached only when tracking had produced one.
        if (running && (locationProvider != null)) {
            // stop listening
            locationProvider.setLocationListener(null, -1, -1, -1);
            locationProvider.reset();
            locationProvider = null;
        }

        // A live fix is saved on stop and demoted to 2, so listeners do not take a stopped
        // position as live.
        if (state == 0) {
            saveLastKnownPosition();
            state = 2;
        }

        // Clearing running ends the GpsThread loop. The interrupt cuts its current sleep or wait
        // short.
        running = false;
        
        // destroy thread
        if (gpsThread != null) {
            gpsThread.interrupt();
            gpsThread = null;
        }
    }

    /**
     * sleep helper method
     * 
     * @param time in msec
     */
    private static void sleep(long time) {
        try {
            // An interrupt only ends the sleep early; the interrupt status is not restored.
            Thread.sleep(time);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Returns the current speed of the GPS.
     * 
     * @see com.garmin.obn.client.pvt.PvtService#getSpeed()
     */
    public final int getSpeed() {
        return speed;
    }

    /**
     * Called periodically by the GPS hardware if a location request has been
     * placed.
     * 
     * @param provider Locaiton provider
     * @param location Location
     */
    public void locationUpdated(LocationProvider provider, Location location) {
        // This local shadows the state field. Updates arriving while the provider is not AVAILABLE
        // are dropped.
        int state = provider.getState();
        if (state == LocationProvider.AVAILABLE) {
            // new fix got
            handleLocation(location, 0, false);
            // firstFixReceived is set only after the single-shot request, and it enables
            // GpsThread's 25 s tracking timeout.
            if (firstFixRequested && firstFixReceived == false) {
                firstFixReceived = true;
            }
        }
    }

    /**
     * This is called by the hardware to indicate the current status of the GPS device.
     * 
     * @see javax.microedition.location.LocationListener#providerStateChanged(LocationProvider, int)
     */
    public void providerStateChanged(LocationProvider provider, int newState) {
        // GpsThread reads this value for its out-of-service timeout.
        this.providerState = newState;
        String stateName = null;
        switch (newState) {
        case LocationProvider.AVAILABLE:
            stateName = "Available";
            break;
        case LocationProvider.TEMPORARILY_UNAVAILABLE:
            stateName = "Unavailable";
            break;
        case LocationProvider.OUT_OF_SERVICE:
            stateName = "outOfService";
            break;
        default:
            stateName = "Unknown Status";
            break;
        }
        logMessage("providerStateChanged", "provider state changed [" + newState + "]: " + stateName, false);
    }

    /**
     * Helper method for requesting a single fix
     * 
     * @return TRUE if fix has received, FALSE if not
     */
    private boolean requestSingleFix() {
        // With the limit of 1 there is one attempt. After a failure the method waits 1 s, countFix
        // becomes 1, and the loop ends.
        int countFix = 0;
        boolean gotLocation = false;
        LocationProvider singleShotProvider = null;
        try {
            Criteria criteria = new Criteria();
            singleShotProvider = LocationProvider.getInstance(criteria);
            if (singleShotProvider != null) {
                do {
                    logMessage("getSingleShotLocation", "Trying to get first fix: " + countFix, false);
                    try {
                        // A timeout of -1 asks the provider for its default timeout.
                        Location location = singleShotProvider.getLocation(-1);
                        if (location != null) {
                            // fix got
                            gotLocation = true;
                            // The fix goes through locationUpdated, so it is used only if the
                            // provider reports AVAILABLE.
                            locationUpdated(singleShotProvider, location);
                        }
                    } catch (Throwable e) {
                        logMessage("getSingleShotLocation", "Operation Failed: " + e.toString(), false);
                    }

                    // wait a moment after a failed attempt
                    if (!gotLocation && countFix++ < 1) {
                        sleep(1 * 1000);
                    }

                } while (!gotLocation && countFix < 1);

            }
        } catch (Throwable e) {
            logMessage("getSingleShotLocation", "Retrieve Provider Failed: " + e.toString(), false);
        } finally {
            if (singleShotProvider != null) {
                // The single-shot provider is reset on every path, including failures.
                singleShotProvider.reset();
                singleShotProvider = null;
            }
        }
        return gotLocation;
    }

    /**
     * Start a tracking session, if a valid location provider is obtained from the service
     * 
     * @throws LocationException
     */
    private synchronized void doTrackingRequest() throws LocationException {
        // Synchronized so two callers cannot both create providers. With a provider already
        // present, this only logs.
        if (locationProvider == null) {
            int providerCriteriaLoopCount = 0;
            do {
                try {
                    Criteria getLocationCriteria = new Criteria();
                    getLocationCriteria.setHorizontalAccuracy(horizontalAccuracy);
                    getLocationCriteria.setVerticalAccuracy(Criteria.NO_REQUIREMENT);
                    getLocationCriteria.setSpeedAndCourseRequired(true);
                    getLocationCriteria.setPreferredResponseTime(Criteria.NO_REQUIREMENT);
                    getLocationCriteria.setPreferredPowerConsumption(Criteria.NO_REQUIREMENT);
                    getLocationCriteria.setCostAllowed(true);
                    locationProvider = LocationProvider.getInstance(getLocationCriteria);
                    // The interval is 1 s; -1 leaves the timeout and maximum age at the provider
                    // defaults.
                    locationProvider.setLocationListener(this, locationInterval, -1, -1);
                    // Resetting the fix time makes GpsThread's timeouts count from the start of
                    // this session.
                    lastFixTime = System.currentTimeMillis();
                } catch (Throwable e) {
                    // Drops any provider left half set up by the failure.
                    stopTracking();
                    logMessage("doTrackingRequest()", "No provider avaialble: " + e.toString(), false);
                }
                if (locationProvider != null) {
                    break;
                } else {
                    // At most two attempts with 5 s pauses, about 10 s in all, before
                    // LocationException.
                    providerCriteriaLoopCount++;
                    sleep(5 * 1000);
                }
            } while (providerCriteriaLoopCount < 2);
            if (locationProvider != null) {
                return;
            } else {
                throw new LocationException("No provider avaialble!");
            }
        }
        logMessage("doTrackingRequest()", "Gps tracking session already started!", false);
    }

    /**
     * Stop a tracking session, by resetting the GPS receiver and clearing the Location provider
     */
    private void stopTracking() {
        // don't want the listener to call our callback
        if (locationProvider != null) {
            locationProvider.reset();
            locationProvider.setLocationListener(null, -1, -1, -1);
            locationProvider = null;
        }
    }

    /**
     * Handler for new GPS location updates.
     */
    private synchronized void handleLocation(Location loc, int funcId, boolean nokiaExt) {
        // A null location is ignored.
        if (loc == null) {
            return;
        }

        try {
            QualifiedCoordinates qCoords = loc.getQualifiedCoordinates();
            if (qCoords != null) {
                // Degrees times 100000, truncated; 45.123456 becomes 4512345.
                int latitude = (int)(qCoords.getLatitude() * 100000);
                int longitude = (int)(qCoords.getLongitude() * 100000);
                data.coordinateStrings[0] = Double
                        .toString(qCoords.getLatitude());
                data.coordinateStrings[1] = Double.toString(qCoords
                        .getLongitude());
                
                data.timestamp = loc.getTimestamp();

                if (!Float.isNaN(qCoords.getAltitude())) {
                    data.altitude = (int)qCoords.getAltitude();
                }

                // Latitude and longitude both 0 count as no fix: state, fix time and coordinates
                // stay unchanged and nothing is notified. Strings, timestamp and altitude are
                // already updated.
                if ((latitude != 0) || (longitude != 0)) {
                    lastFixTime = System.currentTimeMillis();
                    state = 0;
                    data.coordinates[0] = GeoUtil.scaleDegrees(latitude);
                    data.coordinates[1] = GeoUtil.scaleDegrees(longitude);

                    loc.isValid();

                    // An unchanged position sets speed 0, which a reported speed below then
                    // overrides.
                    if ((lastLatitude == data.coordinates[0])
                            && (lastLongitude == data.coordinates[1])) {
                        speed = 0;
                    } else {
                        lastLatitude = data.coordinates[0];
                        lastLongitude = data.coordinates[1];
                    }

                    int fixHorizontalAccuracy = (int) qCoords.getHorizontalAccuracy();
                    int fixVerticalAccuracy = (int) qCoords.getVerticalAccuracy();

                    // Index 0 receives the vertical accuracy and index 1 the horizontal.
                    data.accuracies[0] = fixVerticalAccuracy;
                    data.accuracies[1] = fixHorizontalAccuracy;

                    // A NaN speed leaves speed and heading unchanged.
                    if (Float.isNaN(loc.getSpeed()) == false) {
                        speed = (int)loc.getSpeed();

                        // Below 2 (m/s) the previous heading is kept. Otherwise the course becomes
                        // 32768 units per 180 degrees: 90 gives 16384, 270 gives 49152.
                        if (speed < 2) {
                            data.heading = lastHeading;
                        } else {
                            // auto-scaled
                            data.heading = (int)(loc.getCourse() * 32768 / 180);
                            lastHeading = data.heading;
                        }
                    }

                    // State is now 0, so this also reports a change out of the sticky state 3.
                    notifyListeners(true);
                }
            }
        } catch (Exception e) {
            logMessage("handleNewLocationUpdate", "Excep: " + e.toString(), false);
        }
    }

    /**
     * Save the last valid position. If the lat and long are still 0 we will not call this method.
     */
    private void saveLastKnownPosition() {
        int lastLat = data.coordinates[0];
        int lastLon = data.coordinates[1];
        // A position of 0,0 is never saved.
        if (lastLat != 0 || lastLon != 0) {
            LastKnownPosition.saveLastPosition(
                data.coordinates[0], 
                data.coordinates[1]
            );
        }
    }

    // Accessors used by GpsThread

    static int peekState(Pvt pvt) {
        return pvt.state;
    }

    static int setStateReady(Pvt pvt, int newState) {
        // Always sets 2; the argument is not used.
        pvt.state = 2;
        return 2;
    }

    static void updateListeners(Pvt pvt, boolean immediate) {
        // Always passes false, so listeners are reached only on a state change.
        pvt.notifyListeners(false);
    }

    static boolean isFirstFixRequested(Pvt pvt) {
        return pvt.firstFixRequested;
    }

    static boolean isRestartRequested(Pvt pvt) {
        return pvt.restartRequested;
    }

    static boolean requestFirstFix(Pvt pvt) {
        return pvt.requestSingleFix();
    }

    static boolean markFirstFixRequested(Pvt pvt, boolean requested) {
        // Always sets true; the argument is not used.
        pvt.firstFixRequested = true;
        return true;
    }

    static void sleepGps(Pvt pvt, long time) {
        sleep(time);
    }

    static LocationProvider getLocationProvider(Pvt pvt) {
        return pvt.locationProvider;
    }

    static void beginTracking(Pvt pvt) throws LocationException {
        pvt.doTrackingRequest();
    }

    static void logGpsError(String function, String message, boolean verbose) {
        // Passes verbose false, so logMessage discards the message; the same applies to the other
        // log helpers here.
        logMessage(function, message, false);
    }

    static int setStateFailed(Pvt pvt, int newState) {
        // 100 lies outside 0 to 3, so hasValidFix returns false.
        pvt.state = 100;
        return 100;
    }

    static void refreshListeners(Pvt pvt, boolean immediate) {
        pvt.notifyListeners(false);
    }

    static void logGpsInfo(String function, String message, boolean verbose) {
        logMessage(function, message, false);
    }

    static boolean isRunning(Pvt pvt) {
        return pvt.running;
    }

    static boolean isTrackingEnabled(Pvt pvt) {
        return pvt.trackingEnabled;
    }

    static int readState(Pvt pvt) {
        return pvt.state;
    }

    static int setStateReadyOnRestart(Pvt pvt, int newState) {
        pvt.state = 2;
        return 2;
    }

    static void refreshListenersOnRestart(Pvt pvt, boolean immediate) {
        pvt.notifyListeners(false);
    }

    static void endTracking(Pvt pvt) {
        pvt.stopTracking();
    }

    static void logRestartError(String function, String message, boolean verbose) {
        logMessage(function, message, false);
    }

    static boolean setTrackingEnabled(Pvt pvt, boolean enabled) {
        pvt.trackingEnabled = enabled;
        return enabled;
    }

    static boolean clearRestartRequested(Pvt pvt, boolean requested) {
        // Always clears the flag; the argument is not used.
        pvt.restartRequested = false;
        return false;
    }

    static Object getWaitLock(Pvt pvt) {
        return pvt.waitLock;
    }

    static long getLastFixTime(Pvt pvt) {
        return pvt.lastFixTime;
    }

    static int getProviderState(Pvt pvt) {
        return pvt.providerState;
    }

    static void logOutOfService(String function, String message, boolean verbose) {
        logMessage(function, message, false);
    }

    static boolean hasReceivedFirstFix(Pvt pvt) {
        return pvt.firstFixReceived;
    }

    static void resetLastPosition(Pvt pvt) {
        // Saves the current position; it does not clear it.
        pvt.saveLastKnownPosition();
    }

    static void logTrackingTimeout(String function, String message, boolean verbose) {
        logMessage(function, message, false);
    }

    static void logIndoorTimeout(String function, String message, boolean verbose) {
        logMessage(function, message, false);
    }
}
