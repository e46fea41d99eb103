/*
 * Map of LruNode entries keyed by any object, plus a public current node.
 */
package unnamed;

import java.util.Hashtable;

public final class ElementMap {
    public LruNode current;
    public Hashtable entries;

    public ElementMap() {
        this.entries = new Hashtable();
    }

    public final LruNode find(final Object o) {
        return (LruNode) this.entries.get(o);
    }
}
