/*
 * Holds a target cell (x, y) and an index, and orders items by the integer score stored through
 * setScore.
 */
package unnamed;

final class QueueItem implements Ordered {
    private int x;
    private int y;
    private int id;
    private int[] path;
    private int score;
    private boolean dirty;
    private boolean done;
    private boolean visited;

    public QueueItem(TileLayer nb, int idx, int toX, int toY) {
        this.x = toX;
        this.y = toY;
        this.id = idx;
    }

    /**
     * Sets the ordering score; the tile layer gives tiles nearer the view centre a lower one.
     */
    final int setScore(int value) {
        this.score = value;
        return value;
    }

    @Override
    public final int compareTo(Object o) {
        // A null argument counts as smaller, so this item sorts after null.
        if (o == null) {
            return 1;
        }
        QueueItem n = (QueueItem) o;
        // A lower score sorts first. With scores 3 and 7, the item scoring 3 returns -1 when
        // compared against the other.
        if (n.score < this.score) {
            return 1;
        }
        if (n.score > this.score) {
            return -1;
        }
        return 0;
    }
}
