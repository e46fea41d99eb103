/*
 * Checked exception that TTSSample raises, unchecked, when starting playback fails.
 */
package com.garmin.obn.client.snd;

public final class SampleException
    extends Exception
{
    public SampleException(String message) {
        super(message);
    }
}
