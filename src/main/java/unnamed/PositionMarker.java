/*
 * Draws a text label as an overlay item, sized and placed with one font that all markers share.
 * chooseFont must run before prepare or draw, because sFont starts out null. prepare then measures
 * the label once and projects the selected point, and draw paints the label at the projected spot.
 */
package unnamed;

import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.mpm.threed.MapRenderer;

public final class PositionMarker extends OverlayItemBase
{

    public PositionMarker()
    {
    }

    // picks the widest font that is not wider than the large font
    public static void chooseFont()
    {
        String sample = "ACMEGO";
        GfxFont fonts[] = {
            defaultFont, smallFont, tinyFont
        };
        sFont = largeFont;
        int i = largeFont.stringWidth(sample);
        int j = 0;
        int l = fonts.length;
        // Ties keep the earlier font, because width must exceed j. If all three fonts are wider
        // than the large font, the large font stays chosen.
        for(int i1 = 0; i1 < l; i1++)
        {
            int width;
            if((width = fonts[i1].stringWidth(sample)) <= i && width > j)
            {
                sFont = fonts[i1];
                j = width;
            }
        }

    }

    public final void prepare(MapRenderer mapRenderer)
    {
        // Measuring happens only while a size is still -1, and the time it takes is added to
        // lastFrameMillis.
        if(iconWidth == -1 || iconHeight == -1)
        {
            OverlayItemBase ref = this;
            long startMillis = System.currentTimeMillis();
            if(ref.iconWidth <= 0 || ref.iconHeight <= 0)
            {
                ref.iconWidth = sFont.stringWidth(ref.label);
                ref.iconHeight = sFont.getHeight();
                lastFrameMillis += System.currentTimeMillis() - startMillis;
            }
        }
        long startMillis = System.currentTimeMillis();
        mapRenderer.project(points[selectedIndex], bounds);
        // Shifting x left by half the width centers the label horizontally on the projected point.
        bounds[0] -= iconWidth / 2;
        drawTimeMillis += System.currentTimeMillis() - startMillis;
        screenRect = new RotatedRect(bounds[0], bounds[1], iconWidth, iconHeight, 0, true);
    }

    public final void draw(MidpGfx gfx, boolean flag)
    {
        // The flagged pass uses sFont and swaps the fill and outline color values of the normal
        // pass. The normal pass draws with the medium font whenever the small font was chosen.
        if(flag)
        {
            gfx.setColor(-16777216);
            gfx.setFont(sFont);
            gfx.drawOutlinedString(label, bounds[0], bounds[1], drawCount, 36, 64, -1);
            return;
        }
        if(sFont == smallFont)
        {
            gfx.setFont(mediumFont);
        } else
        {
            gfx.setFont(sFont);
        }
        gfx.setColor(-1);
        gfx.drawOutlinedString(label, bounds[0], bounds[1], drawCount, 36, 64, -16777216);
    }

    private static GfxFont sFont;
}
