package unnamed;

import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.rms.RecordVisitor;

import java.util.Hashtable;

final class TileRecordListener implements RecordVisitor
{
   private final Hashtable m_tiles;
   private final TileCache s_cache;

   TileRecordListener(TileCache cache, Hashtable tiles)
   {
      this.s_cache = cache;
      this.m_tiles = tiles;
   }

   /**
    * Called for each record in the store; loads its cache entry.
    */
   public final void onRecord(int[] tileId)
   {
      int recordId;
      if (TileCache.isUseIndexRecord(s_cache))
      {
         // Packs the low 16 bits of each id part into one int: [2, 5] gives 0x00020005.
         recordId = ((tileId[0] & 0xFFFF) << 16) | ((tileId[1]) & 0xFFFF);
         Integer recId = new Integer(recordId);
         if (m_tiles.containsKey(recId))
         {
            // Tile id already known, skip it.
            return;
         }
      }

      CacheEntry entry = null;
      byte recordData[];
      try
      {
         // An unreadable record is logged and skipped, without counting it in the stats.
         recordData = TileCache.getRecordStore(s_cache).getRecord(tileId);
      }
      catch (Exception caught)
      {
         Logger.getInstance().info("Unable to load record: [" + tileId[0] + ","
            + tileId[1] + "): " + caught);
         return;
      }
      entry = CacheEntry.loadFromStore(TileCache.getCache(s_cache), recordData, recordData.length, TileCache
         .getRecordStore(s_cache), tileId);
      if (entry == null)
      {
         return;
      }
      Object key = entry.getKey();
      // The first entry loaded for a key wins; later duplicates free their image data.
      if (((TileCache.getCache(s_cache)).entries).containsKey(key))
      {
         Logger.getInstance().info("Duplicate tile: [" + entry.col + "," + entry.row
            + "," + entry.level + "]");
         // A duplicate tile: release its data and skip it.
         entry.clearImageBytes();
         entry.clearNonVolCache();
         return;
      }
      ((TileCache.getCache(s_cache)).entries).put(key, entry);
      int sequence = entry.getSequence();
      // Tracks the largest sequence seen as the cache's maximum.
      if (TileCache.getMaxSequence(s_cache) < sequence)
         TileCache.setMaxSequence(s_cache, sequence);
      int add_total = entry.imageLength;
      s_cache.stats[2] += add_total; // total size of all tile images
      s_cache.stats[3]++; // number of tiles
   }
}
