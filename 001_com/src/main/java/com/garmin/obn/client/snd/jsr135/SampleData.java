/*
 * Holds one sample's bytes, stored by reference rather than copied, with format code 2, which both
 * players map to audio/amr.
 */
package com.garmin.obn.client.snd.jsr135;

public final class SampleData {
    private byte [] data;
    private int format;

    public SampleData(String key, byte [] data, int format) {
        this.data = data;
        this.format = 2; // always AMR; the format argument is ignored
    }

    public final byte [] getData() {
        return data;
    }

    public final int getFormat() {
        return format;
    }
}
