package unnamed;

/**
 * owner.defaultValue is the list head, and owner.entries indexes the nodes whose key is non-null.
 */
public abstract class ListNode {
    private ObjectMap owner;
    public ListNode next;
    public ListNode prev;

    public ListNode(ObjectMap m) {
        this.owner = m;
    }

    public Object getKey() {
        return null;
    }

    /**
     * Moves the head on when this node is the head, then fully detaches the node and drops its
     * key.
     */
    public final void remove() {
        if (this == this.owner.defaultValue) {
            this.owner.defaultValue = this.next;
        }
        if (this.prev != null) {
            this.prev.next = this.next;
        }
        if (this.next != null) {
            this.next.prev = this.prev;
        }
        this.prev = null;
        this.next = null;
        if (getKey() != null) {
            this.owner.entries.remove(getKey());
        }
    }

    /**
     * n must be detached. Its key entry points to n afterwards.
     */
    public final void insertAfter(ListNode n) {
        if (this.next != null) {
            this.next.prev = n;
        }
        n.next = this.next;
        this.next = n;
        n.prev = this;
        Object key = n.getKey();
        if (key != null) {
            this.owner.entries.put(key, n);
        }
    }

    /**
     * remove clears next and the key entry, so both are restored afterwards. Does nothing when
     * this node is already the head.
     */
    public final void moveToFront() {
        if (this != this.owner.defaultValue) {
            remove();
            this.next = this.owner.defaultValue;
            if (this.owner.defaultValue != null) {
                this.owner.defaultValue.prev = this;
            }
            this.owner.defaultValue = this;
            Object key = getKey();
            if (key != null) {
                this.owner.entries.put(key, this);
            }
        }
    }
}
