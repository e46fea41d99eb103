/*
 * Feature whose compareTo always returns 0, so every object compares equal; the constructor data
 * is ignored.
 */
package unnamed;

public final class ZeroComparator implements Feature {

   public ZeroComparator(byte[] data) {
   }

   public final int compareTo(Object other) {
      return 0;
   }
}
