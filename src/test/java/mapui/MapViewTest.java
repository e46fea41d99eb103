package mapui;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import com.garmin.obn.client.favoritesui.FavoritesStore;
import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.menu.ActivationPage;
import com.garmin.obn.client.navapp.MainMenuPage;
import com.garmin.obn.client.sys.SystemProperties;

import harness.Phone;
import standin.server.DeskSwitches;
import unnamed.MercatorProjection;
import unnamed.MapNavigationPage;
import unnamed.MapPoi;
import unnamed.MapViewState;
import unnamed.Place;
import unnamed.TileCache;
import unnamed.TileSource;

/**
 * Through the program's own map page: View Map from the main menu draws the stand-in's
 * tiles, the keys pan and zoom (within the renderer's zoom range), select picks the point under the
 * cross-hair, and favourites and the POI boxes the map asks for show where they lie.
 */
public class MapViewTest {

    @After
    public void tearDown() {
        Phone.stop();
    }

    @Test
    public void viewPanZoomAndPickShowStreetsFavouritesAndPois() throws Exception {
        Phone.start();
        DeskSwitches.setPaid(Phone.server, true);
        Phone.waitForPage(ActivationPage.class, null);
        Phone.key(Phone.FIRE);
        Phone.waitForPage(null, "Page-Id-Warning");
        Phone.key(Phone.FIRE);
        Phone.waitForPage(MainMenuPage.class, null);

        // a favourite at the map's centre, and food places shown on the map (setting Map Points)
        Hashtable fav = new Hashtable();
        fav.put("name", "Map Test Favourite");
        fav.put("dlat", SystemProperties.getValue("Default-Lat"));
        fav.put("dlon", SystemProperties.getValue("Default-Lon"));
        FavoritesStore.add(new Place(fav));
        SystemProperties.setValue("Show-POIs", "32");

        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        final MapNavigationPage page = (MapNavigationPage) Phone.waitForPage(MapNavigationPage.class, null);
        final MapViewState state = (MapViewState) field(page, "navState");
        final TileSource map = (TileSource) field(page, "renderer");
        assertEquals(2, state.getMapZoomLevel() & 0xFF);

        // the tile under the centre comes from the stand-in and is drawn
        Phone.waitFor("the centre tile", 20000, new Phone.Condition() {
            public boolean holds() {
                int[] px = pixel(state.getMapFocusPoint(), 22);
                return TileCache.getInstance(map).getTile(px[0] >> 7, px[1] >> 7, 22, true) != null;
            }
        });
        // the favourite's pin is drawn under the cross-hair
        Phone.waitFor("the favourite under the centre", 10000, new Phone.Condition() {
            public boolean holds() {
                return named(map.getVisibleItems(), "Map Test Favourite");
            }
        });

        // the first key turns the map to panning; then UP and 2 move the view north, 6 east, by
        // 16 pixels each
        Phone.key('2');
        Thread.sleep(600);
        int[] start = pixel(state.getMapFocusPoint(), 22);
        Phone.key(Phone.UP);
        Thread.sleep(600);
        Phone.key('2');
        Thread.sleep(600);
        Phone.key('6');
        Thread.sleep(600);
        int[] moved = pixel(state.getMapFocusPoint(), 22);
        assertEquals(start[0] + 16, moved[0], 2);
        assertEquals(start[1] - 32, moved[1], 2);

        // 3 zooms in down to level 0 and no further; 1 zooms out again
        zoom(state, '3', 1);
        zoom(state, '3', 0);
        zoom(state, '3', 0);
        zoom(state, '1', 1);

        // at the two closest levels the map asks for a POI box and shows the stand-in's places
        Phone.waitFor("a food place from the POI box", 20000, new Phone.Condition() {
            public boolean holds() {
                for (int i = 0; i < state.getAlternativePoiCount(); i++) {
                    Place p = (Place) state.getAlternativePoi(i).getSource();
                    if ("FOOD".equals(p.getType())) {
                        return true;
                    }
                }
                return false;
            }
        });

        // select on an empty spot opens the detail page of that point
        zoom(state, '1', 2);
        int[] panBack = {'8', '8', '4', Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT};
        for (int i = 0; i < panBack.length; i++) {
            Phone.key(panBack[i]);
            Thread.sleep(600);
        }
        int[] focus = state.getMapFocusPoint();
        Phone.key(Phone.FIRE);
        LocationDetailForm detail = (LocationDetailForm) Phone.waitForPage(LocationDetailForm.class, null);
        Place picked = (Place) field(detail, "location");
        assertEquals(Place.USER_SELECTED, picked.getLocationSource());
        assertEquals(String.valueOf(focus[0]), picked.getLat());
        assertEquals(String.valueOf(focus[1]), picked.getLon());
    }

    private static void zoom(final MapViewState state, int key, final int level) throws Exception {
        Phone.key(key);
        Thread.sleep(150);
        Phone.waitFor("zoom level " + level, 5000, new Phone.Condition() {
            public boolean holds() {
                return (state.getMapZoomLevel() & 0xFF) == level;
            }
        });
        Thread.sleep(700);
        assertEquals(level, state.getMapZoomLevel() & 0xFF);
    }

    static int[] pixel(int[] latLon, int bits) {
        int[] px = new int[2];
        MercatorProjection.latLonToPixel(latLon[0], latLon[1], bits, px, 0);
        return px;
    }

    static boolean named(Vector items, String name) {
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(((MapPoi) items.elementAt(i)).getName())) {
                return true;
            }
        }
        return false;
    }

    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
