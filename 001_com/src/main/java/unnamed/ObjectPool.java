/*
 * Keeps up to five recycled Drawables in a stack guarded by the pool array's monitor; acquire pops
 * the most recently released one or else falls back to BaseScreenHost.currentScreen(), and release
 * pushes only while a slot is free.
 */
package unnamed;

public final class ObjectPool {
    private static Drawable[] pool = new Drawable[5];
    private static int poolSize = 0;

    protected static Drawable acquire() {
        Drawable d = null;
        Object o = pool;
        synchronized (o) {
            if (poolSize > 0) {
                poolSize--;
                d = pool[poolSize];
                pool[poolSize] = null;
            } else {
                d = BaseScreenHost.currentScreen();
            }
        }
        // onAcquire runs outside the lock, on both the pooled and the fallback object.
        d.onAcquire();
        return d;
    }

    protected static void release(Drawable d) {
        Object o = pool;
        synchronized (o) {
            if (poolSize < pool.length) {
                d.onRecycle();
                pool[poolSize] = d;
                poolSize++;
            }
        }
    }
}
