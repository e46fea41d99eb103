/*
 * Supplies items, labels, row views and row counts to scroll lists, and resolves commands through
 * CommandResolver.
 */
package com.garmin.obn.client.menu;

public interface ItemSource extends CommandResolver {
    
    public abstract Object getItem(int i);
    public abstract String getLabel(int i, IntTriple rank);
    public abstract Object createView(ScrollList list, int rowHeight, int color, int style);  
    public abstract int getRowCount(ScrollList list);
}
