/*
 * Marker sub-interface of ItemListener that adds no methods of its own.
 */
package com.garmin.obn.client.ui;

public interface ItemClickListener extends ItemListener {
}
