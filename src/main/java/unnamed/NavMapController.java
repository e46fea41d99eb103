/*
 * Drives one shared map view for navigation. It keeps a single MapViewState that is updated by
 * position, route and map-cache callbacks and by user pans and zooms, and it hands snapshots of
 * that state to registered pages. updateState seeds the state from an incoming view, then
 * registers the controller as a listener and sets started, which every callback checks first. Each
 * change runs through applyMapState, which sets track mode and orientation, collects visible POIs,
 * fetches map data and preloads along the route at most once per minute. commitState then copies
 * the state into the dispatcher's state and dispatches it. The create methods build pooled view
 * states whose zoom comes from zoomToBounds or the detail policy.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.mapdata.DetailLevel;
import com.garmin.obn.client.mapdata.DetailLevels;
import com.garmin.obn.client.mapdata.MapCache;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.nav.PreferenceKeys;
import com.garmin.obn.client.nav.RouteListener;
import com.garmin.obn.client.pvt.PvtListener;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Vector;

public final class NavMapController implements RouteListener, PvtListener {

    /**
     * Singleton built in the static initializer and returned by getInstance.
     */
    private static NavMapController instance;

    private static final MapCache mapDb = MapCache.getInstance();
    private static final Nav nav = Nav.getInstance();
    private static final EventDispatcher dispatcher = EventDispatcher.getInstance();

    /**
     * Set once in the static initializer as 0x8000 minus and plus the deviation from
     * getHeadingDeviation; a deviation of 100 gives 32668 and 32868.
     */
    private static int headingMin, headingMax;

    /**
     * The live view state and the lock that callbacks synchronize on. It is copied to and from
     * incoming views in updateState, and copied into the dispatcher's state in commitState.
     */
    private final MapViewState mapState = new MapViewState();

    /**
     * Set at the end of a successful updateState and cleared by stop. Most callbacks return at
     * once while it is false.
     */
    private boolean started;

    // 0x7fc00000 marks a value that has not been set
    private static int savedZoom = 0x7fc00000;
    /**
     * Last time-of-day value of 0 or 1 seen in colour mode 2. It stays 0x7fc00000 until one
     * arrives and is reused when later statuses fall outside 0 and 1.
     */
    private static int savedMode = 0x7fc00000;

    /**
     * Time in milliseconds of the last route preload. Resetting it to 0 makes the next
     * applyMapState eligible to preload right away.
     */
    private long lastPreloadTime = 0L;
    private static PvtService pvtService;

    /**
     * Built per route in startRoute. It is rebuilt only when the route object changes and dropped
     * when startRoute gets a null route.
     */
    private NearbySearcher preloader = null;
    /**
     * Null until startRoute runs. getRouteName, buildRouteSummary and shouldRecalculate read it.
     */
    private RouteTracker routeSession;
    /**
     * Minimum gap in milliseconds between two preloads in applyMapState.
     */
    private static final int PRELOAD_INTERVAL = 60000;
    /**
     * Created lazily in updateState and nulled by stop. commitState reschedules it while it works
     * and schedules it again in its finally block.
     */
    private DelayTimer refreshTimer;
    private DetailZoomPolicy zoomHelper = new DetailZoomPolicy();
    /**
     * Minimum and maximum detail level from the current map source, filled by setMapSource.
     */
    private int[] zoomRange;
    /**
     * Seven-slot buffer that fillManeuverInformation writes into. clearRouteLabels puts the first
     * six slots back to these starting values after each use.
     */
    private String[] routeLabels = {
        null, "0", null, null, "-1", "-1", null
    };

    private MapLayer mapSource;

    static {
        instance = new NavMapController();
        pvtService = PvtService.getInstance();

        // The heading limits are centred on 0x8000 and widened by the deviation on each side.
        int deviation = MapClassLoader.getHeadingDeviation();
        headingMin = 0x8000 - deviation;
        headingMax = 0x8000 + deviation;

        if (MapCache.cacheSize > 0) {
            new StringBuffer()
                    .append("Loading map of last known at default zoom level: ").append(pvtService.getLatitude()).append(", ")
                    .append(pvtService.getLongitude()).toString();

            Integer i = SystemProperties.getIntegerValue(PreferenceKeys.vehicleKey);
            if (i != null) {
                i.intValue();
            }

            SystemProperties.getIntegerValue(SettingKeys.bandwidthUsage);
        }

        StringBuffer log = new StringBuffer();
        log.append(new StringBuffer().append("heading limits (min,max)=").append(headingMin).append(",").append(headingMax).append("\n").toString());
    }

    /**
     * Replaces the controller's state with the caller's view, brings it up to date and writes the
     * result back into incoming. Any exception ends the method silently, and then started stays
     * false and no listeners are registered.
     */
    public final void updateState(MapViewState incoming) {
        try {
            dispatcher.enable();
            if (refreshTimer == null) {
                refreshTimer = new DelayTimer(new ActionRunner(this, null), 1000L, 5);
            }
            int origin[] = new int[2];
            int destination[] = new int[2];
            String destinationLabel = null;
            TileData route = null;
            // In POI and traffic views the route fields come from the current mapState rather than
            // incoming. They are saved here because copyTo on the next step overwrites mapState,
            // and startRoute below needs the saved values.
            if (incoming.isPoiViewing() || incoming.isTrackTraffic() || incoming.isTrackTrafficMode()) {
                origin[0] = mapState.getRouteOrigin()[0];
                origin[1] = mapState.getRouteOrigin()[1];
                destination[0] = mapState.getRouteDestination()[0];
                destination[1] = mapState.getRouteDestination()[1];
                destinationLabel = mapState.getRouteDestinationLabel();
                route = mapState.getRoute();
            } else {
                origin[0] = incoming.getRouteOrigin()[0];
                origin[1] = incoming.getRouteOrigin()[1];
                destination[0] = incoming.getRouteDestination()[0];
                destination[1] = incoming.getRouteDestination()[1];
                destinationLabel = incoming.getRouteDestinationLabel();
                route = incoming.getRoute();
            }
            incoming.copyTo(mapState);
            // Passes the unset marker to addUserAction, the same call commitState makes once a
            // user-action change has been sent.
            mapState.addUserAction(0x7fc00000);
            mapState.setPvtState(pvtService.getState());
            Integer colorMode = SystemProperties.getIntegerValue(SettingKeys.colorMode);
            int j = 0;
            int i = 0;
            // Colour mode 2 follows the navigator's time-of-day status, and colour mode 1 forces
            // 1. Any other mode, or no setting, gives 0. For example, in mode 2 a status of 3 with
            // savedMode 1 yields 1, and a status of 0 is stored in savedMode and used directly.
            if (colorMode != null && colorMode.intValue() == 2) {
                int l = nav.getTimeOfDayStatus();
                if (l == 0 || l == 1) {
                    savedMode = l;
                } else if (savedMode != 0x7fc00000) {
                    l = savedMode;
                }
                i = l;
            } else {
                if (colorMode != null && colorMode.intValue() == 1) {
                    j = 1;
                }
                i = j;
            }
            mapState.setTimeOfDay(i);
            mapState.setVehiclePosition(pvtService.getLatitude(), pvtService.getLongitude(), pvtService.getHeading(), pvtService.getSpeed());
            mapState.setLayerTag(pvtService.getData().accuracies[1]);
            boolean rerouting;
            int k;
            // When navigating and not rerouting, the live route is started and the zoom policy
            // picks a level for the current leg.
            if (mapState.isNavigating()) {
                rerouting = nav.isRerouting();
                mapState.setRouteCalculationInProgress(rerouting);
                if (!rerouting) {
                    TileData navRoute = nav.getRoute();
                    if (navRoute != null) {
                        startRoute(navRoute, origin, destination, destinationLabel);
                        zoomHelper.enable();
                        i = zoomHelper.getDetailLevel(mapState.getRouteLeg(), mapState.getMapZoomLevel());
                        mapState.setMapZoomLevel(i);
                    }
                }
            } else if (mapState.isPoiViewing() || mapState.isTrackTraffic() || mapState.isTrackTrafficMode()) {
                // Outside navigation a nonzero nav state restarts a route. State 4 reuses the
                // route saved above, and any other state fetches the live route unless a reroute
                // is under way.
                k = nav.getState();
                if (k != 0) {
                    if (k == 4) {
                        if (route != null) {
                            startRoute(route, origin, destination, destinationLabel);
                        }
                    } else {
                        if (!nav.isRerouting()) {
                            route = nav.getRoute();
                            if (route != null) {
                                startRoute(route, origin, destination, destinationLabel);
                            }
                        }
                    }
                }
            }
            // Modes 5 and 10 are refitted by handleModeChange to their overlays or destination
            // before the state is applied.
            switch (mapState.getTrackMode()) {
                case 5: // '\005'
                case 10: // '\n'
                    handleModeChange();
                    break;
            }
            applyMapState(mapState.getMapZoomLevel());
            mapState.copyTo(incoming);
            // Clears the change mask after the copy back, so only changes made after this point
            // reach commitState.
            mapState.changed = 0;
            // started is set before the listeners are added, so callbacks that arrive at once are
            // not dropped by their started checks.
            started = true;
            mapDb.addListener(this);
            pvtService.addListener(this);
            nav.addListener(this);
            refreshTimer.schedule();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Registers a page with the EventDispatcher that commitState dispatches state snapshots to.
     */
    public static void addListener(MapNavigationPage mapnav) {
        EventDispatcher dispatcher;

        dispatcher = EventDispatcher.getInstance();
        dispatcher.addListener(mapnav);
        return;
    }

    /**
     * Ignored before updateState finishes, for legs below 1, and while a route is being
     * calculated. Otherwise it records the leg and nav status, derives the maneuver-text and
     * approaching-destination flags, and may rezoom.
     */
    public final void onSegmentChanged(int i) {
        boolean flag;

        if (!started) {
            return;
        }
        if (i < 1) {
            return;
        }
        try {
            if (!mapState.isRouteCalculationInProgress()) {
                int j;

                synchronized (mapState) {
                    mapState.setRouteLeg(i);
                    j = nav.getNavStatus();
                    mapState.setRouteLegState(j);
                    boolean flag1 = shouldRecalculate(j, i);
                    mapState.setUseManeuverText(flag1);
                    flag1 = routeSession.isPastLastMileLeg(i);
                    mapState.setApproachingDestination(flag1);
                    // Automatic zoom applies only in the normal driving view and never in
                    // simulation.
                    if (!mapState.isPoiViewing() && !mapState.isTrackTraffic() && !mapState.isTrackTrafficMode() && !isSimulated()) {
                        flag = routeSession.isFarFromNextManeuver(i);
                        j = mapState.getMapZoomLevel();
                        // Keeps only the low byte. This drops the 0x1000000 bit that onProgress
                        // and onDistance may have set, so the zoom policy gets a plain level.
                        j = j & 0xff;

                        // Only when far from the next maneuver does the policy choose the level;
                        // otherwise the current level is applied again.
                        if (flag) {
                            j = zoomHelper.getDetailLevel(i, j);
                        }
                        applyMapState(j);
                    }
                }
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Accepts a user zoom only if its low byte lies within zoomRange. When navigating a route, a
     * changed level switches the zoom policy off, so the user's level is not replaced by the
     * policy. commitState runs even when the level did not change.
     */
    public final void onZoomChanged(int i) {
        if (!started) {
            return;
        }
        int j = i & 0xff;

        if (j < zoomRange[0] || j > zoomRange[1]) {
            return;
        }
        try {
            synchronized (mapState) {
                i = mapState.getMapZoomLevel();
                i = i & 0xff;

                if (i != j) {
                    mapState.addUserAction(1);
                    applyMapState(j);
                    if (mapState.isNavigating() && mapState.hasRoute() && !mapState.isRouteCalculationInProgress()) {
                        zoomHelper.disable();
                    }
                }
                commitState();
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Takes a pooled state and sets track mode 1. The zoom comes from the level stop saved last
     * time, or, if none was saved, from the vehicle setting through toDetailIndex. An exception
     * leaves the state partly set up, but it is still returned.
     */
    public final MapViewState createDefaultState(MapLayer highlevelmap) {
        Object integer;
        MapViewState mapView;

        mapView = PoolManager.getInstance().acquire();
        try {
            setMapSource(highlevelmap);
            mapView.setTrackMode(1);

            integer = SystemProperties.getIntegerValue(PreferenceKeys.vehicleKey);
            int i;
            int j;

            if (integer == null) {
                i = 0;
            } else {
                i = ((Integer) integer).intValue();
            }
            j = savedZoom;
            if (j == 0x7fc00000) {
                j = DetailZoomPolicy.toDetailIndex(i);
            }
            mapView.setMapZoomLevel(j);
        } catch (Exception exception) {
        }
        return mapView;
    }

    /**
     * Builds a state for a route from origin to destination, marked as calculating until
     * startRoute clears the flag.
     */
    public final MapViewState createPoiState(MapLayer highlevelmap, int originLatitude, int originLongitude, int destinationLatitude, int destinationLongitude, String label) {
        Integer viewPreference;
        MapViewState mapView;

        mapView = PoolManager.getInstance().acquire();
        try {
            setMapSource(highlevelmap);

            int mode;
            int trackMode;
            Integer vehicleSetting;

            viewPreference = SystemProperties.getIntegerValue(MapClassLoader.mapViewName);
            mode = 0;
            if (viewPreference != null) {
                mode = viewPreference.intValue();
            }

            // Same mapping as applyMapState: simulation gives mode 2, view preference 2 gives 9,
            // preference 0 gives 3, and any other preference gives 2.
            if (isSimulated()) {
                trackMode = 2;
            } else if (mode == 2) {
                trackMode = 9;
            } else if (mode == 0) {
                trackMode = 3;
            } else {
                trackMode = 2;
            }

            mapView.setTrackMode(trackMode);
            mapView.setRouteOrigin(originLatitude, originLongitude);
            mapView.setRouteDestination(destinationLatitude, destinationLongitude, label);
            mapView.setRouteCalculationInProgress(true);

            vehicleSetting = SystemProperties.getIntegerValue(PreferenceKeys.vehicleKey);

            int vehicle;

            if (vehicleSetting == null) {
                vehicle = 0;
            } else {
                vehicle = vehicleSetting.intValue();
            }
            // The level is sized with the route held in the controller's current state, not with
            // the new view, which has no route yet.
            mode = DetailZoomPolicy.findDetailLevel(vehicle, originLatitude, originLongitude, mapState.getRoute());
            mapView.setMapZoomLevel(mode);
        } catch (Exception exception) {
        }
        return mapView;
    }

    /**
     * Centres a mode-5 view on one POI, with the unset marker as the third crosshair argument, and
     * zooms to the level for the vehicle setting.
     */
    public final MapViewState createLocationState(MapLayer highlevelmap, MapPoi popupPoi) {
        int i;
        Integer vehicleSetting;
        MapViewState mapView = PoolManager.getInstance().acquire();
        try {
            setMapSource(highlevelmap);
            mapView.setTrackMode(5);
            mapView.setPoi(popupPoi);

            int[] position = popupPoi.getPosition();

            mapView.setMapCrosshairPosition(position[0], position[1], 0x7fc00000);
            vehicleSetting = SystemProperties.getIntegerValue(PreferenceKeys.vehicleKey);

            if (vehicleSetting == null) {
                i = 0;
            } else {
                i = vehicleSetting.intValue();
            }
            i = DetailZoomPolicy.toDetailIndex(i);
            mapView.setMapZoomLevel(i);
        } catch (Exception exception) {
        }
        return mapView;
    }

    /**
     * Mode-5 view over overlays, zoomed so that every POI they supply fits inside the screen.
     */
    public final MapViewState createRouteState(ItemListener[] items, MapLayer highlevelmap) {
        MapViewState mapView = PoolManager.getInstance().acquire();
        try {
            setMapSource(highlevelmap);
            mapView.setTrackMode(5);
            mapView.setOverlays(items);
            fitRoutes(mapView, items);
        } catch (Exception exception) {
        }
        return mapView;
    }

    /**
     * Computes the bounding box of all POIs that collectRouteVectors gathers from the overlays.
     * With no POIs the bounds stay at the integer extremes, and zoomToBounds then centres on -1
     * for both axes.
     */
    private void fitRoutes(MapViewState mapView, ItemListener[] items) {
        Vector pois;
        int count;
        int minLatitude;
        int maxLatitude;
        int minLongitude;
        int maxLongitude;

        pois = collectRouteVectors(items);
        count = pois.size();
        minLatitude = 0x7fffffff;
        maxLatitude = 0x80000000;
        minLongitude = 0x7fffffff;
        maxLongitude = 0x80000000;

        for (int j = 0; j < count; j++) {
            MapPoi mappoi = (MapPoi) pois.elementAt(j);
            int position[] = mappoi.getPosition();
            if (position[0] < minLatitude) {
                minLatitude = position[0];
            }
            if (position[0] > maxLatitude) {
                maxLatitude = position[0];
            }
            if (position[1] < minLongitude) {
                minLongitude = position[1];
            }

            if (position[1] > maxLongitude) {
                maxLongitude = position[1];
            }
        }

        zoomToBounds(mapView, minLatitude, maxLatitude, minLongitude, maxLongitude);
    }

    private void zoomToBounds(MapViewState mapView, int minLatitude, int maxLatitude, int minLongitude, int maxLongitude) {
        // Halving before adding keeps the midpoint from overflowing int. With min 100 and max 301
        // this gives 50 + 150 = 200.
        mapView.setMapCrosshairPosition((minLatitude >> 1) + (maxLatitude >> 1), (minLongitude >> 1) + (maxLongitude >> 1), 0);

        // Needs mapSource to be set, which every caller ensures through setMapSource first.
        int width = mapSource.mapModel.getWidth();
        int height = mapSource.mapModel.getHeight();
        // The four screen corners as pixel pairs, in the order bottom-left, bottom-right,
        // top-right, top-left. The steps below move each corner 18 pixels inward, so a 240 by 320
        // screen gives (18,302), (222,302), (222,18), (18,18).
        int corners[] = {
                0, height, width, height, width, 0, 0, 0
        };

        corners[0] += 18;
        corners[1] -= 18;
        corners[2] -= 18;
        corners[3] -= 18;
        corners[4] -= 18;
        corners[5] += 18;
        corners[6] += 18;
        corners[7] += 18;
        int cornerPositions[] = new int[8];
        // If the first level tried already fails, the view stays at the top of zoomRange.
        int fittedLevel = zoomRange[1];

        // find the deepest zoom level whose inset view still covers the bounds
        for (int level = zoomRange[1] - 1; level >= 0; level--) {
            mapView.setMapZoomLevel(level);
            mapSource.pixelsToSemi(mapView, corners, 0, 4, cornerPositions, 0);
            // Each output pair is read as latitude then longitude. The bottom corners must lie
            // below minLatitude, the top corners above maxLatitude, the left corners below
            // minLongitude and the right corners above maxLongitude. The first level that fails
            // stops the search.
            if (cornerPositions[0] >= minLatitude || cornerPositions[1] >= minLongitude || cornerPositions[2] >= minLatitude || cornerPositions[3] <= maxLongitude || cornerPositions[4] <= maxLatitude || cornerPositions[5] <= maxLongitude || cornerPositions[6] <= maxLatitude || cornerPositions[7] >= minLongitude) {
                break;
            }

            fittedLevel = level;
        }

        mapView.setMapZoomLevel(fittedLevel);
        // Turns off the zoom policy so the fitted level stays in place.
        zoomHelper.disable();
    }

    /**
     * Mode-10 view zoomed to show the route, or the vehicle and destination.
     */
    public final MapViewState createDestinationState(MapLayer highlevelmap) {
        MapViewState mapView = PoolManager.getInstance().acquire();
        try {
            setMapSource(highlevelmap);
            mapView.setTrackMode(10);
            fitDestination(mapView);
        } catch (Exception exception) {
        }
        return mapView;
    }

    /**
     * Without a route the box spans the current position and the navigator's destination. With a
     * route it spans every FrameRecord point.
     */
    private void fitDestination(MapViewState mapView) {
        int minLatitude = 0;
        int maxLatitude = 0;
        int minLongitude = 0;
        int maxLongitude = 0;

        TileData route = Nav.getInstance().getRoute();

        if (route == null) {
            PvtService pvt = PvtService.getInstance();
            int latitude = pvt.getLatitude();
            int longitude = pvt.getLongitude();
            int destination[] = Nav.getInstance().getDestination();

            minLatitude = Math.min(latitude, destination[0]);

            maxLatitude = Math.max(latitude, destination[0]);
            minLongitude = Math.min(longitude, destination[1]);
            maxLongitude = Math.max(longitude, destination[1]);
        } else {
            int seeded = 0;
            int coordinates[] = route.getCoordinates();
            Feature[] features = route.getFeatures();

            for (int i = 0; i < features.length; i++) {
                if (!(features[i] instanceof FrameRecord)) {
                    continue;
                }
                int pointIndex = ((FrameRecord) features[i]).getPointIndex();
                // Coordinates are interleaved latitude and longitude, so point index 3 reads
                // entries 6 and 7.
                int latitude = coordinates[pointIndex << 1];
                int longitude = coordinates[(pointIndex << 1) + 1];

                // seeded is 0 only for the first FrameRecord, which seeds all four bounds. If the
                // route has no FrameRecord, the bounds stay at 0.
                if (seeded == 0 || latitude > maxLatitude) {
                    maxLatitude = latitude;
                }
                if (seeded == 0 || longitude > maxLongitude) {
                    maxLongitude = longitude;
                }
                if (seeded == 0 || latitude < minLatitude) {
                    minLatitude = latitude;
                }
                if (seeded == 0 || longitude < minLongitude) {
                    minLongitude = longitude;
                }
                seeded = 1;
            }
        }

        int pos[] = nav.getDestination();
        mapView.setRouteDestination(pos[0], pos[1], mapView.getRouteDestinationLabel());
        // Mode 11 is left as it is; any other mode becomes 10.
        if (mapView.getTrackMode() != 11) {
            mapView.setTrackMode(10);
        }

        zoomToBounds(mapView, minLatitude, maxLatitude, minLongitude, maxLongitude);
    }

    /**
     * Returns null before any route has been started.
     */
    public final String getRouteName() {
        if (routeSession == null) {
            return null;
        } else {
            return routeSession.getNextStreetName();
        }
    }

    /**
     * Returns the trimmed next road name, or null when the name is missing or blank; for example,
     * three spaces yield null.
     */
    private static String readDestinationLabel() {
        String roadName = nav.getNextRoadName();
        if (roadName != null) {
            roadName = roadName.trim();
            if (roadName.length() > 0) {
                return roadName;
            }
        }
        return null;
    }

    /**
     * Each overlay appends its items to one shared vector. Returns null, not an empty vector, when
     * items is null.
     */
    private static Vector collectRouteVectors(ItemListener[] items) {
        Vector vector = new Vector();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].onItemsChanged(vector);
            }
            return vector;
        }
        return null;
    }

    /**
     * Each estimate sits in its own try, so one that fails, or a missing routeSession, prints
     * ERROR and the rest of the summary is still built. Origin and destination print as raw
     * integers.
     */
    public final String buildRouteSummary() {
        StringBuffer stringbuffer;
        int position[];

        stringbuffer = new StringBuffer("Route Summary:\n\n");
        stringbuffer.append("* Est Remaining Distance to Destination: ");
        try {
            stringbuffer.append(GeoUtil.formatDistance(routeSession.getRemainingDistance()));
        } catch (Exception exception) {
            stringbuffer.append("ERROR");
        }
        stringbuffer.append(" (");
        try {
            stringbuffer.append(NavFormat.formatDuration(routeSession.getTimeOffset(), false));
        } catch (Exception exception1) {
            stringbuffer.append("ERROR");
        }
        stringbuffer.append(")");
        stringbuffer.append("\n\n");
        stringbuffer.append("* Est Arrival: ");
        try {
            stringbuffer.append(routeSession.getArrivalDate().toString());
        } catch (Exception exception2) {
            stringbuffer.append("ERROR");
        }
        stringbuffer.append("\n\n");
        stringbuffer.append("* Origin: ");
        position = mapState.getRouteOrigin();
        stringbuffer.append(position[0]);
        stringbuffer.append(", ");
        stringbuffer.append(position[1]);
        stringbuffer.append("\n");
        stringbuffer.append("* Dest: ");
        position = mapState.getRouteDestination();
        stringbuffer.append(position[0]);
        stringbuffer.append(", ");
        stringbuffer.append(position[1]);
        stringbuffer.append("\n\n");
        return stringbuffer.toString();
    }

    /**
     * Shifts the first coordinate by one scale step for the zoom level and leaves the second
     * unchanged. panUp subtracts the step and panDown adds it.
     */
    private static int[] offsetX(int x, int y, int zoom, boolean forward) {
        int value[] = new int[2];
        value[0] = x;
        value[1] = y;

        int scale = MapLayer.getScale(zoom);

        if (forward) {
            value[0] += scale;
        } else {
            value[0] -= scale;
        }
        return value;
    }

    /**
     * Shifts the second coordinate by one scale step for the zoom level. panLeft subtracts the
     * step and panRight adds it.
     */
    private static int[] offsetY(int x, int y, int zoom, boolean forward) {
        int value[] = new int[2];
        value[0] = x;
        value[1] = y;

        int scale = MapLayer.getScale(zoom);

        if (forward) {
            value[1] += scale;
        } else {
            value[1] -= scale;
        }
        return value;
    }

    /**
     * Installs a route into mapState and creates a fresh RouteTracker for it, which the zoom
     * policy also uses. A null route only drops the preloader.
     */
    private void startRoute(TileData depth, int origin[], int destination[], String destLabel) {
        int segmentIndex;
        int navStatus;
        String latestNextRoadName;

        synchronized (mapState) {
            // The PVT state is refreshed only when it is nonzero; a zero state is left as it is.
            if (mapState.getPvtState() != 0) {
                mapState.setPvtState(pvtService.getState());
            }
            if (depth != null) {
                routeSession = new RouteTracker(depth);
                zoomHelper.setMapData(routeSession);
                segmentIndex = nav.getSegmentIndex();
                navStatus = nav.getNavStatus();
                latestNextRoadName = readDestinationLabel();

                mapState.setRouteOrigin(origin[0], origin[1]);
                mapState.setRouteDestination(destination[0], destination[1], destLabel);
                mapState.setRoute(depth);
                mapState.setRouteLeg(segmentIndex);
                mapState.setRouteEta(routeSession.getArrivalTimeText());
                // The labels are filled, handed to mapState and then reset, so the next fill
                // starts from the default values.
                routeSession.fillManeuverInformation(segmentIndex, routeLabels);
                mapState.setManeuverInfo(routeLabels);
                clearRouteLabels();
                mapState.setManeuverRemainingDistance(routeSession.getNextManeuverDistanceText());
                mapState.setCurrentRoad(latestNextRoadName);
                mapState.setRouteCalculationInProgress(false);
                mapState.setRouteLegState(navStatus);

                boolean flag = shouldRecalculate(navStatus, segmentIndex);
                mapState.setUseManeuverText(flag);

                // Preloader identity follows the route object. A new route resets lastPreloadTime
                // to 0, so the next applyMapState is past the 60-second gap and preloads at once.
                if (preloader == null || preloader.getMap() != depth) {
                    preloader = new NearbySearcher(depth);
                    lastPreloadTime = 0L;
                }

            } else {
                preloader = null;
            }
            return;
        }
    }

    /**
     * Central update step. It sets the zoom, track mode and orientation, refreshes visible POIs,
     * fetches map data unless the source can skip the frame, and preloads along the route when the
     * interval has passed. Callers then commit separately.
     */
    private void applyMapState(int zoom) {
        int trackMode;
        int heading;
        int orientationMode;
        boolean preloaded;

        synchronized (mapState) {
            mapState.setMapZoomLevel(zoom);

            boolean recentering = mapState.isNavigating();
            boolean freeLook = mapState.isBaseMapVisible();
            trackMode = mapState.getTrackMode();

            // While navigating for real, the track mode follows the view preference in the same
            // way as createPoiState. When the base map is visible, mode 2 is forced instead.
            if (recentering && !isSimulated()) {
                if (!freeLook) {
                    Integer viewPreference = SystemProperties.getIntegerValue(MapClassLoader.mapViewName);
                    int viewOption = (viewPreference == null) ? 0 : viewPreference.intValue();
                    if (viewOption == 2) {
                        trackMode = 9;
                    } else if (viewOption == 0) {
                        trackMode = 3;
                    } else {
                        trackMode = 2;
                    }
                } else {
                    trackMode = 2;
                }
            }

            mapState.setTrackMode(trackMode);

            heading = mapState.getVehicleHeading();
            boolean calculating = mapState.isRouteCalculationInProgress();
            int headingHint = mapState.getMapOrientation();

            // Only modes 3 and 9 rotate, using getVehicleHeading. During route calculation an
            // orientation already set to something other than 0x7fc00000 is kept instead. All
            // other modes get orientation 0.
            if (trackMode == 3 || trackMode == 9) {
                if (calculating) {
                    if (headingHint == 0x7fc00000) {
                        orientationMode = heading;
                    } else {
                        orientationMode = headingHint;
                    }
                } else {
                    orientationMode = heading;
                }
            } else {
                orientationMode = 0;
            }
            mapState.setMapOrientation(orientationMode);

            updateVisibleItems(mapState);

            if (!mapSource.canSkipFrame()) {
                int focus[] = mapState.getMapFocusPoint();
                int px = focus[0];
                int py = focus[1];
                // Fetches or looks up map data around the focus point for this zoom and the
                // current route. Its load state goes into mapState, and onRouteStatus later
                // updates it.
                TileData depth = mapDb.getMap(px, py, 63897, zoom, mapState.getRoute());
                int loadState = mapDb.getEntryState(depth);

                mapState.setMap(depth);
                mapState.setMapLoadProgress(loadState);
            }

            // Example: with the last preload at 10000 ms and the time now 50000 ms, the gap of
            // 40000 is under 60000, so the method returns here.
            if (mapSource.canSkipFrame() || System.currentTimeMillis() - lastPreloadTime < (long) PRELOAD_INTERVAL) {
                return;
            }

            // Re-entering the monitor the thread already holds does not block.
            synchronized (mapState) {
                preloaded = false;
                long preloadStartTime = System.currentTimeMillis();

                // Preloading needs an active route that is not being recalculated, and it uses a
                // copy of the zoom policy.
                boolean readyForPreloading =
                        (mapState.isNavigating() && mapState.hasRoute() && !mapState.isRouteCalculationInProgress());

                if (readyForPreloading) {
                    preloader.search(zoomHelper.copy(),
                            mapState.getRouteLeg(),
                            Nav.getInstance().getNavInfo().getData(),
                            mapState.getVehiclePosition()[0],
                            mapState.getVehiclePosition()[1],
                            mapState.getMapZoomLevel());
                    preloaded = true;
                    lastPreloadTime = System.currentTimeMillis();
                }

                if (preloaded) {
                    Logger.getInstance().info((new StringBuffer()).append("preload time: ").append(lastPreloadTime - preloadStartTime).toString());
                }
            }
        }
    }

    /**
     * Resets the first six slots only; the seventh keeps whatever fillManeuverInformation last
     * wrote there.
     */
    private void clearRouteLabels() {
        routeLabels[0] = null;
        routeLabels[1] = "0";
        routeLabels[2] = null;
        routeLabels[3] = null;
        routeLabels[4] = "-1";
        routeLabels[5] = "-1";
    }

    /**
     * True only when the vehicle setting is 1.
     */
    protected static boolean isSimulated() {
        Integer integer = SystemProperties.getIntegerValue(PreferenceKeys.vehicleKey);
        if (integer != null && integer.intValue() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Updates the load progress only when the reported map is the very object in view. Status 4
     * always triggers a full applyMapState.
     */
    public final void onRouteStatus(TileData df1, int status) {
        if (!started) {
            return;
        }
        if (df1 == null) {
            return;
        }
        try {
            synchronized (mapState) {
                TileData refMap = mapState.getMap();
                if (refMap == df1) {
                    mapState.setMapLoadProgress(status);
                }

                if (status == 4) {
                    applyMapState(mapState.getMapZoomLevel());
                }
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Moves the crosshair, records user action 2 and switches to the matching recentred mode: 1 to
     * 4, 2 to 12, 5 to 6, 7 to 8 and 10 to 11. handleModeChange maps these back. Other modes are
     * left unchanged.
     */
    private void recenterOn(int lat, int lon, int mode) {
        try {
            synchronized (mapState) {
                mapState.setMapCrosshairPosition(lat, lon, mode);
                mapState.addUserAction(2);

                switch (mapState.getTrackMode()) {
                    case 1: // '\001'
                        mapState.setTrackMode(4);
                        break;

                    case 2: // '\002'
                        mapState.setTrackMode(12);
                        break;

                    case 5: // '\005'
                        mapState.setTrackMode(6);
                        break;

                    case 7: // '\007'
                        mapState.setTrackMode(8);
                        break;

                    case 10: // '\n'
                        mapState.setTrackMode(11);
                        break;

                    default:
                        break;
                }
                applyMapState(mapState.getMapZoomLevel());
                commitState();
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Stores the error code in mapState; commitState clears it after the next dispatch.
     */
    public final void onError(int error) {
        if (!started) {
            return;
        }
        try {
            (new StringBuffer()).append("errorCode=").append(error).toString();
            synchronized (mapState) {
                mapState.setNavErrorCode(error);
            }
        } catch (Exception exception) {
            return;
        }
    }

    public final void paint(PvtService pvtservice) {
        return;
    }

    /**
     * Stores the new PVT state in mapState.
     */
    public final void onStateChanged(int status) {
        if (!started) {
            return;
        }
        try {
            (new StringBuffer()).append("newStatus=").append(status).toString();
            synchronized (mapState) {
                mapState.setPvtState(status);
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Tile sources convert the pixel offset themselves. Otherwise the first coordinate moves by
     * halfWidth times -y over the screen height, and the second by halfHeight times x over the
     * width. With halfWidth 1000, height 200 and y 20, the first coordinate drops by 100.
     */
    final void panByPixels(int x, int y) {
        synchronized (mapState) {
            int pixelLocation[] = null;
            if (mapSource instanceof TileSource) {
                pixelLocation = ((TileSource) mapSource).getPannedPosition(x, y, mapState);
            } else {
                int current[] = mapState.getMapFocusPoint();
                int zoom = mapState.getMapZoomLevel();
                DetailLevel detaillevel = DetailLevels.getLevel(zoom);
                pixelLocation = new int[2];
                pixelLocation[0] = current[0] + (detaillevel.halfWidth * -y) / mapSource.mapModel.getHeight();
                pixelLocation[1] = current[1] + (detaillevel.halfHeight * x) / mapSource.mapModel.getWidth();
            }
            int lat = pixelLocation[0];
            int lon = pixelLocation[1];

            recenterOn(lat, lon, 8192);
            return;
        }
    }

    /**
     * Tile sources move 16 pixels; other sources move one scale step through offsetX.
     */
    final void panUp() {
        synchronized (mapState) {
            int pixelLocation[] = null;
            if (mapSource instanceof TileSource) {
                pixelLocation = ((TileSource) mapSource).getPannedPosition(0, 16, mapState);
            } else {
                int current[] = mapState.getMapFocusPoint();
                int zoom = mapState.getMapZoomLevel();

                pixelLocation = offsetX(current[0], current[1], zoom, false);
            }

            recenterOn(pixelLocation[0], pixelLocation[1], 8192);
            return;
        }
    }

    final void panLeft() {
        synchronized (mapState) {
            int pixelLocation[] = null;
            if (mapSource instanceof TileSource) {
                pixelLocation = ((TileSource) mapSource).getPannedPosition(-16, 0, mapState);
            } else {
                int current[] = mapState.getMapFocusPoint();
                int zoom = mapState.getMapZoomLevel();

                pixelLocation = offsetY(current[0], current[1], zoom, false);
            }

            recenterOn(pixelLocation[0], pixelLocation[1], 8192);
            return;
        }
    }

    final void panRight() {
        synchronized (mapState) {
            int pixelLocation[] = null;
            if (mapSource instanceof TileSource) {
                pixelLocation = ((TileSource) mapSource).getPannedPosition(16, 0, mapState);
            } else {
                int current[] = mapState.getMapFocusPoint();
                int zoom = mapState.getMapZoomLevel();
                pixelLocation = offsetY(current[0], current[1], zoom, true);
            }

            recenterOn(pixelLocation[0], pixelLocation[1], 8192);

            return;
        }
    }

    final void panDown() {
        synchronized (mapState) {
            int pixelLocation[] = null;
            if (mapSource instanceof TileSource) {
                pixelLocation = ((TileSource) mapSource).getPannedPosition(0, -16, mapState);
            } else {
                int current[] = mapState.getMapFocusPoint();
                int zoom = mapState.getMapZoomLevel();
                pixelLocation = offsetX(current[0], current[1], zoom, true);
            }

            recenterOn(pixelLocation[0], pixelLocation[1], 8192);
            return;
        }
    }

    /**
     * Undoes updateState. It clears started first so callbacks stop acting, stops the timer and
     * removes all three listeners.
     */
    public final void stop() {
        boolean savezoomlevel;

        try {
            started = false;
            if (refreshTimer != null) {
                refreshTimer.stop();
                refreshTimer = null;
            }
            nav.removeListener(this);
            pvtService.removeListener(this);
            mapDb.removeListener(this);
            dispatcher.disable();

            synchronized (mapState) {
                // Only the track-up, north-up and 3D tracking views save their zoom, and only the
                // low byte. A level of 0x1000005 is saved as 5 and used by createDefaultState.
                savezoomlevel = mapState.isTrackUp() || mapState.isTrackNorthUp() || mapState.isTrackUp3D();
                if (savezoomlevel) {
                    int currentzoom = mapState.getMapZoomLevel();
                    savedZoom = currentzoom & 0xff;
                }
            }
        } catch (Exception exception1) {
            return;
        }
    }

    /**
     * Recomputes visible POIs for the current view and dispatches the state without touching the
     * map or zoom.
     */
    public final void refresh() {
        synchronized (mapState) {
            updateVisibleItems(mapState);
            commitState();
        }
    }

    public final void onPosition(int mylat, int mylon, int accuracy) {
        if (!started) {
            return;
        }
        // A fix with a latitude or longitude of exactly 0 is ignored.
        if (mylat == 0 || mylon == 0) {
            return;
        }
        try {
            synchronized (mapState) {
                mapState.setVehiclePosition(mylat, mylon, accuracy, pvtService.getSpeed());
                if (mapState.getPvtState() != 0) {
                    mapState.setPvtState(pvtService.getState());
                }

                boolean readyForNavigation = (mapState.isNavigating()
                        && mapState.hasRoute()
                        && !mapState.isRouteCalculationInProgress());
                // During active navigation, maneuver data, distance, clock and ETA are refreshed.
                // The ETA is read after updateClock.
                if (readyForNavigation) {
                    String currentRoadName = readDestinationLabel();
                    mapState.setCurrentRoad(currentRoadName);
                    routeSession.fillManeuverInformation(mapState.getRouteLeg(), routeLabels);
                    mapState.setManeuverInfo(routeLabels);
                    clearRouteLabels();
                    mapState.setManeuverRemainingDistance(routeSession.getNextManeuverDistanceText());
                    routeSession.updateClock();
                    mapState.setRouteEta(routeSession.getArrivalTimeText());
                    boolean flag1 = shouldRecalculate(mapState.getRouteLegState(), mapState.getRouteLeg());
                    mapState.setUseManeuverText(flag1);

                    int currentLayerTag = pvtService.getData().accuracies[1];
                    mapState.setLayerTag(currentLayerTag);
                }

                // The map is reapplied on every accepted fix, whether or not a route is active.
                applyMapState(mapState.getMapZoomLevel());
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Sends a snapshot of mapState to the pages. The timer is rescheduled while the work runs and
     * scheduled again in finally, even if copying or dispatching throws.
     */
    final void commitState() {
        MapViewState nextState;
        boolean isUserAction = false;

        try {
            if (refreshTimer != null) {
                refreshTimer.reschedule();
            }
            synchronized (mapState) {
                nextState = dispatcher.getState();
                mapState.copyTo(nextState);
                // user action flag in the change mask
                if ((mapState.changed & 0x2000000) != 0) {
                    isUserAction = true;
                }
                // The mask is cleared before the user-action reset, so that reset does not show up
                // as a change in the next commit.
                mapState.changed = 0;
                if (isUserAction) {
                    mapState.addUserAction(0x7fc00000);
                }
                // The error code and the reroute flag are cleared after being copied, so each
                // reaches the pages in one dispatch only.
                mapState.clearNavErrorCode();
                mapState.clearFlagged();
            }

            // Dispatching happens outside the lock, on the snapshot rather than the live state.
            dispatcher.dispatch(nextState);
        } catch (Exception exception) {
        } finally {
            if (refreshTimer != null) {
                refreshTimer.schedule();
            }
        }
    }

    public static void removeListener(MapNavigationPage mapnav) {
        EventDispatcher dispatcher;

        dispatcher = EventDispatcher.getInstance();
        dispatcher.removeListener(mapnav);
        return;
    }

    /**
     * Returns recentred modes to their base mode and refits views that follow their content. Modes
     * 5 and 6 refit to the overlay POIs: more than one is framed by fitRoutes, a single one is
     * centred, and none leaves the position as it is. Modes 10 and 11 refit to the destination.
     */
    public final void handleModeChange() {
        try {

            synchronized (mapState) {
                Vector vector;
                switch (mapState.getTrackMode()) {
                    case 5: // '\005'
                        // fall through

                    case 6: // '\006'
                        vector = collectRouteVectors(mapState.getOverlays());
                        if (vector.size() > 1) {
                            fitRoutes(mapState, mapState.getOverlays());
                        } else if (vector.size() == 1) {
                            MapPoi mappoi = (MapPoi) vector.elementAt(0);
                            int ai[] = mappoi.getPosition();
                            mapState.setMapCrosshairPosition(ai[0], ai[1], 0x7fc00000);
                        }
                        mapState.setTrackMode(5);
                        break;

                    case 4: // '\004'
                        mapState.setTrackMode(1);
                        break;

                    case 8: // '\b'
                        mapState.setTrackMode(7);
                        break;

                    case 10: // '\n'
                        // fall through

                    case 11: // '\013'
                        fitDestination(mapState);
                        mapState.setTrackMode(10);
                        break;

                    case 12: // '\f'
                        mapState.setTrackMode(2);
                        break;
                }
                applyMapState(mapState.getMapZoomLevel());
            }
        } catch (Exception exception) {
            return;
        }
    }

    // called when route received
    public final void onRouteReceived(TileData df1) {
        // Ignores routes with no features. Destination views refit and then switch the zoom policy
        // off; any other view switches it on and zooms to the level found for the new route at the
        // origin.
        if (!started) {
            return;
        }

        try {
            if (df1 == null || df1.getFeatures() == null || df1.getFeatures().length <= 0) {
                return;
            }

            synchronized (mapState) {
                int origin[] = mapState.getRouteOrigin();

                startRoute(df1, origin, mapState.getRouteDestination(), mapState.getRouteDestinationLabel());
                switch (mapState.getTrackMode()) {
                    case 10: // '\n'
                        // fall through

                    case 11: // '\013'
                        fitDestination(mapState);
                        applyMapState(mapState.getMapZoomLevel());
                        zoomHelper.disable();
                        break;

                    default:
                        zoomHelper.enable();

                        Integer vehicleValue = SystemProperties.getIntegerValue(PreferenceKeys.vehicleKey);
                        int vehicleurlvalue = (vehicleValue == null) ? 0 : vehicleValue.intValue();
                        int detailLevel = DetailZoomPolicy.findDetailLevel(vehicleurlvalue, origin[0], origin[1], df1);

                        applyMapState(detailLevel);
                        break;

                }
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * The flag is set here and cleared by commitState after being sent once.
     */
    public final void onReroute() {
        if (!started) {
            return;
        }
        try {
            synchronized (mapState) {
                mapState.setFlagged(true);
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Records user action 4 without locking or committing.
     */
    public final void setPanning() {
        mapState.addUserAction(4);
    }

    /**
     * Must run before any method that uses mapSource or zoomRange; each create method calls it
     * first.
     */
    protected final void setMapSource(MapLayer highlevelmap) {
        mapSource = highlevelmap;
        zoomRange = highlevelmap.getDetailRange();
    }

    /**
     * True when the nav status is 2 or 3, the distance to the next point is at most 3200, or the
     * leg comes before the route's first maneuver. For example, status 1 at distance 5000 on leg 0
     * with first maneuver 2 gives true. It reads routeSession, so a route must have been started.
     */
    private boolean shouldRecalculate(int i, int j) {
        boolean flag = false;
        if (i == 2 || i == 3) {
            flag = true;
        }
        boolean distancesToDestination = false;
        if (nav.getDistanceToNext() <= 3200) {
            distancesToDestination = true;
        }
        boolean flag2 = false;
        if (j < routeSession.getFirstManeuverIndex()) {
            flag2 = true;
        }
        if (!flag && !distancesToDestination && !flag2) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Marks the route as calculating, which holds off onSegmentChanged and preloading until
     * startRoute clears the flag.
     */
    public final void onComplete() {
        if (!started) {
            return;
        }
        try {

            synchronized (mapState) {
                mapState.setRouteCalculationInProgress(true);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Acts only in colour mode 2. Statuses 0 and 1 are stored and applied; any other status
     * reapplies the last stored value, if there is one.
     */
    public final void onTime(int time) {
        if (!started) {
            return;
        }
        try {
            Integer mode;

            mode = SystemProperties.getIntegerValue(SettingKeys.colorMode);
            if (mode != null && (mode.intValue() == 2)) {
                if (time != 0 && time != 1) {
                    if (savedMode != 0x7fc00000) {
                        mapState.setTimeOfDay(savedMode);
                    }
                } else {
                    synchronized (mapState) {
                        savedMode = time;
                        mapState.setTimeOfDay(time);
                    }
                }
            }
        } catch (Exception exception) {
        }
        return;
    }

    /**
     * Sets the maneuver-text flag without checking started and without locking.
     */
    public final void onCancel() {
        mapState.setUseManeuverText(true);
    }

    /**
     * Negative values are ignored. In the normal view without the base map, this tags the zoom
     * with the 0x1000000 bit, and in every view it turns on maneuver text.
     */
    public final void onProgress(int distanceTraveled) {
        if (!started) {
            return;
        }
        if (distanceTraveled < 0) {
            return;
        }
        try {
            synchronized (mapState) {
                boolean overview = mapState.isPoiViewing();
                if (!overview) {
                    boolean trackingTraffic = mapState.isTrackTraffic();
                    if (!trackingTraffic) {
                        boolean trackingTrafficMode = mapState.isTrackTrafficMode();
                        if (!trackingTrafficMode && !mapState.isBaseMapVisible()) {
                            // Bit 0x1000000 sits above the low byte that holds the level.
                            // onSegmentChanged, onZoomChanged and stop mask with 0xff, so the bit
                            // does not change their level comparisons.
                            int i1 = mapState.getMapZoomLevel() | 0x1000000;
                            mapState.setMapZoomLevel(i1);
                        }
                    }
                }

                mapState.setUseManeuverText(true);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Same steps as onProgress, driven by distance updates.
     */
    public final void onDistance(int distance) {
        if (!started) {
            return;
        }
        if (distance < 0) {
            return;
        }
        try {
            synchronized (mapState) {
                boolean overview = mapState.isPoiViewing();
                if (!overview) {
                    boolean trackingTraffic = mapState.isTrackTraffic();
                    if (!trackingTraffic) {
                        boolean trackingTrafficMode = mapState.isTrackTrafficMode();
                        if (!trackingTrafficMode && !mapState.isBaseMapVisible()) {
                            int i1 = mapState.getMapZoomLevel() | 0x1000000;
                            mapState.setMapZoomLevel(i1);
                        }
                    }
                }

                mapState.setUseManeuverText(true);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Converts the four screen corners into map coordinates and takes the smallest and largest of
     * the even and odd entries as the view box. Overlays and alternative overlays each fill one
     * vector with the items in that box, and duplicates are removed before storing.
     */
    private void updateVisibleItems(MapViewState mapView) {
        RotatedRect mapModel = mapSource.mapModel;
        int pix[] = mapModel.getCorners();
        int coords[] = new int[8];
        mapSource.pixelsToSemi(mapView, pix, 0, 4, coords, 0);

        // compute window boundaries

        int left = coords[0];
        // left and right take the first value of each pair; top and bottom below take the second.
        if (coords[2] < left) left = coords[2];
        if (coords[4] < left) left = coords[4];
        if (coords[6] < left) left = coords[6];

        int right = coords[0];
        if (coords[2] > right) right = coords[2];
        if (coords[4] > right) right = coords[4];
        if (coords[6] > right) right = coords[6];

        int top = coords[1];
        if (coords[3] < top) top = coords[3];
        if (coords[5] < top) top = coords[5];
        if (coords[7] < top) top = coords[7];

        int bottom = coords[1];
        if (coords[3] > bottom) bottom = coords[3];
        if (coords[5] > bottom) bottom = coords[5];
        if (coords[7] > bottom) bottom = coords[7];

        // instantiate poi lists (corresponding to overlays)

        ItemListener[] overlays = mapView.getOverlays();
        // Without overlays the existing POI list is left unchanged.
        if (overlays != null) {
            Vector vector = new Vector();
            int i = 0;
            while (i < overlays.length) {
                ItemListener itemlistener = overlays[i];
                itemlistener.onItemsUpdated(vector, left, top, right, bottom, mapView.getMapZoomLevel());
                i++;
            }
            Vector poiList = MapPoi.removeDuplicates(vector);
            MapPoi[] pois = new MapPoi[poiList.size()];
            poiList.copyInto(pois);
            mapView.setPois(pois);
        }

        // instantiate alternative poi lists (corresponding to alternative overlays)

        ItemListener[] alternativeOverlays = mapView.getAlternativeOverlays();
        if (alternativeOverlays != null) {
            Vector vector = new Vector();
            int i = 0;
            while (i < alternativeOverlays.length) {
                ItemListener itemlistener = alternativeOverlays[i];
                // PoiBoxFetcher overlays are asked only when subscription feature 2 is allowed,
                // and they are told the new view box with a timestamp before items are requested.
                if ((itemlistener instanceof PoiBoxFetcher)) {
                    if (SubscriptionManager.getInstance().isAllowed(2)) {
                        PoiBoxFetcher poiboxfetcher = (PoiBoxFetcher) itemlistener;
                        poiboxfetcher.onViewChanged(left, top, right, bottom, System.currentTimeMillis());
                        poiboxfetcher.onItemsUpdated(vector, left, top, right, bottom, mapView.getMapZoomLevel());
                    }
                } else {
                    itemlistener.onItemsUpdated(vector, left, top, right, bottom, mapView.getMapZoomLevel());
                }
                i++;
            }
            Vector poiList = MapPoi.removeDuplicates(vector);
            MapPoi[] pois = new MapPoi[poiList.size()];
            poiList.copyInto(pois);
            mapView.setAlternativePois(pois);
        }
    }

    /**
     * Returns the instance created in the static initializer.
     */
    public static NavMapController getInstance() {
        return instance;
    }
}
