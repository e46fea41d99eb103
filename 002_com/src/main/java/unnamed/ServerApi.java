/*
 * Builds request objects for address, place, coordinate and named-place searches, device-info
 * posts and debug posts, and performs the HTTP POST that sends form data and hands the response
 * stream to a Request. A post needs a subscription manager: getSubscriptionManager blocks until
 * setSubscriptionManager supplies one, so that call must come before any post can finish. Each
 * post adds identity headers and retries once on an ordinary failure. It then checks the version
 * and response-code headers before the body is read. Several property lookups are cached in static
 * fields after their first non-null result.
 */
package unnamed;

import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.DebugLog;
import com.garmin.obn.client.sys.PropertyStore;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class ServerApi {

	/**
	 * Monitor for subscriptionManager; setSubscriptionManager notifies on it and
	 * getSubscriptionManager waits on it.
	 */
	private static final byte[] lock = new byte[0];

	private static SubscriptionManager subscriptionManager;

	public static void setSubscriptionManager(
			final SubscriptionManager subscriptionManager) {
		// A null argument is ignored, so threads already waiting keep waiting until a real manager
		// arrives.
		if (subscriptionManager == null) {
			return;
		}
		synchronized (lock) {
			ServerApi.subscriptionManager = subscriptionManager;
			// Wakes every thread blocked in getSubscriptionManager so each can recheck the field.
			lock.notifyAll();
		}
	}

	/**
	 * Blocks until a manager is set. The while loop rechecks after each wakeup, and an interrupt
	 * is swallowed, so even an interrupted caller keeps waiting.
	 */
	static SubscriptionManager getSubscriptionManager() {
		synchronized (lock) {
			while (subscriptionManager == null) {
				try {
					lock.wait();
				} catch (final InterruptedException e) {
					// keep waiting for subscriptionManager
				}
			}
			return subscriptionManager;
		}
	}

	public static ApiRequest createRequest(final Hashtable param,
			final QueryListener listener) {
		// Type 1 is sent as the request-type header, and the URL goes through getConfigValue so a
		// per-environment override applies.
		final int type = 1;
		final String url = getConfigValue("Server-URL");
		return ServerApi.createTypedRequest(param, type, url, listener);
	}

	public static ApiRequest createTypedRequest(final Hashtable param,
			final int type, final String url, final QueryListener listener) {
		// The request list holds two tables in order: this header first, then the caller's
		// parameters unchanged.
		final Hashtable header = new Hashtable();

		header.put(Keys.ACTIVITY_TYPE,
				PropertyStore.getProperty(Keys.ACTIVITY_TYPE_PROPERTY));
		header.put(Keys.REQUEST_TYPE, String.valueOf(type));

		final Vector list = new Vector();
		list.addElement(header);
		list.addElement(param);

		return new ApiRequest(list, listener, url);
	}

	/**
	 * Creates a request for deviceInfo.
	 */
	public static PostRequest createDeviceInfoRequest(final QueryListener listener) {
		// A null body is given; every device identifier below is added as a parameter only when it
		// is non-null, so absent ones are omitted, not sent empty.
		final PostRequest req = new PostRequest(null, listener);

		final DeviceIds deviceIds = DeviceIds.getInstance();

		req.addParameter("vendorId", Integer.toString(deviceIds
				.getVendorId()));

		DebugLog.getInstance().log(
				"vendor: " + Integer.toString(deviceIds.getVendorId()));

		// xImei
		String imei = deviceIds.getImei();
		if (imei != null) {
			req.addParameter("x-imei", imei);
			DebugLog.getInstance().log("imei: " + imei);
		}

		// esn
		String esn = deviceIds.getEsn();
		if (esn != null) {
			req.addParameter("esn", esn);
			DebugLog.getInstance().log("esn: " + esn);
		}

		// get the phone number - a saved value first, then the device
		try {
			// A saved setting takes precedence over the device lookup. The number is sent twice,
			// as phoneNumber and as mdn. Any exception from either lookup is logged, and the
			// request is still returned without these parameters.
			String phoneNumber = (SavedSettings
					.getString("phoneNumber"));
			if (phoneNumber == null) {
				phoneNumber = DeviceIds.getPhoneNumber();
			}

			if (phoneNumber != null) {
				req.addParameter("phoneNumber", phoneNumber);
				req.addParameter("mdn", phoneNumber);
			} else {
				DebugLog.getInstance().log(
						"could not get phone number.");
			}
		} catch (Exception e) {
			DebugLog.getInstance().log(
					"could not get phone number. Exception: "
							+ e.toString());
		}

		// imsi
		String imsi = deviceIds.getImsi();
		if (imsi != null) {
			req.addParameter("imsi", imsi);
			DebugLog.getInstance().log("imsi: " + imsi);
		}

		// pinNumber
		String pinNumber = deviceIds.getPinNumber();
		if (pinNumber != null) {
			req.addParameter("pinNumber", pinNumber);
			DebugLog.getInstance().log(
					"pinNumber: " + pinNumber);
		}

		// Marked high priority, like the debug request below.
		req.setHighPriority(true);
		return req;

	}

	/**
	 * Creates an address search request.
	 */
	public static Request searchAddress(QueryListener listener, String street,
			String city, String houseNumber, String countryCode, String state,
			String postalCode, boolean fuzzy) {

		// Passes null as the postcode so the street and city branch in buildAddressSearch is used.
		Request request = buildAddressSearch(listener, street, city, null,
				houseNumber, countryCode, state, postalCode, fuzzy, false, false);

		return request;
	}

	/**
	 * Shared builder for all address searches. A non-empty postcode replaces street and city
	 * entirely, and empty strings are treated like null. The three booleans only ever add a "true"
	 * field: fuzzy false adds nocityzip, and the other two add splitaddr and sortbycity.
	 */
	private static Request buildAddressSearch(QueryListener listener,
			String street, String city, String postcode, String houseNumber,
			String countryCode, String district, String state, boolean fuzzy,
			boolean splitAddress, boolean sortByCity) {

		Hashtable fields = new Hashtable();

		fields.put(Keys.SEARCH_TYPE, Keys.ADDRESS_SEARCH);

		if (postcode != null && postcode.length() > 0) {
			fields.put(Keys.POSTCODE, postcode);
		} else {
			if (street != null && street.length() > 0) {
				fields.put(Keys.STREET, street);
			}
			if (city != null && city.length() > 0) {
				fields.put(Keys.CITY, city);
			}
		}

		if (houseNumber != null && houseNumber.length() > 0) {
			fields.put(Keys.HOUSE_NUMBER, houseNumber);
		}
		if (countryCode != null && countryCode.length() > 0) {
			fields.put(Keys.COUNTRY_CODE, countryCode);
		}
		if (district != null && district.length() > 0) {
			fields.put(Keys.DISTRICT, district);
		}
		if (state != null && state.length() > 0) {
			fields.put(Keys.STATE, state);
		}
		if (!fuzzy) {
			fields.put("nocityzip", "true");
		}
		if (splitAddress) {
			fields.put("splitaddr", "true");
		}
		if (sortByCity) {
			fields.put("sortbycity", "true");
		}

		// Read from the property once and cached in the static field for every later address
		// search, defaulting to "25" when the property is absent; later property changes are not
		// seen.
		if (maxResults == null) {
			String strMaxResults = PropertyStore
					.getProperty("Max-Number-Of-Address-Results");

			if (strMaxResults == null) {
				strMaxResults = "25";
			}

			maxResults = strMaxResults;
		}

		fields.put(Keys.MAX_RESULTS, maxResults);

		// The threshold from the search settings is sent as a decimal string, here and in the
		// place searches below.
		int threshold = SearchSettings.getInstance()
				.getThreshold();
		fields.put(Keys.THRESHOLD, String.valueOf(threshold));

		return ServerApi.createRequest(fields, listener);
	}

	/**
	 * Cache for the address-search result limit, filled on the first address search.
	 */
	private static String maxResults;

	public static Request searchAddressSimple(QueryListener listener,
			String postcode, String houseNumber, String countryCode,
			String district, String state, boolean fuzzy) {

		Request request = buildAddressSearch(listener, null, null, postcode,
				houseNumber, countryCode, district, state, fuzzy, false, false);

		return request;
	}

	public static Request searchAddressSorted(QueryListener listener,
			String city, String houseNumber, String countryCode,
			String district, String state, boolean fuzzy) {

		// Sends no nocityzip field, and asks for split addresses sorted by city.
		Request request = buildAddressSearch(listener, null, city, null,
				houseNumber, countryCode, district, state, true, true, true);

		return request;
	}

	/**
	 * Creates a request for nearby searches.
	 */
	public static Request searchNearby(QueryListener listener, String lat,
			String lon, String category, String text, String text_category,
			String preferredCategory, int maxHits) {

		Hashtable fields = new Hashtable();

		fields.put(Keys.SEARCH_TYPE, Keys.PLACE_SEARCH);
		fields.put(Keys.LATITUDE, lat);
		fields.put(Keys.LONGITUDE, lon);

		// A non-empty category takes precedence over free text, and the text category is only sent
		// together with text. If both are empty, neither field is sent.
		if (category != null && category.length() > 0) {
			fields.put(Keys.CATEGORY, category);
		} else if (text != null && text.length() > 0) {
			fields.put(Keys.TEXT, text);
			if (text_category != null && text_category.length() > 0) {
				fields.put(Keys.TEXT_CATEGORY, text_category);
			}
		}

		// Asks for one more hit than requested, e.g. maxHits 10 sends "11"; the result limit is
		// fixed at "25".
		fields.put(Keys.HITS, String.valueOf(maxHits + 1));
		fields.put(Keys.MAX_RESULTS, "25");
		fields.put(Keys.FILTER, Keys.FILTER_DEFAULT);

		int threshold = SearchSettings.getInstance()
				.getThreshold();
		fields.put(Keys.THRESHOLD, String.valueOf(threshold));

		if (preferredCategory != null && !"".equals(preferredCategory)) {
			fields.put(Keys.PREFERRED_CATEGORY, preferredCategory);
		}

		return ServerApi.createRequest(fields, listener);
	}

	public static Request searchBoundingBox(QueryListener listener, int minlat,
			int minlong, int maxlat, int maxlong, String preferredCategory,
			String foo, String bar) {
		Hashtable fields = new Hashtable();

		fields.put(Keys.SEARCH_TYPE, Keys.PLACE_SEARCH);
		// The box corners are sent as decimal integer strings, and the result limit is fixed at
		// 128.
		fields.put("minlat", Integer.toString(minlat));
		fields.put("minlong", Integer.toString(minlong));
		fields.put("maxlat", Integer.toString(maxlat));
		fields.put("maxlong", Integer.toString(maxlong));

		if (preferredCategory != null && preferredCategory.length() > 0) {
			fields.put(Keys.CATEGORY, preferredCategory);
		}

		fields.put(Keys.MAX_RESULTS, String.valueOf(128));

		fields.put(Keys.FILTER, Keys.FILTER_DEFAULT);

		int threshold = SearchSettings.getInstance()
				.getThreshold();
		fields.put(Keys.THRESHOLD, String.valueOf(threshold));

		return ServerApi.createRequest(fields, listener);
	}

	/**
	 * Creates a request for fixed location searches.
	 */
	public static Request searchByLocation(QueryListener listener, String lat,
			String lon, String location_name, String preferredCategory,
			int maxHits) {

		Hashtable fields = new Hashtable();

		fields.put(Keys.SEARCH_TYPE, Keys.PLACE_SEARCH);
		fields.put(Keys.LATITUDE, lat);
		fields.put(Keys.LONGITUDE, lon);
		if (location_name != null && location_name.length() > 0) {
			fields.put(Keys.LOCATION_NAME, location_name);
		}

		// Same one-extra-hit rule as searchNearby, e.g. maxHits 5 sends "6".
		fields.put(Keys.HITS, String.valueOf(maxHits + 1));
		fields.put(Keys.MAX_RESULTS, "25");
		fields.put(Keys.FILTER, Keys.FILTER_DEFAULT);
		fields.put(Keys.THRESHOLD, String.valueOf(
				SearchSettings.getInstance()
						.getThreshold()));

		if (preferredCategory != null && !"".equals(preferredCategory)) {
			fields.put(Keys.PREFERRED_CATEGORY, preferredCategory);
		}

		return ServerApi.createRequest(fields, listener);
	}

	public static Request searchByCoordinates(QueryListener listener,
			String lat, String lon,
			int searchRadius) {
		Hashtable fields = new Hashtable();

		fields.put(Keys.SEARCH_TYPE, Keys.COORDINATE_SEARCH);
		fields.put(Keys.LATITUDE, lat);
		fields.put(Keys.LONGITUDE, lon);
		// Zero or a negative radius leaves the field out.
		if (searchRadius > 0) {
			fields.put(Keys.RADIUS, String.valueOf(searchRadius));
		}

		int closeCallThreshold = SearchSettings.getInstance()
				.getThreshold();
		// A zero threshold becomes 10 only when the server-environment property is 3; a missing
		// property or any other value leaves it at 0.
		if (closeCallThreshold == 0) {
			Integer serverEnvironment = PropertyStore.getIntProperty(ConfigKeys.SERVER_ENVIRONMENT);
			if (serverEnvironment != null && serverEnvironment.intValue() == 3) {
				closeCallThreshold = 10;
			}
		}
		fields.put(Keys.THRESHOLD, String.valueOf(closeCallThreshold));

		return ServerApi.createRequest(fields, listener);
	}

	public static Request searchNamedPlace(QueryListener listener,
			String namedPlace, String country, String latStr, String lonStr) {
		Hashtable fields = new Hashtable();

		// Hashtable.put throws NullPointerException on a null value, so all four strings must be
		// non-null.
		fields.put(Keys.SEARCH_TYPE, Keys.NAMED_PLACE_SEARCH);
		fields.put(Keys.LATITUDE, latStr);
		fields.put(Keys.LONGITUDE, lonStr);
		fields.put(Keys.COUNTRY, country);
		fields.put(Keys.PLACE_NAME, namedPlace);

		return ServerApi.createRequest(fields, listener);
	}

	public static Request createDebugRequest(QueryListener listener,
			String message) {
		// The body is built directly as form data. The message is URL-encoded into it, and if
		// encoding throws, the exception is dropped and the body is posted as built so far.
		StringBuffer fields = new StringBuffer("activityType=debug");

		fields.append("&message=");
		try {
			DistanceMath.appendEncoded(message, fields);
		} catch (Exception e) {
			// ignore
		}

		PostRequest req = new PostRequest(fields.toString(), listener);
		req.setHighPriority(true);
		return req;
	}

	private static String applicationId;

	/**
	 * Lazily cached, but a null property is not cached, so the lookup repeats on each call until a
	 * value exists.
	 */
	public static String getApplicationId() {
		if (applicationId == null) {
			applicationId = PropertyStore.getProperty("Application-ID");
		}
		return applicationId;
	}

	private static String midletVersion;

	public static String getMidletVersion() {
		if (midletVersion == null) {
			midletVersion = PropertyStore.getProperty("MIDlet-Version");
		}
		return midletVersion;
	}

	private static String serverVersion;

	public static String getServerVersion() {
		if (serverVersion == null) {
			serverVersion = PropertyStore
					.getProperty("OBN-Server-Version");
		}
		return serverVersion;
	}

	private static String platformId;

	public static String getPlatformId() {
		if (platformId == null) {
			// Defaults to "unknown", so after the first call the value is always cached.
			platformId = PropertyStore.getProperty("Platform-Id", "unknown");
		}
		return platformId;
	}

	/**
	 * Posts form data to the configured server; the given {@link Request}
	 * reads the response.
	 * 
	 * @param request
	 *            - the request that reads the response
	 * @param param
	 *            - the form data to post
	 */
	public static void postRequest(final Request request, final String param,
			final boolean b) {
		// Delegates with msec -1, which picks the openConnection overload without a timeout, and
		// with flag false.
		postRequestWithRetry(request, param, -1, false);
	}

	public static void postRequestWithRetry(final Request request,
			final String param,
			final long msec,
			final boolean flag) {
		try {
			final DeviceIds deviceIds = DeviceIds.getInstance();
			// Fetched before the transfer starts; this blocks until a subscription manager has
			// been set.
			final String txnKey = getSubscriptionManager().getTransactionKey();

			// Paired with endTransfer in the outer finally, so the transfer is closed even when
			// every attempt fails.
			AddressFlags.beginTransfer();
			try {
				// Encoded once with the platform default charset and reused for every attempt.
				final byte[] body = param.getBytes();

				// Allows two attempts: the first ordinary failure drops this to 1 and loops, and
				// the second drops it to 0 and rethrows.
				int failures = 2;
				for (;;) {
					try {

						final HttpConnection conn;
						// A negative msec selects the overload without a timeout; zero or more
						// passes msec through.
						if (msec < 0) {
							conn = deviceIds.openConnection(getConfigValue("Server-URL"),
									Connector.READ_WRITE,
									true,
									flag);
						} else {
							conn = deviceIds.openConnection(getConfigValue("Server-URL"),
									Connector.READ_WRITE,
									true,
									msec,
									flag);
						}

						try {
							conn.setRequestMethod("POST");
							conn.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");
							conn.setRequestProperty("Content-Length",
									String.valueOf(body.length));
							conn.setRequestProperty("txnKey", txnKey);

							setRequestHeaders(conn);

							final OutputStream out = ((OutputConnection) conn)
									.openDataOutputStream();

							try {
								out.write(body);

								// The sent count is added only after the write returns without
								// error.
								AddressFlags.addSent(body.length);

							} finally {
								StreamUtil.closeQuietly(out);
							}

							// A non-200 status becomes an HttpStatusException, which counts as an
							// ordinary failure and is retried once.
							if (conn.getResponseCode() != 200) {
								throw new HttpStatusException(
										conn.getResponseCode());
							}

							// The version check runs first, so an update-required status wins over
							// a response-code error, and both run before any body bytes are read.
							checkVersionHeader(conn);
							checkResponseCode(conn);

							final DataInputStream in = ((InputConnection) conn)
									.openDataInputStream();

							try {
								final int availableBytes = in.available();

								// Records the count that available() reports when the stream
								// opens.
								AddressFlags.addReceived(availableBytes);

								request.readResponse(in);

							} finally {
								StreamUtil.closeQuietly(in);
							}

						} finally {
							// Closes the connection even when writing, checking or reading throws;
							// the break below is reached only after a full success.
							StreamUtil.closeQuietly(conn);
						}

						break;

					} catch (final Exception e) {

						if (e instanceof FatalException
								|| e instanceof UpdateRequiredException) {
							// Fatal and update-required exceptions skip the retry and propagate at
							// once.
							throw e;
						}
						failures--;

						if (failures == 0) {
							throw e;
						}
					}
				}
			} finally {
				AddressFlags.endTransfer();
			}

		} catch (final Throwable e) {
			// Passes every Throwable unchanged to the caller, including checked ones this method
			// does not declare.
			throw rethrow(e);
		}
	}

	static void setRequestHeaders(final HttpConnection conn) {
		try {
			// Identity headers come from cached properties and the device model id; the three
			// optional properties below are only sent when present, and one of them also needs to
			// be non-empty.
			conn.setRequestProperty("appId", getApplicationId());
			conn.setRequestProperty("appVersion", getMidletVersion());

			conn.setRequestProperty("serverVersion", getServerVersion());

			// Set the device model ID
			final DeviceIds ids = DeviceIds.getInstance();
			conn.setRequestProperty("deviceModelId", ids.getDeviceModelId());
			conn.setRequestProperty("platformId", getPlatformId());

			String value = PropertyStore.getProperty("Worker-Capabilities");
			if (value != null) {
				conn.setRequestProperty("capabilities", value);
			}

			value = PropertyStore.getProperty("Telstra-UID");
			if (value != null && value.length() > 0) {
				conn.setRequestProperty("x-up-telstra-uid", value);
			}

			value = PropertyStore.getProperty("Xora-User-ID");
			if (value != null) {
				conn.setRequestProperty("Xora-User-ID", value);
			}
		} catch (final Throwable e) {
			throw rethrow(e);
		}
	}

	private static boolean updateCheckDisabled = false;

	static void checkVersionHeader(final HttpConnection conn) {
		try {
			// An absent header means no check. A number of 9 or more throws
			// UpdateRequiredException with the updateUrl header unless update checks are disabled.
			// A non-number throws TransactionException(20).
			final String statusStr = conn.getHeaderField("versionStatus");

			if (statusStr != null) {
				try {
					final int status = Integer.parseInt(statusStr);
					if (status >= 9 && !updateCheckDisabled) {
						final String url = conn.getHeaderField("updateUrl");
						throw new UpdateRequiredException(url, status);
					}
				} catch (final NumberFormatException e) {
					throw new TransactionException(20);
				}
			}
		} catch (final Throwable e) {
			throw rethrow(e);
		}
	}

	private static void checkResponseCode(final HttpConnection conn) {
		try {
			final String responseCodeValue = conn
					.getHeaderField(
							Keys.RESPONSE_CODE);

			// An absent or empty header and a value of 0 both pass. Code 15 first invalidates the
			// subscription and then throws like any other non-zero code, e.g. "7" throws
			// TransactionException(7). A non-number throws TransactionException(20).
			if (responseCodeValue != null && responseCodeValue.length() > 0) {
				try {
					final int responseCode = Integer.parseInt(responseCodeValue);

					if (responseCode != 0) {
						if (responseCode == 15) {
							getSubscriptionManager().invalidateSubscription();
						}

						throw new TransactionException(responseCode);
					}
				} catch (final NumberFormatException e) {
					throw new TransactionException(20);
				}
			}
		} catch (final Throwable e) {
			throw rethrow(e);
		}
	}

	public static String getConfigValue(final String name) {
		final StringBuffer sb = new StringBuffer();
		// Builds the key name-environment, e.g. "Server-URL-3" for environment 3. A null
		// environment is appended as "null" by StringBuffer.
		sb.append(name).append('-')
				.append(PropertyStore.getIntProperty(ConfigKeys.SERVER_ENVIRONMENT));
		String value = PropertyStore.getProperty(sb
				.toString());
		// Falls back to the plain name when the environment-specific value is missing or empty.
		if (value == null || value.length() <= 0) {
			value = PropertyStore.getProperty(name);
		}
		return value;
	}

	public static void disableUpdateCheck(final boolean b) {
		// Makes checkVersionHeader ignore high version statuses; nothing in this class clears the
		// flag again.
		updateCheckDisabled = true;
	}

	public static boolean isUpdateCheckDisabled() {
		return updateCheckDisabled;
	}

	// lets checked exceptions pass through without being declared
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			final Throwable thrown) throws T {
		// The cast to the type parameter is not checked at run time, so any Throwable is thrown as
		// is. The return type lets callers write throw rethrow(e) so the statement ends their
		// control flow.
		throw (T) thrown;
	}
}
