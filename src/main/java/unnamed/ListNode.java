/*
 * A node in a doubly linked list whose head is kept in the owner's defaultValue field, with keyed
 * nodes also indexed by key in the owner's entries table. remove, insertAfter and moveToFront
 * update links, head and index together so they stay in step. Subclasses give a node a key by
 * overriding getKey; a null key keeps the node out of the index.
 */
package unnamed;

public abstract class ListNode {
    private ObjectMap owner;
    public ListNode next;
    public ListNode prev;

    public ListNode(ObjectMap owner) {
        this.owner = owner;
    }

    public Object getKey() {
        return null;
    }

    /**
     * When this node is the head, the head moves to its successor. Both links are then cleared so
     * the node is fully detached, and its index entry is dropped.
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
     * node must be detached. Its key entry points to node afterwards.
     */
    public final void insertAfter(ListNode node) {
        if (this.next != null) {
            this.next.prev = node;
        }
        node.next = this.next;
        this.next = node;
        node.prev = this;
        Object key = node.getKey();
        if (key != null) {
            this.owner.entries.put(key, node);
        }
    }

    /**
     * Does nothing when the node is already the head. remove() drops the index entry, so it is put
     * back after relinking; prev is already null from remove(), as the head requires.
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
