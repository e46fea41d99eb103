package com.garmin.obn.client.snd.jsr135;

/**
 * Marker type for the package-private CannedSampleListener constructor.
 */
final class ListenerTag
{
}
