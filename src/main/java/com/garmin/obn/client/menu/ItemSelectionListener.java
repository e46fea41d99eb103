/*
 * Extends SelectionListener without adding any methods.
 */
package com.garmin.obn.client.menu;

public interface ItemSelectionListener extends SelectionListener {
}
