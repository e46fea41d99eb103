/*
 * Holds a route list's state (the routes, a selection rectangle, a scroll offset and a selected
 * index) as an LRU node registered with the given container. Fields are read and written only
 * through static accessors that take the model as their first argument, and each setter returns
 * the value it stored. The layer argument is not kept.
 */
package com.garmin.obn.client.mapui;

import java.util.Vector;

import unnamed.ElementMap;
import unnamed.LruNode;
import unnamed.ScreenRect;

final class RouteListModel extends LruNode {
    private Vector routes;
    private ScreenRect selection;
    private int scrollOffset;
    private int selectedIndex;

    /**
     * Fields stay null or zero until their setters are called.
     */
    public RouteListModel(PoiLayer layer, ElementMap container) {
        super(container);
    }

    static int getScrollOffset(RouteListModel model) {
        return model.scrollOffset;
    }

    static ScreenRect getSelection(RouteListModel model) {
        return model.selection;
    }

    static Vector getRoutes(RouteListModel model) {
        return model.routes;
    }

    static int getSelectedIndex(RouteListModel model) {
        return model.selectedIndex;
    }

    static Vector setRoutes(RouteListModel model, Vector routes) {
        model.routes = routes;
        return routes;
    }

    static ScreenRect setSelection(RouteListModel model, ScreenRect selection) {
        model.selection = selection;
        return selection;
    }

    static int setSelectedIndex(RouteListModel model, int selectedIndex) {
        model.selectedIndex = selectedIndex;
        return selectedIndex;
    }

    static int setScrollOffset(RouteListModel model, int scrollOffset) {
        model.scrollOffset = scrollOffset;
        return scrollOffset;
    }

}
