/*
 * Recycles up to five pooled objects on a static stack guarded by the array's lock. Acquire pops
 * an object or creates one, then prepares it. Release clears an object and pushes it unless the
 * stack is full.
 */
package unnamed;

public final class ObjectPool {
	private static PooledObject[] pool = new PooledObject[5];
	private static int count;

	protected static PooledObject acquire() {
		PooledObject acq;
		
		synchronized (pool) {
			if (count > 0) {
				--count;
				acq = pool[count];
				pool[count] = null;
			} else {
				acq = PoolFactory.create();
			}
		}
		
		acq.prepare();
		
		return acq;
	}
	
	
	protected static void release(PooledObject obj) {
		synchronized (pool) {
			if (count < pool.length) {
				obj.clear();
				pool[count] = obj;
				count++;
			}
		}
	}
	
}
