package com.garmin.obn.client.mapdata;

import unnamed.SimpleRect;

/**
 * Represent one LOD (Level Of Detail) in the map display
 */
public final class DetailLevel {

  /**
   * Horizontal distance from center in map world units, note that the span for
   * each zoom level is twice as large as this value.
   */
  public int maxHalfWidth;

  /**
   * Vertical distance from center in map world units, note that the span
   * for each zoom level is twice as large as this value.
   */
  public int maxHalfHeight;

  /**
   * Scaled horizontal distance from center in map world units, note that the
   * span for each zoom level is twice as large as this value.
   */
  public int halfWidth;

  /**
   * Scaled vertical distance from center in map world units, note that the
   * span for each zoom level is twice as large as this value.
   */
  public int halfHeight;

  /**
   * Human readable label for the layer (Xtreme, High, Basemap)
   */
  public String label;
  /**
   * If this detail level is enabled.
   */
  public boolean enabled;

  /**
   * Constructor to initialize maximum area for this zoom level
   *
   * @param width horizontal distance from center in map world units
   * @param height vertical distance from center in map world units
   * @param label human readable label for the layer (Xtreme, High,
   *            Basemap)
   */
  public DetailLevel(long maxWidth, long maxHeight, long width, long height, String label, boolean enabled) {
    // zoomLevelScale is a percentage, so 100 keeps the values as they are. The products are taken
    // in long before the cast.
    int scale = MapConfig.zoomLevelScale;
    maxHalfWidth = (int) (maxWidth * scale / 100);
    maxHalfHeight = (int) (maxHeight * scale / 100);
    this.halfWidth = (int) (width * scale / 100);
    this.halfHeight = (int) (height * scale / 100);
    this.label = label;
    this.enabled = enabled;
  }

  /**
   * Return a bounding box for this zoom level given a zoom factor. The zoom
   * factor is scaled using 16-bit resolution like so: factor =
   * (scale_factor*65536).
   */
  public final SimpleRect boundsAt(int x, int y, int factor) {
    // Compute scaled offsets of bounding box.
    factor = (1 << 15) + (factor >> 1);

    int halfWidth = (int) ((this.halfWidth * (long) factor) >> 16);
    int halfHeight = (int) ((this.halfHeight * (long) factor) >> 16);
    // The scaled spans are capped at the maximum spans, but they can still fall below halfWidth
    // and halfHeight.
    if (halfWidth > this.maxHalfWidth) {
      halfWidth = this.maxHalfWidth;
    }
    if (halfHeight > this.maxHalfHeight) {
      halfHeight = this.maxHalfHeight;
    }
    return new SimpleRect(
            x - halfWidth, y - halfHeight,
            x + halfWidth, y + halfHeight);
  }
}
