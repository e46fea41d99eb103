/*
 * Callback that ignores its constructor arguments; matches returns -1 for any input.
 */
package unnamed;

public final class NullTagFilter
implements Callback {
	public NullTagFilter(byte tag, byte[] value) {
	}
	
	public final int matches(Object unused) {
		return -1;
	}
}
