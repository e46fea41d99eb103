package unnamed;

/**
 * Tile image at a grid position, ordered by priority.
 */
final class QueueItem
	implements Ordered
{
	private int zoom;
	private int x;
	private int y;
	private boolean visited;
	private boolean dirty;
	private boolean done;
	private int path[];
	private int priority;

	public QueueItem(TileLayer renderer, int zoom, int x, int y)
	{
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	/**
	 * Lower priority sorts first. Any image compares greater than null. A non-QueueItem argument
	 * throws ClassCastException.
	 */
	public final int compareTo(Object obj)
	{
		if (obj == null)
		{
			return 1;
		}
		QueueItem other;
		if ((other = (QueueItem)obj).priority < priority)
		{
			return 1;
		}
		return other.priority <= priority ? 0 : -1;
	}

	final int[] getPath()
	{
		return path;
	}

	final boolean isVisited()
	{
		return visited;
	}

	/**
	 * Setters return the stored value so they can be used inside expressions.
	 */
	final boolean setVisited(boolean value)
	{
		visited = value;
		return value;
	}

	final int getX()
	{
		return x;
	}

	final int getY()
	{
		return y;
	}

	final int[] setPath(int[] value)
	{
		path = value;
		return value;
	}

	final int setScore(int value)
	{
		priority = value;
		return value;
	}

	final int getZoom()
	{
		return zoom;
	}

	final boolean clearDirty(boolean value)
	{
		dirty = false;
		return false;
	}

	final boolean setDone(boolean value)
	{
		done = value;
		return value;
	}

	final boolean isDone()
	{
		return done;
	}

	final boolean isDirty()
	{
		return dirty;
	}
}
