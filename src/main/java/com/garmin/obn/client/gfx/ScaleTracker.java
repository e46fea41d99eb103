package com.garmin.obn.client.gfx;

/**
 * ScaleTracker - utility class to track dynamic resizing for a gfx image
 */
final class ScaleTracker
{
    private boolean resizable;
    private boolean retainOriginal;
    private GfxImage original;
    private GfxImage current;

    /**
     * Create an object to track the dynamic resizing of the specified gfx image.
     *
     * @param img - gfx image to resize
     */
    public ScaleTracker(GfxImage img)
    {
        // Both flags are read once here; later changes to the ImageCache settings do not affect
        // this tracker.
        resizable = ImageCache.isResizeOn();
        retainOriginal = ImageCache.isSmoothResizeOn();
        // A null image is replaced by the blank image, so getCurrent never returns null and resize
        // can always read the dimensions.
        current = img != null ? img : ImageCache.getBlankImage();
        if (retainOriginal == true)
        {
            original = current;
        }
    }

    /**
     * Returns the curent image
     */
    public final GfxImage getCurrent()
    {
        return current;
    }

    /** 
     * resize the gfx image to the specified width and height. Resize only if 
     * resizing is enabled in the ImageCache, and the specified widht and height 
     * are not 0.
     *
     * @param width scale width of the gfx image
     * @param height scale height of the gfx image
     */
    public final void resize(final int width, final int height)
    {
        int oldWidth = current.getWidth();
        int oldHeight = current.getHeight();

        // Zero or negative target sizes are ignored; scaling happens only when a positive width or
        // height differs from the current one.
        if (resizable && ((oldWidth != width && width > 0) || (oldHeight != height && height > 0)))
        {
            if (resizable && retainOriginal)
            {
                if ((oldWidth != width && width > 0) || (oldHeight != height && height > 0))
                {
                    // Scaling always starts from the original, so repeated resizes do not compound
                    // the loss of earlier scales.
                    current = FontFactory.scaleImage(original, width, height, true);
                }
            }
            else if (resizable && ((oldWidth > width && width > 0) || (oldHeight > height && height > 0)))
            {
                // without the original only one shrink is done
                current = FontFactory.scaleImage(current, width, height, true);
                // After the one shrink every later resize call does nothing.
                resizable = false;
            }
        }
    }

}
