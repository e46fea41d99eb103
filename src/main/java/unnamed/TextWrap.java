package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * helper utilities to break up strings and text across multiple pages/menu options
 */
public final class TextWrap{

  /**
   * truncates msg and appends '...' so that it fits in maxlen pixels
   * @param msg
   * @param maxlen
   * @return the truncated string, or msg if it already fits
   */    
  public static String truncateWithEllipsis(String msg, int maxlen, com.garmin.obn.client.gfx.GfxFont font)
  {
    // Null text, a null font or a width below 1 returns msg unchanged.
    if ((msg == null) || (maxlen < 1) || font == null)
    {
      return msg;
    }

    // get length once
    int msg_len = msg.length();
    // Three extra slots hold the dots after the text.
    char[] cbuf = new char[msg_len + 3];
    
    // append the truncation chars
    msg.getChars(0, msg_len, cbuf, 0);
    cbuf[msg_len]  ='.';
    cbuf[msg_len + 1]  ='.';
    cbuf[msg_len + 2]  ='.';
    
    // Measures the text without dots first.
    int str_len = font.charsWidth(cbuf, 0, msg_len);
    if (str_len > maxlen) 
    {  
      // cut one char at a time until the text with '...' fits
      for (int i = msg_len; i > 0; i--)
      {
          // Writing a dot at i and measuring i+3 chars gives the first i chars plus "...". Each
          // step drops one char.
          cbuf[i] ='.';
          str_len = font.charsWidth(cbuf, 0, i + 3);
          if (str_len < maxlen)
          {
              // Fits only when strictly narrower than maxlen. trim can only strip leading
              // whitespace, since the end is dots.
              return new String(cbuf, 0, i + 3).trim();
          }
      }
    }

    
    // Also reached when no prefix fits, so the text is returned untruncated.
    return msg;
  }
  

  /**
   * appends a string (s) to a StringBuffer (sb) truncating the string as needed to fit within the
   * maximum number of chars per line. 
   * 
   * @param s the <code>String</code> to be appended (cannot be <code>null<code>)
   * @param sb the <code>StringBuffer</code> to store the output
   * @param maxCharsPerLine the maximum number of chars for a given line. If the 
   *                   resulting string (after it's been appended) is greater than
   *                   the maxCharsPerLine limit, it is truncated and marked with the
   *                   token '...'. If the string is shorter it is then appended 
   *                   to the StringBuffer. If fewer than 7 chars would remain before
   *                   the token, the method does nothing.
   * @param offset the line offset (not used)
   * 
   * @return <code>true</code> if an append operation was made, <code>false<code> otherwise.
   * @throws <code>IllegalArgumentException<code> if the <code>String<code>
   * passed in is <code>null<code>.
   */
  public static boolean appendTruncated(String s, StringBuffer sb, int maxCharsPerLine, int offset) {
    // local variables
    boolean appendMade = false;
    
    // : do the parms exist (and are they appropriate)?
    if(s == null) {
      throw new IllegalArgumentException("Neither the StringBuffer nor String argument can be null");
    } 
    // A non-positive limit appends nothing.
    if(maxCharsPerLine <= 0) {
      return appendMade;
    }
    
    /* Process the input, appending it where appropriate */
    final String TOKEN = "...";
    final int TOKEN_LEN = TOKEN.length();
        
    // condition the max chars info so when this method is called at a given offset,
    // we'll do the right thing. . .
    int totalChars = maxCharsPerLine - sb.length(); 
    
    // Text already in sb counts against the limit, so room is maxCharsPerLine minus sb.length().
    if(s.length() <= totalChars) {
      // no truncation necessary: append the string
      sb.append(s);
      appendMade = true;
    } else {
      // is it "tiny"? If not, truncate it
      int availableChars = totalChars - TOKEN_LEN; 
      // At least 7 chars must precede the "..." token. For example, with a limit of 20, sb holding
      // 5 and s holding 30, 12 chars plus "..." are appended. With room 9, nothing is appended.
      if(availableChars >= 7) {
        // copy the string to truncate (we don't want to truncate the original
        StringBuffer temp = new StringBuffer(s);
        // truncate the string to the number of allowed characters
        temp.setLength(availableChars);
        // append the truncation token
        temp.append(TOKEN);
        // place the truncated string into the main String buffer
        sb.append(temp); 
        appendMade = true;
      }
    }
    
    return appendMade;
  }
  
  
    /**
     * @param str
     * @param font
     * @param maxwidth
     * @return the wrapped lines
     */
    public static Vector wrapText(String str, com.garmin.obn.client.gfx.GfxFont font, int maxwidth) {
        //uses tokenizer to break text into parts split into \n and then split into spaces...
        //if a word is too long to fit on a line (iff there isn't already too much text on the prev line), then it is split across lines.
        Vector convertedStrings = new Vector();
        // A null str gives an empty vector.
        if(str != null){
            Tokenizer lnt = new Tokenizer(str, '\n');
            // Empty pieces between consecutive newlines are kept, so blank lines survive.
            lnt.setSkipEmpty(false);
            String currentWord = null;
            Vector currentLines = new Vector();
            int lineCnt = 0;
            while( lnt.hasMoreTokens() ) {
                currentWord = lnt.nextToken();
                // Blank or whitespace-only lines become a single "" entry.
                if(currentWord != null && currentWord.trim().length() > 0) {
                    currentLines = wrapLine(currentWord, font, maxwidth, false) ;
                } else {
                    // Just pass on a blank line, or one with all white space
                    currentLines.removeAllElements();
                    currentLines.addElement("");
                }
                lineCnt = currentLines.size();
                for (int itl = 0; itl < lineCnt; itl++) {
                    // add all converted lines to the return vector
                    convertedStrings.addElement(currentLines.elementAt(itl));
                }
            }
        }

        
        return convertedStrings;
    }

 private static Vector wrapLine(String currentWord, com.garmin.obn.client.gfx.GfxFont font, int width, boolean breakWords) {
        if(currentWord == null)
            return new Vector();
        // Every placed word carries a trailing space whose width is added to currentSize.
        int spaceSize = font.stringWidth(" ");
        int currentSize = 0; //width of stuff on current line that has been written into textBuffer
        Vector storage = new Vector();
        Tokenizer st = new Tokenizer(currentWord);
        StringBuffer textBuffer = new StringBuffer();
        int wordSize = 0;
        boolean charactersLeft = true;
        String wordIn = null;
        while(st.hasMoreTokens() && charactersLeft){
            wordIn = st.nextToken();
            // The fit test compares without the trailing space and is strict, so a word exactly
            // filling the rest wraps.
            wordSize = font.stringWidth(wordIn);
            //if has room for word without wrapping then add it
            if(currentSize + wordSize < width){
                textBuffer.append(wordIn + " ");
                currentSize += wordSize + spaceSize;
            } else {
                //time to wrap: flush the current text buffer
                if(textBuffer.length() > 0 && ! breakWords){
                    // Flushes the current line before placing a word that did not fit.
                    storage.addElement(textBuffer.toString());
                    textBuffer = new StringBuffer();
                    currentSize = 0;
                }
                
                //if the word can't fit on the page
                if((wordSize > width  && currentSize < width * 3/4) || breakWords){
                    // Only a word wider than the line, or breakWords, is split letter by letter.
                    for(int wc = 0; wc < wordIn.length(); wc++){
                        String currentLetter = wordIn.substring(wc,wc + 1);
                        int letterSize = font.stringWidth(currentLetter);
                        if(currentSize + letterSize < width){
                            textBuffer.append(currentLetter);
                            currentSize += letterSize;
                        } else {
                           storage.addElement(textBuffer.toString());
                            // With breakWords, only the first full line is kept and the rest is
                            // dropped.
                            if(breakWords){
                                charactersLeft = false;
                                break;
                            }
                            textBuffer = new StringBuffer();
                            textBuffer.append(currentLetter);
                            currentSize = letterSize;
                        }
                    }
                    if(charactersLeft){
                        textBuffer.append(" ");
                        currentSize += spaceSize;
                    }
                } else {
                    //otherwise, the word starts the new line
                    currentSize = wordSize + spaceSize;
                    textBuffer.append(wordIn + " ");
                }
            }
        }
        // Flushes the last partial line. Lines keep their trailing space.
        if(textBuffer.length() > 0)
            storage.addElement(textBuffer.toString());
        
        return storage;
             
    }  
    
    /**
     * Given an input string, a maximum number of lines and a maximum width, splits the string into lines of 
     * pixel width at most {@code lllen} wrapping between words where possible.
     * 
     * @param adstr the string to split into lines (cannot be {@code null})
     * @param lllen the maximum line length of each line
     * @param maxlines the number of lines which the resulting string array should be limited to
     * @param finfo the font used for calculating pixel width of the string
     * @return a string array with at most {@code maxlines} lines. If more lines follow, the last
     * line is appended with an ellipsis when it still fits.
     * @throws IllegalArgumentException if {@code adstr} is {@code null}, {@code maxlines < 1} or {@code lllen < 1}
     */
    public static String [] splitLines ( String adstr, int maxlines, int lllen, com.garmin.obn.client.gfx.GfxFont finfo ) {
        //helps to wrap a text into at most maxlines of pixel width lllen
        //if text can't be accommodated in maxlines lines then last line has ellipsis appended and we return
        
        if(adstr == null || maxlines < 1 || lllen < 1)
        {
            throw new IllegalArgumentException();
        }
        
        // Slots that are not filled stay null.
        final String [] lines = new String[maxlines];
        
        final int textWidth = finfo.stringWidth(adstr);
        // A string within lllen becomes the single line, with no wrapping.
        if(textWidth <= lllen)
        {
            //oneliner
            lines[0] = adstr;
        }
        else
        {
            //may need to split in lines            
            final Vector lines_vect = TextWrap.wrapText(adstr, finfo, lllen);
            final int size = lines_vect.size();        
            if(size > 0)
            {
                String text;
                int cline = 0;
                Enumeration lines_e = lines_vect.elements();
                // Lines are trimmed, and the loop stops at the first blank line, dropping anything
                // after it.
                for(text = null; lines_e.hasMoreElements() && 
                ( text = ((String) lines_e.nextElement()).trim() ) != null && text.trim().length() > 0; cline++)
                {
                    // At the last allowed slot, "..." is added only when more lines follow and the
                    // marked text still fits lllen.
                    if(cline >= maxlines - 1) //minus 1 to zero base
                    {
                        if(lines_e.hasMoreElements())
                        {
                            String cString = new StringBuffer(text).append("...").toString();
                            int stringWidth;
                            if( (stringWidth = finfo.stringWidth (cString)) <= lllen )
                            {
                                lines[cline] = cString;
                                return lines;
                            }
                            else
                            {
                                lines[cline] = text; 
                                return lines;
                            }
                        }
                        else
                        {
                            lines[cline] = text;
                            return lines;
                        }        
                
                    }
                    else
                    {
                        lines[cline] = text;
                    }
                }
                
                return lines;
            }
        }
                
        return lines;

    }
    
}
