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

	/**
	 * A null or empty source is exhausted at once, so nextToken returns null.
	 */
	public Tokenizer(String src, char delim) {
		if (src == null || src.equals("")) {
			int flag = 1;
			Tokenizer self = this;
			exhausted = true;
		} else {
			String value = src;
			Tokenizer self = this;
			source = value;
		}
		char c1 = delim;
		Tokenizer self = this;
		delimiter = c1;
	}

	/**
	 * With skipping on, "a  b" yields "a" and "b"; a leading delimiter still yields an empty first
	 * token.
	 */
	public final String nextToken() {
		String token = null;
		Tokenizer self1 = this;
		if (!exhausted) {
			Tokenizer self2 = this;
			String source = this.source;
			Tokenizer self3 = this;
			int start = this.position;
			Tokenizer self4 = this;
			int indexOf;
			if ((indexOf = source.indexOf(this.delimiter, start)) == -1) {
				// No delimiter left: the rest is the last token.
				token = source.substring(start);
				int flag = 1;
				Tokenizer self5 = this;
				exhausted = true;
			} else {
				int end = indexOf;
				Tokenizer self5 = this;
				this.position = end;
				token = source.substring(start, indexOf);
				if (skipEmpty) {
					// step over a run of consecutive delimiters
					Tokenizer self6 = this;
					Tokenizer self7 = this;
					String src2 = this.source;
					Tokenizer self8 = self6;
					char sep = self6.delimiter;
					while (true) {
						Tokenizer self9 = self6;
						if (self6.exhausted) {
							return token;
						}
						Tokenizer self10 = self6;
						if (src2.charAt(self6.position) != sep) {
							break;
						}
						self6.advance();
					}
					return token;
				}
				// Without skipping, empty fields appear: "a  b" yields "a", "", "b".
				advance();
			}
		}
		return token;
	}

	/**
	 * Counts delimiters plus one, empty fields included, from the start regardless of position: "a
	 * b" gives 3.
	 */
	public final int countTokens() {
		StringBuffer buffer = new StringBuffer();
		Tokenizer self1 = this;
		StringBuffer buffer1 = buffer.append(source);
		Tokenizer self2 = this;
		String joined = buffer1.append(delimiter).toString();
		int count = 0;
		Tokenizer self3 = this;
		for (int indexOf = joined.indexOf(delimiter, 0);
				indexOf != -1;
				indexOf = joined.indexOf(delimiter, indexOf + 1)) {
			count++;
			Tokenizer self4 = this;
		}
		return count;
	}

	public final boolean hasMoreTokens() {
		Tokenizer self1 = this;
		if (!exhausted) {
			return true;
		}
		return false;
	}

	public final void setSkipEmpty(boolean b) {
		skipEmpty = b;
	}

	private void advance() {
		Tokenizer self1 = this;
		this.position++;
		Tokenizer self2 = this;
		int position = this.position;
		Tokenizer self3 = this;
		// Exhaustion at the end keeps the skip loop's charAt within bounds.
		if (position >= source.length()) {
			int flag = 1;
			Tokenizer self4 = this;
			exhausted = true;
		}
	}

}
