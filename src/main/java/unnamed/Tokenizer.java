/*
 * Splits a string on a single-character delimiter, handing out tokens in order through nextToken
 * until hasMoreTokens turns false. With skipEmpty on, a run of delimiters after a token is stepped
 * over, so "a,,b" gives "a" then "b"; with it off, the empty middle token is returned too.
 */
package unnamed;

public final class Tokenizer {

	private char delimiter = ' ';
	private boolean exhausted = false;
	private int position = 0;
	private String source = null;
	private boolean skipEmpty = true;

	public Tokenizer(String src) {
		this(src, ' ');
	}

	public Tokenizer(String src, char delim) {
		// A null or empty source starts exhausted, so nextToken returns null.
		if (src == null || src.equals("")) {
			exhausted = true;
		} else {
			source = src;
		}
		delimiter = delim;
	}

	public final String nextToken() {
		String token = null;
		if (!exhausted) {
			String source = this.source;
			int start = this.position;
			int indexOf;
			if ((indexOf = source.indexOf(this.delimiter, start)) == -1) {
				token = source.substring(start);
				exhausted = true;
			} else {
				this.position = indexOf;
				token = source.substring(start, indexOf);
				if (skipEmpty) {
					// step over a run of consecutive delimiters
					while (true) {
						if (exhausted) {
							return token;
						}
						if (source.charAt(position) != delimiter) {
							break;
						}
						advance();
					}
					return token;
				}
				advance();
			}
		}
		return token;
	}

	public final int countTokens() {
		// Counts delimiters in the source plus one appended delimiter, regardless of position or
		// skipEmpty; "a,,b" counts 3.
		String joined = new StringBuffer().append(source).append(delimiter).toString();
		int count = 0;
		for (int indexOf = joined.indexOf(delimiter, 0);
				indexOf != -1;
				indexOf = joined.indexOf(delimiter, indexOf + 1)) {
			count++;
		}
		return count;
	}

	public final boolean hasMoreTokens() {
		if (!exhausted) {
			return true;
		}
		return false;
	}

	public final void setSkipEmpty(boolean b) {
		skipEmpty = b;
	}

	private void advance() {
		this.position++;
		if (position >= source.length()) {
			exhausted = true;
		}
	}

}
