/*
 * Constructing one creates three hashtables and keeps no reference to them.
 */
package unnamed;

import java.util.Hashtable;

public final class Startup {
    public Startup() {
        new Hashtable();
        new Hashtable();
        new Hashtable();
    }
}
