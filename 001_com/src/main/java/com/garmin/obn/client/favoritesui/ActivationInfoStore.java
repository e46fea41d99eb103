package com.garmin.obn.client.favoritesui;

import unnamed.UserSettings;

/** Stores the portal activation info (activation id and username). */
public final class ActivationInfoStore {

  /**
   * activationInfoKey names the settings store holding {activation id, username}.
   */
  private static String
    // cached activation id, read from the first stored string
    activationId = null,

    activationInfoKey = "ActivationInfo";


  /** Deletes the stored info and the cached activation id. */
  public static void clear() {
    UserSettings.deleteStore(activationInfoKey);
    // Cache cleared too, so the next getActivationId rereads storage.
    activationId = null;
  }


  /** Retrieves the strings from storage */
  public static String[] getStoredInfo() {
    String[] info = UserSettings.readStrings(activationInfoKey);

    return info;
  }


  /** Gets the activation ID, caching it after the first successful read from storage;
      null if none is stored. */
  public static String getActivationId() {
    // Null is never cached, so storage is reread on each call until an id is stored.
    if (activationId == null) {
      String[] info = UserSettings.readStrings(activationInfoKey);

      if (info != null && info.length > 0) {
        activationId = info[0];
      }
    }

    return activationId;
  }


  /** Writes the strings to storage; the cached activation id is not updated. */
  public static void store(String[] info) {
    UserSettings.writeStrings(info, activationInfoKey);
  }
}
