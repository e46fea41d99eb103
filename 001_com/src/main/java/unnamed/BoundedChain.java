/*
 * Stores 2D integer points in parallel arrays and links them into a ring with next and previous
 * indices, so triangles can be added one at a time by inserting each new apex into an existing
 * edge. A running bounding box of all stored points is kept beside the ring. `reset` must run
 * before the first `addSegment`, and `exportSegments` reads the ring back by walking previous
 * links from slot 0.
 */
package unnamed;

public final class BoundedChain {
	/**
	 * Bounding box of stored points; `reset` sets these to inverted extremes so the first real
	 * point replaces them.
	 */
	private int maxFirst;
	private int minFirst;
	private int maxSecond;
	private int minSecond;
	private int size;
	/**
	 * Slot i holds one point, and `nextLinks`/`prevLinks` give its neighbours in the ring; slots
	 * fill in insertion order up to the fixed length of 1024.
	 */
	private int[] firstValues = new int[1024];
	private int[] secondValues = new int[1024];
	private int[] nextLinks = new int[1024];
	private int[] prevLinks = new int[1024];

	public BoundedChain() {
		this.reset();
		new Stub(this, 1);
		new Stub(this, 2);
		new Stub(this, 3);
		new Stub(this, 4);
		new Stub(this, 5);
	}

	public final void reset() {
		this.size = 0;
		this.maxFirst = Integer.MIN_VALUE;
		this.minFirst = Integer.MAX_VALUE;
		this.maxSecond = Integer.MIN_VALUE;
		this.minSecond = Integer.MAX_VALUE;
	}

	/**
	 * Returns the point count after the call, which is unchanged when the triangle is skipped.
	 */
	public final int addSegment(int firstA, int secondA, int firstB, int secondB, int firstC, int secondC) {
		// A triangle with two equal corners is ignored entirely.
		if ((firstA == firstB && secondA == secondB) || (firstB == firstC && secondB == secondC)
				|| (firstA == firstC && secondA == secondC)) {
			return this.size;
		}
		// The first triangle builds the ring: next runs 0→2→1→0 and previous runs 0→1→2→0, which
		// are inverses of each other.
		if (this.size == 0) {
			this.minFirst = firstA;
			this.maxFirst = firstA;
			this.minSecond = secondA;
			this.maxSecond = secondA;
			this.nextLinks[0] = 2;
			this.firstValues[0] = firstA;
			this.secondValues[0] = secondA;
			this.prevLinks[0] = 1;
			if (firstB > this.maxFirst) {
				this.maxFirst = firstB;
			}
			if (firstB < this.minFirst) {
				this.minFirst = firstB;
			}
			if (secondB > this.maxSecond) {
				this.maxSecond = secondB;
			}
			if (secondB < this.minSecond) {
				this.minSecond = secondB;
			}
			this.nextLinks[1] = 0;
			this.firstValues[1] = firstB;
			this.secondValues[1] = secondB;
			this.prevLinks[1] = 2;
			if (firstC > this.maxFirst) {
				this.maxFirst = firstC;
			}
			if (firstC < this.minFirst) {
				this.minFirst = firstC;
			}
			if (secondC > this.maxSecond) {
				this.maxSecond = secondC;
			}
			if (secondC < this.minSecond) {
				this.minSecond = secondC;
			}
			this.nextLinks[2] = 1;
			this.firstValues[2] = firstC;
			this.secondValues[2] = secondC;
			this.prevLinks[2] = 0;
			this.size = 3;
			return this.size;
		}
		// Look for the edge A-B among at most four edges starting before the last point and insert C into it
		int index;
		// The search starts at the predecessor of the most recently added point, so it only finds
		// edges near that point.
		final int start = index = this.prevLinks[this.size - 1];
		int attempts = 0;
		do {
			final int firstAInside = this.firstValues[index];
			final int secondAInside = this.secondValues[index];
			final int previousIndex = index;
			index = this.nextLinks[index];
			final int firstBInside = this.firstValues[index];
			final int secondBInside = this.secondValues[index];
			// The edge matches in either direction, for example A=(1,0),B=(0,0) matches a stored
			// edge (0,0)→(1,0).
			if ((firstA == firstAInside && secondA == secondAInside && firstB == firstBInside
					&& secondB == secondBInside) || (firstA == firstBInside && secondA == secondBInside
					&& firstB == firstAInside && secondB == secondAInside)) {
				// C is spliced between `previousIndex` and `index` in both link arrays, keeping
				// next and previous consistent.
				this.nextLinks[this.size] = index;
				this.firstValues[this.size] = firstC;
				this.secondValues[this.size] = secondC;
				this.prevLinks[this.size] = previousIndex;
				this.nextLinks[previousIndex] = this.size;
				this.prevLinks[index] = this.size;
				this.size++;
				if (firstC > this.maxFirst) {
					this.maxFirst = firstC;
				}
				if (firstC < this.minFirst) {
					this.minFirst = firstC;
				}
				if (secondC > this.maxSecond) {
					this.maxSecond = secondC;
				}
				if (secondC < this.minSecond) {
					this.minSecond = secondC;
				}
				return this.size;
			}
		} while (++attempts < 4 && index != start);
		return this.size;
	}

	/**
	 * The output arrays need room for `size` entries. For the first triangle A,B,C, the walk
	 * visits 0, 1, 2 and returns 3, giving A, B, C in that order.
	 */
	public final int exportSegments(int[] firstOut, int[] secondOut) {
		if (this.size == 0) {
			return 0;
		}
		int index = 0;
		int counter = 0;
		while (true) {
			firstOut[counter] = this.firstValues[index];
			secondOut[counter++] = this.secondValues[index];
			index = this.prevLinks[index];
			if (index == 0) {
				return counter;
			}
		}
	}
}
