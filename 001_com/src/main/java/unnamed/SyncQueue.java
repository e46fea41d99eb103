/*
 * A first-in, first-out queue over a Vector, where every method except toString takes the queue's
 * lock. dequeue and peek return null when the queue is empty, so a queued null cannot be told
 * apart from an empty queue.
 */
package unnamed;

import java.util.Vector;

public class SyncQueue {

    protected Vector items = new Vector();

    public final synchronized Object dequeue() {
        if (this.items.isEmpty()) {
            return null;
        }
        Object o = this.items.firstElement();
        this.items.removeElementAt(0);
        return o;
    }

    public final synchronized void enqueue(Object item) {
        this.items.addElement(item);
    }

    public final synchronized boolean isEmpty() {
        return this.items.isEmpty();
    }

    public final synchronized Object peek() {
        if (this.items.isEmpty()) {
            return null;
        }
        return this.items.firstElement();
    }

    public String toString() {
        return this.items.toString();
    }
}
