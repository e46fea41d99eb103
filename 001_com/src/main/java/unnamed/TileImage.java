package unnamed;

/**
 * Tile image at a grid position, ordered by priority.
 */
final class TileImage
	implements Orderable
{
	private int id;
	private int x;
	private int y;
	private boolean visible;
	private boolean dirty;
	private boolean loaded;
	private int pixels[];
	private int priority;

	public TileImage(MapTileRenderer renderer, int id, int x, int y)
	{
		this.x = x;
		this.y = y;
		this.id = id;
	}

	/**
	 * Lower priority sorts first. Any image compares greater than null. A non-TileImage argument
	 * throws ClassCastException.
	 */
	public final int compareTo(Object obj)
	{
		if (obj == null)
		{
			return 1;
		}
		TileImage other;
		if ((other = (TileImage)obj).priority < priority)
		{
			return 1;
		}
		return other.priority <= priority ? 0 : -1;
	}

	static int[] getPixels(TileImage image)
	{
		return image.pixels;
	}

	static boolean isVisible(TileImage image)
	{
		return image.visible;
	}

	/**
	 * Setters return the stored value so they can be used inside expressions.
	 */
	static boolean setVisible(TileImage image, boolean value)
	{
		image.visible = value;
		return value;
	}

	static int getX(TileImage image)
	{
		return image.x;
	}

	static int getY(TileImage image)
	{
		return image.y;
	}

	static int[] setPixels(TileImage image, int[] value)
	{
		image.pixels = value;
		return value;
	}

	static int setPriority(TileImage image, int value)
	{
		image.priority = value;
		return value;
	}

	static int getId(TileImage image)
	{
		return image.id;
	}

	static boolean setDirty(TileImage image, boolean value)
	{
		image.dirty = false;
		return false;
	}

	static boolean setLoaded(TileImage image, boolean value)
	{
		image.loaded = value;
		return value;
	}

	static boolean isLoaded(TileImage image)
	{
		return image.loaded;
	}

	static boolean isDirty(TileImage image)
	{
		return image.dirty;
	}
}
