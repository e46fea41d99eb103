/*
 * A menu row widget that builds a font from its height, sizes itself around its label and paints a
 * framed label with optional arrows. Width, x, textY and the font are all cached by layoutItem.
 */
package com.garmin.obn.client.ui;

import unnamed.Font;
import unnamed.Graphics;
import unnamed.ItemStyle;

public final class MenuItem extends Widget {

    private int itemType;
    private int itemStyle;
    private ItemStyle target;
    private int textY;
    private int textInset;
    private Font icon;
    private String label;

    public MenuItem(String text, ItemStyle listItem, int style, int type) {
        target = null;
        label = null;
        label = text;
        itemType = type;
        target = listItem;
        itemStyle = style;
        height = Display.getWidth();
        layoutItem();
    }

    public MenuItem(String text, ItemStyle listItem) {
        this(text, listItem, 0, 0);
    }

    /**
     * Does not call layoutItem, so width and x keep the old label's measure until layoutItem runs
     * again.
     */
    public final void setLabel(String text) {
        label = text;
    }

    public final ItemStyle getTarget() {
        return target;
    }

    /**
     * The font size is height less padding on both sides, and textY centres that font vertically.
     * Style 0 pads the label by one 'W' width on each side and centres the row, since the
     * subtraction binds before the shift: screen 240, width 100 gives x 70. Style 1 spans the
     * screen less 2 pixels on each side, and other styles leave width and x unchanged.
     */
    public final void layoutItem() {
        icon = ScreenManager.createFont(height - (Display.getPadding() << 1), 1);
        textY = (height - icon.getHeight()) >> 1;
        if (itemStyle == 0) {
            textInset = icon.charWidth('W');
            width = icon.stringWidth(label) + (textInset << 1);
            x = ScreenManager.getScreenWidth() - width >> 1;
        } else if (itemStyle == 1) {
            textInset = 4;
            width = ScreenManager.getScreenWidth() - 4;
            x = 2;
        }
    }

    /**
     * Key 5 passes this item to the listener and returns 2, or returns 3 when there is no
     * listener; any other key returns 1.
     */
    public final int getColumnSpan(int key) {
        byte result = 1;
        switch (key) {
            case 5:
            {
                if (listener != null) {
                    listener.createScreen(this);
                    result = 2;
                } else {
                    result = 3;
                }
                break;
            }

        }
        return result;
    }

    public final void paint(Graphics g, boolean selected) {
        int top = y;
        if (selected) {
            Display.drawFrame(g, x, top, width, height, 2, true);
        } else {
            Display.drawFrame(g, x, top, width, height, 1, true);
        }
        g.setColor(Palette.getColor(9));
        g.setFont(icon);
        if (label != null && !label.equals("")) {
            g.drawString(label, x + textInset, top + textY, 20);
        }
        // With y 0 and height 30, top becomes 17, so the up arrow sits at 8 and the down arrow at
        // 17.
        if (itemType == 1) {
            g.setColor(Colors.rgb(64, 64, 128));
            top += (height >> 1) + 2;
            Display.drawUpArrow(g, (x + width) - 12, top - 9, true);
            Display.drawDownArrow(g, (x + width) - 12, top, true);
        }
    }

}
