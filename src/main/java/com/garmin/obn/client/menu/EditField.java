/*
 * Base class for text entry fields that holds the display text, the font and the frame and height
 * arithmetic; subclasses supply keyboard type, character set, value handling and initialization.
 * create instantiates the class named by a setting, falls back to StandardEditField, and then
 * calls initialize. setText stores the text and refreshes font. font must be set that way before
 * drawFrame or getPreferredHeight, both of which dereference it.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.sys.SystemProperties;

import com.garmin.obn.client.sys.Logger;
import javax.microedition.lcdui.Graphics;

public abstract class EditField extends Component
{
    private String text = null;

    protected boolean focused;
    protected boolean dirty;
    protected byte inputMode = 0;
    
    private int rows = 1;
    protected GfxFont font;
    
    public static EditField create(String text, int maxLength)
    {
        // The setting may name any EditField subclass; StandardEditField is used when the setting
        // is absent.
        String className = SystemProperties.getValueOrDefault(CdpSettings.editFieldClass, "com.garmin.obn.client.menu.StandardEditField");
        EditField field = null;

        try
        {
            Class cls = null;
            
            if ((cls = Class.forName(className)) != null)
            {
                // Needs a public no-argument constructor. Any failure, including a
                // ClassCastException, is logged and left to the fallback below.
                field = (EditField)cls.newInstance();
            }
        }
        catch (Exception e)
        {
            Logger.getInstance().info("Unable to load editor field: " + e.getMessage() + " (" + e + ")");
        }

        // Fall back on the standard edit field.
        if (field == null)
        {
            field = new com.garmin.obn.client.menu.StandardEditField();
        }
        
        // Every field, configured or fallback, gets the initial text and length limit here.
        field.initialize(text, maxLength);

        return field;
    }
    
    protected final void setText(String newText)
    {
        text = newText;
        
        updateFont();
    }

    public abstract boolean isFilled();

    public abstract byte getKeyboardType();

    public abstract void setKeyboardType(byte type);

    public abstract byte getCharSet();
    
    public final void setSize(int w, int h)
    {
        width = w;
        height = h;
    }
    
    public final void updateFont()
    {
        int avg = PageDrawing.getScreenUnitWidth();
        // Shift binds looser than plus, so this is avg minus twice (2 + avg/10). Example: avg 100
        // gives 100 - 24 = 76.
        font = PageManager.getFont(avg - (2 + (avg / 10) << 1), 1);
    }

    public abstract void initialize(String text, int maxLength);

    protected final int drawText(MidpGfx g, GfxFont font)
    {
        
        g.setColor(ThemePalette.colorAt(8));
        g.setFont(font);
        
        if ((text != null) && (!text.equals(""))) {
            g.drawString(text, x + 3, y, Graphics.TOP | Graphics.LEFT);
            
            // Returns the vertical space consumed, or 0 when nothing was drawn.
            return font.getHeight() + paddingFor(font);
        }
        
        return 0;
    }
    
    protected final void drawFrame(MidpGfx g, int x, int y, boolean clearContents)
    {        
        // Example: font height 15 gives padding 5, so one row is 10 + 15 = 25 pixels tall and the
        // frame 27.
        int contentHeight = (paddingFor(font) << 1) + (font.getHeight() * rows);
        
        PageDrawing.drawFrameStyled(g, x, y, width + 2 - 6, contentHeight + 2, (byte) 2);

        g.setColor(ThemePalette.colorAt(6));
        g.fillRect(x + 1, y + 1, width - 6, contentHeight);
    }
    
    public void onFocus()
    {
    }
    
    public void onBlur()
    {
    }
    
    public final boolean isFocused()
    {
        return focused;
    }

    public final void markDirty(boolean all)
    {
        // Sets the flag to the argument, so passing false clears it.
        dirty = all;
    }

    public abstract void setValue(String value);
    
    public final void setInputMode(byte inputMode)
    {
        this.inputMode = inputMode;
    }
    
    protected static int paddingFor(GfxFont font)
    {
        // Integer division: a 15-pixel font gives 2 + 3 = 5.
        return 2 + (font.getHeight() / 5);
    }

    public final int getPreferredHeight()
    {
        int fh = 0;
        int tb = 0;
        int titleHeight = 0;
        int titlePadding = paddingFor(font);

        // Example, font 15, padding 5, one row: whitespace-only text gives 20 + 15 = 35, while
        // other text gives 15 + 3 + 15 + 15 = 48.
        if ((text == null) || (text.trim().length() == 0)) {
            tb = titlePadding << 2;
        } else {
            fh = font.getHeight();
            tb = 3;
            titleHeight = titlePadding * 3;
        }
        
        return fh + tb + titleHeight + (font.getHeight() * rows);
    }
}
