package unnamed;

import java.util.Vector;

public final class Worker implements ListRenderer, Runnable {

	private Game engine;
	private ElementMap queue;
	private int[] buffer;

	public Worker(Game engine) {
		this.engine = engine; 
		queue = new ElementMap();
	}

	public final void update(Vector updates) {}

	public final void layout(Vector items, int x, int y, int w, int h, int flags) {}

	/**
	 * Running only drops the buffer reference; it does no other work.
	 */
	public final void run() {
		buffer = null;
	}
}
