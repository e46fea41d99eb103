/*
 * First-in, first-out list of samples for one CannedSample, backed by a Vector.
 */
package com.garmin.obn.client.snd.jsr135;

import java.util.Vector;

final class SampleQueue {

    private Vector queue;

    public SampleQueue(CannedSample cannedSample) {
        queue = new Vector();
    }

    public final boolean hasSamples() {
        if (queue.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the oldest sample and removes it, or returns null when the queue is empty.
     */
    public final SampleData dequeue() {
        if (queue.size() > 0) {
            final SampleData element = (SampleData) queue.firstElement();
            queue.removeElement(element);
            return element;
        }
        return null;
    }

    public final int size() {
        return queue.size();
    }

    public final void clear() {
        queue.removeAllElements();
    }

    /**
     * Replaces any previous contents with the array in order, so element 0 is dequeued first.
     */
    public final void setSamples(SampleData[] samples) {
        queue.removeAllElements();
        for (int i = 0; i < samples.length; i++) {
            queue.addElement(samples[i]);
        }
    }
}
