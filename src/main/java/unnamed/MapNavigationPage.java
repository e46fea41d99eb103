/*
 * Shows a navigation map page built from one shared map renderer (MapLayer) and one shared overlay
 * drawer (MapOverlay), whose classes are resolved once in the static initializer and whose
 * instances are reused by every page. Each constructor or factory builds a MapViewState from the
 * NavMapController singleton: a default view, a place, an origin-to-destination route, a
 * simulation or a set of places. destroyComponents prepares the page for display by picking the
 * drawer and renderer, registering with the controller and pushing the state, and onHide undoes
 * that registration and stops the renderer. The controller then calls onStateChanged, which may
 * push one popup or else refreshes, and paint draws the map according to the state's track mode.
 * Keys go through resolveKey and queryCurrent, and handleInput maps touch events onto the same
 * zoom and pan actions.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.device.DeviceManager;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.gfx.GfxRect;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.i18n.TextUtil;
import com.garmin.obn.client.locationui.LocationCommands;
import com.garmin.obn.client.locationui.LocationListForm;
import com.garmin.obn.client.locationui.LocationPage;
import com.garmin.obn.client.mapui.FavoritesMenu;
import com.garmin.obn.client.mapui.PoiBoxLoader;
import com.garmin.obn.client.mapui.SelectedLocationCommand;
import com.garmin.obn.client.mapui.TalkCommand;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.snd.SoundSettings;
import com.garmin.obn.client.syspage.KeyCodes;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageFeatures;
import com.garmin.obn.client.volumeui.VolumeCommand;

import java.util.Vector;

/**
 * Selections are passed on through the listener inherited from ContainerPanel. Most fields are
 * static, so every page shares one drawer, one pair of renderers and the four overlay layers.
 */
public final class MapNavigationPage extends ContainerPanel {

    /**
     * Set only by updateMenuItems, in pan-style track modes on devices with three softkeys, so it
     * can be null.
     */
    private com.garmin.obn.client.syspage.MenuItem mapItem;
    /**
     * backItem and cancelItem are created once in the static initializer, and dispatchEvent
     * recognises them by identity.
     */
    private static com.garmin.obn.client.syspage.MenuItem backItem;
    private static com.garmin.obn.client.syspage.MenuItem cancelItem;

    private static final DeviceManager deviceManager = DeviceManager.getInstance();
    private static NavMapController navigator = NavMapController.getInstance();
    /**
     * The four overlay layers are created once at class load and given to every state as its
     * alternative overlays.
     */
    private static FavoritesMenu statusLayer;
    private static PoiBoxLoader mapLayer;
    /**
     * Scratch rectangle that handleInput refills through computeBottomBounds and computeTopBounds
     * before each hit test.
     */
    private static GfxRect touchArea = new GfxRect();

    /**
     * Points at either primaryRenderer or fallbackRenderer, whichever selectRenderer last chose
     * for this page.
     */
    private MapLayer renderer;
    /**
     * Created lazily by selectRenderer; when both renderer classes are the same, the two fields
     * can hold the same object.
     */
    private static MapLayer primaryRenderer;
    private static MapLayer fallbackRenderer;
    private MapViewState navState;
    /**
     * Shared by all pages; createDrawer replaces it only when the required class differs from the
     * current instance's class.
     */
    private static MapOverlay drawer;
    /**
     * These class fields are filled in the static initializer and read by createDrawer and
     * selectRenderer.
     */
    private static Class navPageClass;
    private static Class pageLayoutClass;
    private static Class defaultPageClass;
    private static Class primaryRendererClass;
    private static Class fallbackRendererClass;

    private VolumeCommand volumeCommand;
    /**
     * A value of -1 means no drag is in progress, so the next move event only records its position
     * and does not pan.
     */
    private int lastTouchY = -1;
    private int lastTouchX = -1;
    /**
     * Translated once, when the class loads.
     */
    private static final String calculatingText = Resources.translate("TXT_CALCULATING_ROUTE");

    private static SafetyCameraList navListener;
    /**
     * Cached screen size; destroyComponents compares it with the current size to decide whether to
     * call onResize.
     */
    private static int screenHeight;
    private static int screenWidth;
    private static PoiBoxFetcher arrowLayer;
    /**
     * Stamped in destroyComponents; resolveKey and queryCurrent ignore keys for 100 ms after it.
     */
    private long lastKeyTime;
    // 0x7FC00000 marks a time or zoom level that is not set
    private long lastRouteErrorTime = 0x7FC00000;
    private long lastTransactionErrorTime = 0x7FC00000;
    private long lastGpsErrorTime = 0x7FC00000;
    /**
     * Zoom level being stepped toward by the zoom keys, not yet applied to the map.
     */
    private int pendingZoom = 0x7FC00000;
    /**
     * While true, paint draws the zoom bar.
     */
    private boolean overlayVisible;
    /**
     * Set during set-up so the next paint runs the map-loading progress check at least once.
     */
    private boolean needsRedraw;
    private boolean inputBlocked;
    private boolean panEnabled = true;
    /**
     * Gates every popup in onStateChanged; it is true after activate and after set-up ends, and
     * false after deactivate, onHide and during set-up.
     */
    private boolean popupsAllowed = false;
    private Runnable zoomTask;
    /**
     * Created by the first zoom step with a 500 ms delay, and dropped after zoomTask runs or when
     * the page is hidden.
     */
    private DelayTimer zoomTimer;
    /**
     * Cached by selectRenderer and passed to the zoom drawing calls; resolveKey instead reads the
     * range fresh, using index 0 as the lowest and index 1 as the highest level.
     */
    private int[] zoomRange;
    /**
     * Taken from change bit 0x200 in onStateChanged, it picks the orientation of the indicator
     * paint draws.
     */
    private boolean rotated;
    /**
     * Flipped each time PvtSequenceMatcher reports a complete key sequence; keys 48, 53 and 55 and
     * the indicator act only while it is on.
     */
    private boolean optionsToggled;
    /**
     * Incremented on each state change and reduced modulo 2 in paint before it is passed to
     * drawIndicator.
     */
    private int frameCount = -1;
    private boolean infoPanelVisible;
    /**
     * Keeps paint's progress check running on later frames until the map reports that it has
     * loaded.
     */
    private boolean loadingShown;

    /**
     * Eight compass labels, north first and then clockwise, filled in destroyComponents.
     */
    private String[] headingLabels = new String[8];

    private MapNavigationPage() {
        this(false);
    }

    /**
     * createDrawer must run before selectRenderer, because selectRenderer hands the renderer the
     * drawer's map area. navPage chooses the nav-page drawer class instead of the default one, and
     * the renderer is always the fallback one here.
     */
    private MapNavigationPage(boolean navPage) {

        try {
            createDrawer(false, navPage);
            selectRenderer(false);
            navState = navigator.createDefaultState(renderer);
            // Every construction path gives the state the same four static overlay layers as
            // alternatives.
            navState.setAlternativeOverlays(new ItemListener[] {
                    MapNavigationPage.statusLayer,
                    MapNavigationPage.mapLayer,
                    MapNavigationPage.navListener,
                    MapNavigationPage.arrowLayer});
            setTitle("MPM_PAGE");
            zoomTask = createZoomTask();
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Centres the state on a MapPoi built from the place, and that single POI is the state's only
     * overlay.
     */
    private MapNavigationPage(final Place place) {
        try {
            createDrawer(false, true);
            selectRenderer(false);
            MapPoi poi = MapPoi.fromRecord(place, null);
            navState = navigator.createLocationState(renderer, poi);
            navState.setOverlays(new ItemListener[] {new ItemCollection(poi)});
            navState.setAlternativeOverlays(new ItemListener[] {
                    MapNavigationPage.statusLayer,
                    MapNavigationPage.mapLayer,
                    MapNavigationPage.navListener,
                    MapNavigationPage.arrowLayer});
            setTitle("MPM_PAGE");
            zoomTask = createZoomTask();
        } catch (Exception e) {
            ;
        }
    }

    public MapNavigationPage(final int latitude, final int longitude) {
        this(false);
    }

    /**
     * Uses the page-layout drawer and the primary renderer, unless the controller is simulated.
     * This constructor also creates the volumeCommand that executeVolumeCommand sends.
     */
    public MapNavigationPage(final int originLatitude, final int originLongitude, final int destinationLatitude, final int destinationLongitude, final String poiName) {
        try {
            createDrawer(true, false);
            selectRenderer(true);
            navState = navigator.createPoiState(renderer, originLatitude, originLongitude, destinationLatitude, destinationLongitude, poiName);
            navState.setAlternativeOverlays(new ItemListener[] {
                    MapNavigationPage.statusLayer,
                    MapNavigationPage.mapLayer,
                    MapNavigationPage.navListener,
                    MapNavigationPage.arrowLayer});
            volumeCommand = new VolumeCommand();
            setTitle((String)null);
            zoomTask = createZoomTask();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Builds the nav-page variant and then replaces its default state with a destination state.
     */
    public static MapNavigationPage createSimulation() {
        MapNavigationPage page = new MapNavigationPage(true);
        // drawer is static and was just set by the constructor, so this map area matches the
        // drawer this page uses.
        RotatedRect mapArea = drawer.getMapArea();
        page.renderer.setMapModel(mapArea);
        page.navState = navigator.createDestinationState(page.renderer);
        page.navState.setAlternativeOverlays(new ItemListener[] {
                MapNavigationPage.statusLayer,
                MapNavigationPage.mapLayer,
                MapNavigationPage.navListener,
                MapNavigationPage.arrowLayer});
        return page;
    }

    /**
     * Converts every place to a MapPoi in the same order; an empty array yields an empty item
     * collection.
     */
    public static MapNavigationPage createForRoutes(final Place[] places) {
        MapPoi[] items = new MapPoi[places.length];
        for (int i = 0; i < places.length; ++i) {
            items[i] = MapPoi.fromRecord(places[i], null);
        }
        MapNavigationPage page = new MapNavigationPage(true);
        RotatedRect mapArea = drawer.getMapArea();
        page.renderer.setMapModel(mapArea);
        ItemListener[] overlays = new ItemListener[] {new ItemCollection(items)};
        page.navState = navigator.createRouteState(overlays, page.renderer);
        page.navState.setAlternativeOverlays(new ItemListener[] {
                MapNavigationPage.statusLayer,
                MapNavigationPage.mapLayer,
                MapNavigationPage.navListener,
                MapNavigationPage.arrowLayer});
        return page;
    }

    /**
     * Delegates to the private place constructor.
     */
    public static MapNavigationPage createForRoute(final Place place, final GfxImage gfxImage) {
        return new MapNavigationPage(place);
    }

    /**
     * Called before updateMenuItems adds an item, so at most one of back or cancel is attached at
     * a time, together with mapItem when it applies. RuntimeExceptions from removal are ignored.
     */
    private void removeMenuItems() {
        try {
            this.removeListener(cancelItem);
            this.removeListener(backItem);
            if (SystemPageFeatures.hasThreeSoftkeys() && mapItem != null) {
                this.removeListener(mapItem);
            }
        } catch (RuntimeException ex) {
            ;
        }
    }

    static {
        // screenHeight is read here and read again below, and the smaller of the two values is
        // kept.
        screenHeight = PageManager.getScreenHeight();
        MapNavigationPage.screenWidth = PageManager.getScreenWidth();
        try {
            // Resolves the three drawer classes used by createDrawer; a ClassNotFoundException is
            // printed.
            MapNavigationPage.pageLayoutClass = MapClassLoader.navigationLayoutClass();
            MapNavigationPage.defaultPageClass = MapClassLoader.panLayoutClass();
            MapNavigationPage.navPageClass = MapClassLoader.mapEngineClass();
            if (MapNavigationPage.pageLayoutClass == MapNavigationPage.defaultPageClass) {
                MapNavigationPage.defaultPageClass = null;
                MapNavigationPage.defaultPageClass = MapNavigationPage.pageLayoutClass;
            }
        }
        catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        try {
            // selectRenderer compares these two classes to decide whether a single instance can
            // serve in both roles.
            MapNavigationPage.primaryRendererClass = MapClassLoader.navigationImplClass();
            MapNavigationPage.fallbackRendererClass = MapClassLoader.panImplClass();
            if (MapNavigationPage.primaryRendererClass == MapNavigationPage.fallbackRendererClass) {
                MapNavigationPage.fallbackRendererClass = null;
                MapNavigationPage.fallbackRendererClass = MapNavigationPage.primaryRendererClass;
            }
        }
        catch (ClassNotFoundException ex) {}
        try {
            // Preloads the image, and any failure is ignored.
            GfxModule.loadImageFromPath("/D_pinpoint_favorites.png");
        }
        catch (Exception ex) {}
        MapNavigationPage.statusLayer = new FavoritesMenu();
        MapNavigationPage.mapLayer = new PoiBoxLoader(MapNavigationPage.navigator);
        MapNavigationPage.navListener = new SafetyCameraList(MapNavigationPage.navigator);
        // The safety-camera list is registered with Nav once, for the lifetime of the class.
        Nav.getInstance().addListener(MapNavigationPage.navListener);
        MapNavigationPage.arrowLayer = new PoiBoxFetcher(MapNavigationPage.navigator);
        // The back and cancel items carry the same flags and differ only in their label.
        backItem = new com.garmin.obn.client.syspage.MenuItem(Resources.translate("TXT_BACK"), MenuItem.FLAG_BACK | MenuItem.FLAG_PRIMARY);
        cancelItem = new com.garmin.obn.client.syspage.MenuItem(Resources.translate("TXT_CANCEL"), MenuItem.FLAG_BACK | MenuItem.FLAG_PRIMARY);
        final int currentHeight = PageManager.getScreenHeight();
        MapNavigationPage.screenHeight = ((MapNavigationPage.screenHeight < currentHeight) ? MapNavigationPage.screenHeight : currentHeight);
        final StringBuffer str = new StringBuffer();
        str.append("pageLayoutClass=").append(MapNavigationPage.pageLayoutClass.getName()).append("\n");
        str.toString();
    }

    /**
     * Applies pendingZoom to the map once the zoom timer fires. inputBlocked makes resolveKey
     * ignore keys while the zoom level is being set, and the finally block clears it again even if
     * onZoomChanged throws.
     */
    private Runnable createZoomTask() {
        return new Runnable() {
            public void run() {
                inputBlocked = true;

                try {
                    navigator.onZoomChanged(pendingZoom);
                } catch (Exception ex) {
                    ;
                }
                finally {
                    inputBlocked = false;
                }
                // The timer is discarded after it fires, so the next zoom key creates a new one.
                if (zoomTimer != null) {
                    zoomTimer.reschedule();
                    zoomTimer.stop();
                    zoomTimer = null;
                }
                // Resetting to the marker makes the next zoom key start again from the state's
                // current level.
                pendingZoom = 0x7FC00000;
                // After a zoom, the zoom bar stays visible only while options mode is on.
                overlayVisible = optionsToggled;
                MapNavigationPage.this.refreshScreen();
            }
        };
    }

    /**
     * For back or cancel, the outcome depends on the track mode: modes 1, 2, 3, 5, 7, 9 and 10
     * forward the item to the listener, modes 4, 6, 8, 11 and 12 call the controller's
     * handleModeChange, and any other mode does nothing.
     */
    public final void dispatchEvent(final com.garmin.obn.client.syspage.MenuItem component) {
        if (component == MapNavigationPage.backItem || component == MapNavigationPage.cancelItem) {
            switch (navState.getTrackMode()) {
                case 1:
                case 2:
                case 3:
                case 5:
                case 7:
                case 9:
                case 10: {
                    this.listener.onItemSelected(component);
                    return;
                }
                case 4:
                case 6:
                case 8:
                case 11:
                case 12: {
                    MapNavigationPage.navigator.handleModeChange();
                    break;
                }
            }
        } else if (component == this.mapItem) {
            // The map item opens route alternatives only while panning is still enabled.
            if (panEnabled) {
                this.showRouteAlternatives();
            }
        } else {
            this.listener.onItemSelected(component);
        }
    }

    /**
     * Blocks popups, unregisters from the controller, stops the controller and the renderer, and
     * stops any pending zoom timer so zoomTask cannot fire after the page is hidden.
     */
    public final void onHide() {
        try {
            this.popupsAllowed = false;
            NavMapController.removeListener(this);
            MapNavigationPage.navigator.stop();
            this.renderer.onStop();
            if (zoomTimer != null) {
                zoomTimer.stop();
                zoomTimer = null;
            }
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * The primary renderer is used only when usePrimary is set and the controller is not
     * simulated; otherwise the fallback is used. Each one is created on first use, but if the
     * classes match and the other already exists, that instance is reused. For example, the
     * constructor creates the fallback first, and when navigation starts the primary becomes the
     * same object, so paint sees no renderer change.
     */
    private void selectRenderer(final boolean usePrimary) {
        try {
            if (usePrimary && !NavMapController.isSimulated()) {
                if (MapNavigationPage.primaryRenderer == null) {
                    if (MapNavigationPage.fallbackRenderer != null && MapNavigationPage.fallbackRendererClass == MapNavigationPage.primaryRendererClass) {
                        MapNavigationPage.primaryRenderer = MapNavigationPage.fallbackRenderer;
                    } else {
                        MapNavigationPage.primaryRenderer = (MapLayer)MapNavigationPage.primaryRendererClass.newInstance();
                    }
                }
                renderer = MapNavigationPage.primaryRenderer;
            } else {
                if (MapNavigationPage.fallbackRenderer == null) {
                    if (MapNavigationPage.primaryRenderer != null && MapNavigationPage.fallbackRendererClass == MapNavigationPage.primaryRendererClass) {
                        MapNavigationPage.fallbackRenderer = MapNavigationPage.primaryRenderer;
                    } else {
                        MapNavigationPage.fallbackRenderer = (MapLayer)MapNavigationPage.fallbackRendererClass.newInstance();
                    }
                }
                renderer = MapNavigationPage.fallbackRenderer;
            }
            // View and zoomRange are refreshed on every call, even when the same renderer is kept.
            renderer.setView(MapNavigationPage.navigator);
            zoomRange = renderer.getDetailRange();
            // The page's state makes this renderer the controller's map source, whose map area a
            // route reply can read before the page first shows.
            renderer.setMapModel(MapNavigationPage.drawer.getMapArea());
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Priority is page layout, then nav page, then default. The drawer is rebuilt only on a class
     * mismatch, so repeated calls keep the existing instance. Because the drawer is static, a new
     * page can replace the drawer other pages were using.
     */
    private static void createDrawer(final boolean usePageLayout, final boolean useNavPage) {
        try {
            if (usePageLayout) {
                if (MapNavigationPage.drawer == null) {
                    MapNavigationPage.drawer = (MapOverlay)MapNavigationPage.pageLayoutClass.newInstance();
                } else if (MapNavigationPage.drawer.getClass() != MapNavigationPage.pageLayoutClass) {
                    MapNavigationPage.drawer = (MapOverlay)MapNavigationPage.pageLayoutClass.newInstance();
                }
            } else if (useNavPage) {
                if (MapNavigationPage.drawer == null) {
                    MapNavigationPage.drawer = (MapOverlay)MapNavigationPage.navPageClass.newInstance();
                } else if (MapNavigationPage.drawer.getClass() != MapNavigationPage.navPageClass) {
                    MapNavigationPage.drawer = (MapOverlay)MapNavigationPage.navPageClass.newInstance();
                }
            } else if (MapNavigationPage.drawer == null) {
                MapNavigationPage.drawer = (MapOverlay)MapNavigationPage.defaultPageClass.newInstance();
            } else if (MapNavigationPage.drawer.getClass() != MapNavigationPage.defaultPageClass) {
                MapNavigationPage.drawer = (MapOverlay)MapNavigationPage.defaultPageClass.newInstance();
            }
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Returns 2 for keys this page acts on and 1 otherwise. Keys within 100 ms of set-up, or
     * arriving while zoomTask is running, are not acted on.
     */
    protected final int resolveKey(final int keyCode) {
        if (System.currentTimeMillis() - lastKeyTime < 100L) {
            return 1;
        }
        if (inputBlocked) {
            return 1;
        }
        switch (keyCode) {
            // For this key pair and the three similar pairs below, the key opens volume control
            // while navigating a non-simulated route, and otherwise pans the map one step in its
            // direction.
            case 3:
            case 56: {
                if (this.navState.isNavigating() && !NavMapController.isSimulated()) {
                    this.executeVolumeCommand();
                } else {
                    MapNavigationPage.navigator.panUp();
                }
                return 2;
            }
            case 4:
            case 52: {
                if (this.navState.isNavigating() && !NavMapController.isSimulated()) {
                    this.executeVolumeCommand();
                } else {
                    MapNavigationPage.navigator.panLeft();
                }
                return 2;
            }
            // Speaks the route name only while navigating a real route that has a name, but the
            // key counts as handled in every case.
            case 5: {
                final String routeName;
                if (this.navState.isNavigating() && !NavMapController.isSimulated()
                        && (routeName = MapNavigationPage.navigator.getRouteName()) != null) {
                    PageManager.getNavApp().onItemSelected(new TalkCommand(routeName));
                }
                return 2;
            }
            case 6:
            case 54: {
                if (this.navState.isNavigating() && !NavMapController.isSimulated()) {
                    this.executeVolumeCommand();
                } else {
                    MapNavigationPage.navigator.panRight();
                }
                return 2;
            }
            case 8:
            case 50: {
                if (this.navState.isNavigating() && !NavMapController.isSimulated()) {
                    this.executeVolumeCommand();
                } else {
                    MapNavigationPage.navigator.panDown();
                }
                return 2;
            }
            // These keys count as handled only while navigating a real route; otherwise they fall
            // through and return 1.
            case 13:
            case 14: {
                if (this.navState.isNavigating() && !NavMapController.isSimulated()) {
                    this.executeVolumeCommand();
                    return 2;
                }
                break;
            }
            // Key 48 needs options mode on and a named route being navigated, and it is handled in
            // every case.
            case 48: {
                final String routeName2;
                if (optionsToggled && navState.isNavigating()
                        && (routeName2 = MapNavigationPage.navigator.getRouteName()) != null) {
                    PageManager.getNavApp().onItemSelected(new TalkCommand(routeName2));
                }
                return 2;
            }
            // Key 49 steps the zoom up and 51 steps it down. For example, with a map zoom level of
            // 0x0105 (low byte 5) and a range of [2,10], pressing 49 sets 6 and starts the 500 ms
            // timer. Pressing 49 again before it fires sets 7 and restarts the timer, and zoomTask
            // applies 7 once the keys stop. At level 10, key 49 only refreshes the screen.
            case 49:
            case 51: {
                final int[] detailRange = this.renderer.getDetailRange();
                // The first step starts from the low byte of the state's zoom level; later steps
                // continue from the pending value.
                pendingZoom = ((pendingZoom == 0x7FC00000) ? (this.navState.getMapZoomLevel() & 0xFF) : pendingZoom);
                boolean canStep = false;
                if (keyCode == 49) {
                    canStep = (pendingZoom < detailRange[1]);
                } else {
                    canStep = (pendingZoom > detailRange[0]);
                }
                if (canStep) {
                    overlayVisible = true;
                    if (keyCode == 49) {
                        ++pendingZoom;
                    } else {
                        --pendingZoom;
                    }
                    if (zoomTimer == null) {
                        zoomTimer = new DelayTimer(zoomTask, 500L, 7);
                    } else {
                        zoomTimer.reschedule();
                    }
                    zoomTimer.schedule();
                }
                this.refreshScreen();
                return 2;
            }
        }
        return 1;
    }

    /**
     * Every key is first fed to PvtSequenceMatcher, and a completed sequence toggles options mode
     * and the zoom bar with it. Movement and zoom keys here only refresh the screen, because their
     * actions run in resolveKey.
     */
    protected final int queryCurrent(final int keyCode) {
        if (System.currentTimeMillis() - lastKeyTime < 100L) {
            return 1;
        }
        if (PvtSequenceMatcher.advanceSequence(keyCode)) {
            optionsToggled = !optionsToggled;
            overlayVisible = optionsToggled;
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
            case 56: {
                this.refreshScreen();
                return 2;
            }
            case 5: {
                // The select key opens route alternatives only while the map is being panned and
                // panning is enabled.
                if (navState.isPanning() && panEnabled) {
                    showRouteAlternatives();
                    return 2;
                }
                return 1;
            }
            case 53: {
                // Each press toggles the info panel; turning it on pushes the PVT text page, but
                // only if that text is not blank.
                if (optionsToggled) {
                    infoPanelVisible = !infoPanelVisible;
                    final String input;
                    if (infoPanelVisible && (input = PvtSequenceMatcher.getPvtString()) != null && input.trim().length() > 0) {
                        PageManager.pushPage(new PagedListPanel(input, MapNavigationPage.backItem));
                    }
                }
                return 2;
            }
            case 55: {
                // The route summary is shown only in options mode, while navigating a route whose
                // calculation has finished.
                if (optionsToggled && this.navState.isNavigating() && this.navState.hasRoute() && !this.navState.isRouteCalculationInProgress()) {
                    final String routeSummary = MapNavigationPage.navigator.buildRouteSummary();
                    PagedListPanel p;
                    PageManager.pushPage(p = new PagedListPanel(routeSummary, MapNavigationPage.backItem));
                }
                return 2;
            }
            default: {
                return 1;
            }
        }
    }

    protected final int defaultKeyResult(final int keyCode) {
        return this.resolveKey(keyCode);
    }

    /**
     * The outcome depends on how many visible items remain after duplicates and items without a
     * source are removed. With none, the map focus point is selected as a location; with one, its
     * place becomes a location command; with several, a location list page is shown.
     */
    private void showRouteAlternatives() {
        Vector visibleItems = MapPoi.removeDuplicates(renderer.getVisibleItems());
        for (int i = 0; i < visibleItems.size(); ++i) {
            if (((MapPoi)visibleItems.elementAt(i)).getSource() == null) {
                visibleItems.removeElementAt(i);
                // Stepping the index back keeps the element that shifted into slot i from being
                // skipped.
                --i;
            }
        }
        int count;
        if ((count = visibleItems.size()) == 0) {
            int[] mapFocusPoint = navState.getMapFocusPoint();
            listener.onItemSelected(new com.garmin.obn.client.mapui.SelectedLocationCommand(mapFocusPoint[0], mapFocusPoint[1]));
            return;
        }
        if (count == 1) {
            final Place source = (Place)((MapPoi)visibleItems.elementAt(0)).getSource();
            Page page = LocationCommands.createCommand(source);
            listener.onItemSelected(page);
            return;
        }
        // The places keep the order of the visible items.
        Vector places = new Vector(visibleItems.size());
        for (int j = 0; j < count; ++j) {
            places.addElement(((MapPoi)visibleItems.elementAt(j)).getSource());
        }
        LocationListForm form;
        (form = new LocationListForm(places, null, null)).setPreferName(true);
        LocationPage page = new LocationPage(form, true, null);
        PageManager.getNavApp().showScreen(page);
    }

    /**
     * The map source is set before the null check, so the controller reads from this page's
     * renderer even when nothing is drawn.
     */
    public final void paint(final MidpGfx midpGfx) {
        MapNavigationPage.navigator.setMapSource(this.renderer);
        if (midpGfx == null) {
            return;
        }
        try {
            switch (this.navState.getTrackMode()) {
                case 1: {
                    try {
                        MapNavigationPage.drawer.drawComponentSafely(midpGfx, this.renderer);
                        MapNavigationPage.drawer.drawValueLabel(midpGfx, this.navState.getMapOrientation());
                        MapNavigationPage.drawer.drawZoomButtons(midpGfx, this.navState.getMapZoomLevel(), zoomRange);
                        // A non-zero PVT state means there is no usable fix, so the GPS message
                        // replaces the heading status; with a fix, the status shows the heading,
                        // marks movement when speed is above 1, and adds the panning tip.
                        if (this.navState.getPvtState() != 0) {
                            this.drawGpsStatus(midpGfx);
                            MapNavigationPage.drawer.drawDefault(midpGfx);
                            MapNavigationPage.drawer.drawMap(midpGfx);
                        } else {
                            MapNavigationPage.drawer.drawStatus(midpGfx, this.navState.getVehicleHeading(),
                                    this.navState.getVehicleSpeed() > 1,
                                    Resources.translate("TXT_PANNING_TIP"));
                            MapNavigationPage.drawer.drawZoomLevel(midpGfx, this.navState.getVehicleSpeed());
                        }
                    } catch (Exception ex) {
                        ;
                    }
                    break;
                }
                // Track modes 4 and 11 add a crosshair and the panning label with its escape hint.
                case 4:
                case 11: {
                    try {
                        MapNavigationPage.drawer.drawComponentSafely(midpGfx, this.renderer);
                        MapNavigationPage.drawer.drawValueLabel(midpGfx, this.navState.getMapOrientation());
                        MapNavigationPage.drawer.drawZoomButtons(midpGfx, this.navState.getMapZoomLevel(), zoomRange);
                        MapNavigationPage.drawer.drawCrosshair(midpGfx);
                        MapNavigationPage.drawer.drawLabelPair(midpGfx, Resources.translate("TXT_PANNING_TEXT"), Resources.translate("TXT_ESCAPE"));
                    } catch (Exception ex) {
                        ;
                    }
                    break;
                }
                // Route-following modes. With no fix, the GPS status is drawn. While a route is
                // being calculated, the calculating label is drawn. Otherwise the caption shows
                // the maneuver cross street, or the calculating text followed by a period when
                // there is none, and then the maneuver icon, distance and ETA.
                case 2:
                case 3:
                case 9:
                case 10:
                case 12: {
                    try {
                        MapNavigationPage.drawer.drawComponentSafely(midpGfx, this.renderer);
                        MapNavigationPage.drawer.drawValueLabel(midpGfx, this.navState.getMapOrientation());
                        String maneuverCrossStreet = null;
                        MapNavigationPage.drawer.drawZoomButtons(midpGfx, this.navState.getMapZoomLevel(), zoomRange);
                        MapNavigationPage.drawer.drawExtras(midpGfx);
                        MapNavigationPage.drawer.drawOverlayArea(midpGfx, this.navState.getPvtState(), -1, 0);
                        if (this.navState.getPvtState() != 0) {
                            this.drawGpsStatus(midpGfx);
                            MapNavigationPage.drawer.drawFooter(midpGfx);
                            MapNavigationPage.drawer.paintOverlay(midpGfx);
                            if (102 == 102) {
                                MapNavigationPage.drawer.drawMap(midpGfx);
                            }
                        } else {
                            if (this.navState.isRouteCalculationInProgress()) {
                                MapNavigationPage.drawer.drawLabel(midpGfx, calculatingText);
                                MapNavigationPage.drawer.drawFooter(midpGfx);
                                MapNavigationPage.drawer.paintOverlay(midpGfx);
                                if (102 == 102) {
                                    MapNavigationPage.drawer.drawMap(midpGfx);
                                }
                            } else {
                                maneuverCrossStreet = this.navState.getManeuverCrossStreet();
                                if (maneuverCrossStreet == null) {
                                    final StringBuffer caption;
                                    (caption = new StringBuffer(calculatingText)).append(".");
                                    MapNavigationPage.drawer.drawCaption(midpGfx, caption.toString());
                                    new StringBuffer().append("changed=").append(this.navState.changed).toString();
                                    new StringBuffer().append("maneuverCrossStreetTxt=").append(this.navState.getManeuverCrossStreet()).toString();
                                    new StringBuffer().append("maneuverTxt=").append(this.navState.getManeuverText()).toString();
                                } else {
                                    MapNavigationPage.drawer.drawCaption(midpGfx, maneuverCrossStreet);
                                }
                                final String[] maneuverIcon = this.navState.getManeuverIcon();
                                // An icon entry of null is drawn as icon 0; any other value must
                                // parse as an integer.
                                MapNavigationPage.drawer.drawDetails(midpGfx, (maneuverIcon[0] == null) ? 0 : Integer.parseInt(maneuverIcon[0]), maneuverIcon[1], this.navState.getManeuverRemainingDistance());
                                MapNavigationPage.drawer.paintMessage(midpGfx, this.navState.getRouteEta());
                                if (102 == 102) {
                                    MapNavigationPage.drawer.drawZoomLevel(midpGfx, this.navState.getVehicleSpeed());
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ;
                    }
                    break;
                }
                // Modes 6 and 8 draw the map through the static drawComponent and add a crosshair,
                // with no labels.
                case 6:
                case 8: {
                    try {
                        MapOverlay.drawComponent(midpGfx, this.renderer);
                        MapNavigationPage.drawer.drawValueLabel(midpGfx, this.navState.getMapOrientation());
                        MapNavigationPage.drawer.drawZoomButtons(midpGfx, this.navState.getMapZoomLevel(), zoomRange);
                        MapNavigationPage.drawer.drawCrosshair(midpGfx);
                    } catch (Exception ex) {
                        ;
                    }
                    break;
                }
                case 5:
                case 7: {
                    try {
                        MapOverlay.drawComponent(midpGfx, this.renderer);
                        MapNavigationPage.drawer.drawValueLabel(midpGfx, this.navState.getMapOrientation());
                        MapNavigationPage.drawer.drawZoomButtons(midpGfx, this.navState.getMapZoomLevel(), zoomRange);
                    } catch (Exception ex) {
                        ;
                    }
                    break;
                }
                // An unknown track mode throws to the outer catch, so the indicator, zoom bar,
                // load progress and renderer switch are skipped for that frame.
                default: {
                    throw new Exception("No track mode");
                }
            }
            // Reduces the counter modulo 2, so drawIndicator alternates with each state change;
            // for example, 3 becomes 1.
            frameCount %= 2;
            if (optionsToggled && infoPanelVisible) {
                if (rotated) {
                    MapOverlay.drawIndicator(midpGfx, frameCount, false);
                } else {
                    MapOverlay.drawIndicator(midpGfx, frameCount, true);
                }
            }
            if (overlayVisible) {
                // While a zoom step is pending, the bar shows the target level rather than the
                // map's current level.
                final int zoomLevel = (pendingZoom != 0x7FC00000) ? pendingZoom : this.navState.getMapZoomLevel();
                MapNavigationPage.drawer.drawZoomBar(midpGfx, zoomLevel, zoomRange);
            }
            final int userAction = this.navState.getUserAction();
            // The progress check runs when set-up asked for it, when the user action is 1 or 2, or
            // while an earlier frame still showed loading. A renderer that can skip a frame counts
            // as loaded. Progress of -1 shows the retry bar at 0, 100 counts as loaded, and any
            // other value is drawn as a percentage.
            if (this.needsRedraw || userAction == 1 || userAction == 2 || this.loadingShown) {
                this.loadingShown = true;
                this.needsRedraw = false;
                boolean loaded;
                if (this.renderer.canSkipFrame()) {
                    loaded = true;
                } else {
                    final int mapLoadProgressAsPercent = this.navState.getMapLoadProgressAsPercent();
                    switch (mapLoadProgressAsPercent) {
                        case -1: {
                            MapNavigationPage.drawer.drawProgressBar(midpGfx, Resources.translate("TXT_RETRY_LOADING_MAP"), 0);
                            loaded = false;
                            break;
                        }
                        case 100: {
                            loaded = true;
                            break;
                        }
                        default: {
                            final StringBuffer text = new StringBuffer();
                            text.append(Resources.translate("TXT_LOADING_MAP"));
                            MapNavigationPage.drawer.drawProgressBar(midpGfx, text.toString(), mapLoadProgressAsPercent);
                            loaded = false;
                            break;
                        }
                    }
                }
                if (loaded) {
                    this.loadingShown = false;
                }
            }
            // If the navigating state now needs the other renderer, the controller gets the new
            // one as its map source. The field is then restored to the old renderer so onHide
            // stops that one, and destroyComponents runs set-up again, which selects and starts
            // the new renderer.
            final boolean navigating = this.navState.isNavigating();
            final MapLayer previousRenderer = this.renderer;
            this.selectRenderer(navigating);
            if (previousRenderer != this.renderer) {
                MapNavigationPage.navigator.setMapSource(this.renderer);
                this.renderer = previousRenderer;
                this.onHide();
                this.destroyComponents();
            }
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * After this call, dispatchEvent and queryCurrent no longer open route alternatives for this
     * page.
     */
    public final void disablePan(final boolean b) {
        panEnabled = false;
    }

    /**
     * The listed PVT states get their specific message from gpsStatusMessage; any other state gets
     * the generic acquiring-satellites text. The message is always drawn next to the last-known
     * label.
     */
    private void drawGpsStatus(final MidpGfx midpGfx) {
        try {
            final int pvtState = this.navState.getPvtState();
            String message;
            switch (pvtState) {
                case 1:
                case 100:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107:
                case 108: {
                    message = gpsStatusMessage(pvtState);
                    break;
                }
                default: {
                    message = Resources.translate("TXT_ACQUIRING_SATELLITES");
                    break;
                }
            }
            MapNavigationPage.drawer.drawStatusText(midpGfx, message, Resources.translate("TXT_LAST_KNOWN"));
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Popups stay blocked until activate or the next set-up sets popupsAllowed again.
     */
    public final void deactivate() {
        this.popupsAllowed = false;
    }

    /**
     * Maps a PVT state code to translated text; unlisted codes return an empty string, so
     * onStateChanged's popup then carries only the no-reception prefix.
     */
    private static String gpsStatusMessage(final int pvtState) {
        switch (pvtState) {
            case 105: {
                return Resources.translate("TXT_LOCATING_GPS_RECEIVER");
            }
            case 103: {
                return Resources.translate("TXT_NETWORK_ACCESS_DISABLED");
            }
            case 100: {
                return Resources.translate("TXT_GPS_ACCESS_DISABLED");
            }
            case 1: {
                return Resources.translate("TXT_AWAITING_BETTER_GPS_ACCURACY");
            }
            case 107: {
                return Resources.translate("TXT_NO_GPS_RECEIVER_FOUND");
            }
            case 104: {
                return Resources.translate("TXT_POWER_TOO_LOW");
            }
            case 102: {
                return Resources.translate("TXT_OUT_OF_NETWORK_COVERAGE");
            }
            case 101: {
                return Resources.translate("TXT_NEED_CLEAR_VIEW_OF_SKY");
            }
            case 106:
            case 108: {
                return Resources.translate("TXT_GPS_CONNECTION_FAILED");
            }
            default: {
                return "";
            }
        }
    }

    protected final void activate() {
        this.popupsAllowed = true;
        PageManager.getSystemPage().setKeyState(3);
    }

    /**
     * Stores the new size, lets the drawer recompute its layout, and then hands the renderer the
     * new map area before resizing it, so the renderer scales against the updated area.
     */
    public final void onResize(final int width, final int height) {
        MapNavigationPage.screenWidth = width;
        MapNavigationPage.screenHeight = height;
        MapNavigationPage.navigator.setPanning();
        MapNavigationPage.drawer.onPointerPressed(width, height);
        final RotatedRect mapArea = MapNavigationPage.drawer.getMapArea();
        this.renderer.setMapModel(mapArea);
        this.renderer.onResize(width, height);
    }

    /**
     * Modes 2, 3, 9, 1, 5, 7 and 10 get the back item. Modes 4, 6, 8 and 12 get cancel and, on
     * three-softkey devices, a map item at the current focus point. Any other mode leaves the
     * current items attached.
     */
    private void updateMenuItems(final int trackMode) {
        try {
            switch (trackMode) {
                case 2:
                case 3:
                case 9: {
                    this.removeMenuItems();
                    this.addListener(MapNavigationPage.backItem);
                    break;
                }
                case 4:
                case 6:
                case 8:
                case 12: {
                    this.removeMenuItems();
                    this.addListener(MapNavigationPage.cancelItem);
                    if (SystemPageFeatures.hasThreeSoftkeys()) {
                        final int[] mapFocusPoint = this.navState.getMapFocusPoint();
                        this.mapItem = new SelectedLocationCommand(mapFocusPoint[0], mapFocusPoint[1]);
                        this.addListener(this.mapItem);
                        break;
                    }
                    break;
                }
                case 1:
                case 5:
                case 7:
                case 10: {
                    this.removeMenuItems();
                    this.addListener(MapNavigationPage.backItem);
                    break;
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Prepares the page each time it is shown: it checks the screen size, reloads favorites,
     * builds labels, picks the drawer and renderer, starts the renderer, registers with the
     * controller, and pushes the state through onStateChanged.
     */
    protected final void destroyComponents() {
        try {
            // Resizing first ensures the drawer layout and map area match the real screen before
            // they are used below.
            if (MapNavigationPage.screenWidth != PageManager.getScreenWidth() || MapNavigationPage.screenHeight != PageManager.getScreenHeight()) {
                this.onResize(PageManager.getScreenWidth(), PageManager.getScreenHeight());
            }
            MapNavigationPage.statusLayer.loadFavorites();
            lastKeyTime = System.currentTimeMillis();
            String replaceText = Resources.translate("TXT_ON");
            // Each label puts a direction into the translated TXT_ON template in place of
            // @VEHICLE_HEADING@.
            headingLabels[0] = TextUtil.replaceText(replaceText, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_NORTH"));
            headingLabels[1] = TextUtil.replaceText(replaceText, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_NORTH_EAST"));
            headingLabels[2] = TextUtil.replaceText(replaceText, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_EAST"));
            headingLabels[3] = TextUtil.replaceText(replaceText, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_SOUTH_EAST"));
            headingLabels[4] = TextUtil.replaceText(replaceText, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_SOUTH"));
            headingLabels[5] = TextUtil.replaceText(replaceText, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_SOUTH_WEST"));
            headingLabels[6] = TextUtil.replaceText(replaceText, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_WEST"));
            headingLabels[7] = TextUtil.replaceText(replaceText, "@VEHICLE_HEADING@", Resources.translate("TXT_DIRECTION_NORTH_WEST"));
            // popupsAllowed stays false while the page is set up, so the onStateChanged call at the
            // end pushes no popups. The finally block sets it back to true even if a
            // RuntimeException stops set-up partway.
            this.popupsAllowed = false;
            this.needsRedraw = true;
            PageManager.getSystemPage().setKeyState(3);
            this.updateMenuItems(this.navState.getTrackMode());
            final boolean navigating = this.navState.isNavigating();
            // The drawer uses the page layout while navigating, the nav-page layout for POI
            // viewing or traffic modes, and the default layout otherwise.
            createDrawer(navigating, this.navState.isPoiViewing() || this.navState.isTrackTrafficMode() || this.navState.isTrackTraffic());
            if (MapNavigationPage.drawer != null) {
                MapNavigationPage.drawer.onVisibilityChanged(this.navState.isDaytimeColorMode());
                MapNavigationPage.drawer.refreshSize();
            }
            this.selectRenderer(navigating);
            // createDrawer runs before this, so the map area comes from the drawer that was just
            // chosen.
            final RotatedRect mapArea = MapNavigationPage.drawer.getMapArea();
            this.renderer.setMapModel(mapArea);
            this.renderer.updateScale(MapNavigationPage.screenWidth, MapNavigationPage.screenHeight);
            this.renderer.onStart();
            // Paired with the removeListener call in onHide.
            NavMapController.addListener(this);
            MapNavigationPage.navigator.updateState(this.navState);
            overlayVisible = optionsToggled;
            // Makes sure the state passed to onStateChanged carries a non-zero change mask.
            if (this.navState.changed == 0) {
                this.navState.changed = 1;
            }
            this.onStateChanged(this.navState);
        } catch (RuntimeException ex) {}
        finally {
            this.popupsAllowed = true;
        }
    }

    /**
     * Sends the volume command when options mode is on or bit 0x40 of the sound flags is clear.
     */
    private void executeVolumeCommand() {
        if (optionsToggled || (SoundSettings.getFlags() & 0x40) == 0x0) {
            this.listener.onItemSelected(volumeCommand);
        }
    }

    /**
     * Acts only when this page is the current page. It copies the incoming state into this page's
     * own state and then checks, in order, for a better route, a GPS change, a navigation error
     * and a transaction-key error. At most one popup is pushed per call, and a popup skips the
     * menu update and repaint.
     */
    public final void onStateChanged(MapViewState navState) {
        try {
            if (PageManager.getCurrentPage() != this) {
                return;
            }
            navState.copyTo(this.navState);
            // Each flag tests one bit of the incoming change mask.
            rotated = ((navState.changed & 0x200) != 0x0);
            ++frameCount;
            final boolean pvtChanged = (navState.changed & 0x200000) != 0x0;
            final boolean transactionKeyError = (navState.changed & 0x10) != 0x0 && navState.getMapLoadProgress() == 102;
            final boolean navErrorChanged = (navState.changed & 0x1000000) != 0x0;
            final boolean flaggedChanged = (navState.changed & 0x10000000) != 0x0;
            boolean popupShown = false;
            if (flaggedChanged) {
                final boolean flagged = navState.isFlagged();
                if (popupsAllowed && flagged) {
                    final String text = Resources.translate("TXT_BETTER_ROUTE");
                    if (text != null) {
                        final PagedListPanel p = new PagedListPanel(text, 5, null, true);
                        PageManager.pushPage(p);
                        popupShown = true;
                    }
                }
                // The flagged mark is cleared on this page's copy whether or not the popup was
                // pushed.
                this.navState.clearFlagged();
            }
            if (!popupShown && pvtChanged) {
                final int pvtState = navState.getPvtState();
                final int trackMode = navState.getTrackMode();
                Logger.getInstance().info("MpmPage.handlePvtStatusChange(" + pvtState + ", " + trackMode + ")");
                // A PVT state of 0 resets the marker, so the next loss of reception can show a
                // popup again. Until then, only the first loss gets a popup.
                if (pvtState == 0) {
                    lastGpsErrorTime = 0x7FC00000;
                } else if (popupsAllowed) {
                    final long now = System.currentTimeMillis();
                    final boolean noGpsPopupYet = lastGpsErrorTime == 0x7FC00000;
                    // The no-reception popup appears only in track modes 1, 2, 3 and 9, and only
                    // for PVT states other than 0, 1, 2 and -1.
                    if (noGpsPopupYet && (trackMode == 3 || trackMode == 2 || trackMode == 1 || trackMode == 9) && pvtState != 0 && pvtState != 1 && pvtState != 2 && pvtState != -1) {
                        final StringBuffer str;
                        (str = new StringBuffer(Resources.translate("TXT_NO_GPS_RECEPTION"))).append("  ");
                        str.append(gpsStatusMessage(pvtState));
                        final String message = str.toString();
                        if (message != null) {
                            lastGpsErrorTime = now;
                            PageManager.pushPage(new PagedListPanel(message, 5, null, true));
                            popupShown = true;
                        }
                    }
                }
                if (!popupShown) {
                    Logger.getInstance().info("MpmPage.handlePvtStatusChange(" + pvtState + ", " + trackMode + ") - false");
                }
            }
            if (!popupShown && navErrorChanged) {
                final int navErrorCode = navState.getNavErrorCode();
                if (popupsAllowed) {
                    final long now = System.currentTimeMillis();
                    // Route errors are limited to one every 15 seconds and appear only while
                    // navigating. For example, an error at 0 s shows a popup, one at 10 s is
                    // suppressed and one at 16 s shows again. Code 0 produces no message and
                    // leaves the timer unchanged.
                    if ((lastRouteErrorTime == 0x7FC00000 || now - lastRouteErrorTime > 15000L) && this.navState.isNavigating()) {
                        String message = null;
                        switch (navErrorCode) {
                            case 1:
                            case 3: {
                                message = Resources.translate("TXT_ERROR_CALCULATE_ROUTE");
                                break;
                            }
                            case 2: {
                                message = Resources.translate("TXT_CANNOT_ROUTE_TO_LOCATION");
                                break;
                            }
                            case 4: {
                                message = Resources.translate("TXT_NETWORK_UNAVAILABLE");
                                break;
                            }
                            case 0: {
                                message = null;
                                break;
                            }
                            default: {
                                final StringBuffer text = new StringBuffer();
                                // Codes without their own text are shown as a plain numeric
                                // message.
                                text.append("Nav error: ").append(navErrorCode);
                                message = text.toString();
                                break;
                            }
                        }
                        if (message != null) {
                            lastRouteErrorTime = now;
                            PageManager.pushPage(new PagedListPanel(message, 5, null, true));
                            popupShown = true;
                        }
                    }
                }
            }
            if (!popupShown && transactionKeyError) {
                final boolean navigating = navState.isNavigating();
                // Transaction-key errors appear only when not navigating and are limited to one
                // every 30 seconds.
                if (popupsAllowed && !navigating) {
                    final long now = System.currentTimeMillis();
                    final String message;
                    if ((lastTransactionErrorTime == 0x7FC00000 || now - lastTransactionErrorTime > 30000L) && (message = Resources.translate("TXT_UNABLE_TO_OBTAIN_TRANSACTION_KEY")) != null) {
                        lastTransactionErrorTime = now;
                        PageManager.pushPage(new PagedListPanel(message, 5, null, true));
                        popupShown = true;
                    }
                }
            }
            if (popupShown) {
                return;
            }
            try {
                // Menu items are rebuilt only when the track mode bit is set and drawer colours
                // only when the colour bit is set; the renderer then receives the state and the
                // screen is refreshed.
                if ((navState.changed & MapViewState.CHG_TRACK_MODE) != 0x0) {
                    this.updateMenuItems(navState.getTrackMode());
                }
                if ((navState.changed & MapViewState.CHG_COLOR_MODE) != 0x0) {
                    MapNavigationPage.drawer.onVisibilityChanged(navState.isDaytimeColorMode());
                }
                this.renderer.paintOverlay(navState);
                this.refreshScreen();
            } catch (Exception ex) {}
        } catch (Exception ex) {}
    }

    /**
     * Reads the pointer x from getSelectKey, the pointer y from getBackKey and the event type from
     * getMenuKey. Without a drawer, every event returns 1.
     */
    public final int handleInput(final KeyCodes keyCodes) {
        int result = 1;
        if (MapNavigationPage.drawer != null) {
            final int pointerX = keyCodes.getSelectKey();
            final int pointerY = keyCodes.getBackKey();
            final int eventType = keyCodes.getMenuKey();
            // Type 1002 inside the bottom zoom area acts as key 51 and inside the top area as key
            // 49.
            if (eventType == 1002) {
                if (MapNavigationPage.drawer.computeBottomBounds(MapNavigationPage.touchArea) && MapNavigationPage.touchArea.contains(pointerX, pointerY)) {
                    return this.resolveKey(51);
                }
                if (drawer.computeTopBounds(MapNavigationPage.touchArea) && MapNavigationPage.touchArea.contains(pointerX, pointerY)) {
                    return this.resolveKey(49);
                }
                result = 1;
            } else if (eventType == 1001 || eventType == 1005 || eventType == 1006) {
                // Types 1001, 1005 and 1006 that land in either zoom area are consumed so they do
                // not also pan or select.
                if (drawer.computeBottomBounds(MapNavigationPage.touchArea) && MapNavigationPage.touchArea.contains(pointerX, pointerY)) {
                    return 2;
                }
                if (drawer.computeTopBounds(MapNavigationPage.touchArea) && MapNavigationPage.touchArea.contains(pointerX, pointerY)) {
                    return 2;
                }
                if (eventType == 1001) {
                    // Pans so the tapped point moves toward the centre of the map area. For
                    // example, with the centre at (120,160), a tap at (150,100) pans by (30,-60).
                    // This happens only when not navigating.
                    final RotatedRect mapArea = drawer.getMapArea();
                    if (!this.navState.isNavigating() && mapArea != null) {
                        MapNavigationPage.navigator.panByPixels(pointerX - mapArea.getCenterX(), pointerY - mapArea.getCenterY());
                        return 2;
                    }
                } else if (eventType == 1005) {
                    return this.handleCommand(pointerX, pointerY);
                }
                if (eventType == 1006) {
                    return this.queryDefault();
                }
                result = 1;
            } else if (eventType == 1003) {
                // Type 1003 ends a drag, so the next move event starts without a previous point.
                this.lastTouchX = -1;
                this.lastTouchY = -1;
                result = 2;
            } else if (eventType == 1004) {
                // A drag pans by the reverse of the pointer's movement. For example, moving from
                // (100,100) to (110,90) pans by (-10,10). This happens only when not navigating,
                // but the new position is recorded in every case.
                if (this.lastTouchX != -1 && this.lastTouchY != -1 && !navState.isNavigating())
                    MapNavigationPage.navigator.panByPixels(this.lastTouchX - pointerX, this.lastTouchY - pointerY);
                this.lastTouchX = pointerX;
                this.lastTouchY = pointerY;
                result = 2;
            }
        }
        return result;
    }
}
