package com.garmin.obn.client.device;

import java.io.IOException;

/**
 * Exception to represent that a connection failed.
 */
public final class ConnectionFailedException extends IOException {

}
