/*
 * Property names for the stored volume and the flag that skips setting player volume.
 */
package com.garmin.obn.client.snd;

public final class SoundKeys
{
    public static String ignoresVolumeKey = "Ignores-Volume";
    public static String volumeKey = "Volume";
}
