package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.sys.PropertyStore;

import java.util.Hashtable;

import unnamed.ApiRequest;
import unnamed.FavoriteData;
import unnamed.Keys;
import unnamed.QueryListener;
import unnamed.RecordStore;
import unnamed.Request;
import unnamed.ServerApi;

public final class ActivationRequests {
    private static String cachedActivationKey = null;

    /**
     * Create a request object for the account query.
     * 
     * @param target Object that implements the QueryListener interface.
     * @return New request object.
     */
    public static Request buildAccountRequest(QueryListener target, String gvcid, boolean replace) {
        Hashtable params = new Hashtable();
        params.put(Keys.QUERY, Keys.ACCOUNT_QUERY);
        params.put(Keys.ACCOUNT_KEY, gvcid);
        // Hashtable rejects null keys and values, so a null gvcid here or any null field in the
        // builders below throws NullPointerException.
        params.put(Keys.REPLACE, replace ? Keys.TRUE_VALUE : Keys.FALSE_VALUE);
        ApiRequest request = ServerApi.createTypedRequest(params, 1, ServerApi.getConfigValue("User-Account-Server-URL"), target);
        // The account query reads its version from User-Account-Server-Version. Every other
        // builder here uses User-Data-Server-Version.
        request.setVersion(PropertyStore.get("User-Account-Server-Version"));
        return request;
    }

    public static Request buildPagedRequest(QueryListener target, String gvcid, String portalid, String firstName, String token, int pageNumber) {
        Hashtable params = new Hashtable();
        params.put(Keys.QUERY, Keys.PAGED_FAVORITES_QUERY);
        params.put(Keys.ACCOUNT_KEY, gvcid);
        params.put(Keys.LIST_FLAG, Keys.TRUE_VALUE);
        params.put(Keys.DETAIL_FLAG, Keys.TRUE_VALUE);
        if (portalid != null && portalid.length() > 0) {
            params.put(Keys.PORTAL_ID, portalid);
        }
        // Name and token are sent only as a pair. If either is null, both are left out.
        if (firstName != null && token != null) {
            params.put(Keys.FIRST_NAME, firstName.toString());
            params.put(Keys.TOKEN, token.toString());
        }
        // The caller's page number is zero-based and the server's is one-based. For example,
        // pageNumber 0 sends "1" and 2 sends "3", with 25 entries per page.
        params.put(Keys.PAGE_NUMBER, String.valueOf(pageNumber + 1));
        params.put(Keys.PAGE_SIZE, "25");
        ApiRequest request = ServerApi.createTypedRequest(params, 1, ServerApi.getConfigValue("User-Account-Server-URL"), target);
        request.setVersion(PropertyStore.get("User-Data-Server-Version"));
        return request;
    }

    /**
     * Create a request object to login into the account.
     * 
     * @param target Object that implements the QueryListener interface.
     * @return New request object.
     */
    public static Request buildLoginRequest(QueryListener target, String gvcid, String password, String activationKey) {
        Hashtable params = new Hashtable();
        params.put(Keys.QUERY, Keys.LOGIN_QUERY);
        params.put(Keys.USERNAME, gvcid);
        // An empty or null password or activation key is omitted rather than sent blank.
        // New-account logins send only the key, and existing-account logins send only the
        // password.
        if (password != null && password.length() > 0) {
            params.put(Keys.PASSWORD, password);
        }
        if (activationKey != null && activationKey.length() > 0) {
            params.put(Keys.ACCOUNT_KEY, activationKey);
        }
        ApiRequest request = ServerApi.createTypedRequest(params, 1, ServerApi.getConfigValue("User-Account-Server-URL"), target);
        request.setVersion(PropertyStore.get("User-Data-Server-Version"));
        return request;
    }

    /**
     * Create a request object to add a favorite to the account.
     * 
     * @param target
     * @param favorite
     * @return New request object.
     */
    public static Request buildFavoriteRequest(QueryListener target, String gvcid, FavoriteData favorite, String portalId) {
        String activityId = null;
        Hashtable params = new Hashtable();

        if (((activityId = favorite.getServerId()) == null) || !favorite.getSource().equals(FavoriteData.SOURCE_SERVER)) {
            // A favorite with no server id, or one not sourced from the server, is sent with id
            // "-1".
            activityId = "-1";
        }
        params.put(Keys.QUERY, Keys.FAVORITE_QUERY);
        params.put(Keys.DELETE_FLAG, Keys.FALSE_VALUE);
        params.put(Keys.ID, activityId);
        params.put(Keys.ACCOUNT_KEY, gvcid);
        params.put(Keys.SAVE_FLAG, Keys.TRUE_VALUE);
        params.put(Keys.NAME, favorite.getName());
        // A null address from getAddress throws NullPointerException here.
        params.put(Keys.STREET, favorite.getAddress().getStreet());
        params.put(Keys.CITY, favorite.getAddress().getCity());
        params.put(Keys.REGION, favorite.getAddress().getRegion());
        params.put(Keys.POSTAL_CODE, favorite.getAddress().getPostalCode());
        params.put(Keys.PHONE, favorite.getPhone());
        params.put(Keys.CATEGORY, favorite.getCategory());
        params.put(Keys.LATITUDE, favorite.getLatitude());
        params.put(Keys.LONGITUDE, favorite.getLongitude());
        if (portalId != null && portalId.length() > 0) {
            // This portal id key carries a "+" prefix. The paged request uses the bare key.
            params.put("+" + Keys.PORTAL_ID, portalId);
        }
        ApiRequest request = ServerApi.createTypedRequest(params, 1, ServerApi.getConfigValue("User-Account-Server-URL"), target);
        request.setVersion(PropertyStore.get("User-Data-Server-Version"));
        return request;
    }

    /**
     * Create a request object to activate the account.
     * 
     * @param target Object that implements the QueryListener interface.
     * @return New request object.
     */
    public static Request buildActivationRequest(QueryListener target, String gvcid, String activationKey) {
        Hashtable params = new Hashtable();
        params.put(Keys.QUERY, Keys.ACTIVATION_QUERY);
        params.put(Keys.ACCOUNT_KEY, gvcid);
        params.put(Keys.ID, activationKey);
        ApiRequest request = ServerApi.createTypedRequest(params, 1, ServerApi.getConfigValue("User-Account-Server-URL"), target);
        request.setVersion(PropertyStore.get("User-Data-Server-Version"));
        return request;
    }

    /**
     * Clears the cache too, so the next getActivationKey reloads from storage.
     */
    public static void clearActivationInfo() {
        RecordStore.delete("ActivationInfo");
        cachedActivationKey = null;
    }

    /**
     * Get the activation info archived to the phone's persistent storage.
     * 
     * @return The stored activation info.
     */
    public static String[] getActivationInfo() {
        return RecordStore.load("ActivationInfo");
    }

    /**
     * Get the activation key archived to the phone's persistent storage.
     * 
     * @return The key or null if it wasn't found.
     */
    public static String getActivationKey() {
        // The first non-null result is kept for later calls. Loading finds nothing while the store
        // is empty, and the load is retried on each call until a key appears.
        if (cachedActivationKey == null) {
            String[] activationInfo = RecordStore.load("ActivationInfo");
            if (activationInfo != null && activationInfo.length > 0) {
                cachedActivationKey = activationInfo[0];
            }
        }
        return cachedActivationKey;
    }

    /**
     * Save the activation info to the phone's persistent storage.
     * 
     * @param info The info to save.
     */
    public static void saveActivationInfo(String[] info) {
        // Does not touch cachedActivationKey. A key cached earlier is returned until
        // clearActivationInfo runs.
        RecordStore.save(info, "ActivationInfo");
    }

}
