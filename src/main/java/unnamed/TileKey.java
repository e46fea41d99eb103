package unnamed;

/**
 * x and y are accepted by the constructor but not stored, so keys differ only by zoom.
 */
public final class TileKey implements Feature {
    private int   zoom;
    private int[] data;

    public TileKey(int zoom, int x, int y, int[] data) {
        this.zoom = zoom;
        this.data = data;
    }

    public final int[] getData(){
        return data;
    }

    /**
     * Returns 1 when other has the higher zoom, -1 when it has the lower zoom and 0 when they are
     * equal. RankedItem and IndexRange always give 1. Any other type, null included, gives 0.
     */
    public final int compareTo(Object other) {
        int compare = 0;

        if (other instanceof TileKey) {
            TileKey that = (TileKey) other;
            if (that.zoom > zoom)
                compare = 1;
            else
                compare = that.zoom == zoom ? 0 : -1;
        } else {
            if (other instanceof RankedItem)
                compare = 1;
            else if (other instanceof IndexRange)
                compare = 1;
        }
        return compare;
    }
}
