/*
 * Drives the phone harness through navigation to check that the navigation map's renderer is the
 * 3D view and that its first frame shows more than its background. It then checks that the view's
 * scene is built from the map state's vector map and holds street blocks. A second test feeds a
 * label painter two hand-built tiles in turn and expects the later tile's name to be picked up.
 * The reflective helpers `field` and `invoke` search up the class chain, while `set` writes fields
 * declared on MapRenderer.
 */
package mapui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.menu.ActivationPage;
import com.garmin.obn.client.mpm.threed.MapRenderer;
import com.garmin.obn.client.mpm.threed.Mpm3DView;
import com.garmin.obn.client.mpm.threed.ThreeDMpmState;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.navapp.MainMenuPage;

import harness.Phone;
import standin.server.DeskSwitches;
import unnamed.FeatureBlock;
import unnamed.MapLabelPainter;
import unnamed.MapNavigationPage;
import unnamed.MapViewState;
import unnamed.RotatedRect;
import unnamed.SortedEntryList;
import unnamed.TileData;
import unnamed.TileTransform;

/**
 * Navigating to a point picked on the map opens the navigation map, whose renderer is the 3D
 * view (Mpm-Impl-Nav 1024); it loads the vector map around the route and draws from it.
 */
public class Map3DTest {

    @After
    public void tearDown() {
        // Runs after each test, so each test starts its own phone with `Phone.start`.
        Phone.stop();
    }

    @Test
    public void navigationMapIsTheSoftware3DViewOverTheVectorMap() throws Exception {
        // Set before `Phone.start` so that the started phone sees this position.
        System.setProperty("location.position", "-34.92508,138.60034");
        Phone.start();
        DeskSwitches.setPaid(Phone.server, true);
        Phone.waitForPage(ActivationPage.class, null);
        Phone.key(Phone.FIRE);
        Phone.waitForPage(null, "Page-Id-Warning");
        Phone.key(Phone.FIRE);
        Phone.waitForPage(MainMenuPage.class, null);

        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitForPage(MapNavigationPage.class, null);
        // Seven LEFT presses pan the map away from the start point, and the 600 ms pauses let the
        // page take each key before the next one arrives.
        for (int i = 0; i < 7; i++) {
            Phone.key(Phone.LEFT);
            Thread.sleep(600);
        }
        Phone.key(Phone.FIRE);
        Phone.waitForPage(LocationDetailForm.class, null);
        // the route comes after the vector map: Nav takes the route reply under its lock, held
        // here until the 3D view shows its first frame of the map
        final Mpm3DView view;
        // Holding Nav's lock keeps the route reply waiting, so the view can only have drawn from
        // the vector map when the frame below is checked.
        synchronized (field(Nav.getInstance(), "lock")) {
            Phone.key(Phone.FIRE); // Go!
            Phone.waitFor("the navigation map", 20000, new Phone.Condition() {
                public boolean holds() throws Exception {
                    return Phone.page() instanceof MapNavigationPage
                            && MapViewTest.field(Phone.page(), "renderer") instanceof Mpm3DView;
                }
            });
            view = (Mpm3DView) MapViewTest.field(Phone.page(), "renderer");
            Phone.waitFor("a first frame of the vector map", 20000, new Phone.Condition() {
                public boolean holds() throws Exception {
                    // A non-null transform on the scene copy is taken as the sign that a frame has
                    // been drawn.
                    return invoke(field(view, "sceneCopy"), "getTransform") != null;
                }
            });
            // that frame is drawn like the rest: the streets in 3D, not only the background
            synchronized (field(view, "canvasLock")) {
                GfxImage frame = (GfxImage) field(view, "frontBuffer");
                // Passing the width as the scan length fills the array row by row.
                int[] rgb = new int[frame.getWidth() * frame.getHeight()];
                frame.getRGB(rgb, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
                int i = 1;
                // This stops at the first pixel unlike the top-left one; if a 4-pixel frame has
                // all pixels equal, `i` ends at 4 and the assertion fails.
                while (i < rgb.length && rgb[i] == rgb[0]) {
                    i++;
                }
                assertTrue("the first frame shows only its background", i < rgb.length);
            }
        }
        // Read after the lock is released, once the route reply can be handled.
        final MapViewState state = (MapViewState) MapViewTest.field(Phone.page(), "navState");
        Phone.waitFor("the route and the vector map in the 3D world", 30000, new Phone.Condition() {
            public boolean holds() throws Exception {
                Object scene = field(view, "scene");
                return state.getRoute() != null && state.getMap() != null
                        && invoke(scene, "getTransform") != null && invoke(scene, "getMapData") != null;
            }
        });
        // the 3D world is projected from the stand-in's vector map of this place
        assertSame(state.getMap(), ((TileTransform) invoke(field(view, "scene"), "getTransform")).source);
        assertTrue(state.getMap().getFeatures().length > 0);
        // the streets come from the reply's mesh (tag 30): King William Street is an arterial block
        Phone.waitFor("the streets of the mesh in the 3D world", 30000, new Phone.Condition() {
            public boolean holds() throws Exception {
                // The block under key 10 counts only once it has point counts, since a block that
                // is present can still be empty.
                FeatureBlock b = ((SortedEntryList) field(field(view, "scene"), "tileCache")).findByKey(10);
                return b != null && b.getPointCounts().length > 0;
            }
        });
    }

    @Test
    public void labelUnderAnUnmovedFocusIsLookedUpAgainInANewScene() throws Exception {
        Phone.start();
        // a first scene before the map has come, then a new one with a named pin at the same focus
        MapRenderer scene = new ThreeDMpmState();
        // The 240 by 320 rectangle matches the blank image painted into below.
        MapLabelPainter painter = new MapLabelPainter(true, new RotatedRect(0, 0, 240, 320), 1);
        for (int pin = 0; pin < 2; pin++) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream d = new java.io.DataOutputStream(bytes);
            // In each block header after the length word, the high byte is the tag and the low
            // bits count the bytes that follow: 7 covers "Pin" (2 + 3 bytes) and "" (2 bytes).
            d.writeInt(0xD15C0BAD);
            d.writeInt(44 + pin * 10); // tags: bounds, one point, the names, the pin at the point
            d.writeInt(17); d.writeByte(0); d.writeInt(1010000); d.writeInt(2010000); d.writeInt(990000); d.writeInt(1990000);
            d.writeInt(1 << 24 | 8); d.writeInt(1000000); d.writeInt(2000000);
            d.writeInt(4 << 24 | 7); d.writeUTF("Pin"); d.writeUTF("");
            if (pin == 1) { d.writeInt(20 << 24 | 6); d.writeShort(0); d.writeShort(0); d.writeShort(0); }
            TileData map = TileData.read(new java.io.ByteArrayInputStream(bytes.toByteArray()));
            set(scene, "projection", new TileTransform(map, 240, 320, 120, 160, 2));
            set(scene, "version", new Long(pin));
            painter.paint(GfxModule.createBlankImage(240, 320).getGraphics(), 1000000, 2000000, scene);
        }
        assertEquals("Pin", field(painter, "label"));
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Looks only on MapRenderer, so the name has to be declared there and not in a subclass.
        java.lang.reflect.Field f = MapRenderer.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object field(Object target, String name) throws Exception {
        Class c = target.getClass();
        while (true) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // Climbs to the superclass on a miss; a name found on no class ends in a
                // NullPointerException once the chain passes Object.
                c = c.getSuperclass();
            }
        }
    }

    static Object invoke(Object target, String name) throws Exception {
        Class c = target.getClass();
        while (true) {
            try {
                // Only methods with no parameters are found, and they are called with no
                // arguments.
                java.lang.reflect.Method m = c.getDeclaredMethod(name, new Class[0]);
                m.setAccessible(true);
                return m.invoke(target, new Object[0]);
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
            }
        }
    }
}
