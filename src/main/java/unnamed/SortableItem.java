package unnamed;

/**
 * Keeps none of its constructor arguments, so all instances hold the same state.
 */
public final class SortableItem implements Feature  {
	private SortableItem(String name, int startVertex, int endVertex, int flags, boolean synthetic) {
	}

	public SortableItem(String name, int startVertex, int endVertex) {
		this(name, 0, 0, 0, false);
	}

	/**
	 * Always orders this item after the other one.
	 */
	public final int compareTo(Object other) {
		return 1;
	}
}
