/*
 * Empty type passed as the extra parameter of TickThread's package-visible constructor.
 */
package com.garmin.obn.client.mapui;

final class TickThreadArgTag {
}
