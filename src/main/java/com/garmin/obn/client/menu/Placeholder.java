/*
 * Empty package-private class with no members or behaviour.
 */
package com.garmin.obn.client.menu;

final class Placeholder {
}
