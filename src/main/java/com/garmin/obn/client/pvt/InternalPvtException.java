package com.garmin.obn.client.pvt;

/**
 * This exception signals an internal problem with the PVT interface.
 */
public final class InternalPvtException
    extends Exception {

    /**
     * Constructor
     */
    public InternalPvtException() {
    }

    /**
     * Returns a fixed message.
     */
    public final String getMessage() {
        // The same message is returned whatever the cause.
        return "Internal error.";
    }

}
