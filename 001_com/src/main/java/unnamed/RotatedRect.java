/*
 * Rectangle of given width and height turned by an angle about its first corner A, its four
 * corners kept in the inherited point fields. The constructor places the corners with fixed-point
 * sine and cosine and by default reorders them so A has the largest y. The bounds getters compute
 * min and max over the corners once and cache them, and the containment and intersection tests use
 * cross-product side checks; angle 0 takes axis-aligned shortcuts everywhere.
 */
package unnamed;

public final class RotatedRect extends Quad {
    private int width;
    private int height;
    /**
     * 65536 units per turn, as the quarter-turn cases in the constructor show; 0 selects the
     * axis-aligned paths.
     */
    private int angle;
    /**
     * Lazily filled bounds: index 0 min x, 1 min y, 2 max x, 3 max y. In this class corners are
     * set only in the constructor and reordered by normalizeCorners, which keeps the same set, so
     * the cache stays valid here.
     */
    private int[] cachedCorners;
    /**
     * Eight corner coordinates handed to computeBounds and compared by equals.
     */
    private int[] cornerBuffer;

    public RotatedRect(final int x, final int y, final int width, final int height) {
        this(x, y, width, height, 0);
    }

    public RotatedRect(final int x, final int y, final int width, final int height, final int angle) {
        this(x, y, width, height, angle, true);
    }

    /**
     * Rejects a zero or negative side. At angle 0 the corners are A = (x, y), B = (x + width, y),
     * C = (x + width, y - height), D = (x, y - height), and no normalization runs even if
     * requested.
     */
    public RotatedRect(final int x, final int y, final int width, final int height, final int angle, final boolean normalize) {
        this.cornerBuffer = new int[8];
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Width or height is not valid");
        }
        this.width = width;
        this.height = height;
        this.angle = angle;
        if (angle == 0) {
            this.pointAx = x;
            this.pointAy = y;
            this.pointBx = this.pointAx + width;
            this.pointBy = this.pointAy;
            this.pointCx = this.pointAx + width;
            this.pointCy = this.pointAy - height;
            this.pointDx = this.pointAx;
            this.pointDy = this.pointAy - height;
            return;
        }
        int sinFixed;
        int cosFixed;
        // Quarter turns use exact 16.16 values, 65536 being 1.0, instead of the FixedMath results.
        switch (angle) {
            case 0: {
                sinFixed = 0;
                cosFixed = 65536;
                break;
            }
            case 16384: {
                sinFixed = 65536;
                cosFixed = 0;
                break;
            }
            case 32768: {
                sinFixed = 0;
                cosFixed = -65536;
                break;
            }
            case 49152: {
                sinFixed = -65536;
                cosFixed = 0;
                break;
            }
            default: {
                sinFixed = FixedMath.sinFixed(angle);
                cosFixed = FixedMath.cosFixed(angle);
                break;
            }
        }
        // B is A plus (width·cos, width·sin), D is A plus (height·sin, -height·cos), and C is B
        // plus that same offset, so A, B, C, D go round the rectangle in order. Example at 16384
        // with x = y = 0, width 10, height 4: B = (0, 10), C = (4, 10), D = (4, 0).
        final long widthCos = FixedMath.multiplyFixed(width << 16, cosFixed) >> 16;
        final long widthSin = FixedMath.multiplyFixed(width << 16, sinFixed) >> 16;
        final long heightSin = FixedMath.multiplyFixed(height << 16, sinFixed) >> 16;
        final long heightCos = FixedMath.multiplyFixed(height << 16, cosFixed) >> 16;
        this.pointAx = x;
        this.pointAy = y;
        this.pointBx = (int)(this.pointAx + widthCos);
        this.pointBy = (int)(this.pointAy + widthSin);
        this.pointCx = (int)(this.pointBx + heightSin);
        this.pointCy = (int)(this.pointBy - heightCos);
        this.pointDx = (int)(this.pointAx + heightSin);
        this.pointDy = (int)(this.pointAy - heightCos);
        // In that example B and C tie at y 10 and the smaller x wins, so the order becomes B, C,
        // D, A: A = (0, 10), B = (4, 10), C = (4, 0), D = (0, 0).
        if (normalize) {
            this.normalizeCorners();
        }
    }

    public final int getCenterX() {
        // + binds tighter than >>, so this is (min + max) >> 1, which floors: 3 and 8 give 5, -8
        // and -3 give -6.
        return this.getMinX() + this.getMaxX() >> 1;
    }

    public final int getCenterY() {
        return this.getMinY() + this.getMaxY() >> 1;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * At angle 0, B holds the largest x and y and D the smallest; otherwise the first call to any
     * of the four bounds getters fills cornerBuffer and caches computeBounds for all of them.
     */
    public final int getMaxX() {
        if (this.angle == 0) {
            return this.pointBx;
        }
        if (this.cachedCorners == null) {
            this.cornerBuffer[0] = this.pointAx;
            this.cornerBuffer[1] = this.pointAy;
            this.cornerBuffer[2] = this.pointBx;
            this.cornerBuffer[3] = this.pointBy;
            this.cornerBuffer[4] = this.pointCx;
            this.cornerBuffer[5] = this.pointCy;
            this.cornerBuffer[6] = this.pointDx;
            this.cornerBuffer[7] = this.pointDy;
            this.cachedCorners = computeBounds(this.cornerBuffer);
        }
        return this.cachedCorners[2];
    }

    public final int getMaxY() {
        if (this.angle == 0) {
            return this.pointBy;
        }
        if (this.cachedCorners == null) {
            this.cornerBuffer[0] = this.pointAx;
            this.cornerBuffer[1] = this.pointAy;
            this.cornerBuffer[2] = this.pointBx;
            this.cornerBuffer[3] = this.pointBy;
            this.cornerBuffer[4] = this.pointCx;
            this.cornerBuffer[5] = this.pointCy;
            this.cornerBuffer[6] = this.pointDx;
            this.cornerBuffer[7] = this.pointDy;
            this.cachedCorners = computeBounds(this.cornerBuffer);
        }
        return this.cachedCorners[3];
    }

    public final int getMinX() {
        if (this.angle == 0) {
            return this.pointDx;
        }
        if (this.cachedCorners == null) {
            this.cornerBuffer[0] = this.pointAx;
            this.cornerBuffer[1] = this.pointAy;
            this.cornerBuffer[2] = this.pointBx;
            this.cornerBuffer[3] = this.pointBy;
            this.cornerBuffer[4] = this.pointCx;
            this.cornerBuffer[5] = this.pointCy;
            this.cornerBuffer[6] = this.pointDx;
            this.cornerBuffer[7] = this.pointDy;
            this.cachedCorners = computeBounds(this.cornerBuffer);
        }
        return this.cachedCorners[0];
    }

    public final int getMinY() {
        if (this.angle == 0) {
            return this.pointDy;
        }
        if (this.cachedCorners == null) {
            this.cornerBuffer[0] = this.pointAx;
            this.cornerBuffer[1] = this.pointAy;
            this.cornerBuffer[2] = this.pointBx;
            this.cornerBuffer[3] = this.pointBy;
            this.cornerBuffer[4] = this.pointCx;
            this.cornerBuffer[5] = this.pointCy;
            this.cornerBuffer[6] = this.pointDx;
            this.cornerBuffer[7] = this.pointDy;
            this.cachedCorners = computeBounds(this.cornerBuffer);
        }
        return this.cachedCorners[1];
    }

    /**
     * Left and right are the D and C corners, whose position depends on the angle and on
     * normalization.
     */
    public final int getLeftX() {
        return this.pointDx;
    }

    public final int getLeftY() {
        return this.pointDy;
    }

    public final int getRightX() {
        return this.pointCx;
    }

    public final int getRightY() {
        return this.pointCy;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * The axis-aligned test is strict, so border points are outside, whereas the rotated test
     * counts them as inside.
     */
    public final boolean containsPoint(final int x, final int y) {
        if (this.angle == 0) {
            if (x > this.pointDx && x < this.pointCx && y > this.pointDy && y < this.pointAy) {
                return true;
            }
            return false;
        }
        return this.containsRotatedPoint(x, y);
    }

    /**
     * Uses the signs of GeometryUtil.crossProduct for the point against opposite edges DC and AB,
     * then CB and DA; for each pair the point is outside when both values are strictly negative or
     * both strictly positive, and a zero lets it through.
     */
    private boolean containsRotatedPoint(final int x, final int y) {
        final int crossProduct = GeometryUtil.crossProduct(this.pointDx, this.pointDy, this.pointCx, this.pointCy, x, y);
        final int crossProduct2 = GeometryUtil.crossProduct(this.pointAx, this.pointAy, this.pointBx, this.pointBy, x, y);
        if ((crossProduct < 0 && crossProduct2 < 0) || (crossProduct > 0 && crossProduct2 > 0)) {
            return false;
        }
        final int crossProduct3 = GeometryUtil.crossProduct(this.pointCx, this.pointCy, this.pointBx, this.pointBy, x, y);
        final int crossProduct4 = GeometryUtil.crossProduct(this.pointDx, this.pointDy, this.pointAx, this.pointAy, x, y);
        return (crossProduct3 >= 0 || crossProduct4 >= 0) && (crossProduct3 <= 0 || crossProduct4 <= 0);
    }

    /**
     * Two unrotated rectangles overlap when each one's B corner lies strictly beyond the other's D
     * corner, so x 0 to 10 and x 10 to 20 only touch. Otherwise a coarse corner comparison must
     * pass, then overlap needs a corner of one inside the other or a diagonal of one (D to B, C to
     * A) crossing a diagonal of the other.
     */
    public final boolean intersects(final RotatedRect other) {
        if (this.angle == 0 && other.angle == 0) {
            return other.pointBx > this.pointDx && other.pointBy > this.pointDy && this.pointBx > other.pointDx && this.pointBy > other.pointDy;
        }
        final int pointDx = this.pointDx;
        final int pointDy = this.pointDy;
        final int pointCx = this.pointCx;
        final int pointCy = this.pointCy;
        final int pointBx = this.pointBx;
        final int pointBy = this.pointBy;
        final int pointAx = this.pointAx;
        final int pointAy = this.pointAy;
        final int pointDx2 = other.pointDx;
        final int pointDy2 = other.pointDy;
        final int pointCx2 = other.pointCx;
        final int pointCy2 = other.pointCy;
        final int pointBx2 = other.pointBx;
        final int pointBy2 = other.pointBy;
        final int pointAx2 = other.pointAx;
        final int pointAy2 = other.pointAy;
        return pointDx <= pointBx2 && pointBx >= pointDx2 && pointAy >= pointCy2 && pointCy <= pointAy2 && (this.containsRotatedPoint(pointDx2, pointDy2) || this.containsRotatedPoint(pointCx2, pointCy2) || this.containsRotatedPoint(pointBx2, pointBy2) || this.containsRotatedPoint(pointAx2, pointAy2) || other.containsRotatedPoint(pointDx, pointDy) || other.containsRotatedPoint(pointCx, pointCy) || other.containsRotatedPoint(pointBx, pointBy) || other.containsRotatedPoint(pointAx, pointAy) || GeometryUtil.segmentsIntersect(pointDx, pointDy, pointBx, pointBy, pointDx2, pointDy2, pointBx2, pointBy2) || GeometryUtil.segmentsIntersect(pointDx, pointDy, pointBx, pointBy, pointCx2, pointCy2, pointAx2, pointAy2) || GeometryUtil.segmentsIntersect(pointCx, pointCy, pointAx, pointAy, pointDx2, pointDy2, pointBx2, pointBy2) || GeometryUtil.segmentsIntersect(pointCx, pointCy, pointAx, pointAy, pointCx2, pointCy2, pointAx2, pointAy2));
    }

    /**
     * Rotates the corner order without changing the shape: start is the array index of the x of
     * the corner with the largest y, smaller x breaking ties, and corners are read cyclically from
     * there. Example: y values 0, 5, 9, 4 for A to D give start 4, making the old C the new A.
     */
    public final void normalizeCorners() {
        final int[] array = {
                this.pointAx, this.pointAy, this.pointBx, this.pointBy, this.pointCx, this.pointCy, this.pointDx, this.pointDy
        };
        // start from the highest corner, the leftmost one on ties
        int start = 0;
        for (int i = 1; i < 4; ++i) {
            if (array[(i << 1) + 1] > array[start + 1]) {
                start = (i << 1);
            } else if (array[(i << 1) + 1] == array[start + 1] && array[i << 1] < array[start]) {
                start = (i << 1);
            }
        }
        final int[] array2 = new int[8];
        for (int j = 0; j < 8; ++j) {
            array2[j] = array[(j + start) % 8];
        }
        this.pointAx = array2[0];
        this.pointAy = array2[1];
        this.pointBx = array2[2];
        this.pointBy = array2[3];
        this.pointCx = array2[4];
        this.pointCy = array2[5];
        this.pointDx = array2[6];
        this.pointDy = array2[7];
    }

    /**
     * Needs super.equals to accept first, then compares cornerBuffer entry by entry; only the
     * bounds getters of a rotated rectangle write that array.
     */
    public final boolean equals(final Object o) {
        if (!super.equals(o)) {
            return false;
        }
        if (!(o instanceof RotatedRect)) {
            return false;
        }
        final RotatedRect rotatedRect;
        if ((rotatedRect = (RotatedRect)o).cornerBuffer == this.cornerBuffer) {
            return true;
        }
        if (rotatedRect.cornerBuffer.length != this.cornerBuffer.length) {
            return false;
        }
        for (int length = this.cornerBuffer.length, i = 0; i < length; ++i) {
            if (rotatedRect.cornerBuffer[i] != this.cornerBuffer[i]) {
                return false;
            }
        }
        return true;
    }
}
