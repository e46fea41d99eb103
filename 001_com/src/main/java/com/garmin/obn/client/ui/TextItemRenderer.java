package com.garmin.obn.client.ui;

import unnamed.Graphics2;

/**
 * Draws one line of text and advances by the owner's row height.
 */
final class TextItemRenderer implements Renderable {

    private String text;

    private int flags;

    private final ScrollableList owner;

    public TextItemRenderer(ScrollableList scrollableList, String string, int param1) {
        owner = scrollableList;
        text = string;
        flags = param1;
    }

    /**
     * Render the text to the Graphics2 'g'.
     *
     * @param g
     * @param x
     * @param y
     * @return the y coordinate below the drawn line
     */
    public final int render(Graphics2 g, int x, int y) {
        g.drawString(text, x, y, 16 | flags); // y is the top of the text
        // The next line's y comes from the owner's row metrics, so consecutive calls stack lines
        // without overlap.
        return y + ScrollableList.getRowMetrics(owner).getHeight();
    }
}
