package com.garmin.obn.client.nav;

import unnamed.GeoUtil;

/**
 * Circular buffer of PVT samples.  Automatically calculates the current speed.
 *
 */
public final class SpeedTracker {
    
    /** Circular buffer of 100 entries, six ints each. */ 
    private int[] history;
    
    /** Circular buffer items added before being read out. */
    private int count;
    
    /** Circular buffer pointer area. Points to the head. */
    private int head;

    /** Circular buffer pointer area. Points to the last written element. */
    private int lastIndex;

    /** Number of filled entries. */
    private int filled;
    
    /** Throttle access to every 1/2 second. */
    private long lastRequest = 0L;
    
    /**
     * Shared result array: getSample returns this same instance every time, so a caller's
     * reference is overwritten by the next call.
     */
    private int[] lastSample = new int[6]; //x, y, hdg, speed, flags, time delta
    
    private long speed;
    
    private long lastSampleTime;
    private int lastX;
    private int lastY;
    
    public SpeedTracker() {
        // 100 entries of six ints each: x, y, heading, speed, flags and time delta in ms.
        history = new int[600];
        count = 0;
        head = 0;
        lastIndex = 0;
        filled = 0;
        lastSampleTime = System.currentTimeMillis();
    }
    
    public final synchronized int[] getHistory() {
        int[] hist = new int[6 * filled];
        int which;
        // Slot i receives the (i + 1)-th most recent entry, wrapping from index 0 back to 99.
        // With head 0, i = 0 reads entry 99.
        for (int i = 0; i < filled; i++) {
            if (head - 1 - i < 0) {
                which = 100 + (head - 1 - i);
            } else {
                which = head - 1 - i;
            }
            System.arraycopy(history, which * 6, hist, i * 6, 6);
        }
        return hist;
    }
    
    /** 
     * Adds a PVT sample to the buffer.
     * 
     * @param x          
     * @param y
     * @param heading    
     * @param speed
     * @param time
     */     
    public final synchronized void addSample(int x, int y, int heading, int speed, int time) {
        long now = System.currentTimeMillis();
        long duration;
        // Speed is distance per second: 25 distance units over 500 ms gives 50. It is skipped when
        // no time has passed, or when the previous position has a zero coordinate, as it does
        // before the first sample.
        if (lastX != 0 && lastY != 0 && ((duration = now - lastSampleTime) > 0)) {
            this.speed = ((1000L * ((long)GeoUtil.approxDistance(lastX, lastY, x, y))) / duration);
        }
        // After 100 samples with no getSample call, new samples are dropped, though speed is still
        // updated from them.
        if (count < 100) {
            history[head * 6] = x;
            history[head * 6 + 1] = y;
            history[head * 6 + 2] = heading;
            history[head * 6 + 3] = speed;
            history[head * 6 + 4] = 0;
            history[head * 6 + 5] = (int)(now - lastSampleTime);
            lastIndex = head;
            head = (head + 1) % 100;
            count++;
            filled = (filled + 1 < 100) ? filled + 1 : 100;
            lastSampleTime = now;
            lastX = x;
            lastY = y;
        }
        synchronized (history) {
            // Wakes one thread waiting on the history array, even when the sample was dropped.
            history.notify();
        }
    }
    
    public final synchronized int[] getSample() {
        long now = System.currentTimeMillis();
        // If we haven't had anything to return and we've only gone 500ms
        // since we last got something, return null.
        if (count == 0 && now - lastRequest < 500) {
            return null;
        }
        // 500ms have passed so we can return something.
        lastRequest = now;
        // If we have new samples, return the last one
        if (count > 0) {
            System.arraycopy(history, lastIndex * 6, lastSample, 0, 6);
            count = 0;
            return lastSample;
        }
        lastSample[0] = Nav.pvtManager.getLatitude();
        lastSample[1] = Nav.pvtManager.getLongitude();
        lastSample[2] = Nav.pvtManager.getHeading();
        lastSample[3] = Nav.pvtManager.getSpeed();
        // Sets the top bit of the flags word to mark a value taken from pvtManager; a buffered
        // sample copies its flags of 0 over it. The time delta keeps its previous value.
        lastSample[4] |= 0x80000000;
        return lastSample;
    }

    public final long getSpeed() {
        return speed;
    }
    
}
