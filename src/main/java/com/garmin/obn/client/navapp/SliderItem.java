package com.garmin.obn.client.navapp;

import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.PagedGrid;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.syspage.SystemPageFeatures;

/**
 * Slider for the secondary bar. Keys that leave it move the bar's selection to the first or last
 * visible entry and hand focus back with selectItem(1).
 */
final class SliderItem extends PagedGrid {

    private final MainMenuPage owner;

    public SliderItem(MainMenuPage owner, final int aCols, final int aX, final int aY,
                      final int aWidth, final int aHeight, final int aColWidth,
                      final int aRowHeight, final ItemSource aSource) {
        // The column count is always passed as 0
        super(0, aX, aY, aWidth, aHeight, aColWidth, aRowHeight, aSource);
        this.owner = owner;
        disableHighlight(false);
        deactivate(false);
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.PagedGrid#loadFont()
     */
    protected void loadFont() {
        final GfxFont fontS = FontFactory.getFont(64, 1, 16);
        final GfxFont fontL = FontFactory.getFont(64, 1, 24);

        // Small font only for layouts other than 1002 without a touchscreen
        font = layout != 1002 && !SystemPageFeatures.hasTouchscreen() ? fontS : fontL;
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.PagedGrid#resetScroll(int, int)
     */
    protected void resetScroll(int aDir, int aCount) {
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.PagedGrid#paintText(com.garmin.obn.client.gfx.MidpGfx, java.lang.String, int, int, int, int)
     */
    protected void paintText(final MidpGfx g, final String aText,
                             final int aXOff, final int aYOff, final int aClrWidth,
                             final int aClrHeight) {

        // When the menu is not wide, the clear width shrinks by 3/90 of the clear height. A height
        // of 60 takes off 2 pixels, 30 takes off 1, and anything under 30 takes off nothing
        // because of integer division.
        int width = aClrWidth;
        if (!MainMenuPage.getWide(owner)) {
            width -= aClrHeight * 3 / 90;
        }

        g.setColor(ThemePalette.colorAt(8));
        super.paintText(g, aText, aXOff, aYOff, width, aClrHeight);
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.PagedGrid#handleListKey(int)
     */
    protected int handleListKey(int aKey) {
        int returnCode;

        // Every branch returns 3 for key 8 and key 3. For other keys, a result of 1 from the base
        // handler becomes 3 only for key 6.
        switch (aKey) {
            case 8:
                returnCode = 3;
                break;

            case 3:
                /*
                 * Move the secondary selection to its first or last visible
                 * entry depending on the primary selection and on which half
                 * of the screen the current entry is.
                 */
                final int halfWidth = PageManager.getScreenWidth() >> 1;
                // The offsets are the cell centres that ItemGrid.paintCell stores, so they only
                // hold values for cells that have been painted. The selected index must be within
                // the offsets array.
                final int primarySelection = MainMenuPage.getPrimaryBar(owner).getSelectedIndex();
                final int selection = MainMenuPage.getSecondaryBar(owner).getSelectedIndex();
                final int firstItem = MainMenuPage.getSecondaryBar(owner).getFirstVisible();

                if (primarySelection == 0) {
                    if (MainMenuPage.getItemOffsets(owner)[selection] > halfWidth) {
                        MainMenuPage.getSecondaryBar(owner).setSelectedIndex(firstItem); // Top
                    }
                } else if (primarySelection == 1) {
                    if (MainMenuPage.getItemOffsets(owner)[selection] <= halfWidth) {
                        final int rows = MainMenuPage.getSecondaryBar(owner).getColumns();
                        // firstItem + rows - 1 is the last visible entry. For example, first
                        // visible 4 with 3 columns selects 6.
                        MainMenuPage.getSecondaryBar(owner).setSelectedIndex(firstItem + rows - 1);
                    }
                }
                // The screen is cleared after focus moves so that both bars are drawn again.
                owner.selectItem(1);

                returnCode = 3;
                PageManager.clearScreen();
                break;
            default:
                if ((returnCode = super.handleListKey(aKey)) == 1
                        && aKey == 6) {
                    returnCode = 3;
                }
        }

        return returnCode;
    }

    /* (non-Javadoc)
     * @see com.garmin.obn.client.menu.PagedGrid#handlePageKey(int)
     */
    protected int handlePageKey(final int aKey) {
        int returnCode;

        switch (aKey) {
            case 6:
                /*
                 * Move the secondary selection to its first or last visible
                 * entry depending on the primary selection and on which half
                 * of the screen the current entry is.
                 */
                int yOffset = 0;
                // The menu owner's height is added to the midpoint only when a frame owner exists.
                // For example, a 320-pixel screen with a 40-pixel header gives 40 + 160 = 200.
                if (owner.getOverlay() != null) {
                    yOffset = owner.getOverlay().getHeight();
                }
                final int halfHeight = yOffset + (PageManager.getScreenHeight() >> 1);
                final int primarySelection = MainMenuPage.getPrimaryBar(owner).getSelectedIndex();
                final int selection = MainMenuPage.getSecondaryBar(owner).getSelectedIndex();
                final int firstItem = MainMenuPage.getSecondaryBar(owner).getFirstVisible();

                if (primarySelection == 0) {
                    if (MainMenuPage.getItemOffsets(owner)[selection] > halfHeight) {
                        MainMenuPage.getSecondaryBar(owner).setSelectedIndex(firstItem); // Top
                    }
                } else if (primarySelection == 1) {
                    if (MainMenuPage.getItemOffsets(owner)[selection] <= halfHeight) {
                        // This path counts rows, while the list-key path counts columns.
                        final int rows = MainMenuPage.getSecondaryBar(owner).getRows();
                        MainMenuPage.getSecondaryBar(owner).setSelectedIndex(firstItem + rows - 1);
                    }
                }
                owner.selectItem(1);

                returnCode = 3;
                PageManager.clearScreen();
                break;
            // Key 4 always returns 3. A result of 1 from the base handler becomes 3 only for key
            // 3.
            case 4:
                returnCode = 3;
                break;
            default:
                if ((returnCode = super.handlePageKey(aKey)) == 1
                        && aKey == 3) {
                    returnCode = 3;
                }
        }

        return returnCode;
    }
}
