package com.garmin.obn.client.rms;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A {@link RecordStoreBase} backed by a <code>RecordStore</code>.
 */
public final class RecordStoreWrapper extends RecordStoreBase {

    // === instance member variables ===

    /** the wrapped RecordStore */
    private RecordStore recordStore;

    /**
     * Opens the record store.
     *
     * @param name
     *            the name of the record store
     * @param createIfNecessary
     *            passed as the create flag of
     *            <code>RecordStore.openRecordStore</code>
     */
    public RecordStoreWrapper(String name, boolean createIfNecessary)
            throws RecordStoreException {
        // If the storage cannot be opened, it will throw an exception
        // automatically
        this.recordStore = RecordStore.openRecordStore(name, createIfNecessary);
    }

    // === public methods ===

    /** {@inheritDoc} */
    public final int add(byte[] record, int offset, int numBytes)
            throws RecordStoreException {
        return this.recordStore.addRecord(record, offset, numBytes);
    }

    /** {@inheritDoc} */
    public final void close() throws RecordStoreException {
        this.recordStore.closeRecordStore();
    }

    /** {@inheritDoc} */
    public final void delete(int recordId) throws RecordStoreException {
        this.recordStore.deleteRecord(recordId);
    }

    /** {@inheritDoc} */
    public final RecordEnumeration enumerate(RecordFilter filter,
        RecordComparator comparator, boolean keepUpdated) throws RecordStoreException {
        return this.recordStore.enumerateRecords(filter, comparator, keepUpdated);
    }

    /** {@inheritDoc} */
    public final void update(int recordId,
        byte[] data, int offset, int numBytes) throws RecordStoreException {
        this.recordStore.setRecord(recordId, data, offset, numBytes);
    }

    /** {@inheritDoc} */
    public final int recordCount() throws RecordStoreException {
        return this.recordStore.getNumRecords();
    }

    /** {@inheritDoc} */
    public final byte[] get(int recordId) throws RecordStoreException {
        return this.recordStore.getRecord(recordId);
    }

    /** {@inheritDoc} */
    public final int availableBytes() throws RecordStoreException {
        return this.recordStore.getSizeAvailable();
    }
}
