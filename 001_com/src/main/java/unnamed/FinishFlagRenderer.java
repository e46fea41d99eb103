/*
 * Loads the flag bitmap once, when the class loads, and draws it at a transformed map point. A
 * failed load leaves the image null, so drawing then does nothing, and drawing errors are
 * swallowed.
 */
package unnamed;

public final class FinishFlagRenderer {
	private static Bitmap finishFlagImage;

	static {
		try {
			FinishFlagRenderer.finishFlagImage = ImageLoader.loadImage("/Finish_flag_24x24.png");
		} catch (Exception ex) {
		}
	}

	public final void drawFinishFlag(final Graphics2 graphics, final String routeName, final int pointX, final int pointY, final int offsetX, final int offsetY, final boolean isShadowEnabled,
			final CoordTransform transform) {
		try {
			final int[] coordinates = transform.transformPoint(pointX, pointY);
			final int x = coordinates[0];
			final int y = coordinates[1];
			if (graphics == null || FinishFlagRenderer.finishFlagImage == null) {
				return;
			}
			try {
				// The flag is placed at the transformed point minus the offsets, then 3 further
				// left and 1 further up.
				graphics.drawBitmap(FinishFlagRenderer.finishFlagImage, x - offsetX - 3, y - offsetY - 1, 36);
			} catch (RuntimeException ex) {
			}
		} catch (Exception e) {

		}
	}
}
