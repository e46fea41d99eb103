package com.garmin.obn.client.gfx;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.garmin.obn.client.sys.Platform;
import unnamed.StreamCloser;

/**
 * FontData is a class to hold all the attributes of a font from a font data file. It also 
 * handles reading the font data from the file and decoding its compressed format, maintaining 
 * a cache of glyphs as they get used, and providing public access to font attributes.
 */
public final class FontData
{
    private GlyphData[] glyphCache;
    private int[] advances;
    private byte[] bitmap;

    private int bitmapWidth;
    private int glyphWidth;
    private int glyphHeight;
    private int firstChar;
    private int lastChar;
    private int columns;
    private int size;
    private int face;

    /**
     * Creates a font with the specified filename
     *
     * @param fontFile the name of the file containing the font data
     * @param fontFace font face
     * @param fontSize font size, capped at 24
     * @throws IllegalArgumentException if fontFile is null
     */
    protected FontData(String fontFile, int fontFace, int fontSize)
    {
        // Every failure here, whether a null name, a missing resource, a wrong header value or an
        // I/O error, is reported as IllegalArgumentException.
        if (fontFile != null)
        {
        	face = fontFace;
            // The glyph cache is direct mapped by character mod 64, so two characters with the
            // same remainder evict each other; for example 'A' (65) and 0x81 (129) both use slot
            // 1.
            glyphCache = new GlyphData[64];

            InputStream in;

            if ((in = Platform.getResourceStream(fontFile)) != null)
            {
                DataInputStream strm = new DataInputStream(in);

                try
                {
                    int i;

                    // The file must start with this exact int, otherwise it is rejected.
                    if (strm.readInt() == 200175333)
                    {
                        glyphWidth = strm.readInt();
                        glyphHeight = strm.readInt();
                        // This int and the UTF string below are read only to move past them in the
                        // stream.
                        strm.readInt();
                        firstChar = strm.readInt();
                        lastChar = strm.readInt();
                        strm.readUTF();
                        // There is one advance per character from firstChar to lastChar, plus one
                        // extra entry; for example firstChar 32 and lastChar 255 gives 225
                        // entries.
                        advances = new int[lastChar - firstChar + 2];

                        for (i = 0; i < advances.length; i++)
                        {
                            advances[i] = strm.readInt();
                        }

                        int byteCount;
                        byte[] fileData = new byte[(byteCount = strm.readInt())];
                        byteCount = 0;

                        // a single read may return fewer bytes than requested
                        while ((i = strm.read(fileData, byteCount, fileData.length - byteCount)) >= 0)
                        {
                            // The loop stops once the buffer is full; if the stream ends first,
                            // the unfilled tail of fileData stays zero.
                            if ((byteCount += i) >= fileData.length)
                            {
                                break;
                            }
                        }

                        int res[] = new int[2];

                        bitmap = readGlyphData(new ByteArrayInputStream(fileData), res);
                        bitmapWidth = res[0];
                        // Columns is the number of glyphs per bitmap row; for example a bitmap
                        // width of 128 and a glyph width of 8 give 16 columns. A glyph width of 0
                        // throws ArithmeticException.
                        columns = bitmapWidth / glyphWidth;

                        // Only the reported size is capped at 24; the glyph dimensions still come
                        // from the file.
                        size = fontSize >= 24 ? 24 : fontSize;
                    }
                    else
                    {
                        throw new IllegalArgumentException("Invalid font file");
                    }
                }
                catch (IOException ex)
                {
                    throw new IllegalArgumentException("IO Error - could not load font: "
                            + fontFile);
                }
                finally
                {
                    // The stream is closed on every path, including the exceptions thrown above.
                    StreamCloser.closeQuietly(strm);
                }
            }
            else
            {
                throw new IllegalArgumentException("Could not open " + fontFile);
            }
        }
        else
        {
            throw new IllegalArgumentException("Invalid font face URL");
        }
    }

    /**
     * A character inside firstChar..lastChar is returned unchanged.
     */
    private char mapChar(char ch)
    {
        // characters outside the font's range map to their Windows-1252 code, all others to 0x81
        if (ch < firstChar || ch > lastChar)
        {
            switch (ch)
            {
            case '\u2026':
                ch = 0x85;
                break;
            case '\u2021':
                ch = 0x87;
                break;
            case '\u2030':
                ch = 0x89;
                break;
            case '\u0160':
                ch = 0x8A;
                break;
            case '\u2039':
                ch = 0x8B;
                break;
            case '\u0152':
                ch = 0x8C;
                break;
            case '\u017d':
                ch = 0x8E;
                break;
            case '\u2022':
                ch = 0x95;
                break;
            case '\u2122':
                ch = 0x99;
                break;
            case '\u0161':
                ch = 0x9A;
                break;
            case '\u203a':
                ch = 0x9B;
                break;
            case '\u0153':
                ch = 0x9C;
                break;
            case '\u017e':
                ch = 0x9E;
                break;
            case '\u0178':
                ch = 0x9F;
                break;
            case '\u2019':
                ch = 0x92;
                break;
            case '\u2018':
                ch = 0x91;
                break;
            case '\u201c':
                ch = 0x93;
                break;
            case '\u201d':
                ch = 0x94;
                break;
            case '\u2013':
                ch = 0x96;
                break;
            case '\u2014':
                ch = 0x97;
                break;
            case '\u02c6':
                ch = 0x88;
                break;
            case '\u02dc':
                ch = 0x98;
                break;
            case '\u201e':
                ch = 0x84;
                break;
            case '\u201a':
                ch = 0x82;
                break;
            case '\u0192':
                ch = 0x83;
                break;
            case '\u2020':
                ch = 0x86;
                break;
            case '\u20ac':
                ch = 0x80;
                break;
            default:
                ch = 0x81;
                break;
            }
        }
        return (ch);
    }

    /**
     * Retrieves the glyph for the specified character in the specified color
     *
     * @param ch the character to retrieve
     * @param color the color of the glyph
     * @return a glyph suitable for drawing
     */
    public final GlyphData getGlyph(char ch, int color)
    {
        ch = mapChar(ch); // map character if unsupported
        GlyphData gd;       
        
        // On a miss the glyph is rebuilt and overwrites whatever was in its cache slot.
        if (((gd = glyphCache[ch % glyphCache.length]) == null) || (gd.getChar() != ch) || (gd.getColor() != color))
        {
            int w = glyphWidth;
            int h = glyphHeight;
            int[] data = new int[w * h];
            // The sheet is indexed by the mapped character itself, not by ch - firstChar. With 16
            // columns, 8x12 glyphs and a bitmap width of 128, 'A' (65) gives x = 8 and y = 4 * 12
            // * 128 = 6144.
            int x = (ch % columns) * w;
            int y = (ch / columns) * (h * bitmapWidth);

            for (int i = 0; i < h; i++)
            {
                for (int j = x + y + (i * bitmapWidth), k = 0; k < w; j++, k++)
                {
                    // Each byte holds two 4-bit pixels: an even index uses the low nibble and an
                    // odd index the high nibble, matching the packing in readGlyphData.
                    int pixel = bitmap[j >> 1];

                    // Zero pixels keep the value 0 in data, which is fully transparent.
                    if ((pixel = ((j % 2 == 0) ? pixel : pixel >> 4) & 0x0f) != 0)
                    {
                        // The 4-bit value becomes the high nibble of the alpha, so 0xF gives alpha
                        // 0xF0, and color supplies the RGB. Any alpha bits already in color are
                        // also ORed in.
                        data[i * w + k] = pixel << 4 << 24 | color;
                    }
                }
            }
            // The stored advance is the file value plus 1, the same as in charAdvance.
            gd = new GlyphData(ch, data, w, h, color,
                    (ch < firstChar || ch > lastChar) ? 0 : advances[ch - firstChar] + 1);
            glyphCache[ch % glyphCache.length] = gd;
        }
        return (gd);
    }

    /**
     * Retrieves the advance pixels for the specified character.
     *
     * @param ch the character to retrieve advance pixels for
     * @return an int representing the advance pixels
     */
    public final int charAdvance(char ch)
    {
        ch = mapChar(ch);
        // A mapped character outside the font range gets advance 0 instead of indexing past the
        // advances array.
        return ((ch < firstChar || ch > lastChar) ? 0 : advances[ch - firstChar] + 1);
    }

    /**
     * Retrieves the advance pixels for the specified string of characters.
     *
     * @param str the string of characters to be retrieved
     * @param offset the start offset of the string
     * @param length the of the string
     * @return an int representing the advance pixels
     */
    public final int charsAdvance(char[] str, int offset, int length)
    {
        if (str == null)
        {
            throw new NullPointerException();
        }
        // An empty range at offset 0 returns 0 before the bounds check, so an empty array is
        // accepted.
        if ((offset == 0) && (length == 0))
        {
            return 0;
        }
        if ((offset < 0) || (offset >= str.length) 
                || (length < 0) || (length > str.length) 
                || ((offset + length) > str.length))
        {
            throw new ArrayIndexOutOfBoundsException("invalid offset and/or length");
        }

        int total = 0;

        // Each character goes through charAdvance, so mapping and the +1 apply to every character;
        // for example file advances 5 and 6 give a total of 13.
        for (int i = offset; i < offset + length; i++)
        {
            total += charAdvance(str[i]);
        }
        return (total);
    }

    /**
     * Retrieves the height in pixels of this font
     *
     * @return an int representing the height of this Font in pixels
     */
    public final int getHeight()
    {
        return (glyphHeight);
    }

    /**
     * Retrieves the size of this font
     *
     * @return an int representing the size of this Font
     */
    public final int getSize()
    {
        return (size);
    }
    
    /**
     * Retrieves the face of this font
     *
     * @return an int representing the face of this Font
     */
    public final int getFace()
    {
        return (face);
    }
    

    /**
     * Reads the run-length encoded image data from the specified stream, and fills the
     * size array with the size of the image.
     *
     * @param inputStream stream of compressed image data
     * @param size size[0] - width of image, size[1] - height of image
     */
    private static byte[] readGlyphData(InputStream inputStream, int[] size) throws IOException
    {
        DataInputStream input = (inputStream instanceof DataInputStream) ? (DataInputStream) inputStream
                : new DataInputStream(inputStream);
        int w = input.readInt();
        int h = input.readInt();
        int pixels = w * h;
        // Pixels are packed two per byte, so the buffer is half the pixel count, rounded up.
        byte[] data = new byte[(pixels + 1) >> 1];
        // One header byte is read and ignored.
        input.readUnsignedByte();
        int i;
        int value;
        int len;
        int iter = 0;

        for (i = value = len = 0; i < pixels; i++)
        {
            if (iter == 0)
            {
                // In each run byte the high nibble is the run length and the low nibble the pixel
                // value; for example 0x3A writes value 0xA to three pixels.
                value = input.readUnsignedByte();
                len = (value & 0xf0) >> 4;
                value &= 0x0f;
                iter = 1;
            }
            // The array starts zeroed, so ORing the nibble in sets exactly that pixel.
            data[(i >> 1)] |= (byte) ((i % 2 == 0) ? value : value << 4);
            if (0 == --len)
            {
                iter = 0;
            }
        }
        size[0] = w;
        size[1] = h;

        return (data);
    }
}
