/*
 * FIFO queue backed by a Vector. Enqueue, dequeue, peek and isEmpty synchronize on the instance,
 * so threads sharing it see one consistent order. Dequeue and peek return null when the queue is
 * empty.
 */
package unnamed;

import java.util.Vector;

public class SyncQueue {
   protected Vector items = new Vector();

   /**
    * A null element that was enqueued also comes back as null, which looks the same as an empty
    * queue.
    */
   public final synchronized Object dequeue() {
      if(this.items.isEmpty()) {
         return null;
      } else {
         Object first = this.items.firstElement();
         this.items.removeElementAt(0);
         return first;
      }
   }

   public final synchronized void enqueue(Object p) {
      this.items.addElement(p);
   }

   public final synchronized boolean isEmpty() {
      return this.items.isEmpty();
   }

   public final synchronized Object peek() {
      if(this.items.isEmpty()) {
         return null;
      } else {
         return this.items.firstElement();
      }
   }

   public String toString() {
      return this.items.toString();
   }
}
