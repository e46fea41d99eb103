/*
 * Draws one menu row. It fills the row with the theme background, overlays the selection gradient
 * when the row is selected and draws a separator along the bottom, then an optional icon and the
 * item text. The item source supplies the icon through getItemData and may change the text's font
 * hint, alignment and color through the IntTriple passed to getItemText.
 * MenuDrawing.drawWrappedText then lays the text out over the list's visible rows.
 */
package com.garmin.obn.client.ui;

import unnamed.Bitmap;
import unnamed.Graphics2;

public final class MenuItemRenderer implements ItemRenderer {
    /**
     * Vertical gap kept above and below the text area.
     */
    private static int padding = 2;

    public final void drawItem(Graphics2 g, ScrollList list, ItemSource source, int index, int x, int y, int width, int height) {
        boolean isSelected = list.getSelectedIndex() == index;
        int rowCount = list.getVisibleRows();
        g.setColor(MenuColors.getThemeColor(1));
        g.fillRect(x, y, width, height);
        if (isSelected) {
            MenuDrawing.drawGradient(g, x, y, width, height - 1, MenuColors.getThemeColor(34), MenuColors.getThemeColor(35));
        }
        g.setColor(MenuColors.getThemeColor(33));
        g.drawLine(x + 4, y + height - 1, x + width - 4, y + height - 1);
        Object item = source.getItemData(list, index);
        int imageHeight = 0;
        int imageWidth = 0;
        int textOffset = 0;
        if (item instanceof SpriteFrame) {
            imageHeight = ((SpriteFrame) item).getFrameHeight();
            imageWidth = ((SpriteFrame) item).getFrameWidth();
        } else if (item instanceof Bitmap) {
            imageHeight = ((Bitmap) item).getHeight();
            imageWidth = ((Bitmap) item).getWidth();
        }
        // Any non-null item reserves its width plus 8 pixels, and one taller than the row is
        // dropped. Data that is neither SpriteFrame nor Bitmap counts as width 0 and is never
        // drawn, but it still moves the text to twice the line height.
        if (item != null) {
            textOffset = imageWidth + 8;
            if (imageHeight > height) {
                item = null;
            }
        }
        if (item != null) {
            // Icons are centred on the row's middle and on half the reserved width, so an icon 16
            // pixels wide is painted at x + 12; Bitmaps use anchor 3.
            int iconY = y + (height >> 1);
            if (item instanceof SpriteFrame) {
                ((SpriteFrame) item).paint(g, x + (textOffset >> 1), iconY);
            } else if (item instanceof Bitmap) {
                g.drawImage((Bitmap) item, x + (textOffset >> 1), iconY, 3);
            }
        }
        // Without an icon the text starts one line height in; with one it starts at twice the line
        // height plus the icon width, for example 2 * 5 + 16 = 26.
        int textX = item == null ? MenuDrawing.getLineHeight() : (MenuDrawing.getLineHeight() << 1) + imageWidth;
        int color = isSelected ? MenuColors.getThemeColor(9) : MenuColors.getThemeColor(8);
        g.setColor(color);
        // first starts as font height hint 1, second as alignment 1 (centred) for multi-row lists
        // or 4 (left) for one row, and third as the current text color; the source may overwrite
        // any of them.
        IntTriple highlight = new IntTriple();
        highlight.setThird(color);
        highlight.setFirst(1);
        highlight.setSecond(rowCount > 1 ? 1 : 4);
        String text = source.getItemText(list, index, highlight);
        // The source's color is applied only when it differs from the one already set.
        if (highlight.getThird() != g.getColor()) {
            g.setColor(highlight.getThird());
        }
        MenuDrawing.drawWrappedText(g, text, x + textX, y + padding, width - textX, height - (padding << 1), rowCount, highlight.getFirst(), highlight.getSecond());
    }
}
