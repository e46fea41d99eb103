package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.garmin.obn.client.sys.Logger;

public final class CacheEntry2 extends LruNode implements Orderable {
    private static final int MAGIC_VALUE = -558951884;

    private byte[] imageBytes;

    protected long cacheKey;
    protected int layer;
    protected int tileX;
    protected int tileY;

    protected int zoom;
    protected short flags;
    protected int tileIndex;

    protected int[] cacheRecordIndex;
    protected long sortKey;

    private RecordCache recordCache;


    private CacheEntry2(ElementMap map) {
        super(map);
    }

    protected static CacheEntry2 create(ElementMap elmap, long cacheKey, long sortKey, int zoom, short flags,
                                            int tileX, int tileY, int layer, byte[] imageBytes, int tileIndex,
                                            int[] cacheRecordIndex, RecordCache recordCache) {
        CacheEntry2 entry = new CacheEntry2(elmap);

        entry.cacheKey = cacheKey;
        entry.sortKey = sortKey;
        entry.zoom = zoom;
        entry.flags = flags;
        entry.tileX = tileX;
        entry.tileY = tileY;

        entry.layer = layer;
        entry.imageBytes = imageBytes;
        entry.tileIndex = tileIndex;
        entry.recordCache = recordCache;
        entry.cacheRecordIndex = cacheRecordIndex;

        return entry;
    }

    protected static CacheEntry2 loadFromStore(ElementMap eltmap, byte[] store, int storeSize, RecordCache recordCache,
                                            int[] cacheRecordIndex) {
        CacheEntry2 entry = new CacheEntry2(eltmap);

        // records start with a 39-byte header ahead of the image bytes
        if (storeSize < 39) {
            return null;
        }

        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(store);
            DataInputStream din = new DataInputStream(bin);

            if (din.readInt() != MAGIC_VALUE || din.readByte() != '\u0001') {
                return null;
            }

            entry.cacheKey = din.readLong();
            entry.sortKey = din.readLong();
            entry.zoom = din.readInt();
            entry.flags = din.readShort();
            entry.tileX = din.readInt();
            entry.tileY = din.readInt();
            entry.layer = din.readInt();
            entry.tileIndex = storeSize - 39;
            entry.imageBytes = null;
        } catch (IOException ioe) {
            Logger.getInstance().info(new StringBuffer().append("CacheEntry.loadFromStore(): ").append(ioe).toString());
            return null;
        }

        entry.recordCache = recordCache;
        entry.cacheRecordIndex = cacheRecordIndex;

        return entry;
    }

    protected final void storeToNonVol() throws IOException {
        byte[] nvol;

        try {
            if (this.imageBytes == null) {
                throw new IOException("CacheEntry.storeToNonVol(): imageBytes are null");
            }

            ByteArrayOutputStream bout = new ByteArrayOutputStream(this.imageBytes.length + 39);
            DataOutputStream dout = new DataOutputStream(bout);

            dout.writeInt(MAGIC_VALUE);
            dout.writeByte('\u0001');
            dout.writeLong(this.cacheKey);
            dout.writeLong(this.sortKey);
            dout.writeInt(this.zoom);
            dout.writeShort(this.flags);
            dout.writeInt(this.tileX);
            dout.writeInt(this.tileY);
            dout.writeInt(this.layer);
            dout.write(this.imageBytes);
            dout.flush();
            dout.close();
            bout.flush();
            bout.close();
            nvol = bout.toByteArray();
        } catch (IOException ioe) {
            throw ioe;
        }

        if (this.cacheRecordIndex == null) {
            try {
                this.cacheRecordIndex = this.recordCache.addRecord(nvol, 0, nvol.length);
            } catch (IOException ioe) {
                throw ioe;
            } catch (Exception exc) {
                throw new IOException(new StringBuffer().append("CacheEntry.storeToNonVol(): unable to recordCache.addRecord(): ").append(exc).toString());
            }
        } else {
            try {
                this.cacheRecordIndex = this.recordCache.updateRecord(this.cacheRecordIndex, nvol, 0, nvol.length);
            } catch (IOException ioe) {
                Logger.getInstance().info(new StringBuffer().append("CacheEntry.storeToNonVol: ").append(ioe).toString());
                throw ioe;
            } catch (Exception exc) {
                throw new IOException(new StringBuffer().append("CacheEntry.storeToNonVol(): unable to recordCache.setRecord(): ").append(exc).toString());
            }
        }
    }

    protected final byte[] loadImageBytes() {
        if (this.imageBytes != null) {
            return this.imageBytes;
        }

        CacheEntry2 self = this;


        if (this.cacheRecordIndex == null) {
            Logger.getInstance().info("CacheEntry.loadImageBytes(): cacheRecordIndex is null");
            return this.imageBytes;
        }

        try {
            byte[] nvol = self.recordCache.getRecord(self.cacheRecordIndex);

            this.imageBytes = new byte[nvol.length - 39];
            System.arraycopy(nvol, 39, this.imageBytes, 0, nvol.length - 39);
        } catch (Exception e) {
            Logger.getInstance().info(new StringBuffer().append("Unable to loadImageBytes: ").append(e).toString());
        }


        return imageBytes;
    }

    protected final int getTileIndex() {
        return tileIndex;
    }

    protected final boolean matches(int tileX, int tileY, int layer, int zoom, int flags) {
        if (this.tileX == tileX && this.tileY == tileY && this.layer == layer && this.zoom == zoom && this.flags == flags) {
            return true;
        }

        return false;
    }

    protected final void discardImageBytes() {
        this.imageBytes = null;
    }

    protected final void clearNonVolCache2() {
        try {
            if (this.cacheRecordIndex == null) {
                return;
            }
            recordCache.deleteRecord(this.cacheRecordIndex);

            try {
                byte[] value;

                if ((value = recordCache.getRecord(this.cacheRecordIndex)) != null) {
                    Logger.getInstance().info("clearNonVolCache(): deleted tile, but still has bytes");
                }
                return;
            } catch (Exception exception) {

                return;
            }

        } catch (Exception exception) {
            Logger.getInstance().info(new StringBuffer().append("CacheEntry.clearNonVolCache(): [").append(this.cacheRecordIndex[0]).append(",").append(this.cacheRecordIndex[1]).append("] ").append(exception).toString());
        }
    }

    public final Object getKey() {
        return keyOf(tileX, tileY, layer);
    }

    protected static Long keyOf(int tileX, int tileY, int layer) {
        return new Long(((long) layer << 56)
                | (long) tileX << 28
                | (long) tileY);
    }

    protected final int getZoom() {
        return zoom;
    }

    public final int compareTo(Object other) {
        long otherTime = ((CacheEntry2) other).sortKey;

        if (otherTime < this.sortKey) {
            return -1;
        }
        if (otherTime > this.sortKey) {
            return 1;
        }

        return 0;
    }

}
