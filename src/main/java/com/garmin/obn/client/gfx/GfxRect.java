/*
 * Mutable integer rectangle with public fields. Its tests treat the right and bottom edges as
 * outside. A rectangle at x=0 with width 10 contains x=9 but not x=10.
 */
package com.garmin.obn.client.gfx;

public final class GfxRect {

	public GfxRect() {
	}

	public GfxRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final boolean intersects(int otherX, int otherY, int otherWidth, int otherHeight) {
		// Strict test: rectangles that only share an edge do not intersect. For example, x=0 with
		// w=10 against otherX=10 gives 10>10, which is false.
		return x + width > otherX && y + height > otherY && x < otherX + otherWidth && y < otherY + otherHeight;
	}

	public final boolean contains(int pX, int pY) {
		return pX >= x && pX < width + x && pY >= y && pY < y + height;
	}

	/**
	 * Grows this rectangle in place to the bounding box of both rectangles.
	 */
	public final void union(GfxRect other) {
		int left = Math.min(x, other.x);
		int right = Math.max(x + width, other.x + other.width);
		int top = Math.min(y, other.y);
		int bottom = Math.max(y + height, other.y + other.height);
		x = left;
		y = top;
		width = right - left;
		height = bottom - top;
	}

	/**
	 * The same half-open point test as contains, applied to a rectangle given by its values.
	 */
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
