package com.garmin.obn.client.pvt;

import com.garmin.obn.client.sys.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

import unnamed.PersistentStore;

/**
 * This class provides a static encapsulation and abstraction for the storing and retrieving of the last known position
 * on this device.
 * 
 */
public final class LastPositionStore {

    /** The only, or preferred {@link Pvt} instance */
    private static Pvt instance;

    /**
     * Load the latitude coordinate from persistence.
     * 
     * @return an integer representing the latitude. If no data can be found, then a configured or built-in default
     *         is returned.
     */
    public static int loadLatitude() {
        // 0 doubles as "not found", so a stored latitude of exactly 0 is replaced by the default
        // below.
        int lat = 0;

        PersistentStore reader = null;
        RecordEnumeration re = null;
        try {
            // false means the store is not created when absent. A null result leads to the
            // default.
            reader = PersistentStore.open(PvtKeys.lastKnownPositionKey, false);
            if (reader != null) {
                re = null;
                // Only the first enumerated record is read. saveLastPosition keeps just that one
                // record.
                re = reader.enumerateRecords(null, null, false);
                if (re.numRecords() > 0) {
                    byte[] bits = re.nextRecord();
                    ByteArrayInputStream bais = new ByteArrayInputStream(bits);
                    DataInputStream dis = new DataInputStream(bais);

                    // The record layout is two big-endian 4-byte ints, latitude then longitude, 8
                    // bytes in total. A shorter record throws EOFException, which is rethrown
                    // below.
                    lat = dis.readInt();
                }
            }
        } catch (RecordStoreException e) {
            // i guess we'll have to just live without it
        } catch (IOException e) {
            // propagate without declaring it
            throw rethrowUnchecked(e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (re != null) {
                    re.destroy();
                }
            } catch (Exception ignored) {
            }
        }

        // we didn't get anything, so supply a default
        if (lat == 0) {
            // try to get the default from config
            Integer deflt = AppConfig.getInteger("Default-Lat");
            // use the configured default if present
            if (deflt != null) {
                lat = deflt.intValue();
            } else {
                // otherwise fall back to the built-in default
                lat = 463554048;
            }
        }
        return lat;
    }

    /**
     * Load the longitude coordinates from persistence.
     * 
     * @return an integer representing the longitude. If no data can be found, then a configured or built-in default
     *         is returned.
     */
    public static int loadLongitude() {
        // As with latitude, a stored longitude of 0 is treated as missing and replaced.
        int lon = 0;
        PersistentStore reader = null;
        RecordEnumeration re = null;
        try {
            reader = PersistentStore.open(PvtKeys.lastKnownPositionKey, false);
            if (reader != null) {
                re = null;
                re = reader.enumerateRecords(null, null, false);
                if (re.numRecords() > 0) {
                    byte[] bits = re.nextRecord();
                    ByteArrayInputStream bais = new ByteArrayInputStream(bits);
                    DataInputStream dis = new DataInputStream(bais);

                    // Skips the latitude, which occupies the first 4 bytes.
                    dis.readInt();
                    lon = dis.readInt();
                }
            }
        } catch (RecordStoreException e) {
            // i guess we'll have to just live without it
        } catch (IOException e) {
            // propagate without declaring it
            throw rethrowUnchecked(e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (re != null) {
                    re.destroy();
                }
            } catch (Exception ignored) {
            }
        }
        // we didn't get anything, so supply a default
        if (lon == 0) {
            // try to get the default from config
            Integer deflt = AppConfig.getInteger("Default-Lon");
            // use the configured default if present
            if (deflt != null) {
                lon = deflt.intValue();
            } else {
                // otherwise fall back to the built-in default
                lon = -1131004928;
            }
        }
        return lon;
    }

    /**
     * Save the last known location.
     * 
     * @param latitude
     *            the latitude coordinate
     * @param longitude
     *            the longitude coordinate
     */
    public static void saveLastPosition(final int latitude, final int longitude) {
        PersistentStore store = null;
        RecordEnumeration re = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // write out the coords as ints (4 bytes vs. 8 bytes)
            dos.writeInt(latitude);
            dos.writeInt(longitude);
            dos.flush();
            baos.flush();

            // get the byte array
            byte[] bits = baos.toByteArray();

            // true creates the store on the first save.
            store = PersistentStore.open(PvtKeys.lastKnownPositionKey, true);

            // if we have just one record, then set it
            if ((re = store.enumerateRecords(null, null, false)).numRecords() > 0) {
                // Overwrites the first record so the store keeps one position. Both loaders read
                // only that record.
                int id = re.nextRecordId();
                store.setRecord(id, bits, 0, bits.length);
            }
            // if we have no records, then add one
            else {
                store.addRecord(bits, 0, bits.length);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.close();
                }
                if (re != null) {
                    re.destroy();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Register a {@link Pvt} to use for the remembrance of last known positions.
     * 
     * @param pvt
     *            the Pvt instance
     */
    public static void setInstance(final Pvt pvt) {
        instance = pvt;
    }

    /**
     * Return the last pvt instance registered using {@link #setInstance(Pvt)}.
     * 
     * @return the pvt instance
     */
    public static Pvt getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        // The unchecked cast lets a checked exception pass through unchanged without a throws
        // clause. Callers write "throw rethrowUnchecked(e)" so the compiler sees that the branch
        // ends.
        throw (T) thrown;
    }
}
