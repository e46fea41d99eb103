/*
 * Splits a string into tokens on one delimiter character, reading left to right from a saved
 * position until the input is exhausted. By default a run of consecutive delimiters counts as one
 * separator; setCollapseRuns(false) makes each delimiter end a token, so empty tokens can appear.
 */
package unnamed;

public final class CharSplitter {
    private String input;
    private char delimiter;
    private int position;
    private boolean exhausted;
    private boolean collapseRuns;

    public CharSplitter(String toSplit) {
        this(toSplit, ' ');
    }

    public CharSplitter(String toSplit, char delim) {
        delimiter = ' ';
        exhausted = false;
        position = 0;
        input = null;
        collapseRuns = true;
        // Null or empty input leaves the splitter exhausted at once, so hasMoreTokens is false and
        // nextToken returns null.
        if (toSplit == null || toSplit.equals("")) {
            exhausted = true;
        } else {
            input = toSplit;
        }
        delimiter = delim;
    }

    public final String nextToken() {
        String s = null;
        if (!(exhausted)) {
            String str = input;
            int start = position;
            // With "a  b" and collapsing on, the first call returns "a" and skips both spaces to
            // position 3; the second finds no delimiter and returns "b". A trailing delimiter
            // exhausts the input without yielding an empty last token.
            int next = str.indexOf(delimiter, start);
            if (next == -1) {
                s = str.substring(start);
                exhausted = true;
            } else {
                position = next;
                s = str.substring(start,next);
                /**
                 * LOGIC: Collapse multiple consecutive runs of the delimiter.
                 */
                if (collapseRuns) {
                    str = input;
                    char delim = delimiter;
                    while (!(exhausted) && str.charAt(position) == delim)  {
                        advance();
                    }
                } else {
                    advance();
                }
            }
        }
        return s;
    }

    public final String getInput() {
        return input;
    }

    public final char getDelimiterChar() {
        return delimiter;
    }

    public final boolean hasMoreTokens() {
        return (!(exhausted));
    }

    public final void setCollapseRuns(boolean val) {
        collapseRuns = val;
    }

    private void advance() {
        position += 1;
        if (position >= input.length())
            exhausted = true;
    }
}
