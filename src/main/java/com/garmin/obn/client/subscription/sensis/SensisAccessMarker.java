package com.garmin.obn.client.subscription.sensis;

/**
 * Empty marker class.
 */
final class SensisAccessMarker {
}
