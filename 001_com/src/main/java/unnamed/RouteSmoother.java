/*
 * Builds a short run of local-coordinate points around the junction that follows a given record in
 * a TileBundle. smoothRoute finds the first SegmentInfo after segmentIndex, walks the polyline
 * just before it backwards from its last point, then the following polylines forwards, projecting
 * each raw point with projectionStage.mapToLocal. Each walk stops at the first point at least
 * maxGap from the junction, which adjustPoint clamps toward its predecessor. The two lists are
 * merged into one flat x,y array that shares the junction slot.
 */
package unnamed;

import java.util.Vector;

public final class RouteSmoother {
    /**
     * Returns an empty array on every early exit or exception. Pairs run from the farthest point
     * kept behind the junction to the farthest point kept after it.
     */
    public static int[] smoothRoute(TileBundle tileData, int segmentIndex, RouteProjector projectionStage,
            int maxGap,
            int scale) {
        // A segment at either end of the records has no neighbour on one side.
        if (segmentIndex == 0 || projectionStage == null || tileData == null || segmentIndex ==
                                                                                tileData.getRecords().length - 1) {
            return new int[0];
        }

        Callback[] tileRecords = tileData.getRecords();
        int[] tileRaw = tileData.getInts();
        try {
            SegmentInfo segmentMeta = null;
            PolylineRecord firstSegment = null;
            int[] searchBuf = null;
            int[] firstStart = null;
            int[] nextPoint = null;
            int[] lastAdjustedPoint = null;
            Vector results = null;
            Vector forwardResults = null;
            int metaIndex = 1;
            // Longest step the gap point may keep from its predecessor; scale 2000 gives 2000 * 25
            // / 1000 = 50.
            int offsetLimit = scale * 25 / 1000;

            for (int k = segmentIndex + 1; k < tileRecords.length; ++k) {
                if (tileRecords[k] instanceof SegmentInfo) {
                    segmentMeta = (SegmentInfo) tileRecords[k];
                    metaIndex = k;
                    break;
                }
            }

            // Reference -1 or 65535, or flag bits 0 to 4 equal to 9, yields no points.
            if (segmentMeta != null && (segmentMeta.getReference() == -1 || segmentMeta.getReference() == 65535 ||
                                        (segmentMeta.getFlags() & 31) == 9)) {
                return new int[0];
            }

            if (segmentMeta == null) {
                return new int[0];
            }

            if (metaIndex == 0) {
                return new int[0];
            }

            // The record right before the SegmentInfo must be a polyline; its last point is the
            // junction firstStart, the origin of every distance below.
            if (tileRecords[metaIndex - 1] instanceof PolylineRecord) {
                firstSegment = (PolylineRecord) tileRecords[metaIndex - 1];
                firstStart = new int[2];
                results = new Vector();
                forwardResults = new Vector();

                searchBuf = firstSegment.getPointIndices();
                // Point index i is stored at tileRaw[2i] and tileRaw[2i + 1].
                firstStart[0] = tileRaw[searchBuf[searchBuf.length - 1] << 1];
                firstStart[1] = tileRaw[(searchBuf[searchBuf.length - 1] << 1) + 1];
                projectionStage.mapToLocal(firstStart[0], firstStart[1], firstStart, 0);

                nextPoint = null;

                // walk the preceding segment backwards until the gap distance is reached
                for (int p = searchBuf.length - 1; p >= 0; --p) {
                    lastAdjustedPoint = new int[2];
                    lastAdjustedPoint[0] = tileRaw[searchBuf[p] << 1];
                    lastAdjustedPoint[1] = tileRaw[(searchBuf[p] << 1) + 1];
                    projectionStage.mapToLocal(lastAdjustedPoint[0], lastAdjustedPoint[1], lastAdjustedPoint, 0);

                    int primaryDistance = 0;
                    // The junction itself comes first and is kept at distance 0. Later points
                    // equal to the junction, or within 3 units on both axes of the last visited
                    // point, are skipped but still become the reference for the next test.
                    if (nextPoint != null) {
                        int dx = lastAdjustedPoint[0] - firstStart[0];
                        int dy = lastAdjustedPoint[1] - firstStart[1];
                        primaryDistance = MathUtil.isqrt(dx * dx + dy * dy);

                        if (primaryDistance == 0) {
                            nextPoint = lastAdjustedPoint;
                            continue;
                        }

                        int absX = Math.abs(lastAdjustedPoint[0] - nextPoint[0]);
                        int absY = Math.abs(lastAdjustedPoint[1] - nextPoint[1]);

                        if (absX < 3 && absY < 3) {
                            nextPoint = lastAdjustedPoint;
                            continue;
                        }
                    }

                    // The first point at least maxGap away is clamped by adjustPoint and ends the
                    // walk.
                    if (primaryDistance >= maxGap) {
                        RouteSmoother.adjustPoint(nextPoint == null ? firstStart : nextPoint, lastAdjustedPoint,
                                                  offsetLimit);
                        results.addElement(lastAdjustedPoint);
                        break;
                    }

                    results.addElement(lastAdjustedPoint);
                    nextPoint = lastAdjustedPoint;
                }
            } else {
                return new int[0];
            }

            // walk the following segments forwards until the gap distance is reached
            boolean reachedGap = false;
            // Each pass takes the next polyline with two or more points after metaIndex; it ends
            // when none remain, a point reaches maxGap, or a whole segment ends at least maxGap
            // from the junction.
            while (true) {
                PolylineRecord secondSegment = null;
                int k;
                for (k = metaIndex + 1; k < tileRecords.length; ++k) {
                    if (tileRecords[k] instanceof PolylineRecord &&
                        ((PolylineRecord) tileRecords[k]).getPointIndices().length > 1) {
                        secondSegment = (PolylineRecord) tileRecords[k];
                        break;
                    }
                }

                metaIndex = k;
                if (secondSegment == null) {
                    break;
                }

                searchBuf = secondSegment.getPointIndices();
                // Reset per segment, so each segment's first point is kept without a skip test.
                nextPoint = null;

                for (int p = 0; p < searchBuf.length; ++p) {
                    lastAdjustedPoint = new int[2];
                    lastAdjustedPoint[0] = tileRaw[searchBuf[p] << 1];
                    lastAdjustedPoint[1] = tileRaw[(searchBuf[p] << 1) + 1];
                    projectionStage.mapToLocal(lastAdjustedPoint[0], lastAdjustedPoint[1], lastAdjustedPoint, 0);

                    int distance = 0;
                    if (nextPoint != null) {
                        int dx = lastAdjustedPoint[0] - firstStart[0];
                        int dy = lastAdjustedPoint[1] - firstStart[1];
                        distance = MathUtil.isqrt(dx * dx + dy * dy);

                        if (distance == 0) {
                            nextPoint = lastAdjustedPoint;
                            continue;
                        }

                        int absX = Math.abs(lastAdjustedPoint[0] - nextPoint[0]);
                        int absY = Math.abs(lastAdjustedPoint[1] - nextPoint[1]);

                        if (absX < 3 && absY < 3) {
                            nextPoint = lastAdjustedPoint;
                            continue;
                        }
                    }

                    if (distance < maxGap) {
                        forwardResults.addElement(lastAdjustedPoint);
                        nextPoint = lastAdjustedPoint;
                        continue;
                    }

                    RouteSmoother.adjustPoint(nextPoint == null ? firstStart : nextPoint, lastAdjustedPoint,
                                              offsetLimit);
                    reachedGap = true;
                    forwardResults.addElement(lastAdjustedPoint);
                    break;
                }

                if (reachedGap) {
                    break;
                }

                // lastAdjustedPoint is the segment's last visited point, kept or not.
                int dx = lastAdjustedPoint[0] - firstStart[0];
                int dy = lastAdjustedPoint[1] - firstStart[1];
                if (MathUtil.isqrt(dx * dx + dy * dy) >= maxGap) {
                    break;
                }
            }

            int[] array;
            if (forwardResults.size() > 0) {
                // One slot fewer than all points, since the first forward point replaces the
                // junction.
                array = new int[results.size() + forwardResults.size() - 1 << 1];
            } else {
                array = new int[results.size() << 1];
            }

            int offset = 0;
            // Backward points were gathered moving away from the junction, so they are copied in
            // reverse.
            for (int n = results.size() - 1; n >= 0; --n) {
                int[] arr = (int[]) results.elementAt(n);
                array[offset] = arr[0];
                array[offset + 1] = arr[1];
                offset += 2;
            }

            // the first forward point takes the slot of the shared junction point
            int count = forwardResults.size();
            int base = results.size() << 1;
            for (int n = 0; n < count; ++n) {
                int[] arr = (int[]) forwardResults.elementAt(n);
                array[base + (n - 1 << 1)] = arr[0];
                array[base + ((n - 1 << 1) + 1)] = arr[1];
            }

            return array;
        } catch (Exception e) {
            return new int[0];
        }
    }

    /**
     * Moves newPoint along the line from lastValid to exactly offsetLimit away when it is at least
     * that far; nearer points are left alone. Example: (0,0), (30,40), limit 10 gives distance 50,
     * ratios about 0.6 and 0.8, and newPoint (6,8). The array is changed in place before the
     * caller stores it.
     */
    private static void adjustPoint(int[] lastValid, int[] newPoint, int offsetLimit) {
        int deltaX = newPoint[0] - lastValid[0];
        int deltaY = newPoint[1] - lastValid[1];
        int dist = MathUtil.isqrt(deltaX * deltaX + deltaY * deltaY);

        if (dist < offsetLimit) {
            return;
        }

        int ratioX = MathUtil.divideFixed(deltaX << 16, dist << 16);
        int ratioY = MathUtil.divideFixed(deltaY << 16, dist << 16);
        int offsetX = MathUtil.multiplyFixed(offsetLimit << 16, ratioX) >> 16;
        int offsetY = MathUtil.multiplyFixed(offsetLimit << 16, ratioY) >> 16;
        newPoint[0] = lastValid[0] + offsetX;
        newPoint[1] = lastValid[1] + offsetY;
    }
}
