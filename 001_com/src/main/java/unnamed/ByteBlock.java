/*
 * Holds a byte array; its `find` never matches and returns -1.
 */
package unnamed;

public final class ByteBlock implements Callback {
	private byte[] data;

	public ByteBlock(byte[] data) {
		this.data = data;
	}

	public final byte[] getData() {
		return this.data;
	}

	@Override
	public final int find(Object value) {
		return -1;
	}
}
