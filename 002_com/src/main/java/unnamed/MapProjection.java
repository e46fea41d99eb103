package unnamed;

import java.util.Vector;

/**
 * Projection between world and screen coordinates for map data
 */
public final class MapProjection {
	/** Data to project */
	public MapData source;

    /**
     * Filled by computeLayout from the source primitives.
     */
    public Primitive[] items;
	
	private int centerX;
	private int centerY;
	private int sinAngle;
	
	private int cosAngle;
	private int stepX;
	private int stepY;
	private int minX;
	private int maxX;
	private int paddedMaxX;
	private int paddedMaxY;
	private int minY;
	private int maxY;
	private int originX;
	private int originY;
	private int rotation;

	public int[] projectedCoords;
	public int[] extraCoords;
	

	/**
	 * Initialize the projection system
	 * @param in Data to project
	 * @param ti Divisor for the vertical extent
	 * @param te Divisor for the horizontal extent
	 * @param xo X origin
	 * @param yo Y origin
	 * @param rot Zoom level index
	 */
	public MapProjection(MapData in, int ti, int te, int xo, int yo, int rot) {
		source = in;
		int[] bounds = in.getBounds();
		// The sum is taken in long so two large bounds cannot overflow before halving;
		// 2,000,000,000 and 2,000,000,000 give 2,000,000,000.
		centerX = (int)(((long)bounds[0] + (long)bounds[2]) / 2L);
		centerY = (int)(((long)bounds[1] + (long)bounds[3]) / 2L);
		
		source = in;
		
		// Only showPolygons is used from the level settings here.
		SizeInfo tei = ZoomLevels.getLevel(rot);
		
		minX = bounds[0];
		maxX = bounds[2];
		paddedMaxX = bounds[2];
		minY = bounds[1];
		maxY = bounds[3];
		paddedMaxY = bounds[3];
		
		originX = xo;
		originY = yo;
		// Rotation is always zero in both constructors, so the sin and cos terms are the same for
		// every projection.
		rotation = 0;

		// With rotate false the filtering block never runs, so items is the full primitive list.
		computeLayout(ti, te, false, tei.showPolygons);
	}


	/**
	 * Initialize projection system
	 * @param where Items to project
	 * @param ti Divisor for the vertical extent
	 * @param te Divisor for the horizontal extent
	 * @param xo X Origin
	 * @param yo Y Origin
	 * @param xc X center
	 * @param yc Y center
	 * @param rot Zoom level index
	 */
	public MapProjection(MapData where, int ti, int te, int xo, int yo, int xc, int yc, int rot, int fact,
                         boolean flag, int rot2) {
		source = where;
		SizeInfo tei = ZoomLevels.getLevel(rot);
		int halfW = tei.halfWidth;
		int halfH = tei.halfHeight;
		
		minX = xc - halfW;
		minY = yc - halfH;
		maxY = yc + halfH;
		maxX = xc + halfW;
		paddedMaxX = xc + halfW;
		paddedMaxY = yc + halfH;
		centerX = xc;
		centerY = yc;
		
		originX = xo;
		originY = yo;
		rotation = 0;

		computeLayout(ti, te, false, tei.showPolygons);
	}


	/**
	 * Set up the projection system
	 * @param tilex Divisor for the vertical extent
	 * @param tiley Divisor for the horizontal extent
	 * @param rotate Keep only items with a point inside the padded bounds
	 * @param filter Include polygon shapes
	 */
	private void computeLayout(int tilex, int tiley, boolean rotate, boolean filter) {
		// stepX comes from the vertical extent and stepY from the horizontal one. A zero divisor
		// throws ArithmeticException.
		stepX = (maxY - minY) / tilex;
		stepY = (maxX - minX) / tiley;
		
		// Only a step below Short.MAX_VALUE is scaled by the cosine of centerX >> 16. The result
		// keeps the low 16 bits of its integer part.
		if (stepX < Short.MAX_VALUE) {
			int delta = FixedPoint.divide(stepX << 16, FixedPoint.cos(centerX >> 16));
			stepX = (delta >> 16) & 65535;
		}

		sinAngle = FixedPoint.sin(rotation);
		cosAngle = FixedPoint.cos(rotation);

		if (source != null)
			items = source.getPrimitives();
		
		if (rotate && source != null) {
			projectedCoords = source.getCoordinates();
			// The bounds are padded by 20000 on every side before the containment test.
			int map = minX - 20000;
			int min = minY - 20000;
			int maxa = paddedMaxX + 20000;
			int maxb = paddedMaxY + 20000;
			Bounds bounds = new Bounds(map, min, maxa, maxb);
			Vector<Primitive> useable = new Vector<>(items.length);
			for (int p = 0; p < items.length; ++p) {
				// Polygons are dropped entirely when filter is false.
				if (!filter && items[p] instanceof PolygonShape)
					continue;
					
				int[] points = null;
				
				if (items[p] instanceof LineShape) {
					points = ((LineShape) items[p]).getPointIndices();
				} else if (items[p] instanceof PolygonShape) {
					points = ((PolygonShape) items[p]).getPointIndices();
				} else if (items[p] instanceof PointShape) {
					PointShape ptshp = (PointShape) items[p];
					points = new int[1];
					points[0] = ptshp.getPointIndex();
				} else if (items[p] instanceof SortKey) {
					points = new int[1];
					points[0] = ((SortKey) items[p]).getValue();
				}

				if (points != null) {					
					for(int i = 0; i < points.length; ++i) {
						// Coordinates are interleaved, so point i has x at 2i and y at 2i + 1.
						if (bounds.contains(projectedCoords[points[i] << 1], projectedCoords[(points[i] << 1) + 1])) {
							useable.addElement(items[p]);
							break;
						}
					}
				}
			}
			
			items = new Primitive[useable.size()];
			
			useable.copyInto(items);
		}
	}


	/**
	 * Map coordinates to world coordinates
	 * @param x X position on screen
	 * @param y Y position on screen
	 * @param buffer Storage array
	 * @param offset Offset into array
	 * @return true if successful
	 */
	public final boolean screenToWorld(int x, int y, int[] buffer, int offset) {
		// stepX and stepY must be nonzero. Both outputs take their rounding sign from the x offset
		// xd.
		long yt = y - centerY;
		yt /= (long)stepX;
		long xd = x - centerX;
		long xt = -(int)(xd / (long)stepY);

		int yr = (int)(yt * (long)cosAngle + xt * (long)sinAngle);
		if (xd > 0L) {
			buffer[offset] = (yr + 16383) / 65535 + originX;
		} else {
			buffer[offset] = (yr - 16383) / 65535 + originX;
		}
		
		int xr = (int)(-yt * (long)sinAngle + xt * (long)cosAngle);
		if (xd > 0L) {
			buffer[offset+1] = (xr + 16383) / 65535 + originY;
		} else {
			buffer[offset+1] = (xr - 16383) / 65535 + originY;
		}
		
		return true;
	}


	/**
	 * Map world coordinates to screen coordinates
	 * @param worldX World X position
	 * @param worldY World Y position
	 * @param buffer Storage array
	 * @param offset Offset into array
	 * @return true if successful
	 */
	public final boolean worldToScreen(int worldX, int worldY, int[] buffer, int offset) {
		int yf = worldX - originX;
		int yr = worldY - originY;
		
		// The products are int, so large offsets wrap. Adding 16383 toward the sign and dividing
		// by 65535 rounds: 114685 becomes 2.
		int rx = yf * cosAngle - yr * sinAngle;
		int sx;
		if (rx > 0) {
			sx = (rx + 16383) / 65535;
		} else {
			sx = (rx - 16383) / 65535;
		}
		
		int ry = yf * sinAngle + yr * cosAngle;
		int sy;
		if (ry > 0) {
			sy = (ry + 16383) / 65535;
		} else {
			sy = (ry - 16383) / 65535;
		}
		
		// The rotated y value drives screen x through stepY, and the rotated x value drives screen
		// y through stepX.
		int px = -sy * stepY;
		int py = sx * stepX;
		buffer[offset] = centerX + px;
		buffer[offset+1] = centerY + py;
		
		return true;
	}

}
