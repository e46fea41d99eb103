package com.garmin.obn.client.rms;

/**
 * Default record store factory, loaded by name from RmsModule.
 */
public class g {
}
