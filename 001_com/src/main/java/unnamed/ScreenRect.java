/*
 * Axis-aligned rectangle stored as a Quad with corners A=(x1,y1), B=(x1,y2), C=(x2,y2) and
 * D=(x2,y1).
 */
package unnamed;

public class ScreenRect extends Quad {
    protected ScreenRect() {
    }
    public ScreenRect(int x1, int y1, int x2, int y2) {
        super(x1, y1, x1, y2, x2, y2, x2, y1);
    }
    public final int getOriginX() {
        return this.pointCx;
    }
    public final int getOriginY() {
        return this.pointCy;
    }
    public final int getMinX() {
        return this.pointAx;
    }
    public final int getMinY() {
        return this.pointAy;
    }
    public final boolean contains(int px, int py) {
        // Points on the edges count as outside. The test assumes x1<x2 and y1<y2; with reversed
        // corners no point is inside.
        if (px > this.pointAx && px < this.pointDx && py > this.pointAy && py < this.pointBy) {
            return true;
        }
        return false;
    }
}
