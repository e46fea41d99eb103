/*
 * Keeps a singleton index of map tile images held in persistent records. The constructor builds
 * empty structures and submits run to the thread pool, which loads the optional index record,
 * deletes stores whose names start with "trm_", reads the tile records, sorts all entries, links
 * them into a list and then sets ready. Until ready is set, getTile returns null and requestTiles
 * does nothing. getTile decodes a cached PNG under the cacheIndex lock and releases entries that
 * fail, while requestTiles replaces the pending list and starts fetcher runs; static accessors
 * expose the fields within the package.
 */
package unnamed;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class TileCache2 implements Runnable {

    private static TileCache2 instance;
    /**
     * Only slots 2 and 3 are written here: loadIndex adds each entry's byte size to slot 2 and
     * counts the loaded entries in slot 3.
     */
    protected int[] counters = new int[4];
    private RecordCacheFile indexStore;
    private RecordCache recordStores;
    private long lastTouch = 0L;
    /**
     * The highest sequence seen while loading; getTile passes it to each entry's validity check.
     */
    private int maxSequence;
    private boolean useIndexRecord;
    private Vector pendingTiles;
    /**
     * Created empty here and only exposed through getIndexedKeys.
     */
    private Hashtable indexedKeys;
    private ElementMap cacheIndex;
    private Vector recentlyUsed;
    /**
     * Set at the end of run, whether or not loading succeeded.
     */
    private boolean ready;
    private TileFetcher notifier;
    private CacheRedrawTask redrawTask;
    private boolean paused = false;
    private TiledMpm mpm;

    public static TileCache2 getInstance(TiledMpm mpm) {
        if (TileCache2.instance == null) {
            TileCache2.instance = new TileCache2(mpm);
        }
        return TileCache2.instance;
    }

    private TileCache2(TiledMpm mpm) {
        this.mpm = mpm;
        this.notifier = new TileFetcher(this);
        new CountingSemaphore(2);
        new CountingSemaphore(1);
        this.redrawTask = new CacheRedrawTask(this);
        this.cacheIndex = new ElementMap();
        this.pendingTiles = new Vector();
        this.indexedKeys = new Hashtable();
        this.recentlyUsed = new Vector();
        // Defaults to false when the setting is absent.
        this.useIndexRecord = AppConfig.getBoolean("Mpm-Tiled-Use-Index-Record", false);
        // Submitted last, so run sees every field above already set.
        ThreadPool.getInstance().execute(this);
    }

    public final Bitmap getTile(int tx, int ty, int zoom, boolean refresh) {
        if (!this.ready) {
            return null;
        }
        // Lookup, decode and promotion all hold the cacheIndex lock that releaseRecord also takes,
        // and recentlyUsed is locked inside it.
        synchronized (this.cacheIndex) {
            Long key = CacheEntry2.keyOf(tx, ty, zoom);
            CacheEntry2 tile = (CacheEntry2) this.cacheIndex.find(key);
            if (tile == null) {
                return null;
            }
            byte[] data;
            // An entry that fails the validity check or has no image bytes is unlinked, discarded
            // and cleared.
            if (!tile.isValidFor(tx, ty, zoom, this.maxSequence, 128) || (data = tile.loadImageBytes()) == null) {
                if (tile != null) {
                    this.releaseRecord(tile, true, true);
                }
                return null;
            }
            try {
                // The image is decoded before moveToFront, so a tile that fails to decode is
                // released rather than promoted.
                Bitmap image = PngImageLoader.loadImage(data);
                tile.moveToFront();
                // sortKey records the access time, and every hit is appended to recentlyUsed, so a
                // tile read twice appears there twice.
                tile.sortKey = System.currentTimeMillis();
                synchronized (this.recentlyUsed) {
                    this.recentlyUsed.addElement(tile);
                }
                return image;
            } catch (Exception e) {
                this.releaseRecord(tile, true, true);
                return null;
            }
        }
    }

    /**
     * Reads the index store of 37-byte big-endian records into cacheIndex in file order and marks
     * each width and height pair in keys. Any exception is logged and leaves in place whatever was
     * loaded before it.
     */
    private void loadIndex(Hashtable keys) {
        try {
            LruNode prev = null;
            long currentTimeMillis = System.currentTimeMillis();
            this.indexStore = new RecordCacheFile("trm2_index_");
            byte[] data;
            int count;
            // the index is a sequence of fixed-size 37-byte entries
            if ((count = (data = this.indexStore.readAllRecords()).length / 0x25) * 0x25 != data.length) {
                return;
            }
            int offset = 0;
            for (int rec = 0; rec < count; rec++) {
                // Record layout: x and y take 3 bytes each, then zoom 1, flags 2, two 8-byte time
                // values, sequence 4, width 2, height 2 and byte length 4, 37 bytes in all.
                int x = (data[offset] & 0xFF) << 16 | (data[offset + 1] & 0xFF) << 8 | data[offset + 2] & 0xFF;
                int y = (data[offset + 3] & 0xFF) << 16 | (data[offset + 4] & 0xFF) << 8 | data[offset + 5] & 0xFF;
                int zoom = data[offset + 6] & 0xFF;
                int flagBits = (data[offset + 7] & 0xFF) << 8 | data[offset + 8] & 0xFF;
                long timeLo = (long) (data[offset + 9] & 0xFF) << 56 | (long) (data[offset + 0xa] & 0xFF) << 48
                        | (long) (data[offset + 0xb] & 0xFF) << 40 | (long) (data[offset + 0xc] & 0xFF) << 32
                        | (long) (data[offset + 0xd] & 0xFF) << 24 | (long) (data[offset + 0xe] & 0xFF) << 16
                        | (long) (data[offset + 0xf] & 0xFF) << 8 | data[offset + 0x10] & 0xFF;
                long timeHi = (long) (data[offset + 0x11] & 0xFF) << 56 | (long) (data[offset + 0x12] & 0xFF) << 48
                        | (long) (data[offset + 0x13] & 0xFF) << 40 | (long) (data[offset + 0x14] & 0xFF) << 32
                        | (long) (data[offset + 0x15] & 0xFF) << 24 | (long) (data[offset + 0x16] & 0xFF) << 16
                        | (long) (data[offset + 0x17] & 0xFF) << 8 | data[offset + 0x18] & 0xFF;
                int sequence = (data[offset + 0x19] & 0xFF) << 24 | (data[offset + 0x1a] & 0xFF) << 16
                        | (data[offset + 0x1b] & 0xFF) << 8 | data[offset + 0x1c] & 0xFF;
                int width = (data[offset + 0x1d] & 0xFF) << 8 | data[offset + 0x1e] & 0xFF;
                int height = (data[offset + 0x1f] & 0xFF) << 8 | data[offset + 0x20] & 0xFF;
                int byteLen = (data[offset + 0x21] & 0xFF) << 24 | (data[offset + 0x22] & 0xFF) << 16
                        | (data[offset + 0x23] & 0xFF) << 8 | data[offset + 0x24] & 0xFF;
                int[] dims = new int[]{width, height};
                CacheEntry2 entry = CacheEntry2.create(this.cacheIndex, timeHi, timeLo, sequence,
                        (short) flagBits, x, y, zoom, null, byteLen, dims, this.recordStores);
                // The first entry goes to the front and each later one is inserted after its
                // predecessor, which keeps file order.
                if (rec == 0) {
                    entry.moveToFront();
                } else {
                    prev.insertAfter(entry);
                }
                // The key packs width into the high 16 bits and height into the low 16; for
                // example, 256 by 256 gives 16777472.
                keys.put(new Integer((width & 0xFFFF) << 16 | height & 0xFFFF), Boolean.TRUE);
                this.cacheIndex.entries.put(entry.getKey(), entry);
                if (sequence > this.maxSequence) {
                    this.maxSequence = sequence;
                }
                prev = entry;
                this.counters[2] += entry.byteSize;
                this.counters[3]++;
                offset += 0x25;
            }
            long elapsed = System.currentTimeMillis() - currentTimeMillis;
            log("loadCache", new StringBuffer().append("loaded record cache index ").append(data.length).append(" ").append(elapsed).append("ms").toString());
        } catch (Exception e) {
            log("loadCache", new StringBuffer().append("error loading index ").append(e).toString());
        }
    }

    /**
     * The loading body, run once on a pool thread; recordStores is created first because loadIndex
     * passes it to every entry it creates.
     */
    public final void run() {
        TileCache2 cache = this;
        log("loadCache", "enter");
        try {
            cache.recordStores = new RecordCache("gm_");
            Hashtable keys = new Hashtable();
            if (cache.useIndexRecord) {
                log("loadCache", "using index record");
                cache.loadIndex(keys);
            } else {
                log("loadCache", "not using index record");
            }
            String[] stores;
            // Deletes each store whose name starts with "trm_"; a failed delete is ignored and the
            // loop continues.
            int length = (stores = PersistentStore.listStores()).length;
            for (int i = 0; i < length; i++) {
                if (stores[i] != null && stores[i].startsWith("trm_")) {
                    try {
                        PersistentStore.deleteStore(stores[i]);
                    } catch (Exception e) {
                    }
                }
            }
            log("loadCache", "deleted record stores");
            // The loader adds entries from the record stores and receives the same keys table that
            // loadIndex filled.
            cache.recordStores.forEachRecord(new TileRecordLoader(cache, keys), null);
            int size;
            // Rebuilds the list from the sorted array, replacing the order loadIndex made; with no
            // entries, the list is left untouched.
            if ((size = cache.cacheIndex.entries.size()) > 0) {
                CacheEntry2[] tiles = new CacheEntry2[size];
                Enumeration enumeration = cache.cacheIndex.entries.elements();
                int i = 0;
                while (enumeration.hasMoreElements()) {
                    tiles[i++] = (CacheEntry2) enumeration.nextElement();
                }
                long currentTimeMillis = System.currentTimeMillis();
                EntrySorter.sort(tiles, 0, tiles.length);
                long elapsed = System.currentTimeMillis() - currentTimeMillis;
                Logger.getInstance().info(new StringBuffer().append("sort time: ").append(elapsed).toString());
                // For example, a sorted array [a, b, c] gives current a, with a.next b, b.prev a,
                // b.next c and c.prev b.
                LruNode prev = tiles[0];
                cache.cacheIndex.current = prev;
                for (int i2 = 1; i2 < size; i2++) {
                    LruNode cur = tiles[i2];
                    prev.next = cur;
                    cur.prev = prev;
                    prev = cur;
                }
                Logger.getInstance().info(new StringBuffer().append("cacheIndex.size(): ").append(cache.cacheIndex.entries.size()).append(" == ").append(size).toString());
            }
            log("loadCache", "loaded cache");
        } catch (Exception e) {
            Logger.getInstance().info(new StringBuffer().append("loadCache: ").append(e.getMessage()).append("/").append(e).toString());
        }
        log("loadCache", "exit");
        // This is outside the try, so the cache becomes ready with whatever loaded, even after an
        // exception.
        this.ready = true;
    }

    /**
     * Replaces the pending list instead of appending to it, so only the latest request is pending;
     * an empty request clears pending work and starts no fetcher.
     */
    public final void requestTiles(Vector tiles) {
        if (!this.ready) {
            return;
        }
        synchronized (this.pendingTiles) {
            this.pendingTiles.removeAllElements();
            int size = tiles.size();
            for (int i = 0; i < size; i++) {
                this.pendingTiles.addElement(tiles.elementAt(i));
            }
            // Wakes one thread waiting on pendingTiles while holding its lock, as notify requires.
            this.pendingTiles.notify();
            if (this.pendingTiles.size() > 0) {
                // Submits the single fetcher instance to the pool twice.
                for (int i = 0; i < 2; i++) {
                    TileFetcher fetcher = this.notifier;
                    ThreadPool.getInstance().execute(fetcher);
                }
            }
        }
    }

    public final int getMaxSequence() {
        return this.maxSequence;
    }

    /**
     * Unlinks the entry under the same lock getTile holds, so a release never interleaves with a
     * lookup, then discards and clears it as the flags ask.
     */
    private void releaseRecord(CacheEntry2 tile, boolean discard, boolean clear) {
        synchronized (this.cacheIndex) {
            tile.unlink();
            if (discard) {
                tile.discard();
            }
            if (clear) {
                tile.clear();
            }
        }
    }

    /**
     * Prefixes each message with "TileCache.", the tag and "(): ".
     */
    protected static void log(String tag, String msg) {
        Logger.getInstance().info(new StringBuffer().append("TileCache.").append(tag).append("(): ").append(msg).toString());
    }

    /**
     * Stores the flag, then schedules the redraw task on every call, even when the value is
     * unchanged.
     */
    public final void setPaused(boolean paused) {
        this.paused = paused;
        CacheRedrawTask redraw = this.redrawTask;
        ThreadPool.getInstance().execute(redraw);
    }

    static boolean isUseIndexRecord(TileCache2 cache) {
        return cache.useIndexRecord;
    }

    static RecordCache getRecordStoreGroup(TileCache2 cache) {
        return cache.recordStores;
    }

    static ElementMap getCacheIndex(TileCache2 cache) {
        return cache.cacheIndex;
    }

    static int getMaxSequenceOf(TileCache2 cache) {
        return cache.maxSequence;
    }

    /**
     * Returns the value it assigns so a caller can use the call as an expression.
     */
    static int setMaxSequence(TileCache2 cache, int maxSequence) {
        cache.maxSequence = maxSequence;
        return maxSequence;
    }

    static boolean isPaused(TileCache2 cache) {
        return cache.paused;
    }

    /**
     * Always discards and clears, passing true for both whatever flags are given.
     */
    static void releaseRecordOf(TileCache2 cache, CacheEntry2 tile, boolean discard, boolean clear) {
        cache.releaseRecord(tile, true, true);
    }

    static Vector getRecentlyUsed(TileCache2 cache) {
        return cache.recentlyUsed;
    }

    static RecordCacheFile getIndexStore(TileCache2 cache) {
        return cache.indexStore;
    }

    static long getLastTouch(TileCache2 cache) {
        return cache.lastTouch;
    }

    static long setLastTouch(TileCache2 cache, long lastTouch) {
        cache.lastTouch = lastTouch;
        return lastTouch;
    }

    static Vector getPendingTiles(TileCache2 cache) {
        return cache.pendingTiles;
    }

    static Hashtable getIndexedKeys(TileCache2 cache) {
        return cache.indexedKeys;
    }

    static TiledMpm getMpm(TileCache2 cache) {
        return cache.mpm;
    }
}
