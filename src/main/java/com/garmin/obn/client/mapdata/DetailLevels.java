package com.garmin.obn.client.mapdata;

import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.syspage.SystemPageHolder;

import java.io.IOException;
import java.io.InputStream;

import com.garmin.obn.client.sys.Logger;
import unnamed.TileData;

/**
 * This class provides the set of map detail levels according to the current
 * basemap and device.
 */
public final class DetailLevels {

  /**
   * Total number of level to render, <= levels.length
   */
  public static int levelCount;

  /**
   * Details levels from high to low res
   */
  public static DetailLevel[] levels;

  /**
   * Cached base map configuration string
   */
  private static String configString;

  /**
   * Optional base map.
   */
  private static TileData baseMap;

  /**
   * Configure levels
   */
  static {
    // If loading fails, baseMap stays null and only 8 levels are used.
    try {
      baseMap = loadBaseMap();
    } catch (Exception ex) {
    }

    // Get the scaling factor for the current device and calculate map
    // dimensions.

    int num = SystemPageHolder.getCurrentPage().getScreenWidth();
    int den = SystemPageHolder.getCurrentPage().getScreenHeight();

    // Falls back to 1:1 scaling so the divisions below cannot divide by zero.
    if (num == 0 || den == 0) {
      num = 1;
      den = 1;
    }

    // Pre-load detail levels array.
    levels = new DetailLevel[]{
      new DetailLevel(150000L * den / num, 150000, 45000L * den / num, 45000, "Xtreme", true),
      new DetailLevel(150000L * den / num, 150000, 100000L * den / num, 100000, "Xtreme", true),
      new DetailLevel(600000L * den / num, 600000, 200000L * den / num, 200000, "High", true),
      new DetailLevel(600000L * den / num, 600000, 300000L * den / num, 300000, "High", true),
      new DetailLevel(1200000L * den / num, 1200000, 400000L * den / num, 400000, "Medium", true),
      new DetailLevel(1200000L * den / num, 1200000, 800000L * den / num, 800000, "Medium", true),
      new DetailLevel(5000000L * den / num, 5000000, 2500000L * den / num, 2500000, "Low", true),
      new DetailLevel(60000000L * den / num, 60000000, 20000000L * den / num, 20000000, "Lowest", true),
      new DetailLevel(60000000L * den / num, 60000000, 40000000L * den / num, 40000000, "Lowest", true),
      new DetailLevel(200000000L * den / num, 200000000, 200000000L * den / num, 200000000, "Basemap", true)
    };

    // One more level is used when a base map is present.
    if (baseMap != null) {
      // levelCount is the highest level index in use, so entry 9 (Basemap) is the last one.
      levelCount = 9;
    } else {
      levelCount = 8;
    }

    // Reduce detail levels if not enough memory.
    if (Runtime.getRuntime().totalMemory() < 2467840) {
      DetailLevel level;

      // Only the first levelCount entries shrink to three quarters, e.g. 150000 becomes 112500.
      // The products are taken in long.
      for (int ix = 0; ix < levelCount; ix++) {
        level = levels[ix];

        level.halfWidth = (int) (level.halfWidth * 3L) / 4;
        level.halfHeight = (int) (level.halfHeight * 3L) / 4;
        level.maxHalfWidth = (int) (level.maxHalfWidth * 3L) / 4;
        level.maxHalfHeight = (int) (level.maxHalfHeight * 3L) / 4;
      }
    } else {

      Logger.getInstance().info("Total Memory: " + Runtime.getRuntime().totalMemory());

    }

    float mapScale = MapConfig.threedScale;
    // This is built after the memory reduction, so the divisors are the reduced maxHalfWidth
    // values of entries 0, 2, 4, 6, 7 and 9.
    configString = "1.1.0,"
            + (int) (6000 * mapScale) + ","
            + (int) (6000 * mapScale) + ","
            + (int) (0 * mapScale) + ","
            + (int) (0 * mapScale) + ","
            + MapConfig.threedOutlines + ","
            + (int) (MapConfig.maxSegmentLength * mapScale) + ","
            + "30,55,20,45,12,12,15,35,15,35,"
            + (225000f / levels[0].maxHalfWidth) * mapScale + ","
            + "30,55,20,45,12,12,15,35,15,35,"
            + (600000f / levels[2].maxHalfWidth) * mapScale + ","
            + "30,55,20,45,12,12,15,35,15,35,"
            + (960000f / levels[4].maxHalfWidth) * mapScale + ","
            + "30,55,20,45,12,12,15,35,15,35,"
            + (5600000f / levels[6].maxHalfWidth) * mapScale + ","
            + "30,55,20,45,24,24,15,35,15,35,"
            + (35000000f / levels[7].maxHalfWidth) * mapScale + ","
            + "30,55,20,45,24,24,15,35,15,35,"
            + (60000000f / levels[9].maxHalfWidth) * mapScale + ","
            ;
  }

  /**
   * Load base map in.
   */
  static TileData loadBaseMap() {
    // When the resource is missing the result stays null, and the next call tries again.
    if (baseMap == null) {
      InputStream tempStream = Platform.getResourceStream("/basemap.map");

      if (tempStream != null) {
        try {
          baseMap = TileData.read(tempStream);
        } finally {
          try {
            tempStream.close();
          } catch (IOException ex) {
          }
        }
      }
    }

    return baseMap;
  }

  /**
   * Return details level given the level code.
   */
  public static DetailLevel getLevel(int level) {
    // Only the low byte is used, e.g. -1 becomes 255. Values at or above levels.length throw
    // ArrayIndexOutOfBoundsException.
    return levels[level & 0xFF];
  }

  /**
   * Return configuration string for current view.
   */
  public static String getConfig() {
    return configString;
  }
}
