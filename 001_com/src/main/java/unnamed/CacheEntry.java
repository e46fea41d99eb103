/*
 * Keeps one cached tile result: its source and target TileBundle, zoom, kind, a creation timestamp
 * and a life counter, plus an optional copy of its bytes in the record store that TileCache
 * shares. The constructor gives each entry a time distinct from the last one TileCache noted.
 * covers decides whether a screen rectangle can be served from this entry, while store, load and
 * remove manage at most one persisted record per entry. The static accessors read and set fields
 * through an entry reference.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

final class CacheEntry {
    private TileBundle source;
    private TileBundle target;
    private int zoom;
    private int slot;
    /**
     * Always 1 to 4; the constructor maps any other value to 1.
     */
    private int kind;
    private long timestamp;
    /**
     * Starts at 8; decay lowers it by one to a floor of 0 and reset restores 8.
     */
    private int lives;
    /**
     * Meaningful only while stored is true; it is the id addRecord returned.
     */
    private int recordId;
    private boolean stored;

    public CacheEntry(TileCache tilecache, TileBundle source2, int zoom2, int kind2, TileBundle target2) {
        source = source2;
        zoom = zoom2;
        lives = 8;
        target = target2;
        if (kind2 == 1 || kind2 == 2 || kind2 == 3 || kind2 == 4) {
            kind = kind2;
        } else {
            kind = 1;
        }
        // keep timestamps unique between entries
        if (System.currentTimeMillis() == TileCache.getTimestamp(tilecache)) {
            try {
                Thread.sleep(2L);
            } catch (InterruptedException interruptedexception) {
            }
        }
        timestamp = System.currentTimeMillis();
        TileCache.setTimestamp(tilecache, timestamp);
    }

    /**
     * Returns false once the entry is older than 0x5265c00 ms (86,400,000 ms, one day). Otherwise
     * the rectangle's centre must lie strictly inside the source bounds, and each corner, pairing
     * minX or originX with minY or originY, must lie within them inclusively.
     */
    public final boolean covers(ScreenRect cacherect) {
        if (System.currentTimeMillis() - timestamp > 0x5265c00L) {
            return false;
        }
        int cacherangei[] = source.getBounds();
        // Widening to long before adding keeps the sum of two large coordinates from overflowing
        // before the halving shift.
        int centerX = (int) ((long) cacherect.getMinX() + cacherect.getOriginX() >> 1);
        int centerY = (int) ((long) cacherect.getMinY() + cacherect.getOriginY() >> 1);
        if (centerX <= cacherangei[0] || centerY <= cacherangei[1] || centerX >= cacherangei[2] || centerY >= cacherangei[3]) {
            return false;
        }
        int minX = cacherect.getMinX();
        int originY = cacherect.getOriginY();
        int originX = cacherect.getOriginX();
        int minY = cacherect.getMinY();
        if (minX < cacherangei[0] || originY < cacherangei[1] || minX > cacherangei[2] || originY > cacherangei[3]) {
            return false;
        }
        if (minX < cacherangei[0] || minY < cacherangei[1] || minX > cacherangei[2] || minY > cacherangei[3]) {
            return false;
        }
        if (originX < cacherangei[0] || originY < cacherangei[1] || originX > cacherangei[2] || originY > cacherangei[3]) {
            return false;
        }
        return originX >= cacherangei[0] && minY >= cacherangei[1] && originX <= cacherangei[2] && minY <= cacherangei[3];
    }

    public final void decay() {
        if (lives > 0) {
            lives--;
        }
    }

    public final void reset() {
        lives = 8;
    }

    /**
     * A call while already stored does nothing; after a RecordStoreException stored stays false,
     * so a later call can retry.
     */
    public final void store(byte data[]) {
        if (stored) {
            return;
        }
        try {
            recordId = TileCache.getRecordStore().addRecord(data, 0, data.length);
            stored = true;
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }
    }

    public final byte[] load() {
        if (!stored) {
            return null;
        }
        try {
            return TileCache.getRecordStore().getRecord(recordId);
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
            return null;
        }
    }

    public final void remove() {
        if (!stored) {
            return;
        }
        try {
            TileCache.getRecordStore().deleteRecord(recordId);
            // stored is cleared only after a successful delete, so a failed delete keeps the
            // record id.
            stored = false;
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }
    }

    public final boolean isStored() {
        return stored;
    }

    static int getKind(CacheEntry cacheentry) {
        return cacheentry.kind;
    }

    static int getLives(CacheEntry cacheentry) {
        return cacheentry.lives;
    }

    static long getTimestamp(CacheEntry cacheentry) {
        return cacheentry.timestamp;
    }

    static int setSlot(CacheEntry cacheentry, int i) {
        cacheentry.slot = i;
        return i;
    }

    static TileBundle getSource(CacheEntry cacheentry) {
        return cacheentry.source;
    }

    static TileBundle getTarget(CacheEntry cacheentry) {
        return cacheentry.target;
    }

    static int getZoom(CacheEntry cacheentry) {
        return cacheentry.zoom;
    }

    static int getSlot(CacheEntry cacheentry) {
        return cacheentry.slot;
    }
}
