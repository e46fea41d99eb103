package com.garmin.obn.client.mapui;

import java.util.Vector;

import unnamed.ListNode;
import unnamed.ObjectMap;
import unnamed.SimpleRect;

final class MapListPage extends ListNode {
    private SimpleRect mapLayer;
    private Vector items;
    private int selectedIndex;
    private int topIndex;

    public MapListPage(PoiBoxLoader map, ObjectMap enclosingVar) {
        // Only enclosingVar is passed on; all fields start at null or 0 until set.
        super(enclosingVar);
    }

    // static accessors used by the enclosing map code

    static int getSelectedIndex(MapListPage page) {
        return page.selectedIndex;
    }

    static SimpleRect getMapLayer(MapListPage page) {
        return page.mapLayer;
    }

    static Vector getItems(MapListPage page) {
        return page.items;
    }

    static int getTopIndex(MapListPage page) {
        return page.topIndex;
    }

    static Vector setItems(MapListPage page, Vector items) {
        page.items = items;
        return items;
    }

    static SimpleRect setMapLayer(MapListPage page, SimpleRect mapLayer) {
        page.mapLayer = mapLayer;
        return mapLayer;
    }

    static int setTopIndex(MapListPage page, int topIndex) {
        page.topIndex = topIndex;
        return topIndex;
    }

    static int setSelectedIndex(MapListPage page, int selectedIndex) {
        page.selectedIndex = selectedIndex;
        return selectedIndex;
    }
}
