/*
 * Turns a polyline of 16-bit x,y pairs into outline strips of 16.16 fixed-point points around a
 * line of a given width. It also scales int or float arrays, rotates interleaved point pairs,
 * thins index paths and repacks a GrowableBuffer into RouteTileData. initTables must run before
 * decodeSegments, which reads the shared sine and cosine tables. decodeSegments builds each strip
 * in drawBuffer, copies finished strips into segments and returns a trimmed copy, so those two
 * arrays are per-instance scratch reused across calls.
 */
package unnamed;

public final class PathDecoder{
   /**
    * Each table has 256 entries; index b+128 holds the value for the signed byte angle b, which is
    * passed to FixedMath shifted left by 8.
    */
   private static int[] sinTable, cosTable;
   /**
    * Holds one table per width value, so decodeSegments accepts a scale from 0 to 511; each table
    * is built on first use and then kept.
    */
   private int[][] rotCache = new int[512][];
   /**
    * Scratch for the strip being built; one strip can hold at most 4096 ints, which is 2048
    * points.
    */
   private int[] drawBuffer = new int[4096];
   /**
    * Holds the finished strips of the current call; growSegments doubles it when full, and entries
    * left from earlier calls are overwritten.
    */
   private int[][] segments = new int[96][];

   public static void initTables() {
      // Runs once; later calls find the tables filled and return.
      if (sinTable == null) {
         sinTable = new int[256];
         cosTable = new int[256];

         for(int step = -128; step <= 127; ++step) {
            int angle = step << 8;
            sinTable[step + 128] = FixedMath.sinFixed(angle);
            cosTable[step + 128] = FixedMath.cosFixed(angle);
         }

      }
   }

   /**
    * The cast truncates toward zero: 7 scaled by 0.5 gives 3, and -7 gives -3.
    */
   static int[] scaleInts(float factor, int[] values) {
      int[] scaled = new int[values.length];

      for(int i = 0; i < values.length; ++i)
         scaled[i] = (int)((float)values[i] * factor);

      return scaled;
   }

   static float[] scaleFloats(float factor, float[] values) {
      float[] scaled = new float[values.length];

      for(int i = 0; i < values.length; ++i)
         scaled[i] = values[i] * factor;

      return scaled;
   }

   /**
    * src and dst hold interleaved x,y pairs, and an odd trailing element is ignored. Each
    * coordinate is shifted to 16.16 before the multiply and back after it, so inputs must fit in
    * 16 signed bits. Both coordinates of a pair are read before either is written, so dst may be
    * src itself.
    */
   static void rotatePoints(int angle, int[] src, int[] dst) {
       int sinA = FixedMath.sinFixed(angle);
       int cosA = FixedMath.cosFixed(angle);

      for(int i = 0; i < src.length / 2; ++i) {
         int x = src[i << 1] << 16;
         int y = src[(i << 1) + 1] << 16;
         dst[i << 1] = FixedMath.multiplyFixed(x, cosA) - FixedMath.multiplyFixed(y, sinA) >> 16;
         dst[(i << 1) + 1] = FixedMath.multiplyFixed(x, sinA) + FixedMath.multiplyFixed(y, cosA) >> 16;
      }

   }

   /**
    * Keeps the first index, then each index whose point lies more than 3 from the last kept point
    * in |dx|+|dy|; coords is addressed at index times 2. From (0,0), a point at (1,2) is dropped
    * (sum 3) and one at (3,1) is kept (sum 4). The final point can be dropped, and fewer than two
    * indices returns the same array.
    */
   static int[] simplifyPath(int[] indices, int[] coords) {
      if (indices.length < 2)
         return indices;
      else {
         int[] kept;
         (kept = new int[indices.length])[0] = indices[0];
         int keptCount = 1;
         int lastX = coords[indices[0] << 1];
         int lastY = coords[(indices[0] << 1) + 1];

         for(int i = 1; i < indices.length; ++i) {
            int x = coords[indices[i] << 1];
            int y = coords[(indices[i] << 1) + 1];
            int dx;
            if ((dx = x - lastX) < 0)
               dx = -dx;

            int dy;
            if ((dy = y - lastY) < 0)
               dy = -dy;

            if (dx + dy > 3) {
               kept[keptCount] = indices[i];
               ++keptCount;
               lastX = x;
               lastY = y;
            }
         }

         int[] result = new int[keptCount];
         System.arraycopy(kept, 0, result, 0, keptCount);
         return result;
      }
   }

   private void growSegments() {
      int[][] grown = new int[2 * this.segments.length][];
      System.arraycopy(this.segments, 0, grown, 0, this.segments.length);
      this.segments = grown;
   }

   /**
    * shorts holds length x,y pairs starting at inOffset, and angleBytes holds one direction byte
    * per segment, filled from atan2 when flag is set or the array is null. flagStart and flagEnd
    * add three-point caps at the first and last point. The result has one array per strip; a new
    * strip starts at each sharp turn whose corner falls outside the segments. A length of 1
    * returns one empty strip.
    */
   public final int[][] decodeSegments(short[] shorts, int inOffset, int length, int scale, byte[] angleBytes, boolean flag, boolean flagStart, boolean flagEnd) {
      int angleIndex = 0;
      int outCount = 0;
      int segmentCount = 0;
      byte prevAngle = 0;
      int[] p2 = new int[8];
      int[] p1 = new int[8];
      int[] cross12 = new int[2];
      int[] cross34 = new int[2];
      int[] leftInter1 = new int[2];
      int[] leftInter2 = new int[2];

      // offset vectors of half the line width for each of the 256 directions, cached per width
      int[] rot;
      if ((rot = this.rotCache[scale]) == null) {
         rot = new int[512];
         // scale << 15 is half of scale in 16.16, so each rot pair is an offset of half the width
         // in the direction of table index k.
         long radius = scale << 15;

         for(int k = 0; k < rot.length >> 1; ++k) {
            rot[k << 1] = (int)(radius * (long)cosTable[k] >> 16);
            rot[(k << 1) + 1] = (int)(radius * (long)sinTable[k] >> 16);
         }

         this.rotCache[scale] = rot;
      }

      if (angleBytes == null) {
         flag = true;
         // A missing array gets one byte per segment and is filled just below.
         angleBytes = new byte[length - 1];
      }

      if (flag) {
         int offset = inOffset;
         short prevX = shorts[offset++];
         short prevY = shorts[offset++];
         int pathIndex = 0;

         for(int k = 1; k < length; ++k) {
            short x = shorts[offset++];
            short y = shorts[offset++];
            // Only the top byte of the atan2 result is kept as the segment's direction.
            int angle = FixedMath2.atan2(y - prevY, x - prevX);
            angleBytes[pathIndex++] = (byte)(angle >> 24);
            prevX = x;
            prevY = y;
         }
      }

      int[] out = this.drawBuffer;
      // Points are 16.16 fixed point from here on, matching the rot offsets.
      int x0 = shorts[inOffset++] << 16;
      int y0 = shorts[inOffset++] << 16;

      for(int point = 1; point < length; ++point) {
         int x1 = shorts[inOffset++] << 16;
         int y1 = shorts[inOffset++] << 16;
         byte angle;
         // index of the offset perpendicular to the segment direction
         int perp = (byte)((angle = angleBytes[angleIndex++]) - 64) + 128 << 1;
         int offX = rot[perp];
         int offY = rot[perp + 1];
         // p1 holds this segment's corners: start +offset (0,1), start -offset (2,3), end +offset
         // (4,5) and end -offset (6,7); p2 holds the previous segment's corners.
         p1[0] = x0 + offX;
         p1[1] = y0 + offY;
         p1[2] = x0 - offX;
         p1[3] = y0 - offY;
         p1[4] = x1 + offX;
         p1[5] = y1 + offY;
         p1[6] = x1 - offX;
         p1[7] = y1 - offY;

         if (point == 1) {
            if (flagStart) {
               // Start cap, with 64 steps counted as a right angle as in the perpendicular index:
               // perp plus 384 ints is 192 pairs on, that is angle plus 128, the reverse of the
               // segment, and plus 448 and plus 320 sit 32 steps to either side of it. The % 512
               // wraps past the table end.
               out[outCount++] = x0 + rot[(perp + 384) % 512];
               out[outCount++] = y0 + rot[(perp + 385) % 512];
               out[outCount++] = x0 + rot[(perp + 448) % 512];
               out[outCount++] = y0 + rot[(perp + 449) % 512];
               out[outCount++] = x0 + rot[(perp + 320) % 512];
               out[outCount++] = y0 + rot[(perp + 321) % 512];
            }

            // The strip opens with the first segment's start corners, the +offset side first.
            out[outCount++] = p1[0];
            out[outCount++] = p1[1];
            out[outCount++] = p1[2];
            out[outCount++] = p1[3];
         }

         if (point > 1) {
            // cross12 is where the +offset edges of this and the previous segment meet, and
            // cross34 is where the -offset edges meet; a true result means the edges are parallel
            // and leaves the array unwritten.
            boolean leftParallel = lineIntersect(p1[0], p1[1], p1[4], p1[5], p2[0], p2[1], p2[4], p2[5], cross12);
            boolean rightParallel = lineIntersect(p1[2], p1[3], p1[6], p1[7], p2[2], p2[3], p2[6], p2[7], cross34);
            // turn is the signed byte change of direction, and midAngle lies halfway between the
            // two directions: from 10 to 40, turn is 30 and midAngle is 25.
            byte turn = (byte)(angle - prevAngle);
            byte midAngle = (byte)(angle - (byte)(turn >> 1));

            // Nearly straight joins (a turn of -1 to 1) and parallel edges go to the final else,
            // which adds only the current start corners.
            if (!leftParallel && !rightParallel && (turn < -1 || turn > 1)) {
               // For a turn of 64 steps or more, boxesNear checks whether the +offset crossing
               // lies on both segments' +offset edges; if not, the strip is split, otherwise the
               // join gets two extra points.
               if (turn <= -64) {
                  if (!boxesNear(cross12[0], p2[0], p2[4], cross12[1], p2[1], p2[5], cross12[0], p1[0], p1[4], cross12[1], p1[1], p1[5])) {
                     // sharp turn: close the current strip and start a new one
                     out[outCount] = p2[4];
                     out[outCount + 1] = p2[5];
                     out[outCount + 2] = p2[6];
                     out[outCount + 3] = p2[7];
                     if (this.segments.length == segmentCount)
                        this.growSegments();

                     this.segments[segmentCount] = new int[outCount + 4];
                     System.arraycopy(this.drawBuffer, 0, this.segments[segmentCount], 0, outCount + 4);
                     segmentCount++;
                     out[0] = p1[0];
                     out[1] = p1[1];
                     out[2] = p1[2];
                     out[3] = p1[3];
                     outCount = 4;
                  } else {
                     // Builds a short line through the joint along midAngle, set half the width
                     // out: 655360 is 10 in 16.16 and scale << 15 is half of scale, and both ends
                     // are rotated by midAngle. Its crossings with the previous and current
                     // -offset edges give two points, each paired with cross12 to keep the
                     // +offset, -offset order.
                     long nearX = -655360L;
                     long nearY = scale << 15;
                     long farX = 655360L;
                     long farY = scale << 15;
                     long cos = cosTable[midAngle + 128];
                     long sin = sinTable[midAngle + 128];
                     long nearRotX = (nearX * cos >> 16) - (nearY * sin >> 16);
                     long nearRotY = (nearX * sin >> 16) + (nearY * cos >> 16);
                     long farRotX = (farX * cos >> 16) - (farY * sin >> 16);
                     long farRotY = (farX * sin >> 16) + (farY * cos >> 16);
                     lineIntersect(x0 + nearRotX, y0 + nearRotY, x0 + farRotX, y0 + farRotY, p2[2], p2[3], p2[6], p2[7], leftInter1);
                     lineIntersect(x0 + nearRotX, y0 + nearRotY, x0 + farRotX, y0 + farRotY, p1[2], p1[3], p1[6], p1[7], leftInter2);
                     out[outCount] = cross12[0];
                     out[outCount + 1] = cross12[1];
                     out[outCount + 2] = leftInter1[0];
                     out[outCount + 3] = leftInter1[1];
                     out[outCount + 4] = cross12[0];
                     out[outCount + 5] = cross12[1];
                     out[outCount + 6] = leftInter2[0];
                     out[outCount + 7] = leftInter2[1];
                     outCount += 8;
                  }
               } else if (turn >= 64) {
                  // Mirrors the branch above for turns the other way: cross34 is tested, and the
                  // rotated line uses -scale << 15 and meets the +offset edges.
                  if (!boxesNear(cross34[0], p2[2], p2[6], cross34[1], p2[3], p2[7], cross34[0], p1[2], p1[6], cross34[1], p1[3], p1[7])) {
                     // sharp turn: close the current strip and start a new one
                     out[outCount] = p2[4];
                     out[outCount + 1] = p2[5];
                     out[outCount + 2] = p2[6];
                     out[outCount + 3] = p2[7];
                     if (this.segments.length == segmentCount)
                        this.growSegments();

                     this.segments[segmentCount] = new int[outCount + 4];
                     System.arraycopy(this.drawBuffer, 0, this.segments[segmentCount], 0, outCount + 4);
                     segmentCount++;
                     out[0] = p1[0];
                     out[1] = p1[1];
                     out[2] = p1[2];
                     out[3] = p1[3];
                     outCount = 4;
                  } else {
                     long nearX = -655360L;
                     long nearY = -scale << 15;
                     long farX = 655360L;
                     long farY = -scale << 15;
                     long cos = cosTable[midAngle + 128];
                     long sin = sinTable[midAngle + 128];
                     long nearRotX = (nearX * cos >> 16) - (nearY * sin >> 16);
                     long nearRotY = (nearX * sin >> 16) + (nearY * cos >> 16);
                     long farRotX = (farX * cos >> 16) - (farY * sin >> 16);
                     long farRotY = (farX * sin >> 16) + (farY * cos >> 16);
                     lineIntersect(x0 + nearRotX, y0 + nearRotY, x0 + farRotX, y0 + farRotY, p2[0], p2[1], p2[4], p2[5], leftInter1);
                     lineIntersect(x0 + nearRotX, y0 + nearRotY, x0 + farRotX, y0 + farRotY, p1[0], p1[1], p1[4], p1[5], leftInter2);
                     out[outCount] = leftInter1[0];
                     out[outCount + 1] = leftInter1[1];
                     out[outCount + 2] = cross34[0];
                     out[outCount + 3] = cross34[1];
                     out[outCount + 4] = leftInter2[0];
                     out[outCount + 5] = leftInter2[1];
                     out[outCount + 6] = cross34[0];
                     out[outCount + 7] = cross34[1];
                     outCount += 8;
                  }
               } else {
                  // For a moderate turn, the two edge crossings form the join.
                  out[outCount] = cross12[0];
                  out[outCount + 1] = cross12[1];
                  out[outCount + 2] = cross34[0];
                  out[outCount + 3] = cross34[1];
                  outCount += 4;
               }
            } else {
               out[outCount] = p1[0];
               out[outCount + 1] = p1[1];
               out[outCount + 2] = p1[2];
               out[outCount + 3] = p1[3];
               outCount += 4;
            }
         }

         // The last segment closes the strip with its end corners. When flagEnd is set it adds a
         // cap whose points lie 32 steps before, 32 steps after and exactly along the segment
         // direction (perp plus 64, 192 and 128 ints).
         if (point == length - 1) {
            out[outCount++] = p1[4];
            out[outCount++] = p1[5];
            out[outCount++] = p1[6];
            out[outCount++] = p1[7];
            if (flagEnd) {
               out[outCount++] = x1 + rot[(perp + 64) % 512];
               out[outCount++] = y1 + rot[(perp + 65) % 512];
               out[outCount++] = x1 + rot[(perp + 192) % 512];
               out[outCount++] = y1 + rot[(perp + 193) % 512];
               out[outCount++] = x1 + rot[(perp + 128) % 512];
               out[outCount++] = y1 + rot[(perp + 129) % 512];
            }
         }

         prevAngle = angle;
         x0 = x1;
         y0 = y1;
         // Swapping reuses the two corner arrays: this segment's corners become p2 for the next
         // join.
         int[] swap = p2;
         p2 = p1;
         p1 = swap;
      }

      // The last open strip is stored the same way, and result copies only the strips of this
      // call.
      if (this.segments.length == segmentCount)
         this.growSegments();

      this.segments[segmentCount] = new int[outCount];
      System.arraycopy(this.drawBuffer, 0, this.segments[segmentCount], 0, outCount);
      int[][] result = new int[segmentCount + 1][];
      System.arraycopy(this.segments, 0, result, 0, segmentCount + 1);
      return result;
   }

   /**
    * Returns true only when (px1,py1) lies in the box spanned by (x1s,y1s) and (x1e,y1e), and
    * (px2,py2) lies in the box of (x2s,y2s) and (x2e,y2e). Each box is widened by 256 on every
    * side, which is 1/256 of a unit in 16.16, and endpoints may come in either order.
    */
   private static boolean boxesNear(int px1, int x1s, int x1e, int py1, int y1s, int y1e, int px2, int x2s, int x2e, int py2, int y2s, int y2e) {
      if (x1s < x1e) {
         if (px1 < x1s - 256 || px1 > x1e + 256)
            return false;
      } else {
         if (px1 < x1e - 256 || px1 > x1s + 256)
            return false;
      }

      if (y1s < y1e) {
         if (py1 < y1s - 256 || py1 > y1e + 256)
            return false;
      } else {
         if (py1 < y1e - 256 || py1 > y1s + 256)
            return false;
      }

      if (x2s < x2e) {
         if (px2 < x2s - 256 || px2 > x2e + 256)
            return false;
      } else {
         if (px2 < x2e - 256 || px2 > x2s + 256)
            return false;
      }

      if (y2s < y2e) {
         if (py2 < y2s - 256 || py2 > y2e + 256)
            return false;
      } else {
         if (py2 < y2e - 256 || py2 > y2s + 256)
            return false;
      }

      return true;
   }

   // returns true when the lines are parallel; otherwise stores the intersection in result
   private static boolean lineIntersect(long p1x, long p1y, long p2x, long p2y, long p3x, long p3y, long p4x, long p4y, int[] result) {
       // Intersects the infinite lines p1-p2 and p3-p4 in 16.16; fraction is the 16.16 position
       // along p1-p2 from which the point is interpolated. With a unit of 65536, p1=(0,0),
       // p2=(4,0), p3=(1,-1) and p4=(1,1) give denomDiff 8, numDiff 2, fraction 0.25 and result
       // (1,0).
       long denom2 = ((p4y - p3y) * (p2x - p1x)) >> 16;
       long denom1 = ((p4x - p3x) * (p2y - p1y)) >> 16;
       long num2 = ((p4y - p3y) * (p1x - p3x)) >> 16;
       long num1 = ((p4x - p3x) * (p1y - p3y)) >> 16;
       long denomDiff = denom2 - denom1;
       long numDiff = num1 - num2;

      if (denomDiff == 0L)
         return true;
      else {
          long fraction = (numDiff << 32) / denomDiff >> 16;
         result[0] = (int)(p1x + ((fraction * (p2x - p1x)) >> 16));
         result[1] = (int)(p1y + ((fraction * (p2y - p1y)) >> 16));
         return false;
      }
   }

   /**
    * Each of the buffer.count runs spans segmentLengths[i] shorts, three per point. nodeIds gets
    * each run's point count and edgeIds gets the points' x,y pairs. edgeIds is sized as
    * totalLength / 3 * 2, so runs of 6 and 9 shorts (totalLength 15) give 5 points and 10 shorts.
    */
   public static RouteTileData fromRaw(GrowableBuffer buffer, short tileId) {
      RouteTileData tile = new RouteTileData();
      tile.setTileId(tileId);
      int count = buffer.count;
      short[] coords = buffer.shorts;
      int[] lengths = buffer.segmentLengths;
      int readIndex = 0;
      short[] nodeIds = new short[count];
      short[] edgeIds = new short[buffer.totalLength / 3 << 1];
      int writeIndex = 0;

      for (int i = 0; i < count; ++i) {
         int pointCount = lengths[i] / 3;
         nodeIds[i] = (short) pointCount;

         // copy x and y, skip the third value of each point
         for (int k = 0; k < pointCount; ++k) {
            edgeIds[writeIndex++] = coords[readIndex++];
            edgeIds[writeIndex++] = coords[readIndex++];
            ++readIndex;
         }
      }

      tile.setNodeIds(nodeIds);
      tile.setEdgeIds(edgeIds);
      return tile;
   }

}
