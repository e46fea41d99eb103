package com.garmin.obn.client.gfx;

import java.util.Hashtable;

import com.garmin.obn.client.sys.SystemProperties;

/**
 * A convenience class to handle multiple images.
 */
public final class ImageCache
{
	/**
	 * A reference of all the loaded images. <code>ScaleTracker</code> is used
	 *  to keep track of scale information
	 */
    private static Hashtable imageCache = new Hashtable();

    private static Hashtable spriteCache = new Hashtable();
    
    /**
     *  Image resizing is on or off per the system properties.
     */
    private static boolean resizeEnabled;
    
    /**
     * Resize smoothing flag; only set when image resizing is on.
     */
    private static boolean smoothResize;
    
    /*
     * Read the image resize flags from the system properties.
     */
    static
    {
	    // Bit 1 of Gfx-Image-Resize turns resizing on; bit 2 adds smoothing only when bit 1 is
	    // set. So 3 enables both, and 2 enables neither.
	    int resizeFlags = SystemProperties.getIntegerOrDefault("Gfx-Image-Resize",0).intValue();
	    
	    resizeEnabled = (resizeFlags & 1) != 0;
	    smoothResize = (resizeFlags & 2) != 0 && resizeEnabled;
    }
    
    /**
     * Returns true if the resize option is turned on
     * @return true if the resize option is turned on
     */
    public static boolean isResizeEnabled() {
    	return resizeEnabled;
    }
    
    /**
     * Will attempt to resize the image to the specified
     * height and width
     * @param imgId
     * @param imgWidth
     * @param imgHeight
     * @return the resized image, if possible, or the actual image
     */
    public static GfxImage getImage(String imgId, int imgWidth, int imgHeight)
    {
        // Entries are cached by id. A load that returns null caches the blank image, so it is not
        // retried. A load that throws is not cached and returns the blank image, so the next call
        // tries again.
        GfxImage retImage = null;
      
        ScaleTracker candidateData = (ScaleTracker)	imageCache.get(imgId);
        
        
        if (candidateData == null)
        {
            try
            {		
            	if ((retImage = GfxModule.loadImageFromPath(imgId)) == null)
                {
                    retImage = getBlankImage();
                }
                
               
                candidateData = new ScaleTracker(retImage);
                
                imageCache.put(imgId, candidateData);
            }
            catch (Exception e)
            {
                retImage = getBlankImage();
                e.printStackTrace();
            }
        }
        
        if (candidateData != null)
        {
			// The resize is applied to the cached tracker that every caller of this id shares.
			if ((imgWidth > 0) || (imgHeight > 0))
			{
				candidateData.resize(imgWidth, imgHeight);
			}
			retImage = candidateData.getCurrent();
        }
        else
        {
            retImage = getBlankImage();
        }
        
        return (retImage);
    }    
    
    public static GfxImage getImage(String imgId)
    {
    	return getImage(imgId, 0, 0);
    }

    /**
     * Last resort to get an image for an app, use this.
     * @return a cheap little image
     */
    public static GfxImage getBlankImage()
    {
        // A single 1x1 image, created on first use and shared.
        if (blankImage == null)
        {
        	blankImage = GfxModule.createBlankImage(1, 1);
        }
        return blankImage;
    }

    /**
     * Get a sprite for an image, with frames sized by the image height.
     *
     * @param imgId the id of the image
     * @return the sprite, or null if it could not be created
     */
    public static MidpSprite getSprite(String imgId)
    {
        return getSprite(imgId, -1, -1);
    }

    /**
     * Get a sprite with specific frame width/height attributes.
     * Passing -1 uses the image's height instead.
     * @param imgId The filename of the image to load
     * @param width
     * @param height
     * @return the sprite, or null if it could not be created
     */
    public static MidpSprite getSprite(String imgId, int width, int height)
    {
        // Returns null if the image or sprite cannot be made; the exception is only printed.
        MidpSprite sprite;
        if ((sprite = (MidpSprite)spriteCache.get(imgId)) == null)
        {
            GfxImage im = getImage(imgId, 0, 0);

            try
            {
                int frameHeight = (height == -1) ? im.getHeight() : height;
                // With -1 both sizes come from the image height, giving square frames. A
                // horizontal strip of N square frames therefore yields N frames.
                int frameWidth  = (width  == -1) ? im.getHeight() : width;
                sprite = GfxModule.createSprite(im,frameWidth,frameHeight);

                 // Indicate that the reference pixel should be placed at the center of the segment.
                sprite.defineReferencePixel(frameWidth >> 1, frameHeight >> 1);
            }
	    	catch (Exception e)
	    	{
                e.printStackTrace();
	    	}
        }
        return sprite;
    }

    /**
     * Determine if resizing is on.
     * @return true if resize is on false otherwise
     */
    static boolean isResizeOn()
    {
    	return resizeEnabled;
    }

    /**
     * Determine if smoothing resizing is on.
     * @return true if smoothing resize is on false otherwise
     */
    static boolean isSmoothResizeOn()
    {
    	return smoothResize;
    }
    
    /**
     * A small image used should other images fail.
     */
    private static GfxImage blankImage = null;
}
