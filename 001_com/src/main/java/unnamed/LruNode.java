package unnamed;

/**
 * Node of a doubly linked LRU list whose head and key index are kept in an {@link ElementMap}.
 */
public abstract class LruNode {

    /**
     * guardian.current is the list head and guardian.entries the key index.
     */
    private ElementMap guardian;
    public LruNode next;
    public LruNode prev;


    /**
     * @param sync the map holding the list head and the key index
     */
    public LruNode(ElementMap sync) {
        this.guardian = sync;
    }



    /**
     * A null key means the node is linked but never entered in the index.
     */
    public Object getKey() {
        return null;
    }



    /**
     * Unlinks this node and removes its key from the index.
     */
    public final void remove() {
        // The head moves past this node before unlinking, so it never points at a detached node.
        if (this == this.guardian.current) {
            this.guardian.current = next;
        }
        if (prev != null) prev.next = next;
        if (next != null) next.prev = prev;
        next = prev = null;
        Object key;
        if ((key = getKey()) != null) {
            this.guardian.entries.remove(getKey());
        }
    }


    /**
     * Links the given node directly after this one without unlinking it first, so the node passed
     * must already be detached.
     */
    public final void insertAfter(LruNode lruNode) {
        if (next != null) next.prev = lruNode;
        lruNode.next = next;
        next = lruNode;
        lruNode.prev = this;
        Object key;
        if ((key = lruNode.getKey()) != null) {
            this.guardian.entries.put(key, lruNode);
        }

    }


    /**
     * Does nothing for the head. Otherwise the node is unlinked and re-indexed at the head, since
     * remove() dropped its key.
     */
    public final void moveToFront() {

        if (this != this.guardian.current) {
            // Remove this node from the list...
            remove();
            // ...and insert it at the head.
            this.next = guardian.current;
            if (guardian.current != null) {
                guardian.current.prev = this;
            }
            guardian.current = this;
            Object key;
            if ((key = getKey()) != null) guardian.entries.put(key, this);
        }

    }


}
