/*
 * Paints a title row: the banner icon at the left, then the banner tile repeated to the screen's
 * right edge.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.TextLabel;

import unnamed.GraphicImage;
import unnamed.Graphics;
import unnamed.ImageLoader;

final class TiledBackground extends TextLabel {
    private final InitialMenuBanner banner;

    public TiledBackground(InitialMenuBanner banner) {
        this.banner = banner;

        GraphicImage tile = ImageLoader.getImage(NavAppConstants.BANNER_TILE);
        // Fall back to 30 when the tile is missing or has no height.
        setLineHeight(tile != null && tile.getHeight() > 0 ? tile.getHeight() : 30);
    }

    public void paint(Graphics g, Object item) {
        int w = ScreenManager.getWidth();
        GraphicImage titleRect = ImageLoader.getImage(InitialMenuBanner
                .getBannerIcon(this.banner));
        GraphicImage tile = ImageLoader.getImage(NavAppConstants.BANNER_TILE);
        g.drawImage(titleRect, 0, 0, 0);
        // Tiles start at the icon's right edge. Example: width 240, icon 100 and tile 30 draw
        // tiles at x = 100, 130 and so on up to 220, eight in all; the last one may run past the
        // edge.
        for (int x = titleRect.getWidth(); x < w; x += tile.getWidth()) {
            g.drawImage(tile, x, 0, 0);
        }
    }
}
