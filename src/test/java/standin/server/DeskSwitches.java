package standin.server;

import java.io.File;

/** Test-side access to the stand-in's package-private test switches (the billing desk). */
public final class DeskSwitches {

    private DeskSwitches() {
    }

    /** Answers as for a user who has paid: auth Paid, purchases succeed. */
    public static void setPaid(StandInServer server, boolean paid) {
        server.desk.setPaid(paid);
    }

    /** Header transactionStatus on every CLD and activity reply (0 = none). */
    public static void setTransactionStatus(StandInServer server, int status) {
        server.desk.setTransactionStatus(status);
    }

    /** Header versionStatus (and updateUrl) on every reply (0 = none). */
    public static void setVersionStatus(StandInServer server, int status, String updateUrl) {
        server.desk.setVersionStatus(status, updateUrl);
    }

    /** Every request answered with this HTTP status (0 = normal answers). */
    public static void setHttpError(StandInServer server, int status) {
        server.desk.setHttpError(status);
    }

    /** Limits how many records a reply page holds. */
    public static void setPageCap(StandInServer server, int cap) {
        server.queries.pageCap = cap;
    }

    /** The stand-in's route reply from one point to another, as the program receives it. */
    public static byte[] routeReply(double oLat, double oLon, double dLat, double dLon) throws Exception {
        Router router = new Router(Area.load(new File("stubs/standin/data")));
        return Router.reply(router.route(oLat, oLon, dLat, dLon, false), 4, 0, "Dest", null);
    }

    /** A route reply without the version header. */
    public static byte[] replyWithoutVersion() {
        return new Wire.TagStream().bytes();
    }
}
