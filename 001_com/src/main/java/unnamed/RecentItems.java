package unnamed;

/**
* Recent items list, ordered with the most recently used first.
*
*/
final class RecentItems extends ItemList{




    /**
     * The cache argument is not used.
     */
    private RecentItems(TileCache cache) {
    }


    /**
     * Moves the first item whose route is bundle to index 0 and shifts the earlier items down one,
     * keeping their order: [A, B, C] with C gives [C, A, B]. Returns false when the bundle is
     * absent or already first.
     */
    public final synchronized boolean moveToFront(TileBundle bundle) {
        int index = -1;
    {
        int i = 0;

        for(int size = this.items.size(); i < size; ++i) {
            if(RouteHolder.getRoute((RouteHolder)this.items.elementAt(i)) == bundle) {
                index = i;
                break;
            }
        }
    }

    if (index > -1 && index > 0) {
        // find node that has same tile route and move it to the front of the recent items list
        Object moved = this.items.elementAt(index);

        for(int i = index; i > 0; --i) {
            this.items.setElementAt(this.items.elementAt(i - 1), i);
        }
        this.items.setElementAt(moved, 0);
        return true;
    } else {
        return false;
    }
    }


    /**
     * Only a finished bundle is moved. It returns true even when the bundle is not in the list.
     */
    public final synchronized boolean touch(TileBundle bundle) {
        if(bundle != null && bundle.isFinished()) {
            this.moveToFront(bundle);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Same behaviour as touch().
     */
    public final synchronized boolean refresh(TileBundle bundle) {
        if(bundle != null && bundle.isFinished()) {
            this.moveToFront(bundle);
            return true;
        } else {
            return false;
        }
    }

}
