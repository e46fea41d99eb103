/*
 * Feature holding a start and an end index; TileTransform filters it by the coordinate at its end
 * index.
 */
package unnamed;

public final class IndexRange implements Feature {
	private int start;
	private int end;

	public IndexRange(int start, int unused1, int unused2, int end) {
		this.start = start;
		this.end = end;
	}

	public final int getEnd() {
		return this.end;
	}

	/**
	 * Orders by start, descending: start 5 against 9 gives 1. Ranges sort before RankedItem and
	 * TileKey.
	 */
	public final int compareTo(Object o) {
		int result = 0;
		if (o instanceof IndexRange) {
			IndexRange other = (IndexRange) o;
			result = other.start > this.start ? 1 : (other.start == this.start ? 0 : -1);
		} else if (o instanceof RankedItem || o instanceof TileKey) {
			result = -1;
		}
		return result;
	}
}
