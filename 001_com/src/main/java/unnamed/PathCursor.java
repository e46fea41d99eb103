/*
 * Moves a position along a chain of segments whose points index interleaved x,y pairs in coords
 * (point p sits at coords[2p] and coords[2p+1]). advance adds speed times direction to distance.
 * findNextSegment then picks the segment that contains that distance and sets the speed used by
 * the next step. The points are walked from pointIndex, and the position between two points is
 * interpolated. Leg lengths are estimated lazily and cached per segment. seekTo jumps to a given
 * segment and point, and reset returns to the first coordinate.
 */
package unnamed;

import com.garmin.obn.client.sys.AppConfig;

public final class PathCursor {

  private int[] coords;

  /**
   * Entries that are not ChainSegment are skipped, and their length is not counted.
   */
  private Callback[] segments;

  private int speed;

  private int direction;

  private int segmentIndex;

  private int distance;

  /**
   * Total length of the ChainSegments before segmentIndex.
   */
  private int segmentStart;

  private int currentX;

  private int currentY;

  /**
   * Lengths of each segment's legs between consecutive points, allocated and filled on first use.
   * A 0 entry means not yet computed, or a leg whose two points are equal.
   */
  private int[][] segmentLengths;

  /**
   * Index in the current segment's points of the end of the leg being travelled, starting at 1.
   */
  private int pointIndex;

  /**
   * Distance from the segment's first point to point pointIndex - 1.
   */
  private int segmentLength;

  public PathCursor(Callback[] segments, int[] coords, int segmentCount) {
    this.direction = 1;
    this.segments = segments;
    this.coords = coords;
    distance = 0;
    segmentStart = 0;
    pointIndex = 1;
    currentX = coords[0];
    currentY = coords[1];
    segmentLengths = new int[segments.length][];
  }

  public final boolean advance() {
    distance += (speed * direction);

    if (findNextSegment()) {
      int[] geometry = ((ChainSegment) segments[segmentIndex]).getPoints();
      // midDistance is the distance at the start of the leg that ends at pointIndex.
      int midDistance = segmentStart + segmentLength;
      int[] coords = this.coords;
      int[] thisSegmentLengths = segmentLengths[segmentIndex];

      if (thisSegmentLengths == null) {
        thisSegmentLengths = new int[geometry.length - 1];
        segmentLengths[segmentIndex] = thisSegmentLengths;
      }
      int segX1 = coords[geometry[pointIndex - 1] << 1];
      int segX2 = 0;
      int segY1 = coords[(geometry[pointIndex - 1] << 1) + 1];
      int segY2 = 0;
      int len = 0;
      int i = pointIndex;
      int size = geometry.length;
      boolean done = false;
      for (; i < size; i++) {
        segX2 = coords[geometry[i] << 1];
        segY2 = coords[(geometry[i] << 1) + 1];
        // Example: segmentStart 100, segmentLength 0, legs 30 and 50, distance 140. Since 100+30 <
        // 140, the first leg is passed and midDistance becomes 130. Then 130+50 >= 140, so the
        // loop stops 10 units into the second leg.
        if ((len = thisSegmentLengths[i - 1]) == 0 && (segX1 != segX2 || segY1 != segY2)) {
          len = (int) (UnitFormat
              .estimateDistance(segX1, segY1, segX2, segY2));
          thisSegmentLengths[(i - 1)] = len;
        }
        if (midDistance + len < distance) {
          segX1 = segX2;
          segY1 = segY2;
          segmentLength += len;
          midDistance += len;
        } else {
          done = true;
          break;
        }
      }
      // When every remaining leg lies behind distance, pointIndex is set to the last point and the
      // position is left unchanged.
      if (!done) {
        pointIndex = size - 1;
        return true;
      }
      long remaining = distance - midDistance;
      if (len > 0) {
        // remaining is long, so the product is computed in long and cannot overflow int before
        // dividing.
        long dX = ((segX2 - segX1) * remaining) / len;
        long dY = ((segY2 - segY1) * remaining) / len;
        FixedMath2.atan2(((segY2 - segY1) >> 8),
            ((segX2 - segX1) >> 8));
        currentX = (segX1 + (int) dX);
        currentY = (segY1 + (int) dY);
      } else {
        // A zero-length leg snaps to its end point, which avoids dividing by zero.
        currentX = segX2;
        currentY = segY2;

      }
      pointIndex = i;
      return true;
    }
    // false once no segment reaches past distance.
    return false;
  }

  /**
   * Scans forward from segmentIndex. Each passed ChainSegment adds its length to segmentStart, and
   * every passed entry resets pointIndex and segmentLength. When the simulation preference is 1
   * the speed is 5. Otherwise it follows the segment's speed category, with 20 for any other
   * category. Any exception ends the search with false.
   */
  private boolean findNextSegment() {
    try {
      for (int i = segmentIndex, size = segments.length; i < size; ++i) {
        if (segments[i] instanceof ChainSegment) {
          ChainSegment seg = (ChainSegment) segments[i];
          if (segmentStart + seg.getLength() > distance) {
            // calculate speed for segment
            Integer simPref = AppConfig.getInteger(PreferenceKeys.simulationSpeed);

            if (simPref != null && simPref.intValue() == 1) {
              speed = 5;
            } else {
              switch (seg.getSpeedCategory()) {
                case 2:
                  speed = 11;
                  break;
                case 3:
                  speed = 15;
                  break;
                case 5:
                  speed = 26;
                  break;
                case 6:
                  speed = 31;
                  break;
                case 7:
                  speed = 35;
                  break;
                default:
                  speed = 20;
                  break;
              }
            }
            return true;
          }
          segmentStart += seg.getLength();
        }
        segmentIndex++;
        pointIndex = 1;
        segmentLength = 0;
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  public final int getX() {
    return currentX;
  }

  public final int getSegmentIndex() {
    return segmentIndex;
  }

  public final int getY() {
    return currentY;
  }

  public final int getPointIndex() {
    return pointIndex;
  }

  /**
   * Works from the current segmentIndex and segmentStart. The do-while always moves at least one
   * segment; for example, from reset with segment 2 it passes segments 0 and 1. It then sets
   * distance to that segment's start plus the legs up to point - 1, plus the straight distance to
   * (firstX, firstY). point must be in 1..length-1.
   */
  public final boolean seekTo(int segment, int point, int firstX, int firstY) {
    int[] coords = this.coords;
    Callback[] segments = this.segments;
    try {

      do {
        if (segments[segmentIndex] instanceof ChainSegment) {
          ChainSegment resource = (ChainSegment) segments[segmentIndex];
          segmentStart += resource.getLength();
        }
        segmentIndex++;
        if (segmentIndex >= segments.length) {
          return false;
        }
      } while (segmentIndex < segment);

      distance = this.segmentStart;
    } catch (Exception e) {
      return false;
    }

    int[] geometry = ((ChainSegment) segments[segmentIndex]).getPoints();
    if ((point >= geometry.length) || (point < 1)) {
      return false;
    }
    int[] thisSegmentLengths = segmentLengths[segmentIndex];

    if (thisSegmentLengths == null) {
      thisSegmentLengths = new int[geometry.length - 1];
      segmentLengths[segmentIndex] = thisSegmentLengths;
    }
    int segX1 = coords[geometry[0] << 1];
    int segY1 = coords[(geometry[0] << 1) + 1];
    segmentLength = 0;
    for (int segX2, i = 1, segY2; i < point; i++) {
      segX2 = coords[geometry[i] << 1];
      segY2 = coords[(geometry[i] << 1) + 1];
      if ((thisSegmentLengths[i - 1] == 0) && ((segX1 != segX2) || (segY1 != segY2))) {
        thisSegmentLengths[(i - 1)] = ((int) UnitFormat.estimateDistance(segX1, segY1, segX2, segY2));
      }
      segmentLength += thisSegmentLengths[(i - 1)];
      segX1 = segX2;
      segY1 = segY2;
    }
    this.distance += this.segmentLength;
    pointIndex = point;

    this.distance = ((int) (this.distance + UnitFormat.estimateDistance(segX1, segY1, firstX, firstY)));

    return true;
  }

  public final void reset() {
    // Speed is zeroed, so the first advance after reset does not move; it only sets the speed for
    // the next step. direction is kept.
    this.segmentIndex = (this.distance = this.segmentStart = this.segmentLength = this.speed = 0);
    this.pointIndex = 1;
    this.currentX = this.coords[0];
    this.currentY = this.coords[1];
  }
}
