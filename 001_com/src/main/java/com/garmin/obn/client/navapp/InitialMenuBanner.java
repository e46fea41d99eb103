/*
 * Paints a fixed 30-pixel banner: the configured banner icon at the left edge, then the background
 * icon repeated to fill the remaining screen width.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.ui.CdpKeys;
import com.garmin.obn.client.ui.MessageBox;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.sys.AppConfig;

import unnamed.Bitmap;
import unnamed.Graphics2;
import unnamed.IconFactory;

public class InitialMenuBanner extends MessageBox {
  /**
   * Resolved once from the Banner-Icon property, falling back to CdpKeys.logoPath, and then shared
   * by every instance.
   */
  private static String bannerIcon = null;

  public final void paint(Graphics2 g, Object context) {
    int screenWidth = ScreenManager.getScreenWidth();

    if (bannerIcon == null)
      bannerIcon = AppConfig.getPropertyOrDefault("Banner-Icon", CdpKeys.logoPath);

    Bitmap bannerImg = IconFactory.loadIcon(bannerIcon);
    Bitmap backgroundImg = IconFactory.loadIcon(NavAppKeys.bannerBackgroundIcon);

    g.drawImage(bannerImg, 0, 0, 0);

    // Tile the background image across the rest of the screen width
    int totalImgSpace = 0;
    // Tiling starts just right of the banner; e.g. a banner 100 wide, a tile 40 wide and a
    // 240-pixel screen draw tiles at x = 100, 140, 180 and 220.
    for (totalImgSpace = bannerImg.getWidth(); totalImgSpace < screenWidth; totalImgSpace =
        totalImgSpace + backgroundImg.getWidth()) {
      g.drawImage(backgroundImg, totalImgSpace, 0, 0);
    }

  }
  
  public final int getHeight() {
    return 30;
  }
}
