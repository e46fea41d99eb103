/*
 * Exception that carries a numeric status code and builds its message when read: the translated
 * default text, a space if that text is non-empty, then the translated text for the code.
 */
package unnamed;

public final class StatusException extends Exception {
    private String defaultMessage = Resources.translate("TXT_CANNOT_SEND_REQUEST");
    private int code;
    private static String[] messageKeys = new String[6];

    private StatusException() {
    }

    /**
     * The one public constructor only records the code.
     */
    public StatusException(int code) {
        this((String) null, code);
    }

    private StatusException(String message, int code) {
        this.code = code;
    }

    public final String getMessage() {
        StringBuffer buffer;
        if ((buffer = new StringBuffer(this.defaultMessage)).length() > 0) {
            buffer.append(" ");
        }

        // Codes 0 to 5 index messageKeys; any other code, such as -1 or 6, gets the internal-error
        // text.
        if (this.code >= 0 && this.code <= 5) {
            buffer.append(Resources.translate(messageKeys[this.code]));
        } else {
            buffer.append(Resources.translate("TXT_INTERNAL_ERROR"));
        }

        return buffer.toString();
    }

    public final int getCode() {
        return this.code;
    }

    static {
        messageKeys[0] = "TXT_NETWORK_READY";
        messageKeys[1] = "TXT_NETWORK_ACCESS_DISABLED";
        messageKeys[2] = "TXT_POWER_TOO_LOW";
        messageKeys[3] = "TXT_OUT_OF_NETWORK_COVERAGE";
        messageKeys[5] = "TXT_UNABLE_TO_OBTAIN_TRANSACTION_KEY";
    }
}
