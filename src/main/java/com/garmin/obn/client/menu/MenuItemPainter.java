/*
 * Paints one row of a scroll list in layers. It fills the background, lays a gradient bar over it
 * when the row is selected and draws a separator line along the bottom. It then draws an optional
 * icon that the item source supplies. Last, it draws the label, which the source may restyle,
 * wrapped into the width left of the icon. The flags value of the list is passed on as the maximum
 * line count, and it also picks the alignment.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.MidpGfx;
import javax.microedition.lcdui.Graphics;

public final class MenuItemPainter implements MenuItemRenderer {
    /**
     * Gap above and below the text area (set to 2 in the static block), so the text height is the
     * row height minus twice this value.
     */
    private static int textPadding;

    public final void paint(final MidpGfx gfx, final ScrollList list, final ItemSource source, final int index, final int x, final int y, final int width, final int height) {
        final int selectedIndex = list.getSelectedIndex();
        final boolean isSelected = selectedIndex == index;
        final int flags = list.getFlags();
        gfx.setColor(ThemePalette.colorAt(1));
        gfx.fillRect(x, y, width, height);
        if (isSelected) {
            PageDrawing.drawGradientBar(gfx, x, y, width, height - 1, ThemePalette.colorAt(34), ThemePalette.colorAt(35));
        }
        gfx.setColor(ThemePalette.colorAt(33));
        gfx.drawLine(x + 4, y + height - 1, x + width - 4, y + height - 1);
        int iconWidth = 0;
        int iconHeight = 0;
        int iconSlot = 0;
        // Asks the source for an icon no taller than 80% of the row: a row 30 high gives (30 << 3)
        // / 10 = 24.
        Object iconImage = source.createView(list, index, 0, (height << 3) / 10);
        if (iconImage instanceof SpriteFrame) {
            iconHeight = ((SpriteFrame)iconImage).getHeight();
            iconWidth = ((SpriteFrame)iconImage).getWidth();
        }
        else if (iconImage instanceof GfxImage) {
            iconHeight = ((GfxImage)iconImage).getHeight();
            iconWidth = ((GfxImage)iconImage).getWidth();
        }
        if (iconImage != null) {
            // The slot is the icon width plus 8, and the icon is centered in it: a 16-wide icon
            // gives a 24 slot centered at x + 12.
            iconSlot = iconWidth + 8;
            // icons taller than the row are not drawn
            if (iconHeight > height) {
                iconImage = null;
            }
        }
        if (iconImage != null) {
            // A 30-high row centers the icon at y + 15 by anchor or frame center.
            final int iconCenterY = y + (height >> 1);
            if (iconImage instanceof SpriteFrame) {
                ((SpriteFrame)iconImage).drawFrame(gfx, x + (iconSlot >> 1), iconCenterY);
            }
            else if (iconImage instanceof GfxImage) {
                gfx.drawImage((GfxImage)iconImage, x + (iconSlot >> 1), iconCenterY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // With no icon, the text starts one menu margin in; with an icon, it starts two margins
        // plus the icon width in, so an icon that was dropped for being too tall gives no extra
        // indent.
        final int textOffset = (iconImage == null) ? PageDrawing.getMenuMargin() : ((PageDrawing.getMenuMargin() << 1) + iconWidth);
        final int textColor = isSelected ? ThemePalette.colorAt(9) : ThemePalette.colorAt(8);
        gfx.setColor(textColor);
        final IntTriple styleInfo = new IntTriple();
        styleInfo.setZ(textColor);
        styleInfo.setX(1);
        // Y carries the alignment passed to drawWrappedText: 4 gives left alignment for
        // single-line lists, and 1 gives centered text when more than one line is allowed; X is
        // passed as the font style.
        styleInfo.setY((flags > 1) ? 1 : 4);
        final String label = source.getLabel(index, styleInfo);
        // The color is set again only if getLabel changed the Z value that was seeded with the
        // default text color.
        if (styleInfo.getZ() != gfx.getColor()) {
            gfx.setColor(styleInfo.getZ());
        }
        PageDrawing.drawWrappedText(gfx, label, x + textOffset, y + MenuItemPainter.textPadding, width - textOffset, height - (MenuItemPainter.textPadding << 1), flags, styleInfo.getX(), styleInfo.getY());
    }

    static {
        MenuItemPainter.textPadding = 2;
    }
}
