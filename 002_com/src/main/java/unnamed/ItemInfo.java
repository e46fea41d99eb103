/*
 * Holds one item's target and anchor map data, style, offset, size and index, all set once in the
 * constructor and read through static accessors that take the instance as an argument.
 */
package unnamed;

final class ItemInfo {
	private MapData anchor;
	private MapData target;
	private int index;
	private SizeInfo style;
	private int offset;
	private int size;


	public ItemInfo(CacheStore store, MapData target, SizeInfo style,
        int offset, int size, int index, MapData anchor) {
		this.target = target;
		this.style = style;
		this.offset = offset;
		this.size = size;
		this.index = index;
		this.anchor = anchor;
	}
	
	@Override
    public String toString() {
		// The item's text is its target's text, so a null target makes this throw
		// NullPointerException.
		return target.toString();
	}

    static MapData getTarget(ItemInfo instance) {
        return instance.target;
    }

    static int getIndex(ItemInfo instance) {
        return instance.index;
    }

    static SizeInfo getStyle(ItemInfo instance) {
        return instance.style;
    }

    static int getOffset(ItemInfo instance) {
        return instance.offset;
    }

    static int getSize(ItemInfo instance) {
        return instance.size;
    }

    static MapData getAnchor(ItemInfo instance) {
        return instance.anchor;
    }
}
