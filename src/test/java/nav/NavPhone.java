package nav;

import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.syspage.MIDPSystemPage;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageHolder;

/** The navigation tests' helpers: an Options entry chosen by label, a field read by reflection. */
final class NavPhone {

    private NavPhone() {
    }

    /**
     * Chooses an entry of the page's Options soft-key list by its label, as the list does: the
     * canvas's pending items are the Options entries, and choosing one dispatches it.
     */
    static boolean option(String label) throws Exception {
        MIDPSystemPage canvas = SystemPageHolder.getCurrentPage();
        java.util.Vector items = (java.util.Vector) field(canvas, "pendingItems");
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (label.equals(item.getLabel())) {
                ((PageManager) field(canvas, "controller")).dispatchEvent(item);
                return true;
            }
        }
        return false;
    }

    static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
