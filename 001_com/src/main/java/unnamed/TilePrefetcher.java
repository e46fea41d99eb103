/*
 * Walks a path from a given position and issues prefetch requests for the tiles along it, within a
 * budget taken from TileCache.cacheSize and a 500 ms time limit. At each step, expandSearch either
 * follows the points that stay inside an already cached tile, or merges following points into one
 * new request. Requests are filed per segment in rowTables so later calls can issue them again.
 * saveCursor records where a walk stopped, and a later call whose walk leaves its starting segment
 * resumes from that point.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class TilePrefetcher
{
	/**
	 * One table per segment index, whose keys are the PrefetchRequests issued while the walk stood
	 * on that segment.
	 */
	private Hashtable[] rowTables;
	/**
	 * Written by saveCursor with the x, y, segment index and point index of the last stop.
	 */
	private int startCol;
	private int startRow;
	private int endCol;
	private int endRow;
	private PathCursor walker;
	private TileBundle area;

	public TilePrefetcher(TileBundle area)
	{
		this.area = area;
		walker = new PathCursor(area.getRecords(), area.getInts(), 1);
		rowTables = new Hashtable[area.getRecords().length];
	}

	public final void prefetchAround(ZoomLevelPolicy policy, int col, int row, int segment, int segCount, int desired)
	{
		long startTime = System.currentTimeMillis();
		Hashtable accumulator = new Hashtable();
		// A cacheSize of 20 gives a budget of 15, and 5 or less gives 0, so nothing is fetched;
		// without high detail the budget is capped at 3.
		int budget = TileCache.cacheSize > 5 ? TileCache.cacheSize - 5 : 0;
		if (!policy.isHighDetail() && budget > 3)
			budget = 3;
		if (budget == 0)
			return;
		walker.reset();
		walker.seekTo(col, row, segment, segCount);
		int startSeg = walker.getSegmentIndex();
		// done becomes true once the budget is met, the path ends or 500 ms have passed, and the
		// loop also stops when the walk moves past the starting segment.
		boolean done = accumulator.size() >= budget || !expandSearch(walker, policy, desired, accumulator) ||
					   System.currentTimeMillis() - startTime > 500L;
		while (!done && walker.getSegmentIndex() == startSeg)
		{
			done = accumulator.size() >= budget || !expandSearch(walker, policy, desired, accumulator) ||
				   System.currentTimeMillis() - startTime > 500L;
		}
		if (done)
		{
			saveCursor(walker);
		}
		else
		{
			// the walk left the starting segment: reuse requests recorded for later segments first
			Hashtable rowTable = null;
			int i = startSeg + 1;
			// Issues the saved requests of later segments again, in Hashtable key order, until the
			// budget fills; if 500 ms pass, it returns without saving the cursor.
			for (int size = rowTables.length; i < size && accumulator.size() < budget; i++)
			{
				if ((rowTable = rowTables[i]) != null)
				{
					Enumeration e = rowTable.keys();
					while (e.hasMoreElements() && accumulator.size() < budget) 
					{
						PrefetchRequest entry;
						(entry = (PrefetchRequest) e.nextElement()).request();
						accumulator.put(entry.getKey(), Boolean.TRUE);
					}
				}
				if (System.currentTimeMillis() - startTime > 500L)
					return;
			}

			// A saved position of 0,0 counts as nothing saved yet, so the current position is
			// stored before resuming.
			if (startCol == 0 && startRow == 0)
				saveCursor(walker);
			// Any budget left is spent continuing the walk from the saved cursor, after which the
			// new stop point is saved.
			if (accumulator.size() < budget)
			{
				done = false;
				walker.reset();
				walker.seekTo(endCol, endRow, startCol, startRow);
				done = accumulator.size() >= budget || !expandSearch(walker, policy, desired, accumulator) ||
					   System.currentTimeMillis() - startTime > 500L;

				while (!done)
					done = accumulator.size() >= budget || !expandSearch(walker, policy, desired, accumulator) ||
						   System.currentTimeMillis() - startTime > 500L;
				
				saveCursor(walker);
			}
		}
	}

	private void saveCursor(PathCursor iterator)
	{
		startCol = iterator.getX();
		startRow = iterator.getY();
		endCol = iterator.getSegmentIndex();
		endRow = iterator.getPointIndex();
	}

	/**
	 * Returns false only when the path has run out; true means the walk can go on.
	 */
	private boolean expandSearch(PathCursor walker, ZoomLevelPolicy policy, int desired, Hashtable result)
	{
		ScaledBounds bounds;
		int gx = walker.getX();
		int gy = walker.getY();
		int seg = walker.getSegmentIndex();
		int realLevel = policy.getZoomLevel(seg, desired) & 0xFF;
		ScreenRect rect = (bounds = MapConfig.getLevel(realLevel)).computeRect(gx, gy, 67174);
		// A cached tile that already covers the current point gets no request.
		TileBundle known = TileCache.getInstance().getCachedTile(rect, bounds.label, null);
		if (known == null)
		{
			// merge following path points into one request while they share a level and fit in one tile
			ScaledBounds firstBounds;
			int gx1, gy1, segIdx2;
			gx1 = walker.getX();
			gy1 = walker.getY();
			segIdx2 = walker.getSegmentIndex();
			ScreenRect stepRect = (firstBounds = MapConfig.getLevel(realLevel = policy.getZoomLevel(segIdx2, desired) & 0xFF)).computeRect(gx1, gy1, 67174);
			String refLabel = firstBounds.label;
			int spanMinX = stepRect.getMinX();
			int spanMinY = stepRect.getMinY();
			int spanMaxX = stepRect.getOriginX();
			int spanMaxY = stepRect.getOriginY();
			boolean more = true;
			do
			{
				if (!walker.advance())
				{
					more = false;
					break;
				}
				gx1 = walker.getX();
				gy1 = walker.getY();
				segIdx2 = walker.getSegmentIndex();
				ScaledBounds stepBounds;
				if ((stepBounds = MapConfig.getLevel(realLevel = policy.getZoomLevel(segIdx2, desired) & 0xFF)).label != refLabel)
					break;
				int stepMinX;
				int stepMinY;
				int stepMaxX;
				int stepMaxY;
				stepRect = stepBounds.computeRect(gx1, gy1, 67174);
				stepMinX = stepRect.getMinX();
				stepMinY = stepRect.getMinY();
				stepMaxX = stepRect.getOriginX();
				stepMaxY = stepRect.getOriginY();
				int minX = stepMinX < spanMinX ? stepMinX : spanMinX;
				int minY = stepMinY < spanMinY ? stepMinY : spanMinY;
				int maxX = stepMaxX > spanMaxX ? stepMaxX : spanMaxX;
				int maxY = stepMaxY > spanMaxY ? stepMaxY : spanMaxY;
				// Halving each term before adding keeps the sum from overflowing; 11 and 21 give 5
				// + 10 = 15.
				int midX = (maxX >> 1) + (minX >> 1);
				int midY = (maxY >> 1) + (minY >> 1);
				ScreenRect centered = new ScreenRect(midX - (stepBounds.maxHalfWidth >> 1), midY - (stepBounds.maxHalfHeight >> 1), midX + (stepBounds.maxHalfWidth >> 1), midY + (stepBounds.maxHalfHeight >> 1));
				// The merged span is kept only if it fits inside a box one maxHalfWidth wide and
				// one maxHalfHeight tall centred on its midpoint; otherwise the span stays as it
				// was before this point.
				if (!centered.contains(minX, minY) || !centered.contains(maxX, maxY))
					break;
				spanMinX = minX;
				spanMinY = minY;
				spanMaxX = maxX;
				spanMaxY = maxY;
			} while (true);
			// Requests the centre of the span at the level last computed, filed under the segment
			// of the last point examined.
			PrefetchRequest entry = new PrefetchRequest(this, (spanMinX >> 1) + (spanMaxX >> 1), (spanMinY >> 1) + (spanMaxY >> 1), realLevel);
			entry.request();
			if (rowTables[segIdx2] == null)
				rowTables[segIdx2] = new Hashtable();
			rowTables[segIdx2].put(entry, Boolean.TRUE);
			result.put(entry.getKey(), Boolean.TRUE);
			if (!more)
				return false;
		}
		else
		{
			return isStillInside(known, bounds.label, walker, policy, desired, result);
		}
		return true;
	}

	/**
	 * Advances the walker while each point has the same level label and its rectangle stays inside
	 * the tile; returns true at the first point that leaves, and false when the path ends.
	 */
	private static boolean isStillInside(TileBundle tile, String tag, PathCursor walker, ZoomLevelPolicy policy, int desired, Hashtable result)
	{
		int bounds[] = tile.getBounds();
		ScreenRect rect = new ScreenRect(bounds[0], bounds[1], bounds[2], bounds[3]);
		// Here the tile itself is the key, whereas elsewhere request keys are used; both only
		// count toward the budget.
		result.put(tile, Boolean.TRUE);
		do
		{
			int gx = walker.getX();
			int gy = walker.getY();
			ScaledBounds levelBounds;
			if ((levelBounds = MapConfig.getLevel(policy.getZoomLevel(walker.getSegmentIndex(), desired) & 0xFF)).label != tag)
				return true;
			ScreenRect stepRect = levelBounds.computeRect(gx, gy, 67174);
			if (!rect.contains(stepRect.getMinX(), stepRect.getMinY()) || !rect.contains(stepRect.getOriginX(), stepRect.getOriginY()))
				return true;
		} while (walker.advance());
		return false;
	}

	public final TileBundle getArea()
	{
		return area;
	}
}
