package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.KeyCodes;
import com.garmin.obn.client.syspage.SystemPageFeatures;

public class StandardEditField extends EditField {

    /**
     * Read once when the class is loaded; it decides whether key 4 deletes the character left of
     * the cursor or only moves the cursor left. Defaults to false.
     */
    private static final boolean leftIsDelete =
        SystemProperties.getBooleanOrDefault("Cdp-Edit-Field-Left-Is-Delete",
                                             false);

    private boolean insertMode = false;
    private int anchorPos;
    private int selectionEnd;
    private int cursorPos;
    private byte defaultMode = 0;
    /**
     * Holds the edited text followed by one trailing space, which gives the cursor a slot after
     * the last character; cursorPos stays between 0 and length - 1.
     */
    private StringBuffer buffer = new StringBuffer();
    private boolean editable = true;
    private char lastChar = ' ';
    /**
     * Counts the trailing space too; zero until initialize is called, so no key can insert before
     * then.
     */
    private int maxLength = 0;
    private byte keyboardType = 0;
    private int lastKey;
    private int minLength = 1;
    private char[] poundChars;
    private char[][] keypadChars;

    public final void initialize(String text, int maxLen) {
        super.setText(text);
        // For example maxLen 10 gives maxLength 11: ten characters plus the trailing space.
        maxLength = maxLen + 1; /* Allow for trailing space... */
        buffer.append(' ');
        // The cursor starts on the trailing space.
        cursorPos = buffer.length() - 1;
        selectionEnd = cursorPos;
        anchorPos = cursorPos;
        focused = true;
    }

    public final byte getCharSet() {
        return 0;
    }

    public final byte getKeyboardType() {
        return keyboardType;
    }

    public final void setKeyboardType(byte type) {
        if (!focused) { return; }
        
        // Type 1 restricts input to digits, type 0 accepts any key code from 32 up; other values
        // leave the mode unchanged.
        if (type == 1) {
            keyboardType = type;
            inputMode = 0;
        }
        else if (0 == type) {
            keyboardType = type;
            inputMode = 1;
            lastChar = ' ';
        }
        return;
    }

    public final void paint(MidpGfx gfx, boolean focus) {
        int offset = drawText(gfx, font);
        drawFrame(gfx, x + 1, y + offset, focus);
        drawContent(gfx, font, x + 1, y + offset, focus);
    }

    private void drawContent(MidpGfx gfx, GfxFont font,
                             int px, int py, boolean focus) {
        int firstVisible = 0, padding;
        int end = buffer.length();
        int curCharWidth;
        char lastChar;
        char[] text;

        // The masked array has the same length as buffer, so positions computed from it match the
        // real text; the trailing space stays unmasked.
        if (dirty) {
            text = new char[end];
            // Password-style masking...
            for (int index = 0; index < (end - 1); index++) {
                text[index] = '*';
            }
            text[end - 1] = ' ';
        } else {
            text = this.buffer.toString().toCharArray();
        }
        // This local shadows the field and holds the character under the cursor.
        lastChar = this.buffer.charAt(cursorPos);

        padding = paddingFor(font);
        gfx.setFont(font);
        if (focus) {
            if (editable) {
                int viewLimit = this.cursorPos;

                firstVisible = 0;

                // Scroll so that the cursor plus one wide character stays visible
                int wideCharWidth = font.charWidth('W'); /* Big W */
                // Walks left from the cursor until the text from xIdx to the cursor plus one W
                // would exceed width - 6 pixels; drawing then starts one character later. With
                // width 60 the limit is 54 pixels.
                for (int xIdx = viewLimit - 1; xIdx >= 0; xIdx--) {
                    if (font.charsWidth(text, xIdx, viewLimit - xIdx) +
                        wideCharWidth > (this.width - 6)) {
                        firstVisible = xIdx + 1;
                        break;
                    }
                }

                //
                // Visible text
                //
                gfx.setColor(ThemePalette.colorAt(5));
                gfx.drawChars(text, firstVisible, end - firstVisible, px +
                              padding, py + padding, 20);

                // Cursor stuff
                int cursorX = px + padding + 
                    font.charsWidth(text, firstVisible,
                                    this.cursorPos - firstVisible);
                curCharWidth = font.charWidth(lastChar);

                gfx.setColor(ThemePalette.colorAt(7));
                // Insert mode shows a thin line before the character; otherwise a block two pixels
                // wider than the character covers it.
                if (insertMode) {
                    gfx.drawLine(cursorX, py + padding,
                                 cursorX, py + padding + font.getHeight());
                } else {
                    gfx.fillRect(cursorX, py + padding, 2 + curCharWidth,
                                 font.getHeight());
                }

                //
                // Cursor
                //
                gfx.setColor(ThemePalette.colorAt(3));
                gfx.drawChar(lastChar, cursorX, py + padding,
                             20);
            } else {
                gfx.setColor(ThemePalette.colorAt(3));
                gfx.drawChars(text, 0, end, px + padding, py + padding,
                              20);
            }
        } else {
            gfx.setColor(ThemePalette.colorAt(5));
            gfx.drawChars(text, 0, end, px + padding, py + padding,
                          20);
        }
    }

    public final int keyAction(int key) {
        lastKey = key;
        int res = 1;

        // Only a result of 2 clears the screen below. Key 4 deletes depending on leftIsDelete, key
        // 2 always deletes, and keys 3 and 8 are consumed with result 1.
        switch(key) {
            case 4:
                res = deleteChar(leftIsDelete);
                break;
            case 6:
                res = moveCursorRight();
                break;
            case 5:
                if (provider != null) {
                    provider.getCommand(this);
                    res = 2;
                } else {
                    res = 3;
                }
                break;
            case 2:
                res = deleteChar(true);
                break;
            case 3:
            case 8:
                break;
            default:
                // Insert character at the cursor position
                // check all the attributes using the masks
                if (buffer.length() < maxLength) {
                    boolean allowed = false;
                    boolean isAlpha = false;/* Alphanumeric */

                    byte keyboard = 0;

                    // Without input constraints support the keyboard type is ignored and any key
                    // code from 32 up is accepted.
                    if (SystemPageFeatures.hasInputConstraints()) {
                        keyboard = this.keyboardType;
                    }

                    if (keyboard == 0) {
                        allowed = (key >= 32) ? true : false;
                    } else if (keyboard == 1) {
                        allowed = ((key >= '0') && (key <= '9')) ?
                                  true : false;
                    } else if (keyboard == 2) {
                        isAlpha = (((key >= 'A') && (key <= 'Z')) ||
                                   ((key >= 'a') && (key <= 'z')) ||
                                   ((key >= '0') && (key <= '9'))) ? true : false;
                        allowed = isAlpha;
                    }

                    if (allowed) {
                        // With a full keypad each key is inserted and the cursor advances.
                        // Otherwise the first key at a position inserts and moves anchorPos away
                        // from selectionEnd, so later keys replace that same character until the
                        // cursor moves.
                        if (SystemPageFeatures.hasFullKeypad()) {
                            buffer.insert(cursorPos, (char) key);
                            insertMode = true;
                            moveCursorRight();
                            res = 2;
                        } else {
                            if (anchorPos == selectionEnd) {
                                buffer.insert(cursorPos, (char) key);
                                anchorPos++;
                                insertMode = false;
                                res = 2;
                            } else {
                                buffer.setCharAt(cursorPos, (char) key);
                                res = 2;
                            }
                        }
                    }
                }
                break;
        }

        if (res == 2) {
            PageManager.clearScreen();
        }

        return res;
    }

    public final int handleInput(KeyCodes event) {
        return 2;
    }

    public final int commitPendingKey() {
        insertMode = true;

        if (buffer.length() < maxLength) {
            // lastKey is -1 after queryItem, which skips the replacement and only advances the
            // cursor.
            if (lastKey >= 0) {
                // The keypad tables are rebuilt from the translated resources on every call.
                keypadChars = new char[][]{
                    Resources.translate("TXT_KEYPAD_NUM0").toCharArray(),
                    Resources.translate("TXT_KEYPAD_NUM1").toCharArray(),
                    Resources.translate("TXT_KEYPAD_NUM2").toCharArray(),
                    Resources.translate("TXT_KEYPAD_NUM3").toCharArray(),
                    Resources.translate("TXT_KEYPAD_NUM4").toCharArray(),
                    Resources.translate("TXT_KEYPAD_NUM5").toCharArray(),
                    Resources.translate("TXT_KEYPAD_NUM6").toCharArray(),
                    Resources.translate("TXT_KEYPAD_NUM7").toCharArray(),
                    Resources.translate("TXT_KEYPAD_NUM8").toCharArray(),
                    Resources.translate("TXT_KEYPAD_NUM9").toCharArray()
                };
                poundChars = Resources.translate("TXT_KEYPAD_POUND").toCharArray();

                // Replace the last key with the first character of its keypad group
                int val = lastKey;
                boolean found = false;
                loop:
                for (int i = 0; i < keypadChars.length; i++) {
                    for (int j = 0; j < keypadChars[i].length; j++) {
                        if (keypadChars[i][j] == lastKey) {
                            // The character is normalized to the first one of its group; for a
                            // group holding a, b, c, a press recorded as c stores a. Keys found in
                            // no group, including the pound group, are written unchanged.
                            val = keypadChars[i][0];
                            found = true;
                            break loop;
                        }
                    }
                }
                if (!found) {
                    for (int i = 0; i < poundChars.length; i++) {
                        if (poundChars[i] == lastKey) {
                            val = poundChars[0];
                            break;
                        }
                    }
                }
                buffer.setCharAt(cursorPos, (char)val);
            }
            return moveCursorRight();
        }
        else {
            return 1;
        }
    }

    public final void onFocus() {
        // Put back the trailing space as needed
        char lastChar = buffer.charAt(buffer.length() - 1);
        if (lastChar != ' ') {
            buffer.append(' ');
            cursorPos++;
        }

        PageManager.getSystemPage().
            setKeyState(0);
        PageManager.getSystemPage().setKeyHandlerActive(false);
        PageManager.getSystemPage().resetKeyState(-1);
    }

    public final void onBlur() {
        // The keyboard type only counts when the system page supports input constraints.
        byte keyboard = 0;
        // Same rule as in keyAction: the keyboard type counts only with input constraints support.
        if (SystemPageFeatures.hasInputConstraints()) {
            keyboard = this.keyboardType;
        }
        if (keyboard == 1) {
            PageManager.getSystemPage().
                setKeyState(1);
        } else {
            PageManager.getSystemPage().
                setKeyState(2);
        }
        PageManager.getSystemPage().setKeyHandlerActive(inputMode == 0);
        PageManager.getSystemPage().resetKeyState(-1);
    }

    public final int queryItem(int itemFlags) {
        // Marks that no key is pending, so the next commitPendingKey call only advances the
        // cursor.
        lastKey = -1;
        return super.queryItem(itemFlags);
    }

    public final boolean isFilled() {
        // True once the trimmed text has at least minLength characters, which with the default 1
        // means it is not empty.
        return (toString().length() >= minLength);
    }

    public String toString() {
        // Trimming drops the trailing cursor space, and also any leading or trailing blanks the
        // user typed.
        return buffer.toString().trim();
    }

    public final void setValue(String newText) {
        buffer.delete(0, buffer.length());
        buffer.append(newText);
        buffer.append(' ');
        // Places the cursor on the trailing space after the new text.
        cursorPos = newText.length();
    }

    /**
     * Moves the cursor to the right on an editable text field.
     *
     * @return 1 if the cursor did not move, else 2 if it moved.
     */
    private int moveCursorRight() {
        int res = 1;

        // Move the cursor in the line, if in edit mode
        if (editable && cursorPos != (buffer.length() - 1)) {
            cursorPos++;
            anchorPos = cursorPos;
            selectionEnd = cursorPos;
            res = 2;
            PageManager.clearScreen();
        }

        return res;
    }

    /**
     * Moves the cursor to the left on an editable text field, deleting the
     * character there if {@code left} is set.
     *
     * @return 0 at the beginning of the text, 1 if not editable, else 2 if
     * the cursor moved.
     */
    private int deleteChar(boolean left) {
        int res = 1;

        if (editable) {
            if (cursorPos > 0) {
                cursorPos--;
                anchorPos = cursorPos;
                selectionEnd = cursorPos;
                res = 2;

                // Without left the cursor only moves; no character is removed.
                if (left) {
                    buffer.deleteCharAt(cursorPos);
                    if (buffer.length() > 1) {
                        // At least one valid character exists before the trailing space
                        lastChar = buffer.charAt(buffer.length() - 2);
                        PageManager.getSystemPage().setKeyHandlerActive((lastChar >= '0') && (lastChar <= '9'));
                    } else {
                        // The one and only character at the beginning of the
                        // text, put back the trailing space
                        lastChar = 0;/* Reset the last char to null. */
                        // Only one character is left; it becomes the trailing space again.
                        buffer.setCharAt(0, ' ');
                        PageManager.getSystemPage().setKeyHandlerActive(inputMode == 0);
                        PageManager.getSystemPage().
                            resetKeyState(-1);
                    }
                }
            } else {
                // At the beginning of the line, do nothing
                res = 0;
            }
        }

        return res;
    }
}
