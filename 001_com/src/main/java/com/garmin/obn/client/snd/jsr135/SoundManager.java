/*
 * Acts as the JSR-135 sound backend: it loads canned samples for the chosen language, registers
 * itself with AudioFacade in start2, and builds players from resources, raw data or sample-key
 * strings. The static enabled flag, its timestamp and volume are shared state that CannedSample
 * and TTSSample read and write at play time. They use it to keep to one sound at a time and to set
 * its level. Language changes reload the sample table.
 */
package com.garmin.obn.client.snd.jsr135;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Module;
import com.garmin.obn.client.sys.PropertyEvent;
import com.garmin.obn.client.sys.PropertyListener;
import com.garmin.obn.client.sys.SysModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;

import unnamed.AudioFacade;
import unnamed.LocaleSupport;
import unnamed.Player2;
import unnamed.SettingKeys;
import unnamed.SoundException;
import unnamed.SoundSettings;

/**
 * The sound module is responsible for managing sound as well as decoding
 * voice prompts as necessary. The module uses capabilities of the Mobile
 * Media API (JSR-135) to decode audio.
 */
public final class SoundManager implements PropertyListener, Module {
    /**
     * Cleared while a sample plays; isSoundOn sets it again 30 seconds after it was last cleared.
     */
    private static boolean enabled = true;
    private static long lastDisabledTime = System.currentTimeMillis();
    /**
     * Level handed to each player's VolumeControl; at 0, both sample types skip playing.
     */
    static int volume = 30;

    /**
     * Constructor.
     */
    public SoundManager() {
        try {
            String lang = AppConfig.getProperty(SettingKeys.lastLanguageKey);
            // With no saved language, the detected language index is used as the resource name
            // prefix.
            if (lang == null) {
                lang =
                    String.valueOf(LocaleSupport.detectLanguageIndex());
            }
            SampleFactory.loadSamples(lang);
            AppConfig.addListener(SettingKeys.lastLanguageKey, this);
            volume = SoundSettings.getDefaultVolume();
        } catch (Exception ex) {
            volume = 100;
        }
        try {
            if (supportsAmr(2)) {
                createSample("/msg_dd_fade_l.amr", 2);
            }
        } catch (Exception ex) {
            // ignored
        }

    }

    /**
     * Reads the whole resource in 1 KB chunks and returns it as a TTSSample of the given format,
     * or null on a read or sound error.
     */
    public final Player2 createSample(String pathname, int type) {
        InputStream is = null;
        try {
            is = SysModule.getResourceStream(pathname);
            // The buffer holds the whole stream and keeps the file header.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            byte[] array = out.toByteArray(); //includes the header
            return new TTSSample(array, type);
        } catch (SoundException ex) {
            // do nothing
        } catch (IOException e) {
            // do nothing
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return null;
    }
    
    public final Player2 createFromData(byte[] data, int encoding, String s) {
        Player2 s2 = null;
        int TTS = -1;

        // An encoding of -1 means the string holds sample keys for SampleFactory; any other value
        // is a format code for the raw data.
        if (encoding == TTS) {
            s2 = SampleFactory.create(s);
        } else {
            s2 = new TTSSample(data, encoding);
        }
        return s2;
    }

    public final boolean isEnabled() {
        return isSoundOn();
    }

    public final int getMaxVolume() {
        return SoundSettings.getMaxVolume();
    }
    
    private static boolean supportsAmr(int fmt) {
        boolean found = false;

        String paramType = "audio/amr";
        // Passing null lists content types for every protocol; only an exact match with audio/amr
        // counts.
        String[] encodingsArr = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < encodingsArr.length; i++) {
            if (encodingsArr[i].equals(paramType))
            {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Writes the shared static level, so it applies to the next sample started, not to one already
     * playing.
     */
    public final void setVolume(int volume) {
        this.volume = volume;
    }

    public final void start2() {
        AudioFacade.setBackend(this);
    }

    static boolean isSoundOn() {
        // Example: if sound was cleared at t = 0, a check at 31000 ms finds more than 30000
        // elapsed and turns sound back on even without an end event.
        if (!SoundManager.enabled &&
            (System.currentTimeMillis() - SoundManager.lastDisabledTime > 30000)) {
            SoundManager.enabled = true;
        }
        return SoundManager.enabled;
    }

    static void setEnabled(boolean aEnabled) {
        if (!aEnabled) {
            lastDisabledTime = System.currentTimeMillis();
        }
        SoundManager.enabled = aEnabled;
    }

    public final void onChange(PropertyEvent name) {
        if (name.getName().equals(SettingKeys.lastLanguageKey)) {
            Integer ival = name.getIntValue();
            SampleFactory.loadSamples(LocaleSupport.languageCode(ival.intValue()));
        }
    }

    public final void pause() {
    }

    public final void resume() {
    }

    public final void stop() {
    }
}
