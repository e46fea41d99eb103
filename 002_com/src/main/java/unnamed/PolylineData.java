package unnamed;

/**
 * Holds arrays by reference. The getters return the stored arrays themselves, so callers share and
 * can change them.
 */
public final class PolylineData {
	private short[] yCoords;
	private short[] xCoords;
	private short[] flags;
	private short[] labels;
	private byte[][] textureData;
	private int[][][] clipData;
	private short zoomLevel;
	
	/**
	 * Set the zoom level of this data
	 */
	public final void setZoomLevel(short level) {
		zoomLevel = level;
	}
	
	/**
	 * Get the zoom level
	 */
	public final short getZoomLevel() {
		return zoomLevel;
	}
	
	
	/**
	 * Set the x-coordinate array
	 */
	public final void setXCoords(short[] xValues) {
		xCoords = xValues;
	}
	
	/**
	 * Get the x-coordinates
	 */
	public final short[] getXCoords() {
		return xCoords;
	}
	
	/**
	 * Set the y-coordinates and allocate the per-entry tables
	 */
	public final void setYCoords(short[] yValues) {
		// The texture and clip tables get one empty slot per y entry. Call this before reading
		// those tables, which are null until then. Calling it again discards their contents.
		yCoords = yValues;
		
		textureData = new byte[yValues.length][];
		clipData = new int[yValues.length][][];
	}
	
	/**
	 * get the y-coordinates
	 */
	public final short[] getYCoords() {
		return yCoords;
	}


	/**
	 * Set the flags
	 */
	public final void setFlags(short[] flagVals) {
		flags = flagVals;
	}

	/**
	 * Get the flags
	 */
	public final short[] getFlags() {
		return flags;
	}

	/**
	 * Get the texture table
	 */
	public final byte[][] getTextureData() {
		return textureData;
	}

	/**
	 * Get the clip table
	 */
	public final int[][][] getClipData() {
		return clipData;
	}

	/**
	 * Set the labels
	 */
	public final void setLabels(short[] labelData) {
		labels = labelData;
	}


	/**
	 * Get the labels
	 */
	public final short[] getLabels() {
		return labels;
	}

}
