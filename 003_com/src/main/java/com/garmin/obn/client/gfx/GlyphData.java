package com.garmin.obn.client.gfx;

/**
 * Represents the glyph data for a character within a vector font file.
 */
final class GlyphData
{
    private int originX;

    private int originY;

    private int width;

    private int height;

    private char ch;

    private int[] outline;

    /**
     * The outline array is kept by reference and returned as is by getOutline, so changes by
     * either side are shared.
     */
    GlyphData(
        char ch, int[] outline, 
        int originX, int originY,
        int width, int height)
    {
        this.ch = ch;
        this.outline = outline;
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
    }

    public final int[] getOutline()
    {
        return outline;
    }

    public final int getOriginX()
    {
        return originX;
    }

    public final int getOriginY()
    {
        return originY;
    }

    public final char getChar()
    {
        return ch;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }
}
