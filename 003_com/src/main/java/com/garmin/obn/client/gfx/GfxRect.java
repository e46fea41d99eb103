package com.garmin.obn.client.gfx;

public final class GfxRect {

	public GfxRect() {
	}

	public GfxRect(int i, int j, int k, int l) {
		x = i;
		y = j;
		width = k;
		height = l;
	}

	/**
	 * Edges are exclusive: (0,0,10,10) and (10,0,5,5) only touch, so they do not intersect.
	 */
	public final boolean intersects(int i, int j, int k, int l) {
		return x + width > i && y + height > j && x < i + k && y < j + l;
	}

	public final boolean contains(int i, int j) {
		// The right and bottom edges are excluded: (0,0,10,10) contains (9,9) but not (10,5).
		return i >= x && i < width + x && j >= y && j < y + height;
	}

	/**
	 * Grows to the bounding box: (0,0,10,10) with (5,5,10,10) gives (0,0,15,15).
	 */
	public final void union(GfxRect Other) {
		int i = Math.min(x, Other.x);
		int j = Math.max(x + width, Other.x + Other.width);
		int k = Math.min(y, Other.y);
		int l = Math.max(y + height, Other.y + Other.height);
		x = i;
		y = k;
		width = j - i;
		height = l - k;
	}

	public static boolean containsPoint(int cX, int cY, int cW, int cH, int pX, int pY) {
		if (pX < cX || pX >= cW + cX || pY < cY || pY >= cY + cH) {
			return false;
		} else {
			return true;		
		}
	}

	public int x;
	public int y;
	public int width;
	public int height;
}
