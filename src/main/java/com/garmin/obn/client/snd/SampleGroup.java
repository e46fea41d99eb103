package com.garmin.obn.client.snd;

/**
 * SampleGroup is a container of parallel arrays of sample names and samples.
 */
public final class SampleGroup
{
    private String names[];
    private Sample samples[];

    /**
     * Keeps the caller's arrays without copying; both must stay the same length.
     */
    public SampleGroup(String[] names, Sample[] samples) {
        this.names = names;
        this.samples = samples;
    }

    public final String[] getNames() {
        return this.names;
    }

    public final Sample[] getSamples() {
        return this.samples;
    }
}
