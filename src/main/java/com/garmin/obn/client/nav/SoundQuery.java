package com.garmin.obn.client.nav;

import com.garmin.obn.client.i18n.LocaleManager;
import com.garmin.obn.client.snd.Sample;
import com.garmin.obn.client.snd.SampleGroup;
import com.garmin.obn.client.snd.SampleManager;
import com.garmin.obn.client.snd.SoundSettings;
import com.garmin.obn.client.sys.SystemProperties;

import java.io.IOException;
import java.io.InputStream;

import unnamed.BinaryPayload;
import unnamed.Feature;
import unnamed.GeoUtil;
import unnamed.Loadable;
import com.garmin.obn.client.sys.Logger;
import unnamed.PoolTask;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.ServerRequests;
import unnamed.SettingKeys;
import unnamed.SortableItem;
import unnamed.TileData;

/**
 * Query to retrieve sound samples for the given texts.
 *
 */
public final class SoundQuery extends PoolTask implements RouteLabeled {
    
    // STATIC *****************************************************************************
    
    /**
     * Create a new SoundQuery instance with the given parameters.
     * 
     * @param listener
     * @param text
     * @return a new SoundQuery instance
     */
    public static Loadable create(ResultCallback listener, String[] text) {
        
        // decide whether to use previous sounds or not
        int usePrevious = SystemProperties.getIntegerOrDefault(SettingKeys.bandwidthUsage, 0).intValue();
        // Bit 0x4 of the bandwidth setting selects canned voice: format -1, which makes the query
        // build samples locally without a request.
        boolean usePreviousSound = (usePrevious & 0x4) != 0;
        
        // decide which sound format to request from the server
        int format = (usePreviousSound) ? -1 : SampleManager.getFormat();
        
        return new SoundQuery(listener, text, format);
    }
    
    
    /**
     * Utility to extract the sound from the first remote sound record.
     * <p>
     * During the call, the sound record is replaced with a blank record.
     * </p>
     *  
     * @param tile the parsed tile object to be scanned for the sound record
     * @param format the format of the sound record
     * @return the extracted sound sample, or <code>null</code> if no sound record is found
     */
    static Sample extractSample(TileData tile, int format) {
        // find the sound data embedded in the tile
        Feature[] features = tile.getFeatures();

        for (int i = 0; i < features.length; i++) {
            if (features[i] instanceof BinaryPayload) {
                BinaryPayload data = (BinaryPayload)features[i];
                
                // swap it out for a "blank" 
                features[i] = new SortableItem("", 0, 0);
                
                // got payload; build the sample
                return SampleManager.createSample(data.getData(), format, null);
            }
        }

        // no sound record found
        return null;
    }
    
    // private helper method
    
    private String buildTextQuery(String text) {
        
        try { // Use tight try/catch, do not allow error to affect other sounds.
            
            // soundFlags:<num> integer sound flags associated with audio output
            int soundFlags = SoundSettings.getFlags();
            
            StringBuffer buffer = new StringBuffer("activity=activityType:sound");
            
            // text:<url encoded string>
            buffer.append("|text:");
            GeoUtil.urlEncode(text, buffer);
            
            // soundType:qcp
            buffer.append("|soundType:");
            // soundType is read from the field, so the constructor must assign it before calling
            // this method. Type 0 sends wav; -1 leaves the value after "soundType:" empty.
            switch (soundType) {
                case 0:
                    buffer.append("wav");
                    break;
                case 1:
                    buffer.append("qcp");
                    break;
                case 2:
                    buffer.append("amr");
                    break;
                case 3:
                    buffer.append("vnf");
                    break;    		
                case 4:
                    buffer.append("mp3");
                    break;
                case 5:
                    buffer.append("adp");
                    break;           
                default:
                    break;
            }
            
            // soundFlags:<Base 10 #>
            buffer.append(new StringBuffer().append("|soundFlags:").append(soundFlags).toString());
            
            // Locale
            // language:en_US
            buffer.append("|language:").append(LocaleManager.getCurrentLocale().getLocaleId());
            String voice = SystemProperties.getValue(PreferenceKeys.voiceLanguageKey);
            // With no stored voice, "0" is sent, as RouteQuery does in that case.
            buffer.append("|voice:").append(voice != null ? voice : "0");        
            
            return buffer.toString(); 
        }
        catch (IOException e) {
            // Should never happen
            return "activity=activityType:sound|text:Error|soundType:wav|cldProtocolVersion=" + SystemProperties.getValue(RecordCodec.protocolVersionHeader);
        }
    }
    
    // NON-STATIC ************************************************************************
    
    /** The texts to be spoken. */
    private String[] texts;
    
    private int soundType;
    
    private String queryUrl;

    /** Cleared when the query is canceled. */
    private volatile boolean running = true;
    
    /** Container for the loaded sounds. */
    private Sample[] samples; 

    private ResultCallback listener;
    
    /**
     * Construct a query for the given text and sound type.
     *  
     * @param listener
     * @param text
     * @param type
     */
    private SoundQuery(ResultCallback listener, String[] text, int type)
    {
        this.listener = listener;
        this.texts = text;
        // Must be set before the loop below, because buildTextQuery reads soundType.
        this.soundType = type;
        
        // create the query string by looping through the passed texts
        StringBuffer querySuffix = new StringBuffer();
        // texts must hold at least one entry; each text becomes its own parameter group, joined by
        // '&'.
        querySuffix.append(buildTextQuery(texts[0]));
        for (int i = 1; i < texts.length; i++) {
            querySuffix.append('&').append(buildTextQuery(texts[i]));
        }
        
        // Append on-demand query parameters
        querySuffix.append("&cldProtocolVersion=").append(SystemProperties.getValue(RecordCodec.protocolVersionHeader));
        
        queryUrl = querySuffix.toString();
    }

    public final void run() {

        Sample[] samples = this.loadSamples();
        // A canceled query returns without any callback.
        if (!running) {
            Logger.getInstance().info("Sound query canceled");
            return;
        }
            
        try { // errors thrown out of the constructor
              // don't keep this query from returning.
            ResultCallback listener = this.listener;
            SampleGroup result = null;
            
            result = new SampleGroup(texts, samples);
            
            listener.onSuccess(result);
            
        }
        catch (Exception e) {
            Logger.getInstance().info("Unable to build SampleQueryResult: " + e.toString());
            // A failure to build the group is still reported through onSuccess, with null, so
            // listeners must accept null.
            this.listener.onSuccess((Object) null);
        }

    }
    
    public final String getLabel() {
        return queryUrl;
    }
    
    
    /**
     * <p>
     * Requests the samples from the server, or creates canned samples
     * when no sound format is used, and returns the samples.
     * </p>
     * <p>
     * In case of errors, an empty array is returned.
     * </p>
     */
    private Sample[] loadSamples() {

        try {
            
            // Download the sounds from the server unless canned sounds are used
            if (soundType != -1) {
                // The samples field is set only if load() runs for this request; otherwise its
                // null is returned.
                ServerRequests.sendRequestWithRetry(this, queryUrl, 60000L, false);
            }
            // With canned sounds there is no connection so construct the Samples right here
            else {
                // Canned samples are built from the text alone, one per text, with no connection.
                samples = new Sample[texts.length];
                for (int i = 0; i < samples.length; i++) {
                    samples[i] = SampleManager.createSample(null, -1, texts[i]);
                }
            }
        }
        catch (Exception ex) {
            // Any failure yields an empty array, so the result can be shorter than texts.
            samples = new Sample[0];
        }

        return samples;
    }

    /**
     * Reads one sound record per text from the server's response.
     */
    public final void load(InputStream IS) {

        // Reads one tile per text from the same stream, in order, so samples[i] belongs to
        // texts[i]; a tile without a payload gives null for that text.
        samples = new Sample[texts.length];
        for (int i = 0; i < samples.length; i++) {
            TileData tile = TileData.read(IS);
            samples[i] = extractSample(tile, soundType);
        }

        return;
    }
    
    /**
     * Cancels this query.
     * 
     * @see com.garmin.obn.client.nav.RouteLabeled#reset()
     */
    public final void reset() {
        // Only clears the flag; a download in progress still completes, and run() then skips the
        // callback.
        running = false;
    }

    /**
     * @return <code>true</code> if this request has not been canceled.
     */
    public final boolean isReady() {
        return running;
    }

    
}
