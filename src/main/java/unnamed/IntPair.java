/*
 * Holds two ints from the first and third constructor arguments.
 */
package unnamed;

public final class IntPair {

	private int first;
	private int second;

	public IntPair(int a, int b, int c) {
		first = a;
		second = c;
	}

	public final int getFirst() {
		return first;
	}

	public final int getSecond() {
		return second;
	}

}
