/*
 * Fetches map tiles one at a time as a pool task and stores the returned images in a TileCache.
 * run() claims a pending tile by marking its key in the cache's indexed-key table and skips it if
 * the cache already holds it. It then sends a request, refreshes the view and resubmits itself.
 * load() parses a response and turns each type 32 record into a cache entry, updating the cache
 * statistics. Failures call backoff(), after which run() returns at once until the retry time
 * passes.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class TileLoader extends PoolTask implements Loadable {
    private final TileCache tileCache;
    /**
     * Delay added after a failure. It starts at 2000 ms, doubles up to 16000 ms, and returns to
     * 2000 after a load with no record under 17 bytes.
     */
    private long backoffMillis;
    /**
     * Zero until the first failure, so the first run always proceeds.
     */
    private long retryAfterTime;

    TileLoader(final TileCache tileCache) {
        super(3, false);
        this.tileCache = tileCache;
        this.backoffMillis = 2000L;
    }

    @Override
    public final void run() {
        if (this.retryAfterTime >= System.currentTimeMillis()) {
            return;
        }
        final Vector<Object> vector = new Vector<Object>();
        try {
            int claimedCount = 0;
            // The pending-tile vector's lock also guards the indexed-key table. A key present
            // there means another run already claimed that tile, and claimedCount < 1 limits each
            // run to one claim.
            synchronized (TileCache.getPendingTiles(this.tileCache)) {
                for (int size = TileCache.getPendingTiles(this.tileCache).size(), i = 0; i < size && claimedCount < 1; ++i) {
                    final int[] tile = (int[])TileCache.getPendingTiles(this.tileCache).elementAt(i);
                    final Long key;
                    if (TileCache.getIndexedKeys(this.tileCache).get(key = CacheEntry.makeKey(tile[0], tile[1], tile[2])) == null) {
                        TileCache.getIndexedKeys(this.tileCache).put(key, Boolean.TRUE);
                        vector.addElement(tile);
                        ++claimedCount;
                    }
                }
            }
            if (claimedCount == 0) {
                return;
            }
            // A claimed tile that repeats one already in the batch, or is already in the cache, is
            // left out. The batch holds at most one tile.
            final int[][] batch = new int[1][];
            int batchSize = 0;
            for (int k = 0; k < claimedCount && k < batch.length; ++k) {
                final int[] tile = (int[])vector.elementAt(k);
                boolean duplicate = false;
                for (int l = 0; l < batchSize; ++l) {
                    if (batch[l][0] == tile[0] && batch[l][1] == tile[1] && batch[l][2] == tile[2]) {
                        duplicate = true;
                        break;
                    }
                }
                boolean containsKey = false;
                if (!duplicate) {
                    final Long key = CacheEntry.makeKey(tile[0], tile[1], tile[2]);
                    synchronized (TileCache.getCache(this.tileCache)) {
                        containsKey = (TileCache.getCache(this.tileCache).lookup(key) != null);
                    }
                }
                if (!duplicate && !containsKey) {
                    batch[batchSize++] = tile;
                }
            }
            if (batchSize == 0) {
                return;
            }
            ServerRequests.sendRequestWithRetry(this, buildTileRequestUrl(batch, batchSize), 30000L, false);
            TileCache.getSource(this.tileCache).view.refresh();
            // Resubmitting after each request keeps the loader draining the pending list until a
            // run finds nothing to claim or fetch.
            ThreadPool.getInstance().execute(this);
        }
        catch (Exception ex) {
            // On failure the loader is not resubmitted, and backoff sets the retry window checked
            // at the top of run().
            Logger.getInstance().error("FetchFunctor : " + ex);
            ex.printStackTrace();
            this.backoff();
        }
        finally {
            // Removes every key claimed by this run, so a tile that failed or was skipped can be
            // claimed again later.
            synchronized (TileCache.getPendingTiles(this.tileCache)) {
                for (int size = vector.size(), i = 0; i < size; ++i) {
                    final int[] tile;
                    TileCache.getIndexedKeys(this.tileCache).remove(CacheEntry.makeKey((tile = (int[])vector.elementAt(i))[0], tile[1], tile[2]));
                }
            }
        }
    }

    /**
     * Builds "activity=activityType:mapTile|maxBytes:16384|tileConfig:" followed by the
     * URL-encoded tile list. For tile 3,5,7 the list before encoding is "3,5,7,128,png!", with one
     * such group per tile.
     */
    private static String buildTileRequestUrl(final int[][] tiles, final int count) {
        final StringBuffer sb;
        (sb = new StringBuffer()).append("activity=activityType:mapTile");
        sb.append("|maxBytes:16384");
        sb.append("|tileConfig:");
        final StringBuffer tileList = new StringBuffer();
        for (int i = 0; i < count; ++i) {
            tileList.append(tiles[i][0]);
            tileList.append(",");
            tileList.append(tiles[i][1]);
            tileList.append(",");
            tileList.append(tiles[i][2]);
            tileList.append(",");
            tileList.append(128);
            tileList.append(",");
            tileList.append("png");
            tileList.append("!");
        }
        try {
            GeoUtil.urlEncode(tileList.toString(), sb);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    @Override
    public final void reset() {
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final void load(final InputStream inputStream) {
        try {
            final SceneParser sceneParser = new SceneParser();
            final TileData tileData = new TileData();
            sceneParser.parse(tileData, inputStream);
            final Feature[] elements = tileData.getFeatures();
            boolean failed = false;
            for (final Feature feature : elements) {
                if (feature instanceof TypedData && ((TypedData)feature).getType() == 32) {
                    final byte[] data;
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data = ((TypedData)feature).getData());
                    final DataInputStream dataInputStream;
                    // Each record starts with a 17-byte header: sequence, a discarded int, col and
                    // row (4 bytes each), then a 1-byte level. The rest is the image.
                    final int sequence = (dataInputStream = new DataInputStream(byteArrayInputStream)).readInt();
                    dataInputStream.readInt();
                    final int col = dataInputStream.readInt();
                    final int row = dataInputStream.readInt();
                    final byte level = dataInputStream.readByte();
                    final int payloadLength = data.length - 17;
                    if (payloadLength < 0) {
                        failed = true;
                        continue;
                    }
                    final byte[] image = new byte[payloadLength];
                    dataInputStream.read(image);
                    final ListNode entry = CacheEntry.create(TileCache.getCache(this.tileCache), -1L, System.currentTimeMillis(), sequence, (short)128, col, row, level, image, image.length, null, TileCache.getRecordStore(this.tileCache));
                    synchronized (TileCache.getInUse(this.tileCache)) {
                        TileCache.getInUse(this.tileCache).addElement(entry);
                    }
                    synchronized (TileCache.getCache(this.tileCache)) {
                        // stats[0] adds the full record size including the header, stats[1] counts
                        // one tile, and the highest sequence seen is kept.
                        this.tileCache.stats[0] += data.length;
                        ++this.tileCache.stats[1];
                        entry.moveToFront();
                        if (TileCache.getMaxSequence(this.tileCache) < sequence) {
                            TileCache.setMaxSequence(this.tileCache, sequence);
                        }
                    }
                }
            }
            // If any record was under 17 bytes, backoff runs; otherwise the delay returns to 2000
            // ms.
            if (failed) {
                this.backoff();
                return;
            }
            this.backoffMillis = 2000L;
        }
        catch (Throwable t) {
            // load declares no checked exceptions, so parse and read errors leave through
            // sneakyThrow unchanged.
            throw sneakyThrow(t);
        }
    }

    private void backoff() {
        synchronized (this) {
            // Starting from 2000, successive failures give 4000, 8000, 16000, then stay at 16000,
            // each added to the current time.
            if (this.backoffMillis < 16000L) {
                this.backoffMillis <<= 1;
            }
            this.retryAfterTime = System.currentTimeMillis() + this.backoffMillis;
            System.out.println(this.backoffMillis);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
