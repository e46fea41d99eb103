/*
 * Singleton cache of tile images backed by record stores. The constructor hands run to the thread
 * pool. run opens the record store and, when enabled, reads a packed index file. It then deletes
 * stores with an old prefix, enumerates the stored records, sorts all entries, relinks them and
 * sets ready. Until ready is set, getTile returns null and submitTiles does nothing. Static
 * accessors take the instance as an argument and expose its state to other classes in the package.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.rms.RecordCache;
import com.garmin.obn.client.rms.RecordCacheFile;
import com.garmin.obn.client.rms.RecordStoreBase;
import com.garmin.obn.client.sys.SystemProperties;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class TileCache implements Runnable {
   private static TileCache instance;
   /**
    * In this class only indices 2 and 3 are written: loadIndex adds each entry's image length to
    * stats[2] and counts entries in stats[3].
    */
   protected int[] stats = new int[4];
   private RecordCacheFile indexStore;
   private RecordCache recordStore;
   private long lastAccess = 0L;
   /**
    * Highest sequence seen; loadIndex raises it per entry and getTile passes it to entry.matches.
    */
   private int maxSequence;
   private boolean useIndexRecord;
   private Vector pendingTiles;
   private Hashtable indexedKeys;
   private ObjectMap cache;
   private Vector inUse;
   /**
    * Set only at the end of run, whether or not loading succeeded.
    */
   private boolean ready;
   private TileLoader loader;
   private CacheJanitor cleaner;
   private boolean paused = false;
   private TileSource source;

   /**
    * The instance is created on the first call; later calls ignore their source argument and
    * return that first instance.
    */
   public static TileCache getInstance(TileSource source) {
      if(instance == null) {
         instance = new TileCache(source);
      }

      return instance;
   }

   private TileCache(TileSource source) {
      this.source = source;
      this.loader = new TileLoader(this);
      new Semaphore(3);
      new Semaphore(1);
      this.cleaner = new CacheJanitor(this);
      this.cache = new ObjectMap();
      this.pendingTiles = new Vector();
      this.indexedKeys = new Hashtable();
      this.inUse = new Vector();
      // Read before the pool is given this, because run branches on it.
      this.useIndexRecord = SystemProperties.getBooleanOrDefault("Mpm-Tiled-Use-Index-Record", false);
      ThreadPool.getInstance().execute(this);
   }

   /**
    * Returns null when the cache is not ready or no entry has the key built from (x, y, zoom). It
    * also returns null when the entry fails matches or yields no bytes; in that case the entry is
    * released with both of its caches cleared.
    */
   public final GfxImage getTile(int x, int y, int zoom, boolean usePreloadCache) {
      if(!this.ready) {
         return null;
      }

      // Lookup, decode and list move all run under the cache-map lock, the same lock releaseRecord
      // takes, so an entry cannot be unlinked midway.
      synchronized(this.cache) {
         Long key = CacheEntry.makeKey(x, y, zoom);
         CacheEntry entry;
         if((entry = (CacheEntry)this.cache.lookup(key)) == null) {
            return null;
         }

         byte[] bytes;
         if(entry.matches(x, y, zoom, this.maxSequence, 128) && (bytes = entry.loadImageBytes()) != null) {
            try {
               GfxImage image = PngImageLoader.load(bytes);
               // A hit moves the entry to the front of the list and stamps its sortKey with the
               // current time.
               entry.moveToFront();
               entry.sortKey = System.currentTimeMillis();
               // inUse has its own monitor, taken while the cache lock is still held.
               synchronized(this.inUse) {
                  this.inUse.addElement(entry);
               }

               return image;
            } catch (Exception e) {
               // A decode failure unlinks the entry and clears its image bytes and non-volatile
               // copy.
               this.releaseRecord(entry, true, true);
               return null;
            }
         }

         if(entry != null) {
            this.releaseRecord(entry, true, true);
         }

         return null;
      }
   }

   /**
    * Reads the index file as fixed 37-byte big-endian records: x and y take 3 bytes each, zoom 1,
    * map id 2, creation and last-access times 8 each, sequence 4, two record keys 2 each and image
    * length 4 (3+3+1+2+8+8+4+2+2+4 = 37). If the length is not a multiple of 37, nothing is
    * loaded. Any exception is logged and swallowed.
    */
   private void loadIndex(Hashtable indexedKeys) {
      try {
         ListNode last = null;
         long now = System.currentTimeMillis();
         this.indexStore = new RecordCacheFile("trm2_index_");
         byte[] data = this.indexStore.readData();
         int count = data.length / 37;
         if(count * 37 != data.length) {
            return;
         }

         int i = 0;

         for(int offset = 0; i < count; offset += 37) {
            // Each byte is masked with 255 before shifting, so negative bytes don't sign-extend
            // into higher bits; e.g. bytes 0x01, 0x00, 0xFF give 65536 + 0 + 255 = 65791.
            int tileX = (data[offset] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset + 2] & 255;
            int tileY = (data[offset + 3] & 255) << 16 | (data[offset + 4] & 255) << 8 | data[offset + 5] & 255;
            int tileZ = data[offset + 6] & 255;
            int mapID = (data[offset + 7] & 255) << 8 | data[offset + 8] & 255;
            long creationTime = ((long)data[offset + 9] & 255L) << 56 | ((long)data[offset + 10] & 255L) << 48 | ((long)data[offset + 11] & 255L) << 40 | ((long)data[offset + 12] & 255L) << 32 | ((long)data[offset + 13] & 255L) << 24 | ((long)data[offset + 14] & 255L) << 16 | ((long)data[offset + 15] & 255L) << 8 | (long)data[offset + 16] & 255L;
            long lastAccessTime = ((long)data[offset + 17] & 255L) << 56 | ((long)data[offset + 18] & 255L) << 48 | ((long)data[offset + 19] & 255L) << 40 | ((long)data[offset + 20] & 255L) << 32 | ((long)data[offset + 21] & 255L) << 24 | ((long)data[offset + 22] & 255L) << 16 | ((long)data[offset + 23] & 255L) << 8 | (long)data[offset + 24] & 255L;
            int sequence = (data[offset + 25] & 255) << 24 | (data[offset + 26] & 255) << 16 | (data[offset + 27] & 255) << 8 | data[offset + 28] & 255;
            int rk1 = (data[offset + 29] & 255) << 8 | data[offset + 30] & 255;
            int rk2 = (data[offset + 31] & 255) << 8 | data[offset + 32] & 255;
            int imageLength = (data[offset + 33] & 255) << 24 | (data[offset + 34] & 255) << 16 | (data[offset + 35] & 255) << 8 | data[offset + 36] & 255;
            int[] recordKeys = new int[]{rk1, rk2};
            CacheEntry newEntry = CacheEntry.create(this.cache, lastAccessTime, creationTime, sequence, (short)mapID, tileX, tileY, tileZ, null, imageLength, recordKeys, this.recordStore);
            // The first entry goes to the front and each later one is inserted after its
            // predecessor, so the list keeps file order.
            if(i == 0) {
               newEntry.moveToFront();
            } else {
               last.insertAfter(newEntry);
            }

            // The two 16-bit record keys are packed into one int, with the first in the high half;
            // e.g. keys 1 and 2 give 65538.
            indexedKeys.put(new Integer((rk1 & 0xffff) << 16 | rk2 & 0xffff), Boolean.TRUE);
            this.cache.entries.put(newEntry.getKey(), newEntry);
            if(sequence > this.maxSequence) {
               this.maxSequence = sequence;
            }

            last = newEntry;
            this.stats[2] += newEntry.imageLength;
            this.stats[3]++;
            ++i;
         }

         long duration = System.currentTimeMillis() - now;
         log("loadCache", new StringBuffer().append("loaded record cache index ").append(data.length).append(" ").append(duration).append("ms").toString());
      } catch (Exception e) {
         log("loadCache", new StringBuffer().append("error loading index ").append(e).toString());
      }

   }

   public final void run() {
      log("loadCache", "enter");

      try {
         this.recordStore = new RecordCache("gm_");
         // This local table, not the indexedKeys field, is filled by loadIndex and then handed to
         // the record listener.
         Hashtable indexedKeys = new Hashtable();
         if(this.useIndexRecord) {
            log("loadCache", "using index record");
            this.loadIndex(indexedKeys);
         } else {
            log("loadCache", "not using index record");
         }

         String[] list = RecordStoreBase.listStores();
         int listSize = list.length;

         for(int i = 0; i < listSize; ++i) {
            // Null names are skipped. A store that fails to delete is ignored, so the remaining
            // stores are still tried.
            if(list[i] != null && list[i].startsWith("trm_")) {
               try {
                  RecordStoreBase.deleteStore(list[i]);
               } catch (Exception e) {
                  // store could not be deleted
               }
            }
         }

         log("loadCache", "deleted record stores");
         this.recordStore.enumerateRecords(new TileRecordListener(this, indexedKeys), null);
         int size = this.cache.entries.size();
         // An empty cache skips sorting, so array[0] below exists whenever it is read.
         if(size > 0) {
            CacheEntry[] array = new CacheEntry[size];
            Enumeration e = this.cache.entries.elements();

            int i = 0;
            while(e.hasMoreElements()) {
               array[i++] = (CacheEntry)e.nextElement();
            }

            long sortStart = System.currentTimeMillis();
            ArrayUtil.mergeSort(array, 0, array.length);
            long sortTime = System.currentTimeMillis() - sortStart;
            Logger.getInstance().info(new StringBuffer().append("sort time: ").append(sortTime).toString());
            // rebuild the linked list in sorted order
            ListNode previous = array[0];
            // The sorted array is relinked as a doubly linked list: the head's prev and the tail's
            // next are nulled and the head is stored as cache.defaultValue; e.g. sorted A, B, C
            // become A<->B<->C with A as head.
            previous.prev = null;
            this.cache.defaultValue = previous;

            for(int j = 1; j < size; ++j) {
               ListNode current = array[j];
               previous.next = current;
               current.prev = previous;
               previous = current;
            }

            previous.next = null;

            Logger.getInstance().info(new StringBuffer().append("cacheIndex.size(): ").append(this.cache.entries.size()).append(" == ").append(size).toString());
         }

         log("loadCache", "loaded cache");
      } catch (Exception e) {
         Logger.getInstance().info(new StringBuffer().append("loadCache: ").append(e.getMessage()).append("/").append(e).toString());
      }

      log("loadCache", "exit");
      // This sits after the try block, so a failed load still enables getTile and submitTiles with
      // whatever entries were loaded.
      this.ready = true;
   }

   /**
    * Replaces the pending list with the given tiles rather than appending to them. It then
    * notifies one waiter and, if any tiles are pending, queues three loader runs on the pool. An
    * empty vector clears pending work without starting loaders.
    */
   public final void submitTiles(Vector tiles) {
      if(!this.ready) {
         return;
      }

      synchronized(this.pendingTiles) {
         this.pendingTiles.removeAllElements();
         int size = tiles.size();

         for(int i = 0; i < size; ++i) {
            this.pendingTiles.addElement(tiles.elementAt(i));
         }

         // notify needs the pendingTiles monitor, which the enclosing block holds; it wakes at
         // most one waiting thread.
         this.pendingTiles.notify();
         if(this.pendingTiles.size() > 0) {
            for(int i = 0; i < 3; ++i) {
               ThreadPool.getInstance().execute(this.loader);
            }
         }

      }
   }

   public final int getMaxSequence() {
      return this.maxSequence;
   }

   /**
    * Unlinks the entry and optionally clears its image bytes and non-volatile copy, all under the
    * cache lock that getTile also holds.
    */
   private void releaseRecord(CacheEntry entry, boolean clearImageBytes, boolean clearNonVolCache2) {
      synchronized(this.cache) {
         entry.remove();
         if(clearImageBytes) {
            entry.clearImageBytes();
         }

         if(clearNonVolCache2) {
            entry.clearNonVolCache();
         }

      }
   }

   protected static void log(String method, String data) {
      Logger.getInstance().info(new StringBuffer().append("TileCache.").append(method).append("(): ").append(data).toString());
   }

   /**
    * Every call, whether pausing or resuming, queues the janitor on the pool.
    */
   public final void setPaused(boolean paused) {
      this.paused = paused;
      ThreadPool.getInstance().execute(this.cleaner);
   }

   static boolean isUseIndexRecord(TileCache owner) {
      return owner.useIndexRecord;
   }

   static RecordCache getRecordStore(TileCache owner) {
      return owner.recordStore;
   }

   static ObjectMap getCache(TileCache owner) {
      return owner.cache;
   }

   static int getMaxSequence(TileCache owner) {
      return owner.maxSequence;
   }

   /**
    * Returns the value it stored, so a caller can assign and use it in one expression.
    */
   static int setMaxSequence(TileCache owner, int maxSequence) {
      owner.maxSequence = maxSequence;
      return maxSequence;
   }

   static boolean isPaused(TileCache owner) {
      return owner.paused;
   }

   // always clears both caches of the entry
   static void releaseRecord(TileCache owner, CacheEntry entry, boolean clearImageBytes, boolean clearNonVolCache2) {
      owner.releaseRecord(entry, true, true);
   }

   static Vector getInUse(TileCache owner) {
      return owner.inUse;
   }

   static RecordCacheFile getIndexStore(TileCache owner) {
      return owner.indexStore;
   }

   static long getLastAccess(TileCache owner) {
      return owner.lastAccess;
   }

   static long setLastAccess(TileCache owner, long lastAccess) {
      owner.lastAccess = lastAccess;
      return lastAccess;
   }

   static Vector getPendingTiles(TileCache owner) {
      return owner.pendingTiles;
   }

   static Hashtable getIndexedKeys(TileCache owner) {
      return owner.indexedKeys;
   }

   static TileSource getSource(TileCache owner) {
      return owner.source;
   }

}
