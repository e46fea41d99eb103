package find;

import java.lang.reflect.Field;
import java.util.Vector;

import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.locationui.LocationListForm;
import com.garmin.obn.client.locationui.LocationPage;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.DefaultMenuScreenCommand;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.navapp.MainMenuPage;

import harness.Phone;
import unnamed.Place;

/** What the find tests do as a user: keys and reading what the pages show (typing: Phone.type). */
final class Find {

    /** Rows of menu.where_to. */
    static final int ADDRESS = 0, SPELL_NAME = 2, LOCAL_SEARCH = 3, GO_HOME = 5, INTERSECTIONS = 7,
        CITY_CENTER = 8, CURRENT_LOCATION = 9, FOOD_HOTEL_ETC = 1;

    private Find() {
    }

    /** Back to the main menu (the program's own Main Menu command), then Where To. */
    static void whereTo() throws Exception {
        PageManager.getNavApp().startUp();
        Phone.waitForPage(MainMenuPage.class, null);
        if (com.garmin.obn.client.nav.Nav.getInstance().isNavigating()) {
            // the navigating main menu's Where To entry, as the menu bundle gives it
            Page whereTo = new DefaultMenuScreenCommand();
            whereTo.setProperty("menuId", "menu.where_to");
            whereTo.setProperty("pageTitleText", "TXT_WHERE_TO");
            PageManager.getNavApp().onItemSelected(whereTo);
        } else {
            Phone.key(Phone.FIRE);
        }
        Phone.waitForPage(null, "menu.where_to");
    }

    /** Moves down the given rows of the top page and chooses that row; waits for the next page. */
    static ContainerPanel choose(int row) throws Exception {
        final ContainerPanel before = Phone.page();
        for (int i = 0; i < row; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.waitFor("a new page", 20000, new Phone.Condition() {
            public boolean holds() {
                return Phone.page() != before && Phone.page() != null;
            }
        });
        return Phone.page();
    }

    /** Waits for a page of the given type, or fails showing what is on top. */
    static ContainerPanel await(Class type) throws Exception {
        return Phone.waitForPage(type, null);
    }

    /** The place a detail page shows. */
    static Place detail() throws Exception {
        return (Place) field(await(LocationDetailForm.class), LocationDetailForm.class, "location");
    }

    /** The rows of a result list page (the program's Place records, "More" included). */
    static Vector rows() throws Exception {
        LocationListForm list = (LocationListForm) field(await(LocationPage.class), LocationPage.class, "results");
        Vector out = new Vector();
        for (int i = 0; i < list.getRowCount(null); i++) {
            out.addElement(list.getItem(i));
        }
        return out;
    }

    /** True when the top page offers a soft-key command of the given class. */
    static boolean offers(Class command) throws Exception {
        Vector commands = (Vector) field(Phone.page(), ContainerPanel.class, "listeners");
        for (int i = 0; i < commands.size(); i++) {
            if (command.isInstance(commands.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    static String name(Object place) {
        return ((Place) place).getName();
    }

    /** The text a message page shows, its wrapped lines joined by single spaces. */
    static String message() throws Exception {
        Vector items = (Vector) field(await(PagedListPanel.class), PagedListPanel.class, "items");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            for (Field f : item.getClass().getDeclaredFields()) {
                if (f.getType() == String.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Object v = f.get(item);
                    if (v != null) {
                        sb.append(v).append(' ');
                    }
                }
            }
        }
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    static Object field(Object target, Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
