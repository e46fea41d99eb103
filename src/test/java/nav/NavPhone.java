package nav;

import com.garmin.obn.client.menu.ActivationPage;
import com.garmin.obn.client.navapp.MainMenuPage;

import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.syspage.MIDPSystemPage;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageHolder;

import harness.Phone;
import standin.server.DeskSwitches;

/** Starts the program with the stand-in switched to paid before the first sign-in. */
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

    static void startPaidToMainMenu() throws Exception {
        Phone.start();
        DeskSwitches.setPaid(Phone.server, true);
        Phone.waitForPage(ActivationPage.class, null);
        Phone.key(Phone.FIRE);
        Phone.waitFor("main menu", 20000, new Phone.Condition() {
            public boolean holds() throws Exception {
                if (Phone.page() != null && "Page-Id-Warning".equals(Phone.page().getTitle())) {
                    Phone.key(Phone.FIRE);
                    Thread.sleep(300);
                }
                return Phone.page() instanceof MainMenuPage;
            }
        });
    }
}
