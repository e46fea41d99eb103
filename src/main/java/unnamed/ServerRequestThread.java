/*
 * Posts a payload of records to the server over HTTP on a pool task and reports the decoded reply,
 * or any failure, through one callback. sendRequest sets identifying headers, writes the records,
 * reads the reply and checks the status code and versionStatus header before calling onSuccess.
 * Server URL and version are looked up once and kept in fields for later runs. Streams and
 * connection are closed in the finally block on every path.
 */
package unnamed;

import com.garmin.obn.client.device.DeviceManager;
import com.garmin.obn.client.device.ResponseException;
import com.garmin.obn.client.device.StatusException;
import com.garmin.obn.client.sys.SystemProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * ServerRequestThread contains the thread that posts request data to the server.
 */
public final class ServerRequestThread extends PoolTask {

	private Vector payload;
	private ResultCallback callback;
	private String serverUrl = null;
	private String serverVersion = null;

	/**
	 * @param payload
	 *            Service request and its args.
	 * @param callback
	 *            Receives the response or the error.
	 */

	public ServerRequestThread(Vector payload, ResultCallback callback) {
		super(1, false);
		this.payload = payload;
		this.callback = callback;
	}

	public final void run() {
		// The outcome reaches the caller only through the callback, and the boolean from
		// sendRequest is dropped.
		sendRequest(true, false);
	}

    /**
     * Use specified URL, or null to use the configured server URL.
     * 
     * @param url URL to use
     */
	public final void setServerUrl(String url) {
		// A URL set before run takes precedence over the "Server-URL" config value. If it is null,
		// the next run looks that value up and stores it.
		this.serverUrl = url;
	}

	/**
	 * This method sends a request to the server.
	 *
	 * @return false if the response stream could not be opened, else true
	 */
	private boolean sendRequest(boolean repeatable, boolean send_anyway) {
		// Stays true unless opening the input stream throws NullPointerException, so sendRequest
		// returns false only in that case.
		boolean inputOpened = true;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		DeviceManager deviceManager;
		HttpConnection connection = null;
        Vector results;
		String transactionKey;
		try {
			deviceManager = DeviceManager.getInstance();
			transactionKey = ServerRequests.getSubscriptionManager().getTransactionKey();

			// No transaction key yet, so nothing is sent
			if (transactionKey == null) {
				// With no transaction key no connection is opened and the callback is never
				// called.
				return true;
			}

			deviceManager = DeviceManager.getInstance();
			if (serverUrl == null) {
				serverUrl = ServerRequests.getConfigValue("Server-URL");
			}
			connection = deviceManager.openConnection(
					serverUrl, Connector.READ_WRITE, true, false);
			connection.setRequestProperty("protocol", "cld");
			connection.setRequestProperty("appId",
					ServerRequests.getApplicationId());
			connection.setRequestProperty("appVersion",
					ServerRequests.getMidletVersion());
			String capStr = SystemProperties
					.getValue("Worker-Capabilities");

			if (capStr != null)
				connection.setRequestProperty("capabilities", capStr);
			connection.setRequestProperty("deviceModelId",
					DeviceManager.getInstance().getModelId());
			connection.setRequestProperty("platformId",
					ServerRequests.getPlatformId());
			if (serverVersion == null) {
				serverVersion = ServerRequests.getServerVersion();
			}
			connection.setRequestProperty("serverVersion",
					serverVersion);
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("txnKey", transactionKey);
			connection.setRequestMethod(HttpConnection.POST);
			// All headers must be set before the output stream opens, because the records are
			// written straight into the request body.
			outputStream = connection.openOutputStream();
			RecordCodec.writeRecords(payload, outputStream);
			
			try {
				inputStream = connection.openInputStream();
			} catch (NullPointerException ex) {
				inputOpened = false;
				throw ex;
			}

			// The body is decoded before the response code is checked, so a decode failure on a
			// non-200 reply reaches onError instead of a ResponseException.
			results = RecordCodec.readRecords(inputStream);
			int respCode = connection.getResponseCode();
			if (respCode != 200) {
				// Header fields (keys lowercased), host, port and URL go into the
				// ResponseException.
				Hashtable attribs = new Hashtable();
				String key = null;

				// Map the headers to a hash table.
				int i = 0;
				key = connection.getHeaderFieldKey(i);
				while (key != null) {
					attribs.put(key.toLowerCase(), connection
							.getHeaderField(key));
					key = connection.getHeaderFieldKey(i++);
				}
				attribs.put("host", connection.getHost());
				attribs.put("port", Integer
						.toString(connection.getPort()));
				attribs.put("url", connection.getURL());
				throw new ResponseException(respCode, attribs);
			}

			// Check whether the server requires a client update
			String versionStatus = connection.getHeaderField("versionStatus");
			if (versionStatus != null) {
				try {
					int status = Integer.parseInt(versionStatus);
					// At 9 or more, a CodedException carries the updateUrl header unless update
					// checks are disabled. It passes the NumberFormatException catch and reaches
					// onError.
					if (status >= 9) {
						if (ServerRequests.isUpdateCheckDisabled() == false) {
							throw new CodedException(connection.getHeaderField("updateUrl"), status);
						}
					}
				} catch (NumberFormatException ignoreMe) {
					// A non-numeric versionStatus fails even a 200 reply.
					throw new TransactionException(20);
				}
			}
			callback.onSuccess(results);
			return true;
      	} catch (SecurityException ex) {
			// Only SecurityException is replaced, by StatusException(1). Any other throwable
			// reaches onError unchanged.
			callback.onError(new StatusException(1));
            return inputOpened;
    	} catch (Throwable ex){  
			callback.onError(ex);
            return inputOpened;
		} finally {
			// Each close is guarded on its own, so one failing close does not stop the others.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Throwable e) {
					// Ignore
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Throwable e) {
					// Ignore
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Throwable e) {
					// Ignore
				}
			}
		}
	}
}
