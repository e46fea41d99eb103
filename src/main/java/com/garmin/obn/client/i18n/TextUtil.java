package com.garmin.obn.client.i18n;

/**
 * General Text Utility for application messages.
 */
public final class TextUtil {

    /**
     * Replace a string pattern with another fixed string.
     * @param src Source text.
     * @param pat Pattern to be replaced.
     * @param rpl Replacement for the pattern.
     * @return A translation of the source with each occurrence of a pattern migrated to another string.
     * 
     */
    public static String replaceText(final String src, final String pat, final String rpl) {
        // pat must not be empty.
        int start = src.indexOf(pat);
        // nothing to see, move along
        if (start == -1) return src;

        int patLen = pat.length();
        StringBuffer result = new StringBuffer();
        String rest = src;
        
        while(start != -1) {
            result.append(rest.substring(0, start));
            result.append(rpl);
            // Scanning resumes after the replaced text, so output of rpl is never rescanned.
            // Example: replacing "aa" in "aaa" gives one replacement and a trailing "a".
            rest = rest.substring(start + patLen);
            start = rest.indexOf(pat);
        }
        
        result.append(rest);
        return result.toString();
    }
    
    /**
     * Format message with argument template.
     * 
     * <p>The template is parsed in a straightforward manner; <code>{n}</code> tokens cause substitution 
     * of the nth parameter into that position in the result. <code>''</code> is substituted with <code>'</code>,
     * and text between single quotes is taken as-is.  Everything else is taken verbatim.</p>
     * 
     * @param pattern template pattern for the message.
     * @param args arguments to be substituted into the pattern.
     * @return formatted message.
     */
    public static String formatMessage(final String pattern, final Object[] args) {
        
        // With no arguments the pattern is returned untouched, quotes and braces included.
        if (args.length == 0) return pattern;
        
        char[] chars = pattern.toCharArray();
        int len = chars.length;
        StringBuffer ret = new StringBuffer();
        for(int i = 0; i < len; i++) {
            char c = chars[i];
            if (c == '\'') {
                // Two quotes in a row produce one literal quote.
                if (i + 1 < len && chars[i + 1] == '\'') {
                    ret.append('\'');
                    i++;
                }
                else {
                    // Text up to the matching quote is copied verbatim. If there is no closing
                    // quote, the rest of the pattern is copied.
                    int closeQuote = pattern.indexOf('\'', i + 1);
                    if (closeQuote == -1) {
                        ret.append(pattern.substring(i + 1, pattern.length()));
                        break;
                    }
                    ret.append(pattern.substring(i + 1, closeQuote));
                    i = closeQuote;
                }
            }
            else if (c == '{') {
                int closeBrace = pattern.indexOf('}', i + 1);
                if (closeBrace == -1) {
                    throw new IllegalArgumentException("Unmatched braces in pattern at character " + i + '.');
                }
                String str = pattern.substring(i + 1, closeBrace);
                try {
                    int arg = Integer.parseInt(str);
                    // An out-of-range index keeps the token as written, e.g. "{3}" with two
                    // arguments stays "{3}".
                    if (arg >= 0 && arg < args.length) {
                        ret.append(args[arg]);
                    }
                    else {
                        ret.append('{'); ret.append(str); ret.append('}');
                    }
                }
                catch (NumberFormatException ex) {
                    // Non-numeric braces such as "{x}" are rejected rather than copied.
                    throw new IllegalArgumentException("Can't parse argument number string \"{" + str + "}\".");
                }
                i = closeBrace;
            }
            else {
                ret.append(c);
            }
        }

        return ret.toString();
    }
    
    /**
     * Constructor; makes sure the current locale is initialized.
     */
    public TextUtil() {
        // Forces the current locale to be resolved; the string itself is discarded.
        LocaleManager.getCurrentLocale().toString();
    }
    
}
