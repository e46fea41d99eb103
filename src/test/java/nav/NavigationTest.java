package nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.garmin.obn.client.mapui.StartNavigatingCommand;
import com.garmin.obn.client.mapui.TurnListMenu;
import com.garmin.obn.client.navapp.MainMenuPage;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.navapp.NavApp;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.snd.SampleCache;
import com.garmin.obn.client.snd.SampleException;
import com.garmin.obn.client.snd.jsr135.TTSSample;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.volumeui.VolumeWidget;

import com.nokia.mid.ui.DeviceControl;

import harness.Holder;
import harness.Phone;
import unnamed.MapNavigationPage;
import unnamed.MapViewState;
import unnamed.NavMapController;
import unnamed.PoolTask;
import unnamed.TileData;
import unnamed.TileIndex;

/**
 * Guidance on one journey (stand-in paid from the test, Camera-Alerts 2: with the beep): driving east
 * on Wakefield Street past safety camera 2, to the nearest restaurant (Red Gum Pizza Kitchen, 60
 * Flinders Street) chosen by keys; off the route to the south, then along the new route.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NavigationTest {

    private static final double SEMI = 180.0 / 2147483648.0;
    private static TileData route;
    private static boolean calculatingAfterFirstReply;

    @BeforeClass
    public static void startNavigating() throws Exception {
        // driving east along Wakefield Street at 3 m/s
        File f = File.createTempFile("east", ".txt");
        f.deleteOnExit();
        PrintWriter w = new PrintWriter(f);
        for (int i = 0; i < 120; i++) {
            w.println("-34.9292," + (138.6030 + i * 0.000033));
        }
        w.close();
        System.setProperty("location.track", f.getPath());
        Phone.startPaidToMainMenu();
        SystemProperties.setValue("Camera-Alerts", "2");
        Phone.waitFor("a fix", 20000, new Phone.Condition() {
            public boolean holds() {
                return Nav.getInstance().getState() == 0;
            }
        });
        // Where To? > Food, Hotel, ... > Food > All > first result > Start Navigating
        int[] keys = {Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE};
        for (int i = 0; i < keys.length; i++) {
            Phone.key(keys[i]);
            Thread.sleep(700);
        }
        Phone.waitForPage(com.garmin.obn.client.locationui.LocationPage.class, null);
        Thread.sleep(1500);
        Phone.key(Phone.FIRE);
        Phone.waitForPage(com.garmin.obn.client.locationui.LocationDetailForm.class, null);
        // Go! run as NavApp runs it (build the map page, then show it), with the route reply held on
        // Nav's lock while the page is built, so that it is handled before the page shows
        StartNavigatingCommand go = new StartNavigatingCommand();
        go.setObject("locInfo", NavPhone.field(Phone.page(), "location"));
        final Object lock = NavPhone.field(Nav.getInstance(), "lock");
        ContainerPanel map;
        synchronized (lock) {
            map = go.createScreen();
        }
        Phone.waitFor("the first route reply", 10000, new Phone.Condition() {
            public boolean holds() {
                synchronized (lock) {
                    calculatingAfterFirstReply = Nav.getInstance().isRerouting();
                    return Nav.getInstance().getState() != 5;
                }
            }
        });
        PageManager.pushCurrentPage();
        PageManager.setCurrentPage(map);
        Phone.waitForPage(MapNavigationPage.class, null);
        Phone.waitFor("the route", 40000, new Phone.Condition() {
            public boolean holds() {
                return Nav.getInstance().getRoute() != null && Nav.getInstance().getState() == 3;
            }
        });
        route = Nav.getInstance().getRoute();
    }

    @AfterClass
    public static void tearDown() {
        Phone.stop();
    }

    /** Writes the route's own points, 10 steps between each two, as the stand-in's track. */
    private static void driveAlong(int[] c, int from) throws Exception {
        File f = File.createTempFile("navtrack", ".txt");
        f.deleteOnExit();
        PrintWriter w = new PrintWriter(f);
        for (int i = from; i + 3 < c.length; i += 2) {
            for (int k = 0; k < 10; k++) {
                w.println((c[i] + (c[i + 2] - c[i]) * k / 10.0) * SEMI + "," + (c[i + 1] + (c[i + 3] - c[i + 1]) * k / 10.0) * SEMI);
            }
        }
        w.println(c[c.length - 2] * SEMI + "," + c[c.length - 1] * SEMI);
        w.close();
        System.setProperty("location.step", "500");
        System.setProperty("location.track", f.getPath());
    }

    /** A first route reply that comes while the map is being built is taken, not retried. */
    @Test
    public void j28a_aFirstRouteReplyBeforeTheMapShowsIsTaken() {
        assertFalse("'Calculating route...' after the first reply", calculatingAfterFirstReply);
    }

    @Test
    public void j28_startNavigatingGivesTheNextTurnAndDistance() throws Exception {
        assertEquals("Wakefield Street", Nav.getInstance().getNextRoadName());
        int first = Nav.getInstance().getDistanceToNext();
        assertTrue("distance to the turn " + first, first > 100 && first < 250);
        // The map's GPS state (its icon and status text) and position marker follow the fix
        MapViewState state = (MapViewState) NavPhone.field(Phone.page(), "navState");
        assertEquals(0, state.getPvtState());
        assertEquals(PvtService.getInstance().getLatitude(), state.getVehiclePosition()[0], 5400);
        assertEquals(PvtService.getInstance().getLongitude(), state.getVehiclePosition()[1], 5400);
    }

    /** With Backlight-Assist 1 (shipped), the DeviceControl stand-in sees setLights while the map shows. */
    @Test
    public void j28b_backlightIsKeptOnWhileTheMapShows() throws Exception {
        final int before = DeviceControl.setLightsCount;
        Phone.waitFor("a setLights call", 10000, new Phone.Condition() {
            public boolean holds() {
                return DeviceControl.setLightsCount > before && DeviceControl.lastLevel == 100;
            }
        });
    }

    /**
     * When Nav's timer is handed to the pool again while its last run is still giving back its
     * slot (a fix's runNow, or a run longer than the delay), the timer is not lost: the next fix
     * still reaches Nav.run.
     */
    @Test
    public void j28c_aHandOffWhileTheLastRunEndsIsNotLost() throws Exception {
        Object lock = NavPhone.field(Nav.getInstance(), "lock");
        Object slot = Phone.field(NavPhone.field(Nav.getInstance(), "timer"), PoolTask.class, "slots");
        Holder holder;
        synchronized (lock) {
            Holder.awaitBlocked("Nav.run", lock); // a run is under way
            holder = new Holder(slot);
        }
        try {
            Holder.awaitBlocked("Semaphore.release", slot); // that run is over and gives back its slot
            Holder.awaitBlocked("Semaphore.acquire", slot); // the next fix hands the timer on meanwhile
        } finally {
            holder.release();
        }
        synchronized (lock) {
            Holder.awaitBlocked("Nav.run", lock);
        }
    }

    @Test
    public void j29_turnListShowsTheRoute() throws Exception {
        assertTrue(NavPhone.option("Turn List"));
        TurnListMenu turns = (TurnListMenu) Phone.waitForPage(TurnListMenu.class, null);
        // row 0 shows the live distance to the next turn; each later row the way from the turn
        // before it (about 155 m on Pulteney Street, 200 m on Flinders Street), in 100 m steps
        List<String> rows = new ArrayList<String>();
        for (int i = 1; i < turns.getRowCount(null); i++) {
            rows.add(turns.getLabel(i, null) + ": " + turns.getDescription(i));
        }
        List<String> expected = Arrays.asList("Turn left onto Flinders Street: 200 m", "Arrive at Red Gum Pizza Kitchen: 200 m");
        // (the rows from the next turn on, should the car have passed one)
        assertEquals(expected.subList(expected.size() - rows.size(), expected.size()), rows);
        Phone.back();
        Phone.waitForPage(MapNavigationPage.class, null);
    }

    @Test
    public void j30_routeOverviewShowsTheWholeRoute() throws Exception {
        assertTrue(NavPhone.option("Route Overview"));
        Phone.waitForPage(MapNavigationPage.class, "MPM_PAGE");
        Phone.back();
        Phone.waitFor("the navigation map", 10000, new Phone.Condition() {
            public boolean holds() {
                return Phone.page() instanceof MapNavigationPage && Phone.page().getTitle() == null;
            }
        });
    }

    @Test
    public void j31_voicePromptsAreFetchedForTheRoadNames() throws Exception {
        // the 'sound' request's clips for the coming names, cached by name
        assertTrue(SampleCache.getInstance().contains("Flinders Street"));
    }

    /**
     * Talk (select key on the navigation map): the next street's cached clip goes to the JSR-135
     * player. Where the machine has no audio line the player fails, and the program's own handling
     * of a failing command shows its diagnostic page for TTSSample's SampleException.
     */
    @Test
    public void j31b_talkHandsTheClipToThePlayer() throws Exception {
        boolean audioLine;
        try {
            javax.sound.sampled.AudioSystem.getClip().close();
            audioLine = true;
        } catch (Exception e) {
            audioLine = false;
        }
        // the name Talk speaks has its clip from the 'sound' request
        assertTrue(SampleCache.getInstance().contains(NavMapController.getInstance().getRouteName()));
        // the map ignores keys for 100 ms after it is shown again (j30 came back to it)
        Thread.sleep(300);
        Phone.key(Phone.FIRE);
        Field lastError = NavApp.class.getDeclaredField("lastError");
        lastError.setAccessible(true);
        if (audioLine) {
            Thread.sleep(2000);
            assertNull(lastError.get(PageManager.getNavApp()));
        } else {
            Phone.waitForPage(PagedListPanel.class, null);
            Throwable error = (Throwable) lastError.get(PageManager.getNavApp());
            assertTrue(String.valueOf(error), error instanceof SampleException);
            assertEquals(TTSSample.class.getName(), error.getStackTrace()[0].getClassName());
            Phone.back();
        }
        Phone.waitForPage(MapNavigationPage.class, null);
    }

    @Test
    public void j32a_leavingTheRouteRecalculates() throws Exception {
        // south off Wakefield Street, away from the route (which runs east here)
        File f = File.createTempFile("offroute", ".txt");
        f.deleteOnExit();
        PrintWriter w = new PrintWriter(f);
        for (int i = 0; i < 25; i++) {
            w.println((-34.9292 - i * 0.0002) + ",138.6040");
        }
        w.close();
        System.setProperty("location.track", f.getPath());
        final Nav nav = Nav.getInstance();
        Phone.waitFor("a new route", 40000, new Phone.Condition() {
            public boolean holds() {
                return nav.getRoute() != null && nav.getRoute() != route;
            }
        });
    }

    /** Driving along the (recalculated) route ends in arrival. */
    @Test
    public void j32b_drivingAlongTheNewRouteArrives() throws Exception {
        final Nav nav = Nav.getInstance();
        driveAlong(nav.getRoute().getCoordinates(), 0);
        Phone.waitFor("the turn onto Flinders Street", 30000, new Phone.Condition() {
            public boolean holds() {
                return "Flinders Street".equals(nav.getNextRoadName());
            }
        });
        Phone.waitFor("arrival", 30000, new Phone.Condition() {
            public boolean holds() {
                return nav.getState() == 4;
            }
        });
    }

    @Test
    public void j33_stopNavigatingReturnsToTheMainMenuWithoutRoute() throws Exception {
        Phone.waitForPage(MapNavigationPage.class, null);
        assertTrue(NavPhone.option("Stop"));
        Phone.waitForPage(MainMenuPage.class, null);
        assertNull(Nav.getInstance().getRoute());
        assertEquals(0, Nav.getInstance().getState());
        // the main menu is kept under what opens from it: Back from Where To, the volume widget's close
        Phone.key(Phone.FIRE);
        Phone.waitForPage(null, "menu.where_to");
        Phone.back();
        Phone.waitForPage(MainMenuPage.class, null);
        assertTrue(NavPhone.option("Volume"));
        Phone.waitForPage(VolumeWidget.class, null);
        Phone.waitForPage(MainMenuPage.class, null);
        // Off the map the assist lets the backlight go
        Thread.sleep(1000);
        int count = DeviceControl.setLightsCount;
        Thread.sleep(5000);
        assertEquals(count, DeviceControl.setLightsCount);
    }

    @Test
    public void j35_safetyCameraOnTheRouteComesWithIt() throws Exception {
        Vector cameras = new Vector();
        for (int i = 0; i < route.getFeatures().length; i++) {
            if (route.getFeatures()[i] instanceof TileIndex) {
                cameras.addElement(route.getFeatures()[i]);
            }
        }
        assertEquals(1, cameras.size());
        TileIndex camera = (TileIndex) cameras.elementAt(0);
        assertEquals(2, camera.getZoomLevel());
        assertEquals(-34.9292, camera.getTileX() * SEMI, 0.0001);
    }

    /** The shipped fallback sounds are loaded, and the camera near the start gets the triple beep played. */
    @Test
    public void j35b_cameraAlertPlaysTheTripleBeep() throws Exception {
        String[] samples = {"recalcSample", "turnSample", "leftSample", "rightSample", "fallbackSample", "tripleBeepSample"};
        for (int i = 0; i < samples.length; i++) {
            assertTrue(samples[i], Phone.field(null, Nav.class, samples[i]) instanceof TTSSample);
        }
        final Object beep = Phone.field(null, Nav.class, "tripleBeepSample");
        Phone.waitFor("the beep's play", 20000, new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.field(beep, TTSSample.class, "stream") != null; // set by play() past its gate
            }
        });
    }
}
