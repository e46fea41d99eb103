/*
 * Callback that receives the ItemStyle a user selected.
 */
package com.garmin.obn.client.ui;

import unnamed.ItemStyle;

public interface SelectionListener {

    void onSelected(ItemStyle listItem);

}
