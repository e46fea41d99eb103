/*
 * Pairs a one-byte type tag with a raw byte array. compareTo returns 0, so every instance orders
 * as equal.
 */
package unnamed;

public final class TypedData
  implements Feature
{

  private byte   type;
  private byte[] data;

  public TypedData( byte type, byte[] rawBytes ) {
    this.type = type;
    this.data = rawBytes;
  }

  public final byte getType() {
    return type;
  }

  public final byte[] getData() {
    return data;
  }

  public final int compareTo( Object other ) {
    return 0;
  }

}
