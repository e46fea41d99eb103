/*
 * Handles grid and list navigation for a panel of a SplitMenuScreen. It picks the font from the
 * inherited layout mode and narrows labels when the owner is not in landscape. Some direction
 * codes are intercepted: they move the selection of the owner's panel B according to panel A's
 * selection and the selected row's height, then focus panel 1 and redraw. The other directions go
 * to the base class, and a base result of 1 for one particular direction is turned into 3.
 */
package com.garmin.obn.client.ui;

import unnamed.FontUtil;
import unnamed.Graphics2;
import unnamed.TextMetrics;

final class RouteStepHandler extends PagedGridView {

    private final SplitMenuScreen owner;

    public RouteStepHandler(SplitMenuScreen split_menu_screen, int mode, int x, int y, int width, int height, int columns,
            int rows, ItemSource itemsource) {
        super(0, x, y, width, height, columns, rows, itemsource);
        owner = split_menu_screen;
        disableCursor(false);
    }

    // From base classes
    protected final void chooseFont() {
        // Both fonts are fetched on every call, and layoutMode decides which one is used.
        TextMetrics smallFont  = FontUtil.getFont(64, 1, 16);
        TextMetrics largeFont = FontUtil.getFont(64, 1, 24);
        
        font = (layoutMode == 1002) ? largeFont : smallFont;
    }

    // From base classes
    protected final void drawLabel(Graphics2 g2d, String text, int x, int y, int availWidth, int rowHeight) {
        if (!SplitMenuScreen.isLandscape(owner)) {
            // Integer math, e.g. rowHeight 30 gives 90 / 90 = 1 pixel trimmed, while rowHeight 29
            // gives 87 / 90 = 0.
            availWidth -= rowHeight * 3 / 90;            
        }

        // The colour is set before delegating, so the base drawLabel starts from theme colour 8.
        g2d.setColor(MenuColors.getThemeColor(8));
        super.drawLabel(g2d, text, x, y, availWidth, rowHeight);
    }

    // From base classes
    protected final int navigateList(int direction) {
        switch (direction) {
            default:
                break;

            case 3: // '\003'
                {
                    // Row heights are compared against half the screen width, e.g. 120 on a
                    // 240-pixel-wide screen.
                    int halfScreenWidth = ScreenManager.getScreenWidth() >> 1;
                    int nextLevelIndex = SplitMenuScreen.getPanelA(owner).getSelectedIndex();
                    int currentIndex = SplitMenuScreen.getPanelB(owner).getSelectedIndex();
                    int topIndex = SplitMenuScreen.getPanelB(owner).getTopIndex();
                    // When panel A selects 0 and the row is taller than the threshold, e.g. 150 >
                    // 120, panel B jumps back to its top index.
                    if (nextLevelIndex == 0) {
                        if (SplitMenuScreen.getRowHeights(owner)[currentIndex] > halfScreenWidth) {
                            SplitMenuScreen.getPanelB(owner).setSelectedIndex(topIndex);
                        }
                    } else if ((nextLevelIndex == 1)
                            && (SplitMenuScreen.getRowHeights(owner)[currentIndex] <= halfScreenWidth)) {
                        int items = SplitMenuScreen.getPanelB(owner).getItemsPerPage();
                        SplitMenuScreen.getPanelB(owner).setSelectedIndex((topIndex + items) - 1);
                    }

                    // Focus moves to panel 1 and the screen is redrawn before returning 3, so the
                    // base class never sees this direction.
                    owner.focusPanel(1);
                    ScreenManager.redrawScreen();
                    return 3;
                }

            case 8: // '\b'
                // Direction 8 is consumed without any movement.
                return 3;
        }
        int ret = super.navigateList(direction);
        // Any other direction goes to the base class, and a result of 1 for direction 6 is
        // reported as 3.
        if ((direction == 6) && (ret == 1)) {
            ret = 3;
        }
        return ret;
    }

    // From base classes
    protected final int navigateGrid(int direction) {
        switch (direction) {
            default:
                break;

            case 4: // '\004'
                // Direction 4 is consumed without any movement.
                return 3;

            case 6: // '\006'
                {
                    int scrollbarWidth = (owner.scrollBar != null) ? owner.scrollBar.getWidth() : 0;
                    // The threshold here is half the screen height plus the scroll bar width, e.g.
                    // 160 + 10 = 170.
                    int screenHeightThreshold = (ScreenManager.getScreenHeight() >> 1) + scrollbarWidth;
                    int nextLevelIndex = SplitMenuScreen.getPanelA(owner).getSelectedIndex();
                    int currentIndex = SplitMenuScreen.getPanelB(owner).getSelectedIndex();
                    int topIndex = SplitMenuScreen.getPanelB(owner).getTopIndex();
                    if (nextLevelIndex == 0) {
                        if (SplitMenuScreen.getRowHeights(owner)[currentIndex] > screenHeightThreshold) {
                            SplitMenuScreen.getPanelB(owner).setSelectedIndex(topIndex);
                        }
                    } else if ((nextLevelIndex == 1)
                            && (SplitMenuScreen.getRowHeights(owner)[currentIndex] <= screenHeightThreshold)) {
                        // Uses rows per page rather than items per page, e.g. top 4 with 3 rows
                        // gives 6.
                        int rows = SplitMenuScreen.getPanelB(owner).getRowsPerPage();
                        SplitMenuScreen.getPanelB(owner).setSelectedIndex((topIndex + rows) - 1);
                    }

                    owner.focusPanel(1);
                    ScreenManager.redrawScreen();
                    return 3;
                }
        }
        int ret = super.navigateGrid(direction);
        // Direction 3 is the grid counterpart of the list rule: a result of 1 becomes 3.
        if ((direction == 3) && (ret == 1)) {
            ret = 3;
        }
        return ret;
    }
}
