/*
 * Stores a triangle's axis-aligned bounding box, computed once, so intersects can cheaply reject a
 * RotatedRect before the exact tests: vertex containment, edge crossings, then whether the box
 * lies wholly inside.
 */
package unnamed;

public final class Triangle
{
	private int ax;
	private int ay;
	private int bx;
	private int by;
	private int cx;
	private int cy;
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;

	public Triangle(int ax, int ay, int bx, int by, int cx, int cy)
	{
		this.ax = ax;
		this.ay = ay;
		this.bx = bx;
		this.by = by;
		this.cx = cx;
		this.cy = cy;
		minX = ax;
		if (bx < minX)
			minX = bx;
		if (cx < minX)
			minX = cx;
		maxX = ax;
		if (bx > maxX)
			maxX = bx;
		if (cx > maxX)
			maxX = cx;
		minY = ay;
		if (by < minY)
			minY = by;
		if (cy < minY)
			minY = cy;
		maxY = ay;
		if (by > maxY)
			maxY = by;
		if (cy > maxY)
			maxY = cy;
	}

	public final boolean intersects(RotatedRect box)
	{
		int boxMaxX = box.getMaxX();
		int boxMaxY = box.getMaxY();
		int boxMinX = box.getMinX();
		int boxMinY = box.getMinY();
		boolean overlap = minX <= boxMaxX && maxX >= boxMinX && minY <= boxMaxY && maxY >= boxMinY;
		if (!overlap)
			return false;
		// A triangle vertex inside the box already means the two overlap.
		if (box.containsPoint(ax, ay) || box.containsPoint(bx, by) || box.containsPoint(cx, cy))
			return true;
		int corners[] = box.getCorners();
		for (int i = 0; i < 4; i++)
		{
			int x0 = corners[i << 1];
			int y0 = corners[(i << 1) + 1];
			// The modulo wraps the last corner back to the first, so i=3 pairs corners 6,7 with
			// 0,1 and all four box edges are tested.
			int x1 = corners[((i << 1) + 2) % 8];
			int y1 = corners[((i << 1) + 3) % 8];
			if (GeometryUtil.segmentsIntersect(ax, ay, bx, by, x0, y0, x1, y1))
				return true;
			if (GeometryUtil.segmentsIntersect(bx, by, cx, cy, x0, y0, x1, y1))
				return true;
			if (GeometryUtil.segmentsIntersect(cx, cy, ax, ay, x0, y0, x1, y1))
				return true;
		}

		// no edge crossings: the box is either fully inside the triangle or outside it
		int pointX = corners[0];
		int pointY = corners[1];
		// With no vertex inside and no crossing, one box corner decides the result: it is inside
		// only if all three cross products share a sign, which holds for either winding.
		int cross1 = (bx - ax) * (pointY - ay) - (by - ay) * (pointX - ax);
		int cross2 = (cx - bx) * (pointY - by) - (cy - by) * (pointX - bx);
		int cross3 = (ax - cx) * (pointY - cy) - (ay - cy) * (pointX - cx);
		boolean allPositive = cross1 > 0 && cross2 > 0 && cross3 > 0;
		boolean allNegative = cross1 < 0 && cross2 < 0 && cross3 < 0;
		return allPositive || allNegative;
	}
}
