/*
 * Supplies a list's per-index text and attached data and its item type; getItemText may change the
 * style triple.
 */
package com.garmin.obn.client.ui;

public interface ItemSource extends CommandResolver {
    public String getItemText(ScrollList list, int index, IntTriple style);

    public Object getItemData(ScrollList list, int index);

    public int getItemType(ScrollList list);
}
