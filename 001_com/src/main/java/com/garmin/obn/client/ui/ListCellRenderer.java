/*
 * Renders one row of a ScrollList: a theme background, a box with no bottom edge, a gradient when
 * the row is selected, and wrapped text from the ItemSource. The source can change the text color
 * and two layout values through an IntTriple.
 */
package com.garmin.obn.client.ui;

import unnamed.Graphics2;

/**
 * Draws an item as a boxed line of text, filled with a gradient when selected.
 */
final class ListCellRenderer implements ItemRenderer {

    private ListCellRenderer() {

    }

    /**
     * @see com.garmin.obn.client.ui.ItemRenderer#drawItem(unnamed.Graphics2, com.garmin.obn.client.ui.ScrollList, com.garmin.obn.client.ui.ItemSource, int, int, int, int, int)
     */
    public final void drawItem(Graphics2 g, ScrollList list, ItemSource source, int index, int x, int y, int width, int height) {
        int color = 0;
        boolean isSelected = list.getSelectedIndex() == index;

        // Paint the background
        color = MenuColors.getThemeColor(1);
        g.setColor(color);
        g.fillRect(x, y, width, height);

        // Draw the box, open at the bottom
        color = MenuColors.getThemeColor(30);
        g.setColor(color);
        g.drawLine(x, y, (x + width - 1), y);
        g.drawLine(x, y, x, (y + height - 1));
        g.drawLine((x + width - 1), y, (x + width - 1), (y + height - 1));

        // Paint the selection
        if (isSelected) {
            int startColor = MenuColors.getThemeColor(34);
            int endColor = MenuColors.getThemeColor(35);
            // The gradient is inset one pixel from the top, left and right edges, and its height
            // keeps the cell's bottom pixel row, which has no edge.
            MenuDrawing.drawGradient(g, (x + 1), (y + 1), (width - 2), (height - 1), startColor, endColor);
        }

        int lineHeight = MenuDrawing.getLineHeight();
        g.setColor(isSelected ? MenuColors.getThemeColor(9) : MenuColors.getThemeColor(8));

        // Paint the title text
        IntTriple textInfo = new IntTriple();
        // The IntTriple carries the current color and two defaults (1 and 4) into getItemText. The
        // source may overwrite any of them, and the two values are then passed to drawWrappedText.
        textInfo.setThird(g.getColor());
        textInfo.setFirst(1);
        textInfo.setSecond(4);
        String text = source.getItemText(list, index, textInfo);
        if (textInfo.getThird() != g.getColor()) {
            g.setColor(textInfo.getThird());
        }
        // The text starts one lineHeight plus one pixel from the left edge, so that much space
        // stays free at the left.
        MenuDrawing.drawWrappedText(g,
                                    text,
                                    (x + lineHeight + 1),
                                    (y + 1),
                                    (width - lineHeight - 2),
                                    (height - 1),
                                    1,
                                    textInfo.getFirst(),
                                    textInfo.getSecond());
    }

    /**
     * Package constructor that delegates to the private one; the PrivateAccess argument is not
     * read.
     */
    ListCellRenderer(PrivateAccess access) {
        this();
    }
}
