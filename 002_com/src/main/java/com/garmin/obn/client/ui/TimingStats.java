/*
 * Keeps the last ten non-negative samples in a ring buffer and computes their average and maximum
 * lazily, only when dirty. The sample buffer, count and write index are static, so every instance
 * reads and writes the same samples, while average, max and dirty belong to each instance.
 */
package com.garmin.obn.client.ui;

public final class TimingStats {

    private long average = -1;

    private boolean dirty = false;

    private long max = -1;

    // Ring buffer of the most recent samples.
    private static long[] samples = new long[10];

    private static int sampleCount = 0;

    private static int nextIndex = 0;

    public final void addSample(long j) {
        // Negative values are ignored and do not mark the statistics dirty.
        if (j > -1) {
            synchronized (this) {
                this.dirty = true;
                long[] jArr = samples;
                int i = nextIndex;
                nextIndex = i + 1;
                jArr[i] = j;
                // After the tenth sample the index wraps to 0, and each new sample overwrites the
                // oldest one.
                if (nextIndex >= samples.length) {
                    nextIndex = 0;
                }
                if (sampleCount < samples.length) {
                    sampleCount++;
                }
            }
        }
    }

    public final long getAverage() {
        synchronized (this) {
            if (this.dirty) {
                recompute();
            }
        }
        // Returns -1 until at least one sample has been added and then read.
        return this.average;
    }

    public final long getMax() {
        synchronized (this) {
            if (this.dirty) {
                recompute();
            }
        }
        return this.max;
    }

    private void recompute() {
        if (sampleCount > 0) {
            long sum = 0;
            long peak = 0;
            for (int i = 0; i < sampleCount; i++) {
                sum += samples[i];
                if (samples[i] > peak) {
                    peak = samples[i];
                }
            }
            this.max = peak;
            // Integer division truncates: samples 3 and 4 average to 3.
            this.average = sum / sampleCount;
        }
        this.dirty = false;
    }
}
