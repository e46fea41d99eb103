/*
 * Holds one character's glyph as set by the constructor: its character, outline array, width,
 * height, color and advance, all read back through getters.
 */
package com.garmin.obn.client.gfx;

/**
 * Represents the glyph data for a character within a vector font file.
 */
final class GlyphData
{
    private int width;

    private int height;

    private int color;

    private int advance;

    private char ch;

    private int[] outline;

    GlyphData(
        char ch, int[] outline, 
        int width, int height,
        int color, int advance)
    {
        this.ch = ch;
        // The outline array is stored as passed, and getOutline returns that same array, so
        // changes made through either reference are shared.
        this.outline = outline;
        this.width = width;
        this.height = height;
        this.color = color;
        this.advance = advance;
    }

    public final int[] getOutline()
    {
        return outline;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public final char getChar()
    {
        return ch;
    }

    public final int getColor()
    {
        return color;
    }

    public final int getAdvance()
    {
        return advance;
    }
}
