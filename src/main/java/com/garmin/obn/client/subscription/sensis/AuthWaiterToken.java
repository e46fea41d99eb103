package com.garmin.obn.client.subscription.sensis;

/** Marker type for the package-private AuthWaiter constructor. */
final class AuthWaiterToken {}
