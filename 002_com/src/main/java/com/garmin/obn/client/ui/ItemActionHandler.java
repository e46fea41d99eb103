/*
 * Creates the BaseScreen to open for a given widget.
 */
package com.garmin.obn.client.ui;

public interface ItemActionHandler {
    BaseScreen createScreen(Widget widget);
}
