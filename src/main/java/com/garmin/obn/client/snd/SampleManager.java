package com.garmin.obn.client.snd;

import com.garmin.obn.client.snd.jsr135.Jsr135SampleDriver;
import com.garmin.obn.client.sys.ManagedModule;
import com.garmin.obn.client.sys.PropertyChange;
import com.garmin.obn.client.sys.PropertyListener;
import com.garmin.obn.client.sys.SystemProperties;

/**
 * Static facade over the active driver. Every static call here needs setDriver to have run first;
 * only onPropertyChanged checks for a missing driver.
 */
public final class SampleManager
    implements PropertyListener, ManagedModule
{
    private static Jsr135SampleDriver driver;

    public static Sample createSample(byte[] data, int type, String name) {
        return driver.createSample(data, type, name);
    }

    /**
     * Loads single sample file by name and type
     * Caller is responsible for proper type
     * @param name resource name
     * @param type sound format type
     * @return sample
     */
    public static Sample loadSample(String name, int type) {
        return driver.loadSample(name, type);
    }

    /**
     * @return sound format type
     */
    public static int getFormat() {
        return driver.getFormat();
    }

    /**
     * @return true if available
     */
    public static boolean isAvailable() {
        return driver.isAvailable();
    }

    /**
     * Set driver for loading samples
     * @param newDriver
     */
    public static void setDriver(Jsr135SampleDriver newDriver) {
        driver = newDriver;
    }

    /**
     * Called when any of the watched properties change
     * @param change
     */
    public final void onPropertyChanged(PropertyChange change) {
        // The property value must be a decimal integer, or parseInt throws out of this listener.
        if (SoundKeys.volumeKey.equals(change.getName())) {
            if (driver != null) {
                driver.setVolume(Integer.parseInt(change.getValue()));
            }
        }

    }

    /**
     * Seeds the Volume property from stored settings, then registers for later changes; a seeding
     * failure is ignored so registration still happens.
     */
    public final void init() {
        try {
            int volume = SoundSettings.getVolume();
            SystemProperties.setValue(SoundKeys.volumeKey, Integer.toString(volume));
        }
        catch (Exception e) {
        }
        SystemProperties.addListener(SoundKeys.volumeKey, this);
    }

    public final void resume() {
    }

    public final void pause() {
    }

    public final void stop() {
    }
}
