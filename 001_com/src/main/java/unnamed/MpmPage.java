/*
 * Map screen that draws the navigation map and its overlays, reacts to keypad keys for panning,
 * zooming, volume and spoken turns, and shows navigation, GPS and key errors as pushed message
 * bars. A static initializer resolves the layout and renderer classes and builds the shared layers
 * and soft-key commands once. Constructors and factory methods create a NavState from the shared
 * Game navigator and attach the three shared layers. releaseItems prepares the page on entry and
 * showItems tears it down; handleNavStateChange merges each state update, shows at most one
 * message, or else repaints. paint picks a static drawing helper by track mode and can swap
 * renderers when navigation starts or stops.
 */
package unnamed;

import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuScreenCommand;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.UiFactory;
import com.garmin.obn.client.locationui.LocationDetailCommand;
import com.garmin.obn.client.locationui.LocationDetailScreen;
import com.garmin.obn.client.mapui.FavoritesPoiLayer;
import com.garmin.obn.client.mapui.PoiLayer;
import com.garmin.obn.client.mapui.SelectedLocationCommand;
import com.garmin.obn.client.mapui.TalkCommand;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.volumeui.VolumeCommand;

import java.util.Hashtable;
import java.util.Vector;

public final class MpmPage extends ListScreen {

    /**
     * Shared by every page and created once in the static initializer; forwardEvent recognises it
     * by reference identity, so it must not be replaced per instance.
     */
    private static FlagSet backCommand;

    private static FlagSet cancelCommand;

    /**
     * Per-page soft key that applyTrackMode creates at the cursor position only on three-softkey
     * devices in track modes 4, 6, 8 and 12; disposeCommands removes it and forwardEvent routes it
     * to showLocationDetail.
     */
    private FlagSet mapCommand;

    private static final PhoneDevice pageSettings = PhoneDevice.getInstance();
    private static Game navigator = Game.getInstance();

    /**
     * Translated once at class load and reused by paintRouteBuild, both as the calculating label
     * and, with a trailing period, as the caption when no cross-street text exists.
     */
    private static final String calculatingRouteText = Resources.translate("TXT_CALCULATING_ROUTE");

    /**
     * Starts at the screen height and is clamped to it in the static initializer; releaseItems
     * passes it as the second argument of updateScale.
     */
    private static int maxMapSize;
    /**
     * Holds the screen width read once at class load; releaseItems passes it as the first argument
     * of updateScale.
     */
    private static final int displayMode;

    /**
     * The three layers below are created once and placed, in the order mapOverlay, mapView,
     * routeLayer, into the NavState of every page.
     */
    private static PoiLayer mapView;
    private static FavoritesPoiLayer mapOverlay;
    private static SafetyCameraLayer routeLayer;
    /**
     * Renderer instances are cached across pages and created lazily by selectRenderer; when both
     * classes are the same, both fields end up pointing at one object.
     */
    private static MapRenderer daytimeRenderer;
    private static MapRenderer nightRenderer;
    /**
     * One painter shared by all pages; createScreenPainter replaces it only when the required
     * layout class differs from its current class.
     */
    private static MapOverlay screenPainter;
    /**
     * The renderer this page currently draws with; it is always one of the two cached static
     * renderers once selectRenderer has succeeded.
     */
    private MapRenderer mapRenderer;

    // customized classes
    private static Class defaultLayoutClass;
    /**
     * Layout and renderer classes are resolved in the static initializer; if lookup throws
     * ClassNotFoundException the remaining fields of that group stay null.
     */
    private static Class pageLayoutClass;
    private static Class trackLayoutClass;
    private static Class dayRendererClass;
    private static Class nightRendererClass;

    // various
    private long lastUpdateTime;
    // 2143289344 marks an unset value
    private long lastRouteErrorTime = 2143289344L;
    /**
     * Message throttling timestamps: route errors repeat after 15000 ms, transaction key errors
     * after 30000 ms, and GPS errors only after the PVT status has returned to 0.
     */
    private long lastTransactionErrorTime = 2143289344L;
    private long lastGpsErrorTime = 2143289344L;

    /**
     * Holds the sentinel until the first zoom key, which seeds it from the low 8 bits of the
     * state's map zoom level; paint uses the state's level while it is still the sentinel.
     */
    private int zoomLevel = 2143289344;
    /**
     * When true, paint draws the zoom scale; set by accepted zoom keys, mirrored from toggleMode
     * on page entry and on key-sequence toggles, and writable through setZoomPending.
     */
    private boolean zoomPending;

    /**
     * Set on page entry so the next paint enters the map-loading block at least once, even if the
     * load task reports no loading.
     */
    private boolean needsRedraw;

    /**
     * Gates the map soft key and the select key 5; disablePan clears it and nothing in this class
     * sets it back.
     */
    private boolean panEnabled = true;

    private VolumeCommand volumeCommand;
    /**
     * Written only through setKeysBlocked; while true, handleKey reports every key as not handled.
     */
    private boolean keysBlocked;
    /**
     * Refreshed from the renderer's level range each time selectRenderer runs and passed to every
     * painting helper for the zoom icons and scale.
     */
    private int[] zoomLimits;

    /**
     * timer started by keypad zoom
     */
    private TaskTimer zoomTimer;

    private NavState navState;

    /**
     * Gates every message bar in handleNavStateChange and gpsStatusChanged; releaseItems sets it
     * in its finally block, onHide sets it, and showItems and onShow clear it.
     */
    private boolean pageActive = false;

    /**
     * A ZoomTask bound to this page, made in each constructor and handed to the TaskTimer that
     * handleKey creates for zoom keys with a 500 ms period.
     */
    private Runnable zoomTimerTask;

    /* true if heading is up */
    private boolean headingUp;

    /* pan/zoom mode */
    private boolean toggleMode;

    /**
     * Starts at -1, is increased on every handled state change and reduced modulo 2 in paint to
     * choose the zoom arrow frame; Java keeps the sign, so it stays -1 until the first state
     * change.
     */
    private int frameIndex = -1;

    /* true if info is shown */
    private boolean infoShown;

    /* true if map is being loaded */
    private boolean mapLoading;

    /* heading labels */
    private String[] headingLabels = new String[8];

    static {
        // Both sizes are read once here, so later screen-size changes reach the renderer scale
        // only through refreshScreenSize on the painter, not through these fields.
        maxMapSize = ScreenManager.getScreenHeight();
        displayMode = ScreenManager.getScreenWidth();

        // select the page layout classes
        try {
            // Navigation, panning and fallback layouts map to createScreenPainter's
            // navigationPage, default and fallbackPage branches respectively.
            pageLayoutClass = MpmClasses.getLayoutNavClass();
            defaultLayoutClass = MpmClasses.getLayoutPanClass();
            trackLayoutClass = MpmClasses.getFallbackClass();
            if (pageLayoutClass == defaultLayoutClass) {
                defaultLayoutClass = null;
                defaultLayoutClass = pageLayoutClass;
            }
        } catch (ClassNotFoundException ex) {
        }

        // select the map renderer classes
        try {
            // Day and night renderer classes; when they are the same class, selectRenderer reuses
            // one instance for both roles.
            dayRendererClass = MpmClasses.getNavClass();
            nightRendererClass = MpmClasses.getPanClass();
            if (dayRendererClass == nightRendererClass) {
                nightRendererClass = null;
                nightRendererClass = dayRendererClass;
            }
        } catch (ClassNotFoundException ex1) {
        }
        try {
            // Preloads the favorites pin image; any failure is ignored so class loading continues
            // without it.
            ImageLoader.load("/D_pinpoint_favorites.png");
        } catch (Exception ex1) {
        }

        // Shared layers are built once here; routeLayer is also registered with the Navigator
        // instance so it receives its updates outside the page lifecycle.
        mapOverlay = new FavoritesPoiLayer();
        mapView = new PoiLayer(navigator);
        routeLayer = new SafetyCameraLayer(navigator);
        Navigator.getInstance().register(routeLayer);
        new Worker(navigator);
        // Back and cancel carry the same flag combination and differ only in label and in which
        // track modes applyTrackMode installs them.
        backCommand = new FlagSet(Resources.translate("TXT_BACK"), FlagSet.FLAG_FOUR | FlagSet.FLAG_ONE);
        cancelCommand = new FlagSet(Resources.translate("TXT_CANCEL"), FlagSet.FLAG_FOUR | FlagSet.FLAG_ONE);

        // init map size
        int screenHeight = ScreenManager.getScreenHeight();
        // Keeps maxMapSize no larger than the screen height.
        if (maxMapSize > screenHeight) {
            maxMapSize = screenHeight;
        }

        final StringBuffer VERSION = new StringBuffer();
        VERSION.append("pageLayoutClass").append("=").append(pageLayoutClass.getName()).append("\n");

    }

    /**
     * Plain map page: default layout and night renderer, via the boolean constructor with
     * navigation false.
     */
    private MpmPage() {
        this(false);
    }

    /**
     * The flag is passed as createScreenPainter's fallbackPage argument, so true selects the
     * fallback layout; the renderer is always the night one here. Any exception is swallowed,
     * which can leave navState and zoomTimerTask null.
     */
    private MpmPage(boolean navigation) {
        super();
        try {
            createScreenPainter(false, navigation);
            selectRenderer(false);
            navState = navigator.createState(mapRenderer);
            navState.setLayers(new MapLayer[]{mapOverlay, mapView, routeLayer});
            setTitle("MPM_PAGE");
            zoomTimerTask = getObservers();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a page centred on a single place: the record becomes a MapPoi, the state is created
     * around it, and a marker layer holding only that point is set alongside the three shared
     * layers.
     */
    private MpmPage(PlaceRecord place) {
        super();
        try {
            createScreenPainter(false, true);
            selectRenderer(false);

            MapPoi destination = MapPoi.fromPoiRecord(place, null);
            navState = navigator.createState(mapRenderer, destination);
            navState.setMarkerLayers(new MapLayer[]{new PoiMarkerLayer(destination)});
            navState.setLayers(new MapLayer[]{mapOverlay, mapView, routeLayer});
            setTitle("MPM_PAGE");
            zoomTimerTask = getObservers();
        } catch (Exception ex) {
        }
    }

    /**
     * Both arguments are ignored; the page is built exactly like the private default constructor.
     */
    public MpmPage(int flags, int unused) {
        this(false);
    }

    /**
     * Route page: navigation layout and day renderer, with a state built from start and
     * destination coordinates. It is the only constructor that creates volumeCommand, which
     * showVolumeCommand dispatches on volume keys.
     */
    public MpmPage(int startX, int startY, int destX, int destY, String destName) {
        super();
        try {
            createScreenPainter(true, false);
            selectRenderer(true);
            navState = navigator.createState(mapRenderer, startX, startY, destX, destY, destName);
            navState.setLayers(new MapLayer[]{mapOverlay, mapView, routeLayer});
            volumeCommand = new VolumeCommand();
            setTitle((String) null);
            zoomTimerTask = getObservers();
        } catch (Exception ex) {
        }
    }

    /**
     * The constructor's state is replaced by a browse state; the map area comes from the shared
     * painter, which the constructor has just set to the fallback layout, and must be set on the
     * renderer before the state is created.
     */
    public static MpmPage getLock() {
        MpmPage page = new MpmPage(true);
        RotatedRect area = screenPainter.getMapArea();
        page.mapRenderer.setMapData(area);
        page.navState = navigator.createBrowseState(page.mapRenderer);
        page.navState.setLayers(new MapLayer[]{mapOverlay, mapView, routeLayer});
        return page;
    }

    /**
     * Every record becomes a MapPoi marker in a single PoiMarkerLayer; an empty array produces an
     * empty marker layer and a state built around no points.
     */
    public static MpmPage createForLocations(PlaceRecord[] locations) {
        MapPoi[] pois = new MapPoi[locations.length];
        for (int i = 0; i < locations.length; i++) {
            pois[i] = MapPoi.fromPoiRecord(locations[i], null);
        }
        MpmPage page = new MpmPage(true);
        RotatedRect area = screenPainter.getMapArea();
        page.mapRenderer.setMapData(area);
        MapLayer[] layers = new MapLayer[]{
                new PoiMarkerLayer(pois)
        };
        page.navState = navigator.createState(layers, page.mapRenderer);
        page.navState.setLayers(new MapLayer[]{mapOverlay, mapView, routeLayer});
        return page;
    }

    /**
     * The icon argument is not used; the page comes from the single-place constructor.
     */
    public static MpmPage createForLocation(PlaceRecord place, Bitmap icon) {
        return new MpmPage(place);
    }

    /**
     * Clears all soft keys before applyTrackMode adds the set for the new mode, so switching modes
     * never leaves both back and cancel installed; a RuntimeException from removing an absent
     * observer is ignored.
     */
    private void disposeCommands() {
        try {
            removeObserver(cancelCommand);
            removeObserver(backCommand);
            if (SysPageSettings.isThreeSoftkeys() && mapCommand != null) {
                removeObserver(mapCommand);
            }
        } catch (RuntimeException ex) {
        }
    }

    /**
     * Returns a new ZoomTask bound to this page; each constructor stores it as the zoom timer's
     * task.
     */
    private Runnable getObservers() {
        return new ZoomTask(this);
    }

    /**
     * For each menu definition, the built Vector goes into the command under menuDefs or cmdDefs,
     * and when the builder returns null only the id is passed under menuId or cmdId for lookup
     * later. Selection and top index are given as strings.
     */
    public final MenuScreenCommand createNavigationMenu() {
        MenuScreenCommand menuCommand = UiFactory.getCommand(false, FlagSet.FLAG_FOUR | FlagSet.FLAG_ONE);

        if (102 == 102) {
            Vector menuTbl = MenuDataBuilder.buildMenu("menu.navigation_page");
            Vector cmdTbl = MenuDataBuilder.buildMenu("menu.navigation_menu");
            if (menuTbl == null) {
                menuCommand.setProperty("menuId", "menu.navigation_page");
            } else {
                removeMenuItem(menuTbl);
                menuCommand.setProperty("menuDefs", menuTbl);
            }
            if (cmdTbl == null) {
                menuCommand.setProperty("cmdId", "menu.navigation_menu");
            } else {
                removeMenuItem(cmdTbl);
                menuCommand.setProperty("cmdDefs", cmdTbl);
            }
        } else {
            Vector menuTbl = MenuDataBuilder.buildMenu("menu.navigation");
            if (null == menuTbl)
                menuCommand.setProperty("menuId", "menu.navigation");
            else {
                removeMenuItem(menuTbl);
                menuCommand.setProperty("menuDefs", menuTbl);
            }
        }

        menuCommand.setProperty("pageTitleClass", "com.garmin.obn.client.navapp.InitialMenuBanner");
        menuCommand.setProperty("selectedIndex", "1");
        menuCommand.setProperty("topIndex", "0");
        return menuCommand;
    }

    /**
     * Only when SoundSettings flag 0x40 is set, removes the first entry whose textId equals 369.
     * The break after removal keeps the loop from reading past the shrunken Vector. Each element
     * must be a Hashtable with a non-null textId, since equals is called on it.
     */
    private static void removeMenuItem(Vector aVector) {
        if ((SoundSettings.getFlags() & 0x40) != 0) {
            int vecSize = aVector.size();
            Hashtable menuItem;
            Object key;
            for (int j = 0; j < vecSize; j++) {
                menuItem = (Hashtable) aVector.elementAt(j);
                key = menuItem.get("textId");
                if (key.equals(new Integer(369))) {
                    aVector.removeElementAt(j);
                    break;
                }
            }
        }

    }

    /**
     * Back or cancel in track modes 1, 2, 3, 5, 7, 9 and 10 is passed on to the model, while in
     * modes 4, 6, 8, 11 and 12 it only leaves panning and the page stays; any other mode drops it.
     * The map key opens location detail only while panning is enabled.
     */
    public final void forwardEvent(FlagSet event) {
        if (event == backCommand || event == cancelCommand) {
            switch (navState.getTrackMode()) {
                case 1:
                case 2:
                case 3:
                case 5:
                case 7:
                case 9:
                case 10:
                    model.dispatch(event);
                    return;
                case 4:
                case 6:
                case 8:
                case 11:
                case 12:
                    navigator.exitPan();
                    break;
                default:
                    break;
            }
        } else if (event == mapCommand) {
            if (panEnabled) {
                showLocationDetail();
            }
        } else {
            model.dispatch(event);
        }
    }

    /**
     * Leaving the page: pageActive is cleared first so message code stops pushing bars, then the
     * listener is removed, the navigator stopped and the renderer released. Dropping the paused
     * timer makes the next zoom key build a new one.
     */
    public final void showItems() {
        try {
            pageActive = false;
            Game.removeListener(this);
            navigator.stop();
            mapRenderer.release();
            if (zoomTimer != null) {
                zoomTimer.pause();
                zoomTimer = null;
            }
        } catch (Exception ex) {
        }
    }

    // select map renderer
    private void selectRenderer(boolean useDayRenderer) {
        try {
            if (useDayRenderer && !Game.isMapOnlyMode()) {
                if (daytimeRenderer == null) {
                    if ((nightRenderer != null) && (nightRendererClass == dayRendererClass)) {
                        daytimeRenderer = nightRenderer;
                    } else {
                        daytimeRenderer = (MapRenderer) dayRendererClass.newInstance();
                    }
                }
                mapRenderer = daytimeRenderer;
            } else {// nightRenderer is default setting.
                if (nightRenderer == null) {
                    if (daytimeRenderer != null && nightRendererClass == dayRendererClass) {
                        nightRenderer = daytimeRenderer;
                    } else {
                        nightRenderer = (MapRenderer) nightRendererClass.newInstance();
                    }
                }
                mapRenderer = nightRenderer;
            }
            mapRenderer.setRenderer(navigator);
            zoomLimits = mapRenderer.getLevelRange();
        } catch (Exception ex) {
        }
    }

    // select screen painter
    private static void createScreenPainter(boolean navigationPage, boolean fallbackPage) {
        try {
            if (navigationPage) {
                if (screenPainter == null) {
                    screenPainter = (MapOverlay) pageLayoutClass.newInstance();
                } else if (screenPainter.getClass() != pageLayoutClass) {
                    screenPainter = (MapOverlay) pageLayoutClass.newInstance();
                }
            } else if (fallbackPage) {
                if (screenPainter == null) {
                    screenPainter = (MapOverlay) trackLayoutClass.newInstance();
                } else if (screenPainter.getClass() != trackLayoutClass) {
                    screenPainter = (MapOverlay) trackLayoutClass.newInstance();
                }
            } else {
                if (screenPainter == null) {
                    screenPainter = (MapOverlay) defaultLayoutClass.newInstance();
                } else if (screenPainter.getClass() != (defaultLayoutClass)) {
                    screenPainter = (MapOverlay) defaultLayoutClass.newInstance();
                }
            }
        } catch (Exception ex) {
        }
    }

    // for key press
    protected final int handleKey(int keyCode) {
        if (System.currentTimeMillis() - lastUpdateTime < 100L) {
            return 1;
        }
        if (keysBlocked) {
            return 1;
        }
        switch (keyCode) {
            case 3:
            case 56:
                if (navState.isNavigating() && !Game.isMapOnlyMode()) {
                    showVolumeCommand();
                } else {
                    navigator.panDown();
                }
                return 2;

            case 4:
            case 52:
                if (navState.isNavigating() && !Game.isMapOnlyMode()) {
                    showVolumeCommand();
                } else {
                    navigator.panLeft();
                }
                return 2;

            // Key 5 is only claimed here while panning with pan enabled; delegateKey then opens
            // the location detail.
            case 5:
                if (navState.isPanning() && panEnabled) {
                    return 2;
                }
                return 1;

            case 6:
            case 54:
                if (navState.isNavigating() && !Game.isMapOnlyMode()) {
                    showVolumeCommand();
                } else {
                    navigator.panRight();
                }
                return 2;

            // Speaks the current turn text when navigating outside map-only mode; the key is
            // consumed even when there is nothing to speak.
            case 7: {
                //Check if navigating
                String turnInfo;
                if (navState.isNavigating() && !Game.isMapOnlyMode() && (turnInfo = navigator.getTurnText()) != null) {
                    ScreenManager.getNavigator().dispatch(new TalkCommand(turnInfo));
                }
                return 2;
            }

            case 8:
            case 50:
                if (navState.isNavigating() && !Game.isMapOnlyMode()) {
                    showVolumeCommand();
                } else {
                    navigator.panUp();
                }
                return 2;

            // Keys 13 and 14 only control volume while navigating; otherwise they fall through to
            // return 1.
            case 13:
            case 14:
                if (navState.isNavigating() && !Game.isMapOnlyMode()) {
                    showVolumeCommand();
                    return 2;
                }
                break;

            // Unlike key 7, this requires toggle mode but does not check map-only mode.
            case 48: {
                String turnInfo;
                if (toggleMode && navState.isNavigating() && (turnInfo = navigator.getTurnText()) != null) {
                    ScreenManager.getNavigator().dispatch(new TalkCommand(turnInfo));
                }
                return 2;
            }

            // Key 49 zooms in and 51 zooms out within the renderer's level range.
            case 49:
            case 51: {
                int[] limits = mapRenderer.getLevelRange();
                // Example: with the sentinel set and a map zoom level of 0x0305, zoomLevel becomes
                // 5; with limits {2, 8}, key 49 gives 6, while at 8 nothing changes apart from the
                // cursor refresh.
                zoomLevel = (zoomLevel == 2143289344) ? navState.getMapZoomLevel() & 0xFF : zoomLevel;
                boolean zoom = keyCode == 49 ? (zoomLevel < limits[1]) : (zoomLevel > limits[0]);
                if (zoom) {
                    zoomPending = true;
                    if (keyCode == 49) {
                        zoomLevel++;
                    } else {
                        zoomLevel--;
                    }
                    // Each accepted press either creates the 500 ms timer or resumes the existing
                    // one, then starts it; stopZoomTimer and showItems drop it.
                    if (zoomTimer == null) {
                        zoomTimer = new TaskTimer(zoomTimerTask, 500L, "zoomTimer", 7, true);
                    } else {
                        zoomTimer.resume();
                    }
                    zoomTimer.start();
                }
                refreshCursor();
                return 2;
            }

            default:
                break;
        }
        return 1;
    }

    /**
     * Shares the 100 ms entry guard with handleKey. A matching key sequence flips toggleMode and
     * sets zoomPending to the new value, so the scale shows exactly while toggle mode is on.
     * Direction and zoom keys only refresh the cursor here.
     */
    protected final int delegateKey(int keyCode) {
        if (System.currentTimeMillis() - lastUpdateTime < 100L) {
            return 1;
        }
        String info;
        if (KeySequence.matchKeySequence(keyCode)) {
            toggleMode = !toggleMode;
            zoomPending = toggleMode;
        }
        switch (keyCode) {
            case 3:
            case 4:
            case 6:
            case 8:
            case 49:
            case 50:
            case 51:
            case 52:
            case 54:
            case 56:
                refreshCursor();
                return 2;

            case 5:
                if (navState.isPanning() && panEnabled) {
                    showLocationDetail();
                    return 2;
                }
                return 1;

            // In toggle mode each press flips infoShown, and switching it on pushes a bar with the
            // PVT name when that name is non-null and not blank.
            case 53:
                if (toggleMode) {
                    infoShown = !infoShown;
                    if (infoShown &&
                        ((info = KeySequence.getPvtName()) != null) && (info.trim().length() > 0)) {
                        ScrollableList bar = new ScrollableList(info, backCommand);
                        ScreenManager.pushBar(bar);
                    }
                }
                return 2;

            // Shows route information only in toggle mode while navigating with a route that has
            // finished calculating.
            case 55:
                if (toggleMode && navState.isNavigating() && navState.hasRoute() && !navState.isCalculating()) {
                    info = navigator.getRouteInfo();
                    ScrollableList bar = new ScrollableList(info, backCommand);
                    ScreenManager.pushBar(bar);
                }
                return 2;

            default:
                return 1;
        }
    }

    /**
     * Collects the map items under the cursor, removes duplicates and drops items without a source
     * record. None left selects the cursor coordinates, one opens its detail, and several open a
     * chooser listing their sources.
     */
    private void showLocationDetail() {
        Vector items = mapRenderer.getItems();
        items = MapPoi.removeDuplicates(items);

        // some items may not respond for detail interaction
        for (int i = 0; i < items.size(); ++i) {
            MapPoi item = (MapPoi) items.elementAt(i);
            if (item.getSource() == null) {
                items.removeElementAt(i);
                // Steps back after a removal so the element that shifted into this index is also
                // checked.
                --i;
            }
        }

        int size = items.size();

        if (size == 0) {
            int[] coordinates = navState.getCursorPosition();
            SelectedLocationCommand locCmd = new SelectedLocationCommand(coordinates[0], coordinates[1]);
            model.dispatch(locCmd);
        } else if (size == 1) {
            MapPoi poi = (MapPoi) items.elementAt(0);
            PlaceRecord pr = (PlaceRecord) poi.getSource();
            LocationDetailCommand detailCommand = new LocationDetailCommand();
            detailCommand.setProperty("locInfo", pr);
            model.dispatch(detailCommand);
        } else { // location chooser

            Vector locations = new Vector(items.size());

            for (int i = 0; i < size; ++i) {
                locations.addElement(((MapPoi) items.elementAt(i)).getSource());
            }

            LocationDetailScreen screen = new LocationDetailScreen(locations, null, true);
            screen.enableShortLabels(true);
            ScreenManager.getNavigator().show(screen);
        }
    }

    // paint
    public final void paint(Graphics2 g) {
        // The renderer is attached even when there is no graphics context, so the navigator always
        // has the current renderer.
        navigator.attachRenderer(mapRenderer);
        if (g == null) {
            return;
        }
        try {
            // Modes 1, 2/3/9/10/12, 4/11, 5/7 and 6/8 each use their own helper; an unknown mode
            // throws, which the catch below absorbs, skipping all later overlays for that frame.
            switch (navState.getTrackMode()) {
                case 1:
                    MpmPage.paintNormal(g, screenPainter, navState, mapRenderer, zoomLimits);
                    break;

                case 2:
                case 3:
                case 9:
                case 10:
                case 12:
                    MpmPage.paintRouteBuild(g, screenPainter, navState, mapRenderer, zoomLimits);
                    break;

                case 4:
                case 11:
                    MpmPage.paintPanningWait(g, screenPainter, navState, mapRenderer, zoomLimits);
                    break;

                case 5:
                case 7:
                    MpmPage.paintPanningExit(g, screenPainter, navState, mapRenderer, zoomLimits);
                    break;

                case 6:
                case 8:
                    MpmPage.paintPanning(g, screenPainter, navState, mapRenderer, zoomLimits);
                    break;

                default:
                    throw new Exception("No track mode");
            }
            frameIndex %= 2;
            // show pan/zoom info
            if (toggleMode && infoShown) {
                if (headingUp) {
                    MapOverlay.paintZoomArrow(g, frameIndex, false);
                } else {
                    MapOverlay.paintZoomArrow(g, frameIndex, true);
                }
            }

            if (zoomPending) {
                int level = (zoomLevel == 2143289344) ? navState.getMapZoomLevel() : zoomLevel;
                screenPainter.paintZoomScale(g, level, zoomLimits);
            }
            int state = navState.getLoadTask();

            // paint map loading info
            if (needsRedraw || state == 1 || state == 2 || mapLoading) {
                mapLoading = true;
                needsRedraw = false;
                boolean finished;
                if (mapRenderer.isInteractive()) {
                    finished = true;
                } else {
                    int progress = navState.getMapLoadProgressAsPercent();
                    switch (progress) {
                        case -1:
                            screenPainter.paintProgress(g, Resources.translate("TXT_RETRY_LOADING_MAP"), 0);
                            finished = false;
                            break;

                        case 100:
                            // hide progress bar
                            finished = true;
                            break;

                        default:
                            StringBuffer buffer = new StringBuffer();
                            buffer.append(Resources.translate("TXT_LOADING_MAP"));
                            screenPainter.paintProgress(g, buffer.toString(), progress);
                            finished = false;
                            break;
                    }
                }
                if (finished) {
                    mapLoading = false;
                }
            }

            // If the navigating state now calls for the other renderer, the page reattaches it and
            // runs its full exit and entry sequence so painter, map area, listener and soft keys
            // match the new renderer.
            boolean navigation = navState.isNavigating();
            MapRenderer previous = mapRenderer;
            selectRenderer(navigation);
            if (previous != mapRenderer) {
                navigator.attachRenderer(mapRenderer);
                showItems();
                releaseItems();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The argument is ignored; each call disables panning.
     */
    public final void disablePan(boolean v) {
        panEnabled = false;
    }

    /**
     * With PVT status 0 it draws the pan target, whether more than one item is present, the
     * panning tip and the item count; any other status draws the GPS status with default content
     * and the status area.
     */
    private static void paintNormal(Graphics2 g, MapOverlay screenPainter, NavState navState, MapRenderer mapRenderer, int[] zoomLimits) {
        try {
            screenPainter.runWithPainter(g, mapRenderer);
            screenPainter.paintPosition(g, navState.getPosition());
            screenPainter.paintZoomIcons(g, navState.getMapZoomLevel(), zoomLimits);
            if (navState.getPvtStatus() == 0) {
                screenPainter.paintItem(g, navState.getPanTarget(), navState.getItemCount() > 1, Resources.translate("TXT_PANNING_TIP"));
                screenPainter.paintValue(g, navState.getItemCount());
            } else {
                MpmPage.drawGpsStatus(g, navState, screenPainter);
                screenPainter.paintDefault(g);
                screenPainter.paintStatus(g);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the map, position, zoom icons and crosshair, plus two text lines with the panning text
     * and the escape hint.
     */
    private static void paintPanningWait(Graphics2 g, MapOverlay screenPainter, NavState navState, MapRenderer mapRenderer, int[] zoomLimits) {
        try {
            screenPainter.runWithPainter(g, mapRenderer);
            screenPainter.paintPosition(g, navState.getPosition());
            screenPainter.paintZoomIcons(g, navState.getMapZoomLevel(), zoomLimits);
            screenPainter.paintCrosshair(g);
            screenPainter.paintTwoLines(g, Resources.translate("TXT_PANNING_TEXT"), Resources.translate("TXT_ESCAPE"));
        } catch (Exception ex) {
        }
    }

    /**
     * For PVT status 0 it shows either the calculating label or the turn guidance: caption,
     * distance row and turn icon. Any other status shows the GPS status. Every step after a throw
     * is skipped, because the whole body shares one catch.
     */
    private static void paintRouteBuild(Graphics2 g, MapOverlay screenPainter, NavState navState, MapRenderer mapRenderer, int[] zoomLimits) {
        try {
            screenPainter.runWithPainter(g, mapRenderer);
            screenPainter.paintPosition(g, navState.getPosition());
            screenPainter.paintZoomIcons(g, navState.getMapZoomLevel(), zoomLimits);
            screenPainter.paintOverlay(g);
            screenPainter.paintSlot(g, navState.getPvtStatus(), -1, 0);
            if (navState.getPvtStatus() == 0) {
                if (navState.isCalculating()) {
                    screenPainter.paintLabelMessage(g, calculatingRouteText);
                    screenPainter.paintHeader(g);
                    screenPainter.paintFrame(g);
                    if (102 == 102) {
                        screenPainter.paintStatus(g);
                    }
                } else {
                    String maneuver = navState.getCrossStreetText();
                    if (maneuver != null)
                        screenPainter.paintCaption(g, maneuver);
                    else {
                        StringBuffer maneuverBuffer = new StringBuffer(calculatingRouteText);
                        maneuverBuffer.append(".");
                        screenPainter.paintCaption(g, maneuverBuffer.toString());
                        new StringBuffer().append("changed=").append(navState.changed).toString();
                        new StringBuffer().append("maneuverCrossStreetTxt=").append(navState.getCrossStreetText()).toString();
                        new StringBuffer().append("maneuverTxt=").append(navState.getManeuverText()).toString();
                    }

                    String[] nav = navState.getDistanceParts();
                    // The first distance part is parsed as an integer voice distance, with null
                    // giving 0; a non-numeric value throws and ends the painting through the
                    // catch.
                    int nVoiceDistance = (nav[0] == null) ? 0 : Integer.parseInt(nav[0]);
                    screenPainter.paintRow(g, nVoiceDistance, nav[1], navState.getDistanceText());
                    screenPainter.paintIcon(g, navState.getTurnIcon());
                    if (102 == 102) {
                        screenPainter.paintValue(g, navState.getItemCount());
                    }
                }
            } else {
                MpmPage.drawGpsStatus(g, navState, screenPainter);
                screenPainter.paintHeader(g);
                screenPainter.paintFrame(g);
                if (102 == 102) {
                    screenPainter.paintStatus(g);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Same base drawing as panning-wait, but without the two text lines.
     */
    private static void paintPanning(Graphics2 g, MapOverlay screenPainter, NavState navState, MapRenderer mapRenderer, int[] zoomLimits) {
        try {
            screenPainter.runWithPainter(g, mapRenderer);
            screenPainter.paintPosition(g, navState.getPosition());
            screenPainter.paintZoomIcons(g, navState.getMapZoomLevel(), zoomLimits);
            screenPainter.paintCrosshair(g);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws only the map, position and zoom icons, with no crosshair or text.
     */
    private static void paintPanningExit(Graphics2 g, MapOverlay screenPainter, NavState navState, MapRenderer mapRenderer, int[] zoomLimits) {
        try {
            screenPainter.runWithPainter(g, mapRenderer);
            screenPainter.paintPosition(g, navState.getPosition());
            screenPainter.paintZoomIcons(g, navState.getMapZoomLevel(), zoomLimits);
        } catch (Exception ex) {
        }
    }

    /**
     * Statuses 1, 100 and 103 to 108 get their own text from gpsStatusText; every other value,
     * including 101 and 102, shows the acquiring-satellites text. The status is drawn under the
     * last-known title.
     */
    private static void drawGpsStatus(Graphics2 g, NavState navState, MapOverlay screenPainter) {
        try {
            String status = null;
            int r = navState.getPvtStatus();
            switch (r) {
                case 1:
                case 100:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                    status = gpsStatusText(r);
                    break;

                default:
                    status = Resources.translate("TXT_ACQUIRING_SATELLITES");
                    break;
            }
            String title = Resources.translate("TXT_LAST_KNOWN");
            screenPainter.paintTitled(g, status, title);
        } catch (Exception ex) {
        }
    }

    /**
     * Clears pageActive, so message bars are suppressed until releaseItems or onHide sets it
     * again.
     */
    public final void onShow() {
        pageActive = false;
    }

    /**
     * Maps PVT status codes to translated messages; unlisted codes give an empty string, which
     * gpsStatusChanged still appends after its prefix.
     */
    private static String gpsStatusText(int r) {
        String status;
        switch (r) {
            case 1:
                status = Resources.translate("TXT_AWAITING_BETTER_GPS_ACCURACY");
                break;

            case 100:
                status = Resources.translate("TXT_GPS_ACCESS_DISABLED");
                break;

            case 101:
                status = Resources.translate("TXT_NEED_CLEAR_VIEW_OF_SKY");
                break;

            case 102:
                status = Resources.translate("TXT_OUT_OF_NETWORK_COVERAGE");
                break;

            case 103:
                status = Resources.translate("TXT_NETWORK_ACCESS_DISABLED");
                break;

            case 104:
                status = Resources.translate("TXT_POWER_TOO_LOW");
                break;

            case 105:
                status = Resources.translate("TXT_LOCATING_GPS_RECEIVER");
                break;

            case 106:
                status = Resources.translate("TXT_GPS_CONNECTION_FAILED");
                break;

            case 107:
                status = Resources.translate("TXT_NO_GPS_RECEIVER_FOUND");
                break;

            case 108:
                status = Resources.translate("TXT_BT_DISABLED");
                break;

            default:
                status = "";
                break;
        }
        return status;
    }

    /**
     * Sets pageActive and puts the display into mode 3, the same mode releaseItems sets on entry.
     */
    protected final void onHide() {
        pageActive = true;
        ScreenManager.getDisplay().setMode(3);
    }

    /**
     * Modes 1, 2, 3, 5, 7, 9 and 10 get the back key. Modes 4, 6, 8 and 12 get cancel, plus a map
     * key at the cursor on three-softkey devices. Mode 11 and unlisted modes leave the current
     * soft keys untouched.
     */
    private void applyTrackMode(int trackMode) {
        try {
            switch (trackMode) {
                case 1:
                case 5:
                case 7:
                case 10:
                    disposeCommands();
                    addObserver(backCommand);
                    break;

                case 2:
                case 3:
                case 9:
                    disposeCommands();
                    addObserver(backCommand);
                    break;

                case 4:
                case 6:
                case 8:
                case 12:
                    disposeCommands();
                    addObserver(cancelCommand);
                    if (SysPageSettings.isThreeSoftkeys()) {
                        int[] coordinates = navState.getCursorPosition();
                        mapCommand = new SelectedLocationCommand(coordinates[0], coordinates[1]);
                        addObserver(mapCommand);
                    }
                    return;

                default:
                    return;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Page entry sequence. The painter must be chosen before its map area is read, and the
     * renderer selected before it receives that area, scale and reset. Only then is the page
     * registered and the state installed. pageActive stays false during setup and the finally
     * block sets it even after a RuntimeException.
     */
    protected final void releaseItems() {
        try {
            mapOverlay.loadFavorites();
            // Starts the 100 ms window in which handleKey and delegateKey ignore keys.
            lastUpdateTime = System.currentTimeMillis();
            String headingLabel = Resources.translate("TXT_ON");
            // Eight labels in clockwise order from north, each made by substituting the direction
            // into the @VEHICLE_HEADING@ placeholder of one template.
            headingLabels[0] = StringTemplate.replaceAll(headingLabel, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_NORTH"));
            headingLabels[1] = StringTemplate.replaceAll(headingLabel, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_NORTH_EAST"));
            headingLabels[2] = StringTemplate.replaceAll(headingLabel, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_EAST"));
            headingLabels[3] = StringTemplate.replaceAll(headingLabel, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_SOUTH_EAST"));
            headingLabels[4] = StringTemplate.replaceAll(headingLabel, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_SOUTH"));
            headingLabels[5] = StringTemplate.replaceAll(headingLabel, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_SOUTH_WEST"));
            headingLabels[6] = StringTemplate.replaceAll(headingLabel, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_WEST"));
            headingLabels[7] = StringTemplate.replaceAll(headingLabel, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_NORTH_WEST"));

            pageActive = false;
            needsRedraw = true;
            ScreenManager.getDisplay().setMode(3);
            applyTrackMode(navState.getTrackMode());
            boolean navigation = navState.isNavigating();
            // The fallback layout is used for POI, location and route views unless navigation
            // takes priority.
            createScreenPainter(navigation, navState.isPoiViewing() || navState.isLocationView() || navState.isRouteView());
            if (screenPainter != null) {
                screenPainter.setActive(navState.isDaytimeColorMode());
                screenPainter.refreshScreenSize();
            }
            selectRenderer(navigation);
            RotatedRect area = screenPainter.getMapArea();
            mapRenderer.setMapData(area);
            mapRenderer.updateScale(displayMode, maxMapSize);
            mapRenderer.reset();

            Game.addListener(this);
            navigator.setState(navState);
            zoomPending = toggleMode; // resume zoom info at page entry
            // A zero change mask is raised to 1 so the following handleNavStateChange sees bit 1
            // and reapplies the track mode's soft keys.
            if (navState.changed == 0) {
                navState.changed = 1;
            }
            handleNavStateChange(navState);
        } catch (RuntimeException ex) {
        } finally {
            pageActive = true;
        }
    }

    /**
     * Opens volume only in toggle mode or when SoundSettings flag 0x40 is clear.
     */
    private void showVolumeCommand() {
        if (toggleMode || (SoundSettings.getFlags() & 0x40) == 0) {
            model.dispatch(volumeCommand);
        }
    }

    /**
     * Runs only while this page is the current bar. At most one message is shown per call, in
     * priority order: better route, GPS status, navigation error, transaction key. If any message
     * is shown the method returns without repainting.
     */
    public final void handleNavStateChange(NavState navState) {
        try {
            if (ScreenManager.getCurrentBar() != this) {
                return;
            }
            navState.merge(this.navState);
            // update rendering flag
            headingUp = (navState.changed & 0x200) != 0;
            frameIndex++;
            boolean statusChanged = (navState.changed & 0x200000) != 0;
            boolean stateChanged = (navState.changed & 0x10) != 0 && navState.getStatusCode() == 102;
            boolean navErrorChanged = (navState.changed & 0x1000000) != 0;
            boolean betterRoute = (navState.changed & 0x10000000) != 0;
            String errorMessage = null;
            boolean eventHandled = false;
            if (betterRoute) {

                boolean showMessage = navState.isBetterRouteNotice();
                if (pageActive && showMessage) {
                    errorMessage = Resources.translate("TXT_BETTER_ROUTE");
                    if (errorMessage != null) {
                        ScrollableList bar = new ScrollableList(errorMessage, 5, null, true);
                        ScreenManager.pushBar(bar);
                        eventHandled = true;
                    }
                }
                // The better-route flag is cleared on this page's own state even when no notice
                // was shown, so it cannot trigger again.
                this.navState.clearBetterRoute();
            }
            if (!eventHandled && statusChanged) {
                int pvtStatus = navState.getPvtStatus();
                int displayMode = navState.getTrackMode();
                eventHandled = gpsStatusChanged(pvtStatus, displayMode);
            }
            if (!eventHandled && navErrorChanged) {
                int navError = navState.getNavError();
                // display error only in navigation mode
                if (pageActive) {
                    long now = System.currentTimeMillis();
                    // Route errors need an active page and a navigating page state, and repeat at
                    // most every 15000 ms; the first error always qualifies through the sentinel.
                    boolean showError = ((lastRouteErrorTime == 2143289344L) ||
                            ((now - lastRouteErrorTime) > 15000L)) &&
                            this.navState.isNavigating();
                    if (showError) {
                        switch (navError) {
                            // Error 0 leaves the message null, so nothing is pushed and the
                            // throttle time stays unchanged.
                            case 0:
                                // no error to show
                                break;

                            case 1:
                            case 3:
                                errorMessage = Resources.translate("TXT_ERROR_CALCULATE_ROUTE");
                                break;

                            case 2:
                                errorMessage = Resources.translate("TXT_CANNOT_ROUTE_TO_LOCATION");
                                break;

                            case 4:
                                errorMessage = Resources.translate("TXT_NETWORK_UNAVAILABLE");
                                break;

                            default:
                                // Unlisted error codes are shown untranslated, with their number.
                                errorMessage = "Nav error: " + navError;
                                break;
                        }

                        if (errorMessage != null) {
                            lastRouteErrorTime = now;
                            ScrollableList bar = new ScrollableList(errorMessage, 5, null, true);
                            ScreenManager.pushBar(bar);
                            eventHandled = true;
                        }
                    }
                }
            }

            if (!eventHandled && stateChanged) {
                boolean user = navState.isNavigating();
                // The transaction key message only appears when the page is active and not
                // navigating, at most once every 30000 ms.
                if (pageActive && !user) {
                    long now = System.currentTimeMillis();
                    boolean showError = (lastTransactionErrorTime == 2143289344L) ||
                            ((now - lastTransactionErrorTime) > 30000L);
                    if (showError) {
                        errorMessage = Resources.translate("TXT_UNABLE_TO_OBTAIN_TRANSACTION_KEY");

                        if (errorMessage != null) {
                            lastTransactionErrorTime = now;
                            ScrollableList bar = new ScrollableList(errorMessage, 5, null, true);
                            ScreenManager.pushBar(bar);
                            eventHandled = true;
                        }
                    }
                }
            }

            if (eventHandled) {
                return;
            }

            try {
                // Bit 1 reapplies the soft keys for the track mode and bit 2 switches the
                // painter's day or night colours, before the renderer repaints from the state.
                boolean displayModeChanged = (navState.changed & 1) != 0;

                if (displayModeChanged) {
                    applyTrackMode(navState.getTrackMode());
                }

                boolean setModeChanged = (navState.changed & 2) != 0;
                if (setModeChanged) {
                    screenPainter.setActive(navState.isDaytimeColorMode());
                }

                mapRenderer.paint(navState);

                refreshCursor();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true only when it pushes a bar. Status 0 resets the GPS timestamp, so the next
     * failure can be shown again. Otherwise a message appears once per outage, only in track modes
     * 1, 2, 3 and 9, and never for statuses 1, 2 or -1.
     */
    private boolean gpsStatusChanged(int r, int trackMode) {
        String errorMessage = null;
        Logger.getInstance().info("MpmPage.handlePvtStatusChange(" +
                r + ", " +
                trackMode + ")");
        if (r == 0) {
            lastGpsErrorTime = 2143289344L;
        } else if (pageActive) {
            long now = System.currentTimeMillis();
            boolean showError = (lastGpsErrorTime == 2143289344L) && (
                    (trackMode == 3) ||
                            (trackMode == 2) ||
                            (trackMode == 1) ||
                            (trackMode == 9)) &&
                    (r != 0) && (r != 1) &&
                    (r != 2) &&
                    (r != -1);
            if (showError) {
                // The message is the no-reception text, two spaces, then the status text, which is
                // empty for codes that gpsStatusText does not list.
                StringBuffer info = new StringBuffer(Resources.translate("TXT_NO_GPS_RECEPTION"));
                info.append("  ");
                info.append(gpsStatusText(r));
                errorMessage = info.toString();
                if (errorMessage != null) {
                    lastGpsErrorTime = now;
                    ScrollableList bar = new ScrollableList(errorMessage, 5, null, true);
                    ScreenManager.pushBar(bar);
                    return true;
                }
            }
        }
        Logger.getInstance().info("MpmPage.handlePvtStatusChange(" +
                r + ", " +
                trackMode + ") - false");
        return false;
    }

    // package accessors
    static boolean setKeysBlocked(MpmPage page, boolean blocked) {
        // Returns the value written, so callers can use the assignment inline.
        page.keysBlocked = blocked;
        return blocked;
    }

    static NavState getNavState(MpmPage page) {
        return page.navState;
    }

    static int getZoomLevel(MpmPage page) {
        return page.zoomLevel;
    }

    /**
     * Resumes then pauses the timer before dropping it, so the next zoom key creates a fresh
     * timer.
     */
    static void stopZoomTimer(MpmPage page) {
        MpmPage target = page;
        if (target.zoomTimer != null) {
            target.zoomTimer.resume();
            target.zoomTimer.pause();
            target.zoomTimer = null;
        }
    }

    static boolean setZoomPending(MpmPage page, boolean zoomPending) {
        page.zoomPending = zoomPending;
        return zoomPending;
    }

    static boolean isToggleMode(MpmPage page) {
        return page.toggleMode;
    }

    /**
     * refreshPage and refreshView both just refresh the cursor of the given page.
     */
    static void refreshPage(MpmPage page) {
        page.refreshCursor();
    }

    static void refreshView(MpmPage page) {
        page.refreshCursor();
    }

    /**
     * Exposes the shared Game instance used by every page.
     */
    static Game getGame() {
        return navigator;
    }

    /**
     * Writing the sentinel value makes the next zoom key reseed the level from the state.
     */
    static int setZoomLevel(MpmPage page, int zoomLevel) {
        page.zoomLevel = zoomLevel;
        return zoomLevel;
    }

}
