/*
 * Axis-aligned rectangle kept as Quad's four corners, ordered (x0,y0), (x0,y1), (x1,y1), (x1,y0).
 * Its edge getters read single corners, and contains excludes points lying on the edges.
 */
package unnamed;

/**
 * This class represents a rectangle. 
 * 
 */
public class SimpleRect extends Quad {

    protected SimpleRect() {
    }

    public SimpleRect(int x0, int y0, int x1, int y1) {
        super(x0, y0, x0, y1, x1, y1, x1, y0);
    }

    public final int getRight() {
        return x2;
    }

    public final int getBottom() {
        return y2;
    }

    public final int getLeft() {
        return x0;
    }

    public final int getTop() {
        return y0;
    }

    public final boolean contains(int x, int y) {
        if (x > x0 && x < x3 && y > y0 && y < y1) {
            return true;
        } else {
            return false;
        }
    }
}
