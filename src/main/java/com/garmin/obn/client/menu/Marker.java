/*
 * Empty class with no fields or methods.
 */
package com.garmin.obn.client.menu;

final class Marker {
}
