package com.garmin.obn.client.subscription;

/**
 * Empty marker class.
 */
final class SubscriptionAccessMarker {
}
