/*
 * Implements the item-listener callbacks and Runnable. Both callbacks ignore their arguments, run
 * only clears buffer, and the constructor stores the controller and creates an empty queue.
 */
package unnamed;

import java.util.Vector;

public final class Worker implements ItemListener, Runnable {

	private NavMapController engine;
	private ObjectMap queue;
	private int[] buffer;

	public Worker(NavMapController engine) {
		this.engine = engine; 
		queue = new ObjectMap();
	}

	public final void onItemsChanged(Vector updates) {}

	public final void onItemsUpdated(Vector items, int x, int y, int w, int h, int flags) {}

	public final void run() {
		buffer = null;
	}
}
