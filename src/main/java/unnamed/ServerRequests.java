package unnamed;

import com.garmin.obn.client.device.DeviceManager;
import com.garmin.obn.client.device.ResponseException;
import com.garmin.obn.client.device.StatusException;
import com.garmin.obn.client.i18n.LocaleManager;
import com.garmin.obn.client.rms.Preferences;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.ManagedModule;
import com.garmin.obn.client.sys.SystemProperties;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Static helpers that build request bundles and POST them over HTTP. Header values are read lazily
 * from system properties and cached in static fields.
 */
public final class ServerRequests implements ManagedModule
{
    /* locking */
    private static final byte[] lock = new byte[0];

    /* defaults */
    private static SubscriptionManager subscriptionManager;

    /* cache header Strings */
    private static String applicationId;
    private static String midletVersion;
    private static String serverVersion;
    private static String platformId;

    /* cached address result set size */
    private static String maxResults;

    /* update check support */
    private static boolean updateCheckDisabled = false;

    public final void init() {
    }

    public final void pause() {
    }

    public final void resume() {
    }

    public final void stop() {
    }

    /**
     * Sets the SubscriptionManager to use for all server interaction.
     * <br>
     * Setting the subscription manager to null has no effect.
     *
     * @param manager the <code>SubscriptionManager</code> to use
     */
    public static void setSubscriptionManager(SubscriptionManager manager) {
        // A null is ignored, so threads waiting in getSubscriptionManager keep blocking instead of
        // waking up to null.
        if (manager != null) {
            synchronized (lock) {
                subscriptionManager = manager;
                // This wakes every thread blocked in getSubscriptionManager.
                lock.notifyAll();
            }
        }
    }

    /**
     * Waits until a subscription manager has been set and returns it.
     */
    static SubscriptionManager getSubscriptionManager() {
        synchronized (lock) {
            // The condition is rechecked in a loop, so spurious wakeups go back to waiting.
            while (subscriptionManager == null) {
                try {
                    // An interrupt is swallowed and the thread waits again. The only way out is a
                    // manager being set.
                    lock.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            return subscriptionManager;
        }
    }

    public static ServerRequestTask createQueryRequest(Hashtable hashtable, ResultCallback callback) {
        // Every query bundle uses record number 1 and the Server-URL resolved for the current map
        // set.
        return createRequestBundle(hashtable, 1, getConfigValue("Server-URL"), callback);
    }

    /**
     * Element 0 of the vector is the header (protocol version and record number) and element 1 is
     * the caller's parameters.
     */
    public static ServerRequestTask createRequestBundle(Hashtable hashtable, int index, String serverUrl, ResultCallback callback) {

        Hashtable header = new Hashtable();

        // The protocol version property must be set, because Hashtable.put throws
        // NullPointerException on a null value.
        header.put(RecordCodec.versionKey, SystemProperties.getValue(RecordCodec.protocolVersionHeader));
        header.put(RecordCodec.recordNumKey, String.valueOf(index));

        Vector methods = new Vector();

        methods.addElement(header);
        methods.addElement(hashtable);

        return new ServerRequestTask(methods, callback, serverUrl);
    }

    public static FormRequest createDeviceInfoRequest(ResultCallback callback) {

        DeviceManager dm;
        FormRequest request;
        String param;

        // The body is null here; parameters are added one by one below.
        request = new FormRequest(null, callback);
        dm = DeviceManager.getInstance();

        // Only the device values that are non-null are sent, except this one, which is always
        // present.
        param = Integer.toString(dm.getBacklightAssist());
        request.setHeader("vendorId", param);
        Logger.getInstance().info("vendor: " + param);

        param = dm.getDeviceId();
        if (param != null) {
            request.setHeader("x-imei", param);
            Logger.getInstance().info("imei: " + param);
        }
        param = dm.getDeviceVersion();
        if (param != null) {
            request.setHeader("esn", param);
            Logger.getInstance().info("esn: " + param);
        }

        // A stored preference takes precedence over the device's own number. Any failure is only
        // logged, and the request still goes out without a number.
        try {
            param = Preferences.readString("phoneNumber");
            if (param == null) {
                param = DeviceManager.getPhoneNumber();
            }
            if (param != null) {
                // The same number is sent under both keys.
                request.setHeader("phoneNumber", param);
                request.setHeader("mdn", param);
            } else {
                Logger.getInstance().info("could not get phone number.");
            }
        } catch (Exception e) {
            Logger.getInstance().info("could not get phone number. Exception: " + e.toString());
        }
        param = dm.getNetworkOperator();
        if (param != null) {
            request.setHeader("imsi", param);
            Logger.getInstance().info("imsi: " + param);
        }
        param = dm.getDeviceLocale();
        if (param != null) {
            request.setHeader("pinNumber", param);
            Logger.getInstance().info("pinNumber: " + param);
        }

        // The request is marked ready only after every parameter has been added.
        request.setNotifyOnSuccess(true);
        return request;
    }

    /**
     * Searches for addresses like the specified one.
     *
     * @param callback    the ResultCallback to be invoked when a response is received
     * @param number      the address number component (may be null)
     * @param street      the address street component (may be null)
     * @param state       the address US state component (may be null)
     * @param city        the address city component (may be null)
     * @param postal      the address postal code component (may be null)
     * @param country     the address country component (may be null)
     * @param cityZipOnly if <i>false</i> the server is asked not to return
     *                    city or postal code matches
     * @return the request object
     */
    public static Loadable searchAddress(
        ResultCallback callback,
        String number,
        String street,
        String state,
        String city,
        String postal,
        String country,
        boolean cityZipOnly)
    {
        return buildAddressSearch(
            callback,
            number,
            street,
            null,
            state,
            city,
            postal,
            country,
            cityZipOnly,
            false,
            false);
    }

    /**
     * Searches for addresses like the specified address string.
     *
     * @param callback    the ResultCallback to be invoked when a response is received
     * @param address     the address string (may be null)
     * @param state       the address US state component (may be null)
     * @param city        the address city component (may be null)
     * @param postal      the address postal code component (may be null)
     * @param country     the address country component (may be null)
     * @param cityZipOnly if <i>false</i> the server is asked not to return
     *                    city or postal code matches
     * @return the request object
     */
    public static Loadable searchAddressByCode(
        ResultCallback callback,
        String address,
        String state,
        String city,
        String postal,
        String country,
        boolean cityZipOnly)
    {
        return buildAddressSearch(
            callback,
            null,
            null,
            address,
            state,
            city,
            postal,
            country,
            cityZipOnly,
            false,
            false);
    }

    /**
     * Searches for addresses like the specified one, asking the server to
     * split the results into fields and sort them by city.
     *
     * @param callback      the ResultCallback to be invoked when a response is received
     * @param street        the address street component (may be null)
     * @param state         the address US state component (may be null)
     * @param city          the address city component (may be null)
     * @param postal        the address postal code component (may be null)
     * @param country       the address country component (may be null)
     * @param addressExists not used
     * @return the request object
     */
    public static Loadable searchNearbyAddress(
        ResultCallback callback,
        String street,
        String state,
        String city,
        String postal,
        String country,
        boolean addressExists)
    {
        return buildAddressSearch(
            callback,
            null,
            street,
            null,
            state,
            city,
            postal,
            country,
            true,
            true,
            true);
    }

    /**
     * Internal address search helper method.
     *
     * @param callback    the ResultCallback to be invoked when a response is received
     * @param number      optional address house number
     * @param buildingName   optional address street name
     * @param address     optional address string; if given, number and street are ignored
     * @param state       optional address US state
     * @param city        optional address city
     * @param postal      optional address postal code
     * @param country     optional address country
     * @param cityZipOnly if <i>false</i> the server is asked not to return
     *                    city or postal code matches
     * @param splitAddr   asks the server to split addresses into fields
     * @param sortByCity   sort by city
     * @return the request object
     */
    private static Loadable buildAddressSearch(
        ResultCallback callback,
        String number,
        String buildingName,
        String address,
        String state,
        String city,
        String postal,
        String country,
        boolean cityZipOnly,
        boolean splitAddr,
        boolean sortByCity)
    {
        Hashtable h = new Hashtable();
        h.put(RecordCodec.activityTypeKey, RecordCodec.addressAltKey);
        // A non-empty address string takes precedence and number and street are dropped. Empty
        // strings are treated the same as null throughout.
        if (address != null && address.length() > 0) {
            h.put(RecordCodec.addressKey, address);
        } else {
            if (number != null && number.length() > 0) {
                h.put(RecordCodec.numberKey, number);
            }
            if (buildingName != null && buildingName.length() > 0) {
                h.put(RecordCodec.streetKey, buildingName);
            }
        }
        if (state != null && state.length() > 0) {
            h.put(RecordCodec.stateKey, state);
        }
        if (city != null && city.length() > 0) {
            h.put(RecordCodec.cityKey, city);
        }
        if (postal != null && postal.length() > 0) {
            h.put(RecordCodec.zipKey, postal);
        }
        if (country != null && country.length() > 0) {
            h.put(RecordCodec.countryKey, country);
        }
        // Each flag is sent only as "true"; when the flag is off, the key is left out entirely.
        if (!cityZipOnly) {
            h.put("nocityzip", "true");
        }
        if (splitAddr) {
            h.put("splitaddr", "true");
        }
        if (sortByCity) {
            h.put("sortbycity", "true");
        }
        // The result limit is read once, defaulting to "25", and reused afterwards. Later changes
        // to the property are not seen.
        if (maxResults == null) {
            String results = SystemProperties.getValue("Max-Number-Of-Address-Results");
            if (results == null) results = "25";
            maxResults = results;
        }
        h.put(
            RecordCodec.maxRecordNumKey,
            maxResults);

        // The language comes from the locale current when the request is built, not when it is
        // sent.
        h.put(RecordCodec.languageKey, String.valueOf(LocaleManager.getCurrentLocale().getIndex()));
        return createQueryRequest(h, callback);
    }

    /**
     * Searches for points of interest near the specified coordinates.
     *
     * @param callback    the ResultCallback to be invoked when a response is received
     * @param olat        latitude of search area center
     * @param olon        longitude of search area center
     * @param competitors competitor parameter string (may be null)
     * @param genType     type of generic business to find
     * @param genSubtype  subtype of generic business to find (may be null)
     * @param routeParms  route specific parameters (may be null or empty)
     * @param start       index of first record to return
     * @return the request object
     */
    public static Loadable searchPointOfInterest(
        ResultCallback callback,
        String olat,
        String olon,
        String competitors,
        String genType,
        String genSubtype,
        String routeParms,
        int start)
    {
        Hashtable h = new Hashtable();

        h.put(RecordCodec.activityTypeKey, RecordCodec.poiAction);
        // Hashtable rejects null values, so olat and olon must not be null or put throws
        // NullPointerException. The same holds for every unconditional put in these builders.
        h.put(RecordCodec.olatKey, olat);
        h.put(RecordCodec.olonKey, olon);
        // A competitor list takes precedence over the generic type. A subtype is only sent
        // together with a non-empty type.
        if (competitors != null && competitors.length() > 0) {
            h.put(RecordCodec.poiCategoryListKey, competitors);
        } else if (genType != null && genType.length() > 0) {
            h.put(RecordCodec.typeKey, genType);
            if (genSubtype != null && genSubtype.length() > 0) {
                h.put(RecordCodec.subtypeKey, genSubtype);
            }
        }
        // The caller's start is 0-based and the server's is 1-based. Start 0 sends "1", and start
        // 25 sends "26", the first record of the second 25-record page.
        h.put(RecordCodec.startRecordNumKey, String.valueOf(start + 1));
        h.put(RecordCodec.maxRecordNumKey, "25");
        h.put(RecordCodec.prefixNaCountryCodeKey, RecordCodec.oneValue);
        h.put(RecordCodec.languageKey, String.valueOf(LocaleManager.getCurrentLocale().getIndex()));
        if (routeParms != null && !"".equals(routeParms)) {
            h.put(RecordCodec.routeKey, routeParms);
        }
        return createQueryRequest(h, callback);
    }

    /**
     * Searches a boundary defined within the given square bounds
     * <p/>
     *
     * @param callback     the ResultCallback to be invoked when a response is received
     * @param minLatitude  minimum latitude
     * @param minLongitude minimum longitude
     * @param maxLatitude  maximum latitude
     * @param maxLongitude maximum longitude
     * @param cat          String of the category id (may be null or empty)
     * @param params       not used
     * @param aRetval      not used
     * @return the request object
     */
    public static Loadable searchWithinBounds(
        ResultCallback callback,
        int minLatitude,
        int minLongitude,
        int maxLatitude,
        int maxLongitude,
        String cat,
        String params,
        String aRetval)
    {
        Hashtable h = new Hashtable();
        h.put(RecordCodec.activityTypeKey, RecordCodec.poiAction);
        h.put("minlat", Integer.toString(minLatitude));
        h.put("minlong", Integer.toString(minLongitude));
        h.put("maxlat", Integer.toString(maxLatitude));
        h.put("maxlong", Integer.toString(maxLongitude));
        if (cat != null && cat.length() > 0) {
            h.put(RecordCodec.poiCategoryListKey, cat);
        }
        // A bounds search asks for up to 128 records in one response and sends no start record.
        // Coordinates go out as decimal integer strings.
        h.put(RecordCodec.maxRecordNumKey, "128");
        h.put(RecordCodec.prefixNaCountryCodeKey, RecordCodec.oneValue);
        h.put(RecordCodec.languageKey, String.valueOf(LocaleManager.getCurrentLocale().getIndex()));
        return createQueryRequest(h, callback);

    }

    /**
     * Searches for POIs by category near (and along) a specified route.
     *
     * @param callback    the ResultCallback to be invoked when a response is received
     * @param olat        latitude of search area center
     * @param olon        longitude of search area center
     * @param category    poi category name
     * @param routeParms  route specific parameters (may be null or empty)
     * @param start       index of first record to return
     * @return the request object
     */
    public static Loadable searchByCategory(
        ResultCallback callback,
        String olat,
        String olon,
        String category,
        String routeParms,
        int start)
    {
        Hashtable h = nameSearch(olat, olon, category, routeParms, start);
        h.put(RecordCodec.activityTypeKey, RecordCodec.poiAction);
        return createQueryRequest(h, callback);

    }

    /**
     * The fields of a search by name near a point: a page of 25 records from start.
     */
    private static Hashtable nameSearch(String olat, String olon, String name, String routeParms,
        int start)
    {
        Hashtable h = new Hashtable();

        h.put(RecordCodec.olatKey, olat);
        h.put(RecordCodec.olonKey, olon);
        // A null or empty name sends no name key at all.
        if (name != null && name.length() > 0) {
            h.put(RecordCodec.nameKey, name);
        }
        h.put(RecordCodec.startRecordNumKey, String.valueOf(start + 1));
        h.put(RecordCodec.maxRecordNumKey, "25");
        h.put(RecordCodec.prefixNaCountryCodeKey, RecordCodec.oneValue);
        h.put(RecordCodec.languageKey, String.valueOf(LocaleManager.getCurrentLocale().getIndex()));
        if (routeParms != null && !"".equals(routeParms)) {
            h.put(RecordCodec.routeKey, routeParms);
        }
        return h;
    }

    /**
     * Searches for places by name through the local search provider, near (and along) a route.
     *
     * @param callback    the ResultCallback to be invoked when a response is received
     * @param olat        latitude of search area center
     * @param olon        longitude of search area center
     * @param name        the name to search for (may be null or empty)
     * @param routeParms  route specific parameters (may be null or empty)
     * @param start       index of first record to return
     * @return the request object
     */
    public static Loadable searchLocalGoogle(
        ResultCallback callback,
        String olat,
        String olon,
        String name,
        String routeParms,
        int start)
    {
        Hashtable h = nameSearch(olat, olon, name, routeParms, start);
        h.put(RecordCodec.activityTypeKey, RecordCodec.localSearchAction);
        h.put(RecordCodec.providerKey, RecordCodec.googleXmlProvider);
        return createQueryRequest(h, callback);
    }

    /**
     * Searches for hotels near the given coordinates, sorted by distance.
     *
     * @param callback    the ResultCallback to be invoked when a response is received
     * @param olat        latitude of search area center
     * @param olon        longitude of search area center
     * @param radius      search radius; only sent if greater than zero
     * @param routeParms  route specific parameters (may be null or empty)
     * @return the request object
     */
    public static Loadable requestNearbyByDistance(
        ResultCallback callback,
        String olat,
        String olon,
        int radius,
        String routeParms)
    {
        Hashtable h = new Hashtable();

        h.put(RecordCodec.activityTypeKey, RecordCodec.hotelsAction);
        h.put(RecordCodec.olatKey, olat);
        h.put(RecordCodec.olonKey, olon);
        h.put(RecordCodec.sortByKey, "distance");
        // A radius of zero or less leaves the radius field out.
        if (radius > 0) {
            h.put(RecordCodec.radiusKey, String.valueOf(radius));
        }
        h.put(RecordCodec.languageKey, String.valueOf(LocaleManager.getCurrentLocale().getIndex()));
        if (routeParms != null && !"".equals(routeParms)) {
            h.put(RecordCodec.routeKey, routeParms);
        }
        return createRequestBundle(h, 20, getConfigValue("Server-URL"), callback);
    }

    /**
     * Asks for the next page of a hotel search, named by the cache location and key the server
     * returned in the meta record of the previous page.
     *
     * @param callback      the ResultCallback to be invoked when a response is received
     * @param cacheLocation the cache location of the previous page
     * @param cacheKey      the cache key of the previous page
     * @param routeParms    route specific parameters (may be null or empty)
     * @return the request object
     */
    public static Loadable requestPlacesNearPoint(
        ResultCallback callback,
        String cacheLocation,
        String cacheKey,
        String routeParms)
    {
        Hashtable h = new Hashtable();

        h.put(RecordCodec.activityTypeKey, RecordCodec.hotelsAction);
        h.put(RecordCodec.cacheKeyName, cacheKey);
        h.put(RecordCodec.cacheLocationKey, cacheLocation);
        h.put(RecordCodec.sortByKey, "distance");
        h.put(RecordCodec.languageKey, String.valueOf(LocaleManager.getCurrentLocale().getIndex()));
        if (routeParms != null && !"".equals(routeParms)) {
            h.put(RecordCodec.routeKey, routeParms);
        }
        return createRequestBundle(h, 25, getConfigValue("Server-URL"), callback);
    }

    /**
     * Asks for the details of one hotel.
     *
     * @param callback the ResultCallback to be invoked when a response is received
     * @param hotelId  the hotel id from a hotel search result
     * @return the request object
     */
    public static Loadable requestPlaceById(ResultCallback callback, String hotelId) {
        Hashtable h = new Hashtable();

        h.put(RecordCodec.activityTypeKey, RecordCodec.hotelInfoAction);
        h.put(RecordCodec.hotelIdKey, hotelId);
        h.put(RecordCodec.languageKey, String.valueOf(LocaleManager.getCurrentLocale().getIndex()));
        return createRequestBundle(h, 25, getConfigValue("Server-URL"), callback);
    }

    /**
     * Creates a debug request carrying the given message as a URL-encoded form parameter.
     *
     * @param callback the ResultCallback to be invoked when a response is received
     * @param message  the debug message
     * @return the request object
     */
    public static Loadable sendDebugLog(ResultCallback callback, String message) {
        // The body is a complete form-encoded string, sent as a FormRequest rather than a query
        // bundle.
        StringBuffer buffer = new StringBuffer("activityType=debug");
        buffer.append("&message=");
        try {
            GeoUtil.urlEncode(message, buffer);
        } catch (Exception e) {
            // ignore; whatever was encoded is still sent
        }
        FormRequest request = new FormRequest(buffer.toString(), callback);
        request.setNotifyOnSuccess(true);
        return request;
    }

    /**
     * Searches for gas prices for a certain category
     *
     * @param callback    the ResultCallback to be invoked when a response is received
     * @param olat        latitude of search area center
     * @param olon        longitude of search area center
     * @param gasName     gas price category to search
     * @param gasCategory not used
     * @param routeParms  route specific parameters (may be null or empty)
     * @param start       index of first record to return
     * @return the request object
     */
    public static Loadable searchWithOffset(
        ResultCallback callback,
        String olat,
        String olon,
        String gasName,
        int gasCategory,
        String routeParms,
        int start)
    {

        Hashtable h = new Hashtable();
        h.put(RecordCodec.activityTypeKey, RecordCodec.gasPricesKey);
        h.put(RecordCodec.olatKey, olat);
        h.put(RecordCodec.olonKey, olon);
        h.put(RecordCodec.categoryIndexKey, gasName);
        h.put(RecordCodec.prefixNaCountryCodeKey, RecordCodec.oneValue);
        h.put(RecordCodec.startRecordNumKey, String.valueOf(start + 1));
        h.put(RecordCodec.maxRecordNumKey, "25");
        h.put(RecordCodec.languageKey, String.valueOf(LocaleManager.getCurrentLocale().getIndex()));
        if (routeParms != null && !"".equals(routeParms)) {
            h.put(RecordCodec.routeKey, routeParms);
        }
        return createQueryRequest(h, callback);

    }

    /**
     * Searches for traffic.
     *
     * @param callback       the ResultCallback to be invoked when a response is received
     * @param closestRecipt  latitude of search area
     * @param farRecipt      longitude of search area
     * @param distanceRadius search radius; only sent if greater than zero
     * @return the request object
     */
    public static Loadable searchWithLimit(
        ResultCallback callback,
        String closestRecipt,
        String farRecipt,
        int distanceRadius)
    {
        Hashtable h = new Hashtable();

        h.put(RecordCodec.activityTypeKey, RecordCodec.trafficAction);
        h.put(RecordCodec.olatKey, closestRecipt);
        h.put(RecordCodec.olonKey, farRecipt);
        // Zero or negative radii are left out, so the server's default applies.
        if (distanceRadius > 0) {
            h.put(RecordCodec.radiusKey, String.valueOf(distanceRadius));
        }
        int languageId = LocaleManager.getCurrentLocale().getIndex();
        // A locale language id of 0 is replaced by 10 only when the map set is 3. Every other
        // combination sends the locale id unchanged.
        if (languageId == 0) {
            Integer mapSetInteger = SystemProperties.getIntegerValue(SettingKeys.mapSet);
            if (mapSetInteger != null && mapSetInteger.intValue() == 3) {
                languageId = 10;
            }
        }
        h.put(RecordCodec.languageKey, String.valueOf(languageId));
        return createQueryRequest(h, callback);

    }

    /**
     * Sends extended PVTs for server storage.
     *
     * @param callback the ResultCallback to be invoked when a response is received
     * @param speed    current speed
     * @param heading  current heading
     * @param olat     current latitude
     * @param olon     current longitude
     * @return the request object
     */
    public static Loadable searchByCoordinates(
        ResultCallback callback,
        String speed,
        String heading,
        String olat,
        String olon)
    {
        Hashtable h = new Hashtable();

        // All four values must be non-null, because each goes into a Hashtable unconditionally.
        h.put(RecordCodec.activityTypeKey, RecordCodec.trafficProbeAction);
        h.put(RecordCodec.olatKey, olat);
        h.put(RecordCodec.olonKey, olon);
        h.put(RecordCodec.headingKey, heading);
        h.put(RecordCodec.speedKey, speed);
        return createQueryRequest(h, callback);
    }

    /**
     * Null doubles as "not loaded", so a missing property is queried again on every call.
     */
    public static String getApplicationId() {
        if (applicationId == null) {
            applicationId = SystemProperties.getValue("Application-ID");
        }
        return applicationId;
    }

    public static String getMidletVersion() {
        if (midletVersion == null) {
            midletVersion = SystemProperties.getValue("MIDlet-Version");
        }
        return midletVersion;
    }

    public static String getServerVersion() {
        if (serverVersion == null) {
            serverVersion = SystemProperties.getValue("OBN-Server-Version");
        }
        return serverVersion;
    }

    public static String getPlatformId() {
        if (platformId == null) {
            platformId = SystemProperties.getValueOrDefault("Platform-Id", "unknown");
        }
        return platformId;
    }

    /**
     * Performs the specified server request, receiving response data into the specified Loadable.
     *
     * @param loadable     the Loadable to receive the results of the request (must not be null).
     * @param aRetval      the request body
     * @param requestNonce not used
     */
    public static void sendRequest(Loadable loadable, String aRetval, boolean requestNonce)
        throws StatusException {
        // Uses the default timeout and no nonce; requestNonce is not passed on.
        sendRequestWithRetry(loadable, aRetval, -1, false);
    }

    /**
     * Performs the specified server request, receiving response data into the specified Loadable.
     * The request is tried up to two times; status and coded exceptions are not retried.
     *
     * @param loadable        the Loadable to receive the results of the request (must not be null).
     * @param aReturn         the request body
     * @param aSingleRequestTimeout a timeout for the request to last; negative for the default
     * @param aRequestNonce   passed on when opening the connection
     */
    public static void sendRequestWithRetry(
        Loadable loadable, String aReturn, long aSingleRequestTimeout, boolean aRequestNonce)
        throws StatusException
    {

        DataInputStream input;
        Exception lastTx = null;
        // Two attempts in total, with a fresh connection each time.
        int counter = 2;
        byte[] bytea;
        HttpConnection con;
        OutputStream output;
        String txnKey = null;

        DeviceManager.getInstance();
        // This blocks until a subscription manager has been set. The key is fetched once and
        // reused for both attempts.
        txnKey = getSubscriptionManager().getTransactionKey();
        // This is paired with the finally below, so the PVT cache is drained on success, on retry
        // exhaustion and on any rethrow.
        PvtFlags.drainPvts();
        try {
            // Encoded with the platform default charset. Content-Length below is this byte count,
            // not the string length, so multibyte text such as "é" counts 2 in UTF-8.
            bytea = aReturn.getBytes();
            while (counter > 0) {
                try {
                    // A negative timeout selects the overload without an explicit timeout.
                    if (aSingleRequestTimeout < 0) {
                        con = DeviceManager.getInstance().openConnection(
                            getConfigValue("Server-URL"),
                            3,
                            true,
                            aRequestNonce);
                    } else {
                        con = DeviceManager.getInstance().openConnection(
                            getConfigValue("Server-URL"),
                            3,
                            true,
                            aSingleRequestTimeout,
                            aRequestNonce);
                    }
                    // The inner finally closes the connection on every path, including the
                    // ResponseException and header exceptions thrown below.
                    try {
                        con.setRequestMethod(HttpConnection.POST);
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        con.setRequestProperty("Content-Length", String.valueOf(bytea.length));
                        con.setRequestProperty("txnKey", txnKey);
                        setCommonHeaders(con);

                        output = con.openDataOutputStream();
                        // The output stream is closed before the response code is read, so the
                        // whole body has been written when the connection moves to reading.
                        try {
                            output.write(bytea);
                            PvtFlags.addBytesOut(bytea.length);
                        } finally {
                            StreamCloser.closeQuietly(output);
                        }

                        if (con.getResponseCode() != HttpConnection.HTTP_OK) {
                            throw new ResponseException(con.getResponseCode());
                        }

                        // The version check runs first, so a required update takes precedence over
                        // a transaction error. Both run before the body is opened, so the loadable
                        // never sees the body of a rejected response.
                        ServerRequests.checkVersionHeader(con);
                        ServerRequests.checkErrorHeader(con);

                        input = con.openDataInputStream();
                        try {
                            // This counts what available() reports at this moment, which can be
                            // less than what load later consumes.
                            PvtFlags.addBytesIn(input.available());
                            loadable.load(input);
                        } finally {
                            StreamCloser.closeQuietly(input);
                        }
                    } finally {
                        StreamCloser.closeQuietly(con);
                    }

                    // Success returns at once; the outer finally still drains the PVT cache.
                    return;

                } catch (Exception t) {
                    lastTx = t;
                    // StatusException and CodedException propagate at once. Any other exception,
                    // including a non-200 ResponseException, uses up one attempt and the loop
                    // tries again.
                    if (t instanceof StatusException || t instanceof CodedException) {
                        // sneakyThrow lets checked exceptions leave without a throws clause. The
                        // throw keyword only satisfies the compiler's flow analysis.
                        throw sneakyThrow(t);
                    }
                    counter--;
                }
            }
            // This always holds here, because the loop only ends without returning after the catch
            // has set lastTx.
            if (lastTx != null) {
                throw sneakyThrow(lastTx);
            }

        } finally {
            PvtFlags.drainPvtCache();
        }
    }

    /**
     * capabilities is sent whenever the property is non-null, Telstra-UID only when non-empty, and
     * Xora-User-ID whenever non-null, even if empty.
     */
    static void setCommonHeaders(HttpConnection con) throws IOException {
        con.setRequestProperty("appId", getApplicationId());
        con.setRequestProperty("appVersion", getMidletVersion());
        con.setRequestProperty("serverVersion", getServerVersion());
        con.setRequestProperty("deviceModelId", DeviceManager.getInstance().getModelId());
        con.setRequestProperty("platformId", getPlatformId());
        String capabilities = SystemProperties.getValue("Worker-Capabilities");
        if (capabilities != null) {
            con.setRequestProperty("capabilities", capabilities);
        }
        String telstra = SystemProperties.getValue("Telstra-UID");
        if (telstra != null && telstra.length() > 0) {
            con.setRequestProperty("x-up-telstra-uid", telstra);
        }
        String xoradfn = SystemProperties.getValue("Xora-User-ID");
        if (xoradfn != null) {
            con.setRequestProperty("Xora-User-ID", xoradfn);
        }
    }

    static void checkVersionHeader(HttpConnection connection) throws IOException {
        String versionStatus = connection.getHeaderField("versionStatus");
        if (versionStatus != null) {
            try {
                int status = Integer.parseInt(versionStatus);
                // Statuses of 9 and above become a CodedException carrying the update URL, which
                // may be null. Lower statuses are ignored, and so is everything once update checks
                // are disabled.
                if (status >= 9 && !updateCheckDisabled) {
                    final String updateUrl = connection.getHeaderField("updateUrl");
                    throw sneakyThrow(new CodedException(updateUrl, status));
                }
            } catch (NumberFormatException nfe) {
                // A non-numeric versionStatus maps to transaction error 20. The CodedException
                // thrown above is not caught here.
                throw sneakyThrow(new TransactionException(20));
            }
        }
    }

    private static void checkErrorHeader(HttpConnection con) throws IOException {
        String statusVal = con.getHeaderField(RecordCodec.transactionStatusKey);
        int status;
        // An absent or empty status header means success, as does status 0 below.
        if (statusVal == null || statusVal.length() <= 0) {
            return;
        }
        try {
            status = Integer.parseInt(statusVal);
            if (status == 0) {
                return;
            }
        } catch (NumberFormatException nfe) {
            // A non-numeric status uses the same code 20 as a malformed version header.
            throw sneakyThrow(new TransactionException(20));
        }
        // Status 15 reloads the subscription manager before the exception propagates. This call
        // blocks if no manager is set yet.
        if (status == 15) {
            getSubscriptionManager().reload();
        }
        throw sneakyThrow(new TransactionException(status));
    }

    public static String getConfigValue(final String aKey) {


        StringBuffer buffer = new StringBuffer();
        // Builds a key per map set; map set 3 gives "Server-URL-3". If the map set property is
        // null, StringBuffer appends "null" ("Server-URL-null"), and that key normally falls
        // through to the plain key.
        buffer.append(aKey).append('-').append(SystemProperties.getIntegerValue(SettingKeys.mapSet));
        String value = SystemProperties.getValue(buffer.toString());
        // An empty per-map-set value counts as missing, so the plain key is used.
        if (value == null || value.length() <= 0) {
            value = SystemProperties.getValue(aKey);
        }
        return value;
    }

    /**
     * Disables this server request utility's use of update checks.
     *
     * @param flag ignored; the check is always disabled
     */
    public static void setUpdateCheckDisabled(boolean flag) {
        updateCheckDisabled = true;
    }

    /**
     * @return <code>true</code> if update check is disabled
     */
    public static boolean isUpdateCheckDisabled() {
        return updateCheckDisabled;
    }

    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown unchanged and no
        // wrapper is ever returned.
        throw (T) thrown;
    }
}
