/*
 * Marker type: a Renderable that declares no members of its own.
 */
package com.garmin.obn.client.menu;

public interface MenuListener extends Renderable {

}
