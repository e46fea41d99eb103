/*
 * Downloads map tiles for a TileCache2. run claims up to two pending tiles that are not already in
 * flight, drops duplicates and tiles already in the tile store, and sends one request with itself
 * as the Loadable. load parses the reply into a TileBundle and turns each type-32 record into a
 * cache entry. It adds that entry to the loaded tiles and updates stats and max level. After a
 * request that does not throw, run queues itself again. An exception, or a record without image
 * bytes, calls backoff. While the backoff window is open, run returns at once. finally always
 * releases the claimed in-flight keys.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import com.garmin.obn.client.sys.Logger;

/**
 * Task for downloading tiles. Instantiated with a reference to
 * {@link TileCache2}, it takes pending tiles and uses their parameters for
 * download requests, grouping tiles into requests where possible. Downloaded
 * tiles are added to the loaded tiles of the cache.
 * 
 * @see TileCache2
 */
final class TileFetcher extends PooledTask implements Loadable {

	/**
	 * Starts at 1000 ms. backoff doubles it while it is below 8000 (2000, 4000, 8000, then stays),
	 * and each request that completes without exception resets it.
	 */
	private long retryDelay;

	/**
	 * Zero at first, so the first run goes ahead. run skips while the current time is not past
	 * this value.
	 */
	private long nextAttemptTime;

	private final TileCache2 cache;

	TileFetcher(TileCache2 cache) {
		super(2, false);
		this.cache = cache;
		this.retryDelay = 1000;
	}

	public final void run() {

		if (nextAttemptTime >= System.currentTimeMillis())
			return;

		final int MAXREQUEST = 2;

		Vector requests = new Vector();

		try {

			// Add the tiles to the request
			int currentRequest = 0;
			// Each pending entry is {level, x, y}. A tile is claimed by adding its key to the
			// in-flight table under the pending-tiles lock, so runs that overlap never request the
			// same tile. The pending list itself is not changed here.
			synchronized (cache.getPendingTiles()) {
				int tilesCount = cache.getPendingTiles().size();
				for (int i = 0; (i < tilesCount) && (currentRequest < MAXREQUEST); i++) {
					final int[] tile = (int[]) cache.getPendingTiles().elementAt(i);
					Long key = CacheEntry2.keyOf(tile[0], tile[1], tile[2]);

					if (cache.getInFlight().get(key) == null) {
						cache.getInFlight().put(key, Boolean.TRUE);
						requests.addElement(tile);
						currentRequest++;
					}
				}
			}

			if (currentRequest != 0) {
				
				currentRequest = 0;
				int[][] tiles = new int[MAXREQUEST][];

				// Check that there is no dup
				for (int i = 0; (i < tiles.length) && (i < requests.size()); i++) {
					final int[] tile = (int[]) requests.elementAt(i);
					boolean dup = false;

					for (int j = 0; j < currentRequest; j++) {
						if ((tiles[j][0] == tile[0]) && 
								(tiles[j][1] == tile[1])  && 
								(tiles[j][2] == tile[2])) {
							dup = true;
							break;
						}
					}

					if (!dup) {
						Long key = CacheEntry2.keyOf(tile[0], tile[1], tile[2]);
						synchronized (cache.getTileStore()) {
							dup = (cache.getTileStore().lookup(key) != null);
						}
					}

					// Accept
					if (!dup) {
						tiles[currentRequest++] = tile;
					}
				}
				
				if (currentRequest != 0) {
	
					String request = buildTileRequest(tiles, currentRequest);
	
					ServerRequests.performRequest(this, request, 15000, false);
					// The task then queues itself again to claim the next batch. The cycle stops
					// once a run finds nothing it can claim or accept.
					retryDelay = 1000;
					cache.getWorker().queue.flush();
					ThreadPool.getInstance().execute(this);
					
				}
			}

		} catch (Exception e) {

			// Any exception is logged and starts a backoff. The claimed keys are still released in
			// finally.
			Logger.getInstance().error("FetchFunctor : " + e);
			e.printStackTrace();
			backoff();

		} finally {

			// This runs after success and failure alike, and removes every claimed key, including
			// rejected duplicates.
			synchronized (cache.getPendingTiles()) {
				int tilesCount = requests.size();

				for (int i = 0; i < tilesCount; i++) {
					// Remove the tile from the in flight list
					final int[] tile = (int[]) requests.elementAt(i);
					Long key = CacheEntry2.keyOf(tile[0], tile[1], tile[2]);
					cache.getInFlight().remove(key);
				}
			}
		}
	}

	/**
	 * For tiles (5,10,12) and (5,11,12), the list is "5,10,12,128,png!5,11,12,128,png!". It is
	 * URL-encoded after "tileConfig:". If encoding fails, the trace is only printed.
	 */
	private static String buildTileRequest(final int[][] tiles, final int requestTiles) {

		StringBuffer request = new StringBuffer();

		request.append("activity=activityType:mapTile");

		request.append("|maxBytes:16384");	

		request.append("|tileConfig:");

		final StringBuffer tc = new StringBuffer();

		
		for (int i = 0; i < requestTiles; i++) {
			final int[] tile = tiles[i];

			tc
					.append(tile[0])		// level
					.append(',').append(tile[1])		// x
					.append(',').append(tile[2])		// y
					.append(',').append(128)			// tile size
					.append(",png")
					.append('!');
		}

		try {
			UnitFormat.urlEncode(tc.toString(), request);
		} catch (final IOException e) {
			e.printStackTrace();
		}

		return request.toString();
	}

	/**
	 * Cancellation is not supported.
	 */
	public final void cancel() {
		// ignore
	}

	/**
	 * Always true, since cancel does nothing.
	 */
	public final boolean isActive() {
		return true;
	}

	/*
	 * Load the tiles into the tile store
	 */
	public final void load(final InputStream in) throws IOException,
			FormatException {

		// Each record body starts with a 17-byte header: four ints (level, size, x, y) and one
		// format byte.
		Callback[] records;
		TagStreamParser parser = new TagStreamParser();
		TileBundle result = new TileBundle();
		parser.parse(result, in);
		records = result.getRecords();
		
		boolean backoff = false;
		for (int i = 0, size = records.length; i < size; i++) {
			if (records[i] instanceof TypedData) {
				TypedData rec = (TypedData) records[i];
				
				// map tile record
				if (rec.getType() == 32) {

					final byte[] data = rec.getData();
					final ByteArrayInputStream bin = new ByteArrayInputStream(
							data);
					final DataInputStream din = new DataInputStream(bin);

					final int level = din.readInt();
					din.readInt(); // tile size, not used
					final int x = din.readInt();
					final int y = din.readInt();
					byte tileFormat = din.readByte();
					
					// For example, a 1200-byte record leaves 1183 image bytes. A record with none
					// sets backoff, but the other records are still stored.
					final int tileLength = data.length - 17;
					if (tileLength > 0) {
						final byte[] tile = new byte[tileLength];
						din.read(tile);

						// Create a tile and file it
						long tag = -1;
						long timestamp = System.currentTimeMillis();
						LruNode e = CacheEntry2.create(cache.getTileStore(), tag, timestamp,
								level, (short)128, x, y, tileFormat, tile, tile.length, null, cache.getRecordCache());
						
						synchronized (cache.getLoadedTiles()) {
							cache.getLoadedTiles().addElement(e);
						}
						
						// stats[0] adds the full record length including the header, and stats[1]
						// counts tiles. Both are updated under the tile store lock, together with
						// moveToFront and the max-level update.
						synchronized (cache.getTileStore()) {
							cache.stats[0] += data.length;
							cache.stats[1]++;
							e.moveToFront();
							if (cache.getMaxLevel() < level) {
								cache.setMaxLevel(level);
							}
						}
					} else {
						backoff = true;
					}
				}
			}
		}

		if (backoff) {
			backoff();
		}
	}

	private void backoff() {
		synchronized (this) {
			// The lock covers updates from both run's catch and load.
			if (retryDelay < 8000) {
				retryDelay <<= 1;
			}
			nextAttemptTime = System.currentTimeMillis() + retryDelay;
		}
	}
}
