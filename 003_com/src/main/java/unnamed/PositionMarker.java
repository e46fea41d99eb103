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
        String s = "ACMEGO";
        GfxFont agfxfont[] = {
            defaultFont, smallFont, tinyFont
        };
        sFont = largeFont;
        int i = largeFont.stringWidth(s);
        int j = 0;
        int l = agfxfont.length;
        for(int i1 = 0; i1 < l; i1++)
        {
            int j1;
            if((j1 = agfxfont[i1].stringWidth(s)) <= i && j1 > j)
            {
                sFont = agfxfont[i1];
                j = j1;
            }
        }

    }

    public final void prepare(MapRenderer mapRenderer)
    {
        // The text is measured only once, while the size is still -1.
        if(iconWidth == -1 || iconHeight == -1)
        {
            OverlayItemBase ref = this;
            long l1 = System.currentTimeMillis();
            if(ref.iconWidth <= 0 || ref.iconHeight <= 0)
            {
                ref.iconWidth = sFont.stringWidth(ref.label);
                ref.iconHeight = sFont.getHeight();
                lastFrameMillis += System.currentTimeMillis() - l1;
            }
        }
        long l2 = System.currentTimeMillis();
        mapRenderer.project(points[selectedIndex], bounds);
        // Shifts left by half the width, so the text is centred on the projected point.
        bounds[0] -= iconWidth / 2;
        drawTimeMillis += System.currentTimeMillis() - l2;
        // The hit rectangle is rebuilt on every prepare from the current projection.
        screenRect = new RotatedRect(bounds[0], bounds[1], iconWidth, iconHeight, 0, true);
    }

    public final void draw(MidpGfx gfx, boolean flag)
    {
        if(flag)
        {
            gfx.setColor(-16777216);
            gfx.setFont(sFont);
            gfx.drawOutlinedString(label, bounds[0], bounds[1], drawCount, 36, 64, -1);
            return;
        }
        // On this path smallFont is drawn as mediumFont; every other font is drawn as chosen.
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
