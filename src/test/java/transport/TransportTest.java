package transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garmin.obn.client.device.ResponseException;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.SystemProperties;

import harness.Phone;
import standin.server.DeskSwitches;
import unnamed.CodedException;
import unnamed.FormRequest;
import unnamed.Loadable;
import unnamed.ParseException;
import unnamed.Place;
import unnamed.ResultCallback;
import unnamed.ServerRequestTask;
import unnamed.ServerRequests;
import unnamed.TileData;
import unnamed.TransactionException;

/**
 * The three transports (CLD records, activity forms with tag-stream replies, header-only posts)
 * against the stand-in server, through the program's own request classes and parsers.
 */
public class TransportTest {

    /**
     * Query point shared by the search and the map request, kept as strings because the request
     * builders take strings; mapRequest parses them to integers to derive its bounding box.
     */
    private static final String LAT = "-416673866";
    private static final String LON = "1653578515";

    @BeforeClass
    public static void start() throws Exception {
        // Starts the emulated phone once for the whole class, through to the main menu, so every
        // request goes through an initialised program talking to Phone.server.
        Phone.startToMainMenu();
    }

    @AfterClass
    public static void stop() {
        Phone.stop();
    }

    @After
    public void normalServer() {
        // The passing tests run with an HTTP error of 0 and both statuses at 0. Resetting all
        // three after every test, even a failed one, keeps a failure mode from leaking into the
        // next test.
        DeskSwitches.setHttpError(Phone.server, 0);
        DeskSwitches.setTransactionStatus(Phone.server, 0);
        DeskSwitches.setVersionStatus(Phone.server, 0, null);
    }

    /** Collects what a request reports to its ResultCallback. */
    static final class Reply implements ResultCallback {
        /**
         * Each field stays null until its callback fires; tests read them straight after the
         * request returns, so both null means neither callback was called.
         */
        Object result;
        Throwable error;

        public void onSuccess(Object obj) {
            result = obj;
        }

        public void onError(Throwable th) {
            error = th;
        }
    }

    /** Receives an activity reply as the map fetcher does: the tag stream parsed into a TileData. */
    static final class TagStreamReply implements Loadable {
        /**
         * Filled by load: bytes holds the raw reply after any damage, and data the parsed
         * TileData. Set corrupt before the request to damage the stream on purpose.
         */
        TileData data;
        byte[] bytes;
        boolean corrupt;

        public void load(InputStream in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            try {
                // Copies the whole stream in 1 KiB chunks; read returns -1 at end of stream, which
                // ends the loop.
                for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                    out.write(buf, 0, n);
                }
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            // bytes is set before parsing, so when TileData.read throws on a damaged stream the
            // test still holds the exact bytes that were rejected.
            bytes = out.toByteArray();
            if (corrupt) {
                bytes[9] ^= 0x7f; // the first tag's length no longer matches its payload
            }
            data = TileData.read(new ByteArrayInputStream(bytes));
        }

        /**
         * Of the Loadable methods only load does work here: reset and submit are empty and isReady
         * always reports true.
         */
        public void reset() {
        }

        public boolean isReady() {
            return true;
        }

        public void submit() {
        }
    }

    private static Reply search() {
        Reply reply = new Reply();
        // The cast relies on searchPointOfInterest returning a ServerRequestTask, whose run is
        // then called directly instead of being scheduled.
        ServerRequestTask task = (ServerRequestTask) ServerRequests.searchPointOfInterest(
                reply, LAT, LON, "RESTAURANT", null, null, null, 0);
        task.run();
        return reply;
    }

    private static String mapRequest() {
        // Builds a box 200000 units each side of the query point: for example maxlat = -416673866
        // + 200000 = -416473866 and minlat = -416673866 - 200000 = -416873866. It then appends the
        // CLD protocol version read from the system properties.
        return "activity=activityType:map|maxlat:" + (Integer.parseInt(LAT) + 200000) + "|maxlong:"
                + (Integer.parseInt(LON) + 200000) + "|minlat:" + (Integer.parseInt(LAT) - 200000) + "|minlong:"
                + (Integer.parseInt(LON) - 200000) + "|detail:High&cldProtocolVersion="
                + SystemProperties.getValue("CLD-Protocol-Version");
    }

    private static Throwable fetchMap(TagStreamReply reply) {
        try {
            // Any failure of sendRequestWithRetry becomes the return value. null means the reply
            // was received and parsed; otherwise a test can assert on the exception's type.
            ServerRequests.sendRequestWithRetry(reply, mapRequest(), 10000L, false);
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    private static Reply auth() {
        Reply reply = new Reply();
        FormRequest request = ServerRequests.createDeviceInfoRequest(reply);
        // The header is set before run so it goes out with the post.
        request.setHeader("acceptingTandC", "false");
        request.run();
        return reply;
    }

    @Test
    public void aSearchFromTheProgramComesBackAsPlaceRecords() throws Exception {
        Reply reply = search();
        assertEquals(null, reply.error);
        Vector records = (Vector) reply.result;
        // The first record is a status record, not a place; places start at index 1, which is why
        // the size must exceed 1 and the loop starts there.
        assertEquals("resultsFollow", ((Hashtable) records.elementAt(0)).get("queryStatusStr"));
        assertTrue(records.size() > 1);
        for (int i = 1; i < records.size(); i++) {
            Place place = new Place((Hashtable) records.elementAt(i));
            assertNotNull(place.getName());
            // Each place must lie within 1000000 units of the query latitude, showing the results
            // answer this query.
            assertTrue(Math.abs(Integer.parseInt(place.getLat()) - Integer.parseInt(LAT)) < 1000000);
        }
    }

    @Test
    public void activityRepliesAndHeaderOnlyRepliesAreParsed() throws Exception {
        TagStreamReply map = new TagStreamReply();
        // A null return means the activity reply got through the tag-stream parser; features and
        // names must both be non-empty.
        assertEquals(null, fetchMap(map));
        assertTrue(map.data.getFeatures().length > 0);
        assertTrue(map.data.getNames().length > 0);

        Reply auth = auth();
        assertEquals(null, auth.error);
        // The device-info reply is answered with a Limited status and a transaction key.
        assertEquals("Limited", ((Hashtable) auth.result).get("authstatus"));
        assertNotNull(((Hashtable) auth.result).get("txnkey"));
    }

    @Test
    public void anHttpErrorIsReportedByEveryTransport() throws Exception {
        // 503 is set once and applies to all three transports in turn.
        DeskSwitches.setHttpError(Phone.server, 503);
        Reply search = search();
        assertEquals(null, search.result);
        // MicroEmulator's HttpConnection refuses to open the body of an error reply, so the CLD
        // transport reports the IOException that names the code instead of a ResponseException.
        assertTrue(String.valueOf(search.error), search.error instanceof ResponseException
                ? ((ResponseException) search.error).getResponseCode() == 503
                : search.error instanceof java.io.IOException && search.error.getMessage().indexOf("503") > 0);

        // The activity and header transports both surface the code as a ResponseException.
        Throwable activity = fetchMap(new TagStreamReply());
        assertTrue(String.valueOf(activity), activity instanceof ResponseException);
        assertEquals(503, ((ResponseException) activity).getResponseCode());

        Throwable header = auth().error;
        assertTrue(String.valueOf(header), header instanceof ResponseException);
        assertEquals(503, ((ResponseException) header).getResponseCode());
    }

    @Test
    public void transactionStatus15FailsTheRequestAndRenewsTheSubscription() throws Exception {
        // The key is read before status 15 is switched on, so it can be compared with the one held
        // after the failures.
        String key = SubscriptionManager.getInstance().getTransactionKey();
        DeskSwitches.setTransactionStatus(Phone.server, 15);
        Throwable cld = search().error;
        assertTrue(String.valueOf(cld), cld instanceof TransactionException);
        assertEquals(15, ((TransactionException) cld).getCode());
        Throwable activity = fetchMap(new TagStreamReply());
        assertTrue(String.valueOf(activity), activity instanceof TransactionException);
        assertEquals(15, ((TransactionException) activity).getCode());

        // the reload signs in again: a new transaction key replaces the old one
        assertFalse(key.equals(SubscriptionManager.getInstance().getTransactionKey()));
        // With status 0 again, a search succeeds under the renewed key.
        DeskSwitches.setTransactionStatus(Phone.server, 0);
        assertEquals(null, search().error);
    }

    @Test
    public void versionStatus9OrMoreAsksForAnUpdateAndLessPasses() throws Exception {
        // 8 passes while 9 and 10 fail, so 9 is the lowest status that demands an update.
        DeskSwitches.setVersionStatus(Phone.server, 8, "http://127.0.0.1/update");
        assertEquals(null, search().error);

        DeskSwitches.setVersionStatus(Phone.server, 10, "http://127.0.0.1/update");
        Throwable cld = search().error;
        assertTrue(String.valueOf(cld), cld instanceof CodedException);
        assertEquals(10, ((CodedException) cld).getCode());
        // The CodedException's detail carries the update location the server sent with the status.
        assertEquals("http://127.0.0.1/update", ((CodedException) cld).getDetail());

        DeskSwitches.setVersionStatus(Phone.server, 9, "http://127.0.0.1/update");
        Throwable activity = fetchMap(new TagStreamReply());
        assertTrue(String.valueOf(activity), activity instanceof CodedException);
        assertEquals(9, ((CodedException) activity).getCode());
        // The header transport reports the same exception type for status 9.
        Throwable header = auth().error;
        assertTrue(String.valueOf(header), header instanceof CodedException);
    }

    @Test
    public void aBadTagStreamIsRejected() throws Exception {
        TagStreamReply reply = new TagStreamReply();
        // The damage is applied inside load before parsing, so the ParseException comes from the
        // program's parser on a real reply.
        reply.corrupt = true;
        Throwable activity = fetchMap(reply);
        assertTrue(String.valueOf(activity), activity instanceof ParseException);

        byte[] good = reply.bytes.clone();
        // XOR with 0x7f twice restores the byte, so good is the reply as the server sent it. It
        // must read without error before each single kind of damage is tried.
        good[9] ^= 0x7f;
        TileData.read(new ByteArrayInputStream(good));
        byte[] badMagic = good.clone();
        // Zeroing the first byte breaks the stream's leading magic.
        badMagic[0] = 0;
        byte[] badTag = good.clone();
        badTag[8] = 9; // tag 9 is not supported
        // Dropping the last three bytes cuts the final tag short.
        byte[] truncated = new byte[good.length - 3];
        System.arraycopy(good, 0, truncated, 0, truncated.length);
        byte[][] bad = {badMagic, badTag, truncated};
        for (int i = 0; i < bad.length; i++) {
            try {
                TileData.read(new ByteArrayInputStream(bad[i]));
                fail("bad stream " + i + " was accepted");
            } catch (Exception expected) {
                // A damaged stream may fail in the parser or by reading past the end. Either
                // counts as a rejection, while any other exception fails the test.
                assertTrue(String.valueOf(expected), expected instanceof ParseException
                        || expected instanceof java.io.EOFException);
            }
        }
    }
}
