package com.garmin.obn.client.gfx;

import javax.microedition.lcdui.Graphics;

/**
 * BitmapFont - subclass of GfxFont for implementing an own font rendering engine
 * 
 * @see GfxFont
 */
public final class BitmapFont extends GfxFont
{
    private FontData data;

    private int style;

    /**
     * Create a bitmap font from the font file specified by fontFile.
     *
     * @param fontFile name of the font file
     * @param fontFace font face
     * @param fontStyle font style
     * @param size font size
     */
    protected BitmapFont(String fontFile, int fontFace, int fontStyle, int size)
    {
        // FontData throws IllegalArgumentException for a null, missing, unreadable or wrongly
        // tagged file, so construction fails instead of producing an empty font.
        data = new FontData(fontFile, fontFace, size);
        style = fontStyle;
    }

    /**
     * Return the advance width of the specified character in this font.
     *
     * @param ch the character to compute the advance width
     * @return the advance width of the specified character in this font
     */
    public final int charWidth(char ch)
    {
        return data.charAdvance(ch);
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
        return data.charsAdvance(ch, offset, length);
    }

    /**
     * Return the font face.
     */
    public final int getFace()
    {
        return data.getFace();
    }

    /**
     * Return the height of the font.
     */
    public final int getHeight()
    {
        return data.getHeight();
    }

    /**
     * Return the font size.
     */
    public final int getSize()
    {
        return data.getSize();
    }

    /**
     * Return the font style.
     */
    public final int getStyle()
    {
        return style;
    }

    /**
     * Return the advance width of the specified String in this font.
     *
     * @param str the String to compute the advance width
     * @return the remaining horizontal advance for the specified String in this Font.
     * @throws NullPointerException if str is null
     */
    public final int stringWidth(String str)
    {
        // A null str throws NullPointerException from toCharArray; an empty string returns 0
        // through the empty-range case of charsAdvance.
        return data.charsAdvance(str.toCharArray(), 0, str.length());
    }

    /**
     * Returns a flag that indicates whether the font should use compacted rendering.
     * @return boolean the flag
     */
    public final boolean isCompact()
    {
        return true;
    }


    /**
     * Draws a string in the current color of the destination with the anchor at the x,y coordinate
     * 
     * @param str string to render
     * @param x intended x co-ordinate of the string
     * @param y intended y co-ordinate of the string
     * @param angle text angle, not used by bitmap fonts
     * @param anchor anchor type, similar to GfxWidget text anchors
     * @param gfx the drawing destination object
     * @param style text style, not used by bitmap fonts
     * @param color style color, not used by bitmap fonts
     */
    public final void drawStringStyled(String str, int x, int y, int angle, int anchor, MidpGfx gfx, int style, int color)
    {
    	int cx = 0;
        int cy = 0;
        // The destination color is captured once before drawing and every glyph is tinted with it;
        // the style and color arguments play no part.
        int lastPaintColor = gfx.getColor();
    	
        if (str == null)
        {
            throw new NullPointerException();
        }
        // Only negative anchors are rejected; unknown anchor bits are not checked.
        if (anchor < 0)
        {
            throw new IllegalArgumentException("invalid anchor");
        }

        // BOTTOM moves the text up by the full font height and VCENTER by half; if both bits are
        // set, VCENTER wins because it is applied later.
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
        {
            cy = -getHeight();
        }
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
        {
            cy = -getHeight() / 2;
        }
        // HCENTER moves the text left by half the string width and RIGHT by the full width, with
        // RIGHT winning if both are set; for example a 40 pixel string with HCENTER gives cx =
        // -20.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
        {
            cx = -stringWidth(str) / 2;
        }
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
        {
            cx = -stringWidth(str);
        }

        if (gfx != null)
        {

            int h;
            GlyphData gd;

            char[] text = str.toCharArray();

            for (int i = 0; i < text.length; i++)
            {
                char chr = text[i];

                // glyphs are tinted with the destination's current color
                if ((gd = data.getGlyph(chr, lastPaintColor)) != null)
                {
                    // Alpha processing is on, so glyph pixels left at 0 stay transparent.
                    gfx.getGraphics().drawRGB(gd.getOutline(), 0, gd.getWidth(), x + cx, y + cy, gd.getWidth(), gd.getHeight(), true);
                    h = gd.getAdvance();
                }
                else
                {
                    h = 0;
                }
                x += h;
            }
        }
    }
}
