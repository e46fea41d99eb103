/*
 * Declares a package-private final class with no members and no behavior.
 */
package com.garmin.obn.client.mapui;

final class MapUiHelper
{
}
