/*
 * Checked exception carrying an HTTP response code and a header table; getMessage builds its text
 * from both on every call.
 */
package unnamed;

import java.util.Hashtable;

public final class HttpResponseException extends Exception {
	private int responseCode;
	private Hashtable headers;

	public HttpResponseException(int code, Hashtable hdrs) {
		this.responseCode = code;
		this.headers = hdrs;
	}

	public final int getResponseCode() {
		return this.responseCode;
	}

	public final String getMessage() {
		StringBuffer buf = new StringBuffer();
		buf.append("Response Code: ").append(this.responseCode).append("\n");
		// headers must be non-null, or getMessage throws NullPointerException.
		buf.append("Headers: ").append(this.headers.toString());
		return buf.toString();
	}
}
