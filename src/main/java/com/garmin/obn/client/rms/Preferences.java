package com.garmin.obn.client.rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

import com.garmin.obn.client.sys.SystemProperties;

import com.garmin.obn.client.sys.Logger;
import unnamed.StreamCloser;
import unnamed.Tokenizer;

/**
 * Reads and writes simple values and user settings in RMS record stores.
 */
public final class Preferences {

    /**
     * Recordstore name for storing user preferences
     */
    private static String prefsStoreName = "UserPreference"; //$NON-NLS-1$

    /**
     * Key for saving service codes to preference storeName
     */
    public static String svcCodesKey = "RMS_SVC_CODES"; //$NON-NLS-1$

    /**
     * Read bytes from RMS
     * 
     * @param storeName A file name
     * @return The first byte array of the file or null.
     */
    public static byte[] readBytes(String storeName) {
        // open and close the recordstore
        byte[] bytes = null;
        // Returns the first record the enumeration yields. It returns null if the store is
        // missing, empty or any RecordStoreException occurs.
        final RecordStoreBase store;
        try {
            store = RecordStoreBase.open(storeName, false);
            try {
                if (store.recordCount() > 0) {
                    final RecordEnumeration enumRecords = store.enumerate(null, null, false);
                    try {
                        bytes = enumRecords.nextRecord();
                    } finally {
                        enumRecords.destroy();
                    }
                }
            } finally {
                // Closes even after a read error. The close result is ignored.
                closeStore(store);
            }
        } catch (RecordStoreException e) {
        }

        return bytes;
    }

    /**
     * Write bytes to RMS
     * 
     * @param storeName A file name
     * @param bytes - A byte array to store. Must not be null.
     */
    public static void writeBytes(String storeName, byte[] bytes) {
        // Creates the store if missing and adds or overwrites one record, so each store keeps a
        // single value. Errors are swallowed, so a failed write is silent.
        try {
            final RecordStoreBase store;
            store = RecordStoreBase.open(storeName, true);
            try {
                if (store.recordCount() == 0) {
                    store.add(bytes, 0, bytes.length);
                } else {
                    final RecordEnumeration enumRecords = store.enumerate(null, null, false);
                    try {
                        final int id = enumRecords.nextRecordId();
                        store.update(id, bytes, 0, bytes.length);
                    } finally {
                        enumRecords.destroy();
                    }
                }
            } finally {
                closeStore(store);
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * The default is returned when the store is missing or holds fewer than 4 bytes.
     */
    public static int readInt(String storeName, int defaultValue) {
        int value = defaultValue;
        byte[] bytes;
        if ((bytes = readBytes(storeName)) != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bis);
            try {
                value = dis.readInt();
            } catch (IOException ex) {
            } finally {
                StreamCloser.closeQuietly(dis);
            }
        }
        return value;
    }

    /**
     * Reads two layouts. The marker form is the marker, an int count, then the strings. The older
     * form is bare strings. E.g. {"a", "b"} in marker form is 5 + 4 + 3 + 3 = 15 bytes.
     */
    public static String[] readStringArray(String storeName) {
        String[] retVal = null;
        byte[] bytes;
        if ((bytes = readBytes(storeName)) != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bis);
            try {
                String value = dis.readUTF();
                if (!"$@$".equals(value)) {
                    retVal = readStringList(value, dis);
                } else {
                    int len;
                    retVal = new String[len = dis.readInt()];
                    for (int i = 0; i < len; i++) {
                        retVal[i] = dis.readUTF();
                    }
                }
            } catch (IOException ex) {
                // A truncated record yields null rather than a partial array.
                retVal = null;
            } finally {
                StreamCloser.closeQuietly(dis);
            }
        }
        return retVal;
    }

    /**
     * <strong>For backwards compatibility only.</strong> Reads collection of strings from the stream, starting with token already read off
     * front (which terminated real data)
     * 
     * @param firstValue
     * @param dis
     */
    private static String[] readStringList(String firstValue, DataInputStream dis) {

        // readUTF never returns null, so the loop ends only when reading throws at the end of
        // data. The result always holds at least firstValue.
        Vector values = new Vector();
        values.addElement(firstValue);

        try {
            String curValue = dis.readUTF();
            while (curValue != null) {
                values.addElement(curValue);
                curValue = dis.readUTF();
            }
        } catch (Exception e) {
            // reading stops at the end of the data
        }

        int vSize = values.size();
        String[] retVal = null;
        if (vSize > 0) {
            retVal = new String[vSize];
            values.copyInto(retVal);
        }
        return retVal;
    }

    /**
     * Null when the store is missing or its record is unreadable.
     */
    public static String readString(String key) {
        String value = null;
        byte[] bytes;
        if ((bytes = readBytes(key)) != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bis);
            try {
                value = dis.readUTF();
            } catch (IOException ex) {
            } finally {
                StreamCloser.closeQuietly(dis);
            }
        }
        return value;
    }

    public static void writeInt(String storeName, int value) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // Stored as 4 big-endian bytes.
            dos.writeInt(value);
        } catch (IOException ex) {
            return;
        } finally {
            StreamCloser.closeQuietly(dos);
        }
        writeBytes(storeName, bos.toByteArray());
    }

    /**
     * Write an array of strings to the given record store.
     * 
     * @param values The strings to write.
     * @param storeName The record store name.
     */
    public static void writeStringArray(String[] values, String storeName) {
        if (values == null) {
            throw new IllegalArgumentException("rsInfo must not be null"); //$NON-NLS-1$
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            int numValues = values.length;
            dos.writeUTF("$@$"); // marker that distinguishes this format from the older string list
            dos.writeInt(numValues);
            for (int i = 0; i < numValues; i++) {
                dos.writeUTF(values[i]);
            }
        } catch (IOException ex) {
            return;
        } finally {
            StreamCloser.closeQuietly(dos);
        }
        writeBytes(storeName, bos.toByteArray());
    }

    public static void writeString(String storeName, String value) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // A value over 65535 bytes in modified UTF-8 makes writeUTF throw, and nothing is
            // written.
            dos.writeUTF(value);
        } catch (IOException ex) {
            return;
        } finally {
            StreamCloser.closeQuietly(dos);
        }
        writeBytes(storeName, bos.toByteArray());
    }

    /**
     * Loads settings stored in RMS.
     */
    public static void loadSettings() {
        String keyValuePairs = readString(prefsStoreName);
        if (keyValuePairs != null) {
            Tokenizer t = new Tokenizer(keyValuePairs);
            String lastKey = null;
            String lastValue = null;
            while (t.hasMoreTokens()) {
                String keyValuePair = t.nextToken();
                // Split at the first colon, so "a:b:c" sets a to "b:c". Tokens with no colon are
                // words of the previous value and are joined back with a space.
                int sepIndex = keyValuePair.indexOf(':');
                if (sepIndex != -1) {
                    String key = keyValuePair.substring(0, sepIndex);
                    String value = keyValuePair.substring(sepIndex + 1);
                    SystemProperties.setValue(key, value);
                    lastKey = key;
                    lastValue = value;
                } else if (lastKey != null) {
                    lastValue = lastValue + ' ' + keyValuePair;
                    SystemProperties.setValue(lastKey, lastValue);
                }
            }
        } else {
            Logger.getInstance().info("Use default settings!"); //$NON-NLS-1$
        }

    }

    /**
     * Saves currently in use settings to RMS.
     */
    public static void saveSettings() {
        Hashtable props;
        StringBuffer sb = new StringBuffer();
        // Works on a copy. Key order follows the Hashtable and is not fixed.
        SystemProperties.copyInto((props = new Hashtable()));
        Enumeration enumSettings = props.keys();
        while (enumSettings.hasMoreElements()) {
            String key = (String)enumSettings.nextElement();
            String value = (String)props.get(key);
            // E.g. {x=1, y=2} gives "x:1 y:2" after the trailing space is trimmed.
            sb.append(key).append(':').append(value).append(' ');
        }
        // With no properties nothing is written, and the previous record stays.
        if (sb.length() > 0) {
            try {
                writeString(prefsStoreName, sb.toString().trim());
            } catch (ArrayIndexOutOfBoundsException e) {
                // delete the record store and write the settings again
                try {
                    String storeName = prefsStoreName;
                    String settings = sb.toString().trim();

                    // The store is deleted and recreated, so it ends with one fresh record.
                    RecordStoreBase.deleteStore(storeName);
                    writeString(storeName, settings);
                } catch (Throwable t) {
                    Logger.getInstance().info("Cannot update user settings"); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Returns a close failure instead of throwing, so an exception already leaving a finally block
     * is not replaced.
     */
    private static RecordStoreException closeStore(RecordStoreBase store) {
        try {
            store.close();
        } catch (RecordStoreException e) {
            return e;
        }
        return null;
    }

}
