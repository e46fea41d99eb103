/*
 * Shows wrapped text in a fixed box that scrolls row by row. layout wraps the source to the inner
 * width, and if it does not fit, rewraps narrower to make room for arrows and finds lastItem, the
 * top row of the last screenful. paint draws rows from firstItem until the box is full, records
 * that row in lastVisible, and draws up and down arrows. keyAction moves firstItem within
 * 0..lastItem and uses lastVisible from the previous paint. onHide drops the rows, so layout
 * (through onShow) must run before paint or keyAction.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import java.util.Vector;

public final class Paginator extends Component
{
    private PagedListModel source;
    /**
     * Top row shown, kept between 0 and lastItem by keyAction.
     */
    private int firstItem;
    /**
     * Set only when the text overflows; otherwise it keeps its earlier value.
     */
    private int lastItem;
    /**
     * Updated only when a paint fills the box; page down jumps here.
     */
    private int lastVisible;
    private Vector lines;
    private static final int margin = PageDrawing.getColumnCount();
    private boolean overflow;
    private int index = 0;
    
    protected final void paint(MidpGfx gfx, boolean special)
    {
        int clipTop = gfx.getClipY();
        int clipBottom = clipTop + gfx.getClipHeight();
        // Skips all drawing when the clip area misses the box.
        if (clipTop >= y + height || clipBottom <= y)
            return;
        int x = this.x;
        int y = this.y;
        int boxHeight = this.height;
        int boxWidth = this.width;
        
        int frameWidth = PageDrawing.getFrameWidth();
        int outerWidth = PageDrawing.getOuterWidth();
        
        gfx.setColor(ThemePalette.colorAt(18));
        gfx.fillRect(x, y, boxWidth, this.height);
        
        int i = frameWidth + PageDrawing.getLineWidth();
        
        // the style constants are compared as compiled; the framed branch never runs
        if (102 == 101)
        {
            PageDrawing.drawFrameStyled(gfx, x, y, boxWidth, boxHeight, (byte)1);
            
            PageDrawing.drawFrameStyled(gfx, x + i, y + i, boxWidth - (i << 1), boxHeight - (i << 1), (byte)2);
            
            i += frameWidth;
        }
        else
        {
            gfx.setColor(ThemePalette.colorAt(18));
            gfx.fillRect(x, y, PageManager.getScreenWidth(), this.height);
            gfx.setColor(ThemePalette.colorAt(33));
            gfx.drawLine(x, (y + this.height) - 1, PageManager.getScreenWidth(), (y + this.height) - 1);
            
            i = i << 1;
        }
        
        int left = i;
        gfx.setColor(ThemePalette.colorAt(19));
        int clipX = gfx.getClipX();
        int clipY = gfx.getClipY();
        int clipHeight = gfx.getClipHeight();
        int clipWidth = gfx.getClipWidth();
        // Stops two pixels short so rows leave the bottom line drawn at height - 1 intact; the
        // saved clip is restored at the end.
        gfx.setClip(x, y, boxWidth, this.height - 2);
        
        for (int p = firstItem; p < lines.size(); p++)
        {
            // draw returns the row's height, which advances i.
            i += ((Renderable)lines.elementAt(p)).draw(gfx, x + left, y + i);
            if (i >= this.height)
            {
                lastVisible = p;
                break;
            }
        }

        if (overflow)
        {
            // Arrow column: 7 px plus margin plus outer width in from the right edge.
            int arrowX = (boxWidth - 7 - margin) - outerWidth;
            boolean paletteActive = ThemePalette.isPaletteActive();
            
            // Up arrow when rows lie above, down arrow while the last screenful is not yet
            // reached.
            if (firstItem > 0)
                PageDrawing.drawCheckmarkAlt(gfx, x + arrowX, y + (outerWidth + 8), paletteActive);
            if (firstItem < lastItem)
                PageDrawing.drawCheckmark(gfx, x + arrowX, y + (boxHeight - 17 + outerWidth), paletteActive);
        }
        gfx.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    protected final int keyAction(int key)
    {
        // long texts page instead of scrolling line by line
        if (lines.size() > 100)
            if (key == 3)
                key = 10;
            else if (key == 8)
                key = 9;
        
        switch (key)
        {
            // 11 jumps to the top and 12 to the last screenful.
            case 11: // '\013'
                firstItem = 0;
                return 2;

            case 12: // '\f'
                firstItem = lastItem;
                return 2;

            case 3: // '\003'
                if (firstItem < lastItem)
                {
                    firstItem++;
                    return 2;
                }
                break;

            case 8: // '\b'
                if (firstItem > 0)
                {
                    firstItem--;
                    return 2;
                }
                break;

            // Page down: the row that filled the last paint becomes the top, capped at lastItem.
            case 10: // '\n'
                firstItem = lastVisible;
                if (firstItem > lastItem)
                    firstItem = lastItem;
                return 2;

            // Page up sums heights upward from the current top row until a screen's height or row
            // 0; example: height 40, 12 px rows, top 10 gives sums 12, 24, 36, 48 and a new top of
            // 7.
            case 9: // '\t'
                int rowsHeight = 0;
                int i;
                for (i = firstItem; i >= 0; i--)
                {
                    rowsHeight += ((Renderable)lines.elementAt(i)).getHeight();
                    if (rowsHeight >= height || i <= 0)
                    {
                        firstItem = i;
                        break;
                    }
                }

                return 2;
        }
        // 2 means the key moved the view, 0 that it was ignored.
        return 0;
    }

    public final void onShow()
    {
        // Rebuilds the rows that onHide dropped.
        layout(width, height);
    }

    public final void onHide()
    {
        lines = null;
    }

    public final boolean isOverflow()
    {
        return overflow;
    }

    public final boolean isAtEnd()
    {
        return firstItem >= lastItem;
    }

    public Paginator(String title, GfxFont font)
    {
        source = new WrappedText(title, font);
    }

    public final void layout(int w, int h)
    {
        width = w;
        height = h;
        
        // Example: width 240 and outer width 4 give 236, then a wrap width of 228.
        h = width - PageDrawing.getOuterWidth();
        int i = h - (PageDrawing.getOuterWidth() << 1);
        
        lines = source.getItems(i);
        
        h = PageDrawing.getFrameWidth() + PageDrawing.getLineWidth();
        
        // Available height uses the same doubled frame and line width as paint's unframed branch.
        h = 102 == 101 ? h + PageDrawing.getFrameWidth() : h << 1;
        h = height - h;
        if (source.getCount() > h)
        {
            // leave room for the scroll arrows and count the last screenful from the bottom
            i -= margin + (0xf);
            lines = source.getItems(i);
            overflow = true;
            
            i = 0;
            // Sums row heights from the bottom; example: h 100 and 30 px rows exceed h at the
            // fourth row from the end, so the last three rows form the final screen.
            for (int j = lines.size() - 1; j >= 0; j--)
                if ((i += ((Renderable)lines.elementAt(j)).getHeight()) > h)
                {
                    lastItem = j + 1;
                    break;
                }

        } else
        {
            // lastItem is left unchanged here.
            overflow = false;
        }
    }
}
