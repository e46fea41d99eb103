package standin.server;

/** Test-side switches of the stand-in for the traffic, weather, fuel and hotel tests. */
public final class FeatureDesk {

    private FeatureDesk() {
    }

    public static void setPaid(StandInServer server) {
        server.desk.setPaid(true);
    }

    /** At most this many records a page (0 = as the request asks). */
    public static void setPageCap(StandInServer server, int cap) {
        server.queries.pageCap = cap;
    }
}
