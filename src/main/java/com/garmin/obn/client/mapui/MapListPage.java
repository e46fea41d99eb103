/*
 * Stores a map list node's bounds, item Vector, POI count and POI flags, read and written only
 * through static helpers that take the page as their first argument; each setter returns the value
 * it stored, so a caller can assign and use it in one expression.
 */
package com.garmin.obn.client.mapui;

import java.util.Vector;

import unnamed.ListNode;
import unnamed.ObjectMap;
import unnamed.SimpleRect;

final class MapListPage extends ListNode {
    private SimpleRect bounds;
    private Vector items;
    private int poiCount;
    private int poiFlags;

    public MapListPage(PoiBoxLoader loader, ObjectMap cache) {
        // Only cache is passed on; all fields start at null or 0 until set.
        super(cache);
    }

    // static accessors used by the enclosing map code

    static int getPoiCount(MapListPage page) {
        return page.poiCount;
    }

    static SimpleRect getBounds(MapListPage page) {
        return page.bounds;
    }

    static Vector getItems(MapListPage page) {
        return page.items;
    }

    static int getPoiFlags(MapListPage page) {
        return page.poiFlags;
    }

    static Vector setItems(MapListPage page, Vector items) {
        // The page keeps the caller's Vector reference, so later changes to that Vector show
        // through getItems.
        page.items = items;
        return items;
    }

    static SimpleRect setBounds(MapListPage page, SimpleRect bounds) {
        page.bounds = bounds;
        return bounds;
    }

    static int setPoiFlags(MapListPage page, int poiFlags) {
        page.poiFlags = poiFlags;
        return poiFlags;
    }

    static int setPoiCount(MapListPage page, int poiCount) {
        page.poiCount = poiCount;
        return poiCount;
    }
}
