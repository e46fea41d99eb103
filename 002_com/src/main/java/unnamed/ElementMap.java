package unnamed;

import java.util.Hashtable;

/**
 * Keys map to Element values in a Hashtable.
 */
public final class ElementMap {
    
    public Element    value;
    public Hashtable  entries;
    
    //--- constructor ---
    public ElementMap () {
        entries = new Hashtable();
    }

    /**
     * Returns the element stored under the given key.
     */
    public final Element getElement (Object feature) {
        // Returns null when nothing is stored under the key. A null key makes Hashtable.get throw
        // NullPointerException.
        return (Element)entries.get(feature);
    }
}
