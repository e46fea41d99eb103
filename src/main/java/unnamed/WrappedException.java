/*
 * Unchecked exception whose message is the cause's toString text.
 */
package unnamed;

public final class WrappedException extends RuntimeException {
	public WrappedException(Throwable cause) {
		super(cause.toString());
	}
}
