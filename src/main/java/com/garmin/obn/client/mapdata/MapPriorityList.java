package com.garmin.obn.client.mapdata;

import unnamed.SyncQueue;
import unnamed.TileData;

/**
 * The fetch queue of MapFetchTask items, drained from the head by MapFetchExecutor.
 */
final class MapPriorityList extends SyncQueue {
	
	private MapPriorityList(MapCache mapcache) {
		
    }
	
	MapPriorityList(MapCache mapcache, MapCacheAccess mapcacheaccess) {
        this(mapcache);
    }

    // Move the map designated to the front of the queue.
    public final synchronized boolean moveToFront(TileData map) {
        MapFetchTask fetchtask = null;
        boolean moved = false;

        int i = 0;
        int n = items.size();
        int location = -1;
        while(i < n) {
            fetchtask = (MapFetchTask) items.elementAt(i);
            if(MapFetchTask.getBounds(fetchtask) == map) {
                location = i;
                break;
            }
            i++;
        }

        // Shifts the tasks ahead of the match back one place and puts the match at the head,
        // keeping the others in order: [A, B, C] with C gives [C, A, B]. Returns false if the tile
        // is absent or already first.
        if(location > -1) {
            if(location > 0) {

                Object head = items.elementAt(location);
                for(int j = location; j > 0; j--) {
                    items.setElementAt(items.elementAt(j - 1), j);
                }

                items.setElementAt(head, 0);
                moved = true;
            }
        }

        return moved;
    }

    // Move the given basemap to the front of the queue if it is pending.
    // Otherwise return false.
    public final synchronized boolean moveToFrontIfReady(TileData basemap) {
        // Returns true whenever the tile is non-null and pending, even if no queued task matched
        // it.
        if(basemap != null && basemap.isPending()) {
            moveToFront(basemap);
            return true;
        }
        return false;
    }

    // Move the given basemap to the front of the queue if it is pending.
    // Otherwise return false.
    public final synchronized boolean moveToFrontIfCached(TileData basemap) {
        // Same test and result as moveToFrontIfReady.
        if(basemap != null && basemap.isPending()) {
            moveToFront(basemap);
            return true;
        }
        return false;
    }
}
