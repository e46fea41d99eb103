package com.garmin.obn.client.device;

import java.io.IOException;

/**
 * Exception to represent a failure in a data transfer.
 */
public final class TransferException extends IOException {

}
