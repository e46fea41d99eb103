/*
 * Holds a fixed grid width, height and level, plus a track point array that can be replaced;
 * setItems keeps the reference it is given, so later changes to that array show through getItems.
 */
package unnamed;

public final class TileHeader
{
	private short width;
	private short height;
	private byte level;
	private TrackPoint[] items;

	public TileHeader(short gridW, short gridH, byte level)
	{
		width = gridW;
		height = gridH;
		this.level = level;
	}

	public final short getWidth()
	{
		return width;
	}

	public final short getHeight()
	{
		return height;
	}

	public final byte getLevel()
	{
		return level;
	}

	public final void setItems(TrackPoint[] records)
	{
		items = records;
	}

	public final TrackPoint[] getItems()
	{
		return items;
	}
}
