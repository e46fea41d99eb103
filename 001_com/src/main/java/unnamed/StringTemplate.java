package unnamed;

/**
 * String replacement and simple message formatting.
 *
 */
public final class StringTemplate {


   /**
    * Each occurrence of 'replace' is replaced by 'with' in the String.
    * @param orig  The original String.
    * @param replace  The String to be replaced.
    * @param with  The replacement String.
    * @return  The newly constructed String or the original String if no replacements are made.
    */
    public static String replaceAll(String orig, String replace, String with) {
       // Each match is cut off the front of text, so the search resumes after it and inserted text
       // is never searched again. replaceAll("a-b-c", "-", "+") gives "a+b+c".
       String text = orig;
       StringBuffer stringbuffer = null;
       int i;
       if ( (i = text.indexOf(replace)) != -1) {
           int j = replace.length();

           for (stringbuffer = new StringBuffer(); i != -1; i = text.indexOf(replace)) {
               stringbuffer.append(text.substring(0, i));
               stringbuffer.append(with);
               text = text.substring(i + j);
           }

           stringbuffer.append(text);
       }
       return stringbuffer == null ? orig : stringbuffer.toString();
   }




    /**
       * A kind of <code>MessageFormat</code>. It takes a {@code String} containing {@code {x}} where {@code x} is the array index
       * of the parameter to use to replace it. Indexes out of range are left as they are. Text between single quotes is
       * copied literally and two single quotes give one.
       * <p>
       * For example, {@code StringTemplate.format("Hello {4}. This is {2}", new Object[]{a, b, c, d, e})} would return a {@code String}
       * where {@code {4}} and {@code {2}} were replaced by the {@code String} representation of {@code e} and {@code c} respectively.
       * </p>
       *
       * @param pattern the pattern to format
       * @param params  the values to use in formatting
       * @return the formatted pattern
       */
      public static String format(String pattern, Object[] params) {
          // With no params the pattern is returned as is, so quotes and braces stay untouched:
          // "it''s" stays "it''s".
          int length = params.length;
          if (length == 0) {
              return pattern;
          }

          char[] arrayOfChar = pattern.toCharArray();
          int i = arrayOfChar.length;

          StringBuffer localStringBuffer = new StringBuffer();

          for (int j = 0; j < i; j++)
          {
              char c;
              switch (c = arrayOfChar[j]) {
              case '\'':
                  // Text up to the next quote, braces included, is copied literally. An unclosed
                  // quote copies the rest of the pattern.
                  if (j + 1 < i && arrayOfChar[(j + 1)] == '\'') {
                      localStringBuffer.append('\'');
                      j++;
                  } else {
                      int k;
                      if ((k = pattern.indexOf('\'', j + 1)) == -1) {
                          localStringBuffer.append(pattern.substring(j + 1, pattern.length()));
                          j = pattern.length();
                      } else {
                          localStringBuffer.append(pattern.substring(j + 1, k));
                          j = k;
                      }
                  }
                  break;
              case '{':
                  int k;
                  // An opening brace without a closing one throws. A lone '}' is copied.
                  if ((k = pattern.indexOf('}', j + 1)) == -1)
                  {
                      throw new IllegalArgumentException("Unmatched braces in pattern at character " + j + ".");
                  }

                  String str = pattern.substring(j + 1, k);
                  try
                  {
                      int n;
                      // Non-numeric contents throw. An index outside params is kept: "{0} of {3}"
                      // with two params gives "1 of {3}" when the first is "1". A null param
                      // appends "null".
                      if ((n = Integer.parseInt(str)) < 0 || n >= length) {
                          localStringBuffer.append('{').append(str).append('}');
                      }
                      else {
                          localStringBuffer.append(params[n]);
                      }
                      j = k;
                  }
                  catch (NumberFormatException localNumberFormatException)
                  {
                      throw new IllegalArgumentException("Can't parse argument number string \"{" + str + "}\".");
                  }
                  break;
              case '}':
              default:
                  localStringBuffer.append(c);
              }

          }

          return localStringBuffer.toString();
      }
}
