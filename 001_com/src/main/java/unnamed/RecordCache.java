package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.garmin.obn.client.sys.Logger;

/**
 * An LRU cache of PersistentStoreS which abstracts some of the work that
 * needs to be done for the caching of data.
 */
public final class RecordCache
{

    /**
     * Create and open a record cache.  Every existing store whose name
     * starts with the prefix is opened once.
     */
    public RecordCache(String store_name_prefix) {
        // Store names are the prefix followed by a decimal index; the index is what follows the
        // first len characters.
        Logger logger = Logger.getInstance();
        logger.info("opening record cache: " + store_name_prefix);

        m_storeNamePrefix = store_name_prefix;
        m_lruList = new Vector();
        int len = store_name_prefix.length();
        String [] stores = PersistentStore.listStores();
        m_stores = new PersistentStore[0];
        m_openStores = new boolean[0];
        m_storeUseCount = new int[0];
        m_maxBytes = new int[0];
        m_recordsAdded = new int[0];
        for (int i = 0; i < stores.length; ++i) {
            if (stores[i] == null || !stores[i].startsWith(m_storeNamePrefix)) {
                continue;
            }
            int index;
            try {
                // For example "gm_3" gives index 3. Names whose suffix is not a number are
                // skipped.
                index = Integer.parseInt(stores[i].substring(len));
            }
            catch (Exception ignore) {
                continue;
            }

            // Was the store already open?  Initialize it.
            try {
                // Opening and at once releasing registers the store in the arrays and the LRU
                // list. It also lets releaseStore close all but the m_maxOpenStores most recently
                // used stores.
                openStore(index, false);
                releaseStore(index);
            }
            catch (RecordStoreNotFoundException ex) {
                // openStore grows the arrays before it tries to open, so index is in range here
                // even when the open failed.
                m_openStores[index] = false;
                logger.info("record store not found: " + stores[i]);
                ex.printStackTrace();
            }
            catch (RecordStoreException ex) {
                m_openStores[index] = false;
                logger.info("error opening store: " + stores[i] + " " + ex);
                ex.printStackTrace();
            }
        }

        logger.info("store opened");        
    }



    /**
     * Add a record to the cache.
     * @param data data to write
     * @param offset offset within <code>data</code>
     * @param len portion of <code>data</code> to write
     * @return an int[] identifying the store and record number
     * @throws IOException if a write error occurs, or the cache is full
     */
    public final int [] addRecord(byte [] data, int offset, int len) throws IOException
    {
        // Try to add it to an existing store.
        int success_index = -1;
        int store_count = m_openStores.length;
        for (int try_index = 0; try_index < store_count; ++try_index) {
            if (!m_openStores[try_index]) continue;
            PersistentStore s = null;
            try {
                // A store is tried only while it holds fewer than 64 records and its recorded
                // size, less the 1024-byte reserve, exceeds len. With 5000 recorded, records of up
                // to 3975 bytes fit.
                if (m_recordsAdded[try_index] < 64
                    && (m_maxBytes[try_index] - m_reserveBytes) > len) // stores cannot be completely full
                {
                    s = openStore(try_index, false);
                    int recId = s.addRecord(data, offset, len);
                    m_maxBytes[try_index] = m_stores[try_index].getSize();
                    m_recordsAdded[try_index]++;
                    int[] result = new int[] { try_index, recId };
                    return result;
                }
            }
            catch (Exception ignore) {
                // This just continue silently
            }
            finally {
                // This runs on every path, including the return above and stores that were never
                // opened. releaseStore leaves a zero use count at zero.
                releaseStore(try_index);
            }
            
        }

        // Couldn't add it to an existing cache.  Create a new one.
        PersistentStore s = null;
        try {
            // Reuse the first index whose store is not open, else append a new index after the
            // existing ones.
            int first_open = -1;
            for (int i = 0; i < m_openStores.length; ++i) {
                if (!m_openStores[i]) {
                    first_open = i;
                    break;
                }
            }
            if (first_open == -1)
            {
                first_open = store_count;
            };
            s = openStore(first_open, true);
            success_index = first_open;
            int recId = s.addRecord(data, offset, len);
            m_maxBytes[success_index] = s.getSize();
            // The count is read from the store, not incremented, since a reused index may already
            // hold records.
            m_recordsAdded[success_index] = s.getRecordCount();
            releaseStore(success_index);
            return new int[] { success_index, recId };
        }
        catch (RecordStoreNotFoundException ex ) {
        }
        catch (RecordStoreException ignore) {
        }

        // if we get to this point, we have tried to add a record to an
        // existing cache as well as a new cache.
        try {
            // s is non-null only when the new store was opened but writing to it failed.
            if (s != null) {
                releaseStore(success_index);
                m_lruList.removeElement(new Integer(success_index));
                m_stores[success_index] = null;
                m_openStores[success_index] = false;
                s.close();
                PersistentStore.deleteStore(m_storeNamePrefix + success_index);
            }
        }
        catch (Exception ex) {
            Logger.getInstance().info("RecordCache.addRecord(): couldn't add new record and couldn't clean up: " + ex);
        }
        throw new IOException("Unable to add record");
    }


    /**
     * Delete a record.
     * @param recordId int[] describing a record ID, as returned from
     * <code>addRecord</code>.
     * @throws IOException if a store access error occurs
     */
    public final void deleteRecord(int[] recordId) throws IOException
    {
        PersistentStore s = null;
        try {
            int index = recordId[0];
            int subRecord = recordId[1];
            s = openStore(index, false);
            s.deleteRecord(subRecord);
            // Refreshing the count after a delete lets the store pass the 64-record check in
            // addRecord again.
            m_maxBytes[index] = s.getSize();
            m_recordsAdded[index] = s.getRecordCount();
        }
        catch (RecordStoreException e) {
            throw new IOException("Unable to deleteRecord: " + e);
        }
        finally {
            releaseStore(recordId[0]);
        }
    }


    /**
     * Update the contents of a record, possibly invalidating the recordId.
     * @return The <code>recordId</code> passed in if successful, a new
     * <code>recordId</code> if the record cannot be updated in-place.
     */
    public final int[] updateRecord(int[] recordId, byte[] data, int offset, int len) throws IOException {
        try {
            PersistentStore s = null;
            try {
                s = openStore(recordId[0], false);
                s.setRecord(recordId[1], data, offset, len);
                m_maxBytes[recordId[0]] = s.getSize();
                return recordId;
            }
            catch (RecordStoreFullException f) {
                // The record no longer fits in place, so it is removed and added again, possibly
                // in another store. Callers must keep the returned id.
                s.deleteRecord(recordId[1]);
                m_maxBytes[recordId[0]] = m_stores[recordId[0]].getSize();
                return addRecord(data, offset, len);
            }
            finally {
                releaseStore(recordId[0]);
            }
            
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
            try {
                Logger.getInstance().info("available: " + m_stores[recordId[0]].getSize() + "/" + len);
            }
            catch (Exception ignore) {
            }
            throw new IOException("Nested exception: " + e);
        }
    }


    /**
     * Iterate over all cached records and supply the record IDs
     * to the callback.  <code>filter</code> is not applied.
     */
    public final void forEachRecord(RecordListener listener, RecordFilter filter) throws RecordStoreException {
        PersistentStore s = null;
        int store_count = m_stores.length;
        for (int i = 0; i < store_count; ++i) {
            if (!m_openStores[i]) continue;
            RecordEnumeration re = null;
            try {
                s = openStore(i, false);
                // Filter and comparator are null and keepUpdated is false, so every record is
                // visited in no set order and later changes are not tracked.
                re = s.enumerateRecords(null, null, false);
                while (re.hasNextElement()) {
                    int rec = re.nextRecordId();
                    int[] fullRec = new int[] {i, rec};
                    listener.onRecord(fullRec);
                }
            }
            finally {
                try {
                    if (re != null) {
                        // The enumeration is destroyed before the store is released, so it never
                        // outlives the open store.
                        re.destroy();
                    }
                }
                catch (Exception ex) {
                    System.out.println("Unable to destroy RecordEnumeration");
                    ex.printStackTrace();
                }
                releaseStore(i);
            }
        }
    }



    /**
     * Read the contents of a record.
     * @throws IOException if the record cannot be read
     */
    public final byte [] getRecord(int[] recordId) throws IOException
    {
        PersistentStore s = null;
        try {
            s = openStore(recordId[0], false);
            return s.getRecord(recordId[1]);
        }
        catch (RecordStoreException e) {
            throw new IOException("Unable to get record: " + e);
        }
        finally {
            releaseStore(recordId[0]);
        }
    }


    private PersistentStore openStore(int index, boolean create) throws RecordStoreException {
        if (index >= m_stores.length) {
            // All five parallel arrays grow together to index+1 and must always have the same
            // length.
            PersistentStore[] new_stores = new PersistentStore[index+1];
            System.arraycopy(m_stores, 0, new_stores, 0, m_stores.length);
            m_stores = new_stores;

            boolean[] new_flags = new boolean[index+1];
            System.arraycopy(m_openStores, 0, new_flags, 0, m_openStores.length);
            m_openStores = new_flags;

            int[] use_count = new int[index+1];
            System.arraycopy(m_storeUseCount, 0, use_count, 0, m_storeUseCount.length);
            m_storeUseCount = use_count;

            int[] max_bytes = new int[index+1];
            System.arraycopy(m_maxBytes, 0, max_bytes, 0, m_maxBytes.length);
            m_maxBytes = max_bytes;

            int[] records_added = new int[index+1];
            System.arraycopy(m_recordsAdded, 0, records_added, 0, m_recordsAdded.length);
            m_recordsAdded = records_added;
        }

        // A null slot is a store either never opened or closed by releaseStore; either way it is
        // opened here.
        if (m_stores[index] == null) {
            m_stores[index] = PersistentStore.open(m_storeNamePrefix + index, create);
            m_openStores[index] = true;
            m_recordsAdded[index] = m_stores[index].getRecordCount();
            m_maxBytes[index] = m_stores[index].getSize();
        }

        if (m_maxOpenStores > 0) {
            // Each openStore must be matched by one releaseStore. Otherwise the use count never
            // returns to zero and the store is never closed.
            m_storeUseCount[index]++;
            boolean visit_tail = true;
            int size = m_lruList.size();
            Integer item;
            // The LRU list holds store indexes with the most recent at position 0. Move this index
            // to the front, or add it if it is absent.
            for (int i = 0; i < size; ++i) {
                item = (Integer)m_lruList.elementAt(i);
                if (item.intValue() == index) {
                    // If the index is at the memory head, leave it there.
                    if (i == 0) {
                        visit_tail = false;
                    }
                    else {
                        m_lruList.removeElementAt(i);
                    }
                    break;
                }
            }

            if (visit_tail) {
                m_lruList.insertElementAt(new Integer(index), 0);
            }

            // The LRU list has now been reordered.
        }
        
        return m_stores[index];
    }

    private void releaseStore(int index) {
        if (m_maxOpenStores > 0) {
            if (m_storeUseCount[index] > 0) {
                m_storeUseCount[index]--;
            }

            // If the store is no longer in use, close unused stores beyond the LRU limit.
            if (m_storeUseCount[index] <= 0) {
                int size = m_lruList.size();
                // Only unused stores beyond the first m_maxOpenStores LRU entries are closed.
                // m_openStores stays true for them, so a later openStore reopens them.
                for (int i = m_maxOpenStores; i < size; ++i) {
                    int store_index = ((Integer)m_lruList.elementAt(i)).intValue();
                    if (m_storeUseCount[store_index] <= 0) {
                        try {
                            m_stores[store_index].getRecordCount();
                            m_stores[store_index].close();
                            m_stores[store_index] = null;
                        }
                        catch (RecordStoreException ex) {
                            ex.printStackTrace();
                        }
                        
                        // The entry is dropped even when close failed. Stepping i and size back
                        // keeps the scan on the element that shifted into place.
                        m_lruList.removeElementAt(i);
                        --i;
                        --size;
                    }
                }
            }

        }
    }

    private PersistentStore[] m_stores;
    private boolean[] m_openStores;
    private int[] m_storeUseCount;
    private int[] m_maxBytes;
    private int[] m_recordsAdded;
    private Vector m_lruList;

    private String m_storeNamePrefix = "gm_";
    private int m_reserveBytes = 1024 * 1;
    /**
     * Zero or less turns off use counting and the LRU list, so stores are then never closed.
     */
    private int m_maxOpenStores = 5;
}
