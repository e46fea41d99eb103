/*
 * Builds request descriptions for a remote location and account service and sends encoded bodies
 * to it over HTTP POST. Most public methods put a header Hashtable (protocol version and record
 * number) and a command Hashtable keyed by RecordCodec constants into a Vector, then wrap it in a
 * SubscriptionTask whose server URL comes from resolveServerUrl. performRequest is the transport:
 * it opens a connection through PhoneDevice, sets identifying headers, writes a given body, checks
 * the HTTP code and the versionStatus and transaction status headers, and hands the response
 * stream to a given Loadable. It gives up after two failed attempts. Configuration values are read
 * through AppConfig, and several are cached in static fields that every caller shares.
 */
package unnamed;

import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.Module;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Implements Module, but every field is static, so instances carry no state of their own and the
 * lifecycle hooks have nothing to do.
 */
public final class ServerRequests implements Module
{
    /**
     * Fallback returned by getClientId when the last-language setting is absent or empty.
     */
    private static String defaultPlatformId = "0";
    /**
     * Lazily filled caches for the matching AppConfig properties. A null property stays null and
     * is looked up again on the next call.
     */
    private static String applicationId = null;
    private static String midletVersion = null;
    private static String serverVersion = null;
    private static String deviceModelId = null;
    private static String platformId = null;
    /**
     * Holds the Max-Number-Of-Address-Results property, or "25" when it is absent. It is read once
     * and then reused by every address search.
     */
    private static String maxResultsSetting;
    /**
     * Read by performRequest. While it is false, a versionStatus header of 9 or more aborts the
     * request with a ServiceException.
     */
    private static boolean updatePromptSuppressed = false;
    
    /**
     * Empty Module lifecycle hooks. This class has no threads or connections to start or stop
     * between calls.
     */
    public final void start2() {
    }
    
    public final void pause() {
    }
    
    public final void resume() {
    }
    
    public final void stop() {
    }
    
    /**
     * Shared builder for the three address searches. It returns a SubscriptionTask for the
     * "Server-URL" endpoint, and only non-empty text fields are added. The three booleans become
     * string flags, and each flag is sent only when it differs from the default. For example,
     * includeCityZip=false adds nocityzip=true.
     */
    private static Loadable buildAddressRequest(final ResultListener listener, final String group, final String street, final String state, final String city, final String zip, final String country, final boolean includeCityZip, final boolean splitAddr, final boolean sortby) {
        // The header table goes into the Vector first and the command table second. Every builder
        // in this class keeps that order.
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        // Hashtable rejects null values, so the protocol-version property must be configured or
        // this put throws NullPointerException.
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.addressCommandKey);
        // A null group with a non-empty street sends the whole street string under the single
        // address key. Otherwise group and street travel separately as number and street. For
        // example, group "12" and street "Main St" become numberKey=12 and streetKey=Main St.
        if (group == null && street != null && street.length() > 0) {
            obj2.put(RecordCodec.addressKey, street);
        }
        else {
            if (group != null && group.length() > 0) {
                obj2.put(RecordCodec.numberKey, group);
            }
            if (street != null && street.length() > 0) {
                obj2.put(RecordCodec.streetKey, street);
            }
        }
        if (state != null && state.length() > 0) {
            obj2.put(RecordCodec.stateKey, state);
        }
        if (city != null && city.length() > 0) {
            obj2.put(RecordCodec.cityKey, city);
        }
        if (zip != null && zip.length() > 0) {
            obj2.put(RecordCodec.zipKey, zip);
        }
        if (country != null && country.length() > 0) {
            obj2.put(RecordCodec.countryKey, country);
        }
        if (!includeCityZip) {
            obj2.put("nocityzip", "true");
        }
        if (splitAddr) {
            obj2.put("splitaddr", "true");
        }
        if (sortby) {
            obj2.put("sortbycity", "true");
        }
        // The limit is resolved on the first address search and cached. Later changes to the
        // property are not seen until the class is reloaded.
        if (ServerRequests.maxResultsSetting == null) {
            final String property = AppConfig.getProperty("Max-Number-Of-Address-Results");
            ServerRequests.maxResultsSetting = ((property == null) ? "25" : property);
        }
        obj2.put(RecordCodec.maxRecordNumKey, ServerRequests.maxResultsSetting);
        // The language field carries getClientId's result, which is the stored last-language
        // setting or "0".
        obj2.put(RecordCodec.languageKey, ServerRequests.getClientId());
        v.addElement(obj2);
        // The task is only built and configured here. Running it is left to the caller.
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("Server-URL"));
        return subscriptionTask;
    }
    
    /**
     * Passes s as the group, so a null s gives the single-address form and a non-null s gives the
     * number/street form. Splitting and sorting are off.
     */
    public static Loadable searchAddress(final ResultListener listener, final String s, final String s2, final String s3, final String s4, final String s5, final String s6, final boolean b) {
        return buildAddressRequest(listener, s, s2, s3, s4, s5, s6, b, false, false);
    }
    
    /**
     * Always passes a null group, so a non-empty street is sent whole under the address key.
     */
    public static Loadable searchAddressNear(final ResultListener listener, final String street, final String state, final String city, final String zip, final String country, final boolean includeCityZip) {
        return buildAddressRequest(listener, null, street, state, city, zip, country, includeCityZip, false, false);
    }
    
    /**
     * Passes group "0", which is non-empty and so is sent as the number field. It always includes
     * city/zip and sets both splitaddr and sortbycity.
     */
    public static Loadable searchAddressSorted(final ResultListener listener, final String street, final String state, final String city, final String zip, final String country, final boolean b) {
        return buildAddressRequest(listener, "0", street, state, city, zip, country, true, true, true);
    }
    
    /**
     * POI search around the origin coordinates s and s2, which must be non-null because Hashtable
     * rejects null values. n is the zero-based offset of the page to fetch, and pages hold at most
     * 25 records.
     */
    public static Loadable searchPoi(final ResultListener listener, final String s, final String s2, final String s3, final String s4, final String s5, final String s6, final int n) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.poiCmd);
        obj2.put(RecordCodec.olatKey, s);
        obj2.put(RecordCodec.olonKey, s2);
        // A non-empty category list wins, and type and subtype are then ignored. The subtype is
        // sent only when a non-empty type is also sent.
        if (s3 != null && s3.length() > 0) {
            obj2.put(RecordCodec.poiCategoryListKey, s3);
        }
        else if (s4 != null && s4.length() > 0) {
            obj2.put(RecordCodec.typeKey, s4);
            if (s5 != null && s5.length() > 0) {
                obj2.put(RecordCodec.subtypeKey, s5);
            }
        }
        // The server's start record is one-based. An offset of 0 becomes "1", and 25 becomes "26"
        // for the second page.
        obj2.put(RecordCodec.startRecordNumKey, String.valueOf(n + 1));
        obj2.put(RecordCodec.maxRecordNumKey, "25");
        obj2.put(RecordCodec.prefixNACountryCodeKey, RecordCodec.oneValue);
        obj2.put(RecordCodec.languageKey, getClientId());
        // The route field is added only for a non-null, non-empty s6. The same test is used for
        // the route argument in every builder that takes one.
        if (s6 != null && !"".equals(s6)) {
            obj2.put(RecordCodec.routeKey, s6);
        }
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("Server-URL"));
        return subscriptionTask;
    }
    
    /**
     * POI search inside a box given as integer corner values. It sends up to 128 records in one
     * response and has no paging offset.
     */
    public static Loadable searchInBoundingBox(final ResultListener listener, final int n, final int n2, final int n3, final int n4, final String s, final String s2, final String s3) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.poiCmd);
        // The corners are sent as plain decimal strings with no scaling. For example, n=-1234 is
        // sent as "-1234".
        obj2.put("minlat", Integer.toString(n));
        obj2.put("minlong", Integer.toString(n2));
        obj2.put("maxlat", Integer.toString(n3));
        obj2.put("maxlong", Integer.toString(n4));
        if (s != null && s.length() > 0) {
            obj2.put(RecordCodec.poiCategoryListKey, s);
        }
        obj2.put(RecordCodec.maxRecordNumKey, "128");
        obj2.put(RecordCodec.prefixNACountryCodeKey, RecordCodec.oneValue);
        obj2.put(RecordCodec.languageKey, getClientId());
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("Server-URL"));
        return subscriptionTask;
    }
    
    /**
     * Name search near the origin coordinates with the same 25-record paging as searchPoi. The
     * name is added only when non-empty.
     */
    public static Loadable searchPlacesPaged(final ResultListener listener, final String s, final String s2, final String s3, final String s4, final int n) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.poiCmd);
        obj2.put(RecordCodec.olatKey, s);
        obj2.put(RecordCodec.olonKey, s2);
        if (s3 != null && s3.length() > 0) {
            obj2.put(RecordCodec.nameKey, s3);
        }
        obj2.put(RecordCodec.startRecordNumKey, String.valueOf(n + 1));
        obj2.put(RecordCodec.maxRecordNumKey, "25");
        obj2.put(RecordCodec.prefixNACountryCodeKey, RecordCodec.oneValue);
        obj2.put(RecordCodec.languageKey, getClientId());
        if (s4 != null && !"".equals(s4)) {
            obj2.put(RecordCodec.routeKey, s4);
        }
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("Server-URL"));
        return subscriptionTask;
    }
    
    /**
     * Runs the "localsearch" activity with a fixed provider value. Its origin, name, paging and
     * route handling match searchPlacesPaged.
     */
    public static Loadable searchLocalGoogle(final ResultListener listener, final String s, final String s2, final String s3, final String s4, final int n) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, "localsearch");
        obj2.put("provider", "googleXml");
        obj2.put(RecordCodec.olatKey, s);
        obj2.put(RecordCodec.olonKey, s2);
        if (s3 != null && s3.length() > 0) {
            obj2.put(RecordCodec.nameKey, s3);
        }
        obj2.put(RecordCodec.startRecordNumKey, String.valueOf(n + 1));
        obj2.put(RecordCodec.maxRecordNumKey, "25");
        obj2.put(RecordCodec.prefixNACountryCodeKey, RecordCodec.oneValue);
        obj2.put(RecordCodec.languageKey, getClientId());
        if (s4 != null && !"".equals(s4)) {
            obj2.put(RecordCodec.routeKey, s4);
        }
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("Server-URL"));
        return subscriptionTask;
    }
    
    /**
     * Sends only the coordinates. Unlike most builders it adds no language field.
     */
    public static Loadable requestLocationDetails(final ResultListener listener, final String s, final String s2) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.stateFromLatLonCmd);
        obj2.put(RecordCodec.olatKey, s);
        obj2.put(RecordCodec.olonKey, s2);
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("Server-URL"));
        return subscriptionTask;
    }
    
    /**
     * Nearby search sorted by distance. The header's record number is "20" instead of the usual
     * "1".
     */
    public static Loadable requestNearbyByDistance(final ResultListener listener, final String s, final String s2, final int n, final String s3) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "20");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.nearbySearchCmd);
        obj2.put(RecordCodec.olatKey, s);
        obj2.put(RecordCodec.olonKey, s2);
        obj2.put(RecordCodec.sortKey, "distance");
        // A radius of zero or less is left out entirely rather than sent.
        if (n > 0) {
            obj2.put(RecordCodec.radiusKey, String.valueOf(n));
        }
        obj2.put(RecordCodec.languageKey, getClientId());
        if (s3 != null && !"".equals(s3)) {
            obj2.put(RecordCodec.routeKey, s3);
        }
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("Server-URL"));
        return subscriptionTask;
    }
    
    /**
     * Looks up one entry by the id s. The header's record number is "25", and the command carries
     * only the id and the language.
     */
    public static Loadable requestPlaceById(final ResultListener listener, final String s) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "25");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.hotelInfoCmd);
        obj2.put(RecordCodec.hotelIdKey, s);
        obj2.put(RecordCodec.languageKey, getClientId());
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("Server-URL"));
        return subscriptionTask;
    }
    
    /**
     * Sends the coordinates and the language under the details-by-coordinates command. It has no
     * paging or limit.
     */
    public static Loadable requestDetailsByCoords(final ResultListener listener, final String s, final String s2, final int n) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.detailsByCoordsCmd);
        obj2.put(RecordCodec.olatKey, s);
        obj2.put(RecordCodec.olonKey, s2);
        obj2.put(RecordCodec.languageKey, getClientId());
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("Server-URL"));
        return subscriptionTask;
    }
    
    /**
     * Free-text search near the origin. The search text s3 must be non-null for the Hashtable put
     * to succeed. n2 is the zero-based page offset.
     */
    public static Loadable requestTextSearch(final ResultListener listener, final String s, final String s2, final String s3, final int n, final String s4, final int n2) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.textSearchCmd);
        obj2.put(RecordCodec.olatKey, s);
        obj2.put(RecordCodec.olonKey, s2);
        obj2.put(RecordCodec.searchTextKey, s3);
        obj2.put(RecordCodec.prefixNACountryCodeKey, RecordCodec.oneValue);
        obj2.put(RecordCodec.startRecordNumKey, String.valueOf(n2 + 1));
        obj2.put(RecordCodec.maxRecordNumKey, "25");
        obj2.put(RecordCodec.languageKey, getClientId());
        if (s4 != null && !"".equals(s4)) {
            obj2.put(RecordCodec.routeKey, s4);
        }
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("Server-URL"));
        return subscriptionTask;
    }
    
    /**
     * Nearby search like requestNearbyByDistance, but the coordinates go under the point keys
     * instead of the origin keys. It has no radius, and the header record number is "25".
     */
    public static Loadable requestPlacesNearPoint(final ResultListener listener, final String s, final String s2, final String s3) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "25");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.nearbySearchCmd);
        // s is the latitude and s2 the longitude, even though the longitude is put first.
        // Hashtable order does not matter.
        obj2.put(RecordCodec.pointLonKey, s2);
        obj2.put(RecordCodec.pointLatKey, s);
        obj2.put(RecordCodec.sortKey, "distance");
        obj2.put(RecordCodec.languageKey, getClientId());
        if (s3 != null && !"".equals(s3)) {
            obj2.put(RecordCodec.routeKey, s3);
        }
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("Server-URL"));
        return subscriptionTask;
    }
    
    /**
     * Sends only a city name and the language under the "cityCenter" activity.
     */
    public static Loadable requestCityCenter(final ResultListener listener, final String s, final String s2) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, "cityCenter");
        obj2.put(RecordCodec.cityKey, s);
        obj2.put(RecordCodec.languageKey, getClientId());
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("Server-URL"));
        return subscriptionTask;
    }
    
    /**
     * Asks for a fixed count of 5 nearby results around the coordinates.
     */
    public static Loadable requestNearbyPlaces(final ResultListener listener, final String s, final String s2, final int n) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.nearbyPlacesCmd);
        obj2.put(RecordCodec.olatKey, s);
        obj2.put(RecordCodec.olonKey, s2);
        obj2.put(RecordCodec.resultCountKey, String.valueOf(5));
        obj2.put(RecordCodec.languageKey, getClientId());
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("Server-URL"));
        return subscriptionTask;
    }
    
    /**
     * Account request sent to the "User-Account-Server-URL" endpoint instead of the default one.
     * It sets its own server version from the User-Account-Server-Version property.
     */
    public static Loadable requestUserAccount(final ResultListener listener, final String s, final boolean b) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.getLocationLabelsCmd);
        obj2.put(RecordCodec.pidKey, s);
        String s2;
        // The boolean is sent as RecordCodec's one or zero value.
        if (b) {
            s2 = RecordCodec.oneValue;
        }
        else {
            s2 = RecordCodec.zeroValue;
        }
        obj2.put(RecordCodec.locAssocIndKey, s2);
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("User-Account-Server-URL"));
        subscriptionTask.setServerVersion(AppConfig.getProperty("User-Account-Server-Version"));
        return subscriptionTask;
    }
    
    /**
     * Paged lookup by the id s on the account endpoint. n is the zero-based offset, so the request
     * asks for records n+1 through n+25.
     */
    public static Loadable requestAccountLookup(final ResultListener listener, final String s, final String s2, final String s3, final String s4, final int n) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.getLocationCmd);
        obj2.put(RecordCodec.pidKey, s);
        obj2.put(RecordCodec.normalizePhoneNumKey, RecordCodec.oneValue);
        obj2.put(RecordCodec.prefixNACountryCodeKey, RecordCodec.oneValue);
        if (s2 != null && s2.length() > 0) {
            obj2.put(RecordCodec.labelNameKey, s2);
        }
        // The coordinates are sent only as a pair. If either one is null, both are left out.
        if (s3 != null && s4 != null) {
            obj2.put(RecordCodec.olatKey, s3.toString());
            obj2.put(RecordCodec.olonKey, s4.toString());
        }
        obj2.put(RecordCodec.startRecordNumKey, String.valueOf(n + 1));
        obj2.put(RecordCodec.maxRecordNumKey, "25");
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("User-Account-Server-URL"));
        subscriptionTask.setServerVersion(AppConfig.getProperty("User-Data-Server-Version"));
        return subscriptionTask;
    }
    
    /**
     * Sends the route id, waypoint id and coordinates. All four strings must be non-null because
     * Hashtable rejects null values.
     */
    public static Loadable requestRouteWaypoint(final ResultListener listener, final String s, final String s2, final String s3, final String s4) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.routeWaypointCmd);
        obj2.put(RecordCodec.olatKey, s3);
        obj2.put(RecordCodec.olonKey, s4);
        obj2.put(RecordCodec.waypointIdKey, s2);
        obj2.put(RecordCodec.routeIdKey, s);
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("Server-URL"));
        return subscriptionTask;
    }
    
    /**
     * Sends a caller-built command table after the standard header. The caller must supply every
     * field, including the activity type, since nothing is added to it here.
     */
    public static Loadable submitRequest(final Hashtable hashtable, final ResultListener listener) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        v.addElement(hashtable);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("Server-URL"));
        return subscriptionTask;
    }
    
    /**
     * Sends a place record to the account endpoint with the update-location command. placeRecord,
     * its address and its location source must be non-null, and so must every field copied into
     * the table.
     */
    public static Loadable submitUserProfile(final ResultListener listener, final String s, final PlaceRecord placeRecord, final String s2) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        String lid = placeRecord.getLid();
        // The record's own lid is kept only when it exists and the record's source is KIND_PORTAL.
        // Any other record is sent with lid "-1".
        if (lid == null || !placeRecord.getLocationSource().equals(PlaceRecord.KIND_PORTAL)) {
            lid = "-1";
        }
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.updateLocationCmd);
        obj2.put(RecordCodec.locationFlagKey, RecordCodec.zeroValue);
        obj2.put(RecordCodec.lidKey, lid);
        obj2.put(RecordCodec.pidKey, s);
        obj2.put(RecordCodec.preserveLabelsKey, RecordCodec.oneValue);
        obj2.put(RecordCodec.nameKey, placeRecord.getName());
        obj2.put(RecordCodec.addressKey, placeRecord.getAddress().getAddressLine());
        obj2.put(RecordCodec.cityKey, placeRecord.getAddress().getCity());
        obj2.put(RecordCodec.stateKey, placeRecord.getAddress().getState());
        obj2.put(RecordCodec.zipKey, placeRecord.getAddress().getZip());
        obj2.put(RecordCodec.phoneKey, placeRecord.getPhone());
        obj2.put(RecordCodec.phoneDisplayKey, placeRecord.getFormattedPhone());
        obj2.put(RecordCodec.dlatKey, placeRecord.getLatitude());
        obj2.put(RecordCodec.dlonKey, placeRecord.getLongitude());
        if (s2 != null && s2.length() > 0) {
            // The label key is sent with a "+" prefix. The label is added only when it is
            // non-empty.
            obj2.put("+" + RecordCodec.labelNameKey, s2);
        }
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("User-Account-Server-URL"));
        subscriptionTask.setServerVersion(AppConfig.getProperty("User-Data-Server-Version"));
        return subscriptionTask;
    }
    
    /**
     * Sends the establish-account command with the name s, which is required. The password and id
     * are optional and are skipped when null or empty.
     */
    public static Loadable submitUserDataUpdate(final ResultListener listener, final String s, final String s2, final String s3) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.establishAccountCmd);
        obj2.put(RecordCodec.authNameKey, s);
        if (s2 != null && s2.length() > 0) {
            obj2.put(RecordCodec.authPassKey, s2);
        }
        if (s3 != null && s3.length() > 0) {
            obj2.put(RecordCodec.pidKey, s3);
        }
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("User-Account-Server-URL"));
        subscriptionTask.setServerVersion(AppConfig.getProperty("User-Data-Server-Version"));
        return subscriptionTask;
    }
    
    /**
     * Sends the delete-location command for the id pair (s, s2) to the account endpoint.
     */
    public static Loadable requestUserData(final ResultListener listener, final String s, final String s2) {
        final Vector v = new Vector();
        final Hashtable<String, String> obj = new Hashtable<String, String>();
        obj.put(RecordCodec.versionKey, AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        obj.put(RecordCodec.recordNumKey, "1");
        v.addElement(obj);
        final Hashtable<String, String> obj2 = new Hashtable<String, String>();
        obj2.put(RecordCodec.activityTypeKey, RecordCodec.deleteLocationCmd);
        obj2.put(RecordCodec.pidKey, s);
        obj2.put(RecordCodec.lidKey, s2);
        v.addElement(obj2);
        final SubscriptionTask subscriptionTask = new SubscriptionTask(v, listener);
        subscriptionTask.setServerUrl(resolveServerUrl("User-Account-Server-URL"));
        subscriptionTask.setServerVersion(AppConfig.getProperty("User-Data-Server-Version"));
        return subscriptionTask;
    }
    
    /**
     * Builds a PostRequest with a null body. Its fields travel as headers, taken from the
     * PhoneDevice instance, and each optional value is set only when non-null.
     * setDeliverHeaders(true) marks the header values for sending.
     */
    public static PostRequest createDeviceInfoForm(final ResultListener listener) {
        final PostRequest postRequest = new PostRequest(null, listener);
        final PhoneDevice instance = PhoneDevice.getInstance();
        postRequest.setHeader("vendorId", Integer.toString(instance.getSignalStrength()));
        Logger.getInstance().info("vendor: " + Integer.toString(instance.getSignalStrength()));
        final String subscriberId = instance.getSubscriberId();
        if (subscriberId != null) {
            postRequest.setHeader("imeiNumber", subscriberId);
            Logger.getInstance().info("imei: " + subscriberId);
        }
        // getPhoneNumber may throw. The failure is logged and the request goes out without that
        // header.
        try {
            postRequest.setHeader("phoneNumber", PhoneDevice.getPhoneNumber());
            Logger.getInstance().info("phoneNumber: " + PhoneDevice.getPhoneNumber());
        }
        catch (Exception ex2) {
            Logger.getInstance().info("could not get phone number");
        }
        final String softwareVersion = instance.getSoftwareVersion();
        if (softwareVersion != null) {
            postRequest.setHeader("imsiNumber", softwareVersion);
            Logger.getInstance().info("imsi: " + softwareVersion);
        }
        final String carrierName = instance.getCarrierName();
        if (carrierName != null) {
            postRequest.setHeader("pinNumber", carrierName);
            Logger.getInstance().info("pinNumber: " + carrierName);
        }
        postRequest.setDeliverHeaders(true);
        return postRequest;
    }
    
    /**
     * Builds a form-encoded body of the form "activityType=debug&message=<encoded s>".
     */
    public static Loadable sendDebugMessage(final ResultListener listener, final String s) {
        final StringBuffer sb = new StringBuffer("activityType=debug");
        sb.append("&message=");
        // If encoding throws, the exception is swallowed and the body holds whatever was appended
        // before the failure.
        try {
            UnitFormat.urlEncode(s, sb);
        }
        catch (Exception ex) {}
        final PostRequest postRequest = new PostRequest(sb.toString(), listener);
        postRequest.setDeliverHeaders(true);
        return postRequest;
    }
    
    /**
     * Each of these getters reads its property on first use and caches it. A missing property
     * yields null every time and is looked up again on each call.
     */
    public static String getApplicationId() {
        if (ServerRequests.applicationId == null) {
            ServerRequests.applicationId = AppConfig.getProperty("Application-ID");
        }
        return ServerRequests.applicationId;
    }
    
    public static String getMidletVersion() {
        if (ServerRequests.midletVersion == null) {
            ServerRequests.midletVersion = AppConfig.getProperty("MIDlet-Version");
        }
        return ServerRequests.midletVersion;
    }
    
    public static String getServerVersion() {
        if (ServerRequests.serverVersion == null) {
            ServerRequests.serverVersion = AppConfig.getProperty("OBN-Server-Version");
        }
        return ServerRequests.serverVersion;
    }
    
    public static String getDeviceModelId() {
        if (ServerRequests.deviceModelId == null) {
            ServerRequests.deviceModelId = AppConfig.getProperty("Device-Model-Id");
        }
        return ServerRequests.deviceModelId;
    }
    
    /**
     * Falls back to "unknown", so after the first call this cache is never null.
     */
    public static String getPlatformId() {
        if (ServerRequests.platformId == null) {
            ServerRequests.platformId = AppConfig.getPropertyOrDefault("Platform-Id", "unknown");
        }
        return ServerRequests.platformId;
    }
    
    /**
     * Forwards to performRequest with n=-1, which selects the openConnection overload without the
     * long argument. reencodeOnDelegate is always false, and s is the encoded body.
     */
    public static void sendRequest(final Loadable task, final String s, final boolean b) {
        performRequest(task, s, -1L, false);
    }
    
    /**
     * Sends s as the POST body and gives the response stream to task.load. It returns normally
     * only when a load succeeds. Otherwise it throws: IOException after both attempts fail, or
     * ServiceException, TransactionException or StatusException immediately with no retry. Any
     * throwable is rethrown unchanged after cleanup.
     */
    public static void performRequest(final Loadable task, final String s, final long n, final boolean reencodeOnDelegate) {
        HttpConnection openConnection = null;
        InputStream openDataInputStream = null;
        OutputStream openDataOutputStream = null;
        try {
            // The body bytes are computed once with the platform default charset. The same bytes
            // and the same Content-Length are reused on every attempt.
            final byte[] bytes = s.getBytes();
            boolean b = false;
            // remaining attempts; every failed attempt decrements it
            int n2 = 2;
            // PvtFlags.drainPvts runs once before any attempt, and drainPvtQueue runs once when
            // the method ends on either path.
            PhoneDevice.getInstance();
            PvtFlags.drainPvts();
            // A continue in this do/while jumps to the n2 > 0 test. With n2 starting at 2, two
            // failed attempts in a row leave n2 at 0 and end the loop.
            do {
                try {
                    // A fresh transaction key is taken for each attempt and sent in the txnKey
                    // header.
                    final String transactionKey = SubscriptionManager.getInstance().getTransactionKey();
                    // A negative n selects the overload without n. Any value of zero or more is
                    // forwarded to the overload that takes it.
                    if (n < 0L) {
                        openConnection = PhoneDevice.getInstance().openConnection(resolveServerUrl("Server-URL"), 3, true, reencodeOnDelegate);
                    }
                    else {
                        openConnection = PhoneDevice.getInstance().openConnection(resolveServerUrl("Server-URL"), 3, true, n, reencodeOnDelegate);
                    }
                    // A null connection counts as a failed attempt, with nothing to close.
                    if (openConnection == null) {
                        --n2;
                        continue;
                    }
                    // The identifying headers come from the cached getters. setRequestProperty
                    // must run before the output stream is opened.
                    openConnection.setRequestProperty("appId", getApplicationId());
                    openConnection.setRequestProperty("appVersion", getMidletVersion());
                    openConnection.setRequestProperty("serverVersion", getServerVersion());
                    openConnection.setRequestProperty("deviceModelId", getDeviceModelId());
                    openConnection.setRequestProperty("platformId", getPlatformId());
                    openConnection.setRequestMethod("POST");
                    final String property = AppConfig.getProperty("Worker-Capabilities");
                    if (property != null) {
                        openConnection.setRequestProperty("capabilities", property);
                    }
                    openConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    openConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                    openConnection.setRequestProperty("txnKey", transactionKey);
                    // These two optional headers are sent only when their properties are set. The
                    // first also requires a non-empty value.
                    final String property2 = AppConfig.getProperty("Telstra-UID");
                    if (property2 != null && property2.length() > 0) {
                        openConnection.setRequestProperty("x-up-telstra-uid", property2);
                    }
                    final String property3 = AppConfig.getProperty("Xora-User-ID");
                    if (property3 != null) {
                        openConnection.setRequestProperty("Xora-User-ID", property3);
                    }
                    // If no output stream is returned, the connection is closed and the attempt
                    // counts as failed.
                    if ((openDataOutputStream = ((OutputConnection)openConnection).openDataOutputStream()) == null) {
                        closeQuietly(openConnection, null, null);
                        openConnection = null;
                        --n2;
                        continue;
                    }
                    // The sent-byte counter is updated only after the write returns without
                    // throwing.
                    openDataOutputStream.write(bytes);
                    PvtFlags.addSentBytes(bytes.length);
                    // The received count is whatever available() reports right after the input
                    // stream opens.
                    if ((openDataInputStream = ((InputConnection)openConnection).openDataInputStream()) != null) {
                        PvtFlags.addReceivedBytes(openDataInputStream.available());
                    }
                    // With no input stream, the connection and output are closed and the attempt
                    // counts as failed.
                    if (openDataInputStream == null) {
                        closeQuietly(openConnection, null, openDataOutputStream);
                        openConnection = null;
                        openDataOutputStream = null;
                        --n2;
                        continue;
                    }
                }
                catch (IOException ex5) {
                    ex5.getMessage();
                    // An IOException anywhere in the open-and-write block closes whatever was
                    // opened, clears all three references and uses up one attempt.
                    closeQuietly(openConnection, openDataInputStream, openDataOutputStream);
                    openConnection = null;
                    openDataOutputStream = null;
                    openDataInputStream = null;
                    --n2;
                    continue;
                }
                // getResponseCode and the header reads below are outside the inner try. An
                // IOException from them goes to the outer catch and ends the method without a
                // retry.
                if (openConnection.getResponseCode() != 200) {
                    closeQuietly(openConnection, openDataInputStream, openDataOutputStream);
                    openConnection = null;
                    openDataInputStream = null;
                    openDataOutputStream = null;
                    --n2;
                }
                else {
                    // The versionStatus header is optional. A numeric value of 9 or more throws
                    // ServiceException with the updateUrl header unless the prompt is suppressed,
                    // so "12" throws and "5" passes. A non-numeric value throws
                    // TransactionException(20).
                    final String headerField = openConnection.getHeaderField("versionStatus");
                    if (headerField != null) {
                        try {
                            final int int1 = Integer.parseInt(headerField);
                            if (int1 >= 9 && !ServerRequests.updatePromptSuppressed) {
                                throw new ServiceException(openConnection.getHeaderField("updateUrl"), int1);
                            }
                        }
                        catch (NumberFormatException ex3) {
                            throw new TransactionException(20);
                        }
                    }
                    // A missing transaction-status header means 0. A non-numeric value throws
                    // NumberFormatException, which reaches the outer catch.
                    int int2 = 0;
                    final String headerField2 = openConnection.getHeaderField(RecordCodec.transactionStatusKey);
                    if (headerField2 != null) {
                        int2 = Integer.parseInt(headerField2);
                    }
                    if (int2 != 0) {
                        // Any non-zero status fails the request with that code and no retry.
                        // Status 15 first asks SubscriptionManager to start authentication.
                        if (int2 == 15) {
                            SubscriptionManager.getInstance().startAuthentication();
                        }
                        throw new TransactionException(int2);
                    }
                    // On success, b is set and n2 is set to 0, so the loop ends with the streams
                    // still open until the final cleanup.
                    try {
                        task.load(openDataInputStream);
                        b = true;
                        n2 = 0;
                    }
                    catch (Exception ex) {
                        closeQuietly(openConnection, openDataInputStream, openDataOutputStream);
                        openConnection = null;
                        openDataInputStream = null;
                        openDataOutputStream = null;
                        // A StatusException from load is rethrown at once and skips the remaining
                        // attempt. Any other load failure counts as a failed attempt.
                        if (ex instanceof StatusException) {
                            throw ex;
                        }
                        --n2;
                    }
                }
            } while (n2 > 0);
            // Reached only when every attempt failed without throwing.
            if (!b) {
                throw new IOException("In openStreamToServer - task failed");
            }
        }
        catch (Throwable t) {
            // Cleanup runs before any throwable leaves the method. Its own failures are swallowed
            // so they cannot replace the original error.
            try {
                closeQuietly(openConnection, openDataInputStream, openDataOutputStream);
                PvtFlags.drainPvtQueue();
            }
            catch (Exception ex2) {}
            // The original throwable is passed on as is, including checked exceptions that this
            // signature does not declare.
            throw rethrowUnchecked(t);
        }
        // Success path. It closes the connection and streams that were kept open for task.load.
        try {
            closeQuietly(openConnection, openDataInputStream, openDataOutputStream);
            PvtFlags.drainPvtQueue();
        }
        catch (Exception ex4) {}
    }
    
    /**
     * Looks first for a map-set-specific key, then for the plain key. For example, with
     * s="Server-URL" and a map set of 3, it tries "Server-URL-3", and if that is absent or empty
     * it falls back to "Server-URL". It can return null when neither key is set.
     */
    public static String resolveServerUrl(final String s) {
        final StringBuffer sb = new StringBuffer();
        sb.append(s).append('-').append(AppConfig.getInteger(SettingKeys.mapSetKey));
        String s2 = AppConfig.getProperty(sb.toString());
        if (s2 == null || s2.length() <= 0) {
            s2 = AppConfig.getProperty(s);
        }
        return s2;
    }
    
    /**
     * Closes the output stream, then the input stream, then the connection. Each close has its own
     * try, so one failure does not skip the rest, and null arguments are skipped.
     */
    private static final void closeQuietly(final HttpConnection connection, final InputStream inputStream, final OutputStream outputStream) {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        catch (Exception ex2) {}
        try {
            if (connection != null) {
                connection.close();
            }
        }
        catch (Exception ex3) {}
    }
    
    /**
     * Returns the stored last-language setting. An absent or empty setting gives
     * defaultPlatformId, which is "0".
     */
    public static String getClientId() {
        String s = AppConfig.getProperty(SettingKeys.lastLanguageKey);
        if (s == null || s.equals("")) {
            s = ServerRequests.defaultPlatformId;
        }
        return s;
    }
    
    /**
     * After this call, performRequest stops throwing ServiceException for a high versionStatus.
     * Nothing in this class clears the flag again.
     */
    public static void suppressUpdatePrompt(final boolean updatePromptSuppressed) {
        ServerRequests.updatePromptSuppressed = true;
    }
    
    public static boolean isUpdatePromptSuppressed() {
        return ServerRequests.updatePromptSuppressed;
    }
    
    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the cast is unchecked and the
        // original throwable is thrown unchanged. The method never returns, but its
        // RuntimeException return type lets callers write "throw rethrowUnchecked(t)".
        throw (T) thrown;
    }
}
