package com.garmin.obn.client.pvt;

/**
 * Exception of the PVT package.
 */
public final class PvtException extends Exception {

}
