package unnamed;

/**
 * This class represents a rotated rectangle.
 * 
 */
public final class RotatedRect extends Quad {

    /**
     * Corners run 0 to 1 along the width and 0 to 3 along the height. At angle 0, y decreases away
     * from corner 0. Angles use 65536 per full turn.
     */
    private int width;
    private int height;
    private int angle;
    /**
     * Scratch array for boundingBox and also the data that equals compares. equals refills it
     * from the current corners on both rectangles before comparing.
     */
    private int[] cornerBuffer = new int[8];
    private int[] cornerCache;

    public RotatedRect(int x, int y, int width, int height) {
        this(x, y, width, height, 0);
    }

    public RotatedRect(int x, int y, int width, int height, int angle) {
        this(x, y, width, height, angle, true);
    }

    /**
     * 
     * @param x X coordinate of the first corner
     * @param y Y coordinate of the first corner
     * @param width the width of the rectangle
     * @param height the height of the rectangle
     * @param angle the rotation angle, 16384 being a quarter turn
     * @param normalize whether to reorder the corners with normalizeCorners
     */
    public RotatedRect(int x, int y, int width, int height, int angle, boolean normalize) {
        // Zero or negative sizes are rejected before any corner is set.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Width or height is not valid");
        }
        this.width = width;
        this.height = height;
        this.angle = angle;
        // Unrotated rectangles skip the trigonometry and are never normalized, so corner 0 stays
        // at the given point.
        if (angle == 0) {
            x0 = x;
            y0 = y;
            x1 = x0 + width;
            y1 = y0;
            x2 = x0 + width;
            y2 = y0 - height;
            x3 = x0;
            y3 = y0 - height;
        } else {
            int sinT;
            int cosT;
            // Quarter turns use exact values instead of Fixed16Math results.
            switch (angle) {
                case 0:
                    sinT = 0;
                    cosT = 65536; // 1.0 in Fixed16_16
                    break;
                case 16384:
                    sinT = 65536; // 1.0 in Fixed16_16
                    cosT = 0;
                    break;
                case 32768:
                    sinT = 0;
                    cosT = -65536; // -1.0 in Fixed16_16
                    break;
                case 49152:
                    sinT = -65536; // -1.0 in Fixed16_16
                    cosT = 0;
                    break;
                default:
                    sinT = Fixed16Math.sin(angle);
                    cosT = Fixed16Math.cos(angle);
                    break;
            }

            // Sizes are shifted into 16.16 fixed point, multiplied, and shifted back. width << 16
            // fits an int only below 32768, and the same holds for height. Example: width 10 at
            // 16384 gives wCos 0 and wSin 10, so corner 1 sits 10 above corner 0.
            long wCos = Fixed16Math.multiply(width << 16, cosT) >> 16;
            long wSin = Fixed16Math.multiply(width << 16, sinT) >> 16;
            long hSin = Fixed16Math.multiply(height << 16, sinT) >> 16;
            long hCos = Fixed16Math.multiply(height << 16, cosT) >> 16;

            x0 = x;
            y0 = y;

            x1 = (int) (x0 + wCos);
            y1 = (int) (y0 + wSin);

            // Corner 2 is corner 1 moved by the height perpendicular to the width direction.
            // Corner 3 is corner 0 moved the same way.
            x2 = (int) (x1 + hSin);
            y2 = (int) (y1 - hCos);

            x3 = (int) (x0 + hSin);
            y3 = (int) (y0 - hCos);

            if (normalize) {
                normalizeCorners();
            }
        }
    }

    /**
     * Returns the center X-coordinate of the bounding rectangle
     */
    public final int getCenterX() {
        // The shift rounds toward negative infinity, e.g. (-3 + 0) >> 1 is -2.
        return (getMinX() + getMaxX()) >> 1;
    }

    /**
     * Returns the center Y-coordinate of the bounding rectangle
     */
    public final int getCenterY() {
        return (getMinY() + getMaxY()) >> 1;
    }

    /**
     * Returns the height of the rectangle
     */
    public final int getHeight() {
        return height;
    }

    /**
     * At angle 0, the minimum is corner 3 and the maximum corner 1. A rotated rectangle computes its
     * bounding box on first use and reuses it for all four getters.
     */
    public final int getMaxX() {
        if (angle == 0) {
            return x1;
        }
        if (cornerCache == null) {
            cornerBuffer[0] = x0;
            cornerBuffer[1] = y0;
            cornerBuffer[2] = x1;
            cornerBuffer[3] = y1;
            cornerBuffer[4] = x2;
            cornerBuffer[5] = y2;
            cornerBuffer[6] = x3;
            cornerBuffer[7] = y3;
            cornerCache = boundingBox(cornerBuffer);
        }
        return cornerCache[2];
    }

    public final int getMaxY() {
        if (angle == 0) {
            return y1;
        }
        if (cornerCache == null) {
            cornerBuffer[0] = x0;
            cornerBuffer[1] = y0;
            cornerBuffer[2] = x1;
            cornerBuffer[3] = y1;
            cornerBuffer[4] = x2;
            cornerBuffer[5] = y2;
            cornerBuffer[6] = x3;
            cornerBuffer[7] = y3;
            cornerCache = boundingBox(cornerBuffer);
        }
        return cornerCache[3];
    }

    public final int getMinX() {
        if (angle == 0) {
            return x3;
        }
        if (cornerCache == null) {
            cornerBuffer[0] = x0;
            cornerBuffer[1] = y0;
            cornerBuffer[2] = x1;
            cornerBuffer[3] = y1;
            cornerBuffer[4] = x2;
            cornerBuffer[5] = y2;
            cornerBuffer[6] = x3;
            cornerBuffer[7] = y3;
            cornerCache = boundingBox(cornerBuffer);
        }
        return cornerCache[0];
    }

    public final int getMinY() {
        if (angle == 0) {
            return y3;
        }
        if (cornerCache == null) {
            cornerBuffer[0] = x0;
            cornerBuffer[1] = y0;
            cornerBuffer[2] = x1;
            cornerBuffer[3] = y1;
            cornerBuffer[4] = x2;
            cornerBuffer[5] = y2;
            cornerBuffer[6] = x3;
            cornerBuffer[7] = y3;
            cornerCache = boundingBox(cornerBuffer);
        }
        return cornerCache[1];
    }

    /**
     * Fills the corner buffer from the current corners and caches their bounding box, as the
     * corner getters do on first use.
     */
    public final void updateCorners() {
        cornerBuffer[0] = x0;
        cornerBuffer[1] = y0;
        cornerBuffer[2] = x1;
        cornerBuffer[3] = y1;
        cornerBuffer[4] = x2;
        cornerBuffer[5] = y2;
        cornerBuffer[6] = x3;
        cornerBuffer[7] = y3;
        cornerCache = boundingBox(cornerBuffer);
    }

    public final int getBoundsLeft() {
        return x3;
    }

    public final int getBoundsTop() {
        return y3;
    }

    public final int getBoundsRight() {
        return x2;
    }

    public final int getBoundsBottom() {
        return y2;
    }

    /**
     * Returns the width of the rectangle
     */
    public final int getWidth() {
        return width;
    }

    /**
     * Checks whether the rectangle contains specified point
     * @param x specified point X coordinate
     * @param y specified point Y coordinate
     */
    public final boolean contains(int x, int y) {
        if (angle == 0) {
            // Strict comparisons leave points on the edges outside.
            if (x > x3 && x < x2 && y > y3 && y < y0) {
                return true;
            } else {
                return false;
            }
        } else {
            return containsRotated(x, y);
        }
    }

    private boolean containsRotated(int x, int y) {
        // Edges 3 to 2 and 0 to 1 are opposite and point the same way, so a point strictly between
        // them gets cross products of opposite sign. The second pair checks the other two edges. A
        // zero counts as inside.
        int cp1a = SegmentGeometry.crossProduct(x3, y3, x2, y2, x, y);
        int cp1b = SegmentGeometry.crossProduct(x0, y0, x1, y1, x, y);
        if ((cp1a < 0 && cp1b < 0) || (cp1a > 0 && cp1b > 0)) {
            return false;
        }
        cp1a = SegmentGeometry.crossProduct(x2, y2, x1, y1, x, y);
        cp1b = SegmentGeometry.crossProduct(x3, y3, x0, y0, x, y);
        if ((cp1a < 0 && cp1b < 0) || (cp1a > 0 && cp1b > 0)) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether this rectangle intersects with specified one.
     */
    public final boolean intersects(RotatedRect rect) {
        if (angle == 0 && rect.angle == 0) {
            // When both are unrotated, overlap needs each right edge past the other's left edge
            // and each top above the other's bottom. Touching edges do not count.
            if (rect.x1 > x3 && rect.y1 > y3 && this.x1 > rect.x3 && this.y1 > rect.y3) {
                return true;
            } else {
                return false;
            }
        } else {
            RotatedRect r2 = rect;
            RotatedRect r1 = this;

            int r2x0 = r2.x0, r2y0 = r2.y0;
            int r2x1 = r2.x1, r2y1 = r2.y1;
            int r2x2 = r2.x2, r2y2 = r2.y2;
            int r2x3 = r2.x3, r2y3 = r2.y3;

            int r1x0 = r1.x0, r1y0 = r1.y0;
            int r1x1 = r1.x1, r1y1 = r1.y1;
            int r1x2 = r1.x2, r1y2 = r1.y2;
            int r1x3 = r1.x3, r1y3 = r1.y3;

            // Cheap rejection from corner coordinates comes first. Then the test checks corners of
            // either rectangle inside the other, then the diagonals 3 to 1 and 2 to 0 crossing,
            // which catches overlaps with no corner inside, such as two crossed bars.
            if (r1x3 > r2x1 || r1x1 < r2x3 || r1y0 < r2y2 || r1y2 > r2y0) {
                return false;
            } else if (r1.containsRotated(r2x3, r2y3) || // for each corner determine if its in another rectangle
                    r1.containsRotated(r2x2, r2y2) || r1.containsRotated(r2x1, r2y1) || r1.containsRotated(r2x0, r2y0)) {
                return true;
            } else if (r2.containsRotated(r1x3, r1y3) || // for each corner determine if its in another rectangle
                    r2.containsRotated(r1x2, r1y2) || r2.containsRotated(r1x1, r1y1) || r2.containsRotated(r1x0, r1y0)) {
                return true;
            } else if (// check for intersection of the
                    // segments

                    SegmentGeometry.segmentsIntersect(r1x3, r1y3, r1x1, r1y1, r2x3, r2y3, r2x1, r2y1) || SegmentGeometry.segmentsIntersect(r1x3, r1y3, r1x1, r1y1, r2x2, r2y2, r2x0, r2y0) || SegmentGeometry.segmentsIntersect(r1x2, r1y2, r1x0, r1y0, r2x3, r2y3, r2x1, r2y1) || SegmentGeometry.segmentsIntersect(r1x2, r1y2, r1x0, r1y0, r2x2, r2y2, r2x0, r2y0)) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Rotates the order of the corners so that it starts at the corner with the
     * largest Y coordinate (the smallest X coordinate on ties).
     */
    public final void normalizeCorners() {
        // minIndex is an offset into corners and always even. Rotating the array keeps the winding
        // order. Example: if corner 2 has the largest Y, minIndex is 4 and the new order is 2, 3,
        // 0, 1.
        int[] corners = {x0, y0, x1, y1, x2, y2, x3, y3};
        int minIndex = 0;
        for (int i = 1; i < 4; i++) {
            if (corners[(i << 1) + 1] > corners[minIndex + 1]) {
                minIndex = i << 1;
            } else if (corners[(i << 1) + 1] == corners[minIndex + 1]) {
                if (corners[i << 1] < corners[minIndex]) {
                    minIndex = i << 1;
                }
            }
        }
        int[] res = new int[8];
        for (int i = 0; i < 8; i++) {
            res[i] = corners[(i + minIndex) % 8];
        }
        x0 = res[0];
        y0 = res[1];
        x1 = res[2];
        y1 = res[3];
        x2 = res[4];
        y2 = res[5];
        x3 = res[6];
        y3 = res[7];
    }

    public final boolean equals(Object obj) {
        // super.equals must hold before the corner data is compared.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof RotatedRect)) {
            return false;
        }
        RotatedRect other = (RotatedRect) obj;
        this.updateCorners();
        other.updateCorners();

        if (other.cornerBuffer == this.cornerBuffer) {
            return true;
        } else if (other.cornerBuffer.length != this.cornerBuffer.length) {
            return false;
        } else {
            int length = cornerBuffer.length;
            for (int i = 0; i < length; i++) {
                if (other.cornerBuffer[i] != this.cornerBuffer[i]) {
                    return false;
                }
            }
        }
        return true;
    }
}
