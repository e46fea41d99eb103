/*
 * Tracks the point that distances and directions are measured from. That is the live fix when it
 * is valid, otherwise a stored last position or a configured default, unless setOverride has
 * supplied an override point. All of this state is static, so every caller sees the same override,
 * label and result name until clearOverride runs. As a module, resume registers the instance with
 * the position source once. The first update with status 0 unregisters it and asks the server for
 * location details, and onResult2 keeps a region or country name from the reply. toCoordinate and
 * formatDirectionTo parse the active point's text together with a target and hand both to
 * UnitFormat.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.pvt.LastPositionStore;
import com.garmin.obn.client.pvt.Pvt;
import com.garmin.obn.client.pvt.PvtListener;
import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Module;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.PlaceRecord;
import unnamed.RecordCodec;
import unnamed.Resources;
import unnamed.ResultListener;
import unnamed.ServerRequests;
import unnamed.SettingKeys;
import unnamed.UnitFormat;
import unnamed.FormatUtil;

public final class CurrentLocation implements ResultListener, PvtListener, Module {
    /**
     * Makes resume add the listener only on its first call; nothing in this class sets it back to
     * true.
     */
    private boolean needsRegistration = true;

    public final void start2() {
    }

    public final void resume() {
        if (needsRegistration) {
            Pvt pvt = LastPositionStore.getInstance();
            pvt.addListener(this);
            needsRegistration = false;
        }
    }

    public final void pause() {
    }

    public final void stop() {
    }

    /**
     * Override coordinate texts, read only while overrideActive is true; clearOverride leaves
     * their last values in place.
     */
    private static String overrideLatText = null;
    private static String overrideLonText = null;
    private static PlaceRecord locationInfo = null;
    /**
     * Label reported while an override is active; reset to the translated current-location text
     * when setOverride gets a null label or clearOverride runs.
     */
    private static String currentLabel = Resources.translate("TXT_CURRENT_LOCATION");
    private static boolean overrideActive = false;
    /**
     * Listener added to ScreenManager by the latest setOverride, kept so the next setOverride or
     * clearOverride can remove it.
     */
    private static NameMatchListener registeredListener = null;
    /**
     * Region or country name from the server reply in onResult2; null until a reply with status 0
     * is handled.
     */
    private static String resultName = null;


    /**
     * Estimates the distance from the active point (override or current) to the target, all given
     * as integer texts. If a parse fails, that value and every one after it stay 0 and the
     * estimate is still made; e.g. a non-numeric dlat leaves lat and lon both at 0.
     */
    public static TimestampHolder toCoordinate(String dlat, String dlon) {

        int currentLat = 0;
        int currentLon = 0;
        int lat = 0;
        int lon = 0;
        try {
            currentLat = Integer.parseInt(getLatText());
            currentLon = Integer.parseInt(getLonText());
            lat = Integer.parseInt(dlat);
            lon = Integer.parseInt(dlon);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        long dist = UnitFormat.estimateDistance(lat, lon, currentLat, currentLon);
        return new TimestampHolder(dist);
    }

    public static void setLocationInfo(PlaceRecord info) {
        locationInfo = info;
    }

    public static PlaceRecord getLocationInfo() {
        return locationInfo;
    }

    /**
     * Always the current point, ignoring any override; getLatText gives the point that distances
     * are measured from.
     */
    public static String getCurrentLatText() {
        return Integer.toString(getCurrentLat());
    }

    public static String getCurrentLonText() {
        return Integer.toString(getCurrentLon());
    }

    /**
     * Picks a latitude in this order: the live fix when present and valid, then the stored last
     * latitude, then the Default-Lat setting, then a built-in constant. Only an exception from
     * loadLatitude leads to the fallbacks.
     */
    public static int getCurrentLat() {
        int latitude = 0;

        Pvt pvt = LastPositionStore.getInstance();

        if (pvt != null && pvt.isValid()) {
            latitude = pvt.getLatitude2();
        } else {
            try {
                latitude = LastPositionStore.loadLatitude();
            } catch (Exception e) {
                // fall back to attempt a default value
                Integer defaultLat = AppConfig.getInteger("Default-Lat");

                if (defaultLat != null) {
                    latitude = defaultLat.intValue();
                } else {
                    latitude = 463575664;
                }
            }
        }
        return latitude;
    }

    /**
     * Same fallback order as getCurrentLat, using loadLongitude and the Default-Lon setting.
     */
    public static int getCurrentLon() {
        int longitude = 0;
        Pvt pvt = LastPositionStore.getInstance();

        if (pvt != null && pvt.isValid()) {
            longitude = pvt.getLongitude2();
        } else {
            try {
                longitude = LastPositionStore.loadLongitude();
            } catch (Exception e) {
                // fall back to default if present
                Integer defaultLon = AppConfig.getInteger("Default-Lon");

                if (defaultLon != null) {
                    longitude = defaultLon.intValue();
                } else {
                    longitude = -1130998488;
                }
            }
        }

        return longitude;
    }

    /**
     * Reads the current latitude even under an override, then replaces it with the override text,
     * which is null if setOverride was given null.
     */
    public static String getLatText() {
        String latitudeText = Integer.toString(getCurrentLat());
        if (overrideActive) {
            latitudeText = overrideLatText;
        }
        return latitudeText;
    }

    /**
     * Longitude counterpart of getLatText, with the same override rule.
     */
    public static String getLonText() {
        String longitudeText = Integer.toString(getCurrentLon());
        if (overrideActive) {
            longitudeText = overrideLonText;
        }
        return longitudeText;
    }


    /**
     * With an override, returns the stored label. Otherwise it starts from the current-location
     * text and switches to the last-known text when the position status is 2 or lies from 100 to
     * 108. For example, status 104 gives last-known and status 0 keeps current-location.
     * LocationDistanceItem compares the result with the current-location text to choose its
     * layout.
     */
    public static String getCurrentLabel() {
        String retVal = null;

        if (overrideActive) {
            retVal = currentLabel;
        } else {
            retVal = Resources.translate("TXT_CURRENT_LOCATION");

            Pvt pvt = LastPositionStore.getInstance();
            int status = pvt.getStatus();

            if (status == 2 || (status >= 100 && status <= 108)) {
                retVal = Resources.translate("TXT_LAST_KNOWN_LOCATION");
            }
        }
        return retVal;
    }

    /**
     * Makes the given texts the point that distances and directions are measured from, and
     * replaces the screen listener with a new NameMatchListener built from resultNameFlagText. A
     * null label falls back to the current-location text, so LocationDistanceItem still uses its
     * current-location layout.
     */
    public static void setOverride(String dlat, String dlon, String label, String resultNameFlagText) {
        overrideLatText = dlat;
        overrideLonText = dlon;
        if (label == null) {
            currentLabel = Resources.translate("TXT_CURRENT_LOCATION");
        } else {
            currentLabel = label;
        }
        overrideActive = true;
        if (registeredListener != null) {
            ScreenManager.removeListener(registeredListener);
        }
        registeredListener = new NameMatchListener(resultNameFlagText);
        ScreenManager.addListener(registeredListener);
    }


    /**
     * Returns to the live position and the default label; the override coordinate texts are kept
     * but no longer read.
     */
    public static void clearOverride() {
        overrideActive = false;
        currentLabel = Resources.translate("TXT_CURRENT_LOCATION");
        ScreenManager.removeListener(registeredListener);
        registeredListener = null;
    }


    /**
     * Compass name for the bearing from the current or override point to the target. A parse
     * failure gives an empty text.
     */
    public static String formatDirectionTo(String lat, String lon, boolean abbreviate) {
        int fromLat = 0;
        int fromLon = 0;
        int toLat = 0;
        int toLon = 0;
        try {
            fromLat = Integer.parseInt(getLatText());
            fromLon = Integer.parseInt(getLonText());
            toLat = Integer.parseInt(lat);
            toLon = Integer.parseInt(lon);
        } catch (Throwable t) {
            t.printStackTrace();
            return "";
        }

        // UnitFormat gives the bearing from the active point to the target, and FormatUtil names
        // it; a parse failure above has already returned an empty text.
        int bearing = UnitFormat.computeBearing(fromLat, fromLon, toLat, toLon);

        return FormatUtil.directionName(bearing, false);
    }

    public static String getResultName() {
        return resultName;
    }

    public final void onStatusChanged(int status) {
    }

    /**
     * Acts only on an update with status 0. It first removes itself so later updates no longer
     * reach it, then requests details for the fix's coordinates with this object as the result
     * listener. A failure to submit is swallowed, and resultName then stays null.
     */
    public final void onPvtUpdated(Pvt pvt) {
        int status = pvt.getStatus();

        if (status == 0) {
            pvt.removeListener(this);

            try {
                ServerRequests.requestLocationDetails(this, String.valueOf(pvt.getLatitude2()), String.valueOf(pvt.getLongitude2()))
                        .submit();
            } catch (Throwable t) {
                // Cannot submit requests for location details
            }
        }
    }


    public final void onError(Throwable error) {
    }

    /**
     * Expects a Vector whose first element is a header table; the header is removed and its status
     * parsed, with an unparsable status counted as 0. On status 0 the next element holds the
     * location, and the map-set setting picks the name: 0 or 3 takes the region, 1 the country,
     * and any other value leaves resultName unchanged. Any exception, such as a missing setting or
     * a wrong element type, is dropped silently.
     */
    public final void onResult2(Object object) {
        try {
            Vector response = (Vector) object;
            Hashtable ht = (Hashtable) response.elementAt(0);
            response.removeElementAt(0);
            String statusStr = (String) ht.get(RecordCodec.activityStatusKey);

            int status = 0;
            try {
                status = Integer.parseInt(statusStr);
            } catch (NumberFormatException nfe) {
            }

            if (status == 0) {
                Hashtable location = (Hashtable) response.elementAt(0);

                Integer mapSet = AppConfig.getInteger(SettingKeys.mapSetKey);
                switch (mapSet.intValue()) {
                    case 0:
                    case 3:
                        resultName = (String) location.get(RecordCodec.regionKey);
                        break;
                    case 1:
                        resultName = (String) location.get(RecordCodec.countryKey);
                        break;
                }
            }
        } catch (Throwable t) {

        }
    }

}
