/*
 * Keeps a fixed-size table of tile records, serves tiles from it by position and detail level, and
 * queues fetches for missing tiles on a priority queue that MapFetchExecutor drains on a thread
 * pool. The single instance is built in the static initializer, which sizes the table from heap
 * size and record-store space and may seed it with a basemap. getMap and requestMap look tiles up
 * through findEntry; misses go through fetchMap, which allocates a slot, marks the TileData as
 * loading and enqueues a MapFetchTask. Progress goes through notifyListeners, which records the
 * last status on the entry for getEntryState and passes it to every registered NavMapController.
 * With the record-store cache on, downloaded bytes are saved per entry and parsed later in getMap,
 * and reset is called on every map but the most recently used.
 */
package com.garmin.obn.client.mapdata;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

import com.garmin.obn.client.sys.Logger;
import unnamed.NavMapController;
import unnamed.SceneParser;
import unnamed.SettingKeys;
import unnamed.SimpleRect;
import unnamed.ThreadPool;
import unnamed.TileData;

import com.garmin.obn.client.rms.RecordStoreBase;
import com.garmin.obn.client.sys.SystemProperties;

public final class MapCache {

    /**
     * Number of slots in entries, set once by the static initializer from the memory and store
     * estimates and capped at 50.
     */
    public static int cacheSize;
    private static MapCache instance;
    /**
     * When true, tile bytes are saved to rmsStore after download and parsed on demand in getMap;
     * it is cleared when the heap is large, the store can't be opened or the store estimate is too
     * small.
     */
    private static boolean useRmsCache = false;
    /**
     * Config string from DetailLevels.getConfig; MapFetchExecutor sends it as the m3gConf field.
     */
    private String basemapType;
    /**
     * Slot table of cached tiles; the array is also the lock for every scan or change of slots.
     */
    private TileRecord[] entries;
    private long lastAccess = 0;
    /**
     * Pending fetch tasks; the executor works on the head without removing it, and getMap can move
     * another task in front of it.
     */
    private MapPriorityList priorityList;
    private static RecordStoreBase rmsStore;
    private MapFetchExecutor fetchExecutor;
    private Vector listeners;
    /**
     * Recently used entries in store mode; getMap trims it to the single most recent entry.
     */
    private Vector lruEntries = new Vector(3);

    static {
        useRmsCache = true;
        long memsize = 0;
        if (MapConfig.threedM3gEnabled) {
            // One slot per 750 000 bytes of heap with M3G, plus one: a 4 000 000-byte heap gives
            // 4000000/750000+1 = 6.
            memsize = Runtime.getRuntime().totalMemory()/(750 * 1000) + 1;
        } else {
            // One slot per 500 000 bytes, plus one: a 4 000 000-byte heap gives 4000000/500000+1 =
            // 9.
            memsize = Runtime.getRuntime().totalMemory()/(500 * 1000) + 1;
        }
        int storesize = -1;
        // With 10 or more memory slots the heap alone is used and no record store is opened.
        if (memsize >= 10) {
            useRmsCache = false;
        }
        try {
            // The store is deleted on every class initialization, so saved tiles never outlive a
            // run; a failed delete is only logged.
            RecordStoreBase.deleteStore("mapcache");
            Logger.getInstance().info("mapcache rs deleted");
        } catch(Exception e) {
            Logger.getInstance().info("unable to delete mapcache rs: " + 
                e.getMessage());
        }
        if (useRmsCache) {
            try {
                rmsStore = RecordStoreBase.open("mapcache", true);
                int availablebytes = rmsStore.availableBytes();
                Logger.getInstance().info("record store size: "
                    + availablebytes);
                // One slot per 200 000 bytes of free store space: 2 000 000 bytes gives 10.
                storesize = availablebytes / 200000;
            } catch(RecordStoreException e) {
                e.printStackTrace();
                useRmsCache = false;
            }
        }
        try {
            Logger.getInstance().info("MapCache sizes: " + memsize + "/" +
                storesize);
            // Store slots are used only when they reach memsize - 1: with memsize 9, storesize 10
            // gives 10 store-backed slots, while storesize 5 gives 9 heap slots and turns store
            // mode off. If no store was opened, storesize is -1 and memory wins.
            if(storesize < (memsize - 1)) {
                cacheSize = (int)memsize;
                useRmsCache = false;
            } else {
                cacheSize = storesize;
            }
            if (cacheSize > 50){
                cacheSize = 50;
            }
            Logger.getInstance().info("Using rms cache: " + useRmsCache);
            // A basemap, when present, takes a mode-2 slot at level DetailLevels.levelCount, which
            // allocateEntry skips when choosing a victim.
            TileData basemap = DetailLevels.loadBaseMap();
            instance = new MapCache(cacheSize, DetailLevels.getConfig());
            if (basemap != null) {
                instance.allocateEntry(basemap, DetailLevels.levelCount,
                    2, null);
            }
            StringBuffer buf = new StringBuffer();
            buf.append("map cache size=" + cacheSize + "\n");
            buf.append("MAP_CONNECTION_TIME_OUT=" + 30000 + "\n");
            buf.append("basemap=" + (basemap!=null?"yes\n":"no"));
            Logger.getInstance().info(buf.toString());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private MapCache(int size, String type) {
    	
        basemapType = type;
        entries = new TileRecord[size];
        priorityList = new MapPriorityList(this, null);
        listeners = new Vector();
        fetchExecutor = new MapFetchExecutor(this);
    }

    /**
     * Duplicates are ignored, so each controller gets each status once.
     */
    public final void addListener(NavMapController listener) {
        if(listeners.contains(listener) == false) {
            listeners.addElement(listener);
        }
    }

    /**
     * Picks a slot for a new TileRecord and returns the record. The first empty slot wins;
     * otherwise, among entries not in mode 2, 3 or 4, the one with the lowest credits up to 9 is
     * taken, ties going to the earliest creation time, and if nothing qualifies slot 0 is
     * overwritten. Example: credits 4, 2, 2 with created times 30, 50, 10 end on the third slot
     * (credits 2, created 10).
     */
    private TileRecord allocateEntry(TileData map, int level, int mode,
                                     TileData auxmap) {

        int credits = 9;                  // max credits of tile record
        long created = Long.MAX_VALUE;    // created time
        int slot = 0;
        
        // only the low byte of the level is used
        level = level & 0xff;

        synchronized(entries) {
            for(int i=0, n=entries.length; i<n; i++) {

                // we found an unused slot
                if(entries[i] == null) {
                    slot = i;
                    break;
                }

                // entries in modes 2, 3 and 4 are never replaced
                if(TileRecord.getMode(entries[i])==2 || 
                    TileRecord.getMode(entries[i])==3 ||
                    TileRecord.getMode(entries[i])==4) {
                    continue;
                }

                if(TileRecord.getCredits(entries[i]) < credits) {

                    // map with fewest credits left
                    credits = TileRecord.getCredits(entries[i]);
                    created = TileRecord.getCreatedTime(entries[i]);
                    slot = i;
                } else if((TileRecord.getCredits(entries[i]) == credits)) {

                    // choose the map with the earlier createdTime
                    if(TileRecord.getCreatedTime(entries[i]) < created) {
                        created = TileRecord.getCreatedTime(entries[i]);
                        slot = i;
                    }
                }
            }
            // In store mode the replaced entry's saved bytes are deleted before the slot is
            // reused.
            if (useRmsCache) {
                if (entries[slot] != null) {
                    entries[slot].delete();
                }
            }

            entries[slot] = new TileRecord(this, map, level, mode, auxmap);
            // Mode-2 entries start with state 7, the state notifyListeners records after
            // finishLoad.
            if (TileRecord.getMode(entries[slot]) == 2) {
                TileRecord.setLastIndex(entries[slot], 7);
            }
        }
        return entries[slot];
    }

    /**
     * Empties every slot, deleting saved bytes first in store mode; tasks already in priorityList
     * stay queued.
     */
    public final void clearEntries() {
        synchronized(entries) {
            for(int i=0, n=entries.length; i<n; i++) {
                if (useRmsCache) {
                    if (entries[i] != null) {
                        entries[i].delete();
                    }
                }
                entries[i] = null;
            }
        }
    }

    /**
     * Returns the first match in slot order. Entries tied to another aux map are skipped, while
     * entries with no aux map match any request. A Basemap request matches any entry whose level
     * is labelled Basemap, whatever the extents; other types need the same label and an entry
     * covering extents.
     */
    private TileRecord findEntry(SimpleRect extents, String type,
                                 TileData auxmap) {

        boolean basemap = type.equals("Basemap");
        synchronized(entries) {
            for(int i=0, n=entries.length; i<n; i++) {
                if(entries[i] == null) {
                    continue;
                }

                // skip entries bound to a different aux map
                if(TileRecord.getAuxMap(entries[i]) != null &&
                   TileRecord.getAuxMap(entries[i]) != auxmap) {
                    continue;
                }

                if(basemap && 
                    DetailLevels.getLevel(TileRecord.getLevel(entries[i])).label == "Basemap") {
                    return entries[i];
                }

                if(DetailLevels.getLevel(TileRecord.getLevel(entries[i])).label == type &&
                    entries[i].isCovered(extents) == true) {
                    return entries[i];
                }
            }
        }
        return null;
    }

    /**
     * Matches by TileData identity, which is how the executor and notifyListeners find the entry
     * for a map; null finds nothing.
     */
    private TileRecord findEntryFor(TileData map) {
        if (map != null) {
            synchronized(entries) {
                for(int i=0, n=entries.length; i<n; i++) {
                    if(entries[i] != null && map == TileRecord.getMap(entries[i])) {
                        return entries[i];
                    }
                }
            }
        }
        return null;
    }

    public static MapCache getInstance() {
        return instance;
    }

    /**
     * Returns the tile covering (x, y, z) at level, starting a fetch on a miss, so the returned
     * TileData may still be loading. On a hit, its queued fetch, if one exists, is moved to the
     * front of priorityList.
     */
    public final TileData getMap(int x, int y, int z, int level, TileData rtemap) {
        DetailLevel detail = DetailLevels.getLevel(level);
        SimpleRect extents = detail.boundsAt(x, y, z);

        TileRecord entry = null;
        TileData map = getCachedMap(extents, detail.label, rtemap);
        // if we have a cached map we've got the easy part, if not the
        // map executor fetches a new map from the server.
        if(map == null) {
            // Misses are fetched in mode 1 with the aux map as given; fetchMap may still drop it
            // based on the bandwidth setting.
            entry = fetchMap(x, y, level, 1, rtemap);
            map = TileRecord.getMap(entry);
        } else {
            // the map is already cached: move it to the front of the queue.
            synchronized(priorityList) {
            	
                final Object head = priorityList.peek();
                if(head != null) {
                    if(map != head) {
                        priorityList.moveToFront(map);
                    }
                }
            }
        }
        if (useRmsCache) {
            final TileRecord usedEntry = findEntryFor(map);
            TileRecord oldest = null;
            TileRecord temp = null;
            synchronized(lruEntries) {
                // Remove any previous reference to this entry to move it to
                // the recently used spot
                for (int i=0; i<lruEntries.size(); i++) {
                    temp = (TileRecord)lruEntries.elementAt(i);
                    if (temp == usedEntry) {
                        lruEntries.removeElementAt(i);
                        break;
                    }
                }

                // Insert in the recently used slot.
                lruEntries.insertElementAt(usedEntry, 0);
                // Inserting at 0 and then removing index 1 while two or more remain leaves only
                // usedEntry in the list; each displaced entry's map gets reset.
                while (lruEntries.size() >= 2) {
                    oldest = (TileRecord)lruEntries.elementAt(1);
                    TileRecord.getMap(oldest).reset();
                    lruEntries.removeElementAt(1);
                }
                // Only an entry whose bytes are saved and whose map is still pending is parsed
                // here; otherwise the map is returned as is.
                if (!usedEntry.isStored()) {
                    return map;
                }
                if (!TileRecord.getMap(usedEntry).isPending()) {
                    return map;
                }
                // Parsing runs with lruEntries locked, so other store-mode getMap calls wait for
                // it. Listeners see 5 before parsing, 6 after it, 7 after finishLoad and 101 on
                // failure, the same statuses MapFetchExecutor.load reports in heap mode.
                TileRecord.getMap(usedEntry).beginLoad();
                byte[] dataArray = usedEntry.load();
                ByteArrayInputStream data = new ByteArrayInputStream(dataArray);
                notifyListeners(TileRecord.getMap(usedEntry), 5);
                SceneParser sp = new SceneParser();
                try {
                    sp.parse(map, data);
                    
                    notifyListeners(TileRecord.getMap(usedEntry), 6);
                    TileRecord.getMap(usedEntry).finishLoad();
                    notifyListeners(TileRecord.getMap(usedEntry), 7);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    if(TileRecord.getMap(usedEntry).isPending()) {
                        TileRecord.getMap(usedEntry).cancelLoad();
                    }
                    notifyListeners(TileRecord.getMap(usedEntry), 101);
                }
            }
        }
        return map;
    }
    
    // Return a map tile at current level, or null if it hasn't been cached.
    // DO NOT fetch a tile from server when it is missing.
    public final TileData getCachedMap(SimpleRect extents, String type, TileData rtemap) {
        synchronized(entries) {

            final TileRecord result = findEntry(extents, type, rtemap);
            if(result == null) {
                return null;
            }

            // Every hit calls decay on all entries first and reset on the hit entry last, so the
            // hit entry ends reset rather than decayed.
            for(int j=0, m=entries.length; j<m; j++) {
                if(entries[j] != null) {
                    entries[j].decay();
                }
            }
            result.reset();

            return TileRecord.getMap(result);
        }
    }
    
    // return true if the map block is in cache
    public final boolean isCached(final int x, final int y, int level,
                                  int zoomlevel, TileData rtemap) {
        // Masks level to its low byte as requestMap and allocateEntry do, then runs getMap's
        // lookup without touching the queue or calling decay and reset.
        final DetailLevel detail = DetailLevels.getLevel(level & 0xff);
        final SimpleRect extents = detail.boundsAt(x, y, zoomlevel);
        synchronized(entries) {
            return (findEntry(extents, detail.label, rtemap) != null);
        }
    }
    
    /**
     * Records status on the map's entry, if there is one, for getEntryState, then calls
     * onRouteStatus on each listener.
     */
    private void notifyListeners(TileData map, int status) {
        final TileRecord ent = findEntryFor(map);
        if(ent != null) {
            TileRecord.setLastIndex(ent, status);
        }

        // Callbacks run over a copy taken under the lock, so the lock isn't held during callbacks
        // and a listener may add or remove listeners while being notified.
        final Object[] snapshot;
        synchronized(listeners) {
            snapshot = new Object[listeners.size()];
            listeners.copyInto(snapshot);
        }
        final int count = snapshot.length;
        for(int i=0; i<count; i++) {
            final NavMapController listener = (NavMapController)snapshot[i];
            listener.onRouteStatus(map, status);
        }
    }
    
    // fetch the map if it is not in cache
    public final void requestMap(int x, int y, int level, int zoomLevel,
                                  TileData rtemap) {

        // only the low byte of the level is used
        level = level & 0xff;

        // if the map isn't cached, fetch it.
        if(isCached(x, y, level, zoomLevel, null) == false) {
            // Tiles requested here are looked up and fetched without an aux map.
            fetchMap(x, y, level, 1, null);
        }
    }
    
    public final void removeListener(NavMapController listener) {
        if(listeners.contains(listener)) {
            listeners.removeElement(listener);
        }
    }
    
    /**
     * Creates a new TileData spanning x ± maxHalfWidth and y ± maxHalfHeight (x 1000 with half
     * width 50 gives 950 to 1050), puts it in a fresh mode-1 slot, marks it loading and queues a
     * MapFetchTask for it. The same TileData object is the task's bounds and the entry's map,
     * which is how the executor and findEntryFor tie them together.
     */
    private TileRecord fetchMap(int x, int y, int level, int zoom,
                                TileData rtemap) {

        DetailLevel detail = DetailLevels.getLevel(level);
        TileData extents = new TileData(x - detail.maxHalfWidth,
                                        y - detail.maxHalfHeight,
                                        x + detail.maxHalfWidth,
                                        y + detail.maxHalfHeight);
        // A missing setting counts as 0; a setting of 3 keeps the aux map, while 1 or 4 drops it.
        int bandwidthUsage = 0;
        Integer value = SystemProperties.getIntegerValue(
                SettingKeys.bandwidthUsage);
        if (value == null) {
            bandwidthUsage = 0;
        } else {
            bandwidthUsage = value.intValue();
        }
        
        // the aux map is only kept when bit 2 of the bandwidth setting is set
        if ((bandwidthUsage & 2) == 0) {
        	rtemap = null;
        }
        // The entry is allocated before the task is queued, so it exists when the executor looks
        // it up with getEntryFor.
        final TileRecord entry = allocateEntry(extents, level, 1, rtemap);
        
        extents.beginLoad();

        // Queueing the task and setting the entry to state 1 happen together under the queue lock.
        synchronized(priorityList) {
            priorityList.enqueue(new MapFetchTask(this, extents, detail, x, y, 1, rtemap));
            TileRecord.setLastIndex(entry, 1);
        }

        // get an instance of a threadpool and execute the Runnable in its own
        // thread.
        ThreadPool.getInstance().execute(fetchExecutor);
        return entry;
    }
    
    /**
     * Returns the last status recorded by notifyListeners or setLastIndex, or 0 when the map has
     * no entry, for example after its slot was reused.
     */
    public final int getEntryState(TileData map) {
        final TileRecord entry = findEntryFor(map);
        if(entry == null) {
            return 0;
        }
        return TileRecord.getLastIndex(entry);
    }

    /**
     * These static accessors give MapFetchExecutor package access to the cache's state.
     */
    static long getLastAccess(MapCache mapcache) {
        return mapcache.lastAccess;
    }
    
    static MapPriorityList getQueue(MapCache mapcache) {
        return mapcache.priorityList;
    }
    
    static TileRecord getEntryFor(MapCache mapcache, TileData map) {
        return mapcache.findEntryFor(map);
    }

    static TileRecord getBasemapEntry(MapCache mapcache) {
        return null;
    }

    static TileRecord getPendingBasemap(MapCache mapcache) {
        return null;
    }

    static String getBasemapType(MapCache mapcache) {
        return mapcache.basemapType;
    }

    /**
     * Executor status changes go through notifyListeners, so each one is both recorded on the
     * entry and sent to listeners.
     */
    static void setEntryState(MapCache mapcache, TileData map, int status) {
        mapcache.notifyListeners(map, status);
    }

    static long setLastAccess(MapCache mapcache, long timestamp) {
        return mapcache.lastAccess = timestamp;
    }

    static RecordStoreBase getRmsStore() {
        return rmsStore;
    }

    static boolean isRmsEnabled() {
        return useRmsCache;
    }
}
