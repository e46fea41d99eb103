package harness;

import java.lang.reflect.Method;
import java.net.ServerSocket;

import org.microemu.app.Headless;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.PageManager;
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
        key(FIRE);
        waitForPage(null, "Page-Id-Warning");
        key(FIRE);
        waitForPage(null, "Page-Id-Main");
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
        return page();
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
        MIDPSystemPage canvas = SystemPageHolder.getCurrentPage();
        invoke(canvas, "keyPressed", keyCode);
        invoke(canvas, "keyReleased", keyCode);
    }

    /**
     * Presses the Back/Cancel soft key: soft keys are MIDP Commands on the canvas, so this runs
     * the canvas's commandAction with its back command (the first back or locked page item).
     */
    public static void back() throws Exception {
        MIDPSystemPage canvas = SystemPageHolder.getCurrentPage();
        java.lang.reflect.Field field = MIDPSystemPage.class.getDeclaredField("secondaryCommand");
        field.setAccessible(true);
        canvas.commandAction((javax.microedition.lcdui.Command) field.get(canvas), canvas);
    }

    private static void invoke(Object target, String name, int keyCode) throws Exception {
        Method method = MIDPSystemPage.class.getDeclaredMethod(name, new Class[] {int.class});
        method.setAccessible(true);
        method.invoke(target, new Object[] {new Integer(keyCode)});
    }
}
