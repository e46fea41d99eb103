package com.garmin.obn.client.pvt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.garmin.obn.client.rms.Preferences;
import com.garmin.obn.client.sys.SystemProperties;

import com.garmin.obn.client.sys.Logger;
import unnamed.StreamCloser;

/**
 * This class provides an interface to manage last known position.
 */
public final class LastKnownPosition {
    
    /**
     * Returns the last saved latitude
     * 
     * @return Saved latitude, or the configured default if none can be read
     */
    public static int readLastLatitude() {
        // The stored record is two big-endian ints, latitude then longitude, 8 bytes, as written
        // by saveLastPosition.
        byte[] bin = Preferences.readBytes(PvtStorageKeys.storageKey);
        if (bin != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(bin);
            DataInputStream dis = new DataInputStream(bais);
            try {
                // A record shorter than 4 bytes throws EOFException, an IOException, and the
                // default is returned.
                return dis.readInt();
            } catch (IOException ie) {
                // fall back to the default
            } finally {
                StreamCloser.closeQuietly(dis);
            }
        }
        // The default is used when nothing is stored or the record cannot be read.
        return SystemProperties.getIntegerOrDefault("Default-Lat", 463554048).intValue();
    }

    /**
     * Returns the last saved longitude
     * 
     * @return Saved longitude, or the configured default if none can be read
     */
    public static int readLastLongitude() {
        byte[] bin = Preferences.readBytes(PvtStorageKeys.storageKey);
        if (bin != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(bin);
            DataInputStream dis = new DataInputStream(bais);
            try {
                // Skips the latitude.
                dis.readInt();
                return dis.readInt();
            } catch (IOException ie) {
                // fall back to the default
            } finally {
                StreamCloser.closeQuietly(dis);
            }
        }
        return SystemProperties.getIntegerOrDefault("Default-Lon", -1131004928).intValue();

    }

    /**
     * Saves the latitude/longitude
     * 
     * @param latitude Latitude.
     * @param longitude Longitude.
     */
    public static void saveLastPosition(int latitude, int longitude) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeInt(latitude);
            dos.writeInt(longitude);
        } catch (IOException ie) {
            Logger.getInstance().error("Unable to write last know position: " + ie.toString());
            // Nothing is written on failure, so any earlier record remains.
            return;
        } finally {
            StreamCloser.closeQuietly(dos);
        }

        // The record is written only after both ints were encoded.
        Preferences.writeBytes(PvtStorageKeys.storageKey, baos.toByteArray());
    }
}
