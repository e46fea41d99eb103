package com.garmin.obn.client.snd;

import com.garmin.obn.client.rms.Preferences;
import com.garmin.obn.client.sys.SystemProperties;

public final class SoundSettings
{
    /**
     * Gets the default sound format specified by the properties file. - This does
     * not translate TTS to a sound type. Only explict sound frmaats are handled.
     *
     * @return format type, or -1 if the prefix is unknown
     */
    public static int getFormat() {
        // Throws if Sound-File-Prefix is empty. Only the first character selects the type, e.g. a
        // prefix starting with 'a' gives 2.
        char query = SystemProperties.getValue("Sound-File-Prefix").charAt(0);
        int type = -1;

        switch (query) {
        case 'q':
            type = 1;
            break;
        case 'a':
            type = 2;
            break;
        case 'v':
            type = 3;
            break;
        case 'm':
            type = 4;
            break;
        case 'p':
            type = 5;
            break;
        }

        return type;
    }

    private static int getPrefixValue() {
        String value = SystemProperties.getValue("Sound-File-Prefix");
        int p = 0;
        try {
            // Characters after the first are read as hex, e.g. "a1F" gives 0x1F = 31; any parse
            // failure gives 0.
            p = Integer.parseInt(value.substring(1), 16);
        }
        catch (Exception e) {

        }

        return p;
    }

    public static int getFlags() {
        int flags = getPrefixValue();
        // A missing Ignores-Volume property counts as "true". Example: prefix "a01" with no
        // property gives 0x01 | 0x40 = 0x41.
        String ignoresVolume = SystemProperties.getValueOrDefault(SoundKeys.ignoresVolumeKey, "true");
        if (ignoresVolume.equalsIgnoreCase("true")) {
            flags |= 0x40; // volume is ignored
        }
        return flags;
    }

    /**
     * Gets the default volume from the stored preferences, falling back to
     * the property value and then to 50.
     *
     * @return Volume
     */
    protected static int getVolume() {
        // -1 marks "no stored preference". A stored value is returned without a range check; only
        // the property fallback is clamped, e.g. "150" gives 50.
        int volume = Preferences.readInt(SoundKeys.volumeKey, -1);
        if (volume == -1) {
            String value = SystemProperties.getValue(SoundKeys.volumeKey);
            if (value != null) {
                try {
                    volume = Integer.parseInt(value);
                }
                catch (Throwable e) {
                    // do nothing, default to 50 on next line
                }
            }

            if (volume < 0 || volume > 100) {
                volume = 50;
            }
        }

        return volume;
    }

    /**
     * Sets the default volume. Values outside 0..100 are ignored.
     * @param volume Volume
     */
    public static void setVolume(int volume) {
        if (volume < 0 || volume > 100) {
            return;
        }
        else {
            // Only the property is written; Preferences is left unchanged.
            SystemProperties.setValue(SoundKeys.volumeKey, Integer.toString(volume));
        }
    }

    /**
     * Gets the volume property, or 50 if it is missing or out of range.
     * @return int volume setting
     */
    public static int getVolumeSetting() {
        int volume;

        volume = SystemProperties.getIntegerOrDefault(SoundKeys.volumeKey, 50).intValue();
        if (volume < 0 || volume > 100) {
            volume = 50;
        }
        return volume;
    }

}
