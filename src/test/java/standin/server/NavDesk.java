package standin.server;

import java.io.File;

/** Test-side hooks into the stand-in for the navigation tests. */
public final class NavDesk {

    private NavDesk() {
    }

    /** Switches the billing desk to paid (only tests may). */
    public static void setPaid(StandInServer server) {
        server.desk.setPaid(true);
    }

    /** The stand-in's route reply (rl4, no sounds, no cameras) between two positions in degrees. */
    public static byte[] routeReply(double oLat, double oLon, double dLat, double dLon) throws Exception {
        Router router = new Router(Area.load(new File("stubs/standin/data")));
        return Router.reply(router.route(oLat, oLon, dLat, dLon, false), 4, 0, "Dest", null);
    }

    /** A tag stream without the version record. */
    public static byte[] replyWithoutVersion() {
        return new Wire.TagStream().bytes();
    }
}
