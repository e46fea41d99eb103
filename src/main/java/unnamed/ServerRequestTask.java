/*
 * Posts a list of records to a server URL as a pool task and passes either the decoded reply or an
 * error to a callback. run makes up to two attempts, and a second one happens only when the first
 * could not open the response stream. reset clears the running flag, which stops success
 * callbacks, and most error callbacks, for replies that arrive late; isReady reports that flag.
 * Each attempt drains PVT data before sending and after finishing, and adds outgoing and incoming
 * counts to the PvtFlags totals.
 */
package unnamed;

import com.garmin.obn.client.device.DeviceManager;
import com.garmin.obn.client.device.ResponseException;
import com.garmin.obn.client.device.StatusException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class ServerRequestTask extends PoolTask implements Loadable {
    private final Vector requestData;
    private final ResultCallback callback;
    /**
     * Volatile because reset can be called from a thread other than the one running the request.
     */
    private volatile boolean running = true;
    private final String url;
    private String serverVersion;

    public ServerRequestTask(Vector requestData, ResultCallback callback, String url) {
        this.requestData = requestData;
        this.callback = callback;
        this.url = url;
    }

    public final void run() {
        // Without a callback nothing is sent at all.
        if (this.callback == null) {
            return;
        }

        int retryCount = 0;
        boolean success = false;

        // For example, if the first attempt cannot open the response stream it returns false, and
        // a second attempt runs with lastAttempt set, where the same failure is thrown on and
        // reported through onError. Any other outcome returns true and ends the loop; the loop
        // never goes past two attempts.
        while (retryCount < 2 && !success) {
            boolean isLastAttempt = (retryCount == 1);
            success = sendRequest(isLastAttempt, true);
            retryCount++;
        }
    }

    public final void reset() {
        this.running = false;
    }

    public final boolean isReady() {
        return this.running;
    }

    public final void load(InputStream in) {
    }

    public final void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    // returns false only when the response stream could not be opened on a non-final attempt
    private boolean sendRequest(boolean lastAttempt, boolean reserved) {
        DeviceManager manager = DeviceManager.getInstance();
        boolean responseRead = true;
        HttpConnection connection = null;
        OutputStream out = null;
        InputStream in = null;

        try {
            PvtFlags.drainPvts();
            String transactionKey = ServerRequests.getSubscriptionManager().getTransactionKey();
            connection = manager.openConnection(this.url, 3, true, true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("protocol", "cld");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("txnKey", transactionKey);
            ServerRequests.setCommonHeaders(connection);
            if (this.serverVersion != null && this.serverVersion.length() > 0) {
                connection.setRequestProperty("serverVersion", this.serverVersion);
            }

            out = connection.openOutputStream();
            // The count returned by writeRecords is added to the outgoing total.
            PvtFlags.addBytesOut(RecordCodec.writeRecords(this.requestData, out));

            // A NullPointerException while opening the response stream is treated as no response.
            // It is only passed on when this is the last attempt.
            try {
                in = connection.openInputStream();
            } catch (NullPointerException e) {
                responseRead = false;
                if (lastAttempt) {
                    throw e;
                }
            }

            if (responseRead) {
                Vector response;
                // The incoming total grows by the length of the decoded records' string form, not
                // by a raw byte count.
                PvtFlags.addBytesIn((response = RecordCodec.readRecords(in)).toString().length());
                // Checking running after the read means a reset task gets no callback for this
                // reply.
                if (this.running) {
                    int responseCode = connection.getResponseCode();
                    if (responseCode != 200) {
                        Hashtable headers = new Hashtable();
                        int index = 0;

                        // Header names are lowercased before they are stored; host, port and URL
                        // are then added so the ResponseException carries where the request went.
                        for (String key = connection.getHeaderFieldKey(0); key != null; key = connection.getHeaderFieldKey(index++)) {
                            headers.put(key.toLowerCase(), connection.getHeaderField(key));
                        }

                        headers.put("host", connection.getHost());
                        headers.put("port", Integer.toString(connection.getPort()));
                        headers.put("url", connection.getURL());
                        throw new ResponseException(responseCode, headers);
                    }

                    ServerRequests.checkVersionHeader(connection);
                    Hashtable status;

                    // A reply with no records is reported as transaction error 20.
                    try {
                        status = (Hashtable) response.elementAt(0);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        throw new TransactionException(20);
                    }

                    String statusText;
                    int statusCode = Integer.parseInt(statusText = (String) status.get(RecordCodec.transactionStatusKey));
                    if (statusCode != 0) {
                        // Status 15 makes the subscription manager reload before the error is
                        // reported; every other non-zero status is reported without that step.
                        if (statusCode == 15) {
                            ServerRequests.getSubscriptionManager().reload();
                        }
                        this.callback.onError(new TransactionException(statusCode));
                    } else if (this.running) {
                        this.callback.onSuccess(response);
                    }
                }
            }
        } catch (SecurityException e) {
            // A SecurityException is reported as status 1 even after reset, unlike other failures,
            // which are reported only while running.
            this.callback.onError(new StatusException(1));
            return responseRead;
        } catch (Throwable t) {
            if (this.running) {
                this.callback.onError(t);
            }

            t.printStackTrace();
            return responseRead;
        } finally {
            // Closing happens on every path, including a rethrown exception, and the PVT cache is
            // drained last.
            if (out != null) {
                StreamCloser.closeQuietly(out);
            }

            if (in != null) {
                StreamCloser.closeQuietly(in);
            }

            if (connection != null) {
                StreamCloser.closeQuietly(connection);
            }

            PvtFlags.drainPvtCache();
        }

        return responseRead;
    }
}
