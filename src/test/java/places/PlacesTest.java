package places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.garmin.obn.client.favoritesui.FavoritesStore;
import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.locationui.LocationListForm;
import com.garmin.obn.client.locationui.LocationPage;
import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.navapp.MainMenuPage;
import com.garmin.obn.client.rms.RecordStoreBase;

import harness.Phone;
import unnamed.Place;

/** A place's detail page and its actions, the recent places, the favourites. */
public class PlacesTest {

    static final Vector requests = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        // the host reports each platformRequest URL as an info message
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requests.addElement(text);
            }
        });
        Phone.startToMainMenu();
    }

    @Before
    public void emptyStores() {
        String[] stores = {"Favorites", "Recents"};
        for (int i = 0; i < stores.length; i++) {
            try {
                RecordStoreBase.deleteStore(stores[i]);
            } catch (Exception absent) {
            }
        }
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    /** Where To, Food, Hotels..., Food & Drink, All: the category results near the position. */
    public static void toFoodResults() throws Exception {
        toMainMenu();
        Phone.key(Phone.FIRE);
        Phone.waitForPage(null, "menu.where_to");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForPage(null, "menu.food_hotel_etc");
        Phone.key(Phone.FIRE);
        Phone.waitForPage(null, "menu.food");
        Phone.key(Phone.FIRE);
        Phone.waitForPage(LocationPage.class, null);
    }

    /** Waits for a message page with this text. */
    public static void waitText(final String text) throws Exception {
        Phone.waitFor(text, 10000, new Phone.Condition() {
            public boolean holds() throws Exception {
                return text.equals(Phone.text(Phone.page()));
            }
        });
        Phone.waitForSoftKeys(Phone.page());
    }

    /** The place on the detail page on top. */
    public static Place shown() throws Exception {
        Phone.waitForPage(LocationDetailForm.class, null);
        java.lang.reflect.Field location = LocationDetailForm.class.getDeclaredField("location");
        location.setAccessible(true);
        return (Place) location.get(Phone.page());
    }

    public static void toMainMenu() throws Exception {
        for (int i = 0; i < 12 && !(Phone.page() instanceof MainMenuPage); i++) {
            final ContainerPanel page = Phone.page();
            if (page instanceof PagedListPanel && ((Integer) Phone.field(page, PagedListPanel.class, "delay")).intValue() > 0) {
                // a notice that closes by itself: a Back that comes before its closing task starts
                // leaves that task to close a later page
                Phone.waitFor("the notice to close", 10000, () -> Phone.page() != page);
                continue;
            }
            Phone.back();
            Thread.sleep(200);
            if (Phone.page() == page && page instanceof PagedListPanel) {
                // a message whose only command (OK, Done) is its list item
                Phone.key(Phone.FIRE);
                Thread.sleep(200);
            }
        }
        Phone.waitForPage(MainMenuPage.class, null);
    }

    /** Picks the given entry of a detail page's action list, or its soft-key command. */
    public static void action(String label) throws Exception {
        Phone.waitForPage(LocationDetailForm.class, null);
        LocationDetailForm form = (LocationDetailForm) Phone.page();
        for (int i = 0; i < form.getRowCount(null); i++) {
            if (label.equals(form.getLabel(i, null)) || form.getLabel(i, null).startsWith(label + " ")) {
                java.lang.reflect.Field list = LocationDetailForm.class.getDeclaredField("list");
                list.setAccessible(true);
                int at = ((ScrollList) list.get(form)).getSelectedIndex();
                for (; at < i; at++) {
                    Phone.key(Phone.DOWN);
                }
                for (; at > i; at--) {
                    Phone.key(Phone.UP);
                }
                Phone.key(Phone.FIRE);
                return;
            }
        }
        Phone.choose(label); // a soft-key command (with command support, Call is one)
    }

    /** Main menu, Where To, My Locations, then its n-th entry (Favourites, Recent Locations, Online Locations). */
    public static void myLocations(int n) throws Exception {
        toMainMenu();
        Phone.key(Phone.FIRE);
        Phone.waitForPage(null, "menu.where_to");
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.waitForPage(null, "menu.find_my_locations");
        for (int i = 0; i < n; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Thread.sleep(300);
    }

    static String name(Vector places, int i) {
        return ((Place) places.elementAt(i)).getName();
    }

    @Test
    public void detailRecentsAndFavourites() throws Exception {
        toFoodResults();
        Phone.key(Phone.FIRE);
        Phone.waitForPage(LocationDetailForm.class, null);
        String first = name(FavoritesStore.getHistory(), 0);
        Phone.back();
        Phone.waitForPage(LocationPage.class, null);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForPage(LocationDetailForm.class, null);
        // Every opened detail is in the history, newest first
        Vector history = FavoritesStore.getHistory();
        assertEquals(2, history.size());
        assertEquals(first, name(history, 1));
        String second = name(history, 0);
        assertTrue(!first.equals(second));
        // My Locations, Recent Locations lists the newest first
        myLocations(1);
        Phone.key(Phone.FIRE);
        final Place place = shown();
        assertEquals(second, place.getName());

        // The actions: the map opens on the place; navigating asks for a subscription (limited user)
        action("View Map");
        Phone.waitForPage(null, "MPM_PAGE");
        Phone.back();
        action("Go!");
        Phone.waitForPage(null, "com.garmin.obn.client.subscription.sensis.ID");
        assertEquals("This feature requires a subscription.", Phone.text(Phone.page()));
        Phone.back();
        // The place's number is dialled by the host
        action("Call");
        Phone.waitFor("tel request", 5000, new Phone.Condition() {
            public boolean holds() {
                return requests.toString().contains("tel:" + place.getPhone());
            }
        });

        // Save: the place lands in the favourites
        action("Save");
        waitText("Saved to Favourites");
        assertEquals(second, name(FavoritesStore.getAll(), 0));

        // The list: My Locations, Favourites, the saved place; its detail offers Rename and Remove
        myLocations(0);
        Phone.key(Phone.FIRE);
        // a rename left empty keeps the name, without a duplicate's index
        action("Rename");
        Phone.waitForPage(ConstraintMenu.class, null);
        Phone.key(Phone.FIRE);
        waitText("Saved to Favourites"); // the notice closes by itself, back to the detail
        Phone.waitForPage(LocationDetailForm.class, null);
        assertEquals(second, ((Place) FavoritesStore.getAll().elementAt(0)).getDisplayName());
        action("Rename");
        Phone.waitForPage(ConstraintMenu.class, null);
        ((EditField) Phone.page().getComponents()[0]).setValue("Lunch");
        Phone.key(Phone.FIRE);
        waitText("Saved to Favourites");
        Phone.waitForPage(LocationDetailForm.class, null);
        assertEquals("Lunch", name(FavoritesStore.getAll(), 0));
        // the renamed place replaces the old one in the history
        history = FavoritesStore.getHistory();
        assertEquals("Lunch", name(history, 0));
        assertEquals(first, name(history, 1));
        assertEquals(2, history.size());

        // Remove
        action("Remove");
        waitText("Removed");
        assertEquals(0, FavoritesStore.getAll().size());
        assertEquals(first, name(FavoritesStore.getHistory(), 0));
        myLocations(0);
        assertEquals("No favourites saved.", Phone.text(Phone.page()));
    }

    /** More Info: a place whose record carries a text (suppProp.text) opens it on a text page. */
    @Test
    public void moreInfoOpensThePlaceText() throws Exception {
        toFoodResults();
        java.lang.reflect.Field results = LocationPage.class.getDeclaredField("results");
        results.setAccessible(true);
        LocationListForm list = (LocationListForm) results.get(Phone.page());
        for (int row = 0; ((Place) list.getItem(row)).getSupplementalProps() == null; row++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        final String info = (String) ((Hashtable) ((Vector) shown().getSupplementalProps().get("text")).elementAt(0)).get("value");
        action("More Info");
        Phone.waitFor("the place's text", 10000, new Phone.Condition() {
            public boolean holds() throws Exception {
                String text = Phone.text(Phone.page());
                return text != null && text.startsWith(info + "\n");
            }
        });
    }

    /** A place made from a table keeps the table's format code when it is stored. */
    @Test
    public void storedPlaceKeepsFormatCode() throws Exception {
        Hashtable h = place("Cafe", "1 King William Street").toHashtable();
        h.put("formatCode", "2");
        FavoritesStore.addToHistory(new Place(h));
        assertEquals(2, ((Place) FavoritesStore.getHistory().elementAt(0)).getAddressInfo().getFormatCode());
    }

    static Place place(String name, String street) {
        Hashtable h = new Hashtable();
        h.put("name", name);
        h.put("address", street);
        h.put("city", "Adelaide");
        h.put("dlat", "-416685797");
        h.put("dlon", "1653586678");
        return new Place(h);
    }

    /** Store rules: duplicate names get a running index, the same place is stored once, favourites
     *  come sorted by name, the history newest first and only its 10 newest entries. */
    @Test
    public void storeRules() throws Exception {
        FavoritesStore.add(place("Cafe", "1 King William Street"));
        FavoritesStore.add(place("Cafe", "2 King William Street"));
        FavoritesStore.add(place("Cafe", "2 King William Street"));
        FavoritesStore.add(place("Bakery", "3 Rundle Mall"));
        Vector all = FavoritesStore.getAll();
        assertEquals(3, all.size());
        assertEquals("Bakery", ((Place) all.elementAt(0)).getDisplayName());
        assertEquals("Cafe", ((Place) all.elementAt(1)).getDisplayName());
        assertEquals("Cafe 1", ((Place) all.elementAt(2)).getDisplayName());

        for (int i = 0; i < 12; i++) {
            FavoritesStore.addToHistory(place("P" + i, i + " Pirie Street"));
            Thread.sleep(2);
        }
        FavoritesStore.addToHistory(place("P3", "3 Pirie Street"));
        Vector history = FavoritesStore.getHistory();
        assertEquals(10, history.size());
        assertEquals("P3", name(history, 0));
        assertEquals("P11", name(history, 1));
        assertEquals("P2", name(history, 9));
    }
}
