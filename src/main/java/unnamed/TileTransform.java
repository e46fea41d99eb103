/*
 * Converts between map coordinates and screen pixels for one tile. Map offsets from a centre are
 * divided by per-axis scales, rotated by cached sine and cosine, and moved to a screen origin;
 * toMap reverses this. Each constructor sets the extent, centre and origin, then configure derives
 * the scales, caches the trig values and takes the tile's features, cut to those near the extent
 * when asked.
 */
package unnamed;

import com.garmin.obn.client.mapdata.DetailLevel;
import com.garmin.obn.client.mapdata.DetailLevels;
import java.util.Vector;

public final class TileTransform {
	public TileData source;
	private int xScale;
	private int yScale;
	private int rotation;
	/**
	 * 值 cache sin(rotation) 的值。
	 */
	private int sine;
	/**
	 * 值 cache cos(rotation) 的值。
	 */
	private int cosine;
	private int centerX;
	private int centerY;
	private int originX;
	private int originY;
	private int minX;
	private int minY;
	private int maxY;
	private int maxX;
	private int maxXPadded;
	private int maxYPadded;
	public int[] sourceCoords;
	public int[] extraInts;
	public Feature[] elements;

	public TileTransform(TileData source, int xDivisor, int yDivisor,
			int originX, int originY, int index) {
		this.source = source;
		int[] bounds = source.getBounds();
		// The midpoint is summed in long so that large bounds cannot overflow int.
		this.centerX = (int)(((long)bounds[0] + (long)bounds[2]) / 2L);
		this.centerY = (int)(((long)bounds[1] + (long)bounds[3]) / 2L);
		this.source = source;
		DetailLevel level = DetailLevels.getLevel(index);
		// Bounds are read as minX, minY, maxX, maxY.
		this.minX = bounds[0];
		this.maxX = bounds[2];
		this.maxXPadded = bounds[2];
		this.minY = bounds[1];
		this.maxY = bounds[3];
		this.maxYPadded = bounds[3];
		this.originX = originX;
		this.originY = originY;
		this.rotation = 0;
		this.configure(xDivisor, yDivisor, false, level.enabled);
	}

	public TileTransform(TileData source, int xDivisor, int yDivisor,
			int originX, int originY, int centerX, int centerY, int index,
			int unused3, boolean unused4, int unused5) {
		this.source = source;
		DetailLevel level;
		// The extent here is the centre plus or minus the detail level's half sizes.
		int halfWidth = (level = DetailLevels.getLevel(index)).maxHalfWidth;
		int halfHeight = level.maxHalfHeight;
		this.minX = centerX - halfWidth;
		this.minY = centerY - halfHeight;
		this.maxY = centerY + halfHeight;
		this.maxX = centerX + halfWidth;
		this.maxXPadded = centerX + halfWidth;
		this.maxYPadded = centerY + halfHeight;
		this.centerX = centerX;
		this.centerY = centerY;
		this.originX = originX;
		this.originY = originY;
		this.rotation = 0;
		this.configure(xDivisor, yDivisor, false, level.enabled);
	}

	private void configure(int xDivisor, int yDivisor, boolean filterByBounds,
			boolean enabled) {
		// xScale comes from the Y span and yScale from the X span; an X span smaller than yDivisor
		// gives yScale 0, and toScreen then throws ArithmeticException.
		this.xScale = (this.maxY - this.minY) / xDivisor;
		this.yScale = (this.maxX - this.minX) / yDivisor;
		// Scales under 32767 go through Fixed16Math in 16.16 form, divided by its cos of centerX
		// >> 16, then shifted back and masked to 16 bits.
		if (this.xScale < 32767) {
			this.xScale = Fixed16Math
					.divide(this.xScale << 16,
							Fixed16Math.cos(this.centerX >> 16));
			this.xScale >>= 16;
			this.xScale &= 65535;
		}

		this.sine = Fixed16Math.sin(this.rotation);
		this.cosine = Fixed16Math.cos(this.rotation);
		if (this.source != null) {
			this.elements = this.source.getFeatures();
		}

		if (filterByBounds && this.source != null) {
			this.sourceCoords = this.source.getCoordinates();
			// An element counts as near if any coordinate it references lies in the extent grown
			// by 20000 on every side.
			int left = this.minX - 20000;
			int top = this.minY - 20000;
			int right = this.maxXPadded + 20000;
			int bottom = this.maxYPadded + 20000;
			SimpleRect rect = new SimpleRect(left, top, right, bottom);
			Vector filtered = new Vector(this.elements.length);

			for (int index = 0; index < this.elements.length; ++index) {
				// TileKey elements are dropped unless the level is enabled, and types other than
				// the four handled here have no ids, so they are dropped too.
				if (enabled || !(this.elements[index] instanceof TileKey)) {
					int[] ids = null;

					if (this.elements[index] instanceof RankedItem) {
						RankedItem ranked;
						ids = (ranked = (RankedItem) this.elements[index])
								.getValues();
					} else if (this.elements[index] instanceof TileKey) {
						TileKey key;
						ids = (key = (TileKey) this.elements[index]).getData();
					} else if (this.elements[index] instanceof IconInfo) {
						IconInfo iconInfo = (IconInfo) this.elements[index];
						ids = new int[] { iconInfo.getCoordIndex() };
					} else if (this.elements[index] instanceof IndexRange) {
						IndexRange range = (IndexRange) this.elements[index];
						ids = new int[] { range.getEnd() };
					}

					if (ids != null) {
						for (int idx = 0; idx < ids.length; ++idx) {
							if (rect.contains(
									this.sourceCoords[ids[idx] << 1],
									this.sourceCoords[(ids[idx] << 1) + 1])) {
								filtered.addElement(this.elements[index]);
								// One hit is enough, so each element is added at most once.
								break;
							}
						}
					}
				}
			}

			this.elements = new Feature[filtered.size()];
			filtered.copyInto(this.elements);
		}

	}

	public final boolean toScreen(int x, int y, int[] out, int offset) {
		long dy = y - this.centerY;
		long u = dy / this.xScale;
		long dx = x - this.centerX;
		long v = -((int) (dx / this.yScale));
		int sum1 = (int) (u * this.cosine + v * this.sine);
		// Adds or subtracts 16383 by the sign of dx before the truncating division by 65535: with
		// dx > 0, sums from 49152 to 114686 give 1.
		if (dx > 0L) {
			out[offset] = (sum1 + 16383) / 65535 + this.originX;
		} else {
			out[offset] = (sum1 - 16383) / 65535 + this.originX;
		}

		int sum2 = (int) (-u * this.sine + v
				* this.cosine);
		if (dx > 0L) {
			out[offset + 1] = (sum2 + 16383) / 65535 + this.originY;
		} else {
			out[offset + 1] = (sum2 - 16383) / 65535 + this.originY;
		}

		return true;
	}

	public final boolean toMap(int x, int y, int[] out, int offset) {
		int dx = x - this.originX;
		int dy = y - this.originY;
		int u;
		int xr;
		// Here the rounding bias follows the sign of the rotated sum itself.
		if ((u = dx * this.cosine - dy * this.sine) > 0) {
			xr = (u + 16383) / 65535;
		} else {
			xr = (u - 16383) / 65535;
		}

		int v;
		int yr;
		if ((v = dx * this.sine + dy * this.cosine) > 0) {
			yr = (v + 16383) / 65535;
		} else {
			yr = (v - 16383) / 65535;
		}

		// yr maps back through yScale to an x offset and xr through xScale to a y offset,
		// mirroring toScreen's pairing of axes.
		int deltaX = -yr * this.yScale;
		int deltaY = xr * this.xScale;
		out[offset] = this.centerX + deltaX;
		out[offset + 1] = this.centerY + deltaY;
		return true;
	}
}
