/*
 * Keeps up to five released MapRenderer instances for reuse, with a lock on the pool array
 * guarding both methods. acquire pops the most recently released renderer, or takes a new one from
 * MpmThreedModule.getModel when the pool is empty, then calls onAcquire outside the lock. release
 * calls onRelease and stores the renderer only while a slot is free; otherwise the renderer is
 * simply not kept.
 */
package com.garmin.obn.client.mpm.threed;

public final class ObjectPool {
    private static MapRenderer[] pool = new MapRenderer[5];
    private static int poolSize;

    protected static MapRenderer acquire() {
        MapRenderer mapRenderer = null;
        synchronized (ObjectPool.pool) {
            if (ObjectPool.poolSize > 0) {
                mapRenderer = ObjectPool.pool[--ObjectPool.poolSize];
                ObjectPool.pool[ObjectPool.poolSize] = null;
            }
            else {
                mapRenderer = MpmThreedModule.getModel();
            }
        }
        mapRenderer.onAcquire();
        return mapRenderer;
    }

    protected static void release(final MapRenderer mapRenderer) {
        synchronized (ObjectPool.pool) {
            if (ObjectPool.poolSize < ObjectPool.pool.length) {
                mapRenderer.onRelease();
                ObjectPool.pool[ObjectPool.poolSize++] = mapRenderer;
            }
        }
    }
}
