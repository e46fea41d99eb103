package com.garmin.obn.client.nav;

import com.garmin.obn.client.device.StatusException;
import com.garmin.obn.client.i18n.LocaleManager;
import com.garmin.obn.client.snd.Sample;
import com.garmin.obn.client.snd.SampleCache;
import com.garmin.obn.client.snd.SampleManager;
import com.garmin.obn.client.snd.SoundSettings;
import com.garmin.obn.client.sys.SystemProperties;

import java.io.InputStream;

import unnamed.Feature;
import unnamed.FrameRecord;
import unnamed.GeoUtil;
import com.garmin.obn.client.sys.Logger;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.SettingKeys;
import unnamed.TileData;

/**
 * Query for routes used by the {@link Nav} class.  The parameters are
 * specified at construction time.  The server response is read into a
 * {@link TileData} and passed to the listener.
 */
public final class RouteQuery implements RouteLabeled {
    
    /** Version of the binary route leg protocol requested by this client (4 or 5). */
    private final static int routeLegVersion;
    
    static {
        // Only 4 and 5 are accepted; any other configured value falls back to 4, so the query
        // always carries rl4 or rl5.
        Integer version = SystemProperties.getIntegerOrDefault("Route-Leg-Version", 4);
        if (version >= 4 && version <= 5) {
            routeLegVersion = version.intValue();
        } else {
            routeLegVersion = 4;
        }
    }

    // HTTP CONSTANTS AND PARAMETERS ***************************************************************
    
    /** Experiment ID for maximum route segment length. */ 
    private static String segmentLengthKey = "Nav-Max-Segment-Length";
    
    private static int maxDistance          = 160930; // about 100 miles
    
    // NON-STATIC MEMBERS
    
    private volatile boolean running = true;
    
    private ResultCallback listener;

    private String queryUrl; 

    /** The route record returned by the server. */
    private TileData route;

    /**
     * Stays 0 unless a device sound format exists at construction; 0 means load() preloads no
     * sounds.
     */
    private int soundCount = 0;
    
    /**
     * Captured at construction; the constructor may then override it with -1 for canned voice, and
     * both buildQueryString and loadSounds use that final value.
     */
    private int soundFormat = SampleManager.getFormat();
    
    /**
     * Create a new route query using the specified parameters.
     * 
     * @param listener       receives the loaded route
     * @param originX        start location, sent as olatitude
     * @param originY        start location, sent as olongitude
     * @param destX          end location, sent as dlatitude
     * @param destY          end location, sent as dlongitude
     * @param heading        the starting angle, or -1
     * @param poiName        label sent as poiName
     * @param poiStreet      label sent as poiStreet
     * @param gpLevel        the GP level
     * @param projDistance   sent as projDistance
     * @param reroute        true if this is a reroute request
     * @param estimatedTime  sent with the old route when greater than -1
     */
    public RouteQuery(ResultCallback listener,
             int originX, int originY,
             int destX, int destY,
             int heading,
             String poiName, String poiStreet,
             int gpLevel, int projDistance, boolean reroute,
             int estimatedTime)
    {
        // make bit fields representing user preferences
        // traffic setting
        boolean withTraffic = SystemProperties.getBooleanOrDefault("Use-Traffic", true);
        // avoidances: the low six bits and the remaining high bits are packed separately
        int avoidanceLowBits = 0;
        int avoidanceHighBits = 0;
        Integer avoidances = SystemProperties.getIntegerValue(PreferenceKeys.avoidancesKey);
        if (avoidances != null) {
            int avoidFlagBitFields = avoidances.intValue();
            // Example: avoidances 453 (0x1C5) gives high bits 7 and low bits 5. In the packed
            // value below, low bits fill bits 0-5, vehicle type starts at bit 6, route preference
            // at bit 9, map units at bit 11 and high avoidance bits at bit 13. With vehicle 1,
            // preference 2 and units 1 this yields 60485. A vehicle type above 7, or a preference
            // or unit value above 3, spills into the next field.
            avoidanceHighBits = avoidFlagBitFields >> 6;
            avoidanceLowBits  = avoidFlagBitFields & 0x3f;
        }
        // routePreference
        Integer prefsInt = SystemProperties.getIntegerValue(PreferenceKeys.routePreferenceKey);
        // A stored route preference of 3 is replaced by the prompt preference; if that key is
        // unset, prefsInt becomes null and the whole flag value falls back to 0x101.
        if (prefsInt != null && prefsInt.intValue() == 3) {
            prefsInt = SystemProperties.getIntegerValue(PreferenceKeys.promptRoutePreferenceKey);
        }
        // vehicleType
        Integer vehicleType = SystemProperties.getIntegerValue(PreferenceKeys.vehicleKey);
        // map units
        Integer mapUnits = SystemProperties.getIntegerValue(SettingKeys.distanceUnits);
        
        // avoidances, vehicle type, route preference and map units packed into one value;
        // 0x101 when any of the settings is missing
        int preferencesFlags = avoidances != null && prefsInt != null && vehicleType != null && mapUnits != null
                ? avoidanceLowBits | vehicleType.intValue() << 6 | prefsInt.intValue() << 9
                        | mapUnits.intValue() << 11 | avoidanceHighBits << 13
                : 0x101;
        
        // Bit 0 is cleared when traffic is off, so the fallback 0x101 is sent as 0x100.
        if (!withTraffic) {
            preferencesFlags &= 0xfffffffe;
        }    
              
        // The sample cache is emptied before every route request, and soundCount comes from the
        // profile, but only when a device sound format exists.
        if (SampleManager.getFormat() != -1) {
            SampleCache.getInstance().clear();
            soundCount = NavProfile.getInstance().getNumSoundsOnReroute();
        }
        
        // When bit 0x4 of the bandwidth usage setting is set, use canned voice sounds
        int bandwidthFlag = SystemProperties.getIntegerOrDefault(SettingKeys.bandwidthUsage, 0).intValue();
        // Runs after soundCount is set, so canned voice can still come with a nonzero soundCount;
        // loadSounds then builds samples from the name strings instead of downloaded data.
        if ((bandwidthFlag & 0x4) != 0) {
            soundFormat = -1;   
        }
        
        // build the complete query string
        queryUrl = buildQueryString(originX, originY, destX, destY, heading,
                                    soundFormat, soundCount, true, 
                                    withTraffic, gpLevel, poiName, poiStreet,
                                    preferencesFlags, projDistance, reroute, estimatedTime);
        
        // set the listener --we're ready to go
        this.listener = listener;
    }
    
    /**
     * Returns the query string of this request.
     * 
     * @see com.garmin.obn.client.nav.RouteLabeled#getLabel()
     */
    public final String getLabel() {
        return queryUrl;
    }
    
    /**
     * Reads the route from the server's response, caches the first sounds
     * and passes the route to the listener.
     *  
     * @param stream the server's response
     */
    public final void load(InputStream stream) throws StatusException {
        // create a TileData structure (that contains route data)
        route = TileData.read(stream);
        // Validity is checked before cancellation, so an invalid response throws even for a
        // canceled query.
        if (!route.isValid()) {
            throw new StatusException(4);
        }
        
        // route has loaded.  check to see if we should break out
        if (!running) {
            // A canceled query keeps the parsed route in the field but caches no sounds and never
            // notifies the listener.
            Logger.getInstance().info("Route query canceled");
            return;
        }                       
        
        // cache the first few sounds
        if (soundCount > 0) {
            // Sounds are cached before the listener is called, so the listener already finds them
            // in SampleCache.
            loadSounds(route, soundFormat, soundCount);
        }
        
        // provide feedback when all data is received
        if (route != null) {
            listener.onSuccess(route);
        } else {
            Logger.getInstance().info("Invalid route returned");
            throw new RuntimeException("Bad route returned");
        }
        
    }
    
    /**
     * Cancels this query.
     * 
     * @see com.garmin.obn.client.nav.RouteLabeled#reset()
     */
    public final void reset() {
        // Only clears the flag; a response still arriving is parsed, and load() then returns
        // without notifying.
        running = false;
    }
    
    /**
     * @return true if this request has not been canceled.
     */
    public final boolean isReady() {
        return running;
    }
    
    // PRIVATE METHODS *****************************************************************************

    // below function is used for getting  route
    private static String buildQueryString(int originX, int originY, int destX, int destY,
                                    int heading, int soundFormat, int soundCount,
                                    boolean report, boolean withTraffic, int gpLevel, String poiName,
                                    String poiStreet, int preferencesFlags, int projDistance,
                                    boolean reroute, int estimatedTime)
    {
        int soundFlags = SoundSettings.getFlags();
        
        // Construct HTTP parameters
        StringBuffer sb = new StringBuffer();
        
        // Parameters are joined as key:value pairs separated by '|'; only cldProtocolVersion at
        // the end is a separate '&' parameter.
        sb.append("activity=activityType:route");
        sb.append("|olatitude:").append(originX);
        sb.append("|olongitude:").append(originY);
        sb.append("|dlatitude:").append(destX);
        sb.append("|dlongitude:").append(destY);
        
        // angle:<num>
        if (heading != -1) {
            sb.append("|angle:").append(heading);
        }
        
        // firstLeg:true
        sb.append("|firstLeg:").append(true);
        
        // reroute:true
        sb.append("|reroute:").append(reroute); 
        
        // adjacencies:true
        sb.append("|adjacencies:true");
        
        // useTraffic:true
        if (withTraffic) {
            sb.append("|useTraffic:true");
        }
        
        // poiName:<string>
        StringBuffer poiNameTmp = new StringBuffer();
        if (poiName != null && poiName.length() > 0) {
            // The label is encoded into a separate buffer, so if encoding throws, neither the key
            // nor a partial value reaches the query.
            poiNameTmp.append("|poiName:");
            try {
                GeoUtil.urlEncode(poiName, poiNameTmp);
                sb.append(poiNameTmp.toString());
            }
            catch (Exception e) {
                // proceed; don't add name
            }
        }
        
        // poiStreet:<string>
        StringBuffer poiStreetTmp = new StringBuffer();
        if (poiStreet != null && poiStreet.length() > 0) {   
            poiStreetTmp.append("|poiStreet:");
            try {
                GeoUtil.urlEncode(poiStreet, poiStreetTmp);
                sb.append(poiStreetTmp.toString());
            }
            catch (Exception e) {
                // proceed; don't add name
            }
        }
        
        // qcp:1; amr:2; vnf:3; mp3:4; adp:5
        switch (soundFormat) {
            // Format 0, -1 and any value above 5 add no soundType parameter.
            case 1:
                sb.append("|soundType:qcp");
                break;
            case 2:
                sb.append("|soundType:amr");
                break;
            case 3:
                sb.append("|soundType:vnf");
                break;             
            case 4:
                sb.append("|soundType:mp3");
                break;
            case 5:
                sb.append("|soundType:adp");
                break;           
            default:
                break;
        }
        
        // When bit 0x4 of the bandwidth usage setting is set, use canned voice sounds
        int bandwidthFlag = SystemProperties.getIntegerOrDefault(SettingKeys.bandwidthUsage, 0).intValue();
        // With bit 0x4 set, numSounds is always 0, whatever soundCount is.
        boolean usePreviousSounds = (bandwidthFlag & 0x4) != 0;

        // below gp level 3, canned speech is requested when no sounds are downloaded
        if (gpLevel >= 3) {
            // numSounds:5
            if (usePreviousSounds == false)
            {
                sb.append("|numSounds:").append(soundCount);
            }
            else {
		        sb.append("|numSounds:0");
            }
        }
        else
        {
            if (usePreviousSounds == false)
            {
                sb.append("|numSounds:").append(soundCount);
            }
            else {
                // Only below GP level 3 does canned voice also add useCannedSpeech:true; at level
                // 3 and above, numSounds:0 is all that is sent.
                sb.append("|numSounds:0");
                sb.append("|useCannedSpeech:true");
            }
        }
        
        // soundFlags:<num>
        sb.append("|soundFlags:").append(soundFlags);
        
        // gp-<gp_level>:true
        if (gpLevel > 1) {
            // Levels 0 and 1 add nothing; level 3, for example, adds "|gp3:true".
            sb.append("|gp").append(gpLevel).append(":true");
        }

        // rl<ver>:true
        sb.append("|rl").append(routeLegVersion).append(":true");
        
        // header:2
        sb.append("|header:").append("2");
        
        // Locale Code
        sb.append("|language:").append(LocaleManager.getCurrentLocale().getLocaleId());
        
        // Voice
        String voice = SystemProperties.getValueOrDefault(PreferenceKeys.voiceLanguageKey, "0");
        // Defaults to "0" when no voice preference is stored.
        sb.append("|voice:").append(voice);
        
        // experiments
        Integer maxSegmentLength = SystemProperties.getIntegerValue(segmentLengthKey);
        if (maxSegmentLength != null) {
            // Sent only when the experiment property is set.
            sb.append("|routeLegSegmentLen:").append(maxSegmentLength.toString());
        }
        
        // routePreferences
        sb.append("|").append("routePreferences").append(":");
        sb.append(preferencesFlags);
        
        // projDistance
        sb.append(new StringBuffer().append("|projDistance:").append(projDistance).toString());
        
        // client time
        sb.append("|clientTime:").append(System.currentTimeMillis());

        // add the estimated time and the old route for reroutes
        if (estimatedTime > -1) {
            // estimatedTime:<seconds>
            sb.append("|estimatedTime:").append(estimatedTime);
            
            // Unlike the POI labels, the key is written first and the value is encoded straight
            // into sb, so a failed encoding leaves "|oldRoute:" with an empty or partial value.
            sb.append("|oldRoute:");
            try {
                GeoUtil.urlEncode(Nav.getInstance().getRouteDescription(), sb);
            }
            catch (Exception e) {
                // proceed; don't add name
            }
        }
        
        // add safety camera context if enabled. If enabled, then sensitivity is greater than zero
        String version = SystemProperties.getValue("Nav-Safety-Cam");
        // The presence of the property alone enables the check; the proximity parameter is added
        // only for a sensitivity above 0.
        if (version != null) {
            
            Integer sens = SystemProperties.getIntegerOrDefault(PreferenceKeys.cameraAlertsKey, 0);
            int sensitivity = sens.intValue();
            if (sensitivity > 0) {
                // proximity:SC_SENSIS_*
                sb.append("|proximity:").append("SC_SENSIS_AU");
            }
        }

        // Append on-demand query parameters
        sb.append("&cldProtocolVersion=").append(SystemProperties.getValue(RecordCodec.protocolVersionHeader));
        
        // This string is also what getLabel returns.
        return sb.toString();
    }
    
    /**
     * Does nothing.
     * 
     * @see com.garmin.obn.client.nav.RouteLabeled#submit()
     */
    public final void submit() {
    }

    /**
     * Loads and caches the sound data from the given tile. 
     * 
     * @param tile the tile to load sounds from
     * @param format sound format
     * @param maximum how many sounds to load at the beginning
     */
    private static void loadSounds(TileData tile, int format, int maximum) {
        // Collect the text strings first.  They will be an immutable reference.
        Feature[] features = tile.getFeatures();
        String[] stringPool = tile.getNames();
        
        // Only samples actually cached count toward maximum; skipped or failed records do not.
        int count = 0;
        for (int i = 0; i < features.length && count < maximum; i++) {
            if (features[i] instanceof FrameRecord) {
                FrameRecord record = (FrameRecord)features[i];
                int nameIndex = record.getPrimaryNameIndex();
                // Both 0xffff and -1 mean no name; such records are skipped without counting.
                if (nameIndex != 0xffff && nameIndex != -1) {
                    try {
                        String string = stringPool[nameIndex];
                        Sample sample = null;
                        
                        // extract the sample from the tile if we are not using canned voice
                        if (format != -1) {
                            // Each call takes the first payload still present in the tile's
                            // feature array and blanks it, so named records are paired with
                            // payloads in feature order.
                            sample = SoundQuery.extractSample(tile, format);    
                        }
                        else {
                            sample = SampleManager.createSample(null,-1,string);
                        }
                        
                        SampleCache.getInstance().put(string, sample);
                        count++;
                    }
                    catch (Exception e) {
                        // An index outside the string pool, or a failed sample build, is logged
                        // and that record skipped.
                        Logger.getInstance().info(e.toString());
                        // move along
                    }
                }
            }
        }
    }
    
}
