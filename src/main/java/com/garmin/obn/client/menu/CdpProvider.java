/*
 * Holds one package-set provider whose subclass builds images by id and item renderers.
 * setInstance must run before either static getter, because both delegate to it.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.MidpSprite;

public abstract class CdpProvider {
  private static CdpProvider instance;

  static void setInstance(CdpProvider cdpProvider) {
    instance = cdpProvider;
  }

  public static MidpSprite getImage(int id) {
    return instance.createImage(id);
  }

  public static MenuItemRenderer getHandler() {
    return instance.createHandler();
  }

  // Implemented by subclass
  //
  protected abstract MidpSprite createImage(int id);

  protected abstract MenuItemRenderer createHandler();
}
