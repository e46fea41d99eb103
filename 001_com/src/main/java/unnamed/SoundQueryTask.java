/*
 * Fetches spoken audio for a list of phrases on a pool thread and delivers it as Player2 objects
 * paired with their phrases. create picks a sound type from settings, and the constructor builds
 * one query string with an activity entry for each phrase. run either builds players locally
 * (sound type -1) or sends the query through ServerRequests with this task as the Loadable, and
 * load fills results with one TileBundle per phrase. The active flag, cleared by cancel, decides
 * whether run reports to the listener.
 */
package unnamed;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SoundQueryTask is a query task that retrieves audio data for a
 * set of phrases. The audio data is converted into {@link Player2}
 * instances using the {@link AudioFacade}.
 */
public final class SoundQueryTask extends PooledTask implements RemoteQuery {

    private ResultListener listener;
    private int soundType;
    private String queryUrl;
    private String[] phrases;
    private Player2[] results;
    /**
     * Volatile so that a cancel from another thread is seen by run.
     */
    private volatile boolean active;

    /**
     * phrases must hold at least one entry, because the first is read without a check. soundType
     * must be assigned before the loop, since buildActivityQuery reads it.
     */
    private SoundQueryTask(ResultListener listener, String[] phrases, int soundType) {
        this.active = true;
        this.listener = listener;
        this.phrases = phrases;
        this.soundType = soundType;

        // Prepare url
        StringBuffer buffer = new StringBuffer();
        buffer.append(buildActivityQuery(this.phrases[0]));
        for (int i = 1; i < this.phrases.length; i++) {
            buffer.append('&').append(buildActivityQuery(this.phrases[i]));
        }
        buffer.append("&cldProtocolVersion=").append(AppConfig.getProperty(RecordCodec.protocolVersionHeader));

        this.queryUrl = buffer.toString();
    }

    /**
     * Cancelling only suppresses the callback; the fetch itself still runs to completion.
     */
    public final void run() {
        Player2[] players = fetchResults();

        if (active) {
            try {
                ResultPair result = new ResultPair(phrases, players);
                listener.onResult2(result);
            } catch (Exception ex) {
                Logger.getInstance().info("Unable to build SampleQueryResult: " + ex.toString());
                // The listener receives null when the pair cannot be built, so it must accept a
                // null result.
                listener.onResult2(null);
            }
        } else {
            Logger.getInstance().info("Sound query canceled");
        }
    }

    public final String getQueryUrl() {
        return queryUrl;
    }

    private Player2[] fetchResults() {
        try {
            // Sound type -1, chosen by create when the bandwidth setting has bit 4 set, builds
            // players from the phrase text alone, with no download.
            if (this.soundType == -1) {
                // Players are created from the phrases without downloading sound data
                this.results = new Player2[this.phrases.length];
                for (int i = 0; i < this.results.length; i++) {
                    this.results[i] = AudioFacade.createPlayerFromBytes(null, -1, phrases[i]);
                }
            } else {
                // Set timeout period for sound queries
                ServerRequests.performRequest(this, this.queryUrl, 60000L, false);
            }
        } catch (Exception ex) {
            // Any failure leaves an empty array rather than the partial one.
            this.results = new Player2[0];
        }
        return this.results;
    }

    public final void load(InputStream is) throws IOException, FormatException {
        this.results = new Player2[this.phrases.length];
        for (int i = 0; i < this.results.length; i++) {
            // Bundles are read in phrase order from the same stream, so the response must carry
            // one bundle per phrase.
            TileBundle tb = TileBundle.parse(is);
            this.results[i] = parseResult(tb, this.soundType);
        }
    }

    public final void cancel() {
        this.active = false;
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Returns a player for the first ByteBlock record, or null if no record is a ByteBlock. That
     * record is replaced in the array with an empty TextRecord, so the bundle no longer references
     * the audio bytes.
     */
    static Player2 parseResult(TileBundle tiles, int soundType) {
        Callback[] records = tiles.getRecords();
        for (int i = 0; i < records.length; i++) {
            if (records[i] instanceof ByteBlock) {
                ByteBlock bb = (ByteBlock) records[i];
                records[i] = new TextRecord("", 0, 0);
                return AudioFacade.createPlayerFromBytes(bb.getData(), soundType, null);
            }
        }
        return null;
    }

    public static Loadable create(ResultListener listener, String[] phrases) {
        Integer bandwidth = AppConfig.getIntegerOrDefault(SettingKeys.bandwidthUsageKey, 0);
        int soundType;
        if ((bandwidth.intValue() & 4) != 0) {
            soundType = -1;
        } else {
            // Any other setting uses the volume level as the sound type, and buildActivityQuery
            // maps that value to a format name.
            soundType = AudioFacade.getVolumeLevel();
        }
        Loadable task = new SoundQueryTask(listener, phrases, soundType);
        return task;
    }

    private String buildActivityQuery(String parseMessage) {
        try {
            int soundFlags = SoundSettings.getSoundFlags();
            StringBuffer activity = new StringBuffer("activity=activityType:sound|");

            activity.append("text:");
            UnitFormat.urlEncode(parseMessage, activity);

            activity.append("|soundType:");
            // Values outside 0 to 5, including -1, add no format name after soundType:.
            switch (this.soundType) {
                case 0:
                    activity.append("wav");
                    break;
                case 1:
                    activity.append("qcp");
                    break;
                case 2:
                    activity.append("amr");
                    break;
                case 3:
                    activity.append("vnf");
                    break;
                case 4:
                    activity.append("mp3");
                    break;
                case 5:
                    activity.append("adp");
                    break;
            }
            activity.append("|soundFlags:" + soundFlags);
            activity.append("|language:").append(AppConfig.getProperty(SettingKeys.lastLanguageKey));
            activity.append("|voice:").append(AppConfig.getProperty(PreferenceKeys.voiceLanguagePref));
            return activity.toString();
        } catch (IOException ex) {
            // If encoding fails, a fixed query for the text Error in wav format is returned.
            return "activity=activityType:sound|text:Error|soundType:wav|cldProtocolVersion=" + AppConfig.getProperty(RecordCodec.protocolVersionHeader);
        }
    }
}
