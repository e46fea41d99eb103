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

    private static void startMidlet(String base) {
        SystemProperties.setValue("Server-URL", base + "/obn/server");
        SystemProperties.setValue("User-Account-Server-URL", base + "/obn/account");
        SystemProperties.setValue("OBN-Server", base);
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "com.velbenix.nav.midlet.MainMidlet"});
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

    /** Presses and releases a key on the program's canvas (a MIDP key code, e.g. '2' or -6). */
    public static void key(int keyCode) throws Exception {
        MIDPSystemPage canvas = SystemPageHolder.getCurrentPage();
        invoke(canvas, "keyPressed", keyCode);
        invoke(canvas, "keyReleased", keyCode);
    }

    private static void invoke(Object target, String name, int keyCode) throws Exception {
        Method method = MIDPSystemPage.class.getDeclaredMethod(name, new Class[] {int.class});
        method.setAccessible(true);
        method.invoke(target, new Object[] {new Integer(keyCode)});
    }
}
