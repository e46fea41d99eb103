/*
 * Grows one polygon outline from a sequence of triangles. The first triangle seeds a three-vertex
 * ring held in parallel coordinate arrays with next and prev index links. Each later triangle
 * whose first two vertices match an outline edge near the newest vertex adds its third vertex into
 * that edge. getPoints copies the ring out by walking the prev links from vertex 0. reset empties
 * the ring and the tracked bounds so the builder can be reused; every array has a fixed length of
 * 1024.
 */
package com.garmin.obn.client.mpm.threed;

public final class PolygonBuilder {
    private int count;
    private int[] xCoords;
    private int[] yCoords;
    private int[] next;
    private int[] prev;
    private int maxX;
    private int minX;
    private int maxY;
    private int minY;

    public PolygonBuilder() {
        this.xCoords = new int[1024];
        this.yCoords = new int[1024];
        this.next = new int[1024];
        this.prev = new int[1024];
        this.reset();
        // Sentinel's constructor body is empty, so these five calls change no builder state.
        new Sentinel(this, 1);
        new Sentinel(this, 2);
        new Sentinel(this, 3);
        new Sentinel(this, 4);
        new Sentinel(this, 5);
    }

    public final void reset() {
        this.count = 0;
        this.maxX = Integer.MIN_VALUE;
        this.minX = Integer.MAX_VALUE;
        this.maxY = Integer.MIN_VALUE;
        this.minY = Integer.MAX_VALUE;
    }

    public final int addTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        // A triangle with two equal vertices adds nothing, and the vertex count is returned
        // unchanged.
        if ((x1 == x2 && y1 == y2) || (x2 == x3 && y2 == y3) || (x1 == x3 && y1 == y3)) {
            return this.count;
        }
        // First triangle: the next links form the ring 0->2->1->0 and the prev links form
        // 0->1->2->0.
        if (this.count == 0) {
            this.minX = this.maxX = x1;
            this.minY = this.maxY = y1;
            this.next[0] = 2;
            this.xCoords[0] = x1;
            this.yCoords[0] = y1;
            this.prev[0] = 1;
            if (x2 > this.maxX) {
                this.maxX = x2;
            }
            if (x2 < this.minX) {
                this.minX = x2;
            }
            if (y2 > this.maxY) {
                this.maxY = y2;
            }
            if (y2 < this.minY) {
                this.minY = y2;
            }
            this.next[1] = 0;
            this.xCoords[1] = x2;
            this.yCoords[1] = y2;
            this.prev[1] = 2;
            if (x3 > this.maxX) {
                this.maxX = x3;
            }
            if (x3 < this.minX) {
                this.minX = x3;
            }
            if (y3 > this.maxY) {
                this.maxY = y3;
            }
            if (y3 < this.minY) {
                this.minY = y3;
            }
            this.next[2] = 1;
            this.xCoords[2] = x3;
            this.yCoords[2] = y3;
            this.prev[2] = 0;
            this.count = 3;
            return this.count;
        }
        // Look for an outline edge equal to (x1, y1)-(x2, y2), checking at most four edges,
        // and insert the third vertex into that edge.
        int start;
        // The search starts at the predecessor of the newest vertex and follows next links, so
        // edges beside the last insertion are tried first. A triangle whose matching edge lies
        // farther around the ring is ignored, leaving count unchanged.
        int current = start = this.prev[this.count - 1];
        int checked = 0;
        do {
            final int edgeX1 = this.xCoords[current];
            final int edgeY1 = this.yCoords[current];
            final int from = current;
            current = this.next[current];
            final int edgeX2 = this.xCoords[current];
            final int edgeY2 = this.yCoords[current];
            if ((x1 == edgeX1 && y1 == edgeY1 && x2 == edgeX2 && y2 == edgeY2)
                    || (x1 == edgeX2 && y1 == edgeY2 && x2 == edgeX1 && y2 == edgeY1)) {
                // Splices the new vertex between from and current. For example, after the first
                // triangle, a match on edge 0->2 gives new index 3 with next running 0->3->2->1->0
                // and prev running 0->1->2->3->0.
                this.next[this.count] = current;
                this.xCoords[this.count] = x3;
                this.yCoords[this.count] = y3;
                this.prev[this.count] = from;
                this.next[from] = this.count;
                this.prev[current] = this.count;
                ++this.count;
                if (x3 > this.maxX) {
                    this.maxX = x3;
                }
                if (x3 < this.minX) {
                    this.minX = x3;
                }
                if (y3 > this.maxY) {
                    this.maxY = y3;
                }
                if (y3 < this.minY) {
                    this.minY = y3;
                }
                return this.count;
            }
        } while (++checked < 4 && current != start);
        return this.count;
    }

    /**
     * Starts at vertex 0 and follows prev links until the walk returns to 0, returning the number
     * of points written; the ring from the splice example yields 0, 1, 2, 3. The caller's arrays
     * must hold at least count entries.
     */
    public final int getPoints(int[] xCoords, int[] yCoords) {
        if (this.count == 0) {
            return 0;
        }
        int index = 0;
        int i = 0;
        do {
            xCoords[i] = this.xCoords[index];
            yCoords[i++] = this.yCoords[index];
        } while ((index = this.prev[index]) != 0);
        return i;
    }
}
