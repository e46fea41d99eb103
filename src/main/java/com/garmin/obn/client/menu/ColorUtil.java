/*
 * Packs red, green and blue, each 0–255 and unmasked, into 0xRRGGBB.
 */
package com.garmin.obn.client.menu;

public final class ColorUtil {
  public static int rgb(int r, int g, int b) {
    return r << 16 | g << 8 | b;
  }
}
