package com.garmin.obn.client.mapui;

import com.garmin.obn.client.ui.CachedRowList;
import com.garmin.obn.client.ui.Display;
import com.garmin.obn.client.ui.ItemFormat;
import com.garmin.obn.client.ui.ListModel;
import com.garmin.obn.client.ui.Palette;

import java.util.Vector;

import unnamed.Font;
import unnamed.FontFactory;
import unnamed.GraphicImage;
import unnamed.Graphics;
import unnamed.TextUtil;

/**
 * A row list in which each item shows an icon at the left, up to maxLines wrapped label lines, a
 * detail line along the bottom and a separator under the row.
 */
public final class MapMenuItem
extends CachedRowList {

    /**
     * Maximum number of rows for a menu item 
     */
    private int maxLines = 3;

    public MapMenuItem(final int id, final int x, final int y, final int width,
        final int height, final ListModel model) {
        super(0, x, y, width, 3, model, false);
    }

    @Override
    protected final void drawItem(final Graphics g, final int i,
        final int index, final int x, final int y, final int w, final int h,
        final boolean highlight) {
        // Fill background
        g.setColor(Palette.getColor(1));
        g.fillRect(x, y, w, h);
        if (highlight) {
            Display.drawHighlight(g, x, y, w, h,
                Palette.getColor(34),
                Palette.getColor(35));
        }        

        int offset = y + (h >> 1) + Display.getScale();
        g.drawImage(
            (GraphicImage) source.getValue(this, i, w, h),
            10,
            offset,
            36);

        // The scale is multiplied before the shift. For example, scale 2 gives 30 + (30 >> 1) =
        // 45.
        final int textStart = 30 + (Display.getScale() * 15 >> 1);
        // This is the wrap width for the label. For example, w 240 at scale 2 gives 240 - 30 + 1 =
        // 211.
        final int textLen = w - 15 * Display.getScale()
            + (Display.getScale() >> 1);

        // Populate the top part
        String mainText = source.getLabel(i, new ItemFormat());
        int textColor = highlight ?
            Palette.getColor(9) :
            Palette.getColor(8);
        g.setColor(textColor);
        g.setFont(selectedFont);
        String partialText = null;

        // Measure text size to find out number of rows required
        Vector text = TextUtil.wrapText(mainText, selectedFont, textLen);

        // This centres the wrapped block in the row. For example, h 60, font height 12 and 2 lines
        // start at y + 30 - 12 = y + 18.
        offset = y + (h >> 1) - 
            (selectedFont.getHeight() * text.size() >> 1);
        // If the item contains at most 3 lines, display text 
        if (text.size() <= maxLines) {
            for (int k = 0; k < text.size(); k++) {
                g.drawString((String) text.elementAt(k), 
                    textStart, 
                    offset, 0);
                offset += selectedFont.getHeight();
            }

        } else {
            // If the item contains more than 3 lines, concatenate the 
            // last lines into one
            offset = y + (h >> 1) - 
                (selectedFont.getHeight() * maxLines >> 1);
            partialText = "";
            // Wrapped lines 0 and 1 are drawn as they are, and every later line is joined onto the
            // last row. The literal 2 matches maxLines 3 and must change with it.
            for (int k = 2; k < text.size(); k++) {
                partialText += (String) text.elementAt(k);
            }    
            
            // If the text length is too long, add "..."
            partialText = truncateText(
                partialText, textLen, selectedFont);

            for (int k = 0; k < maxLines; k++) {
                // Same limit as the join loop above: the first two wrapped lines, then the joined
                // remainder.
                if (k < 2) {
                    g.drawString((String) text.elementAt(k), 
                        textStart, 
                        offset, 0);
                    offset += selectedFont.getHeight();
                } else {
                    g.drawString(partialText, 
                        textStart, 
                        offset, 0);                    
                }
            }
        }

        // Populate the bottom part
        g.setFont(activeFont);
        g.setColor(textColor);
        ListModel model = (ListModel) source;
        new ItemFormat();
        mainText = model.getDetail(i);
        // Addition binds tighter than the shift, so x is (30 - 2 * scale) >> 1. For example, scale
        // 2 gives 13.
        g.drawString(mainText, 
            15 - 2 * Display.getScale() + 15 >> 1, 
            y + h - Display.getScale() - (Display.getScale() >> 1), 
            36);

        // Draw separator
        g.setColor(Palette.getColor(33));
        // Drawn on the last pixel row of the item, so it stays inside the row's own area.
        g.drawLine(2, y + h - 1, w - 4, y + h - 1);
    }

    /**
     * Each row is three selected-font lines high. For example, height 200 with font height 16
     * gives 48 per row, 4 visible rows and rowHeight 50. If height is below three font heights,
     * visibleRows is 0 and the next division throws ArithmeticException.
     */
    @Override
    protected final void computeRowSizes() {
        // Set the selected and inactive fonts
        Font selectedFont = FontFactory.getFont(64, 1, 16); 
        Font inactiveFont = FontFactory.getFont(64, 1, 0);
        
        // Each row holds up to three lines of text
        int heightPerText = 3 * selectedFont.getHeight();
        this.visibleRows = height / heightPerText;
        this.rowHeight = height / visibleRows;
        this.selectedFont = selectedFont;
        this.normalFont = inactiveFont;
        // Normal and active text both use the inactive font; only the selected font differs.
        this.activeFont = inactiveFont;
    }

    /**
     * Truncates input string whose length exceeds a width limit by appending
     * "..." to the end of input string.
     * @param text String to be truncated
     * @param boundWidth boundary width of the input string
     * @param font font to be used to render the text
     * @return Truncated string
     */
     private static String truncateText(String text, int boundWidth, 
                                       final Font font) {
         // Null text, a width below 1 or a null font return the input unchanged.
         if ((text == null) 
             || (boundWidth < 1)
             || (font == null)) {
             
             return text;
         } 

         int len = text.length();
         // Three extra slots let "..." sit directly after the full text.
         char str[] = new char[len + 3]; // For "..."

         // Copy text to char str[]
         text.getChars(0, len, str, 0);
         str[len] = '.';
         str[len + 1] = '.';
         str[len + 2] = '.';

         // If "..." doesn't have to be added, don't do truncation.
         if (font.charsWidth(str, 0, len) <= boundWidth) {
             return text;
         }
         
         // Truncation begins
         for (int i = len; i > 0; i--) {
             // Each pass overwrites one more character, so the first i + 3 chars are the first i
             // text chars followed by "...". The fit test here is strict, unlike the <= check
             // above.
             str[i] = '.';
             if (font.charsWidth(str, 0, i + 3) < boundWidth) {
                 return new String(str, 0, i + 3).trim();
             }
         } 
         // Reached when even one character plus "..." does not fit; the untruncated text is
         // returned.
         return text;
     }
}
