package com.garmin.obn.client.gfx;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * SystemFont - subclass of GfxFont for implementing fonts using the
 * {@code <i>javax.microedition.lcdui.Font</i>}system font facility
 * 
 * @see GfxFont
 */
public final class SystemFont extends GfxFont
{	
    private Font font;
    private int size;

    /**
     * Create a font of the specified face, style, and size
     *
     * @param face font face
     * @param fontStyle font style
     * @param fontSize font size
     */
    protected SystemFont(int face, int fontStyle, int fontSize)
    {        
    	// Only the system and proportional faces are accepted; any other face, monospace included,
    	// fails here before any size mapping is done.
    	switch (face)
    	{
    	case Font.FACE_SYSTEM:
    	case Font.FACE_PROPORTIONAL:
    		break;
    	default:
    		throw new IllegalArgumentException("Unsupported font face");
    	}

        // The requested size is stored as given, so getSize reports it rather than the mapped
        // system size constant.
        size = fontSize;

        // map the requested size onto one of the three system font sizes
        switch (size)
        {
        // Zero picks the medium system font, 8 and every unlisted size fall back to small, and the
        // listed larger sizes pick large; for example 12 gives SIZE_SMALL and 16 gives SIZE_LARGE.
        case 0:
            fontSize = Font.SIZE_MEDIUM;
            break;
        case 8:
            fontSize = Font.SIZE_SMALL;
            break;
        case 16:
        case 24:
        case 32:
        case 64:
        case 96:
        case 128:
            fontSize = Font.SIZE_LARGE;
            break;
        default:
            fontSize = Font.SIZE_SMALL;
            break;
        }

        font = Font.getFont(face, fontStyle, fontSize);
    }

    /**
     * Return the advance width of the specified character in this font.
     *
     * @param ch the character to compute the advance width
     * @return the advance width of the specified character in this font
     */
    public final int charWidth(char ch)
    {
        return font.charWidth(ch);
    }

    /**
     * Return the width of the array of characters. The width is
     * the sum of all the character advances.
     *
     * @param ch is the array of characters to compute the advance width,
     * must not be {@code null}.
     * @param offset is the starting index of the range, must not be
     * negative and must be less than the length of {@code ch}.
     * @param length is the number of characters in the range, must not
     * be negative, and the sum of {@code offset} and {@code length}
     * must not exceed the length of {@code ch}.
     * @return the width of the range of characters
     * @throws NullPointerException if {@code ch} is {@code null}.
     * @throws ArrayIndexOutOfBoundsException if {@code offset} and {@code length} 
     * indicate an invalid range within {@code ch}.
     */
    public final int charsWidth(char[] ch, int offset, int length)
    {
        if (ch == null)
        {
            throw new NullPointerException();
        }
        // An empty range at offset 0 returns 0 before the bounds check, so an empty array is
        // accepted; an empty range at any other offset still needs offset < ch.length.
        if ((offset == 0) && (length == 0))
        {
            return 0;
        }
        // For example, with an array of length 5, offset 3 and length 3 is rejected because 3 + 3
        // > 5.
        if ((offset <= -1) || (offset >= ch.length) 
                || (length <= -1) || (length > ch.length) 
                || ((offset + length) > ch.length))
        {
            throw new ArrayIndexOutOfBoundsException("invalid offset and/or length");
        }
        return font.charsWidth(ch, offset, length);
    }

    /**
     * Always returns 0 for system fonts.
     */
    public final int getFace()
    {
        return 0;
    }

    /**
     * Return the height of the font.
     */
    public final int getHeight()
    {
        return font.getHeight();
    }

    /**
     * Return the font size this font was created with.
     */
    public final int getSize()
    {
        return size;
    }

    /**
     * Return the style of the underlying system font.
     */
    public final int getStyle()
    {
        return font.getStyle();
    }

    /**
     * Return the advance width of the specified String in this font.
     *
     * @param str the String to compute the advance width
     * @return the remaining horizontal advance for the specified String in this Font.
     * @throws NullPointerException - if str is null
     */
    public final int stringWidth(String str)
    {
        if (str == null)
        {
            throw new NullPointerException();
        }
        return font.stringWidth(str);
    }

    /**
     * Draws the specified String using the current font and color with the anchor at the 
     * (x, y) coordinate.
     *
     * @param str The String to draw.
     */
    final void drawStringStyled(String str, int x, int y, int angle, int anchor, MidpGfx gfx, int style, int color)
    {
    	Graphics g = gfx.getGraphics();

    	// The font is set on the shared Graphics and stays set after this call returns.
    	g.setFont(font);
    	
        // Style 32 adds one copy offset by (1,1) and style 64 adds four copies, one pixel left,
        // right, up and down; any other style draws only the main text. The main string is always
        // drawn last, so it lies on top of the effect.
        if (style == 32)
        {
            // one pixel drop shadow in the given color
        	int curColor = gfx.getColor();
            
        	gfx.setColor(color);
            g.drawString(str, x + 1, y + 1, anchor);
            // The caller's color is restored before the main string is drawn, so only the effect
            // uses the given color.
            gfx.setColor(curColor);
        }
        else if (style == 64)
        {
            // outline in the given color
        	int curColor = gfx.getColor();
            
        	gfx.setColor(color);
            g.drawString(str, x - 1, y, anchor);
            g.drawString(str, x + 1, y, anchor);
            g.drawString(str, x, y - 1, anchor);
            g.drawString(str, x, y + 1, anchor);
            gfx.setColor(curColor);
        }
        g.drawString(str, x, y, anchor);
    }
    
    final Font getNativeFont()
    {
    	return font;
    }
}
