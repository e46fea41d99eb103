/*
 * Holds one layer's features in parallel arrays: a flat x,y coordinate list read pointCounts[j]
 * points per feature, with a style and a name index per feature, plus per-feature cache slots.
 * Getters return the stored arrays themselves, so changes made through them are shared.
 */
package unnamed;

public final class FeatureBlock {
	private short priority;
	private short[] coordinates;
	private short[] pointCounts;
	private short[] styles;
	private byte[][] cachedBytes;
	private int[][][] cachedGeometry;
	private short[] nameIndices;

	public final void setPriority(short priority) {
		this.priority = priority;
	}

	public final short getPriority() {
		return this.priority;
	}

	public final void setStyles(short[] styles) {
		this.styles = styles;
	}

	public final short[] getStyles() {
		return this.styles;
	}

	/**
	 * Also replaces both caches with empty arrays of one slot per feature; until this is called
	 * the caches are null.
	 */
	public final void setPointCounts(short[] pointCounts) {
		this.pointCounts = pointCounts;
		this.cachedBytes = new byte[pointCounts.length][];
		this.cachedGeometry = new int[pointCounts.length][][];
	}

	public final short[] getPointCounts() {
		return this.pointCounts;
	}

	public final void setCoordinates(short[] coordinates) {
		this.coordinates = coordinates;
	}

	public final short[] getCoordinates() {
		return this.coordinates;
	}

	public final byte[][] getCachedBytes() {
		return this.cachedBytes;
	}

	public final int[][][] getCachedGeometry() {
		return this.cachedGeometry;
	}

	public final void setNameIndices(short[] nameIndices) {
		this.nameIndices = nameIndices;
	}

	public final short[] getNameIndices() {
		return this.nameIndices;
	}
}
