package com.garmin.obn.client.snd.jsr135;

import com.garmin.obn.client.i18n.LocaleManager;
import com.garmin.obn.client.snd.Sample;
import com.garmin.obn.client.snd.SampleManager;
import com.garmin.obn.client.snd.SoundSettings;
import com.garmin.obn.client.sys.ManagedModule;
import com.garmin.obn.client.sys.PropertyChange;
import com.garmin.obn.client.sys.PropertyListener;
import com.garmin.obn.client.sys.Platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;

import unnamed.StreamCloser;

/**
 * Shared playback gate and volume for TTSSample and CannedSample; only one sample plays while the
 * gate is closed.
 */
public final class Jsr135SampleDriver
    implements PropertyListener, ManagedModule
{
    /**
     * The last sample will reset the playing state of the app when
     * the audio is finished playing.
     */
    private static boolean enabled = true;
    /**
     * Time the gate last closed; isEnabled compares against it.
     */
    private static long disabledSince = System.currentTimeMillis();

    // default volume is 30
    static int volume = 30;

    /**
     * Loads the canned samples for the current locale and registers for locale changes; any
     * failure there sets volume to 100. A sample file is then loaded when AMR is supported, and a
     * failure there is ignored.
     */
    public Jsr135SampleDriver() {
        try {
            String cultureCode = LocaleManager.getCurrentLocale().getLocaleId();
            SampleLoader.loadSamples(cultureCode);

            LocaleManager.setLocaleSetting(this);

            // Pre-load the default setting.
            volume = SoundSettings.getVolumeSetting();
        }
        catch (Exception e) {
            volume = 100;
        }

        try {
            if (supportsAmr(2)) {
                loadSample("/msg_dd_fade_l.amr", 2);
            }
        }
        catch (Exception e) {
            // Not Fatal
        }
    }

    /**
     * Loads a music file from the classpath, use this method to play any
     * sound within the classpath.
     * @param fileName
     * @param type sound format type
     * @return sample, or null if the file could not be read
     */
    public final Sample loadSample(final String fileName, int type) {
        TTSSample sample = null;
        InputStream in = null;

        try {
            // Read a music file from the classpath.
            in = Platform.getResourceStream(fileName);
            // The whole resource is read to its end. Only IOException is caught; other failures
            // propagate.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }

            sample = new TTSSample(out.toByteArray(), type);
        }
        catch (IOException e) {
            // Swallowed exception, class state is still valid.
            sample = null;
        }
        finally {
            if (in != null) {
                StreamCloser.closeQuietly(in);
            }
        }

        return sample;
    }

    /**
     * Creates a sample that the caller is responsible for.
     * @param data
     * @param format sound format type, -1 to build from canned samples
     * @param desc Description
     * @return the new sample
     */
    public final Sample createSample(byte[] data, int format, String desc) {
        Sample sample;
        // -1 builds a canned sample from the keys in desc; any other format wraps data directly.
        if (format == -1) {
            sample = SampleLoader.createSample(desc);
        }
        else {
            sample = new TTSSample(data, format);
        }
        return sample;
    }

    public final boolean isAvailable() {
        return isEnabled();
    }

    public final int getFormat() {
        return SoundSettings.getFormat();
    }

    private static boolean supportsAmr(int type) {
        String amrMime = "audio/amr";

        // null asks for the content types of all protocols.
        String contentTypes[] = Manager.getSupportedContentTypes(null);

        for (int i = 0; i < contentTypes.length; i++) {
            if (contentTypes[i].equals(amrMime)) {
                return true;
            }
        }

        return false;
    }

    /**
     * No range check here; 0 makes every sample skip playback.
     */
    public final void setVolume(int volume) {
        Jsr135SampleDriver.volume = volume;
    }

    static boolean isEnabled() {
        // check if 30 seconds has passed and we are currently disabled
        if (!enabled && ((System.currentTimeMillis() - disabledSince) > 1000L * 30)) {
            enabled = true;
        }

        return enabled;
    }

    static void setEnabled(boolean value) {
        if (value == false) {
            disabledSince = System.currentTimeMillis();
        }
        enabled = value;
    }

    public final void onPropertyChanged(PropertyChange change) {
        // Any property change reloads the canned sample table, replacing the previous one.
        SampleLoader.loadSamples(LocaleManager.getCurrentLocale().getLocaleId());
    }

    public final void init() {
        // register as the active sample driver
        SampleManager.setDriver(this);
    }

    public final void resume() {
    }

    public final void pause() {
    }

    public final void stop() {
    }
}
