package com.garmin.obn.client.rms;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.garmin.obn.client.sys.Logger;

/**
 * Provides a wrapper around multiple RecordStoreBases to manage the amount of space allocated with a given prefix.
 */
public final class RecordCache {

    /**
     * How many bytes to reserve at the end of each store
     */
    private int minFreeBytes = 1024;

    /**
     * Internal array of opened RecordStores
     */
    private RecordStoreBase[] stores;

    /**
     * Records the open state of a store
     */
    private boolean[] opened;

    /**
     * keeps track of the number of "held" references to each store
     */
    private int[] refCounts;

    /**
     * The number of available bytes (maintained by RecordStoreBase wrapper)
     */
    private int[] availableBytes;

    /**
     * the number of records per store
     */
    private int[] recordCounts;

    /**
     * Store indices ordered from most to least recently used
     */
    private Vector lruOrder;

    /**
     * Name prefix for RecordStore objects
     */
    private String storeNamePrefix = "gm_"; //$NON-NLS-1$

    /**
     * Maximum number of stores to allow open at one time, defaults to 5.
     */
    private int maxOpenStores = 5;

    /**
     * Opens the cache and registers all existing stores whose names start with the given prefix.
     */
    public RecordCache(String prefix) {
        // Store names are the prefix plus a decimal index, e.g. "gm_3" gives index 3, the slot in
        // every per-store array. Names whose suffix does not parse are skipped.
        Logger.getInstance().info("opening record cache: " + prefix); //$NON-NLS-1$
        this.storeNamePrefix = prefix;

        this.lruOrder = new Vector();

        int storeIndex;

        int prefixLen = prefix.length();

        String[] recordStoreNames = RecordStoreBase.listStores();

        int numberOfStores = recordStoreNames.length;

        // The per-store arrays start empty and grow only in openStore, always together, so they
        // keep equal length.
        this.stores = new RecordStoreBase[0];
        this.opened = new boolean[0];
        this.refCounts = new int[0];
        this.availableBytes = new int[0];
        this.recordCounts = new int[0];

        for (int i = 0; i < numberOfStores; i++) {
            if (recordStoreNames[i] != null) {
                if (recordStoreNames[i].startsWith(this.storeNamePrefix)) {
                    storeIndex = 0;
                    try {
                        storeIndex = Integer.parseInt(recordStoreNames[i].substring(prefixLen));
                    } catch (Exception e) {
                        continue;
                    }

                    try {
                        // Opening grows the arrays to this index and sets opened. Releasing at
                        // once leaves the store open only while the LRU limit allows. Skipped
                        // indices keep opened false.
                        openStore(storeIndex, false); // relies on intialization side-effect on opened[idx]
                        releaseStore(storeIndex);
                    } catch (RecordStoreNotFoundException e) {
                        // The arrays were grown before RecordStoreBase.open threw, so this index
                        // is in range.
                        this.opened[storeIndex] = false;
                        Logger.getInstance().info("record store not found: " + recordStoreNames[i]); //$NON-NLS-1$
                        e.printStackTrace();
                    } catch (RecordStoreException e) {
                        this.opened[storeIndex] = false;
                        Logger.getInstance().info("error opening store: " + recordStoreNames[i] + " " + e); //$NON-NLS-1$ //$NON-NLS-2$
                        e.printStackTrace();
                    }

                }
            }
        }
        Logger.getInstance().info("store opened"); //$NON-NLS-1$
    }

    /**
     * locates an existing store that can store the provided record or creates a new store to hold
     * it. The request fails if the record won't fit within a single store.
     * 
     * @return a [storeIndex,recordIndex] pair
     */
    public int[] addRecord(byte[] theRecord, int offset, int numBytes) throws IOException {

        // Result pairs are [store index, record id] and are passed back as given to the other
        // methods.
        int numberOfStores = this.opened.length;

        // look through the list of pre-existing stores to see if we have room in one.
        for (int i = 0; i < numberOfStores; i++) {
            if (this.opened[i]) {
                RecordStoreBase rs = null;

                // A failure in one store is swallowed and the next store is tried.
                try {
                    // Reuse needs fewer than 64 records and more than numBytes beyond the reserve.
                    // E.g. 5000 free bytes with the 1024 reserve takes at most 3975 bytes.
                    if (this.recordCounts[i] < 64 && (this.availableBytes[i] - this.minFreeBytes) > numBytes) {
                        rs = openStore(i, false);
                        int id = rs.add(theRecord, offset, numBytes);

                        // keep some cache inforation
                        this.availableBytes[i] = this.stores[i].availableBytes();
                        this.recordCounts[i]++;

                        return new int[] { i, id };
                    }
                } catch (Exception e) {
                } finally {
                    // Only a store opened in this pass is released here.
                    if (rs != null) {
                        releaseStore(i);
                    }
                }
            }
        } // end for loop

        RecordStoreBase rs = null;
        int nextNewSlot = 0;

        try {
            // The new store takes the first slot whose opened flag is false, else one past the
            // end. E.g. [true, false, true] picks 1, three true flags pick 3, empty arrays pick 0.
            int openedLen = this.opened.length;
            for (int i = 0; i < openedLen; i++) {
                if (this.opened[i] == false) {
                    nextNewSlot = i;
                    break;
                } else {
                    nextNewSlot = openedLen; // this is an "else" for the "for i"
                }
            }

            rs = openStore(nextNewSlot, true);

            int id = rs.add(theRecord, offset, numBytes);

            this.availableBytes[nextNewSlot] = rs.availableBytes();

            // Read back from the store, so records already under this name are counted too.
            this.recordCounts[nextNewSlot] = rs.recordCount();

            releaseStore(nextNewSlot);

            return new int[] { nextNewSlot, id };

        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }

        // if we get here, then the addition of the new store failed.
        try {
            // Cleanup runs only when the new store was opened before the failure.
            if (rs != null) {
                releaseStore(nextNewSlot);
                this.lruOrder.removeElement(new Integer(nextNewSlot));
                this.stores[nextNewSlot] = null;
                this.opened[nextNewSlot] = false;
                rs.close();
                RecordStoreBase.deleteStore(this.storeNamePrefix + Integer.toString(nextNewSlot));
            }
        } catch (Exception e) {
            Logger.getInstance().info("RecordCache.addRecord(): couldn't add new record and couldn't clean up: " + e); //$NON-NLS-1$
        }

        throw new IOException("Unable to add record"); //$NON-NLS-1$
    }

    /**
     * Delete a single record.
     * 
     * @param pair The index of the record to delete
     */
    public void deleteRecord(int[] pair) throws IOException {
        // The finally releases even when openStore threw. A count that was never raised stays at
        // zero.
        RecordStoreBase rs = null;
        try {
            int storeIndex = pair[0];
            int recordIndex = pair[1];

            rs = openStore(storeIndex, false);

            rs.delete(recordIndex);
            this.availableBytes[storeIndex] = rs.availableBytes();
            this.recordCounts[storeIndex] = rs.recordCount();
        } catch (RecordStoreException e) {
            throw new IOException("Unable to deleteRecord: " + e); //$NON-NLS-1$
        } finally {
            releaseStore(pair[0]);
        }
    }

    /**
     * Returns the input pair when the record fits in place. If its store is full, the data is
     * added wherever it fits and the old record deleted, so the returned pair can differ and callers
     * must keep it.
     */
    public int[] updateRecord(int[] pair, byte[] newRecord, int offset, int numBytes) throws IOException {
        RecordStoreBase rs = null;
        try {
            try {
                // try to update the record in place
                rs = openStore(pair[0], false);
                rs.update(pair[1], newRecord, offset, numBytes);
                this.availableBytes[pair[0]] = rs.availableBytes();
                return pair; // success!
            } catch (RecordStoreFullException e) {
                // try and figure out how to update the DB in a different store...
                // addRecord handles the releases and caches
                int[] newPair = addRecord(newRecord, offset, numBytes);

                rs.delete(pair[1]); // the new copy is stored, so the old one can go
                this.availableBytes[pair[0]] = this.stores[pair[0]].availableBytes();
                this.recordCounts[pair[0]] = rs.recordCount();
                return newPair;
            } finally {
                // Balances the openStore above. addRecord opens and releases its own stores.
                releaseStore(pair[0]);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            try {
                Logger.getInstance().info("available: " + this.stores[pair[0]].availableBytes() + "/" + numBytes); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (Exception actuallyNevermind) {
            }
            throw new IOException("Nested exception: " + e); //$NON-NLS-1$
        }
    }

    /**
     * Each store stays referenced while the handler runs, so cache calls made from the handler
     * cannot close it mid-enumeration. Handler exceptions propagate after cleanup.
     */
    public void enumerateRecords(RecordVisitor handler, RecordFilter filter) throws RecordStoreException {
        RecordStoreBase rs = null;
        int numberOfStores = this.opened.length;

        for (int i = 0; i < numberOfStores; i++) {
            if (this.opened[i]) {
                RecordEnumeration recEnum = null;
                try {
                    rs = openStore(i, false);
                    recEnum = rs.enumerate(filter, null, false);
                    while (recEnum.hasNextElement()) {
                        // A fresh array per record, so handlers may keep the pairs.
                        handler.onRecord(new int[] { i, recEnum.nextRecordId() });
                    }
                } finally {
                    try {
                        if (recEnum != null) {
                            recEnum.destroy();
                        }
                    } catch (Exception e) {
                        System.out.println("Unable to destroy RecordEnumeration"); //$NON-NLS-1$
                        e.printStackTrace();
                    }
                    releaseStore(i);
                }
            }
        }
    }

    public byte[] getRecord(int[] pair) throws IOException {
        RecordStoreBase rs = null;
        try {
            rs = openStore(pair[0], false);
            return rs.get(pair[1]);
        } catch (RecordStoreException e) {
            throw new IOException("Unable to get record: " + e); //$NON-NLS-1$
        } finally {
            releaseStore(pair[0]);
        }
    }

    /**
     * open (add to cache) or touch (move up LRU cache) the indicated store
     */
    private RecordStoreBase openStore(int idx, boolean constructIfMissing) throws RecordStoreException {

        // grow the per-store arrays so that idx fits
        if (idx >= this.stores.length) {
            // Grows to exactly idx + 1. All five arrays are replaced together.
            RecordStoreBase[] newStores = new RecordStoreBase[idx + 1];
            System.arraycopy(this.stores, 0, newStores, 0, this.stores.length);
            this.stores = newStores;

            boolean[] newOpened = new boolean[idx + 1];
            System.arraycopy(this.opened, 0, newOpened, 0, this.opened.length);
            this.opened = newOpened;

            int[] newRefCounts = new int[idx + 1];
            System.arraycopy(this.refCounts, 0, newRefCounts, 0, this.refCounts.length);
            this.refCounts = newRefCounts;

            int[] newAvailableBytes = new int[idx + 1];
            System.arraycopy(this.availableBytes, 0, newAvailableBytes, 0, this.availableBytes.length);
            this.availableBytes = newAvailableBytes;

            int[] newRecordCounts = new int[idx + 1];
            System.arraycopy(this.recordCounts, 0, newRecordCounts, 0, this.recordCounts.length);
            this.recordCounts = newRecordCounts;
        }
        // The platform store is opened once per slot. Later calls only take a reference and
        // reorder the LRU list. A slot closed by releaseStore is null again and is reopened here.
        if (this.stores[idx] == null) {
            this.stores[idx] = RecordStoreBase.open(this.storeNamePrefix + Integer.toString(idx), constructIfMissing);
            this.opened[idx] = true;

            // Populate the counts
            this.recordCounts[idx] = this.stores[idx].recordCount();
            this.availableBytes[idx] = this.stores[idx].availableBytes();

        }

        // With a limit of zero or less, no references or LRU order are kept and releaseStore never
        // closes anything.
        if (this.maxOpenStores > 0) {
            // increment part
            this.refCounts[idx]++;

            // now LRU...
            int storeIndex;
            boolean alreadyFirst = false;
            int vsize = this.lruOrder.size();
            // Moves idx to the front. E.g. order [2, 0, 1] and idx 1 gives [1, 2, 0]. If idx is
            // already first nothing changes.
            for (int i = 0; i < vsize; i++) {
                storeIndex = ((Integer)this.lruOrder.elementAt(i)).intValue();
                if (storeIndex == idx) {
                    if (i == 0) {
                        alreadyFirst = true;
                    } else {
                        // remove the spot
                        this.lruOrder.removeElementAt(i);
                    }
                    break;
                }
            }

            if (!alreadyFirst) {
                Integer idxObj = new Integer(idx);
                this.lruOrder.insertElementAt(idxObj, 0);
            }
        }

        return this.stores[idx];
    }

    /**
     * close entries in the cache that fall beyond the LRU limit and aren't still referenced
     */
    private void releaseStore(int idx) {

        if (this.maxOpenStores > 0) {
            if (this.refCounts[idx] > 0) {
                this.refCounts[idx]--;
            }

            // Still held by an outer caller, so nothing is closed yet.
            if (this.refCounts[idx] > 0) {
                return; // hasn't come to rest yet - get out
            }

            int storeIndex;
            int vSize = this.lruOrder.size();
            // Only positions past the first maxOpenStores are eligible. E.g. limit 5 with seven
            // entries checks positions 5 and 6.
            for (int i = this.maxOpenStores; i < vSize; i++) {
                storeIndex = ((Integer)this.lruOrder.elementAt(i)).intValue();

                // only close in excess cases as needed
                if (this.refCounts[storeIndex] <= 0) {
                    try {
                        this.stores[storeIndex].recordCount();
                        this.stores[storeIndex].close();
                        // opened stays true, so the slot is still visited and reopened on next
                        // use.
                        this.stores[storeIndex] = null;
                    } catch (RecordStoreException e) {
                        e.printStackTrace();
                    }
                    // Removal shifts later entries down, so the index and size step back to
                    // recheck this position.
                    this.lruOrder.removeElementAt(i);
                    i--;
                    vSize--;
                }
            }
        }
    }
}
