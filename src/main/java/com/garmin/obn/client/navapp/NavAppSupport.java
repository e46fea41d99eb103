/*
 * Declares an empty package-private final class with no members or behavior.
 */
package com.garmin.obn.client.navapp;

final class NavAppSupport {
}
