/*
 * Word-wraps text to a pixel width measured by TextMetrics. wrapText splits on newlines, keeps
 * each blank line as one empty entry and passes every other line to wrapLine. wrapLine packs words
 * greedily and breaks over-wide words by character. truncateLines runs the same wrapping and keeps
 * at most maxLines lines, ending with "..." when text was cut and the marker fits.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class TextWrapper {
	public static Vector wrapText(final String text, final TextMetrics metrics, final int lineWidth) {
		final Vector reflowedLines = new Vector();
		if (text != null) {
			final CharSplitter sc = new CharSplitter(text, '\n');
			sc.setCollapseRuns(false);
			String line = null;
			Vector wrapped = new Vector();
			while (sc.hasMoreTokens()) {
				if ((line = sc.nextToken()) == null || line.trim().length() <= 0) {
					// Reusing the Vector is harmless, since its previous contents were already
					// copied into reflowedLines.
					wrapped.removeAllElements();
					wrapped.addElement("");
				} else {
					wrapped = wrapLine(line, metrics, lineWidth, false);
				}
				for (int count = wrapped.size(), i = 0; i < count; ++i) {
					reflowedLines.addElement(wrapped.elementAt(i));
				}
			}
		}
		return reflowedLines;
	}

	private static Vector wrapLine(final String origLine, final TextMetrics metrics, final int lineWidth, final boolean singleWord) {
		final Vector wrappedLines = new Vector();
		if (origLine != null) {
			final int padding = metrics.stringWidth(" ");
			int lineWidthCount = 0;
			boolean done = false;
			final CharSplitter sc = new CharSplitter(origLine);
			StringBuffer newLine = new StringBuffer();
			while (sc.hasMoreTokens() && !done) {
				String token = sc.nextToken();
				final int tokenWidth = metrics.stringWidth(token);
				// Each word is stored with a trailing space counted as padding, and the test is
				// strict. For example, with width 100, 40-wide words and a 5-wide space, the count
				// goes 45, then 90, then 130 fails and the third word starts a new line.
				if (lineWidthCount + tokenWidth < lineWidth) {
					newLine.append(token + " ");
					lineWidthCount += tokenWidth + padding;
				} else {
					if (newLine.length() > 0 && !singleWord) {
						wrappedLines.addElement(newLine.toString());
						newLine = new StringBuffer();
						lineWidthCount = 0;
					}
					// After the flush above the count is 0, so in a normal call any token wider
					// than the line is split by characters. With singleWord, splitting stops at
					// the first character that does not fit.
					if (tokenWidth > lineWidth && lineWidthCount < lineWidth * 3 / 4 || singleWord) {
						for (int i = 0; i < token.length(); ++i) {
							final String ch = token.substring(i, i + 1);
							final int chWidth = metrics.stringWidth(ch);
							if (lineWidthCount + chWidth < lineWidth) {
								newLine.append(ch);
								lineWidthCount += chWidth;
							} else {
								wrappedLines.addElement(newLine.toString());
								if (singleWord) {
									done = true;
									break;
								}
								(newLine = new StringBuffer()).append(ch);
								lineWidthCount = chWidth;
							}
						}
						if (!done) {
							newLine.append(" ");
							lineWidthCount += padding;

						}
					} else {
						// The token fits on a fresh line, so it starts one.
						newLine.append(token + " ");
						lineWidthCount += tokenWidth + padding;
					}
				}
			}
			if (newLine.length() > 0) {
				wrappedLines.addElement(newLine.toString());
			}
		}
		return wrappedLines;
	}

	public static String[] truncateLines(final String s, final int maxLines, final int lineWidth, final TextMetrics metrics) {
		if (s == null || maxLines < 1 || lineWidth < 1) {
			throw new IllegalArgumentException();
		}
		final String[] trunk = new String[maxLines];
		final int width = metrics.stringWidth(s);
		// When the whole string fits, only trunk[0] is set; unused slots stay null.
		if (width <= lineWidth) {
			trunk[0] = s;
		} else {
			final Vector lines = wrapText(s, metrics, lineWidth);
			if (lines.size() > 0) {
				int lineCount = 0;
				final Enumeration e = lines.elements();
				String element = null;
				// Lines are trimmed, and the loop ends at the first empty one, so text after a
				// blank line is dropped.
				while (e.hasMoreElements() && (element = ((String) e.nextElement()).trim()) != null && element.trim().length() > 0) {
					if (lineCount < maxLines - 1) {
						trunk[lineCount++] = element;
					} else {
						// In the last slot, the line goes in as is when it is the final line;
						// otherwise the cut is marked.
						if (!e.hasMoreElements()) {
							trunk[lineCount] = element;
							break;
						}
						// Mark the cut with "..." only if it still fits on the line
						final String ellipsized = new StringBuffer(element).append("...").toString();
						final int elementWidth = metrics.stringWidth(ellipsized);
						if (elementWidth <= lineWidth) {
							trunk[lineCount] = ellipsized;
						} else {
							trunk[lineCount] = element;
						}
						break;
					}
				}

			}
		}
		return trunk;
	}
}
