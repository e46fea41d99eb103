/*
 * Unchecked exception whose message is the translated TXT_INSUFFICIENT_RESOURCES text.
 */
package unnamed;

public final class InsufficientResourcesException extends RuntimeException {
    public final String getMessage() {
        return Resources.translate("TXT_INSUFFICIENT_RESOURCES");
    }
}
