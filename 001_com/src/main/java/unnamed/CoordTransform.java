package unnamed;

/**
 * Results are int arrays; callers read index 0 as x and index 1 as y.
 */
public interface CoordTransform {

	/**
	 * Transforms a single coordinate pair.
	 *
	 * @return transformed {x,y} coordinates
	 */
	int[] transformPoint(int xOrgLat, int yOrgLon);

	/**
	 * Transforms an array of coordinates.
	 */
	int[] transformPoints(int[] coords);
}
