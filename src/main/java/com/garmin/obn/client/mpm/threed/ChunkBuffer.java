/*
 * Accumulates variable-sized chunks in one growable short array. Callers reserve room with
 * ensureCapacity, then record each chunk with addChunk, which appends its size to a per-chunk list
 * and adds it to a running total that ensureCapacity measures from. clear resets both counts but
 * keeps the arrays for reuse.
 */
package com.garmin.obn.client.mpm.threed;

public final class ChunkBuffer {
    short[] data;
    int[] chunkSizes;
    int chunkCount;
    int totalBytes;

    public ChunkBuffer() {
        this.data = new short[1024];
        this.chunkSizes = new int[24];
        this.totalBytes = 0;
    }

    public final void ensureCapacity(final int extra) {
        final int required = this.totalBytes + extra;
        int capacity;
        // Capacity grows by factors of four until it covers the required total; for example,
        // length 1024 with 5000 required goes to 4096 and then to 16384.
        for (capacity = this.data.length; capacity < required; capacity <<= 2) {
        }
        if (capacity != this.data.length) {
            final short[] data = new short[capacity];
            System.arraycopy(this.data, 0, data, 0, this.data.length);
            this.data = data;
        }
    }

    public final void addChunk(final int size) {
        if (this.chunkCount == this.chunkSizes.length) {
            // The size list grows fourfold when full, for example from 24 to 96 entries, keeping
            // the existing sizes.
            final int[] chunkSizes = new int[this.chunkCount << 2];
            System.arraycopy(this.chunkSizes, 0, chunkSizes, 0, this.chunkCount);
            this.chunkSizes = chunkSizes;
        }
        // Every chunk adds its size to the byte total.
        this.chunkSizes[this.chunkCount] = size;
        ++this.chunkCount;
        this.totalBytes += size;
    }

    public final void clear() {
        this.chunkCount = 0;
        this.totalBytes = 0;
    }
}
