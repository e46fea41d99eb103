/*
 * Constructing it creates a Registry and a Caches instance, keeping neither.
 */
package unnamed;

public final class Bootstrap {
	public Bootstrap() {
		new Registry();
		new Caches();
	}
}
