/*
 * Supplies list widgets with items, their count, column labels and per-cell values, plus item
 * actions.
 */
package com.garmin.obn.client.ui;

public interface DataSource extends ItemActionHandler {

    public Object getItem(int index);

    public String getLabel(int col, ItemFormat colFormat);

    public Object getValue(ScrollList list, int col, int row, int key);

    public int getCount();
}
