/*
 * Declares an empty package-private class that MapPriorityList's constructor takes as a parameter.
 */
package com.garmin.obn.client.mapdata;

final class MapCacheAccess {
}
