package com.garmin.obn.client.gfx;

import javax.microedition.lcdui.Image;

/**
 * Provides basic image management.
 * <p>
 * This class provides basic functionality for image handling.
 * </p>
 * <p>
 * This class provides access to an image which can be used in the device's UI.
 * To create instances of this class, new images or existing images can be
 * loaded. Objects of this class must be created using one of the methods of
 * <code>GfxImage</code> from the <code>GfxModule</code> factory class.
 * </p>
 * 
 * @see GfxModule
 */
public final class GfxImage {

    /** javax.microedition.lcdui.Image this instance maps to. */
    private Image image;

    /**
     * Creates an object of type <code>GfxImage</code> to map a 
     * <code>javax.microedition.lcdui.Image</code>.
     * @param sourceImage required. a <code>javax.microedition.lcdui.Image</code> to be mapped
     *                     by this class
     * @see javax.microedition.lcdui.Image
     */
    GfxImage(Image sourceImage) {
        // The Image is stored as passed, so a null source makes every method throw
        // NullPointerException. The constructor is package-private, so only this package creates
        // instances.
        this.image = sourceImage;
    }

    /**
     * Gets the width of the <code>Image</code>.
     * 
     * @return the width of this image.
     */
    public final int getWidth() {

        return image.getWidth();
    }

    /**
     * Gets the height of the <code>Image</code>.
     * 
     * @return the height of this image.
     */
    public final int getHeight() {

        return image.getHeight();
    }

    /**
     * Obtain a drawing surface for this instance of an <code>GfxImage</code>.
     * The returned graphics object can be used to draw on the
     * <code>GfxImage</code>.
     * <p>
     * This <code>GfxImage</code> must be mutable or an exception will be
     * thrown.
     * </p>
     * 
     * @return <code>MidpGfx</code> object for this image, to be used to draw on 
     *         <code>this</code>.
     * @throws IllegalStateException
     *             if <code>this</code> is not mutable.
     */
    public final MidpGfx getGraphics() {

        // Image.getGraphics creates a new Graphics on each call, so every MidpGfx starts with
        // default clip, colour and translation, and state set on one is not seen by the next. An
        // immutable image throws IllegalStateException.
        return new MidpGfx(image.getGraphics());
    }

    /**
     * Fill in the provided ARGB array with samples from a region of the image.
     * <p>
     * Samples are stored in <code>int</code>s, with definition <code>sample</code> = (<code>alpha</code> <code><< 24</code>) |
     * (<code>red</code> <code><< 16</code>) | (<code>green</code> <code><< 8</code>) | (<code>blue</code>).
     * Thus, each sample has 8 bits of alpha, red,
     * green, and blue data. All images modeled by the gfx API have this
     * capability, even if they don't support transparency.
     * </p>
     * @param rgbData
     *            the array to receive the color and alpha data.
     * @param offset
     *            the index into the array of the first pixel to be written.
     * @param scanlength
     *            the relative offset within the array between the corresponding
     *            pixels of consecutive rows (negative values allowed) in the
     *            region.
     * @param x
     *            the x coordinate of the upper left corner of the region.
     * @param y
     *            the y coordinate of the upper left corner of the region.
     * @param width
     *            the width of the region of pixels to be obtained.
     * @param height
     *            the height of the region of pixels to be obtained.
     * @throws OutOfMemoryError
     *             if there is not enough memory.
     * @throws ArrayIndexOutOfBoundsException
     *             if the region of the image data exceeds the bounds of both
     *             the <code>GfxImage</code> and the <code>rgbdata</code>
     *             array.
     * @throws NullPointerException
     *             if <code>rgbdata</code> is null
     * @throws IllegalArgumentException
     *             if <code>width</code> or <code>height</code> are zero
     *             or negative
     */
    public final void getRGB(int[] rgbData, int offset, int scanlength, int x, int y,
            int width, int height) {

        // Bounds and argument checks are those of Image.getRGB; the region must fit both the image
        // and rgbData from offset on.
        image.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

    /**
     * Retrieves <code>javax.microedition.lcdui.Image</code> to be mapped 
     * by this class.
     * <p>
     * For package internal use only.
     * </p>
     * @return <code>javax.microedition.lcdui.Image</code> mapped by this class
     * @see javax.microedition.lcdui.Image
     */
    final Image getImage() {

        // This returns the wrapped instance itself, so drawing on it through lcdui changes this
        // image.
        return image;
    }

	/**
	 * Tells, whether the image is mutable or fixed.
	 * @return <code>true</code> if the image can be used to obtain
	 * a drawing surface
	 */
	public final boolean isMutable() {
		// Mutability is fixed when the Image is created; makeMutable uses it to decide whether to
		// copy.
		return image.isMutable();
	}
}
