/*
 * Fills a polygon into an int pixel buffer with a scanline sweep and anti-aliases the left and
 * right end of each span. fillPolygon sorts the vertices by y. It then walks the rows from the top
 * vertex to the bottom one, clipped to 0..height. An edge joins the active list when the sweep
 * reaches its upper vertex and leaves it at its lower vertex. Active edges are kept in 16.16 fixed
 * point and paired in x order. Each pair gives a span whose ends are blended with color and whose
 * interior is copied from rowPattern, so setColor must run first.
 */
package com.garmin.obn.client.mpm.threed;

public final class EdgeRasterizer
{
    /**
     * Destination pixels, row-major with rowStride ints per row; every write sets the top byte to
     * 0xFF.
     */
    private int[] pixels;
    /**
     * Rows at or beyond this are never drawn, because lastRow is clamped to it.
     */
    private int height;
    private int rowStride;
    /**
     * After setColor each slot holds color, so System.arraycopy from it writes a solid run; its
     * length limits the longest span that can be filled.
     */
    private int[] rowPattern;
    private int color;
    /**
     * Top of the free stack in edgePool, meaningful only during fillPolygon; it ends back at the
     * vertex count because every active edge is returned at the end.
     */
    private int freeCount;

    /**
     * Expects at least one vertex and x and y of equal length, in polygon order. Edge i joins
     * vertex i to vertex i+1, and the last edge wraps back to vertex 0.
     */
    public final void fillPolygon(final int[] x, final int[] y) {
        final int[] pixels = this.pixels;
        final int count = x.length;
        // Interleaved pairs: x at 2i, y at 2i+1.
        final int[] points = new int[count << 1];
        // Identity mapping, so vertexIndex[v] is v throughout.
        final int[] vertexIndex = new int[count];
        final int[] sorted = new int[count];
        // one spare slot: removing an edge shifts in the entry after the last active one
        final Triplet[] active = new Triplet[count + 1];
        final Triplet[] edgePool = new Triplet[count];

        for (int i = 0; i < x.length; ++i) {
            points[i << 1] = x[i];
            points[(i << 1) + 1] = y[i];
            vertexIndex[i] = i;
            edgePool[i] = new Triplet();
        }
        // freeCount counts the pool entries that are still free. Taking an edge decrements it and
        // returning an edge increments it.
        this.freeCount = count;

        // Red and blue are masked together so that one multiply blends both channels; the 8-bit
        // gap between them keeps the two products apart until >> 8 and the mask.
        final int colorRb = this.color & 0xFF00FF;
        final int colorG = this.color & 0xFF00;

        for (int i = 0; i < active.length; ++i) {
            active[i] = null;
        }

        // order the vertices by ascending y
        sorted[0] = 0;
        // Insertion sort of vertex numbers by y. Equal y keeps the earlier vertex first, because
        // the shift stops at a value that is not greater.
        for (int insert = 1; insert < count; ++insert) {
            int pos;
            for (pos = insert; pos != 0 && points[(vertexIndex[sorted[pos - 1]] << 1) + 1] > points[(vertexIndex[insert] << 1) + 1]; --pos) {
                sorted[pos] = sorted[pos - 1];
            }
            sorted[pos] = insert;
        }

        int top = 0;
        final int minimumYValue = points[(vertexIndex[sorted[0]] << 1) + 1];
        final int maximumYValue = points[(vertexIndex[sorted[count - 1]] << 1) + 1];
        // Rows above 0 are skipped, but edges that start above row 0 are still advanced to it by
        // the (row - vertexY) term when they are added.
        int row = (minimumYValue < 0) ? 0 : minimumYValue;
        // lastRow is exclusive, so the row of the bottom vertex itself is not drawn.
        final int lastRow = (maximumYValue > this.height) ? this.height : maximumYValue;

        // nextVertex only grows, so each vertex is handled once, at the first row not above it.
        // The inner loop cannot run past the last vertex, because that vertex's y is at least
        // lastRow.
        for (int nextVertex = 0; row < lastRow; ++row) {
            final int rowStart = this.rowStride * row;
            final int rowEnd = rowStart + this.rowStride;

            while (true) {
                final int vertex = sorted[nextVertex];
                final int vertexY = points[(vertexIndex[vertex] << 1) + 1];
                if (vertexY > row) {
                    break;
                }

                final int vertexX = points[vertexIndex[vertex] << 1];

                // j = 0 looks at the previous vertex over edge neighbour, and j = 1 at the next
                // vertex over edge vertex. Each edge therefore keeps one id, whichever end reaches
                // it first.
                for (int j = 0; j < 2; ++j) {
                    int neighbour;
                    int edgeIndex;
                    if (j == 0) {
                        if (vertex == 0) {
                            neighbour = count - 1;
                        } else {
                            neighbour = vertex - 1;
                        }
                        edgeIndex = neighbour;
                    } else {
                        if (vertex == count - 1) {
                            neighbour = 0;
                        } else {
                            neighbour = vertex + 1;
                        }
                        edgeIndex = vertex;
                    }

                    final int neighbourX = points[vertexIndex[neighbour] << 1];
                    final int neighbourY = points[(vertexIndex[neighbour] << 1) + 1];

                    // A neighbour below opens the edge and one above closes it; a neighbour on the
                    // same row, a horizontal edge, is ignored.
                    if (neighbourY > row) {
                        // the edge starts at this vertex: take an entry from the pool
                        final Triplet edge = edgePool[--this.freeCount];
                        active[top] = edge;
                        edge.x = edgeIndex;
                        // Slope is the x change per row in 16.16: from (10,0) to (30,4) it is (20
                        // << 16) / 4 = 5 << 16.
                        edge.y = (neighbourX - vertexX << 16) / (neighbourY - vertexY);
                        // x is taken at the current row, not at the vertex, so an edge opened
                        // after its start row begins at the right place.
                        edge.z = edge.y * (row - vertexY) + (vertexX << 16);
                        ++top;
                    } else if (neighbourY < row) {
                        int k;
                        // Linear search by edge id. If the edge was never opened, as when both
                        // ends lie above row 0, k ends at top and nothing is removed.
                        for (k = 0; k < top && active[k].x != edgeIndex; ++k) {}

                        if (top - k > 0) {
                            edgePool[this.freeCount++] = active[k];

                            for (int l = k; l < top; ++l) {
                                active[l] = active[l + 1];
                            }

                            --top;
                        }
                    }
                }

                ++nextVertex;
            }

            // keep the active edges ordered by their x position
            for (int m = 1; m < top; ++m) {
                // An entry moves only when it lies left of its predecessor's x, so an already
                // ordered list costs one pass.
                if (active[m - 1].z > active[m].z) {
                    final Triplet edge = active[m];
                    int pos;
                    for (pos = m; pos != 0 && active[pos - 1].z > edge.z; --pos) {
                        active[pos] = active[pos - 1];
                    }

                    active[pos] = edge;
                }
            }

            // Pairs (0,1), (2,3) and so on bound the filled spans, which gives even-odd filling.
            for (int m = 0; m < top - 1; m += 2) {
                final Triplet left = active[m];
                final Triplet right = active[m + 1];
                int edgeLeftX = left.z;
                int leftShallow = 0;

                // A slope of at least one pixel per row makes the edge cross several pixels in
                // this row, so it gets a coverage ramp instead of a one- or two-pixel blend.
                if (left.y != 0 && (left.y >= 65536 || left.y <= -65536)) {
                    leftShallow = 1;
                }

                int edgeRightX = right.z;
                int rightShallow = 0;

                // The right edge uses strict bounds, so a slope of exactly one pixel per row takes
                // the two-pixel path here but the ramp on the left.
                if (right.y != 0 && (right.y > 65536 || right.y < -65536)) {
                    rightShallow = 1;
                }

                // Last pixel the left ramp may reach, from the right edge's x at the start of the
                // row.
                final int endX = rowStart + (edgeRightX >> 16);

                if (row >= 0 && row < this.height) {
                    int gradient = 0;
                    int stepLeft = left.y;
                    final boolean vertical = left.y == 0;
                    if (!vertical) {
                        // 2^48 / slope >> 16 is the 16.16 reciprocal of the slope, the coverage
                        // gained per pixel: a slope of 4 pixels per row (262144) gives 16384, a
                        // quarter.
                        gradient = (int) (281474976710656L / left.y >> 16);
                    }

                    // For an edge that runs left as y grows, x moves to its next-row value, the
                    // smaller end, and step and gradient flip sign, so the ramp still runs
                    // rightward.
                    if (gradient < 0) {
                        gradient = -gradient;
                        stepLeft = -stepLeft;
                        edgeLeftX += left.y;
                    }

                    int edgeLeft = rowStart + (edgeLeftX >> 16);
                    if (leftShallow != 0) {
                        // Coverage of the first pixel is the part right of the edge, 1 - frac(x),
                        // times the gradient.
                        int opacity = (65536 - (edgeLeftX & 0xFFFF)) * gradient >>> 16;

                        if (edgeLeft >= rowStart && edgeLeft < rowEnd) {
                            // Shifting a 16.16 value by 9 gives half of it on a 0..256 scale,
                            // which is the mean of 0 and opacity; the loop uses the mean of two
                            // neighbouring coverages the same way.
                            final int alpha = opacity >>> 9;
                            final int pixel = pixels[edgeLeft];
                            final int rb = pixel & 0xFF00FF;
                            final int g = pixel & 0xFF00;
                            // Per channel this computes dst + (color - dst) * alpha / 256: alpha
                            // 256 gives color and 0 leaves the pixel as it was.
                            pixels[edgeLeft] = 0xFF000000 | ((colorRb - rb) * alpha >> 8) + rb & 0xFF00FF
                                    | ((colorG - g) * alpha >> 8) + g & 0xFF00;
                        }

                        while (true) {
                            ++edgeLeft;
                            // The ramp stops once coverage is full, where the solid span takes
                            // over, or once it passes endX.
                            if (opacity >= 65536 || edgeLeft > endX) {
                                break;
                            }

                            int next = opacity + gradient;
                            if (next > 65536) {
                                next = 65536;
                            }

                            if (edgeLeft >= rowStart && edgeLeft < rowEnd) {
                                final int alpha = opacity + next >>> 9;
                                final int pixel = pixels[edgeLeft];
                                final int rb = pixel & 0xFF00FF;
                                final int g = pixel & 0xFF00;
                                pixels[edgeLeft] = 0xFF000000 | ((colorRb - rb) * alpha >> 8) + rb & 0xFF00FF
                                        | ((colorG - g) * alpha >> 8) + g & 0xFF00;
                            }

                            opacity = next;
                        }
                    } else if (!vertical) {
                        // x where the edge leaves the row; after the flip above it is never left
                        // of edgeLeftX.
                        final int nextX = edgeLeftX + stepLeft;

                        // When both ends fall in one pixel column, that pixel is blended by the
                        // part right of the mean x: 255 minus the mean's fraction scaled to
                        // 0..255.
                        if ((nextX & ~0xFFFF) == (edgeLeftX & ~0xFFFF)) {
                            if (edgeLeft >= rowStart && edgeLeft < rowEnd) {
                                final int alpha = 255 - (edgeLeftX + nextX >> 9) & 0xFF;
                                final int pixel = pixels[edgeLeft];
                                final int rb = pixel & 0xFF00FF;
                                final int g = pixel & 0xFF00;
                                pixels[edgeLeft] = 0xFF000000 | ((colorRb - rb) * alpha >> 8) + rb & 0xFF00FF
                                        | ((colorG - g) * alpha >> 8) + g & 0xFF00;
                            }

                            ++edgeLeft;
                        } else {
                            if (edgeLeft >= rowStart && edgeLeft < rowEnd) {
                                // The edge crosses into the next column, so the first pixel gets
                                // up to half coverage and the next one half to full, from each
                                // end's fraction.
                                final int alpha = 128 - ((edgeLeftX & 0xFFFF) >> 9);
                                final int pixel = pixels[edgeLeft];
                                final int rb = pixel & 0xFF00FF;
                                final int g = pixel & 0xFF00;
                                pixels[edgeLeft] = 0xFF000000 | ((colorRb - rb) * alpha >> 8) + rb & 0xFF00FF
                                        | ((colorG - g) * alpha >> 8) + g & 0xFF00;
                            }

                            if (++edgeLeft >= rowStart && edgeLeft < rowEnd) {
                                final int alpha = 256 - ((nextX & 0xFFFF) >> 9);
                                final int pixel = pixels[edgeLeft];
                                final int rb = pixel & 0xFF00FF;
                                final int g = pixel & 0xFF00;
                                pixels[edgeLeft] = 0xFF000000 | ((colorRb - rb) * alpha >> 8) + rb & 0xFF00FF
                                        | ((colorG - g) * alpha >> 8) + g & 0xFF00;
                            }

                            ++edgeLeft;
                        }
                    }

                    int gradientRight = 0;
                    // Mirrors the left side. For an edge that runs right as y grows, x moves to
                    // its next-row value, the rightmost in this row, and the step is negated so
                    // nextX is never right of edgeRightX.
                    int stepRight = right.y;
                    final boolean verticalRight = stepRight == 0;
                    if (!verticalRight) {
                        gradientRight = (int) (281474976710656L / right.y >> 16);
                    }

                    if (gradientRight > 0) {
                        edgeRightX += right.y;
                        stepRight = -stepRight;
                    } else {
                        gradientRight = -gradientRight;
                    }

                    int edgeRight = rowStart + (edgeRightX >> 16);
                    if (rightShallow != 0) {
                        // First-pixel coverage is the part left of the edge, frac(x) times the
                        // gradient.
                        int coverage = (edgeRightX & 0xFFFF) * gradientRight >>> 16;

                        if (edgeRight >= rowStart && edgeRight < rowEnd) {
                            final int alpha = coverage >>> 9;
                            final int pixel = pixels[edgeRight];
                            final int rb = pixel & 0xFF00FF;
                            final int g = pixel & 0xFF00;
                            pixels[edgeRight] = 0xFF000000 | ((colorRb - rb) * alpha >> 8) + rb & 0xFF00FF
                                    | ((colorG - g) * alpha >> 8) + g & 0xFF00;
                        }

                        // The ramp runs leftward until coverage is full or it meets the position
                        // the left side reached.
                        while (coverage < 65536 && edgeLeft <= edgeRight) {
                            --edgeRight;

                            int next = coverage + gradientRight;
                            if (next > 65536) {
                                next = 65536;
                            }

                            if (edgeRight >= rowStart && edgeRight < rowEnd) {
                                final int alpha = coverage + next >>> 9;
                                final int pixel = pixels[edgeRight];
                                final int rb = pixel & 0xFF00FF;
                                final int g = pixel & 0xFF00;
                                pixels[edgeRight] = 0xFF000000 | ((colorRb - rb) * alpha >> 8) + rb & 0xFF00FF
                                        | ((colorG - g) * alpha >> 8) + g & 0xFF00;
                            }

                            coverage = next;
                        }
                    } else if (!verticalRight) {
                        final int nextX = edgeRightX + stepRight;

                        if ((nextX & ~0xFFFF) == (edgeRightX & ~0xFFFF)) {
                            if (edgeRight >= rowStart && edgeRight < rowEnd) {
                                // The mean fraction of the two ends gives the part of the pixel
                                // left of the edge.
                                final int alpha = edgeRightX + nextX >> 9 & 0xFF;
                                final int pixel = pixels[edgeRight];
                                final int rb = pixel & 0xFF00FF;
                                final int g = pixel & 0xFF00;
                                pixels[edgeRight] = 0xFF000000 | ((colorRb - rb) * alpha >> 8) + rb & 0xFF00FF
                                        | ((colorG - g) * alpha >> 8) + g & 0xFF00;
                            }
                        } else {
                            if (edgeRight >= rowStart && edgeRight < rowEnd) {
                                // The first pixel gets under half coverage, and the one to its
                                // left gets half to just under full.
                                final int alpha = (edgeRightX & 0xFFFF) >> 9;
                                final int pixel = pixels[edgeRight];
                                final int rb = pixel & 0xFF00FF;
                                final int g = pixel & 0xFF00;
                                pixels[edgeRight] = 0xFF000000 | ((colorRb - rb) * alpha >> 8) + rb & 0xFF00FF
                                        | ((colorG - g) * alpha >> 8) + g & 0xFF00;
                            }

                            if (--edgeRight >= rowStart && edgeRight < rowEnd) {
                                final int alpha = 65536 + (nextX & 0xFFFF) >> 9;
                                final int pixel = pixels[edgeRight];
                                final int rb = pixel & 0xFF00FF;
                                final int g = pixel & 0xFF00;
                                pixels[edgeRight] = 0xFF000000 | ((colorRb - rb) * alpha >> 8) + rb & 0xFF00FF
                                        | ((colorG - g) * alpha >> 8) + g & 0xFF00;
                            }
                        }
                    }

                    // The span is clamped to the current row so that a span off either side cannot
                    // spill into a neighbouring row.
                    if (edgeLeft <= rowStart) {
                        edgeLeft = rowStart;
                    }

                    if (edgeRight >= rowEnd) {
                        edgeRight = rowEnd;
                    }

                    // edgeLeft is inclusive and edgeRight exclusive, so pixels already blended at
                    // the right end are not overwritten.
                    final int spanLength = edgeRight - edgeLeft;

                    if (spanLength > 0 && edgeLeft >= rowStart && edgeRight <= rowEnd) {
                        try {
                            // Needs rowPattern to be at least spanLength long; a copy that does
                            // not fit throws before writing, and that span is left unfilled.
                            System.arraycopy(rowPattern, 0, pixels, edgeLeft, spanLength);
                        } catch (ArrayIndexOutOfBoundsException ex) {}
                    }
                }

                // Both edges advance by their slope, ready for the next row.
                left.z += left.y;
                right.z += right.y;
            }
        }

        // Edges still active go back to the pool, so freeCount ends at count, ready for the next
        // call.
        for (int m = 0; m < top; ++m) {
            edgePool[this.freeCount++] = active[m];
        }

    }

    /**
     * Also fills rowPattern with color, because fillPolygon copies span interiors from it; call
     * before fillPolygon.
     */
    public final void setColor(final int color) {
        this.color = color;

        for (int i = 0; i < this.rowPattern.length; ++i) {
            this.rowPattern[i] = color;
        }
    }
}
