package unnamed;

/**
 * Lower rank sorts first. An item sorts before any TileKey and after any IndexRange, and compares
 * equal to other types.
 */
public final class RankedItem implements Feature {

    private int rank;
    private int[] values;

    public RankedItem(int rank, int left, int top, int[] values) {
        this.rank = rank;
        // The caller's array is kept, not copied.
        this.values = values;
    }

    public final int[] getValues() {
        return values;
    }

    public final int compareTo(Object obj) {
        int result = 0;
        if (obj instanceof RankedItem) {
            RankedItem other = (RankedItem) obj;
            result = other.rank > this.rank ? -1 : other.rank == this.rank ? 0 : 1;
        } else if (obj instanceof TileKey) {
            result = -1;
        } else if (obj instanceof IndexRange) {
            result = 1;
        }
        return result;
    }
}
