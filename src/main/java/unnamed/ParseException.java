package unnamed;

/**
 * Thrown when a binary reply (tag stream, resource bundle) does not have the expected form.
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
