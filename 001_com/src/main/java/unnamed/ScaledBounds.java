/*
 * Box half-extents, scaled at construction by ThreedConfig.zoomLevelScale read as a percentage.
 * computeRect grows the half-extents with a zoom factor, caps them at the maximums, and returns
 * the rectangle centred on the given point.
 */
package unnamed;

public final class ScaledBounds {
	public boolean enabled;
	public int halfWidth;
	public int halfHeight;
	public int maxHalfWidth;
	public int maxHalfHeight;
	public String label;

	public ScaledBounds(long param1, long param2, long param3, long param4, String param6, boolean param7) {
		int zoomLevelScale = ThreedConfig.zoomLevelScale;
		this.maxHalfWidth = (int)(param1 * zoomLevelScale / 100L);
		this.maxHalfHeight = (int)(param2 * zoomLevelScale / 100L);
		this.halfWidth = (int)(param3 * zoomLevelScale / 100L);
		this.halfHeight = (int)(param4 * zoomLevelScale / 100L);
		this.label = param6;
		this.enabled = param7;
	}

	public final ScreenRect computeRect(int cx, int cy, int zoomScale) {
		// 16.16 factor that is one half plus zoomScale/131072. Example: halfWidth 40 gives 20 at
		// zoomScale 0 and 40 at zoomScale 65536.
		int scale = 32768 + (zoomScale >> 1);
		int halfW = (int)((long) this.halfWidth * scale >> 16);
		int halfH = (int)((long) this.halfHeight * scale >> 16);
		if (halfW > this.maxHalfWidth) {
			halfW = this.maxHalfWidth;
		}

		if (halfH > this.maxHalfHeight) {
			halfH = this.maxHalfHeight;
		}

		int left = cx - halfW;
		int top = cy - halfH;
		int right = cx + halfW;
		int bottom = cy + halfH;
		return new ScreenRect(left, top, right, bottom);
	}
}
