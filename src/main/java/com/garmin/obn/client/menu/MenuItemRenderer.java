package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.MidpGfx;

/**
 * Renders a single item of a scrolling list.
 */
public interface MenuItemRenderer {
	/**
	 * Paints one list item.
	 *
	 * @param gfx    the current graphics target
	 * @param owner  the list that owns the item
	 * @param source the source that provides the item's icon and label
	 * @param index  the index of the item
	 * @param x      the x coordinate of the item
	 * @param y      the y coordinate of the item
	 * @param width  the total width the item should occupy
	 * @param height the total height the item should occupy
	 */
	void paint(MidpGfx gfx, ScrollList owner, ItemSource source,
			int index, int x, int y, int width, int height);
}
