package unnamed;

/**
 * Exception to carry a code that helps explain the error.
 */
public final class CodedException extends Exception {

	/** Textual description message for the error. */
	private String detail = null;

	/** Numeric message code for the error. */
	private int code;

	public CodedException(String error, int code) {
		detail = error;
		this.code = code;
	}

	public final String getDetail() {
		return detail;
	}

	public final int getCode() {
		return code;
	}

}
