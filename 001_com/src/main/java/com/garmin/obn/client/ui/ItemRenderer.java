/*
 * Callback that draws one list entry into a given rectangle.
 */
package com.garmin.obn.client.ui;

import unnamed.Graphics2;

public interface ItemRenderer {
    public void drawItem(Graphics2 g, ScrollList list, ItemSource source, int index, int x, int y, int width, int height);
}
