/*
 * Hash callback that ignores its constructor arguments and returns 0 for every value.
 */
package unnamed;

public final class ConstantHashFunction implements Callback {

  public ConstantHashFunction( short usageScope, byte[] parameters )
  {
  }

  public final int computeHash( Object value )
  {
    return 0;
  }

}
