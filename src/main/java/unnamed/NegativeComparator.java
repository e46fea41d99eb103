/*
 * Feature whose compareTo always returns -1; the constructor data is ignored.
 */
package unnamed;

public final class NegativeComparator implements Feature {

   public NegativeComparator(byte[] data) {
   }

   public final int compareTo(Object other) {
      return -1;
   }
}
