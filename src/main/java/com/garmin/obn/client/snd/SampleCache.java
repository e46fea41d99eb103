/*
 * Keeps samples by string key in a singly linked list, newest first, and reports a count and a
 * fixed limit. Whether it caches at all is decided once at class load: only when the sample format
 * is known, that is, not -1. When caching is off, put does nothing, get and remove build a new
 * sample from the key through SampleManager, and count stays 0.
 */
package com.garmin.obn.client.snd;

public final class SampleCache
{
    /**
     * Each put prepends, so a repeated key shadows older entries for get and remove.
     */
    private CacheEntry head = null;
    private int count = 0;
    /**
     * Both branches of the static block set this to 5; it is only read through getLimit.
     */
    private final static int limit; // cache size limit

    /**
     * Read once at class load; SoundSettings.getFormat returns -1 for an unknown sound-file
     * prefix.
     */
    private static boolean enabled = SampleManager.getFormat() != -1;


    static {
        if (enabled) {
            limit = enabled ? 5 : 3 * (int) ((Runtime.getRuntime().totalMemory() / 500000L) + 1L);
        }
        else {
            limit = 5;
        }
    }


    public final void put(String key, Sample sample) {
        if (enabled) {
            CacheEntry entry = new CacheEntry(this);
            entry.key = key;
            entry.sample = sample;
            entry.next = this.head;
            this.head = entry;

            this.count++;
        }
    }

    /**
     * Linear scan from head; returns the newest match, or null if none.
     */
    public final Sample get(String key) {

        if (!enabled) {
            // caching is off, so a new sample is created for every request
            return SampleManager.createSample(null, -1, key);
        }

        CacheEntry entry = head;
        while (entry != null) {
            if (entry.key.equals(key)) {
                return entry.sample;
            }
            entry = entry.next;
        }

        return null;
    }

    /**
     * Removes a sample with a provided key from queue
     * @param key string.
     * @return The sample or null if not found.
     */
    public final Sample remove(String key) {
        if (enabled) {
            CacheEntry prev = null;
            CacheEntry current = head;

            while (current != null && !current.key.equals(key)) {
                prev = current;
                current = current.next;
            }

            if (current == null) {
                return null;
            }
            else {
                Sample sample = current.sample;
                if (prev == null) {
                    head = current.next;
                }
                else {
                    prev.next = current.next;
                }
                count--;

                return sample;
            }
        }
        else {
            return get(key);
        }

    }

    public final int size() {
        return count;
    }

    public final static int getLimit() {
        return limit;
    }

    private static SampleCache instance;

    /**
     * Created lazily on the first call; later calls return that same instance.
     */
    public static SampleCache getInstance() {
        if (instance == null) {
            instance = new SampleCache();
        }
        return instance;
    }

    public final boolean contains(String newMessage) {

        if (get(newMessage) != null) {
            return true;
        }
        return false;
    }

    public final void clear() {
        this.head = null;
        this.count = 0;
    }
}
