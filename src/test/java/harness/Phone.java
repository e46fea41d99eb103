package harness;

import java.lang.reflect.Method;
import java.net.ServerSocket;

import org.microemu.app.Headless;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.MIDPSystemPage;
import com.garmin.obn.client.syspage.SystemPageHolder;

import standin.server.StandInServer;

/**
 * Starts the program as MicroEmulator starts it (headless, record stores in memory), pointed at a
 * stand-in server on a free loopback port, and drives it by keys.
 */
public final class Phone {

    public static StandInServer server;

    private Phone() {
    }

    /** Starts the stand-in server, then the MIDlet. */
    public static void start() throws Exception {
        server = StandInServer.start(0);
        startMidlet(server.getBaseUrl());
    }

    /** Starts the MIDlet with its server URLs pointing at a loopback port where nothing listens. */
    public static void startWithoutServer() throws Exception {
        int port;
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        startMidlet("http://127.0.0.1:" + port);
    }

    /** Starts the MIDlet with its server URLs pointing at the given base URL (e.g. a server a test set up first). */
    public static void startMidlet(String base) {
        SystemProperties.setValue("Server-URL", base + "/obn/server");
        SystemProperties.setValue("User-Account-Server-URL", base + "/obn/account");
        SystemProperties.setValue("OBN-Server", base);
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "com.velbenix.nav.midlet.MainMidlet"});
    }

    /** MIDP key codes of MicroEmulator's default device. */
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    /**
     * Starts the program against the stand-in server and walks the start as a user does: accepts
     * the terms, passes the subscription status page and the disclaimer, and waits for the main menu.
     */
    public static void startToMainMenu() throws Exception {
        start();
        waitForPage(com.garmin.obn.client.menu.ActivationPage.class, null);
        key(FIRE);
        waitForPage(null, "com.garmin.obn.client.subscription.sensis.ID");
        choose("Continue");
        waitForPage(null, "Page-Id-Warning");
        key(FIRE);
        waitForPage(null, "Page-Id-Main");
    }

    /**
     * Starts the program against the stand-in server switched to a paid user (from test code),
     * accepts the terms and passes the disclaimer (whenever it shows), and waits for the main menu.
     */
    public static void startPaidToMainMenu() throws Exception {
        start();
        standin.server.DeskSwitches.setPaid(server, true);
        waitForPage(com.garmin.obn.client.menu.ActivationPage.class, null);
        key(FIRE);
        waitFor("main menu", 20000, new Condition() {
            public boolean holds() throws Exception {
                if (page() != null && "Page-Id-Warning".equals(page().getTitle())) {
                    key(FIRE);
                    Thread.sleep(300);
                }
                return page() instanceof com.garmin.obn.client.navapp.MainMenuPage;
            }
        });
    }

    /** Waits up to the given time for a message page showing exactly this text. */
    public static void waitForText(final String text, long millis) throws Exception {
        waitFor("a page '" + text + "'", millis, new Condition() {
            public boolean holds() throws Exception {
                return text.equals(text(page()));
            }
        });
    }

    /** The labels of the top page's soft-key commands (SysPage-Has-Command-Support). */
    public static java.util.List<String> buttons() throws Exception {
        java.util.List<String> labels = new java.util.ArrayList<String>();
        for (Object item : (java.util.Vector) field(page(), ContainerPanel.class, "listeners")) {
            labels.add(((com.garmin.obn.client.syspage.MenuItem) item).getLabel());
        }
        return labels;
    }

    /** Waits up to 20 s for a page of the given class (or any) with the given title (or any). */
    public static ContainerPanel waitForPage(final Class type, final String title) throws Exception {
        waitFor((type == null ? "" : type.getName()) + " '" + title + "'", 20000, new Condition() {
            public boolean holds() {
                ContainerPanel page = page();
                return page != null && (type == null || type.isInstance(page))
                        && (title == null || title.equals(page.getTitle()));
            }
        });
        waitForSoftKeys(page());
        return page();
    }

    /** Waits (up to 2 s) until the canvas shows the page's soft keys: it takes them, and the item FIRE chooses, when it paints the page. */
    public static void waitForSoftKeys(ContainerPanel page) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        for (int i = 1; System.currentTimeMillis() < end
                && field(SystemPageHolder.getCurrentPage(), MIDPSystemPage.class, "model") != field(page, ContainerPanel.class, "lock"); i++) {
            if (i % 10 == 0) {
                // the canvas takes them when it paints the page: ask for a paint
                PageManager.markDirty(0, 0, PageManager.getScreenWidth(), PageManager.getScreenHeight());
                SystemPageHolder.getCurrentPage().repaint();
            }
            Thread.sleep(20);
        }
        // setModel takes the model first, then builds the soft keys and the FIRE item under this lock
        synchronized (field(SystemPageHolder.getCurrentPage(), MIDPSystemPage.class, "lock")) {
        }
    }

    public static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to the given time for the condition; fails with the message when it never holds. */
    public static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; page: " + describe(page()));
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the position service reports the given state (0 a fix, 2 searching, 100 denied). */
    public static void waitForPvtState(final int state, long millis) throws Exception {
        waitFor("PVT state " + state, millis, new Condition() {
            public boolean holds() {
                return PvtService.getInstance() != null && PvtService.getInstance().getState() == state;
            }
        });
    }

    /** The page on top of the program's page stack. */
    public static ContainerPanel page() {
        return PageManager.getCurrentPage();
    }

    public static String describe(ContainerPanel page) {
        return page == null ? "none" : page.getClass().getName() + " '" + page.getTitle() + "'";
    }

    /** The message text of a message page (menu.PagedListPanel over a TextLineBuilder), else null. */
    public static String text(ContainerPanel page) throws Exception {
        if (!(page instanceof com.garmin.obn.client.menu.PagedListPanel)) {
            return null;
        }
        java.lang.reflect.Field model = com.garmin.obn.client.menu.PagedListPanel.class.getDeclaredField("model");
        model.setAccessible(true);
        Object source = model.get(page);
        if (!(source instanceof com.garmin.obn.client.menu.TextLineBuilder)) {
            return null;
        }
        java.lang.reflect.Field text = source.getClass().getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(source);
    }

    /** Presses and releases a key on the program's canvas (a MIDP key code, e.g. '2' or -6). */
    public static void key(int keyCode) throws Exception {
        if (keyCode == FIRE && page() != null) {
            // FIRE chooses the item the canvas took from the page on screen
            waitForSoftKeys(page());
        }
        MIDPSystemPage canvas = SystemPageHolder.getCurrentPage();
        invoke(canvas, "keyPressed", keyCode);
        invoke(canvas, "keyReleased", keyCode);
    }

    /**
     * Presses the Back/Cancel soft key: soft keys are MIDP Commands on the canvas, so this runs
     * the canvas's commandAction with its back command (the first back or locked page item).
     */
    public static void back() throws Exception {
        waitForSoftKeys(page());
        MIDPSystemPage canvas = SystemPageHolder.getCurrentPage();
        java.lang.reflect.Field field = MIDPSystemPage.class.getDeclaredField("secondaryCommand");
        field.setAccessible(true);
        canvas.commandAction((javax.microedition.lcdui.Command) field.get(canvas), canvas);
    }

    /** Presses the Options soft key: opens (or closes) the page's pop-up command menu. */
    public static void options() throws Exception {
        MIDPSystemPage canvas = SystemPageHolder.getCurrentPage();
        canvas.commandAction((javax.microedition.lcdui.Command) field(canvas, MIDPSystemPage.class, "optionsCommand"),
                canvas);
    }

    /** The rows of the first list on the top page, as the list labels them. */
    public static java.util.List<String> rows() throws Exception {
        return rows(page());
    }

    /** The rows of the first list on the page, as the list labels them. */
    public static java.util.List<String> rows(ContainerPanel page) throws Exception {
        java.util.List<String> rows = new java.util.ArrayList<String>();
        for (com.garmin.obn.client.menu.Component c : page.getComponents()) {
            if (c instanceof com.garmin.obn.client.menu.ScrollList) {
                com.garmin.obn.client.menu.ItemSource source = (com.garmin.obn.client.menu.ItemSource)
                        field(c, com.garmin.obn.client.menu.ScrollList.class, "adapter");
                for (int i = 0; i < source.getRowCount((com.garmin.obn.client.menu.ScrollList) c); i++) {
                    rows.add(source.getLabel(i, new com.garmin.obn.client.menu.IntTriple()));
                }
                break;
            }
        }
        return rows;
    }

    private static final String[] KEYPAD = {"0 +", "1.,?!'-@/:", "2abcABC", "3defDEF", "4ghiGHI", "5jklJKL",
        "6mnoMNO", "7pqrsPQRS", "8tuvTUV", "9wxyzWXYZ"};

    /** Types text on the keypad as a user does (multi-tap on the digit keys). */
    public static void type(String text) throws Exception {
        int last = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int key = 0;
            while (KEYPAD[key].indexOf(c) < 0) {
                key++;
            }
            if (key == last) {
                Thread.sleep(1100); // the multi-tap timer commits the pending character
            }
            Object handler = field(SystemPageHolder.getCurrentPage(), MIDPSystemPage.class, "keyHandler");
            boolean fromZero = ((Integer) field(handler, handler.getClass(), "inputMode")).intValue() == 1
                || ((Boolean) field(handler, handler.getClass(), "lastWasDigit")).booleanValue();
            int presses = KEYPAD[key].indexOf(c) - (fromZero ? 0 : 1) + 1;
            if (presses <= 0) {
                presses += KEYPAD[key].length();
            }
            for (int p = 0; p < presses; p++) {
                key('0' + key);
            }
            last = key;
        }
        Thread.sleep(1100);
    }

    /**
     * Chooses by label: a soft-key command as the canvas dispatches it (its own key or an entry of
     * its Options list), else the focused button by FIRE.
     */
    public static void choose(String label) throws Exception {
        waitForSoftKeys(page());
        MIDPSystemPage canvas = SystemPageHolder.getCurrentPage();
        com.garmin.obn.client.syspage.MenuItem item = softKey(label);
        if (item != null) {
            ((PageManager) field(canvas, MIDPSystemPage.class, "controller")).dispatchEvent(item);
            return;
        }
        Object focused = page().getComponents()[((Integer) field(page(), ContainerPanel.class, "selectedIndex")).intValue()];
        if (!(focused instanceof com.garmin.obn.client.menu.ListItem)
                || !label.equals(((com.garmin.obn.client.menu.ListItem) focused).getItem().getLabel())) {
            throw new AssertionError("no '" + label + "' to choose on " + describe(page()));
        }
        key(FIRE);
    }

    private static com.garmin.obn.client.syspage.MenuItem softKey(String label) throws Exception {
        MIDPSystemPage canvas = SystemPageHolder.getCurrentPage();
        java.util.List<Object> items = new java.util.ArrayList<Object>(
                (java.util.Vector) field(canvas, MIDPSystemPage.class, "pendingItems"));
        for (String key : new String[] {"primaryItem", "secondaryItem", "singleItem"}) {
            items.add(field(canvas, MIDPSystemPage.class, key));
        }
        // the page's own soft-key commands, which the canvas shows once it has painted the page
        items.addAll((java.util.Vector) field(page(), ContainerPanel.class, "listeners"));
        for (Object item : items) {
            if (item != null && label.equals(((com.garmin.obn.client.syspage.MenuItem) item).getLabel())) {
                return (com.garmin.obn.client.syspage.MenuItem) item;
            }
        }
        return null;
    }

    /** A field of the object, read through reflection. */
    public static Object field(Object target, Class type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void invoke(Object target, String name, int keyCode) throws Exception {
        Method method = MIDPSystemPage.class.getDeclaredMethod(name, new Class[] {int.class});
        method.setAccessible(true);
        method.invoke(target, new Object[] {new Integer(keyCode)});
    }
}
