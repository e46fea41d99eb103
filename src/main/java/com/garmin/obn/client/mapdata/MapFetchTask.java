/*
 * Holds the parameters of one queued tile fetch: the TileData being filled, the centre point,
 * detail level, zoom and optional aux map, read back through static accessors by MapFetchExecutor
 * and MapPriorityList.
 */
package com.garmin.obn.client.mapdata;

import unnamed.TileData;

final class MapFetchTask {
	
    /**
     * The same object MapCache stores as the entry's map; queue moves and entry lookups match it
     * by identity.
     */
    private TileData bounds;
    private int x;
    private int y;
    private DetailLevel mapType;
    private int zoom;
    /**
     * When non-null, the request adds route and distance fields.
     */
    private TileData basemap;

    public MapFetchTask(MapCache mapcache, TileData bounds, DetailLevel mapType,
                        int x, int y, int zoom, TileData basemap) {
    	
        this.bounds = bounds;
        this.mapType = mapType;
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.basemap = basemap;
    }

    public final String toString() {
        return bounds.toString();
    }

    static TileData getBounds(MapFetchTask fetchtask) {
        return fetchtask.bounds;
    }

    static TileData getBasemap(MapFetchTask fetchtask) {
        return fetchtask.basemap;
    }
    
    static int getX(MapFetchTask fetchtask) {
        return fetchtask.x;
    }

    static int getY(MapFetchTask fetchtask) {
        return fetchtask.y;
    }
    static DetailLevel getMapType(MapFetchTask fetchtask) {
        return fetchtask.mapType;
    }

    static int getZoom(MapFetchTask fetchtask) {
        return fetchtask.zoom;
    }

}
