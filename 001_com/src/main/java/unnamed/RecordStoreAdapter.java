package unnamed;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The RecordStoreAdapter is a PersistentStore implementation
 * that uses the MIDP RecordStore subsystem for data storage.
 */
public final class RecordStoreAdapter extends PersistentStore {

    private RecordStore store;

    /**
     * With create false, a missing store makes openRecordStore throw RecordStoreNotFoundException
     * instead of creating one.
     */
    public RecordStoreAdapter(String name, boolean create) throws RecordStoreException {
        store = RecordStore.openRecordStore(name, create);
    }

    /**
     * Adds a record to this persistent storage.
     *
     * @param data the data
     * @param offset the offset marking the start of data
     * @param length the length of the data
     * @return the record id of the added record
     */
    public final int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
        return store.addRecord(data, offset, length);
    }

    /**
     * Closes this persitent storage.
     */
    public final void close() throws RecordStoreException {
        // Each successful open must be matched by one close. After that, calls on this adapter
        // fail with RecordStoreNotOpenException.
        store.closeRecordStore();
    }

    /**
     * Deletes a record with the provided record id.
     *
     * @param recordId the record id of the record to delete
     */
    public final void deleteRecord(int recordId) throws RecordStoreException {
        // The id of a deleted record is not handed out again by later addRecord calls.
        store.deleteRecord(recordId);
    }

    /**
     * Enumerates the records in this persistent storage.
     *
     * @param filter the record filter
     * @param comparator the record comparator
     * @param keepUpdated ignored; the enumeration is never kept updated
     * @return a RecordEnumeration
     */
    public final RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated)
            throws RecordStoreException {
        // False makes the enumeration a snapshot; records changed later are reflected only after
        // rebuild().
        return store.enumerateRecords(filter, comparator, false);
    }

    /**
     * Writes the provided data bytes over the specified record in the specified
     * persistent storage.
     *
     * @param recordId the record id of the existing record to modify
     * @param data the data bytes to write
     * @param offset the offset into the data bytes at which to begin writing
     * @param len the number of bytes in the data buffer
     */
    public final void setRecord(int recordId, byte[] data, int offset, int len) throws RecordStoreException {
        store.setRecord(recordId, data, offset, len);
    }

    /**
     * Returns the number of records in this persistent storage.
     *
     * @return the number of records
     */
    public final int getRecordCount() throws RecordStoreException {
        return store.getNumRecords();
    }

    /**
     * Returns a record from this persistent storage.
     *
     * @param recordId the record id of the record to return
     * @return the underlying binary data
     */
    public final byte[] getRecord(int recordId) throws RecordStoreException {
        return store.getRecord(recordId);
    }

    public final int getSize() {
        // Reports the bytes still free for this store, not the bytes it uses.
        try {
            return store.getSizeAvailable();
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
