/*
 * Keeps RouteTileData items in ascending tile-id order in a Vector, inserting by linear scan, and
 * carries a separate long[] ids array that the list never reads and that is stored and copied by
 * reference.
 */
package unnamed;

import java.util.Vector;

/**
 * Container keeping tiles sorted by tile id
 *
 */
public final class SortedItemList
{
    /**
     * List of tiles, sorted by tile id in ascending order.
     */
    private Vector items = new Vector();
    private long[] ids;
    
    public SortedItemList() {
    }
    
    public final void insertSorted(final RouteTileData rtd) {
        RouteTileData elem;
        for (int i = 0, len = this.items.size(); i < len; ++i) {
            elem = (RouteTileData)this.items.elementAt(i);
            // Inserts before the first tile whose id is not smaller, so an equal id lands ahead of
            // existing ones: ids [3, 7, 9] plus 7 puts the new 7 at index 1.
            if (elem.getTileId() >= rtd.getTileId()) {
                this.items.insertElementAt(rtd, i);
                return;
            }
        }
        this.items.addElement(rtd);
    }
    
    public final boolean equals(final Object other) {
        if (!(other instanceof SortedItemList)) {
            return false;
        }
        final SortedItemList list = (SortedItemList) other;
        if ((list.items).size() != this.items.size()) {
            return false;
        }
        return this.items.equals(list.items);
    }
    
    public final void removeById(final int id) {
        // Walks backward so removing an element does not shift the ones still to check; every tile
        // with the id is removed.
        for (int i = this.items.size() - 1; i >= 0; i--) {
            final RouteTileData tile = (RouteTileData)this.items.elementAt(i);
            if (tile.getTileId() == id) {
                this.items.removeElementAt(i);
            }
        }
    }
    
    public final RouteTileData findById(final int id) {
        // With duplicate ids the matching tile at the highest index is returned.
        for (int i = this.items.size() - 1; i >= 0; i--) {
            final RouteTileData tile = (RouteTileData)this.items.elementAt(i);
            if (tile.getTileId() == id) {
                return tile;
            }
        }
        return null;
    }
    
    public final void setIds(final long[] ids) {
        this.ids = ids;
    }
    
    public final long[] getIds() { return this.ids; }
    
    public final SortedItemList copy() {
        final SortedItemList dup = new SortedItemList();
        // Re-inserting in order reverses tiles with equal ids, and the tiles themselves are
        // shared, not cloned.
        for (int i = 0, len = this.items.size(); i < len; ++i) {
            dup.insertSorted((RouteTileData)this.items.elementAt(i));
        }
        dup.ids = this.ids;
        return dup;
    }
}
