package features;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.navapp.MainMenuPage;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.syspage.MenuItem;

import harness.Phone;

/** What the top page shows, read through the page's own parts, and the program's ways in. */
public final class Screen {

    private Screen() {
    }

    /** Back to the main menu, page by page, as the Back key goes. */
    public static void home() throws Exception {
        Phone.waitFor("the main menu", 20000, () -> {
            if (!(Phone.page() instanceof MainMenuPage)) {
                PageManager.popPage();
            }
            return Phone.page() instanceof MainMenuPage;
        });
    }

    /** Runs a command the way a menu entry runs it. */
    public static void open(Page command) {
        Platform.getActiveNavApp().onItemSelected(command);
    }

    /** Waits until the top page is of the given class and not the page seen before. */
    public static ContainerPanel next(final ContainerPanel before, final Class type) throws Exception {
        Phone.waitFor(type.getName(), 20000, new Phone.Condition() {
            public boolean holds() {
                return Phone.page() != before && type.isInstance(Phone.page());
            }
        });
        return Phone.page();
    }

    /** Every text the top page holds (labels, wrapped lines, records), run together. */
    public static String text() {
        StringBuilder sb = new StringBuilder();
        collect(Phone.page(), 5, sb, new IdentityHashMap<Object, Boolean>());
        return sb.toString();
    }

    private static void collect(Object o, int depth, StringBuilder sb, Map<Object, Boolean> seen) {
        if (o == null || depth < 0 || seen.put(o, Boolean.TRUE) != null) {
            return;
        }
        if (o instanceof String) {
            sb.append(o);
        } else if (o instanceof Vector || o instanceof Object[]) {
            for (Object e : o instanceof Vector ? ((Vector) o).toArray() : (Object[]) o) {
                collect(e, depth - 1, sb, seen);
            }
        } else if (o instanceof java.util.Hashtable) {
            for (Object e : ((java.util.Hashtable) o).values()) {
                collect(e, depth - 1, sb, seen);
            }
        } else if (o.getClass().getName().startsWith("com.garmin.obn.client.")
                && !o.getClass().getName().startsWith("com.garmin.obn.client.sys")) {
            for (Class c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!f.getType().isPrimitive() && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        try {
                            collect(f.get(o), depth - 1, sb, seen);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
    }

    /** Presses the soft-key entry with the given label on the top page (the Options list entry). */
    public static void softKey(String label) throws Exception {
        ContainerPanel page = Phone.page();
        Field f = ContainerPanel.class.getDeclaredField("listeners");
        f.setAccessible(true);
        for (Object item : ((Vector) f.get(page)).toArray()) {
            if (label.equals(((MenuItem) item).getLabel())) {
                Method m = ContainerPanel.class.getDeclaredMethod("dispatchEvent", MenuItem.class);
                m.setAccessible(true);
                m.invoke(page, item);
                return;
            }
        }
        throw new AssertionError("no soft key '" + label + "' on " + Phone.describe(page));
    }
}
