/*
 * Places and draws a road-number shield on the map. The first character of the label picks one of
 * four static icons, and the rest of the label is the number printed on the icon. prepare must run
 * before draw: it fixes the icon, measures it once, projects the selected point set and stores the
 * bottom-left origin. draw measures the label once, then centres it on the icon in a colour chosen
 * by the icon. loadImages has to fill the static icons and fonts first.
 */
package unnamed;

import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.mpm.threed.MapRenderer;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class HighwayShield extends OverlayItemBase
{
    // icons
    private static GfxImage interstateIcon;
    private static GfxImage stateRouteIcon;
    private static GfxImage usHighwayIcon;
    private static GfxImage stateIcon;
    // fonts
    private static GfxFont lightFont;
    private static GfxFont darkFont;
    
    /**
     * Fills the static icons and fonts that every shield shares; if loading fails, the icons
     * assigned before the failure remain and the rest stay null.
     */
    protected static void loadImages()
    {
        try
        {
            // Load the icons
            interstateIcon = GfxModule.loadImageFromPath("/is_hwy3.png");
	    stateRouteIcon = GfxModule.loadImageFromPath("/st_hwy5.png");

	    stateIcon = GfxModule.loadImageFromPath("/st_hwy3.png");
	    usHighwayIcon = GfxModule.loadImageFromPath("/us_hwy3.png");
	    lightFont = FontFactory.getFont(129, 0, 8);
	    darkFont = FontFactory.getFont(129, 0, 8);
	}
        catch(final IOException ex) {ex.printStackTrace();}
    }
    
    // Label contents to show for the interstate
    private static final int TYPE_INTERSTATE = 1;
    // Label contents to show for the US highway
    private static final int TYPE_US_HIGHWAY = 2;

    /**
     * originX and originY form the icon's bottom-left corner; this matches the BOTTOM|LEFT anchor
     * used in draw.
     */
    private int originX = 0;
    private int originY = 0;
    /**
     * -1 means the label has not been measured; draw fills in these four values on its first call.
     */
    private int labelWidth = -1;
    private int labelHeight = -1;
    private int labelOffsetX = 0;
    private int labelOffsetY = 0;
    private String labelText;
    private GfxImage icon = null;

    /**
     * Picks the shield icon and computes the screen position of the shield.
     */
    public void prepare(final MapRenderer renderer)
    {
        // The inherited icon size is -1 until measured, so the icon choice and measurement run
        // once per shield, and that time is added to lastFrameMillis.
        if(iconWidth == -1 || super.iconHeight == -1)
        {
            final long startTimeSpan = System.currentTimeMillis();
	    // first char of the label selects the highway icon, the rest is the highway number
	    switch(label.charAt(0))
	    {
                case TYPE_INTERSTATE:
                    icon = interstateIcon;
                    break;
                case TYPE_US_HIGHWAY:
                    icon = usHighwayIcon;
                    break;
                case 3:
                    icon = stateRouteIcon;
                    break;
                default:
                    icon = stateRouteIcon;
                    // Any other type code takes the five-wide state route icon, or the narrower
                    // state icon for labels of one or two characters.
                    if(label.length() < 3) icon = stateIcon;
	    	}
	    	if(icon != null)
                {
                    iconWidth = icon.getWidth();
                    super.iconHeight = icon.getHeight();
                }
                else iconWidth = super.iconHeight = 0;
	    	
                lastFrameMillis += System.currentTimeMillis() - startTimeSpan;
	    }
	    final int bounds[] = this.bounds;
	    final int[] selectedPoints = points[selectedIndex];
            long startTimeSpan = System.currentTimeMillis();
	    // Projection fills bounds with two screen corners; it runs on every call, and its time
	    // goes into drawTimeMillis.
	    renderer.project(selectedPoints, bounds);
	    drawTimeMillis += System.currentTimeMillis() - startTimeSpan;
	    drawCount = 0;
	    // compute new position
	    originX = ((bounds[0] + bounds[2]) >> 1) - iconWidth / 2;
	    // Adding half the icon height to the projected centre gives the bottom edge, which keeps
	    // the icon centred under the BOTTOM anchor.
	    originY =  ((bounds[1] + bounds[3]) >> 1) + super.iconHeight / 2;
	    screenRect = new RotatedRect(originX, originY, iconWidth, super.iconHeight, 0, true);
    }

    /**
    * Draws the shield icon with the highway number on it.
    */
    public void draw(final MidpGfx g, boolean showInfo)
    {
        // select appropriate font 
	GfxFont font;
        int color;
	// Only the interstate icon gets the light font in opaque white; every other icon gets the dark
	// font in opaque black.
	if(icon == interstateIcon)
	{
	    font = lightFont;
	    color = 0xFFFFFFFF;
	}
	else
	{
	    font = darkFont;
	    color = 0xFF000000;
	}
	// precompute anything needed
        if(labelWidth == -1)
	{
            labelText = label.substring(1);
	    labelWidth = font.stringWidth(labelText);
	    labelHeight = font.getHeight();
	    // The offsets centre the label on the icon: an icon 30 wide with a label 12 wide gives
	    // labelOffsetX = 15 - 6 = 9.
	    labelOffsetX = (icon.getWidth() / 2) - (labelWidth / 2);
	    labelOffsetY = (icon.getHeight() / 2) - (labelHeight / 2);
	}
	// draw only if label is smaller than the image
	if(labelWidth < icon.getWidth())
	{
	    g.drawImage(icon, originX, originY, Graphics.BOTTOM | Graphics.LEFT);
	    g.setFont(font);
	    g.setColor(color);
	    // The text is bottom-anchored labelOffsetY above the icon's bottom edge, plus 1 px down.
	    g.drawString(labelText, originX + labelOffsetX, 
                          originY - labelOffsetY + 1, Graphics.BOTTOM | Graphics.LEFT);
	}
    }
}
