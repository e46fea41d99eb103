package unnamed;

/**
 * Lightweight exception carrying a detail message and status code.
 */
public final class ServiceException extends Exception {
    public ServiceException(final String detail, final int code) {
        // The message lives only in detail; getMessage() returns null because super() receives no
        // message.
        super();
        this.detail = detail;
        this.code = code;
    }

    /**
     * Returns the detail message for this exception.
     */
    public final String getDetail() {
        return this.detail;
    }

    /**
     * Returns the numeric status code for this exception.
     */
    public final int getCode() {
        return this.code;
    }

    private String detail = null;
    private int code;
}
