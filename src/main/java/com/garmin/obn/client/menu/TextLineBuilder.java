package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.GfxFont;
import java.util.Vector;
import unnamed.TextWrap;

/*
 * TextLineBuilder turns one long string into a vector of TextLine
 * rows that fit the width the owning panel asks for.
 *
 *     Vector   getItems (int width);      // (re)build rows for that width
 *     int      getCount ();               // summed row height of the last build
 */
public final class TextLineBuilder implements PagedListModel
{
    private final PagedListPanel owner;
    private String text;
    private GfxFont font;
    /**
     * Holds the summed row height of the last getItems call, not a width; getCount returns it.
     */
    private int width;

    /* The font argument is not used; the font is picked for the screen
     * unit width minus the border on both sides. */
    public TextLineBuilder (PagedListPanel owner,String text,GfxFont font)
    {
        this.owner = owner;
        this.font = PageManager.getFont (
                PageDrawing.getScreenUnitWidth () -
                    (PageDrawing.getInnerBorderWidth () << 1),
                0);
        this.text = text;
    }

    /* getItems never returns null:
     *     1. reset the summed height
     *     2. wrap the text to maxWidth and emit each row as TextLine
     *     3. row style 1 for a compact owner or one with centered == 1,
     *        otherwise 4
     *     4. add the font height per emitted row  */
    public final Vector getItems(int maxWidth)
    {
        // Reset so that repeated builds do not add up.
        width = 0;
        Vector items = new Vector();
        Vector rows = TextWrap.wrapText(text, font, maxWidth);
        int style = 4;
        
        if (owner.active)
        {
            style = 1;
        }
        else
        {
            if (owner.centered == 1)
            {
                style = 1;
            }
        }
        for (int i = 0; i < rows.size(); i++)
        {
            items.addElement(new TextLine((String) rows.elementAt(i), font,
                        style));
            // Five rows with a font 12 high give getCount 60.
            width += font.getHeight();
        }
        return items;
    }

    public final int getCount()
    {
        return width;
    }

    /**
     * Takes effect only on the next getItems; getCount keeps the old total until then.
     */
    public final void setText(String text)
    {
        this.text = text;
    }

    public final void setFont(GfxFont font)
    {
        this.font = font;
    }
}
