/*
 * Converts between map coordinates and local coordinates for a route. Either constructor fixes a
 * center and a bounding box, from the route's bounds or from a center plus a level's half-extents,
 * then prepareSegments derives per-step sizes, the rotation sine and cosine, and the route's
 * records. mapToLocal and localToMap use that shared state to move points through step division,
 * rotation by angle and the origin offset.
 */
package unnamed;

import java.util.Vector;

public final class RouteProjector {
    public TileBundle route;
    private int stepY;
    private int stepX;
    private int angle;
    private int sinAngle;
    private int cosAngle;
    private int centerX;
    private int centerY;
    private int originX;
    private int originY;
    private int minX;
    private int minY;
    private int maxY;
    private int maxX;
    private int limitX;
    private int limitY;
    /**
     * Flat x,y pairs: point n sits at [2n] and [2n+1]; filled only by the filtering branch of
     * prepareSegments.
     */
    public int[] coordinates;
    public int[] vertexIndexes;
    /**
     * Route records; when filtering, narrowed to those with a point near the bounds.
     */
    public Callback[] segments;

    public RouteProjector(TileBundle route, int stepCountY, int stepCountX, int originX,
                          int originY, int levelIndex) {
        this.route = route;
        int[] bounds = route.getBounds();
        // The midpoint is summed in long so two large ints cannot overflow; bounds are read as
        // minX, minY, maxX, maxY.
        this.centerX = (int) ((bounds[0] + (long) bounds[2]) / 2);
        this.centerY = (int) ((bounds[1] + (long) bounds[3]) / 2);
        this.route = route;
        ScaledBounds lb = MapConfig.getLevel(levelIndex);
        this.minX = bounds[0];
        this.maxX = bounds[2];
        this.limitX = bounds[2];
        this.minY = bounds[1];
        this.maxY = bounds[3];
        this.limitY = bounds[3];
        this.originX = originX;
        this.originY = originY;
        this.angle = 0;
        this.prepareSegments(stepCountY, stepCountX, false, lb.enabled);
    }

    public RouteProjector(TileBundle route, int stepCountY, int stepCountX, int originX,
                          int originY, int centerLat, int centerLon, int levelIndex,
                          int unusedInt, boolean unusedFlag, int unusedMode) {
        this.route = route;
        ScaledBounds lb = MapConfig.getLevel(levelIndex);
        int halfWidth = lb.maxHalfWidth;
        int halfHeight = lb.maxHalfHeight;
        // The box is the center plus or minus the level's maximum half-width and half-height;
        // limitX and limitY equal maxX and maxY, as in the other constructor.
        this.minX = centerLat - halfWidth;
        this.minY = centerLon - halfHeight;
        this.maxY = centerLon + halfHeight;
        this.maxX = centerLat + halfWidth;
        this.limitX = centerLat + halfWidth;
        this.limitY = centerLon + halfHeight;
        this.centerX = centerLat;
        this.centerY = centerLon;
        this.originX = originX;
        this.originY = originY;
        this.angle = 0;
        this.prepareSegments(stepCountY, stepCountX, false, lb.enabled);
    }

    private void prepareSegments(int stepCountY, int stepCountX, boolean filter, boolean includeEnd) {
        // Map units per step along each axis; integer division truncates, e.g. a range of 100000
        // over 7 steps gives 14285.
        this.stepY = (this.maxY - this.minY) / stepCountY;
        this.stepX = (this.maxX - this.minX) / stepCountX;
        // Steps below 32767 are divided by the fixed-point cosine of centerX>>16 and kept to the
        // low 16 bits; larger steps stay unscaled.
        if (this.stepY < 32767) {
            this.stepY = (FixedMath.divideFixed(this.stepY << 16, FixedMath.cosFixed(this.centerX >> 16)) >> 16) & 65535;
        }
        this.sinAngle = FixedMath.sinFixed(this.angle);
        this.cosAngle = FixedMath.cosFixed(this.angle);
        if (this.route != null) {
            this.segments = this.route.getRecords();
        }
        if (filter && this.route != null) {
            this.coordinates = this.route.getInts();
            // The filter box is the bounds grown by 20000 map units on each side, so records just
            // outside still survive.
            int left = this.minX - 20000;
            int top = this.minY - 20000;
            int right = this.limitX + 20000;
            int bottom = this.limitY + 20000;
            ScreenRect rect = new ScreenRect(left, top, right, bottom);
            Vector vector = new Vector(this.segments.length);
            for (int i = 0; i < this.segments.length; ++i) {
                // End markers pass only when includeEnd is set; record kinds other than the four
                // handled get no indices and are dropped.
                if (includeEnd || !(this.segments[i] instanceof RouteEndMarker)) {
                    int[] indices = null;
                    if (this.segments[i] instanceof RouteStartMarker) {
                        indices = ((RouteStartMarker) this.segments[i]).getCoordinates();
                    } else if (this.segments[i] instanceof RouteEndMarker) {
                        indices = ((RouteEndMarker) this.segments[i]).getCoordinates();
                    } else if (this.segments[i] instanceof AlertIcon) {
                        indices = new int[]{((AlertIcon) this.segments[i]).getIndex()};
                    } else if (this.segments[i] instanceof RoutePoint) {
                        indices = new int[]{((RoutePoint) this.segments[i]).getIndex()};
                    }
                    if (indices != null) {
                        for (int j = 0; j < indices.length; ++j) {
                            // Each index names a pair in coordinates; a record is kept on its
                            // first point inside the box, and the break stops it being added
                            // twice.
                            if (rect.contains(this.coordinates[indices[j] << 1], this.coordinates[(indices[j] << 1) + 1])) {
                                vector.addElement(this.segments[i]);
                                break;
                            }
                        }
                    }
                }
            }
            // Replaces segments with the kept records in their original order.
            this.segments = new Callback[vector.size()];
            vector.copyInto(this.segments);
        }
    }

    public final boolean mapToLocal(int mapX, int mapY, int[] out, int offset) {
        long deltaY = mapY - this.centerY;
        // Row and column counts come from truncating division by the steps; the column count is
        // negated before rotation.
        long rowSteps = deltaY / this.stepY;
        long deltaX = mapX - this.centerX;
        long colSteps = -(int) (deltaX / this.stepX);
        // Rotation in 16.16, then division by 65535 with a 16383 bias away from zero chosen by the
        // sign of deltaX. With cos 65536 and sin 0, rowSteps 3 gives 196608, and (196608 + 16383)
        // / 65535 = 3, plus originX.
        int rotated = (int) (rowSteps * this.cosAngle + colSteps * this.sinAngle);
        if (deltaX > 0L) {
            out[offset] = (rotated + 16383) / 65535 + this.originX;
        } else {
            out[offset] = (rotated - 16383) / 65535 + this.originX;
        }
        // The bias for this coordinate is also picked by the sign of deltaX.
        rotated = (int) (-rowSteps * this.sinAngle + colSteps * this.cosAngle);
        if (deltaX > 0L) {
            out[offset + 1] = (rotated + 16383) / 65535 + this.originY;
        } else {
            out[offset + 1] = (rotated - 16383) / 65535 + this.originY;
        }
        // Always returns true; out must have room at offset and offset+1.
        return true;
    }

    public final boolean localToMap(int localX, int localY, int[] out, int offset) {
        int dx = localX - this.originX;
        int dy = localY - this.originY;
        // Inverse rotation of the local offset, scaled back by 65535 with the same 16383 bias,
        // here chosen by each value's own sign.
        int rotX = dx * this.cosAngle - dy * this.sinAngle;
        if (rotX > 0) {
            rotX = (rotX + 16383) / 65535;
        } else {
            rotX = (rotX - 16383) / 65535;
        }
        int rotY = dx * this.sinAngle + dy * this.cosAngle;
        if (rotY > 0) {
            rotY = (rotY + 16383) / 65535;
        } else {
            rotY = (rotY - 16383) / 65535;
        }
        // Rotated y becomes the negated map x delta in stepX units and rotated x the map y delta
        // in stepY units, mirroring the axis swap in mapToLocal; e.g. rotX 3 with stepY 1000 adds
        // 3000 to centerY.
        int mapDeltaX = -rotY * this.stepX;
        rotY = rotX * this.stepY;
        out[offset] = this.centerX + mapDeltaX;
        out[offset + 1] = this.centerY + rotY;
        return true;
    }
}
