package unnamed;

import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.gfx.MidpSprite;
import com.garmin.obn.client.i18n.Resources;

/**
 * TrafficIcons.java contains and draws sprites that denotes the severity of distress
 * according to the types of traffic listed. Traffic severity determines the choice of
 * sprite image. Severity is ordered sequentially from low to high [0-6].
 */
public final class TrafficIcons
{
    // size of the images placed in each row of this panel
	private static int iconSize = 40;
    // height of the row where the icons are situated
	private static int rowHeight = 30;
    /**
     * Index 3 is "none"; indices 4 to 6 repeat the keys of 0 to 2.
     */
    private static final String[] SEVERITY_KEYS = {
            "TXT_SEVERITY_LOW", "TXT_SEVERITY_MEDIUM", "TXT_SEVERITY_HIGH", "none",
            "TXT_SEVERITY_LOW", "TXT_SEVERITY_MEDIUM", "TXT_SEVERITY_HIGH",};
      
    /**
     * Draws the icon for the traffic severity at the specified location.
     * @param g graphics context to draw in
     * @param type severity shown by the sprite; 0 draws the border without the filter
     * @param index index specifying which border graphic to use
     * @param x x-coordinate of the center of the icon
     * @param y y-coordinate of the center of the icon
     * @return y plus the icon size
     */
    public static int drawSeverityRow(final MidpGfx g, final int type, final int index, final int x, final int y)
    {
        drawBorderSprite(g, index, x, y, type != 0);
        drawSpriteAt(g, type, x, y);
        // Returns y plus the full icon size, not the sprite's bottom edge.
        return y + iconSize;
    }

    /**
     * Creates the icon for the traffic severity at the large size.
     * @param severity severity of distress
     * @param index index specifying which graphic to use
     * @return the image to draw
     */
    public static GfxImage createSeverityIcon(final int severity, final int index)
    {
        // get border bits
        final GfxImage border = ImageCache.getImage("/traffic_border.png");
        // The border frame is index mod 4, plus 3 for severity 0, giving 0..6; e.g. index 5 at
        // severity 0 gives frame 4.
        final int borderFrame = (index % 4) + (severity == 0 ? 3 : 0);
        // Only the first iconSize*iconSize entries are filled and passed to the image.
        final int[] borderBits = new int[iconSize * iconSize << 1];
        // Border frames lie side by side, frame n starting at x = iconSize*n, and are assumed to
        // be iconSize square.
        border.getRGB(borderBits, 0, iconSize, iconSize * borderFrame, 0, iconSize, iconSize);
        // get severity bits
        final GfxImage sprite = ImageCache.getImage("/traffic_sprite.png");
        // Sprite frames are squares whose side is the image height, laid side by side.
        final int spriteSize = sprite.getHeight();
        final int[] spriteBits = new int[spriteSize * spriteSize];
        // Severity picks the frame directly with no clamping, unlike drawSpriteAt, so it must be a
        // valid frame index.
        sprite.getRGB(spriteBits, 0, spriteSize, spriteSize * severity, 0, spriteSize, spriteSize);
        // Centers the sprite in the icon, e.g. 40 and 24 give an offset of 8; the sprite must not
        // be larger than the icon.
        final int offset = (iconSize - spriteSize) >> 1;
        int alpha, col1, col2, p1, p2 , sp1, dp1;
        for(int i = 0; i < spriteSize; ++i)
        {
            for(int j = 0; j < spriteSize; ++j)
            {
                sp1 = j + (i * spriteSize); 
                dp1 = j + ((i + offset) * iconSize) + offset; 
                // Opaque pixels are copied; fully transparent ones leave the border pixel.
                if((alpha = (col1 = spriteBits[sp1]) >>> 24) == 255) borderBits[dp1] = spriteBits[sp1];
                else if(alpha != 0)
                {
                    // sprite pixel is partly transparent
                    col2 = borderBits[dp1];
                    // do blending math on red and blue
                    p1 = (col1 & 0xff00ff);
                    p2 = (col2 & 0xff00ff);
                    // Red and blue blend in one multiply because their 8-bit gap holds each 16-bit
                    // product, e.g. red 255 over 0 at alpha 128 gives 32640, then 127 after the
                    // shift. The result alpha is always forced to opaque.
                    p1 = (p1 * alpha + p2 * (255 - alpha)) & 0xff00ff00;
                    // do blending math on green
                    p1 |= ((col1 & 0x00ff00) * alpha + (col2 & 0x00ff00) * (255 - alpha)) & 0xff0000;
                    // shift to the right and add the alpha channel; result type is ARGB
                    p1 = 0xff000000 + (p1 >>> 8);
                    // write the color
                    borderBits[dp1] = p1;
                }
            }
        }
        // draw it at the icon size
        return GfxModule.createRgbImage(borderBits, iconSize, iconSize, true);
    }
    
    /**
     * Draws the icon for the traffic severity at the specified location.
     * @param g graphics context to draw in
     * @param severity severity of distress
     * @param x x-coordinate of the center of the icon
     * @param y y-coordinate of the center of the icon
     * @return the bottom y-coordinate of the icon
     */
    public static int drawSpriteAt(final MidpGfx g, final int severity, final int x, final int y)
    {
        final MidpSprite sprite = ImageCache.getSprite("/traffic_sprite.png");
	final int hw = sprite.getFrameWidth() >> 1;
	final int hh = sprite.getFrameHeight() >> 1;
        // Negative severities use frame 0; others wrap modulo 8.
        sprite.setFrame(severity < 0 ? 0 : severity % 8);
        sprite.setPosition(x - hw, y - hh);
        sprite.paint(g);
        return y + hh;
    }
    
    /**
     * Draws the filter for the traffic severity at the specified location.
     * @param g graphics context to draw in
     * @param index index specifying which graphic to use
     * @param x x-coordinate of the center of the icon
     * @param y y-coordinate of the center of the icon
     * @return the bottom y-coordinate of out-most border of the icon
     */
    public static int drawSeverityBar(final MidpGfx g, final int index, final int x, final int y)
    {
        return drawBorderSprite(g, index, x, y, true);
    }
    
    /**
     * Draws a border sprite with a possible filter style.
     * @param g graphics context to draw in
     * @param index index specifying which graphic to use
     * @param x x-coordinate of the center of the icon
     * @param y y-coordinate of the center of the icon
     * @param showFilter whether to show the light/dark portion of the icon
     * @return the bottom y-coordinate of out-most border of the icon
     */
    private static int drawBorderSprite(final MidpGfx g, final int index, final int x, final int y, final boolean showFilter)
    {
        int frame = 0;
	final MidpSprite border = ImageCache.getSprite("/traffic_border.png");
	// In Java a negative index gives a negative remainder here.
	frame = index % 4;
	// The no-filter frames are the filtered ones shifted by 3.
	if(!showFilter) frame += 3;
	final int hw = border.getFrameWidth() >> 1;
	final int hh = border.getFrameHeight() >> 1;
	border.setFrame(frame);
	border.setPosition(x - hw, y - hh);
	border.paint(g);
	return y + hh;
    }
    
    /**
     * @return size of the images placed in each row of this panel
     */
    public static int getIconSize()
    {
        // createSeverityIcon assumes the border frames are this size.
        return iconSize;
    }
    
    /**
     * Returns the string text to use for each severity level.
     * @param severity severity of distress with respect to the icon it corresponds with
     * @return label that indicates the severity with respect to the icon it corresponds to
     */
    public static String getSeverityKey(final int severity)
    {
        // Out-of-range severities give null; index 3 translates the "none" key.
        if(severity >= 0 && severity < SEVERITY_KEYS.length) return Resources.translate(SEVERITY_KEYS[severity]);
        else return null;
    }

    /**
     * @return height of the row where the icons are situated
     */
    public static int getRowHeight()
    {
        return rowHeight;
    }
}
