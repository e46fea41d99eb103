/*
 * Empty type passed as the extra parameter of RouteChoiceHandler's package-visible constructor.
 */
package com.garmin.obn.client.mapui;

final class RouteChoiceArgTag {
}
