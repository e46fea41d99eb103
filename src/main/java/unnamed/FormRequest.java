/*
 * Sends one form-encoded POST when run on a pool thread and reports the outcome to a
 * ResultCallback. The URL comes from the "Server-URL" config value unless already set. The body is
 * the stored string, and headers added through setHeader are sent after the fixed ones. While
 * running, a 200 response calls onSuccess with the lowercased response headers, but only if
 * setNotifyOnSuccess(true) was called; any other code, and any thrown error, reaches onError.
 * reset() turns off both callbacks, and isReady reports false from then on.
 */
package unnamed;

import com.garmin.obn.client.device.DeviceManager;
import com.garmin.obn.client.device.ResponseException;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class FormRequest extends PoolTask implements Loadable {
    private String url;
    private String requestBody;
    private boolean notifyOnSuccess;
    private ResultCallback listener;
    private Hashtable requestHeaders;
    /**
     * Volatile so that a reset() on another thread is seen by run() when it decides whether to
     * call the listener.
     */
    private volatile boolean running;

    public FormRequest(final String requestBody, final ResultCallback listener) {
        super();
        this.url = null;
        this.running = true;
        this.notifyOnSuccess = false;
        this.requestHeaders = null;
        this.requestBody = requestBody;
        this.listener = listener;
    }

    @Override
    public final void run() {
        DeviceManager.getInstance();
        HttpConnection httpConnection = null;
        DataOutputStream out = null;
        try {
            PvtFlags.drainPvts();
            final DeviceManager deviceManager = DeviceManager.getInstance();
            // url starts null, so the first run reads the config value and keeps it for later
            // runs.
            if (this.url == null) {
                this.url = ServerRequests.getConfigValue("Server-URL");
            }
            final HttpConnection connection = (httpConnection = deviceManager.openConnection(this.url, 3, true, true));
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Connection", "close");
            ServerRequests.setCommonHeaders(connection);
            // Encodes with the platform default charset. A null body sends a single zero byte, so
            // Content-Length is 1.
            final byte[] body = (this.requestBody != null) ? this.requestBody.toString().getBytes() : new byte[] { 0 };
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            if (this.requestHeaders != null) {
                final Enumeration<String> keys = this.requestHeaders.keys();
                while (keys.hasMoreElements()) {
                    final String key;
                    connection.setRequestProperty(key = keys.nextElement(), (String)this.requestHeaders.get(key));
                }
            }
            (out = connection.openDataOutputStream()).write(body);
            PvtFlags.addBytesOut(body.length);
            final int responseCode = connection.getResponseCode();
            // After reset() or with no listener, the response headers are not read and a non-200
            // code raises nothing.
            if (this.running && this.listener != null) {
                final Hashtable<String, String> headers = new Hashtable<String, String>();
                int n = 0;
                // Header keys are fetched by index from 0 until the connection returns null. Keys
                // are stored lowercased, and the key length plus the value length is counted as
                // incoming bytes.
                String headerFieldKey = connection.getHeaderFieldKey(0);
                while (headerFieldKey != null) {
                    final String headerField = connection.getHeaderField(headerFieldKey);
                    headers.put(headerFieldKey.toLowerCase(), headerField);
                    if (headerField != null) {
                        PvtFlags.addBytesIn(headerFieldKey.length() + headerField.length());
                    }
                    headerFieldKey = connection.getHeaderFieldKey(++n);
                }
                if (responseCode == 200) {
                    ServerRequests.checkVersionHeader(connection);
                    if (this.notifyOnSuccess) {
                        this.listener.onSuccess(headers);
                    }
                }
                else {
                    // Adds the connection's host, port and URL to the header map, so the exception
                    // carries them into the catch block below, which passes it to onError.
                    headers.put("host", connection.getHost());
                    headers.put("port", Integer.toString(connection.getPort()));
                    headers.put("url", connection.getURL());
                    throw new ResponseException(responseCode, headers);
                }
            }
        }
        catch (Throwable t) {
            if (this.running && this.listener != null) {
                this.listener.onError(t);
            }
            t.printStackTrace();
        }
        finally {
            // Runs on every path: closes the stream and the connection, ignoring close errors,
            // then calls drainPvtCache.
            if (out != null) {
                StreamCloser.closeQuietly(out);
            }
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                }
                catch (Throwable t2) {}
            }
            PvtFlags.drainPvtCache();
        }
    }

    @Override
    public final void reset() {
        this.running = false;
    }

    @Override
    public final boolean isReady() {
        return this.running;
    }

    @Override
    public final void load(final InputStream inputStream) {
    }

    public final void setNotifyOnSuccess(final boolean notifyOnSuccess) {
        this.notifyOnSuccess = notifyOnSuccess;
    }

    /**
     * A null value removes the header. The table is created on the first non-null value.
     */
    public final void setHeader(final String name, final String value) {
        if (value == null) {
            if (this.requestHeaders != null) {
                this.requestHeaders.remove(name);
            }
        }
        else {
            if (this.requestHeaders == null) {
                this.requestHeaders = new Hashtable();
            }
            this.requestHeaders.put(name, value);
        }
    }
}
