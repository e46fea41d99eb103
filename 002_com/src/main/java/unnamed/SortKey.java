/*
 * Sorts keys in descending key order and places them ahead of line and polygon shapes. Against any
 * other type, it compares as equal.
 */
package unnamed;

/**
 * Draw item for line sorting
 */
public final class SortKey implements Primitive {
	private int key;
	private int value;
	
	
	public SortKey(int theKey, int logZoom, int lType, int targetLine) {		
		key = theKey;
		value = targetLine;		
	}
	
	public final int getValue() {
		return value;
	}
	
	
	public final int compareTo(Object other) {
		int result = 0;
		if (other instanceof SortKey) {
			// A larger key on the other side returns 1, so an ascending sort puts the larger key
			// first.
			if (((SortKey) other).key > key)
				result = 1;
			else if (((SortKey) other).key == key)
				result = 0;
			else
				result = -1;
		} else if (other instanceof LineShape || other instanceof PolygonShape) {
			result = -1;
		}
		
		return result;
	}
}
