/*
 * Runs turn-by-turn guidance as a single shared state machine. Position fixes arrive through
 * onPvtUpdated into a SpeedSampler. A worker thread started by resume polls snapshots from the
 * sampler and passes each one to a handler chosen by the state field. Those handlers match
 * positions against a RouteTracker that fills the shared MatchResult, play voice cues from the
 * LookupCache, and send route or sound requests whose answers return through onResult2 or onError.
 * The worker loop and the route-changing methods synchronize on stateLock, while the sound-request
 * flag and handle also use audioCacheLock.
 */
package unnamed;

import com.garmin.obn.client.pvt.LastPositionStore;
import com.garmin.obn.client.pvt.Pvt;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.PropertyEvent;

import java.util.Vector;

/**
 * Implements five interfaces so that one object receives request results, position updates,
 * property changes and lifecycle calls, and also runs the worker loop.
 */
public final class Navigator implements ResultListener, com.garmin.obn.client.pvt.PvtListener, com.garmin.obn.client.sys.PropertyListener, com.garmin.obn.client.sys.Module, Runnable {
    /**
     * Holds the most recently constructed Navigator; getInstance returns it and throws while it is
     * still null.
     */
    private static Navigator instance = null;
    /**
     * Holds the route last passed to setRoute; resumeOriginalRoute2 hands it back to listeners,
     * and it is null once the route is cleared.
     */
    private TileBundle route;
    /**
     * Destination sent with every route query; clearCurrentRoute2 and recalculateRoute2 keep it
     * when the route itself is reset.
     */
    private int destLat;
    private int destLon;
    /**
     * Position reported to listeners; while on the route it may be snapped to
     * routeState.nextX/nextY instead of the raw fix.
     */
    private int currentX;
    private int currentY;
    /**
     * Position before the latest live update; comparing it with the new fix tells whether the
     * device has moved far enough for its heading to be used.
     */
    private int prevX;
    private int prevY;
    /**
     * Heading sent to listeners and to recalculation queries; snapping onto the route replaces it
     * with the route heading.
     */
    private int heading;
    /**
     * Step index last reported, so that onProgress (event 1) fires only when routeState.stepIndex
     * actually changes.
     */
    private int lastStepIndex;
    /**
     * Last day/night value taken from getDayNightState (0 day, 1 night); starting at 2 makes the
     * first known value reach listeners as event 9.
     */
    private int promptLevel = 2;
    /**
     * Cached sun times for the current position; -1 means they are not computed yet, and several
     * paths reset both to -1 to force a recompute.
     */
    private long sunriseMillis = -1L;
    private long sunsetMillis = -1L;

    /** The speed sampler used. */
    private SpeedSampler speedSampler;

    /** Contains the instance of the LPS that is updating the data */
    protected static Pvt pvtSource;

    /** A set of listeners to fire notifications at */
    private Vector listeners;

    /** The main thread of the navigator controller */
    private volatile Thread worker;

    /** True when the vehicle preference selects pedestrian mode */
    private boolean pedestrianMode = false;

    /** Current status of the route tracking process */
    private RouteTracker activeRoute;

    /**
     * The control state of the Turn-By-Turn engine: 0 idle, 1 and 2 route not yet joined,
     * 3 en route, 4 arrived, 5 recalculating, 6 waiting for a GPS fix, 7 off route after a
     * failed recalculation.
     */
    private int state;

    /** Stage of the guidance for the current step */
    private int guidanceStage;

    /** The state object to which all results are returned */
    private MatchResult routeState;

    /** Heading offset from the settings store */
    static int headingOffset = -1;

    /** Sample rates from the settings store */
    static int[] sampleRates;

    /** True if the engine has been initialized */
    private static boolean initialized = false;

    /** Number of position updates received while off route */
    private int retryCount;

    /** Factor applied to the speed sent with a route request */
    private static int speedScale;

    /** Base distance used for the off-route threshold */
    private static int distanceUnit;

    /** Distance from the route start beyond which we should recalculate */
    private int recalcThreshold;

    /** Helper variables to hold onto requests */
    private Loadable recalcRequest, audioRequest;

    /** True while a sound cache request is outstanding */
    private boolean audioCachePending;

    /** Fallback sound cues */
    private static Player2 recalcSample, earlyCueSample, turnSample, forkSample, leftSample, rightSample, beepSample;

    /** Another synchronization lock for the audioCachePending flag */
    private byte[] audioCacheLock = new byte[0];

    /** Last position used for the off-route distance check */
    private int lastX, lastY;

    /** Off-route distance multipliers for each turn type, in 16.16 fixed point */
    private static int[] thresholds = {1 << 16, 1 << 16,
                                       1 << 16, FixedMath.divide(125 << 16, 100 << 16), FixedMath.divide(150 << 16, 100 << 16),
                                       FixedMath.divide(175 << 16, 100 << 16), FixedMath.divide(225 << 16, 100 << 16), FixedMath.divide(255 << 16, 100 << 16),
                                       FixedMath.divide(300 << 16, 100 << 16), FixedMath.divide(300 << 16, 100 << 16)};

    /** Time of the last update to a PVT position - if too long, do something */
    private long lastUpdateTime;

    /** Synchronization lock to prevent re-entrance */
    private Object stateLock;

    /** Capture the configured profile flags */
    private int profileMask = 0;

    /** The flags to use when asking for a route */
    private int routeOptions;

    /** Set when a route calculation should start once a position is available */
    private boolean rerouteRequested;

    /** Vehicle preference; 1 selects pedestrian mode */
    private Integer pedestrianSetting = new Integer(0);

    /** Number of consecutive historic position updates, capped at 45 */
    private static int warmupCount = 0;

    /** Pending announcement for the last step and its canned fallback */
    private String currentStreet, nextStreet;

    /** Half of the sound cache capacity */
    private static int halfWidth;

    /** Safety cameras along the current route */
    private SpriteList safetyCamera;

    /**
     * Start label that is passed unchanged, together with endName, into every route query.
     */
    private java.lang.String startName;

    /**
     * Created by resume; it runs the route queries in the background.
     */
    private AsyncRequestTask requestQueue;

    /**
     * Keeps the worker loop alive; resume sets it, and stop and the end of run clear it.
     */
    private volatile boolean running;

    /**
     * Counts the en-route updates left before a better-route query goes out; it is reset to 420
     * after each query.
     */
    private static int betterRouteCounter = 420;

    /**
     * Listener given to the better-route query in place of this object.
     */
    private MapLoadListener betterRouteProbe;

    /**
     * Allows exactly one traffic probe; it is cleared when a probe is submitted, and this class
     * never sets it again.
     */
    public static boolean trafficProbeAllowed = true;

    /**
     * Counts the en-route updates left before a traffic probe; setTrafficProbeCounter can reset
     * it, and it keeps counting below zero while no probe is allowed.
     */
    private static int trafficProbeCounter = 300;

    /** Tracks whether the turn prompt has been sounded */
    private boolean turnCuePlayed;

    /** Tracks whether the advance prompt has been sounded */
    private boolean advancePlayed;

    private String endName;

    /**
     * Registers itself as the shared instance and reads the profile mask, route options and
     * vehicle preference from settings. It starts in state 6, so the first live fix goes through
     * stateWaitingForGps before anything is treated as being on a route.
     */
    public Navigator() {
        instance = this;
        stateLock = new Object();
        speedSampler = new SpeedSampler();
        listeners = new Vector();
        lastStepIndex = 0;
        audioCachePending = false;
        running = false;
        rerouteRequested = false;

        SettingsStore persistence = SettingsStore.getInstance();
        profileMask = persistence.getProfileMask();
        routeOptions = persistence.getRouteOptions();

        pedestrianSetting = AppConfig.getInteger(PreferenceKeys.vehiclePref);

        setState(6, "Nav ctor");

        routeState = new MatchResult();

        currentStreet = null;
        nextStreet = null;
    }

    /**
     * Returns the shared instance; calling it before any Navigator has been constructed throws
     * IllegalStateException.
     */
    public static Navigator getInstance() {
        if (instance == null) {
            throw new IllegalStateException("nav yet init'd!");
        }

        return instance;
    }

    /**
     * Sets a new destination and drops the current route. The route query is sent at once unless
     * the engine is waiting for a fix (state 6 or 8); in that case rerouteRequested defers the
     * query until stateWaitingForGps sees the next live position.
     */
    public final void startNavigation(int latitude, int longitude, java.lang.String startName, java.lang.String endName) {
        synchronized(stateLock) {
            destLat = latitude;
            destLon = longitude;

            // Moves the off-route reference point to the current position, so the next off-route
            // distance check starts from where the new trip begins.
            lastX = currentX;
            lastY = currentY;
            lastUpdateTime = System.currentTimeMillis();
            this.startName = startName;
            this.endName = endName;

            // After this call the state is 0, unless it was 6 or 8, which clearCurrentRoute2
            // restores; the test below depends on that.
            clearCurrentRoute2();
            if ((state != 6) && (state != 8)) {
                // Mode 0 sends the query with no spoken cue and with the query's boolean flag
                // cleared.
                recalculateRoute2(0);
            } else {
                rerouteRequested = true;
            }
        }

    }

    /**
     * Returns null while no route is active, so callers never read results left over from a
     * cleared route.
     */
    public final MatchResult getRouteState() {
        if (activeRoute == null) {
            return null;
        }
        return routeState;
    }

    /**
     * Installs a computed route, or with null tears the route down and returns to state 0. A new
     * route gets a fresh RouteTracker, state 1 and a recalculation threshold. If the voice mode is
     * 0 the fork cue plays; otherwise the first stop's phrase is spoken and its description and
     * extra1 are kept as the next announcement. The sound cache is then emptied and refilled for
     * the new route.
     */
    public final void setRoute(TileBundle newRoute, int latitude, int longitude) {
        this.route = newRoute;
        if (newRoute != null) {
            synchronized (stateLock) {
                activeRoute = new RouteTracker(newRoute, latitude, longitude);
                destLat = latitude;
                destLon = longitude;
                Logger.getInstance().info("Nav: Switching to NOT_STARTED state 0");
                setState(1, "setRoute");
                rerouteRequested = false;
                guidanceStage = 0;
                // Example: a current position 1000 units from the route start gives a threshold of
                // 1152, and stateNotStarted recalculates once a fix lands farther than that from
                // the start.
                recalcThreshold = (int) GeoMath.estimateDistance(currentX, currentY, activeRoute.getStartX(), activeRoute.getStartY()) + 152;
                if (SettingsStore.getInstance().getVoiceMode() == 0) {
                    try {
                        // Playback exceptions are swallowed so that a sound failure cannot stop
                        // the route from being installed.
                        if ((forkSample != null) && AudioFacade.isAvailable()) {
                            forkSample.play();
                        }
                    } catch (Exception e) {
                    }
                } else if (activeRoute.getStopCount() > 0) {
                    ParsedEntry first = activeRoute.getStop(0);
                    saySample(first.getName(), first.getExtra2());
                    currentStreet = first.getDescription();
                    nextStreet = first.getExtra1();
                }
                LookupCache.getInstance().clear();
                // Clearing the pending flag lets fillAudioCache send a fresh batch even when a
                // request for the old route is still outstanding.
                audioCachePending = false;
                fillAudioCache(false);
            }
            return;
        }
        // Clears the tracker, the destination, the threshold, the pending reroute and the held
        // announcements together, so no later handler can act on any part of the old route.
        synchronized (stateLock) {
            activeRoute = null;
            this.route = null;
            destLat = 0;
            destLon = 0;
            setState(0, "setRoute; route==null");
            recalcThreshold = 0;
            rerouteRequested = false;
            guidanceStage = 0;
            currentStreet = null;
            nextStreet = null;
        }
    }

    public final void addListener(RouteListener listener) {
        listeners.addElement(listener);
    }

    public final void removeListener(RouteListener listener) {
        listeners.removeElement(listener);
    }

    public final int getStepIndex() {
        return routeState.stepIndex;
    }

    public final int getState() {
        return state;
    }

    public final TileBundle getRoute() {
        return route;
    }

    /**
     * Returns false when idle, or when waiting for a fix (6 or 8) with no reroute pending; every
     * other state, including arrived and off route, counts as navigating.
     */
    public final boolean isNavigating() {
        if ((0 == state)
            || (((6 == state) || (8 == state)) && (false == rerouteRequested))) {
            return false;
        }
        return true;
    }

    /**
     * Releases the recalculating, early-cue, left, right and fork fallback players.
     */
    public final void start2() {
        recalcSample = null;
        earlyCueSample = null;
        leftSample = null;
        rightSample = null;
        forkSample = null;
    }

    /**
     * Refreshes halfWidth, the pedestrian flag and the sample-rate, heading, speed and distance
     * settings on every call. Only on first use does it load the fallback sounds and register the
     * property listeners. It then subscribes to positions and starts the worker thread, unless a
     * worker is already running.
     */
    public final void resume() {
        SettingsStore persistence = SettingsStore.getInstance();

        halfWidth = LookupCache.getCapacity() / 2;

        //- Load up all the necessary sounds and listeners only once
        if (false == initialized) {
            try {
                // Each fallback sound file is named as the Sound-File-Prefix property under the
                // root, followed by one letter and then .snd.
                String soundRoot = '/' + AppConfig.getProperty("Sound-File-Prefix");
                int soundPreference = SoundSettings.getDefaultFlags();

                Logger.getInstance().info("Loading Recalc Sound");
                // The recalculating sample has its own try block, so a failure there does not
                // clear the other fallback players.
                try {
                    recalcSample =
                            AudioFacade.createPlayerFromBytes(null, -1, "VPM_RECALCULATING");
                } catch (Exception e) {
                    Logger.getInstance().info("Failed to load canned recalculating sample");
                }

                earlyCueSample = AudioFacade.createPlayerFromName(soundRoot + 'e' + ".snd", soundPreference);
                turnSample = AudioFacade.createPlayerFromName(soundRoot + 't' + ".snd", soundPreference);
                leftSample = AudioFacade.createPlayerFromName(soundRoot + 'l' + ".snd", soundPreference);
                rightSample = AudioFacade.createPlayerFromName(soundRoot + 'r' + ".snd", soundPreference);
                forkSample = AudioFacade.createPlayerFromName(soundRoot + 'f' + ".snd", soundPreference);
                beepSample = AudioFacade.createPlayerFromName("/triple_beep.amr", 2);
            } catch (Exception e) {
                Logger.getInstance().info("Failed to load the fallback samples "
                        + "(turn/new route/recalculate): " + e.toString());
                turnSample = null;
                rightSample = null;
                leftSample = null;
                earlyCueSample = null;
                forkSample = null;
                beepSample = null;
            }

            // Each watched key leads to onChange, which may clear the route and recalculate it.
            AppConfig.addListener(PreferenceKeys.avoidancesPref, this);
            AppConfig.addListener(SettingKeys.mapSetKey, this);
            AppConfig.addListener(PreferenceKeys.routePreferencePref, this);
            AppConfig.addListener(SettingKeys.distanceUnitsKey, this);
            AppConfig.addListener(PreferenceKeys.vehiclePref, this);
            AppConfig.addListener(SettingKeys.lastLanguageKey, this);
            AppConfig.addListener(PreferenceKeys.cameraAlertsPref, this);
        }

        initialized = true;

        //- Set the correct pedestrian mode
        pedestrianMode = false;
        if ((pedestrianSetting != null) && (1 == pedestrianSetting.intValue())) {
            pedestrianMode = true;
        }

        sampleRates = persistence.getSampleRates();
        headingOffset = persistence.getHeadingOffset();
        speedScale = persistence.getSpeedScale();
        distanceUnit = persistence.getDistanceUnit();

        // The running check stops a second call from starting another worker. After stop, the next
        // call subscribes again and starts a fresh thread, and the old loop exits because worker
        // no longer refers to it.
        if (false == running) {
            pvtSource = LastPositionStore.getInstance();
            pvtSource.addListener(this);
            running = true;
            requestQueue = new AsyncRequestTask(this);
            worker = new Thread(this);
            worker.start();
        }
    }

    public final void pause() {
    }

    public final void stop() {
        // Unsubscribes from positions and clears running; the worker leaves its loop at the next
        // check, and its finally block moves the engine to state 6.
        pvtSource.removeListener(this);
        running = false;
    }

    public final void run() {
        // Each snapshot holds x, y, heading, speed and status, in that order. Under stateLock the
        // snapshot goes to the handler for the current state. A set top bit in status marks a
        // historic position, which states 0, 1, 2, 5 and 6 ignore.
        int[] positionData = null;

        try {
            setState(6, "run()-begin");
            // Runs the position callback once at the start, so the sampler holds the latest fix
            // before the first snapshot is taken.
            onPvtUpdated(pvtSource);

            // Checking the worker field lets a newer thread started by resume take over, after
            // which this thread's loop ends.
            while (this.running && (worker == Thread.currentThread())) {
                try {
                    positionData = speedSampler.getSnapshot();

                    if (null != positionData) {
                        synchronized (stateLock) {
                            int x = positionData[0];
                            int y = positionData[1];
                            int h = positionData[2];
                            int s = positionData[3];
                            int status = positionData[4];

                            boolean historic = true;

                            //- Only live positions update the previous position and heading
                            if (0 == (status & 0x80000000)) {
                                historic = false;
                                prevX = currentX;
                                prevY = currentY;
                                heading = h;
                            }

                            // Saved before the switch because several handlers overwrite currentY,
                            // and the latitude-jump test below needs the old value.
                            int previousY = currentY;

                            switch (state) {
                                case 0:
                                    if (!historic) {
                                        setPosition(x, y, h);
                                    }
                                    break;
                                case 1:
                                case 2:
                                    if (!historic) {
                                        stateNotStarted(x, y, h, s);
                                    }
                                    break;
                                case 3:
                                    stateEnRoute(x, y, h, s, status, historic);
                                    break;
                                case 4:
                                    // Historic positions in this state only refresh the
                                    // straight-line distance to the destination, which is used for
                                    // both distance fields.
                                    if (historic) {
                                        routeState.distanceToDestination = (int) GeoMath.estimateDistance(currentX, currentY, destLat, destLon);
                                        routeState.distanceRemaining = routeState.distanceToDestination;
                                        break;
                                    }
                                    // live positions are handled like a recalculation
                                case 5:
                                    if (!historic) {
                                        stateRecalculating(x, y, h, s);
                                    }
                                    break;
                                case 6:
                                    if (!historic) {
                                        stateWaitingForGps(x, y, h);
                                    }
                                    break;
                                case 7:
                                    stateOffRoute(x, y, h, s, historic);
                                    break;
                                // In state 8 positions are left unhandled until some other path
                                // changes the state.
                                case 8:
                                    break;
                                default:
                                    //- In case we're not in a state that we recognize, just kind
                                    //- of slam our data around and hope for the best...
                                    lastUpdateTime = System.currentTimeMillis();
                                    heading = 0;
                                    if (!historic) {
                                        currentX = x;
                                        currentY = y;
                                        lastX = currentX;
                                        lastY = currentY;
                                    }
                                    break;
                            }
                            //- If we jumped more than 15 degrees in latitude, reset the cached day/night times
                            if (Math.abs(previousY - y) > 178956970) {
                                sunsetMillis = -1;
                                sunriseMillis = -1;
                            }

                            // getDayNightState returns 2 when the answer is unknown; an unknown
                            // value never replaces a known level, so listeners only ever hear 0 or
                            // 1.
                            int newLevel = getDayNightState();
                            if ((newLevel != promptLevel) && (2 != newLevel)) {
                                promptLevel = newLevel;
                                notifyListeners(9);
                            }
                        }
                    }
                } catch (OutOfMemoryError oome) {
                    //- If we're in trouble, drop the sound cache
                    LookupCache.getInstance().clear();
                    Logger.getInstance().info("In Nav.run() - " + oome.toString());
                } catch (Throwable t) {
                    t.printStackTrace();
                    Logger.getInstance().info("In Nav.run() - " + t.toString());
                } finally {
                    // Listeners get the position (event 0) after every live snapshot, even when
                    // the state handler threw.
                    if ((null != positionData) && (0 == (positionData[4] & 0x80000000))) {
                        notifyListeners(0);
                    }
                }
            }
        } finally {
            // Only the thread that is still registered as worker resets shared state, so an
            // abandoned loop cannot undo its replacement's work.
            if (worker == Thread.currentThread()) {
                sunriseMillis = -1;
                sunsetMillis = -1;
                running = false;
                synchronized (stateLock) {
                    // An interrupted recalculation or off-route state is kept as a pending
                    // reroute, and stateWaitingForGps sends it once a fix arrives.
                    if ((7 == state) || (5 == state)) {
                        rerouteRequested = true;
                    }
                    setState(6, "run() finally clause");
                }
            }
        }

    }

    public final void stopNavigation2() {
        // Drops the route. If the engine was waiting for a fix it stays in state 6 with no reroute
        // pending; otherwise it becomes idle.
        synchronized (stateLock) {
            int lastState = this.state;

            setRoute(null, 0, 0);
            if (6 != lastState) {
                setState(0, "stopNavigation()");
            } else {
                rerouteRequested = false;
                setState(6, "stopNavigation()");
            }
        }
    }

    private void arriveAtDestination2() {
        ParsedEntry stop;

        // Speaks the last stop's phrase only when the state is not yet 4, so repeated calls do not
        // repeat it. Then it sets guidance stage 3, state 4 and sends progress event 1.
        stop = activeRoute.getStop(activeRoute.getStopCount() - 1);

        if ((state != 4) && (null != stop)) {
            saySample(stop.getName(), stop.getExtra2());
        }

        guidanceStage = 3;
        setState(4, "arriveAtDestination()");
        notifyListeners(1);
    }

    private static boolean saySample(String name, String type) {
        // Plays the player stored for name, or else one built from type when none is stored. A
        // null name counts as success. A false result means nothing could be played, and callers
        // then fall back to a canned cue.
        if (name == null) {
            return true;
        }
        // The player is fetched through the cache's remove call rather than a lookup.
        Player2 sound = LookupCache.getInstance().remove(name);

        if ((null == sound) && (null != type)) {
            try {
                sound = AudioFacade.createPlayerFromBytes(null, -1, type);
            } catch (Exception e) {
                sound = null;
            }
        }

        try {
            if (null != sound) {
                sound.play();
            } else {
                return false;
            }
        } catch (Exception e) {
            //- Oops. Well, at least we tried.
            Logger.getInstance().info("In saySample:" + e.toString());
            return false;
        }
        return true;
    }

    public final int getTravelTime() {
        return routeState.travelTime;
    }


    public final int getDistanceToNextTurn() {
        // Negative remaining distances are clamped: a remaining distance of -20 reads as 0.
        int distanceToTurn;
        distanceToTurn = routeState.distanceRemaining;
        return distanceToTurn >= 0 ? distanceToTurn : 0;
    }

    public final void onPvtUpdated(Pvt pvt) {
        //- Feed the speed sampler if available
        if (pvt.getStatus() == 0) {

            // A fix at exactly (0, 0) is treated as no position at all and is dropped.
            if ((pvt.getLatitude2() == 0) && (pvt.getLongitude2() == 0)) {
                return;
            }

            speedSampler.addSample(pvt.getLatitude2(), pvt.getLongitude2(), pvt.getQuality(),
                                   pvt.getProvider(), 0);

            //- In pedestrian mode, switch the vehicle preference off once we move faster than walking
            if ((null != pedestrianSetting) && (1 == pedestrianSetting.intValue())) {
                boolean moving;
                if (0 == (profileMask & 2)) {
                    moving = pvt.getProvider() > 5;
                } else {
                    moving = speedSampler.getSpeed() > 5L;
                }

                if (moving) {
                    String vehicleProp = String.valueOf(0);
                    AppConfig.setProperty(PreferenceKeys.vehiclePref, vehicleProp);
                }
            }
        }
    }


    /** Sets the position heading and speed */
    private void setPosition(int x, int y, int h) {
        prevX = currentX;
        prevY = currentY;
        currentX = x;
        currentY = y;
        heading = h;

        lastX = currentX;
        lastY = currentY;

        //- Force a recalc on an update, but don't overflow
        lastUpdateTime = System.currentTimeMillis() - 3000;
    }

    private void stateNotStarted(int x, int y, int h, int s) {
        int distance;
        // Handles live fixes before the route is joined, and shows the remaining distance as the
        // straight line to the route start. A result of 0 or 2 from updatePosition joins the
        // route: the position is snapped, the state becomes 3 and the guidance stage 2. Any other
        // result tracks the raw fix. Once that fix is farther from the start than recalcThreshold,
        // a new route is requested in mode 3, which plays the cue and sets the flag.
        int startX = activeRoute.getStartX();
        int startY = activeRoute.getStartY();

        routeState.distanceRemaining = (int) GeoMath.estimateDistance(x, y, startX, startY);

        distance = activeRoute.updatePosition(x, y, h, s, routeState);
        if ((0 != distance) && (2 != distance)) {
            currentX = x;
            currentY = y;
            heading = h;
            lastX = currentX;
            lastY = currentY;

            if (GeoMath.estimateDistance(x, y, startX, startY) > recalcThreshold) {
                lastUpdateTime = System.currentTimeMillis() - 3000;
                recalculateRoute2(3);
            } else {
                lastUpdateTime = System.currentTimeMillis() - 3000;
            }
        } else {
            currentX = routeState.nextX;
            currentY = routeState.nextY;
            setState(3, "stateNotStarted()");
            guidanceStage = 2;
        }
    }

    /** State which we navigate while running */
    private void stateEnRoute(int x, int y, int h, int s, int status, boolean historic) {
        //- Keep track of the number of consecutive historic positions
        if (historic) {
            // Counts consecutive historic positions up to 45, which scales the cue padding below.
            // For example, 10 such positions at speed 20 make the cues fire 200 units earlier.
            warmupCount = warmupCount < 45
                          ? warmupCount + 1
                          : 45;
        } else {
            warmupCount = 0;
        }

        // Handles every position while on the route, and updatePosition's result picks the branch.
        // A result of 2 starts a new step, 0 and 2 run the on-route cue logic, and 1 runs the
        // off-route check. The better-route, traffic and safety-camera checks follow for every
        // result.
        int newDistance;
        int bearing;

        //- If the hardware bearing can't be trusted, only use it after moving some distance
        if (0 != (profileMask & 1)) {
            long distance = GeoMath.estimateDistance(prevX, prevY, x, y);
            // When profile bit 1 is set, moving no more than 10 units since the previous live fix
            // sends -1 instead of a bearing.
            bearing = (distance > 10) ? heading : -1;
        } else {
            bearing = heading;
        }

        newDistance = activeRoute.updatePosition(x, y, bearing, s, routeState);

        if (2 == newDistance) {
            //- A new step has started - reset the prompts for it
            ParsedEntry entry = routeState.currentEntry;
            advancePlayed = false;
            turnCuePlayed = false;
            guidanceStage = 1;
            // A step that has no instruction text goes straight to guidance stage 2.
            if (routeState.instructionText == null) {
                guidanceStage = 2;
            }
            LookupCache cache = LookupCache.getInstance();
            // Refills the sound cache when the new step's name or label phrase is not yet stored.
            if ((entry.getName() != null) && !cache.contains(entry.getName())) {
                fillAudioCache(false);
            } else if ((entry.getLabel() != null) && !cache.contains(entry.getLabel())) {
                fillAudioCache(false);
            }
            // Speaks the announcement held from the previous step, or from setRoute, then keeps
            // this step's description and extra1 for the next step change.
            saySample(currentStreet, nextStreet);
            currentStreet = entry.getDescription();
            nextStreet = entry.getExtra1();
            notifyListeners(10);
        }

        if ((0 != newDistance) && (2 != newDistance)) {
            if (1 == newDistance) {
                heading = h;
                currentX = x;
                currentY = y;

                // Defaults to a factor of 1.0 in 16.16 when the turn type lies outside the table.
                int factor = 65536;
                int turnType = routeState.turnType;
                if ((turnType >= 0) && (turnType < thresholds.length)) {
                    factor = thresholds[turnType];
                }
                // Works out the off-route distance limit. Turn type 4 has a factor of 1.5, so with
                // distanceUnit 100 the limit is 150, given that multiply returns a 16.16 product.
                int limit = FixedMath.multiply(factor, distanceUnit << 16) >> 16;

                // Measured from lastX/lastY, which the on-route branch updates, so the distance
                // grows for as long as fixes stay off the route.
                if (GeoMath.estimateDistance(x, y, lastX, lastY) > limit) {
                    // Within 152 of the destination, leaving the route counts as arrival rather
                    // than as a reason to reroute.
                    if (GeoMath.estimateDistance(x, y, destLat, destLon) < 152L) {
                        arriveAtDestination2();
                    } else if (pedestrianMode) {
                        // Pedestrians go back to state 1 without a query; stateNotStarted then
                        // either rejoins the route or recalculates on later fixes.
                        setState(1, "Pedestrian Mode Reroute");
                    } else {
                        Logger.getInstance().info("Recalculating");
                        currentX = x;
                        currentY = y;
                        heading = h;
                        setState(5, "stateEnRoute");
                        recalculateRoute2(3);
                    }
                }
            }
        } else {
            lastX = x;
            lastY = y;
            prevX = currentX;
            prevY = currentY;
            currentX = x;
            currentY = y;

            // Progress (event 1) is broadcast only when the step index changes.
            if (lastStepIndex != routeState.stepIndex) {
                lastStepIndex = routeState.stepIndex;
                notifyListeners(1);
            }

            lastStepIndex = routeState.stepIndex;

            //- Snap the position onto the route
            if ((lastStepIndex > 1) && !pedestrianMode) {
                // Steps 0 and 1, and pedestrian mode, keep the raw fix instead of the snapped one.
                currentX = routeState.nextX;
                currentY = routeState.nextY;
                heading = routeState.nextHeading;
            }

            //- On the last segment, recalculate when far from the destination but close to the route end
            if ((routeState.stepIndex == activeRoute.getLastSegment())
                    && (GeoMath.estimateDistance(currentX, currentY, destLat, destLon) > 8045L)
                    && (routeState.distanceRemaining < 8045)) {
                // Mode 2 sends the query with no spoken cue but with the flag bit set; clearing
                // first drops the tracker while keeping the destination.
                clearCurrentRoute2();
                recalculateRoute2(2);
            }

            //- With the speed filter, a padding per turn type replaces the speed
            if (0 != (profileMask & 2)) {
                // Example: turn type 5 gives 26, so three historic positions add 78 of padding.
                int fudgeTime;
                switch (routeState.turnType) {
                    case 2:
                        fudgeTime = 11;
                        break;

                    case 3:
                        fudgeTime = 15;
                        break;

                    case 5:
                        fudgeTime = 26;
                        break;

                    case 6:
                        fudgeTime = 31;
                        break;

                    case 7:
                        fudgeTime = 35;
                        break;

                    default:
                        fudgeTime = 20;
                        break;
                }
                s = fudgeTime;
            }

            int timePadding = warmupCount * s;

            //-
            //- This block checks current speed and distance to the next turn
            //-
            if (activeRoute != null) try {
                ParsedEntry hit = routeState.currentEntry;

                String turnSpeech = hit.getName();
                String turnFile = hit.getExtra2();

                int nextTurn = routeState.distanceRemaining - timePadding;

                //- See if we need to cue for the upcoming step
                if ((!advancePlayed) && (nextTurn < hit.getTypeCode()) && (AudioFacade.isAvailable())) {
                    // The advance cue fires once the distance minus the padding drops below the
                    // entry's type code. For example, 400 remaining with 100 padding and a type
                    // code of 350 gives 300 < 350.
                    guidanceStage = 3;

                    notifyListeners(3);
                    if (!pedestrianMode) {
                        //- Fall back to a canned cue if the phrase can't be played
                        if ((false == saySample(turnSpeech, turnFile)) && !routeState.suppressSound) {
                            // For the canned cue, when the low five bits of the size field equal
                            // 3, bit 0x20 chooses left over right; any other value plays the
                            // generic turn sample.
                            int pid = hit.getSize();
                            try {
                                if (!routeState.suppressSound) {
                                    if ((pid & 0x1f) == 3) {
                                        if ((pid & 0x20) != 0) {
                                            leftSample.play();
                                        } else {
                                            rightSample.play();
                                        }
                                    } else {
                                        turnSample.play();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Both flags are set, so the turn cue is not spoken as well once the
                        // advance cue has run.
                        advancePlayed = true;
                        turnCuePlayed = true;

                        // On the last segment the advance cue also marks arrival.
                        if (routeState.segmentIndex == (activeRoute.getStopCount() - 1)) {
                            arriveAtDestination2();
                        }
                    } else {
                        advancePlayed = true;
                        turnCuePlayed = true;
                    }
                }

                // The turn cue uses the entry's label both as the phrase and as the fallback type.
                turnSpeech = hit.getLabel();
                turnFile = hit.getLabel();

                //- See if we need to cue for the upcoming turn
                if ((!turnCuePlayed) && (nextTurn < hit.getFlags()) && (AudioFacade.isAvailable())) {
                    // The turn cue fires when the padded distance drops below the entry's flags
                    // value. In pedestrian mode the stage change and event 2 still happen, but
                    // with no sound and with the flag left unset, so they repeat on later updates
                    // below the threshold.
                    guidanceStage = 2;
                    notifyListeners(2);
                    if (!pedestrianMode) {
                        saySample(turnSpeech, turnFile);
                        turnCuePlayed = true;
                    }
                }

                Vector soundFiles = activeRoute.getRemainingNames();
                if (soundFiles.size() > 0) {
                    String name = (String) soundFiles.firstElement();

                    // Skipped while a batch is pending. Passing nextTurn < flags tells
                    // fillAudioCache to skip the phrases that are about to play.
                    if (!audioCachePending) {
                        //- Refill when the cache is low or the next sound is missing
                        if (LookupCache.getInstance().size() > halfWidth) {
                            if (!LookupCache.getInstance().contains(name)) {
                                fillAudioCache(nextTurn < hit.getFlags());
                            }
                        } else {
                            fillAudioCache(nextTurn < hit.getFlags());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.getInstance().info("In updateNav - " + e.toString());
            }
        }

        //- Periodically ask for a better route
        if (AppConfig.getBoolean("Nav-Better-Route", false) && SubscriptionManager.getInstance().isAllowed(1)) {
            // Counts down on each en-route update while the config flag and the subscription allow
            // it. Every 420th update sends a query from the current position that carries the
            // current travel time.
            betterRouteCounter--;
            betterRouteProbe = new MapLoadListener();
            if (betterRouteCounter <= 0) {
                RouteQuery betterRouteQuery = new RouteQuery(this.betterRouteProbe, currentX, currentY, destLat, destLon,
                                                             h, startName, endName, routeOptions, getScaledSpeed(),
                                                             (status & 2) != 0,
                                                             routeState.travelTime);
                requestQueue.submit((AsyncRequest) betterRouteQuery);

                betterRouteCounter = 420;
            }
        }

        if (AppConfig.getBoolean("Nav-Traffic-Probe", false)) {
            // Once the counter reaches 0 and a probe is still allowed, sends speed, heading and
            // position as strings, then blocks any further probes.
            trafficProbeCounter--;
            if ((trafficProbeCounter <= 0) && trafficProbeAllowed) {
                Loadable trafficProbe = ServerRequests.requestRouteWaypoint(new UpdateResponseHandler(),
                        s + "", h + "", currentX + "", currentY + "");
                trafficProbe.submit();
                trafficProbeAllowed = false;
            }
        }


        // Safety cameras are checked only when the Nav-Safety-Cam property exists and camera
        // alerts are above 0; alert level 2 also beeps, except in pedestrian mode. A selected
        // camera (event 13) takes priority over the nearest one (event 12), and either of them
        // ends the update early.
        if ((AppConfig.getProperty("Nav-Safety-Cam") != null)
                && (AppConfig.getIntegerOrDefault(PreferenceKeys.cameraAlertsPref, 0).intValue() > 0)) {

            safetyCamera.collectNear(currentX, currentY);

            if (0 != safetyCamera.takeSelected(currentX, currentY)) {
                if (AppConfig.getIntegerOrDefault(PreferenceKeys.cameraAlertsPref, 0).intValue() == 2) {
                    try {
                        if (!pedestrianMode) {
                            beepSample.play();
                        }
                    } catch (Exception e) {
                    }
                }
                notifyListeners(13);
                return;
            }
            if (0 != safetyCamera.takeNearest(currentX, currentY)) {
                //- audible alert
                if (AppConfig.getIntegerOrDefault(PreferenceKeys.cameraAlertsPref, 0).intValue() == 2) {
                    try {
                        if (!pedestrianMode) {
                            beepSample.play();
                        }
                    } catch (Exception e) {
                    }
                }
                notifyListeners(12);
                return;
            }
            safetyCamera.hasNearby(h, currentX, currentY);
        }
    }

    /** Handles positions while a new route is being calculated */
    private void stateRecalculating(int x, int y, int h, int s) {
        // Handles live fixes while a new route is pending. If the old route still matches
        // (updatePosition returns 0, 2 or 3), the query is cancelled and the old route resumes;
        // otherwise the raw fix is tracked. With no route loaded, only the position is stored.
        if (activeRoute != null) {
            int distance = activeRoute.updatePosition(x, y, h, s, routeState);
            if ((0 != distance) && (2 != distance) && (3 != distance)) {
                currentX = x;
                currentY = y;
                heading = h;
                lastX = currentX;
                lastY = currentY;
            } else {
                resumeOriginalRoute2();
            }
        } else {
            setPosition(x, y, h);
        }
    }

    /** Handles positions after a failed recalculation */
    private void stateOffRoute(int x, int y, int h, int s, boolean historic) {
        // Historic fixes, or a missing tracker, count as off route through this default of 1.
        int distance = 1;

        if (!historic && (null != activeRoute)) {
            distance = activeRoute.updatePosition(x, y, h, s, routeState);
        }

        if ((0 != distance) && (2 != distance) && (3 != distance)) {
            //- Handle the new 'first poor position' case
            if (0 == retryCount++) {
                lastX = currentX;
                lastY = currentY;
                lastUpdateTime = System.currentTimeMillis();

                notifyListeners(5);
            } else if (retryCount > 20) {
                //- After a couple of bad readings, try another recalculation
                recalculateRoute2(2);
                retryCount = 0;
            }

            currentX = x;
            currentY = y;
            heading = h;
        } else {
            // A matching fix clears the count and returns to the old route.
            retryCount = 0;
            resumeOriginalRoute2();
        }
    }

    /** Waits for navigation to restart automatically when GPS is locked. */
    private void stateWaitingForGps(int x, int y, int h) {
        // Runs on the first live fix while waiting and records the position. It then sends the
        // deferred query (mode 3 when a route is still loaded, otherwise 0), or resumes state 3
        // when a route is loaded, or else stays idle.
        currentX = x;
        currentY = y;
        heading = h;
        lastX = x;
        lastY = y;
        lastUpdateTime = System.currentTimeMillis();

        setState(0, "stateWaitingForGps()");
        if (rerouteRequested) {
            int options = 0;
            if (activeRoute != null) {
                options = 3;
            }
            recalculateRoute2(options);
            rerouteRequested = false;
        } else if (activeRoute != null) {
            setState(3, "stateWaitingForGps");
        } else  {
            setState(0, "stateWaitingForGps");
        }
    }

    public final void onGuidanceDone() {
        // Forwards guidance completion to listeners as event 11, which reaches them as onCancel.
        notifyListeners(11);
    }

    public static void setTrafficProbeCounter(int count) {
        trafficProbeCounter = count;
    }


    /**
     * Notifies all listeners of the specified event.
     * @param what the event code.
     */
    private void notifyListeners(int what) {
        // Maps each event code to one listener method. Codes 5 to 8 all go to onSpeed with the
        // values 1 to 4, and unknown codes do nothing.
        for (int i = 0; i < listeners.size(); i++) {
            RouteListener listener = (RouteListener) listeners.elementAt(i);
            try {
                switch (what) {
                    case 0:
                        listener.onPosition(currentX, currentY, heading);
                        break;

                    case 1:
                        listener.onProgress(routeState.stepIndex);
                        break;

                    case 2:
                        listener.onStatus(routeState.statusCode);
                        break;

                    case 3:
                        listener.onError(routeState.statusCode);
                        break;

                    case 4:
                        listener.onFinish();
                        break;

                    case 5:
                        listener.onSpeed(1);
                        break;

                    case 6:
                        listener.onSpeed(2);
                        break;

                    case 7:
                        listener.onSpeed(3);
                        break;

                    case 8:
                        listener.onSpeed(4);
                        break;

                    case 9:
                        listener.onDistance(promptLevel);
                        break;

                    case 10:
                        listener.onStart();
                        break;

                    case 11:
                        listener.onCancel();
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                //- Special case - if one of the listeners is foobar, carry on with the others
                Logger.getInstance().info("In Nav.notifyListeners");
                Logger.getInstance().info(listener.toString());
                Logger.getInstance().info(String.valueOf(what));
                Logger.getInstance().info(e.toString());
            }
        }
    }

    private int getScaledSpeed() {
        int scaledSpeed;

        // Uses the provider value unless profile bit 2 selects the sampler's speed, then
        // multiplies by speedScale; for example, 12 with a scale of 3 gives 36.
        if (0 == (profileMask & 2)) {
            scaledSpeed = pvtSource.getProvider();
        } else {
            scaledSpeed = (int) speedSampler.getSpeed();
        }
        scaledSpeed *= speedScale;

        return scaledSpeed;
    }

    /** Getter functions */
    public final String getInstructionText() {
        return routeState.instructionText;
    }

    private void clearCurrentRoute2() {
        // Drops the route through setRoute(null) but keeps the destination, and keeps state 6 or 8
        // if the engine was waiting for a fix. Java monitors are reentrant, so calling this while
        // already holding stateLock is allowed.
        synchronized (stateLock) {
            //- Save state and destination
            int lastState = this.state;
            int lastLat = this.destLat;
            int lastLong = this.destLon;

            setRoute(null, 0, 0);

            //- Restore the destination
            this.destLat = lastLat;
            this.destLon = lastLong;

            if ((6 == lastState) || (8 == lastState)) {
                setState(lastState, "clearCurrentRoute()");
            }
        }
    }

    private void recalculateRoute2(int mode) {
        int trackingDirection = -1;
        // Sends a new route query from the current position to the saved destination and enters
        // state 5. Bit value 1 of mode plays a cue, and bit value 2 becomes the query's boolean
        // flag, so mode 3 does both. Any pending sound batch and route query are cancelled, and
        // the sound cache is emptied first.
        synchronized (stateLock) {
            int scaledSpeed;

            int lastLatitude = this.destLat;
            int lastLongitude = this.destLon;

            //- Sound the recalculation cue
            if ((0 != (mode & 1)) && (null != earlyCueSample) && AudioFacade.isAvailable()) {
                try {
                    // Bit value 4 of the bandwidth-usage setting selects the recalculating sample
                    // over the early cue.
                    if (0 != (AppConfig.getIntegerOrDefault(SettingKeys.bandwidthUsageKey, 0).intValue() & 4)) {
                        recalcSample.play();
                    } else {
                        earlyCueSample.play();
                    }
                } catch (Exception e) {
                }
            }

            // The heading is sent only when the provider value is above 5, or, with profile bit 2,
            // when the device moved more than 3 units since the previous fix; otherwise -1 is
            // sent.
            if (0 == (profileMask & 2)) {
                if (pvtSource.getProvider() > 5) {
                    trackingDirection = heading;
                }
            } else if (GeoMath.estimateDistance(prevX, prevY, currentX, currentY) > 3L) {
                trackingDirection = heading;
            }

            synchronized (audioCacheLock) {
                //- Dump sound cache on the floor
                if (null != audioRequest) {
                    audioRequest.cancel();
                }
                audioCachePending = false;
            }

            //- Reset the lookup cache each time a recalc is pending
            LookupCache.getInstance().clear();

            scaledSpeed = getScaledSpeed();

            if (null != recalcRequest) {
                recalcRequest.cancel();
            }

            recalcRequest = new RouteQuery(this, currentX, currentY, lastLatitude, lastLongitude, trackingDirection,
                                           startName, endName, routeOptions, scaledSpeed,
                                           (mode & 2) != 0,
                                           -1);
            this.destLat = lastLatitude;
            this.destLon = lastLongitude;

            requestQueue.submit((AsyncRequest) recalcRequest);

            setState(5, "recalculateRoute()");
            // Event 4 reaches listeners as onFinish.
            notifyListeners(4);
        }
    }

    /** Helper to handle the internals of filling / building the online cache */
    private void fillAudioCache(boolean immediateCue) {
        // Requests phrases for upcoming names that are not yet cached, with at most one batch in
        // flight. Names already passed are evicted first. The remaining names are then scanned in
        // order until five are queued or the cached count plus the queued count exceeds the
        // capacity. The request is created with this object as its listener.
        Vector needsFill = new Vector();
        Vector passedNames = activeRoute.getPassedNames();
        Vector remainingNames = activeRoute.getRemainingNames();
        LookupCache cache = LookupCache.getInstance();

        //- Only allow one request at a time
        if (audioCachePending) {
            return;
        }

        //- If we're in pedestrian mode, bag it and call it a day
        if (pedestrianMode) {
            audioCachePending = false;
            return;
        }

        //- Peel off the old names
        for (int i = 0; i < passedNames.size(); i++) {
            cache.remove((String) passedNames.elementAt(i));
        }

        //- Find out which ones are upcoming
        for (int i = 0;
                (i < remainingNames.size()) && ((cache.size() + needsFill.size()) <= LookupCache.getCapacity()) && (needsFill.size() <= 4);
                i++) {
            String currentName = (String) remainingNames.elementAt(i);

            //- Never refill "right now" sounds
            if ((immediateCue)
                    && ((currentName.equals(routeState.currentEntry.getDescription())) || (currentName.equals(routeState.currentEntry.getLabel()))
                        || (currentName.equals(routeState.currentEntry.getName())))) {
                continue;
            }
            if (!cache.contains(currentName)) {
                needsFill.addElement(currentName);
            }
        }

        //- Don't break if we have trouble auto-loading sounds
        try {
            //- If there are unfilled names, kick off the request
            if (needsFill.size() > 0) {
                String[] filledArray = new String[needsFill.size()];
                needsFill.copyInto(filledArray);

                // The handle and the flag are set together under audioCacheLock, so
                // recalculateRoute2 can cancel whichever request it sees.
                synchronized (audioCacheLock) {
                    audioRequest = SoundQueryTask.create(this, filledArray);
                    audioCachePending = true;
                    audioRequest.submit();
                }
            }
        } catch (Exception e) {
            Logger.getInstance().info("in fillAudioCache:" + e.toString());
        }
    }

    private void resumeOriginalRoute2() {
        // Cancels the pending query and snaps both the position and the off-route reference to the
        // route's next point. It then hands the old route back to listeners through onRoute and
        // returns to state 3.
        int len;

        if (null != recalcRequest) {
            recalcRequest.cancel();
        }

        currentX = routeState.nextX;
        currentY = routeState.nextY;
        lastX = currentX;
        lastY = currentY;

        //- Tell the listeners that the original route is back
        len = listeners.size();
        for (int i = 0; i < len; i++) {
            RouteListener rl = (RouteListener) listeners.elementAt(i);
            rl.onRoute(route);
        }
        setState(3, "resumeOriginalRoute()");
    }

    /**
     * Callback for completed sound and route requests.
     */
    public final void onResult2(Object result) {
        /*  Place the result in the cache, and set the flag back to OK to send down another one */
        if (result instanceof ResultPair) {
            // For a sound batch, stores each player under the name at the same index, then clears
            // the pending request so fillAudioCache can send another.
            ResultPair pair = (ResultPair) result;
            Player2[] faves = pair.getItems();
            String[] names = pair.getNames();
            for (int i = 0; i < faves.length; i++) {
                LookupCache.getInstance().put(names[i], faves[i]);
            }

            synchronized (audioCacheLock) {
                audioCachePending = false;
                audioRequest = null;
            }

        } else if (result instanceof TileBundle) {
            //- try to make sure that at least a few seconds have elapsed
            String delay = AppConfig.getPropertyOrDefault("Enable-Nav-Delay", "true");
            Logger.getInstance().info("Nav Delay:  " + delay);
            if (delay.equals("true")) {
                try {
                    // Only an elapsed time between 1 and 3 seconds is padded. For example, 1200 ms
                    // since lastUpdateTime sleeps for 1800 ms; below 1000 ms, or at 3000 ms and
                    // above, there is no wait.
                    long msDelay = System.currentTimeMillis() - lastUpdateTime;

                    if ((msDelay > 1000) && (msDelay < 3000)) {
                        Thread.sleep(3000 - msDelay);
                    }
                } catch (Exception e) {
                }
            }

            synchronized (stateLock) {
                // A route is accepted only while recalculating or waiting for a fix; results that
                // arrive in any other state, such as 3 or 0, are dropped.
                if ((5 == state) || (6 == state)) {
                    try {
                        // setRoute moves to state 1, and state 2 is set right after the cameras
                        // load; run handles both as not started.
                        setRoute((TileBundle) result, destLat, destLon);
                        if ((AppConfig.getProperty("Nav-Safety-Cam") != null)
                                && (AppConfig.getIntegerOrDefault(PreferenceKeys.cameraAlertsPref, 0).intValue() > 0)) {
                            safetyCamera = new SpriteList(((TileBundle)result));
                            routeState.spriteList = safetyCamera.getAll();
                        } else {
                            safetyCamera = null;
                            routeState.spriteList = null;
                        }
                        setState(2, "asyncResponse()");

                        //- Tell the world about the new set of points
                        for (int i = 0; i < listeners.size(); i++) {
                            RouteListener rl = (RouteListener) listeners.elementAt(i);
                            rl.onRoute((TileBundle) result);
                        }
                    } catch (Exception e) {
                        // A failure while installing leaves state 7 with no tracker, so
                        // stateOffRoute counts every fix as bad.
                        Logger.getInstance().info("Nav.asyncResponse: " + e.toString());
                        Logger.getInstance().info("Nav: Switching to RECALC_ERROR state 12");
                        setState(7, "asyncResponse");
                        activeRoute = null;
                    }
                }
            }
            return;
        }
    }

    /**
     * Error return callback
     */
    public final void onError(Throwable t) {
        // Route failures matter only while recalculating, and they all end in state 7; status code
        // 1 sends event 4 first and code 4 sends event 7 first. The sound-pending flag is always
        // cleared, so a failed batch does not block later ones.
        if (state == 5) {
            Logger.getInstance().info("Error loading route - retrying");

            Logger.getInstance().info("Nav: Switching to RECALC_ERROR state 13");

            synchronized (stateLock) {
                if (t instanceof StatusException) {
                    switch(((StatusException) t).getCode()) {
                      case 1:
                        notifyListeners(4);
                        setState(7, "asyncException:" + ((StatusException)t).getCode());
                        break;

                      case 4:
                        notifyListeners(7);
                        setState(7, "asyncException:" + ((StatusException)t).getCode());
                        break;

                      default:
                        setState(7, "asyncException:" + ((StatusException)t).getCode());
                        break;
                    }
                } else{
                        setState(7, "asyncException");
                }
            }
        }
        if (audioCachePending) {
            audioCachePending = false;
        }
    }

    public final void onStatusChanged(int newState) {
        // Any non-zero position status moves the engine to state 6 and invalidates the sun times.
        // States 1, 2, 5 and 7 keep the route and mark a reroute, states 3 and 6 keep the route as
        // it is, and all other states drop it.
        Logger.getInstance().info("PVT state changed to: " + newState);

        synchronized (stateLock) {
            sunriseMillis = -1;
            sunsetMillis = -1;

            if (newState != 0) {
                switch (state) {
                    case 1:
                    case 2:
                    case 5:
                    case 7:
                        rerouteRequested = true;
                        break;
                    case 3:
                    case 6:
                        break;
                    default:
                        setRoute(null, 0, 0);
                        break;
                }
                setState(6, "onStateChange");
            }
        }
    }


    /** Returns 0 for day, 1 for night and 2 when unknown */
    public final int getDayNightState() {
        synchronized (stateLock) {
            // Returns 0 between sunrise and sunset and 1 otherwise. Outside state 6 it returns 2
            // before any position is known (currentX is 0). While waiting for a fix it computes
            // fresh times from the stored last position, a configured default, or a fixed
            // fallback; otherwise it caches the times for the current position.
            long now = System.currentTimeMillis();

            if (6 == state) {
                int lat;
                int lon;
                try {
                    lat = LastPositionStore.loadLatitude();
                    lon = LastPositionStore.loadLongitude();
                } catch (Exception e) {
                    Integer latInt = AppConfig.getInteger("Default-Lat");
                    Integer lonInt = AppConfig.getInteger("Default-Lon");

                    //- If we've got a stored default position, use it
                    if ((null != latInt) && (null != lonInt)) {
                        lat = latInt.intValue();
                        lon = lonInt.intValue();
                    } else {
                        //- Fixed fallback position
                        lat = 463575664;
                        lon = -1130998488;
                    }
                }

                long[] jetLagMillis = SolarCalculator.sunriseSunset(lat, lon, now);
                long jetLagSunUp = jetLagMillis[0];
                long jetLagSunDown = jetLagMillis[1];
                // When both times already lie in the past they are moved one day (86400000 ms)
                // ahead, so the next sunrise decides the answer.
                if ((jetLagSunUp < now) && (jetLagSunDown < now)) {
                    jetLagSunUp += 86400000L;
                    jetLagSunDown += 86400000L;
                }

                if ((now >= jetLagSunUp) && (now < jetLagSunDown)) {
                    return 0;
                } else {
                    return 1;
                }
            } else if (0 == currentX) {
                return 2;
            } else {
                if (sunriseMillis == -1) {
                    long[] millis = SolarCalculator.sunriseSunset(currentX, currentY, now);
                    sunriseMillis = millis[0];
                    sunsetMillis = millis[1];
                }

                // Example: at 22:00 with sunrise at 06:00 and sunset at 20:00, both times shift a
                // day ahead, so now < sunrise and the result is 1.
                if ((sunriseMillis < now) && (sunsetMillis < now)) {
                    sunriseMillis = sunriseMillis + 86400000L;
                    sunsetMillis = sunsetMillis + 86400000L;
                }

                if (now < sunriseMillis) {
                    return 1;
                } else if ((now >= sunriseMillis) && (now < sunsetMillis)) {
                    return 0;
                } else if (now > sunsetMillis) {
                    long[] tomorrowMillis = SolarCalculator.sunriseSunset(currentX, currentY, now + 86400000L);
                    sunriseMillis = tomorrowMillis[0];
                    sunsetMillis = tomorrowMillis[1];
                    return 1;
                } else {
                    return 2;
                }
            }
        }
    }

    public final void onChange(PropertyEvent e) {
        // Any watched property change reloads the recalculating sample, rereads the pedestrian
        // preference and restarts routing. State 1 requests silently with mode 0, while states 2,
        // 3, 5 and 7 request with the cue using mode 1.
        synchronized (stateLock) {
            try {
                recalcSample = AudioFacade.createPlayerFromBytes(null, -1, "VPM_RECALCULATING");
            } catch (Exception re) {
                Logger.getInstance().info("Failed to load the canned recalculating sample: " + re.toString());
            }

            //- Set the correct pedestrian mode
            pedestrianSetting = AppConfig.getInteger(PreferenceKeys.vehiclePref);

            pedestrianMode = false;
            if ((pedestrianSetting != null) && (1 == pedestrianSetting.intValue())) {
                pedestrianMode = true;
            }
            switch (state) {
                case 1:
                    clearCurrentRoute2();
                    recalculateRoute2(0);
                    break;

                case 2:
                case 3:
                case 5:
                case 7:
                    clearCurrentRoute2();
                    recalculateRoute2(1);
                    break;

                case 6:
                    if (rerouteRequested) {
                        clearCurrentRoute2();
                        // clearCurrentRoute2 clears rerouteRequested through setRoute, so the
                        // pending reroute has to be set again here.
                        rerouteRequested = true;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    public final boolean isRerouting() {
        // Returns true while recalculating or off route, or while waiting for a fix with a reroute
        // pending.
        if ((state == 5) ||
                (state == 7)) {
            return true;
        } else if (((state == 6) || (state == 8))
                && (rerouteRequested == true)) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasPoorGps() {
        // Counts as poor when the value is under 5, taking the provider value or, with profile bit
        // 2, the sampler speed; any exception also counts as poor.
        try {
            if (0 == (profileMask & 2)) {
                if (pvtSource.getProvider() < 5) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (speedSampler.getSpeed() < 5L) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns returns a string representation of the state of the navigation engine.
     */
    public final String getDebugInfo() {
        // Lists the route start, the destination and the profile mask, then the sampler's samples
        // with six values per line; a trailing partial group is left out by the integer division.
        StringBuffer buffer = new StringBuffer();

        int[] samples = speedSampler.getSamples();
        int sampleCount = samples.length / 6;

        int startX = 0;
        int startY = 0;

        if (null != activeRoute) {
            startX = activeRoute.getStartX();
            startY = activeRoute.getStartY();
        }

        buffer.append("Source: ").append(startX).append(',').append(startY).append('\n');
        buffer.append("Destination: ").append(destLat).append(',').append(destLon).append('\n');
        buffer.append("Profile:").append(profileMask).append('\n');

        for (int i = 0; i < sampleCount; i++) {
            buffer.append(samples[i * 6]).append(',').append(' ');
            buffer.append(samples[i * 6 + 1]).append(',').append(' ');
            buffer.append(samples[i * 6 + 2]).append(',').append(' ');
            buffer.append(samples[i * 6 + 3]).append(',').append(' ');
            buffer.append(samples[i * 6 + 4]).append(',').append(' ');
            buffer.append(samples[i * 6 + 5]).append(',').append(' ');
            buffer.append('\n');
        }

        return buffer.toString();
    }

    /**
     * Gets a string representation of the current route.
     * @return a human-readable textual description of the current route.
     */
    public final String getRouteDescription() {
        // Returns the tracker's description, an empty string when there is no route, or null when
        // describing throws.
        try {
            synchronized (stateLock) {
                if (null != activeRoute) {
                    return activeRoute.describe();
                }
            }
        } catch (Exception e) {
            return null;
        }

        return "";
    }

    public final int getGuidanceStage() {
        return guidanceStage;
    }


    private void setState(int newState, String reason) {
        // Every state change in this class goes through here and is logged with its reason.
        Logger.getInstance().info(reason + ": changed to state" + newState);
        this.state = newState;
    }

    public final int[] getDestination() {
        synchronized(stateLock) {
            // Builds a new array on each call, so callers cannot change the destination through
            // it.
            return new int[] {destLat, destLon};
        }
    }
}
