/*
 * Keeps a fixed number of map tiles in CacheEntry slots, sized at class load from the heap and
 * optionally backed by a record store, with one shared instance. fetchTile first looks for a
 * matching entry through getCachedTile and findEntry. On a miss, loadTile takes a slot through
 * allocateEntry, queues a RouteHolder on requestQueue and hands the MapFetchExecutor to the
 * ThreadPool. When the record store is in use, only the most recently fetched tile keeps its data
 * in memory, and a stored tile is parsed again from its saved bytes. State changes go through
 * notifyState, which updates the entry's slot and informs every registered Game listener, and
 * scans or replacements of slots lock the entries array.
 */
package unnamed;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class TileCache
{
	/**
	 * Set true at class load, then cleared if the heap budget is 10 or more, if the store cannot
	 * open, or if the store is too small; it is checked before every record removal and in
	 * fetchTile.
	 */
	private static boolean useRmsCache = false;

	/**
	 * Number of entry slots, capped at 50; TilePrefetcher also reads it to size its request
	 * budget.
	 */
	public static int cacheSize;
	private static PersistentStore recordStore;
	private static TileCache instance;

	private long timestamp = 0;
	/**
	 * Slots that are null when free; every scan or replacement synchronizes on this array.
	 */
	private CacheEntry[] entries;
	private RecentItems requestQueue;
	private MapFetchExecutor updateTask;
	private Vector listeners;
	private String cacheName;

	private TileCache(int count, String name)
	{
		cacheName = name;

		entries = new CacheEntry[count];
		requestQueue = new RecentItems(this, null);
		listeners = new Vector();
		updateTask = new MapFetchExecutor(this);
	}

	public final void addListener(Game listener)
	{
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	/**
	 * Picks the first free slot, otherwise the entry with the fewest lives, with ties going to the
	 * oldest timestamp; entries of kind 2, 3 or 4 are never chosen, nor is any entry with more
	 * than 9 lives. If nothing qualifies, slot 0 is overwritten. For example, entries with 3 lives
	 * at time 100, 3 lives at time 50 and 5 lives at time 10 lead to the one at time 50.
	 */
	private CacheEntry allocateEntry(TileBundle tileWorld, int levelIdx, int state, TileBundle owner)
	{
		int victimIdx = 0;
		int lowestLives = 9;
		long oldestTime = Long.MAX_VALUE;
		// Only the low 8 bits become the kind, so a levelIdx of 258 gives kind 2.
		int kind = levelIdx & 0xFF;

		synchronized (entries)
		{
			int i = 0;
			for (int n = entries.length; i < n; i++)
			{
				if (entries[i] == null)
				{
					victimIdx = i;
					break;
				}
				if (CacheEntry.getKind(entries[i]) == 2 || CacheEntry.getKind(entries[i]) == 3 ||
					CacheEntry.getKind(entries[i]) == 4)
					continue;
				if (CacheEntry.getLives(entries[i]) < lowestLives)
				{
					lowestLives = CacheEntry.getLives(entries[i]);
					oldestTime = CacheEntry.getTimestamp(entries[i]);
					victimIdx = i;
				}
				else if (CacheEntry.getLives(entries[i]) == lowestLives && CacheEntry.getTimestamp(entries[i]) < oldestTime)
				{
					oldestTime = CacheEntry.getTimestamp(entries[i]);
					victimIdx = i;
				}
			}
			// With the record store active, the evicted entry's stored data is removed before the
			// slot is reused.
			if (useRmsCache && entries[victimIdx] != null)
				entries[victimIdx].remove();
			
			entries[victimIdx] = new CacheEntry(this, tileWorld, kind, state, owner);
			if (CacheEntry.getKind(entries[victimIdx]) == 2)
				CacheEntry.setSlot(entries[victimIdx], 7);
		}
		return entries[victimIdx];
	}

	public final void clear()
	{
		synchronized (entries)
		{
			int i = 0;
			for (int n = entries.length; i < n; i++)
			{
				if (useRmsCache && entries[i] != null)
					entries[i].remove();
				entries[i] = null;
			}
		}
	}

	/**
	 * Scans the slots in index order and returns the first match, skipping entries bound to a
	 * different world. A Basemap request matches any Basemap entry whatever the rect, while other
	 * names need the same label and an entry that covers rect.
	 */
	private CacheEntry findEntry(ScreenRect rect, String name, TileBundle world)
	{
		boolean isBase = name.equals("Basemap");
		synchronized (entries)
		{
			int i = 0;
			CacheEntry entry = null;
			for (int n = entries.length; i < n; i++)
			{
				CacheEntry e;
				if ((e = entries[i]) == null)
					continue;
				if (CacheEntry.getTarget(e) != null && CacheEntry.getTarget(e) != world)
					continue;
				if (isBase && MapConfig.getLevel(CacheEntry.getZoom(e)).label == "Basemap")
				{
					entry = e;
					return entry;
				}
				if (MapConfig.getLevel(CacheEntry.getZoom(e)).label == name && e.covers(rect))
				{
					entry = e;
					return entry;
				}
			}
			return null;
		}
	}

	/**
	 * A null world, or a world that no entry has as its source, gives null; matching is by
	 * reference.
	 */
	private CacheEntry entryFor(TileBundle world)
	{
		if (world != null)
			synchronized (entries)
			{
				int i = 0;
				for (int n = entries.length; i < n; i++)
				{
					if (entries[i] != null && world == CacheEntry.getSource(entries[i]))
						return entries[i];
				}
				return null;
			}
		return null;
	}

	public static TileCache getInstance()
	{
		return instance;
	}

	/**
	 * On a miss, the returned tile is the new, not yet loaded bundle that loadTile created.
	 */
	public final TileBundle fetchTile(int tx, int ty, int maxRings, int levelIdx, TileBundle owner)
	{
		ScaledBounds bounds = MapConfig.getLevel(levelIdx);
		ScreenRect rect = bounds.computeRect(tx, ty, maxRings);
		TileBundle tile = getCachedTile(rect, bounds.label, owner);
		if (tile == null)
		{
			CacheEntry loading = loadTile(tx, ty, levelIdx, 1, owner);
			tile = CacheEntry.getSource(loading);
		}
		else
		{
			// On a hit, the tile is moved to the front of the request queue unless the queue is
			// empty or the tile is already at the front.
			synchronized (requestQueue)
			{
				Object front;
				if ((front = requestQueue.peek()) != null && tile != front)
					requestQueue.moveToFront(tile);
			}
		}
		if (useRmsCache)
		{
			TileCache cache = this;
			CacheEntry target = entryFor(tile);
			synchronized (cache.recent)
			{
				for (int i = 0; i < cache.recent.size(); i++)
				{
					if (cache.recent.elementAt(i) == target)
					{
						cache.recent.removeElementAt(i);
						break;
					}
				}
				cache.recent.insertElementAt(target, 0);
				// only the most recently used entry keeps its data in memory
				while (cache.recent.size() >= 2)
				{
					CacheEntry old = (CacheEntry) cache.recent.elementAt(1);
					CacheEntry.getSource(old).reset();
					cache.recent.removeElementAt(1);
				}
				// Only an entry that is stored and whose source reports isFinished is parsed
				// again; any other tile is returned as it is.
				if (!target.isStored())
					return tile;
				if (!CacheEntry.getSource(target).isFinished())
					return tile;
				CacheEntry.getSource(target).markLoaded();
				byte[] saved = target.load();
				ByteArrayInputStream stream = new ByteArrayInputStream(saved);
				// Listeners see state 5 before parsing, 6 after it and 7 once the tile is pending;
				// a parse failure reports 101 instead.
				cache.notifyState(CacheEntry.getSource(target), 5);
				TagStreamParser parser = new TagStreamParser();
				try
				{
					parser.parse(CacheEntry.getSource(target), stream);
					cache.notifyState(CacheEntry.getSource(target), 6);
					CacheEntry.getSource(target).markPending();
					cache.notifyState(CacheEntry.getSource(target), 7);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (CacheEntry.getSource(target).isFinished())
						CacheEntry.getSource(target).markFailed();
					cache.notifyState(CacheEntry.getSource(target), 101);
				}
			}
		}
		return tile;
	}

	/**
	 * A hit calls decay on every entry and then reset on the match; a miss changes nothing.
	 */
	public final TileBundle getCachedTile(ScreenRect rect, String tag, TileBundle world)
	{
		synchronized (entries)
		{
			CacheEntry match = findEntry(rect, tag, world);
			if (match == null)
				return null;
			int i = 0;
			for (int n = entries.length; i < n; i++)
			{
				if (entries[i] != null)
					entries[i].decay();
			}
			match.reset();
			return CacheEntry.getSource(match);
		}
	}

	/**
	 * Runs the same lookup as getCachedTile but calls neither decay nor reset.
	 */
	public final boolean hasTile(int tx, int ty, int levelIdx, int maxRings, TileBundle world)
	{
		boolean found;
		int kind = levelIdx & 0xFF;
		ScaledBounds bounds = MapConfig.getLevel(kind);
		ScreenRect rect = bounds.computeRect(tx, ty, maxRings);
		synchronized (entries)
		{
			found = findEntry(rect, bounds.label, world) != null;
		}
		return found;
	}

	/**
	 * The listeners are called in the order they were added, even when the tile has no entry.
	 */
	private void notifyState(TileBundle tile, int newState)
	{
		CacheEntry target;
		if ((target = entryFor(tile)) != null)
			CacheEntry.setSlot(target, newState);
		int n = listeners.size();
		for (int i = 0; i < n; i++)
		{
			Game listener = (Game) listeners.elementAt(i);
			listener.onTileState(tile, newState);
		}
	}

	/**
	 * Loads with no owner and no world filter, and only when no entry already matches.
	 */
	public final void prefetch(int tx, int ty, int levelIdx, int maxRings, TileBundle owner)
	{
		int kind = levelIdx & 0xFF;
		boolean haveIt;
		if (!(haveIt = hasTile(tx, ty, kind, maxRings, null)))
			loadTile(tx, ty, kind, 1, null);
	}

	public final void removeListener(Game listener)
	{
		if (listeners.contains(listener))
			listeners.removeElement(listener);
	}

	/**
	 * Builds a bundle that reaches the level's maximum half-size on each side of (tx, ty); tx 1000
	 * with maxHalfWidth 200 spans x from 800 to 1200.
	 */
	private CacheEntry loadTile(int tx, int ty, int levelIdx, int desiredState, TileBundle owner)
	{
		ScaledBounds bounds = MapConfig.getLevel(levelIdx);
		TileBundle targetWorld = new TileBundle(tx - bounds.maxHalfWidth, ty - bounds.maxHalfHeight,
												tx + bounds.maxHalfWidth, ty + bounds.maxHalfHeight);
		Integer policy;
		// The owner is kept only when the fetchOptions value has bit 2 set: a value of 3 keeps it
		// and a value of 1 drops it.
		boolean highDetail = (policy = AppConfig.getInteger(SettingKeys.fetchOptions)) != null &&
							 (policy.intValue() & 2) != 0
							 ;
		if (!highDetail)
			owner = null;
		CacheEntry entry = allocateEntry(targetWorld, levelIdx, 1, owner);
		targetWorld.markLoaded();
		synchronized (requestQueue)
		{
			requestQueue.enqueue(new RouteHolder(this, targetWorld, bounds, tx, ty, 1, owner));
			CacheEntry.setSlot(entry, 1);
		}
		MapFetchExecutor task = updateTask;
		// Every load hands the same executor instance to the pool.
		ThreadPool.getInstance().execute(task);
		return entry;
	}

	/**
	 * Returns 0 for a tile with no entry, otherwise the entry's slot state.
	 */
	public final int getStatus(TileBundle tile)
	{
		CacheEntry entry;
		if ((entry = entryFor(tile)) == null)
			return 0;
		return CacheEntry.getSlot(entry);
	}

	/**
	 * The heap budget is totalMemory / 750000 + 1 with 3D enabled, otherwise totalMemory / 500000
	 * + 1; for example, 4,000,000 bytes gives 6 or 9.
	 */
	static
	{
		useRmsCache = true;
		// number of cached tiles scales with the available heap
		long budget = ThreedConfig.threedEnabled ? Runtime.getRuntime().totalMemory() / 750000L + 1L : 
			Runtime.getRuntime().totalMemory() / 500000L + 1L;

		int storeBudget = -1;
		if (budget >= 10L)
			useRmsCache = false;
		try
		{
			// discard any store left over from an earlier run
			PersistentStore.open("mapcache", false);
			PersistentStore.deleteStore("mapcache");
			Logger.getInstance().info("mapcache rs deleted");
		}
		catch (Exception ex)
		{
			Logger.getInstance().info("unable to delete mapcache rs: " + ex.getMessage());
		}
		if (useRmsCache)
			try
			{
				recordStore = PersistentStore.open("mapcache", true);
				int size = recordStore.getSize();
				Logger.getInstance().info("record store size: " + size);
				// Each 200000 bytes of store size allows one slot.
				storeBudget = size / 200000;
			}
			catch (RecordStoreException ex)
			{
				ex.printStackTrace();
				useRmsCache = false;
			}
		try
		{
			Logger.getInstance().info("MapCache sizes: " + budget + "/" + storeBudget);
			// The store is kept only if its budget reaches budget - 1, so a heap budget of 6 needs
			// 5. Otherwise the heap budget sets the size; with the store off, storeBudget stays -1
			// and always loses, because budget is at least 1.
			if (storeBudget >= budget - 1L)
				cacheSize = storeBudget;
			else
			{
				cacheSize = (int) budget;
				useRmsCache = false;
			}

			if (cacheSize > 50)
				cacheSize = 50;

			Logger.getInstance().info("Using rms cache: " + useRmsCache);
			TileBundle basemap = MapConfig.loadBasemap();
			instance = new TileCache(cacheSize, MapConfig.getVersion());
			// The basemap, if one was loaded, is allocated before any tile, so it takes the first
			// slot.
			if (basemap != null)
				instance.allocateEntry(basemap, MapConfig.levelCount, 2, null);
			StringBuffer msg = new StringBuffer();
			msg.append("map cache size=" + cacheSize + "\n");
			msg.append("MAP_CONNECTION_TIME_OUT=15000\n");
			msg.append("basemap=" + (basemap == null ? "no" : "yes\n"));
			Logger.getInstance().info(msg.toString());
		}
		catch (Exception exception)
		{
			// A failure here is only printed, and instance may stay null, so getInstance can then
			// return null.
			exception.printStackTrace();
		}
	}

	/**
	 * These static accessors let other classes in the package reach the private state.
	 */
	static long getTimestamp(TileCache cache)
	{
		return cache.timestamp;
	}

	static long setTimestamp(TileCache cache, long value)
	{
		cache.timestamp = value;
		return value;
	}

	static PersistentStore getRecordStore()
	{
		return recordStore;
	}

	static RecentItems getRequestQueue(TileCache cache)
	{
		return cache.requestQueue;
	}

	static CacheEntry findEntryFor(TileCache cache, TileBundle tile)
	{
		return cache.entryFor(tile);
	}

	static CacheEntry getUnusedEntry(TileCache cache)
	{
		return null;
	}

	static CacheEntry getReleasedEntry(TileCache cache)
	{
		return null;
	}

	static String getCacheName(TileCache cache)
	{
		return cache.cacheName;
	}

	static void notifyState(TileCache cache, TileBundle tile, int newState)
	{
		cache.notifyState(tile, newState);
	}

	static boolean isRmsEnabled()
	{
		return useRmsCache;
	}

	/**
	 * Entries that fetchTile used, newest first; fetchTile trims the list to one element.
	 */
	private Vector recent = new Vector(3);

}
