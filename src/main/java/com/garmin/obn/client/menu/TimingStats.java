/*
 * Keeps the last ten non-negative timing samples in a ring buffer and reports their average and
 * maximum, both -1 until a sample arrives. Adding a sample only marks the results dirty; the
 * getters recompute them under the instance lock when needed.
 */
package com.garmin.obn.client.menu;

/**
 * Timing statistics over the most recent samples.
 */
public final class TimingStats {

    private long average = -1;
    private boolean dirty = false;
    private long max = -1;

    /**
     * The sample buffer, count and write index belong to each instance, and each instance locks
     * only itself.
     */
    private long[] samples = new long[10];
    private int sampleCount = 0;
    private int sampleIndex = 0;

    public final void addSample( long delta ) {
        if ( delta > -1 )
            synchronized ( this ) {
                dirty = true;
                // The write index wraps to 0 after slot 9, overwriting the oldest sample, while
                // the count stops at 10.
                samples[sampleIndex++] = delta;

                if ( sampleIndex >= samples.length )
                    sampleIndex = 0;

                if ( sampleCount < samples.length )
                    sampleCount++;
            }
    }

    public final long getAverage() {
        synchronized ( this ) {
            if ( dirty )
                recompute();
        }

        return average;
    }

    public final long getMax() {
        synchronized ( this ) {
            if ( dirty )
                recompute();
        }

        return max;
    }

    private void recompute() {
        long total = 0;
        long max = 0;

        if ( sampleCount > 0 ) {
            for ( int i = 0; i < sampleCount; i++ ) {
                total += samples[i];

                if ( samples[i] > max )
                    max = samples[i];
            }

            this.max = max;
            // Integer division: samples 4, 6 and 8 give average 6 and max 8.
            average = total / sampleCount;
        }

        dirty = false;
    }
}
