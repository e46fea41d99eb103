/*
 * A paged grid of the main menu's secondary items that paints each cell's icon, plus a label tab
 * for the highlighted cell, and hands over to the primary bar on certain keys. paintCell records
 * each painted cell's center into the owner's item-offset array, using x in wide layouts and y
 * otherwise. The key handlers later read the entry for the secondary bar's current selection to
 * pick primary entry 0 or 1 before calling selectItem(0), so they rely on the selected cell having
 * been painted first. Column and row sizes come from the item count capped at four.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.PagedGrid;
import com.garmin.obn.client.menu.CdpProvider;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.gfx.MidpSprite;

import javax.microedition.lcdui.Graphics;

final class ItemGrid extends PagedGrid {

    private final MainMenuPage owner;

    public ItemGrid(final MainMenuPage owner, final int aCols, final int aX, final int aY,
                    final int aWidth, final int aHeight, final int aColWidth,
                    final int aRowHeight, final ItemSource aSource) {

        super(aCols, aX, aY, aWidth, aHeight, aColWidth, aRowHeight, aSource);

        this.owner = owner;
        deactivate(false);
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.PagedGrid#handleListKey(int)
     */
    protected int handleListKey(int aKey) {
        int returnCode;

        switch (aKey) {
            case 3:
                returnCode = 3;
                break;

            case 8:
                // Select the primary entry on the same half of the screen as the current item
                int halfWidth = PageManager.getScreenWidth() / 2;
                
                final int selection = MainMenuPage.getSecondaryBar(owner).getSelectedIndex();
                final int offset = MainMenuPage.getItemOffsets(owner)[selection];
                // The stored center of the selection is compared with half the screen width; for
                // example, 100 on a 240-wide screen (half 120) picks primary entry 0, and anything
                // past 120 picks entry 1.
                if (offset <= halfWidth) {
                    MainMenuPage.getPrimaryBar(owner).setSelectedIndex(0);
                } else {
                    MainMenuPage.getPrimaryBar(owner).setSelectedIndex(1);
                }
                // Once the primary selection is set, the owner's selectItem(0) is called and the
                // screen is cleared, and the method returns 3 just as key 3 does.
                owner.selectItem(0);

                returnCode = 3;
                PageManager.clearScreen();
                break;

            default:
                // Other keys go to the base class, and only a result of 1 for key 4 is changed to
                // 3.
                if ((returnCode = super.handleListKey(aKey)) == 1
                        && aKey == 4) {
                    returnCode = 3;
                }
                break;
        } // switch

        return returnCode;
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.PagedGrid#handlePageKey(int)
     */
    protected int handlePageKey(final int aKey) {
        int returnCode;

        switch (aKey) {
            case 4:
                // The overlay's height, when there is one, is added to the screen height before
                // halving; for example, screen 320 and overlay 30 give (320 + 30) / 2 = 175 as the
                // split point.
                int yOffset = 0;
                if (owner.getOverlay() != null) {
                    yOffset = owner.getOverlay().getHeight();
                }

                // Select the primary entry on the same half of the screen as the current item
                int halfHeight = (PageManager.getScreenHeight() + yOffset) / 2;
                final int selection = MainMenuPage.getSecondaryBar(owner).getSelectedIndex();
                final int offset = MainMenuPage.getItemOffsets(owner)[selection];
                if (offset <= halfHeight) {
                    MainMenuPage.getPrimaryBar(owner).setSelectedIndex(0);
                } else {
                    MainMenuPage.getPrimaryBar(owner).setSelectedIndex(1);
                }
                owner.selectItem(0);

                returnCode = 3;
                PageManager.clearScreen();
                break;
            case 6:
                returnCode = 3;
                break;
            default:
                // Mirrors the list case: a base result of 1 for key 8 becomes 3.
                if ((returnCode = super.handlePageKey(aKey)) == 1
                        && aKey == 8) {
                    returnCode = 3;
                }
                break;
        } // switch

        return returnCode;
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.PagedGrid#loadFont()
     */
    protected void loadFont() {
        final GfxFont menufont_08 = FontFactory.getFont(64, 1, 8);
        final GfxFont menufont_00 = FontFactory.getFont(64, 1, 0);
        
        int imgHeight = 0;
        // Half the height of secondary icon frame 0 is the limit; for example, a 40-pixel icon
        // gives 20, so a size-0 font up to 20 pixels tall is used, and size 8 otherwise.
        GfxImage img = ImageCache.getImage(MainMenuPage.getSecondaryIconPath()+ "0"+ ".png");
        imgHeight = img.getHeight()>>1;
        
        if (menufont_00.getHeight() <= imgHeight) {
           font = menufont_00; 
        } else{
           font = menufont_08;
        }

    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.PagedGrid#resetScroll(int, int)
     */
    protected void resetScroll(int aDir, int aCount) {
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.PagedGrid#computeColumnWidth(com.garmin.obn.client.menu.ItemSource, int)
     */
    protected int computeColumnWidth(ItemSource aSource, int aView) {
        final int rows = aSource.getRowCount(this);
        // The item count capped at 4 gives the column count, and 0 items are treated as 4 so the
        // division never divides by zero; for example, 3 items across width 240 give 80 per
        // column.
        int cols = Math.min(rows, 4);
        cols = cols > 0 ? cols : 4;
        return width / cols;
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.PagedGrid#computeRowHeight(com.garmin.obn.client.menu.ItemSource, int)
     */
    protected int computeRowHeight(ItemSource aSource, int aView) {
        final int rows = aSource.getRowCount(this);
        // Same rule for rows; for example, 6 items give 4 rows and 320 / 4 = 80.
        int r = Math.min(rows, 4);
        r = r > 0 ? r : 4;
        return height / r;
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.PagedGrid#paintCell(com.garmin.obn.client.gfx.MidpGfx, int, int, int, boolean)
     */
    protected void paintCell(MidpGfx g, int aPos, int aRow, int aCol,
                             boolean aHighlight) {

        int active = 0;
        final int cellOffsetX = x + (aCol * cellWidth);
        final int cellOffsetY = y + (aRow * cellHeight);

        // Records this cell's center for the key handlers, so aPos must lie within the offsets
        // array.
        MainMenuPage.getItemOffsets(owner)[aPos] = MainMenuPage.getWide(owner) ? (cellOffsetX + (cellWidth >> 1)) : (cellOffsetY + (cellHeight >> 1));

        final int width = PageManager.getScreenWidth();
        final int height = PageManager.getScreenHeight();
        // A screen wider than tall selects the landscape layout (active 1), and equal sides count
        // as portrait.
        if (width > height) {
            active = 1;
        }

        if (aHighlight) {
            // Paint a tab if active
            String text = adapter.getLabel(aPos, null);

            final MidpSprite sprite = CdpProvider.getImage(1008);
            final int fw = sprite.getFrameWidth();
            // Tab height is 60% of the secondary item height; for example, 50 gives 30.
            int textH = ((MainMenuPage.getSecondaryItemSize(owner).y * 6) / 10);

            if (active == 1) {

                // The landscape tab is at least as wide as "wwww", plus two sprite frame widths,
                // centered over the cell and raised above its top by textH minus 2.
                int textW = Math.max(font.stringWidth(text), font.stringWidth("wwww"));

                textW += (fw << 1);

                int tabX = cellOffsetX + (cellWidth >> 1) - (textW >> 1);
                final int tabY = cellOffsetY - textH + 2;

                // The tab is clamped on the left to the item gap, then pulled back if it runs
                // within 4 pixels of the right edge; for example, width 240, gap 4, textW 60 and
                // labelX 200 give 240 - 4 - 60 = 176.
                if (tabX < MainMenuPage.getItemGap(owner)) {
                    tabX = MainMenuPage.getItemGap(owner);
                }

                int labelX = tabX;

                if ((labelX + textW) > width - 4) {
                    labelX = width - MainMenuPage.getItemGap(owner) - textW;
                }

                g.setColor(ThemePalette.colorAt(37));
                MainMenuPage.drawFrame(owner, g, labelX, tabY, textW, textH);
                g.setFont(font);
                g.setColor(ThemePalette.colorAt(38));
                g.drawString(text, labelX + (textW >> 1), tabY + (textH >> 1) - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            } else {
                // The portrait tab is 8 pixels wider than the text, starts left of the cell and
                // reaches half a cell width into it, and is centered vertically on the cell. The
                // text sits left of the cell edge with 6 pixels of tab to its left and 2 to its
                // right.
                final int textWidth = font.stringWidth(text);
                int textW = textWidth;
                textW += 8;
                final int tabY = cellOffsetY + (cellHeight >> 1) - (textH >> 1);
                g.setColor(ThemePalette.colorAt(37));
                MainMenuPage.drawFrame(owner, g, cellOffsetX - textW, tabY, textW + (cellWidth >> 1), textH);

                g.setFont(font);
                g.setColor(ThemePalette.colorAt(9));
                g.drawString(text, cellOffsetX - (textWidth >> 1) - 2, tabY + (textH >> 1) - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            } // portrait
        } // Active

        Object view = adapter.createView(this, aPos, 0, 0);
        // Only GfxImage views are drawn, so anything else, including null, leaves the cell without
        // an icon.
        if (view != null && (view instanceof GfxImage)) {
            int drawX;
            int drawY;

            // Landscape centers the icon horizontally and puts its top at the cell top, while
            // portrait puts its left at the cell's left edge and centers it vertically; both reach
            // this through the centered anchor on the computed point.
            if (active == 1) {
                final int imageHeight = ((GfxImage) view).getHeight();
                drawX = cellOffsetX + (cellWidth >> 1);
                drawY = cellOffsetY + (imageHeight >> 1);
            } else {
                final int imageWidth = ((GfxImage) view).getWidth();
                drawX = cellOffsetX + (imageWidth >> 1);
                drawY = cellOffsetY + (cellHeight >> 1);
            }

            g.drawImage((GfxImage) view, drawX, drawY, Graphics.VCENTER
                        | Graphics.HCENTER);
        }
    }
}
