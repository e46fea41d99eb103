/*
 * Takes the map, tile, zoom, scale, mode and view size used for drawing, plus reset, flush and
 * finish calls.
 */
package unnamed;

public interface DrawTarget {
	
	public void setMap(TileData value);
	public void setTile(int value,int val0,int val1);
	public void setZoom(int value);
	public void setScale(int value);
	public void reset();
	public void setMode(int value);
	public void flush();
	public void setWidth(int value);
	public void setHeight(int value);
	public void finish();

}
