/*
 * Keeps key-to-Player2 mappings in a singly linked list, newest first, behind one lazily created
 * shared instance. Whether the list is used is decided once in the static block by asking
 * AudioFacade for a volume level. When the list is off, put stores nothing, get builds a fresh
 * player from AudioFacade on every call, remove and contains go through get, and size stays 0.
 */
package unnamed;

public final class LookupCache {
   private static boolean cachingEnabled;
   private static int capacity;
   private static LookupCache instance;
   private CacheEntry head = null;
   private int count = 0;

   static {
      // The assignment sets cachingEnabled inside the condition, so in this branch it is already
      // true and capacity comes out as 5, the same as in the else branch.
      if (cachingEnabled = AudioFacade.getVolumeLevel() != -1) {
         capacity = cachingEnabled ? 5 : 3 * (int)(Runtime.getRuntime().totalMemory() / 500000L + 1L);
      } else {
         capacity = 5;
      }

   }

   /**
    * Prepends without looking for an existing key, so a repeated key adds a second entry that
    * hides the older one from get, and count grows by one either way.
    */
   public final void put(String key, Player2 player) {
      if (cachingEnabled) {
         CacheEntry entry;
         (entry = new CacheEntry(this)).key = key;
         entry.player = player;
         entry.next = this.head;
         this.head = entry;
         ++this.count;
      }
   }

   public final Player2 get(String key) {
   if (!cachingEnabled) {
         try {
            return AudioFacade.createPlayerFromBytes(null, -1, key);
         } catch (AudioException e) {
            return null;
         }
      } else {
         for(CacheEntry entry = this.head; entry != null; entry = entry.next) {
            if (entry.key.equals(key)) {
               return entry.player;
            }
         }

         return null;
      }
   }

   public final Player2 remove(String key) {
      CacheEntry previous = null;
      if (cachingEnabled) {
         CacheEntry entry;
         // Stops at the first, newest match; previous trails one node behind so that the match can
         // be unlinked.
         for(entry = this.head; entry != null && !entry.key.equals(key); entry = entry.next) {
            previous = entry;
         }

         if (entry == null) {
            return null;
         } else {
            Player2 player = entry.player;
            if (previous == null) {
               this.head = entry.next;
            } else {
               previous.next = entry.next;
            }

            --this.count;
            return player;
         }
      } else {
         return this.get(key);
      }
   }

   public final int size() {
      return this.count;
   }

   public static final int getCapacity() {
      return capacity;
   }

   public static LookupCache getInstance() {
      if (instance == null) {
         instance = new LookupCache();
      }

      return instance;
   }

   public final boolean contains(String key) {
      return this.get(key) != null;
   }

   public final void clear() {
      this.head = null;
      this.count = 0;
   }
}
