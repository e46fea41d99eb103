/*
 * Package-private final class that declares no fields, methods or constructors.
 */
package com.garmin.obn.client.ui;

final class EmptyHolder {}
