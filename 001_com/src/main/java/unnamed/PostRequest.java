/*
 * Sends one form-encoded HTTP POST as a pooled task and reports the outcome to a ResultListener.
 * run drains PvtFlags, resolves the URL if none was given, sets the fixed headers and then any
 * added through setHeader, writes the payload and reads the response code. While the request is
 * still active and a listener is set, it collects the response headers. A non-200 code becomes an
 * HttpResponseException, and a 200 is checked for a versionStatus header. Every Throwable goes to
 * onError. setHeader and setDeliverHeaders only take effect if called before run.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

import com.garmin.obn.client.sys.AppConfig;

@SuppressWarnings("unchecked")
public final class PostRequest extends PooledTask implements Loadable {

	/**
	 * Volatile because cancel may be called from a thread other than the one in run; it is checked
	 * before each listener callback.
	 */
	private volatile boolean running = true;

	private ResultListener listener;

	private String payload;
	/**
	 * When null, run resolves it once from the "Server-URL" setting, and later runs reuse that
	 * value.
	 */
	private String url = null;
	
	/**
	 * When true, a 200 response passes the header map to onResult2; otherwise a success produces
	 * no callback here.
	 */
	private boolean deliverHeaders = false;
	
	private Hashtable extraHeaders = null;

	public PostRequest(String payload, ResultListener listener) {
		this.payload = payload;
		this.listener = listener;
	}

	public final void run() {
		PhoneDevice phone = PhoneDevice.getInstance();
		HttpConnection connection = null;
		DataOutputStream os = null;
		try {
			PvtFlags.drainPvts();
			phone = PhoneDevice.getInstance();
			if (url == null)
				url = ServerRequests.resolveServerUrl("Server-URL");
			 connection = phone.openConnection(
					url, Connector.READ_WRITE, true, true);
			connection.setRequestProperty("Connection", "close");
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("appId", ServerRequests.getApplicationId());
			connection.setRequestProperty("platformId", ServerRequests.getPlatformId());
			connection.setRequestProperty("appVersion", ServerRequests.getMidletVersion());
			String capabilities = AppConfig.getProperty("Worker-Capabilities");
			if (capabilities!=null)
				connection.setRequestProperty("capabilities", capabilities);
			connection.setRequestProperty("serverVersion", ServerRequests.getServerVersion());
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// A null payload is sent as a single zero byte, so Content-Length is 1. The length is
			// the byte count of the default-charset encoding, not the string length.
			byte[] payload = ((this.payload != null) ? this.payload.toString()
					.getBytes() : new byte[] { 0x00 });
			connection.setRequestProperty("Content-Length", String
					.valueOf(payload.length));
			connection.setRequestProperty("deviceModelId", ServerRequests
					.getDeviceModelId());

			//add UID
			String uid = AppConfig.getProperty("Telstra-UID");
			// The header is only sent when the property exists and is not empty.
			if ((uid != null) && (uid.length() > 0)) {
				connection.setRequestProperty("x-up-telstra-uid", uid);
			}

			if (extraHeaders != null) {
				Enumeration names = extraHeaders.keys();
				while (names.hasMoreElements()) {
					String name = (String) names.nextElement();
					String value = (String) extraHeaders.get(name);
					connection.setRequestProperty(name, value);
				}
			}
			
			os = ((OutputConnection) connection)
					.openDataOutputStream();
			os.write(payload);
			PvtFlags.addSentBytes(payload.length);
			// Calling getResponseCode completes the exchange. A cancel after this point still
			// suppresses the callbacks below.
			int responseCode = connection.getResponseCode();

			if (running && listener != null) {
				Hashtable responseHeaders = new Hashtable();

				// Header keys are read by index from 0 until getHeaderFieldKey returns null. Keys
				// are lower-cased, so later lookups in the map must use lower case. Only key and
				// value character lengths are counted as received bytes.
				int i = 0;
				String key = connection.getHeaderFieldKey(i);
				while (key != null) {
					String value = connection.getHeaderField(key);
					responseHeaders.put(key.toLowerCase(), value);
					if (value!=null)
						PvtFlags.addReceivedBytes(key.length()+value.length());
					key = connection.getHeaderFieldKey(++i);
				}
				
				if (responseCode == HttpConnection.HTTP_OK) {
					// Invalid server version
					String versionStatus = connection
							.getHeaderField("versionStatus");
					if ((versionStatus != null)) {
						try {
							int version = Integer.parseInt(versionStatus);
							// A version of 9 or more, with the prompt not suppressed, raises
							// ServiceException with the updateUrl header. A non-numeric value
							// raises TransactionException(20). Both reach the outer catch.
							if (version >= 9 && !ServerRequests.isUpdatePromptSuppressed()) {
								throw new ServiceException(connection
										.getHeaderField("updateUrl"), version);								
							}
						} catch (NumberFormatException e) {
							throw new TransactionException(20);
						}
					} 
					
					if (deliverHeaders)
						listener.onResult2(responseHeaders);
					
					
				} else {
					// For a non-200 code such as 404, host, port and URL are added to the header
					// map carried by the exception.
					responseHeaders.put("host", connection.getHost());
					responseHeaders.put("port", Integer.toString(connection.getPort()));
					responseHeaders.put("url", connection.getURL());
					
					throw new HttpResponseException(responseCode,
							responseHeaders);
				}

			}
		} catch (final Throwable e) {
			// Errors reach the listener only if the request was not cancelled. The stack trace is
			// printed either way.
			if (running && listener != null) {
				listener.onError(e);
			}
			e.printStackTrace();

		} finally {
			// The stream is closed before the connection. Close failures are swallowed so that
			// drainPvtQueue still runs on every exit path.
			if (os != null) {
				try {
					os.close();
				} catch (Throwable t) {
					// ignore
				}
			}
			if (connection!=null) {
				try {
					connection.close();
				} catch (Throwable t) {
					// ignore
				}
			}
			PvtFlags.drainPvtQueue();
		}
	}

	/**
	 * Only clears the flag. The connection is not aborted; the listener just stops getting
	 * callbacks.
	 */
	public final void cancel() {
		running = false;
	}

	public final boolean isActive() {
		return running;
	}

	public final void load(InputStream in) {
		// the response body is not read
	}

	public final void setDeliverHeaders(boolean t) {
		deliverHeaders = t;
	}

	/**
	 * Set the named header.
	 * Setting its value to null will remove the header
	 * @param name
	 * @param value
	 */
	public final void setHeader(String name, String value) {
		// The table is created lazily on the first non-null value, so removing a header before any
		// is set does nothing.
		if ( value == null ) {
			if ( extraHeaders != null )
				extraHeaders.remove(name);
		} else {
			if ( extraHeaders == null )
				extraHeaders = new Hashtable();
			extraHeaders.put(name, value);
		}
	}
}
