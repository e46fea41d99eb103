/*
 * Runs as a pool task that saves queued tile cache entries and then trims the cache. Each run
 * copies and empties the cache's in-use vector under that vector's lock. If the cache uses an
 * index record, it may write a packed index of all entries. It then stores each copied entry to
 * non-volatile storage, pausing briefly between entries. Last, it walks the cache list to drop
 * image bytes and release records once size limits are passed. The cache's pause flag is checked
 * before each step, and entries not yet stored when it is set go back onto the in-use vector.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;

final class CacheJanitor extends PoolTask {
    /**
     * Cache whose in-use vector, entry list, stats and index store this task reads and changes
     * through TileCache's static accessors.
     */
    private final TileCache cache;

    public CacheJanitor(TileCache cache) {
        super(1, false);
        this.cache = cache;
    }

    public final void run() {
        if (!TileCache.isPaused(this.cache)) {
            CacheEntry[] entries;
            // Copying and clearing under the vector's lock lets entries queued during the slow
            // store loop wait in the emptied vector for a later run.
            synchronized (TileCache.getInUse(this.cache)) {
                entries = new CacheEntry[TileCache.getInUse(this.cache).size()];
                TileCache.getInUse(this.cache).copyInto(entries);
                TileCache.getInUse(this.cache).setSize(0);
            }

            if (entries.length != 0) {
                // The index is written only when this batch has entries and the cache uses an
                // index record; saveIndex also returns early unless 60000 ms have passed since the
                // last access.
                if (TileCache.isUseIndexRecord(this.cache)) saveIndex();
                for (int i = 0; i < entries.length; ++i) {
                    // when paused, the entries not yet stored are queued again
                    if (TileCache.isPaused(this.cache)) {
                        synchronized (TileCache.getInUse(this.cache)) {
                            // k starts at i, so the entry about to be stored is requeued too: with
                            // 5 entries and a pause seen at i = 2, entries 2, 3 and 4 go back.
                            for (int k = i; k < entries.length; ++k) {
                                TileCache.getInUse(this.cache).addElement(entries[k]);
                            }
                        }
                        break;
                    }
                    try {
                        entries[i].storeToNonVol();
                        // The yield and 10 ms sleep after each store hand time to other threads,
                        // so a batch of 50 entries takes at least half a second.
                        Thread.yield();
                        Thread.sleep(10L);
                    } catch (Exception e) {
                        Logger.getInstance().info(new StringBuffer().append(entries[i].col).append(",").append(entries[i].row).append(",").append(entries[i].level).append(",").toString());
                        Logger.getInstance().info(new StringBuffer().append("JanitorFunctor.storeMetaData(): unable to store record to non vol: ").append(e).toString());
                        e.printStackTrace();
                    }
                }
            }
        }
        // Trimming runs on every call, even when paused or when nothing was queued.
        trimCache();
    }

    /**
     * Walks the cache list from its head under the list's lock, keeping a running total of image
     * lengths. Once the total passes 131072 bytes, each later entry loses its image bytes; once it
     * passes 4194304 bytes, each later entry is also released. stats[2] ends as the byte total of
     * the kept entries and stats[3] as their count. Example: with 100000 bytes per entry, the
     * second entry (total 200000) drops its bytes and the 42nd (total 4200000) is the first
     * released.
     */
    private void trimCache() {
        int memoryTotal = 0;
        int storeTotal = 0;
        int released = 0;
        try {
            synchronized (TileCache.getCache(this.cache)) {
                this.cache.stats[2] = 0;
                CacheEntry entry = (CacheEntry)TileCache.getCache(this.cache).defaultValue;
                CacheEntry nextEntry = null;
                int kept = 0;
                for (; entry != null; entry = nextEntry) {
                    // A pause ends the walk at once: stats[3] keeps the value from an earlier
                    // trim, and stats[2] covers only the entries counted so far.
                    if (TileCache.isPaused(this.cache)) return;
                    // The next link is taken before the entry is passed to releaseRecord, so the
                    // walk continues from it whatever releaseRecord does to the entry.
                    nextEntry = (CacheEntry)entry.next;
                    if (nextEntry == TileCache.getCache(this.cache).defaultValue) System.out.println("wtf!");
                    int length = entry.getImageLength();
                    memoryTotal += length;
                    if (memoryTotal > 131072) {
                        entry.clearImageBytes();
                    }
                    storeTotal += length;
                    if (storeTotal > 4194304) {
                        ++released;
                        TileCache.releaseRecord(this.cache, entry, true, true);
                    } else {
                        this.cache.stats[2] += length;
                        ++kept;
                    }
                }
                this.cache.stats[3] = kept;
            }
        } catch (Exception e) {
            // Any exception ends the trim; released is the number released before it.
            Logger.getInstance().info(new StringBuffer().append("error cleaning cache: (").append(released).append("): ").append(e).toString());
        }
    }

    /**
     * Serializes the entries on the cache list into fixed 37-byte records and hands the whole
     * array to the index store in one write. It does nothing without an index store or when the
     * last access is at most 60000 ms ago. On success it resets the last access time, so the next
     * save waits at least another minute; a failure leaves that time as it was, so a later run
     * tries again.
     */
    private void saveIndex() {
        if (TileCache.getIndexStore(this.cache) == null) return;
        if (System.currentTimeMillis() - TileCache.getLastAccess(this.cache) > 60000L) {
            try {
                long start;
                byte[] array = null;
                synchronized (TileCache.getCache(this.cache)) {
                    start = System.currentTimeMillis();
                    // one 37-byte record per cache entry
                    array = new byte[TileCache.getCache(this.cache).entries.size() * 37];
                    int i = 0;
                    for (CacheEntry entry = (CacheEntry)TileCache.getCache(this.cache).defaultValue; entry != null && i + 37 <= array.length; entry = (CacheEntry)entry.next, i += 37) {
                        // Record layout by offset: col 0–2 and row 3–5 as 24-bit values, level 6,
                        // flags 7–8, sortKey 9–16, tileId 17–24, sequence 25–28, recordIndex[0]
                        // 29–30, recordIndex[1] 31–32 and imageLength 33–36, each most significant
                        // byte first; higher bits of col, row, level and flags are dropped.
                        array[i] = (byte)(entry.col >> 16);
                        array[i + 1] = (byte)(entry.col >> 8);
                        array[i + 2] = (byte)entry.col;
                        array[i + 3] = (byte)(entry.row >> 16);
                        array[i + 4] = (byte)(entry.row >> 8);
                        array[i + 5] = (byte)entry.row;
                        array[i + 6] = (byte)entry.level;
                        array[i + 7] = (byte)(entry.flags >> 8);
                        array[i + 8] = (byte)entry.flags;
                        array[i + 9] = (byte)(entry.sortKey >> 56 & 0xFF);
                        array[i + 10] = (byte)(entry.sortKey >> 48 & 0xFF);
                        array[i + 11] = (byte)(entry.sortKey >> 40 & 0xFF);
                        array[i + 12] = (byte)(entry.sortKey >> 32 & 0xFF);
                        array[i + 13] = (byte)(entry.sortKey >> 24 & 0xFF);
                        array[i + 14] = (byte)(entry.sortKey >> 16 & 0xFF);
                        array[i + 15] = (byte)(entry.sortKey >> 8 & 0xFF);
                        array[i + 16] = (byte)(entry.sortKey & 0xFF);
                        array[i + 17] = (byte)(entry.tileId >> 56 & 0xFF);
                        array[i + 18] = (byte)(entry.tileId >> 48 & 0xFF);
                        array[i + 19] = (byte)(entry.tileId >> 40 & 0xFF);
                        array[i + 20] = (byte)(entry.tileId >> 32 & 0xFF);
                        array[i + 21] = (byte)(entry.tileId >> 24 & 0xFF);
                        array[i + 22] = (byte)(entry.tileId >> 16 & 0xFF);
                        array[i + 23] = (byte)(entry.tileId >> 8 & 0xFF);
                        array[i + 24] = (byte)(entry.tileId & 0xFF);
                        array[i + 25] = (byte)(entry.sequence >>> 24);
                        array[i + 26] = (byte)(entry.sequence >> 16);
                        array[i + 27] = (byte)(entry.sequence >> 8);
                        array[i + 28] = (byte)entry.sequence;
                        array[i + 29] = (byte)(entry.recordIndex[0] >> 8);
                        array[i + 30] = (byte)entry.recordIndex[0];
                        array[i + 31] = (byte)(entry.recordIndex[1] >> 8);
                        array[i + 32] = (byte)entry.recordIndex[1];
                        array[i + 33] = (byte)(entry.imageLength >>> 24);
                        array[i + 34] = (byte)(entry.imageLength >> 16);
                        array[i + 35] = (byte)(entry.imageLength >> 8);
                        array[i + 36] = (byte)entry.imageLength;
                    }
                }
                TileCache.log("storeMetadata", "made contents");
                // The write runs outside the cache lock, so other users of the list wait only
                // while the array is built; start is taken inside the lock, so elapsed covers both
                // building and writing.
                TileCache.getIndexStore(this.cache).writeData(array);
                TileCache.log("storeMetadata", "set contents");
                TileCache.setLastAccess(this.cache, System.currentTimeMillis());
                long elapsed = System.currentTimeMillis() - start;
                TileCache.log("storeMetadata", new StringBuffer().append("saved index in ").append(elapsed).append("ms").toString());
            } catch (Exception e) {
                e.printStackTrace();
                TileCache.log("storeMetadata", new StringBuffer().append("unable to store index: ").append(e).toString());
            }
        }
    }
}
