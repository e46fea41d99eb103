package com.garmin.obn.client.snd;

/**
 * One node of SampleCache's list; next links to the older entry.
 */
final class CacheEntry
{
    String key;
    Sample sample;
    CacheEntry next;

    CacheEntry(SampleCache cache) {
        // the owning cache is not kept
    }
}
