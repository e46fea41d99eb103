/*
 * Reads sound settings from the configuration. The first letter of the Sound-File-Prefix property
 * picks a file type from 1 to 5, and the rest is parsed as hex flags, to which 0x40 is added when
 * volume is to be ignored. The volume is kept as a configuration property in the range 0 to 100,
 * defaulting to 50. readSavedVolume reads it from a record store first and falls back to the
 * property.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

import com.garmin.obn.client.sys.AppConfig;

public final class SoundSettings {

    public static int getSoundFileType() {
        int type = -1;
        String prefix = AppConfig.getProperty("Sound-File-Prefix");

        // A missing or empty property throws here, and an unknown letter gives -1.
        switch (prefix.charAt(0)) {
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

    /**
     * The numeric portion of the prefix is parsed as a hex number.
     */
    private static int parsePrefixIndex() {
        String prefix = AppConfig.getProperty("Sound-File-Prefix");
        int soundFlags = 0;

        try {
            // For example, q1A gives 0x1A = 26. A null prefix or a non-hex suffix leaves 0.
            String prefixIdx = prefix.substring(1);
            soundFlags = Integer.parseInt(prefixIdx, 16);
        } catch (Exception e) {
        }
        return soundFlags;
    }

    /**
     * Returns the configuration flags indicated by the prefix, adding the
     * ignore-volume flag (0x40) when the configuration asks for it.
     */
    public static int getSoundFlags() {
        int soundFlags = parsePrefixIndex();

        // A missing property counts as true.
        if (AppConfig.getPropertyOrDefault(VolumeKeys.ignoresVolumeKey, "true").equalsIgnoreCase("true")) {
            soundFlags |= 0x40;
        }

        return soundFlags;
    }

    /**
     * Reads the first 4 bytes of the first record as a big-endian int. That stored value is not
     * range-checked, but a stored -1 triggers the fallback. A record store error also falls back,
     * while an IOException, such as a record shorter than 4 bytes, propagates unchecked.
     */
    protected static int readSavedVolume() {
        int savedVolume = -1;
        PersistentStore store = null;
        RecordEnumeration enumeration = null;

        try {
            store = PersistentStore.open(VolumeKeys.volumeKey, false);
            if (store != null) {
                byte[] record = null;

                enumeration = store.enumerateRecords(null, null, false);
                if (enumeration.numRecords() > 0) {
                    record = enumeration.nextRecord();
                    ByteArrayInputStream baos = new ByteArrayInputStream(record);
                    DataInputStream dis = new DataInputStream(baos);

                    savedVolume = dis.readInt();
                }
            }
        } catch (RecordStoreException rse) {
            savedVolume = -1;
        } catch (IOException ioe) {
            throw rethrow(ioe);
        } finally {
            try {
                if (store != null) {
                    // Close the record store
                    store.close();
                }
                if (enumeration != null) {
                    enumeration.destroy();
                }
            } catch (Exception ex) {
            }
        }

        // Fall back to the configured volume setting
        if (savedVolume == -1) {
            String tmp = AppConfig.getProperty(VolumeKeys.volumeKey);

            if (tmp != null) {
                try {
                    savedVolume = Integer.parseInt(tmp);
                } catch (Throwable t) {
                }
            }
            // An unparseable or out-of-range property gives 50.
            if (savedVolume < 0 || savedVolume > 100) {
                savedVolume = 50;
            }
        }
        return savedVolume;
    }

    public static void setVolume(int v) {
        // Out-of-range values are ignored, so 101 leaves the setting unchanged.
        if (v < 0 || v > 100) {
            return;
        }

        AppConfig.setProperty(VolumeKeys.volumeKey, Integer.toString(v));
    }

    public static int getVolume() {
        // Reads only the configuration, not the record store.
        int v = AppConfig.getIntegerOrDefault(VolumeKeys.volumeKey, 50);

        if (v < 0 || v > 100) {
            v = 50; // Default to a medium volume.
        }
        return v;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception leaves without being declared. The
        // RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
