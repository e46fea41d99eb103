/*
 * Grid panel for the two primary menu items. It draws no highlight, recolours its labels, and
 * hands focus to the secondary strip when a key leads out of it. Before switching, the key
 * handlers compare the stored centre of the secondary selection (from
 * MainMenuLayout.getItemPositions) with the screen midpoint. If that centre lies on the other side
 * from the chosen primary item, they reselect the first or last visible secondary item.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.ui.DataSource;
import com.garmin.obn.client.ui.GridPanel;
import com.garmin.obn.client.ui.Palette;
import com.garmin.obn.client.ui.ScreenManager;

import unnamed.DeviceCaps;
import unnamed.Font;
import unnamed.FontFactory;
import unnamed.Graphics;

/**
 * A panel to display the main menu.
 */
final class PrimaryMenuPanel extends GridPanel {

    private final MainMenuLayout owner;

    public PrimaryMenuPanel(
        final MainMenuLayout owner, final int x, final int y, final int w,
        final int h, final int xPos, final int yPos, final int yAlign,
        final DataSource source) {
        // The panel is always placed at x 0.
        super(0, y, w, h, xPos, yPos, yAlign, source);
        this.owner = owner;
        this.setHighlightEnabled(false);
        setBorderEnabled(false);
    }

    /**
     * The style-24 font is used when layoutMode is 1002, the value MainMenuLayout passes in
     * landscape, or when DeviceCaps asks for large fonts; otherwise the style-16 font is used.
     */
    protected final void initFonts() {
        Font defaultFont =
            FontFactory.getFont(64, 1, 16);
        Font alternateFont =
            FontFactory.getFont(64, 1, 24);
        Font font =
            layoutMode != 1002 && !DeviceCaps.useLargeFonts() ?
                defaultFont : alternateFont;

        this.font = font;
    }

    protected final void drawHighlight(final int x, final int y) {
    }

    protected final void drawLabel(
        final Graphics g, final String label,
        final int x, final int y,
        int lSize, final int kSize) {

        // In portrait the label size shrinks by kSize * 3 / 90, e.g. by 3 when kSize is 90.
        if (!MainMenuLayout.isLandscape(owner)) {
            lSize -= kSize * 3 / 90;
        }

        g.setColor(Palette.getColor(8));
        super.drawLabel(g, label, x, y, lSize, kSize);
    }

    protected final int handleLandscapeKey(final int key) {
        switch (key) {
        case 3: {
            // Move the focus to the secondary panel, choosing the item on
            // the same side of the screen
            int center = ScreenManager.getWidth() >> 1;
            // col is the primary selection, 0 or 1; found is the secondary selection and row is
            // the secondary panel's first visible index.
            int col = MainMenuLayout.getPrimaryPanel(owner).getSelectedIndex();
            int found = MainMenuLayout.getSecondaryPanel(owner).getSelectedIndex();
            int row = MainMenuLayout.getSecondaryPanel(owner).getFirstVisibleIndex();

            if (col == 0) {
                // Primary item 0 with the secondary selection right of centre selects the first
                // visible item. Item 1 with the selection at or left of centre selects the last
                // visible column, e.g. row 2 with 4 visible columns gives 5.
                if (MainMenuLayout.getItemPositions(owner)[found] > center) {
                    MainMenuLayout.getSecondaryPanel(owner).setSelectedIndex(row);
                }
            } else if (col == 1) {
                if (MainMenuLayout.getItemPositions(owner)[found] <= center) {
                    MainMenuLayout.getSecondaryPanel(owner).setSelectedIndex(
                        row + MainMenuLayout.getSecondaryPanel(owner).getVisibleColumns() - 1);
                }
            }
            owner.setFocus(1);
            ScreenManager.repaint();
            return 3;
        }
        // Key 8 returns 3 without moving focus.
        case 8:
            return 3;
        default: {
            int action = super.handleLandscapeKey(key);

            // Key 6 with a superclass result of 1 is reported as 3.
            if (key == 6 && action == 1) {
                action = 3;
            }
            return action;
        }
        }
    }

    protected final int handlePortraitKey(final int key) {
        switch (key) {
        case 4:
            return 3;
        case 6: {
            // Move the focus to the secondary panel, choosing the item on
            // the same half of the screen
            int title =
                MainMenuLayout.getMenu(owner) == null ? 0 :
                    MainMenuLayout.getPrimaryMenu(owner).getLineHeight();
            int center =
                ScreenManager.getHeight() >> 1;
            int col = MainMenuLayout.getPrimaryPanel(owner).getSelectedIndex();
            int found = MainMenuLayout.getSecondaryPanel(owner).getSelectedIndex();
            int row = MainMenuLayout.getSecondaryPanel(owner).getFirstVisibleIndex();

            if (col == 0) {
                if (MainMenuLayout.getItemPositions(owner)[found] > title + center) {
                    MainMenuLayout.getSecondaryPanel(owner).setSelectedIndex(row);
                }
            } else if (col == 1) {
                // Same rule as landscape, but the last visible item is found with getVisibleRows.
                if (MainMenuLayout.getItemPositions(owner)[found] <= title + center) {
                    MainMenuLayout.getSecondaryPanel(owner).setSelectedIndex(
                        row + MainMenuLayout.getSecondaryPanel(owner).getVisibleRows() - 1);
                }
            }

            owner.setFocus(1);
            ScreenManager.repaint();
            return 3;
        }
        default: {
            int action = super.handlePortraitKey(key);

            // Key 3 with a superclass result of 1 is reported as 3.
            if (key == 3 && action == 1) {
                action = 3;
            }
            return action;
        }
        }
    }
}
