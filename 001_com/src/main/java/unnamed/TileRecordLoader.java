package unnamed;

import java.util.Hashtable;

import com.garmin.obn.client.sys.Logger;

/**
 * Handles one stored record per call, turning it into a cache tile unless an equal one is already
 * present.
 */
final class TileRecordLoader implements RecordListener {
	private final Hashtable loadedKeys;
	private final TileCache2 layer;

	TileRecordLoader(TileCache2 layer, Hashtable loadedKeys) {
		this.layer = layer;
		this.loadedKeys = loadedKeys;
	}

	public final void onRecord(int[] recordInfo) {
		// test if tile has already been loaded
		if(TileCache2.shouldSkipLoaded(layer)) {
			// Packs the low 16 bits of both coordinates into one key, so [3, 5] becomes 0x00030005
			// = 196613. Higher bits are dropped, and coordinates that differ only above bit 15
			// share a key.
			Integer locIndex = new Integer(((recordInfo[0]&0xffff)<<16) | (recordInfo[1]&0xffff));
			if(loadedKeys.containsKey(locIndex)) {
				return;
			}
		}
		
		// read data from the store
		byte[] data = null;
		try {
			data = TileCache2.getStore(layer).readRecord(recordInfo);
		} catch (Exception e) {
			// unable to load record
			Logger.getInstance().info("Unable to load record: [" + recordInfo[0] + "," + recordInfo[1] + "): " + e);
			return;
		}
		
		// create tile from the stored data
		CacheEntry2 tile = CacheEntry2.loadFromStore(TileCache2.getCache(layer), data, data.length, TileCache2.getStore(layer), recordInfo);
		if(tile == null)
			return;
		
		// if tile with same key is already loaded, ignore.
		Object key = tile.getKey();
		if(TileCache2.getCache(layer).tiles.containsKey(key)) {
			Logger.getInstance().info("Duplicate tile: [" + tile.tileX + "," + tile.tileY + "," + tile.tileZoom + "]");
			// The newly read copy is released, and the tile already in the cache stays.
			tile.discardImageBytes();
			tile.clearNonVolCache2();
			return;
		}
		
		// register tile within the cache layer
		TileCache2.getCache(layer).tiles.put(key, tile);
		
		// track the highest zoom level
		int tileZoom = tile.getZoom();
		// The recorded maximum zoom only ever rises here.
		if(TileCache2.getMaxZoom(layer) < tileZoom)
			TileCache2.setMaxZoom(layer, tileZoom);

		// increment counters: total byte size and tile count
		layer.counters[2] += tile.byteSize;
		layer.counters[3]++;
	}
}
