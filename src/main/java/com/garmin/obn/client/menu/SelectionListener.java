/*
 * Callback with one method, onItemSelected, receiving a MenuItem.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.syspage.MenuItem;

public interface SelectionListener {
  void onItemSelected(MenuItem item);
}
