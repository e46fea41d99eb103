/*
 * A final class whose only member is a public no-argument constructor.
 */
package unnamed;

import java.util.Hashtable;

public final class Caches {

	public Caches() {
		super();
		new Hashtable();
		new Hashtable();
		new Hashtable();
	}
}
