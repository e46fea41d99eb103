/*
 * Paints a fixed 30-pixel-high banner: the banner's icon at the top-left, then the shared
 * background image repeated to the right until the screen width is covered.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.gfx.MidpGfx;

final class TiledBannerPainter extends LabelItem {

    private final InitialMenuBanner banner;

    TiledBannerPainter(final InitialMenuBanner aBanner) {
        banner = aBanner;
    }

    public final void paint(final MidpGfx g, final Object aClip) {
        final int screenWidth = PageManager.getScreenWidth();
        GfxImage logo = ImageCache.getImage(InitialMenuBanner.getBannerIcon(banner));
        final GfxImage back = ImageCache.getImage(NavAppKeys.bannerPath);

        // Draw the logo, then tile the background image to the right edge
        g.drawImage(logo, 0, 0, 0);
        // Tiling starts at the logo's right edge; for example, logo 60, tile 40 and screen 176
        // draw tiles at 60, 100 and 140, with the last one running past the edge.
        for (int i = logo.getWidth(); i < screenWidth; i += back.getWidth()) {
            g.drawImage(back, i, 0, 0);
        }
    }

    public final int getHeight() {
        return 30;
    }

}
