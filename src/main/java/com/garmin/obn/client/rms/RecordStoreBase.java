/*
 * Defines the record-store operations the rest of the package uses, as abstract methods for
 * subclasses, plus static helpers that call the MIDP RecordStore class directly to delete and list
 * stores. Callers get instances through open; setFactory keeps the instance RmsModule.init
 * installs.
 */
package com.garmin.obn.client.rms;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Abstract wrapper with methods similar to javax.microedition.rms.RecordStore. Use the factory method open
 * to obtain instances.
 */
public abstract class RecordStoreBase {

    private static g factory;

    protected static void setFactory(g factory) {
        RecordStoreBase.factory = factory;
    }

    /**
     * Each call builds a new wrapper object, so the caller owns it and closes it when done.
     */
    public static RecordStoreBase open(String storeName, boolean createOnMiss) throws RecordStoreException {
        return new RecordStoreWrapper(storeName, createOnMiss);
    }

    public abstract int add(byte[] data, int offset, int numBytes) throws RecordStoreException;

    public abstract byte[] get(int recordId) throws RecordStoreException;

    public abstract void update(int recordId, byte[] data, int offset, int numBytes) throws RecordStoreException;

    public abstract void close() throws RecordStoreException;

    public abstract void delete(int recordId) throws RecordStoreException;

    public abstract RecordEnumeration enumerate(RecordFilter filter, RecordComparator comparator, boolean keepUpdated)
            throws RecordStoreException;

    public abstract int recordCount() throws RecordStoreException;

    /**
     * Deletes by name through RecordStore without opening a wrapper; Preferences.saveSettings and
     * RecordCache.addRecord use it to discard a store.
     */
    public static void deleteStore(String cacheName) throws RecordStoreException {
        RecordStore.deleteRecordStore(cacheName);
    }

    /**
     * Returns 0 unless a subclass overrides it; then RecordCache.addRecord never reuses an
     * existing store, since 0 minus its 1024 reserved bytes is never above a non-negative record
     * size.
     */
    public int availableBytes() throws RecordStoreException {
        return 0;
    }

    public static String[] listStores() {
        // RecordStore gives null when the suite owns no record stores; callers get an empty list.
        String[] names = RecordStore.listRecordStores();
        return names == null ? new String[0] : names;
    }
}
