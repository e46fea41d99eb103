/*
 * Builds a routing request from origin, destination and stored preferences, then reads the
 * returned route. The constructor packs traffic, avoidance, route, vehicle and unit settings into
 * one preference value and picks sound parameters, and buildQueryString writes everything as a
 * pipe-separated activity string. readRoute parses the response into a TileBundle, can pre-resolve
 * spoken names into LookupCache, and hands the bundle to the listener unless cancel has cleared
 * running.
 */
package unnamed;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;

import java.io.IOException;
import java.io.InputStream;

public final class RouteQuery implements QueryTask {
    private static String SEGMENT_LENGTH_KEY = "Nav-Max-Segment-Length";
    private static int ROUTE_VERSION = 160930;
    /**
     * volatile so a cancel from another thread is seen by readRoute.
     */
    private volatile boolean running = true;
    private ResultListener listener;
    private String queryUrl;
    private TileBundle route;
    private int detailLevel = 0;
    /**
     * Starts as the audio volume level and serves as the soundType code; it is forced to -1 when
     * the bandwidth setting has bit 0x4.
     */
    private int segmentMask = AudioFacade.getVolumeLevel();

    public RouteQuery(ResultListener listener, int originLat, int originLon, int destLat,
                      int destLon, int angle, String poiName, String poiStreet,
                      int gpLevel, int projDistance, boolean reroute, int estimatedTime) {
        String trafficProp = AppConfig.getPropertyOrDefault("Use-Traffic", "true");
        // Any value other than a case-insensitive true disables traffic.
        boolean useTraffic = trafficProp.equalsIgnoreCase("true");
        int prefs = 0;
        Integer prefInt = AppConfig.getInteger(PreferenceKeys.avoidancesPref);
        int prefHigh = 0;
        if (prefInt != null) {
            // Avoidances split into the low six bits and the rest shifted down; e.g. 70 gives
            // prefs 6 and prefHigh 1.
            prefHigh = prefInt >> 6;
            prefs = prefInt & 63;
        }
        Integer routePref = AppConfig.getInteger(PreferenceKeys.routePreferencePref);
        // Route preference 3 is replaced by the separately stored prompt preference, which may
        // itself be null.
        if (routePref != null && routePref == 3) {
            routePref = AppConfig.getInteger(PreferenceKeys.promptRoutePreferencePref);
        }
        Integer vehicle = AppConfig.getInteger(PreferenceKeys.vehiclePref);
        Integer units = AppConfig.getInteger(SettingKeys.distanceUnitsKey);
        int routePreferences;
        if (prefInt != null && routePref != null && vehicle != null && units != null) {
            // Layout: avoidances in bits 0-5, vehicle from bit 6, route preference from bit 9,
            // units from bit 11, remaining avoidances from bit 13. E.g. prefs 6, vehicle 1,
            // routePref 2, units 1, prefHigh 1 gives 6 | 64 | 1024 | 2048 | 8192 = 11334. If any
            // of the four settings is missing, 0x101 is used.
            routePreferences = prefs | vehicle << 6 | routePref << 9 | units << 11 | prefHigh << 13;
        } else {
            routePreferences = 0x101;
        }
        if (!useTraffic) {
            // Clearing bit 0 drops traffic, e.g. 0x101 becomes 0x100.
            routePreferences &= 0xFFFFFFFE;
        }
        // With a volume level other than -1 the lookup cache is emptied and detailLevel comes from
        // settings; otherwise detailLevel stays 0 and readRoute resolves no names.
        if (AudioFacade.getVolumeLevel() != -1) {
            LookupCache.getInstance().clear();
            this.detailLevel = SettingsStore.getInstance().getDetailLevel();
        }
        Integer v2 = AppConfig.getInteger(PreferenceKeys.vehiclePref);
        // Vehicle setting 1 forces detailLevel to 0 whatever the stored level is.
        if (v2 != null && v2 == 1) {
            this.detailLevel = 0;
        }
        Integer bandwidth = AppConfig.getIntegerOrDefault(SettingKeys.bandwidthUsageKey, 0);
        // With bit 0x4 the mask becomes -1, so no soundType is sent and readRoute builds players
        // from the name alone; buildQueryString checks the same bit again for numSounds.
        if ((bandwidth & 0x4) != 0) {
            this.segmentMask = -1;
        }
        this.queryUrl = buildQueryString(originLat, originLon, destLat, destLon, angle,
                this.segmentMask, this.detailLevel, true, useTraffic, gpLevel,
                poiName, poiStreet, routePreferences, projDistance, reroute, estimatedTime);
        this.listener = listener;
    }

    public final String getQueryUrl() {
        return this.queryUrl;
    }

    public final void readRoute(InputStream inputStream)
            throws IOException, FormatException, StatusException {
        this.route = TileBundle.parse(inputStream);
        // A bundle not marked new is rejected with status 4 before any caching or callback.
        if (!this.route.isNew()) {
            throw new StatusException(4);
        }
        // A cancelled query still parses the response but caches nothing and does not notify the
        // listener.
        if (this.running) {
            if (this.detailLevel > 0) {
                TileBundle route = this.route;
                int mask = this.segmentMask;
                int cap = this.detailLevel;
                String[] strings = route.getStrings();
                Callback[] records = route.getRecords();
                int resolved = 0;
                // Stops once detailLevel names are resolved; records that fail or have no name do
                // not count toward the cap.
                for (int i = 0; i < records.length && resolved < cap; ++i) {
                    Callback callback = records[i];
                    if (callback instanceof NameRecord) {
                        int nameIndex = ((NameRecord) callback).getNameIndex();
                        // Both -1 and 65535 mean the record has no name.
                        if (nameIndex != -1 && nameIndex != 65535) {
                            try {
                                String key = strings[nameIndex];
                                Player2 player;
                                if (mask == -1) {
                                    // With mask -1 a player is made from the name string alone;
                                    // otherwise SoundQueryTask.parseResult gets the whole route
                                    // and the mask.
                                    player = AudioFacade.createPlayerFromBytes(null, -1, key);
                                } else {
                                    player = SoundQueryTask.parseResult(route, mask);
                                }
                                LookupCache.getInstance().put(key, player);
                                resolved++;
                            } catch (Exception e) {
                                Logger.getInstance().info(e.toString());
                            }
                        }
                    }
                }
            }
            if (this.route != null) {
                this.listener.onResult2(this.route);
            } else {
                Logger.getInstance().info("Invalid route returned");
                throw new RuntimeException("Bad route returned");
            }
        } else {
            Logger.getInstance().info("Route query canceled");
        }
    }

    public final void cancel() {
        // Only flips the flag; readRoute checks it once after parsing, so a cancel arriving after
        // that check no longer stops the callback.
        this.running = false;
    }

    public final boolean isRunning() {
        return this.running;
    }

    private static String buildQueryString(
            int originLat, int originLon, int destLat, int destLon, int angle,
            int idx, int detailLevel, boolean firstLeg,
            boolean useTraffic, int gpLevel,
            String poiName, String poiStreet,
            int routePreferences, int projDistance, boolean reroute,
            int estimatedTime) {
        int soundFlags = SoundSettings.getSoundFlags();
        StringBuffer sb = new StringBuffer();
        // Fields are key:value pairs joined by |, all inside the activity parameter; the protocol
        // version goes last as a separate & parameter.
        sb.append("activity=activityType:route");
        sb.append("|olatitude:").append(originLat);
        sb.append("|olongitude:").append(originLon);
        sb.append("|dlatitude:").append(destLat);
        sb.append("|dlongitude:").append(destLon);
        // -1 means no heading, and the field is left out.
        if (angle != -1) {
            sb.append("|angle:").append(angle);
        }
        // firstLeg and adjacencies are always sent as true.
        sb.append("|firstLeg:").append(true);
        sb.append("|reroute:").append(reroute);
        sb.append("|adjacencies:").append(true);
        if (useTraffic) {
            sb.append("|useTraffic:true");
        }
        StringBuffer poiNameBuf = new StringBuffer();
        // Each POI field is encoded into its own buffer and appended only if encoding completes,
        // so a failure drops the whole field, label included.
        if (poiName != null && poiName.length() > 0) {
            poiNameBuf.append("|poiName:");
            try {
                UnitFormat.urlEncode(poiName, poiNameBuf);
                sb.append(poiNameBuf.toString());
            } catch (Exception e) { /* ignore */ }
        }
        StringBuffer poiStreetBuf = new StringBuffer();
        if (poiStreet != null && poiStreet.length() > 0) {
            poiStreetBuf.append("|poiStreet:");
            try {
                UnitFormat.urlEncode(poiStreet, poiStreetBuf);
                sb.append(poiStreetBuf.toString());
            } catch (Exception e) { /* ignore */ }
        }
        // Codes 1 to 5 select a sound format; any other value, including -1, sends no soundType.
        switch (idx) {
            case 1: sb.append("|soundType:qcp"); break;
            case 2: sb.append("|soundType:amr"); break;
            case 3: sb.append("|soundType:vnf"); break;
            case 4: sb.append("|soundType:mp3"); break;
            case 5: sb.append("|soundType:adp"); break;
        }
        Integer bandwidth = AppConfig.getIntegerOrDefault(SettingKeys.bandwidthUsageKey, 0);
        boolean noSounds = (bandwidth & 0x4) != 0;
        // With bandwidth bit 0x4 set numSounds is 0, and below gpLevel 3 canned speech is
        // requested too; otherwise the count is detailLevel.
        if (gpLevel >= 3) {
            if (noSounds) {
                sb.append("|numSounds:0");
            } else {
                sb.append("|numSounds:").append(detailLevel);
            }
        } else if (noSounds) {
            sb.append("|numSounds:0|useCannedSpeech:true");
        } else {
            sb.append("|numSounds:").append(detailLevel);
        }
        sb.append("|soundFlags:" + soundFlags);
        if (gpLevel > 1) {
            // E.g. gpLevel 2 adds |gp2:true; levels 0 and 1 add nothing.
            sb.append("|gp").append(gpLevel).append(":true");
        }
        sb.append("|rl4:true|header:2");
        sb.append("|language:").append(
                AppConfig.getPropertyOrDefault(SettingKeys.lastLanguageKey, "0"));
        sb.append("|voice:").append(
                AppConfig.getPropertyOrDefault(PreferenceKeys.voiceLanguagePref, "0"));
        Integer segLen = AppConfig.getInteger(SEGMENT_LENGTH_KEY);
        if (segLen != null) {
            sb.append("|routeLegSegmentLen:" + segLen.toString());
        }
        sb.append("|routePreferences:");
        sb.append(routePreferences);
        sb.append("|projDistance:");
        sb.append(projDistance);
        sb.append("|clientTime:");
        // Client time is sent in milliseconds since the epoch.
        sb.append(System.currentTimeMillis());
        // Only for an estimate of 0 or more are the estimate and the navigator's current route
        // description, URL-encoded, sent.
        if (estimatedTime > -1) {
            sb.append("|estimatedTime:");
            sb.append(estimatedTime);
            sb.append("|oldRoute:");
            try {
                UnitFormat.urlEncode(Navigator.getInstance().getRouteDescription(), sb);
            } catch (Exception e) { /* ignore */ }
        }
        Object safetyCam = AppConfig.getProperty("Nav-Safety-Cam");
        // The proximity field needs both the safety-camera property present and a camera alert
        // preference above 0.
        if (safetyCam != null) {
            Integer camPref = AppConfig.getIntegerOrDefault(PreferenceKeys.cameraAlertsPref, 0);
            if (camPref > 0) {
                sb.append("|proximity:");
                sb.append("SC_SENSIS_AU");
            }
        }
        sb.append("&cldProtocolVersion=").append(
                AppConfig.getProperty(RecordCodec.protocolVersionHeader));
        return sb.toString();
    }

    public final void onDone() {
    }
}
