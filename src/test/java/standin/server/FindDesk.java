package standin.server;

/** Test-side switch of the stand-in's search answers, for the find tests. */
public final class FindDesk {

    private FindDesk() {
    }

    /** Answers at most this many records a page (0 = as many as the request asks). */
    public static void setPageCap(StandInServer server, int cap) {
        server.queries.pageCap = cap;
    }
}
