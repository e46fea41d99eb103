/*
 * Plain holder of route list state: items, a Bounds, a selected index and a scroll offset, read
 * and written only through static package-level accessors that take the holder as their first
 * argument.
 */
package com.garmin.obn.client.mapui;

import java.util.Vector;

import unnamed.Bounds;
import unnamed.ElementMap;
import unnamed.ListModel;

final class RouteListHolder extends ListModel {
	/**
	 * Null until setItems is called; the constructor sets none of these fields.
	 */
	private Vector items;

	private Bounds routeList;

	private int selectedIndex;

	private int scrollOffset;

	public RouteListHolder(final RouteController routeController,
			final ElementMap map) {
		super(map);
	}

	static Bounds getRouteList(final RouteListHolder i) {
		return i.routeList;
	}

	static Vector getItems(final RouteListHolder i) {
		return i.items;
	}

	static int getScrollOffset(final RouteListHolder i) {
		return i.scrollOffset;
	}

	static int getSelectedIndex(final RouteListHolder i) {
		return i.selectedIndex;
	}

	/**
	 * Each setter returns the value it stored, so it can be used inside an expression.
	 */
	static int setSelectedIndex(final RouteListHolder i, final int p) {
		return i.selectedIndex = p;
	}

	static int setScrollOffset(final RouteListHolder i, final int p) {
		return i.scrollOffset = p;
	}

	static Vector setItems(final RouteListHolder i, final Vector p) {
		return i.items = p;
	}

	static Bounds setRouteList(final RouteListHolder i, final Bounds p) {
		return i.routeList = p;
	}
}
