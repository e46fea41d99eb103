package unnamed;

/**
 * A Quad represents a 4 point quadrilateral using absolute integer screen pixel coordinates.
 */
public abstract class Quad {

    /** Quad corner point A, Pixel x-coordinate */
    protected int pointAx;

    /** Quad corner point A, Pixel y-coordinate */
    protected int pointAy;

    /** Quad corner point B, Pixel x-coordinate */
    protected int pointBx;

    /** Quad corner point B, Pixel y-coordinate */
    protected int pointBy;

    /** Quad corner point C, Pixel x-coordinate */
    protected int pointCx;

    /** Quad corner point C, Pixel y-coordinate */
    protected int pointCy;

    /** Quad corner point D, Pixel x-coordinate */
    protected int pointDx;

    /** Quad corner point D, Pixel y-coordinate */
    protected int pointDy;

    /**
     * Protected zero arg constructor.
     */
    protected Quad() {
    }

    /**
     * Protected main constructor. Should be accessed and used by subclasses only.
     *
     * @param inAx  Pixel x-coordinate
     * @param inAy  Pixel y-coordinate
     * @param inBx  Pixel x-coordinate
     * @param inBy  Pixel y-coordinate
     * @param inCx  Pixel x-coordinate
     * @param inCy  Pixel y-coordinate
     * @param inDx  Pixel x-coordinate
     * @param inDy  Pixel y-coordinate
     */
    protected Quad(final int inAx, final int inAy, final int inBx, final int inBy, final int inCx, final int inCy, final int inDx, final int inDy) {
        this.pointAx = inAx;
        this.pointAy = inAy;
        this.pointBx = inBx;
        this.pointBy = inBy;
        this.pointCx = inCx;
        this.pointCy = inCy;
        this.pointDx = inDx;
        this.pointDy = inDy;
    }

    /**
     * Returns an int[] that includes in series form the x,y pixel values of all 4 corners.
     * Each point follows the order of the constructor input parameters.
     * Array element (0,1) is point A,
     * Array element (2,3) is point B,
     * Array element (4,5) is point C,
     * and Array element (6,7) is point D.
     *
     * @return an int[], where the array elements relate to point coordinates.
     */
    public final int[] toIntArray() {
        // A new array on every call, in the order A, B, C, D with x before y, matching the
        // constructor.
        final int[] intArray = new int[8];
        intArray[0] = pointAx;
        intArray[1] = pointAy;
        intArray[2] = pointBx;
        intArray[3] = pointBy;
        intArray[4] = pointCx;
        intArray[5] = pointCy;
        intArray[6] = pointDx;
        intArray[7] = pointDy;
        return intArray;
    }

    /**
     * Produces, for example, "{1,2; 3,4; 5,6; 7,8}".
     */
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append("{");
        buf.append(pointAx).append(",").append(pointAy);
        buf.append("; ");
        buf.append(pointBx).append(",").append(pointBy);
        buf.append("; ");
        buf.append(pointCx).append(",").append(pointCy);
        buf.append("; ");
        buf.append(pointDx).append(",").append(pointDy);
        buf.append("}");
        return buf.toString();
    }

    /**
     * Returns a 4-element integer array that contains the minimum and maximum
     * x and y values of the points in a flat x,y coordinate array.
     *
     * @param intArray coordinates in series form x0,y0,x1,y1,...
     * @return an int array with 4 elements, in the order: minX, minY, maxX, maxY; null if the input is null
     */
    public static int[] computeBounds(final int[] intArray) {
        // Null input gives null. An empty array gives {0,0,0,0}. The input must hold x,y pairs; an
        // odd length throws ArrayIndexOutOfBoundsException on the last y read.
        int[] boundsArray = null;
        if (intArray != null) {
            int xMin = 0;
            int xMax = 0;
            int yMin = 0;
            int yMax = 0;
            for (int i = 0, s = intArray.length; i < s; i += 2) {
                final int x = intArray[i];
                final int y = intArray[i + 1];
                // The first pair seeds both min and max, so all-negative coordinates still give
                // correct bounds.
                if (i == 0) {
                    xMin = xMax = x;
                    yMin = yMax = y;
                } else {
                    // else-if is enough because min <= max always holds after seeding, so one
                    // value cannot set both.
                    if (x < xMin) {
                        xMin = x;
                    } else if (x > xMax) {
                        xMax = x;
                    }
                    if (y < yMin) {
                        yMin = y;
                    } else if (y > yMax) {
                        yMax = y;
                    }
                }
            }
            // For example, {3,5, -1,8, 4,2} gives {-1,2,4,8}.
            boundsArray = new int[]{xMin, yMin, xMax, yMax};
        }
        return boundsArray;
    }

    /**
     * compare two Quads for value equality
     *
     * @return true if both are Quads and have the same values as this
     */
    public boolean equals(final Object o) {
        // Null is not an instance, so it compares false. Corner order matters: the same corners
        // listed in a different order are not equal.
        if (!(o instanceof Quad)) return false;
        final Quad otherQuad = (Quad) o;

        if (otherQuad.pointCx == this.pointCx &&
                otherQuad.pointCy == this.pointCy &&
                otherQuad.pointDx == this.pointDx &&
                otherQuad.pointDy == this.pointDy &&
                otherQuad.pointAx == this.pointAx &&
                otherQuad.pointAy == this.pointAy &&
                otherQuad.pointBx == this.pointBx &&
                otherQuad.pointBy == this.pointBy) {
            return true;
        }

        return false;
    }
}
