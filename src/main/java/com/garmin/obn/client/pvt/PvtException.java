package com.garmin.obn.client.pvt;

import com.garmin.obn.client.i18n.Resources;

/**
 * This class is a lightweight container for holding information regarding {@code Pvt} errors.
 * 
 */
public final class PvtException extends Exception {
    /**
     * Message keys for the codes 100 to 108; index 0 corresponds to code 100.
     */
    private static String[] messageKeys = new String[] { "TXT_GPS_ACCESS_DISABLED", "TXT_NEED_CLEAR_VIEW_OF_SKY",
            "TXT_OUT_OF_NETWORK_COVERAGE", "TXT_NETWORK_ACCESS_DISABLED", "TXT_POWER_TOO_LOW",
            "TXT_NO_GPS_RECEIVER_FOUND", "TXT_GPS_CONNECTION_FAILED", "TXT_NO_GPS_RECEIVER_FOUND", "TXT_BT_DISABLED" };

    /**
     * Remedy keys for the codes 100 to 108; index 0 corresponds to code 100. Entries may be null.
     */
    private static String[] remedyKeys = new String[] { "TXT_GPS_ACCESS_DISABLED_REMEDY", null, null, null, null,
            null, null, null, null };

    // additional human-readable detail
    private String detail = "";

    // The code that corresponds to an error as defined by the logic that's
    // closest to the fault
    private final int code;

    /**
     * Both key arrays hold 9 entries for codes 100 to 108. Adding a code means extending both
     * arrays and this bound together.
     */
    public static boolean isKnownCode(int code) {
        // this has to align with the largest index from above
        return code >= 100 && code <= 108;
    }

    /**
     * Instantiate an exception with details regarding the underlying problem.
     * 
     * @param code
     *            the code that represents the condition
     */
    public PvtException(int code) {
        this(null, code);
    }

    /**
     * Instantiate an exception with details regarding the underlying problem.
     * 
     * @param detail
     *            some human-readable text describing the problem
     * @param code
     *            the code that represents the condition
     */
    public PvtException(final String detail, final int code) {
        super();
        if (detail != null) {
            // A null detail keeps "", so getMessage never starts with the text "null".
            this.detail = detail;
        }
        this.code = code;
    }

    public final String getMessage() {
        StringBuffer ret = new StringBuffer(detail);
        // add a double space if we have detail already
        if (ret.length() > 0) {
            // Example: detail "x" with code 100 gives "x", two spaces, then the translated
            // TXT_GPS_ACCESS_DISABLED.
            ret.append("  ");
        }

        // append a message that corresponds to the error code
        String key = "TXT_INTERNAL_ERROR";
        // Codes outside 100 to 108, and null entries, fall back to TXT_INTERNAL_ERROR.
        if (isKnownCode(code) && messageKeys[code - 100] != null) {
            key = messageKeys[code - 100];
        }

        ret.append(Resources.translate(key));
        return ret.toString();
    }

    public final String getFullMessage(boolean includeRemedy) {
        StringBuffer ret = new StringBuffer(getMessage());
        // Only code 100 currently has a remedy. For every other code the result equals
        // getMessage().
        if (isKnownCode(code) && remedyKeys[code - 100] != null) {
            // add a double space if we have detail already
            if (ret.length() > 0) {
                ret.append("  ");
            }

            String key = remedyKeys[code - 100];
            ret.append(Resources.translate(key));
        }
        return ret.toString();
    }
    
    private PvtException() {
        // Code 0 is not a known code, so the message is always the internal-error text.
        this.code = 0;
    }
}
