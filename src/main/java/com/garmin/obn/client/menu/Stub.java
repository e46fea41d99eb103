/*
 * Empty class; DismissHandler's package constructor accepts one and ignores it.
 */
package com.garmin.obn.client.menu;

final class Stub {
}
