package unnamed;

import com.garmin.obn.client.sys.Logger;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Background task that fetches at most one pending tile per run and backs off after failures.
 */
final class TileLoader extends PoolTask implements Loadable {
    private final TileCache tileCache;
    private long backoffMillis;
    private long retryAfterTime;

    TileLoader(final TileCache tileCache) {
        super(3, false);
        this.tileCache = tileCache;
        // Backoff doubles per failure up to 16000 ms (2000, 4000, 8000, 16000) and returns to 2000
        // after a clean load.
        this.backoffMillis = 2000L;
    }

    @Override
    public final void run() {
        // Runs inside the backoff window return at once.
        if (this.retryAfterTime >= System.currentTimeMillis()) {
            return;
        }
        final Vector<Object> vector = new Vector<Object>();
        try {
            int n = 0;
            synchronized (TileCache.getPendingTiles(this.tileCache)) {
                // Takes the first pending tile whose key is not in indexedKeys and marks it, so
                // concurrent runs skip a tile already being claimed.
                for (int size = TileCache.getPendingTiles(this.tileCache).size(), i = 0; i < size && n < 1; ++i) {
                    final int[] array = (int[])TileCache.getPendingTiles(this.tileCache).elementAt(i);
                    final Long key;
                    if (TileCache.getIndexedKeys(this.tileCache).get(key = CacheEntry.makeKey(array[0], array[1], array[2])) == null) {
                        TileCache.getIndexedKeys(this.tileCache).put(key, Boolean.TRUE);
                        vector.addElement(array);
                        ++n;
                    }
                }
            }
            if (n == 0) {
                return;
            }
            // Holds one tile, matching the limit of one in the loop above.
            final int[][] array3 = new int[1][];
            int n2 = 0;
            for (int k = 0; k < n && k < array3.length; ++k) {
                final int[] array4 = (int[])vector.elementAt(k);
                boolean b = false;
                // Drops tiles already in the batch or already in the cache.
                for (int l = 0; l < n2; ++l) {
                    if (array3[l][0] == array4[0] && array3[l][1] == array4[1] && array3[l][2] == array4[2]) {
                        b = true;
                        break;
                    }
                }
                boolean containsKey = false;
                if (!b) {
                    final Long key2 = CacheEntry.makeKey(array4[0], array4[1], array4[2]);
                    synchronized (TileCache.getCache(this.tileCache)) {
                        containsKey = (TileCache.getCache(this.tileCache).lookup(key2) != null);
                    }
                }
                if (!b && !containsKey) {
                    array3[n2++] = array4;
                }
            }
            if (n2 == 0) {
                return;
            }
            ServerRequests.sendRequestWithRetry(this, buildTileRequestUrl(array3, n2), 30000L, false);
            TileCache.getSource(this.tileCache).view.refresh();
            // Resubmits itself so remaining pending tiles are fetched on later runs.
            ThreadPool.getInstance().execute(this);
        }
        catch (Exception ex) {
            Logger.getInstance().error("FetchFunctor : " + ex);
            ex.printStackTrace();
            this.backoff();
        }
        finally {
            // Always unmarks the claimed keys, so a failed or skipped tile can be picked again.
            synchronized (TileCache.getPendingTiles(this.tileCache)) {
                for (int size4 = vector.size(), n4 = 0; n4 < size4; ++n4) {
                    final int[] array6;
                    TileCache.getIndexedKeys(this.tileCache).remove(CacheEntry.makeKey((array6 = (int[])vector.elementAt(n4))[0], array6[1], array6[2]));
                }
            }
        }
    }

    private static String buildTileRequestUrl(final int[][] array, final int n) {
        final StringBuffer sb;
        (sb = new StringBuffer()).append("activity=activityType:mapTile");
        // Each tile adds "a,b,c,128,png!" (for example, "1,2,3,128,png!"). The list is URL-encoded
        // after "tileConfig:".
        sb.append("|maxBytes:16384");
        sb.append("|tileConfig:");
        final StringBuffer sb2 = new StringBuffer();
        for (int i = 0; i < n; ++i) {
            sb2.append(array[i][0]);
            sb2.append(",");
            sb2.append(array[i][1]);
            sb2.append(",");
            sb2.append(array[i][2]);
            sb2.append(",");
            sb2.append(128);
            sb2.append(",");
            sb2.append("png");
            sb2.append("!");
        }
        try {
            GeoUtil.urlEncode(sb2.toString(), sb);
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
            boolean b = false;
            for (final Feature feature : elements) {
                // Only type 32 elements carry tiles: four ints and one byte (17 bytes) followed by
                // the image payload.
                if (feature instanceof TypedData && ((TypedData)feature).getType() == 32) {
                    final byte[] data;
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data = ((TypedData)feature).getData());
                    final DataInputStream dataInputStream;
                    final int n2 = (dataInputStream = new DataInputStream(byteArrayInputStream)).readInt();
                    dataInputStream.readInt();
                    final int n3 = dataInputStream.readInt();
                    final int n4 = dataInputStream.readInt();
                    final byte n = dataInputStream.readByte();
                    final int payloadLength = data.length - 17;
                    // A record shorter than 17 bytes triggers backoff, but the other records are
                    // still stored.
                    if (payloadLength < 0) {
                        b = true;
                        continue;
                    }
                    final byte[] array = new byte[payloadLength];
                    dataInputStream.read(array);
                    final ListNode create = CacheEntry.create(TileCache.getCache(this.tileCache), -1L, System.currentTimeMillis(), n2, (short)128, n3, n4, n, array, array.length, null, TileCache.getRecordStore(this.tileCache));
                    synchronized (TileCache.getInUse(this.tileCache)) {
                        TileCache.getInUse(this.tileCache).addElement(create);
                    }
                    synchronized (TileCache.getCache(this.tileCache)) {
                        // stats[0] counts bytes received and stats[1] counts tiles, both under the
                        // cache lock.
                        this.tileCache.stats[0] += data.length;
                        ++this.tileCache.stats[1];
                        create.moveToFront();
                        if (TileCache.getMaxSequence(this.tileCache) < n2) {
                            TileCache.setMaxSequence(this.tileCache, n2);
                        }
                    }
                }
            }
            if (b) {
                this.backoff();
                return;
            }
            this.backoffMillis = 2000L;
        }
        catch (Throwable t) {
            // Any failure, checked ones included, propagates unchanged and without backoff.
            throw sneakyThrow(t);
        }
    }

    private void backoff() {
        synchronized (this) {
            // Example: failures raise the delay 2000, 4000, 8000, then 16000, where it stays.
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
