package com.garmin.obn.client.snd.jsr135;

public final class SampleData {
	
    private byte data[];
    private int type;

    /**
     * The id is not stored; only data and the fixed type are kept.
     */
    public SampleData(String id, byte[] data, int type) {
        this.data = data;
        // type is always AMR; the given type is ignored
        this.type = 2;
    }

    public final byte[] getData() {
        return data;
    }

    public final int getType() {
        return type;
    }
}
