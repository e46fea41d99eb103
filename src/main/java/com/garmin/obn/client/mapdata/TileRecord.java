package com.garmin.obn.client.mapdata;

import javax.microedition.rms.RecordStoreException;

import unnamed.SimpleRect;
import unnamed.TileData;

/**
 * The tile record classes are created by the MapCache class to manage
 * the loading of tiles and the storage of those loaded tiles in RMS.
 */
final class TileRecord {

  /**
   * The map data currently associated with this tile record
   */
  private TileData map;
  private int level;
  private int credits;
  private long createdTime;
  private int mode;
  private int lastIndex;
  private int recordId;
  private boolean stored;
  private TileData auxMap;

  /**
   * Construct a tile record that will utilize RMS as a storage medium.
   */
  public TileRecord(MapCache cache, TileData mapData, int level, int mode, TileData auxMap) {
    this.map = mapData;
    this.level = level;
    // Starts at the same 8 credits that reset restores.
    this.credits = 8;
    this.auxMap = auxMap;

    // Unknown modes fall back to mode 1.
    if (mode != 1 && mode != 2 && mode != 3 && mode != 4) {
      this.mode = 1;
    } else {
      this.mode = mode;
    }


    // Used to make sure that no two tiles get the same created time.
    if (System.currentTimeMillis() == MapCache.getLastAccess(cache)) {
      // Waits 2 ms when the clock still equals the cache's last access, so this record's created
      // time is later than the one before.
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
      } // ignore
    }

    MapCache.setLastAccess(cache, this.createdTime = System.currentTimeMillis());

  }

  /**
   * Check to see if this tile covers the given box.
   */
  public final boolean isCovered(SimpleRect box) {
    // A tile that has been around for greater than a day is not used.
    if ((System.currentTimeMillis() - this.createdTime) > 86400000L) {
      // Records older than 86400000 ms (24 hours) never count as covering.
      return false;
    }

    int xmin, xmax, ymin, ymax, midX, midY;

    int bounds[] = this.map.getBounds();

    // The sums are taken in long so that two large coordinates cannot overflow before halving.
    midX = (int) (((long) box.getLeft() + (long) box.getRight()) >> 1);
    midY = (int) (((long) box.getTop() + (long) box.getBottom()) >> 1);

    // The bounds are read as xmin, ymin, xmax, ymax. The centre test is strict and the corner
    // tests below are inclusive.
    if ((midX > bounds[0]) && (midY > bounds[1]) && (midX < bounds[2]) && (midY < bounds[3])) {
      xmin = box.getLeft();
      ymin = box.getBottom();
      xmax = box.getRight();
      ymax = box.getTop();

      // Check if lower-left corner is in.
      boolean lowerleft = ((xmin >= bounds[0]) && (ymin >= bounds[1]) && (xmin <= bounds[2]) && (ymin <= bounds[3]));

      // Check if upper-left corner is in.
      boolean upperleft = (((xmin >= bounds[0]) && (ymax >= bounds[1]) && (xmin <= bounds[2]) && (ymax <= bounds[3])));

      // Check if lower-right corner is in.
      boolean lowerright = ((xmax >= bounds[0]) && (ymin >= bounds[1]) && (xmax <= bounds[2]) && (ymin <= bounds[3]));

      // Check if upper-right corner is in.
      boolean upperright = ((xmax >= bounds[0]) && (ymax >= bounds[1]) && (xmax <= bounds[2]) && (ymax <= bounds[3]));

      // All four corners inside the bounds means the whole box lies inside the tile.
      if (lowerleft && upperleft && lowerright && upperright) {
        return true;
      } else {
        return false;
      }


    }

    return false;

  }

  /**
   * Use up one credit of this tile, down to zero.
   */
  public final void decay() {
    if (this.credits > 0) {
      this.credits--;
    }
  }

  /**
   * Reset the credits to the maximum credits
   */
  public final void reset() {
    this.credits = 8;
  }

  // *********************************************
  // RMS record methods.
  // *********************************************

  /**
   * Store this record in RMS.
   */
  public final void save(byte array[]) {

    // Saves at most once; a second call does nothing while the record is stored.
    if (this.stored) {
      return;
    }

    try {
      this.recordId = MapCache.getRmsStore().add(array, 0, array.length);
      // Set only after add succeeds, so after a failure the record stays unstored and a
      // later save tries again.
      this.stored = true;
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    }


  }

  /**
   * This method will get the recordId of this record in the RMS store and read the record from the RMS.
   */
  public final byte[] load() {
    // Gives null when the record is not stored or when the read fails.
    if (!this.stored) {
      return null;
    } else {
      try {
        return MapCache.getRmsStore().get(this.recordId);
      } catch (RecordStoreException ex) {
        ex.printStackTrace();
      }
    }

    return null;

  }

  /**
   * This method will delete the record of this TileRecord using the recordId
   */
  public final void delete() {
    if (!this.stored) {
      return;
    } else {
      try {
        MapCache.getRmsStore().delete(this.recordId);
        // If delete throws, stored stays true and recordId is kept.
        this.stored = false;
      } catch (RecordStoreException ex) {
        ex.printStackTrace();
      }
    }
  }

  public final boolean isStored() {
    return this.stored;
  }

  static int getMode(TileRecord record) {
    return record.mode;
  }

  static int getCredits(TileRecord record) {
    return record.credits;
  }

  static long getCreatedTime(TileRecord record) {
    return record.createdTime;
  }

  static int setLastIndex(TileRecord record, int lastIndex) {
    // Returns the value so the call can be used inside an expression.
    record.lastIndex = lastIndex;
    return lastIndex;
  }

  static TileData getMap(TileRecord record) {
    return record.map;
  }

  static TileData getAuxMap(TileRecord record) {
    return record.auxMap;
  }

  static int getLevel(TileRecord record) {
    return record.level;
  }

  static int getLastIndex(TileRecord record) {
    return record.lastIndex;
  }
}
