/*
 * Thin wrapper around a MIDP Sprite made from a Bitmap's image, passing each call straight through
 * to it.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

public final class SpriteWrapper {
	private Sprite sprite;
	private int width;
	private int height;

	/**
	 * The two ints go to Sprite as frame width and height, which is why getWidth and getHeight
	 * return them.
	 */
	protected SpriteWrapper(final Bitmap image, final int xOrigin, final int yOrigin) {
		this.width = xOrigin;
		this.height = yOrigin;
		this.sprite = new Sprite(image.getImage(), xOrigin, yOrigin);
	}

	public final void setTransform(final int transform) {
		this.sprite.setTransform(transform);
	}

	/**
	 * Sprite.setFrame takes an index into the frame sequence; an index outside it throws
	 * IndexOutOfBoundsException.
	 */
	public final void setFrameIndex(final int numFrames) {
		this.sprite.setFrame(numFrames);
	}

	public final void setPosition2(final int x, final int y) {
		this.sprite.setPosition(x, y);
	}

	public final void paint(final Graphics2 gfx) {
		if (gfx instanceof Graphics2) {
			this.sprite.paint(((Graphics2) gfx).getGraphics());
		} else {
			throw new IllegalArgumentException("gfx is not instanceof MidpGfx");
		}
	}

	public final void setReferencePosition(final int x, final int y) {
		this.sprite.setRefPixelPosition(x, y);
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	public final void defineReferencePixel(final int x, final int y) {
		this.sprite.defineReferencePixel(x, y);
	}

	/**
	 * This is the frame sequence length, which can differ from the number of raw frames in the
	 * image.
	 */
	public final int getFrameCount() {
		return this.sprite.getFrameSequenceLength();
	}
}
