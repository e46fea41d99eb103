/*
 * Callback that receives a command, as a FlagSet, from an item.
 */
package com.garmin.obn.client.ui;

import unnamed.FlagSet;

public interface ItemListener {
  void onItemCommand(FlagSet command);
}
