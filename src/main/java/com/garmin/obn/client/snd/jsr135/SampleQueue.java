/*
 * First-in, first-out list of clips for CannedSample; fill replaces the contents and poll returns
 * null when empty.
 */
package com.garmin.obn.client.snd.jsr135;

import java.util.Vector;

final class SampleQueue
{
    private Vector items = new Vector();

    /**
     * The owning sample is not kept.
     */
    public SampleQueue(CannedSample cannedSample) {
        // Do nothing
    }

    public final boolean hasItems() {
        return (items.size() > 0) ? true : false;
    }

    public final SampleData poll() {
        if (items.size() > 0) {
            SampleData data = (SampleData) items.firstElement();
            // Removes the first occurrence, which is the element just read.
            items.removeElement(data);
            return data;
        }

        return null;
    }

    public final int size() {
        return items.size();
    }

    public final void clear() {
        items.removeAllElements();
    }

    public final void fill(SampleData[] data) {
        items.removeAllElements();
        for (int i = 0; i < data.length; i++) {
            items.addElement(data[i]);
        }
    }
}
