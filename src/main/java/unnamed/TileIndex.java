/*
 * Holds a tile's zoom level and x and y tile numbers, set only in the constructor and read back
 * through the three getters.
 */
package unnamed;

public final class TileIndex implements Feature {
	private short zoomLevel;
	private int   tileX;
	private int   tileY;
	
	public TileIndex(short zoomLevel, int tileX, int tileY) {
		this.zoomLevel = zoomLevel;
		this.tileX     = tileX;
		this.tileY     = tileY;
	}
	
	public final int getTileX() {
		return this.tileX;
	}
	
	public final int getTileY() {
		return this.tileY;
	}
	
	public final short getZoomLevel() {
		return this.zoomLevel;
	}

    public final int compareTo(Object other) {
        throw new IllegalStateException("The comparison ordering to be used for this method still needs to be defined.");
    }
}
