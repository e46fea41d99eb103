/*
 * Grid panel for the secondary menu items, laid out as a strip of up to four cells. It draws each
 * item's icon and a framed label box for the focused item, and records every cell centre in
 * MainMenuLayout's itemPositions for the primary panel's key handling. Its key handlers return
 * focus to the primary panel, choosing primary item 0 or 1 by which half of the screen the
 * selected cell's centre lies in. initFonts picks a font no taller than half the first secondary
 * icon.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.ui.DataSource;
import com.garmin.obn.client.ui.GraphicsProvider;
import com.garmin.obn.client.ui.GridPanel;
import com.garmin.obn.client.ui.Palette;
import com.garmin.obn.client.ui.ScreenManager;

import unnamed.Font;
import unnamed.FontFactory;
import unnamed.GraphicImage;
import unnamed.Graphics;
import unnamed.ImageLoader;
import unnamed.Sprite;

/**
 * A panel representing the detail of each option in the parent menu.
 */
final class SecondaryMenuPanel extends GridPanel {

    private final MainMenuLayout owner;

    public SecondaryMenuPanel(
            final MainMenuLayout owner, final int x, final int y,
        final int w, final int h, final int xPos, final int yPos,
        final int yAlign, final DataSource source) {
        super(x, y, w, h, xPos, yPos, yAlign, source);
        this.owner = owner;
        setBorderEnabled(false);
    }

    protected final int handleLandscapeKey(final int key) {
        switch (key) {
        case 3:
            return 3;
        case 8: {
            // Move the focus back to the primary panel, choosing the item
            // on the same side of the screen
            int value = MainMenuLayout.getItemPositions(owner)[
                MainMenuLayout.getSecondaryPanel(owner).getSelectedIndex()];
            // Example: on a 320 px wide screen a centre at 160 or less selects primary item 0, and
            // anything beyond selects item 1.
            int col = value <= ScreenManager.getWidth() >> 1 ? 0 : 1;

            MainMenuLayout.getPrimaryPanel(owner).setSelectedIndex(col);
            owner.setFocus(0);
            ScreenManager.repaint();
            return 3;
        }
        default: {
            int action = super.handleLandscapeKey(key);

            // Key 4 with a superclass result of 1 is reported as 3.
            if (key == 4 && action == 1) {
                action = 3;
            }
            return action;
        }
        }
    }

    protected final int handlePortraitKey(final int key) {
        switch (key) {
        case 4: {
            // Move the focus back to the primary panel, choosing the item
            // on the same half of the screen
            int title = 0;

            if (MainMenuLayout.getSecondaryMenu(owner) != null) {
                title = MainMenuLayout.getActiveMenu(owner).getLineHeight();
            }

            int value = MainMenuLayout.getItemPositions(owner)[
                MainMenuLayout.getSecondaryPanel(owner).getSelectedIndex()];
            // Example: a 20 px title on a 320 px tall screen gives (20 + 320) >> 1 = 170 as the
            // split.
            int col = value <= (title + ScreenManager.getHeight()) >> 1 ? 0 : 1;

            MainMenuLayout.getPrimaryPanel(owner).setSelectedIndex(col);
            owner.setFocus(0);
            ScreenManager.repaint();
            return 3;
        }
        case 6:
            return 3;
        default: {
            int action = super.handlePortraitKey(key);

            if (key == 8 && action == 1) {
                action = 3;
            }
            return action;
        }
        }
    }

    protected final void initFonts() {
        Font fallbackFont =
            FontFactory.getFont(64, 1, 8);
        Font preferredFont =
            FontFactory.getFont(64, 1, 0);
        GraphicImage img =
            ImageLoader.loadImage(
                MainMenuLayout.getSecondaryIconPrefix() + 0 + ".png");
        // Needs /main_menu_secondary_0.png to load. Example: with a 48 px icon the style-0 font is
        // used only if it is at most 24 px high; otherwise the style-8 font is used.
        int halfHeight = img.getHeight() >> 1;

        this.font = preferredFont.getHeight() <= halfHeight ? preferredFont : fallbackFont;
    }

    protected final void drawHighlight(final int x, final int y) {
    }

    protected final int getCellWidth(
        final DataSource source, final int index) {
        int length = source.getCount();

        // The item count is clamped to at most 4, and 0 or less counts as 4: 200 px across 6 items
        // gives 50, and across 2 items gives 100.
        if (length > 4) {
            length = 4;
        }
        if (length <= 0) {
            length = 4;
        }

        return this.width / length;
    }

    protected final int getCellHeight(
        final DataSource source, final int index) {
        // Same clamp as getCellWidth, applied to the height.
        int length = source.getCount();

        if (length > 4) {
            length = 4;
        }
        if (length <= 0) {
            length = 4;
        }

        return this.height / length;
    }

    protected final void drawCell(
        final Graphics g, final int i, final int row,
        final int col, final boolean flag) {
        int x1;
        int y1;
        int x2;
        int y2;
        int lim2;

        x1 = originX + col * cellWidth;
        y1 = originY + row * cellHeight;

        // Stores the cell centre along the strip axis, x in landscape and y in portrait, by
        // MainMenuLayout's orientation; both panels' key handlers read these values.
        MainMenuLayout.getItemPositions(owner)[i] =
            MainMenuLayout.isLandscape(owner) ? x1 + (cellWidth >> 1) : y1 + (cellHeight >> 1);

        int screenWidth = ScreenManager.getWidth();
        // This test is strict, so a square screen takes the portrait drawing path below.
        boolean landscape =
            screenWidth > ScreenManager.getHeight();

        String label;
        boolean isItemInFocus = flag;

        if (isItemInFocus) {
            label = source.getLabel(i, null);
            int padding;
            int height;

            Sprite bw = GraphicsProvider.getSprite(1008);

            padding = bw.getWidth();
            // The box height is 60% of the secondary icon height, e.g. 28 for 48.
            height = MainMenuLayout.getTitleSize(owner).height * 6 / 10;

            if (landscape) {
                // The box width is the wider of the label and "wwww", plus one sprite width on
                // each side. The box is centred over the cell and sits above it, reaching 2 px
                // into the cell.
                lim2 = Math.max(font.stringWidth(label),
                        font.stringWidth("wwww"))
                    + (padding << 1);
                x2 = x1 + (cellWidth >> 1) - (lim2 >> 1);
                y2 = y1 - height + 2;

                // Keeps the box at least gap from the left edge. If its right edge would pass
                // screenWidth - 4, it is moved to end gap pixels from the right.
                x2 = x2 >= MainMenuLayout.getGap(owner) ?
                             x2 : MainMenuLayout.getGap(owner);
                x2 = x2 + lim2 <= screenWidth - 4 ?
                             x2 : screenWidth - MainMenuLayout.getGap(owner) - lim2;

                g.setColor(Palette.getColor(37));

                // Outlined box based on sprite
                MainMenuLayout.drawFrame(owner, g, x2, y2, lim2, height);

                g.setFont(font);
                g.setColor(Palette.getColor(9));
                // The text is drawn at the box's horizontal middle and moved up by half the font
                // height to centre it vertically.
                g.drawString(label,
                    x2 + (lim2 >> 1),
                    y2 + (height >> 1) - (font.getHeight() >> 1),
                    17);
            } else {
                // The box starts label width + 8 left of the cell and reaches half a cell into it.
                // A 60 px label in a 52 px cell gives x2 = x1 - 68, a width of 94, and text at x1
                // - 32.
                lim2 = font.stringWidth(label);
                x2 = x1 - (lim2 + 8);
                y2 = y1 + (cellHeight >> 1) - (height >> 1);
                int textX = x1 - (lim2 >> 1) - 2;
                lim2 = lim2 + 8 + (cellWidth >> 1);

                g.setColor(Palette.getColor(37));

                // Outlined box based on sprite
                MainMenuLayout.drawFrame(owner, g, x2, y2, lim2, height);

                g.setFont(font);
                g.setColor(Palette.getColor(9));
                g.drawString(label, textX,
                    y2 + (height >> 1) - (font.getHeight() >> 1),
                    17);
            }
        }

        // Only GraphicImage values are drawn. In landscape the icon is centred across the cell and
        // half its height below the cell top; in portrait it is half its width right of the cell's
        // left edge, at the vertical centre.
        Object newobj = source.getValue(this, i, 0, 0);

        if (newobj instanceof GraphicImage) {
            if (landscape) {
                int lim =
                    ((GraphicImage) newobj).getHeight();
                x2 = x1 + (cellWidth >> 1);
                y2 = y1 + (lim >> 1);
            } else {
                int lim =
                    ((GraphicImage) newobj).getWidth();

                x2 = x1 + (lim >> 1);
                y2 = y1 + (cellHeight >> 1);
            }

            g.drawImage((GraphicImage) newobj, x2, y2, 3);
        }
    }

}
