/*
 * Loads a stroke font from a resource and draws text with it as line segments through MidpGfx. The
 * constructor reads a header with the character range and unscaled height, one advance and one
 * 16-bit glyph start offset per character, and a byte stream of packed vertex deltas. Sizes are
 * multiplied by a fixed-point scale from Fixed16Math.divide(3, 8), and each character gets one
 * extra pixel of spacing. drawStringStyled folds the string and shifts the start for the anchor.
 * It then rotates every glyph vertex by the angle, optionally draws a shadow or outline fringe,
 * draws the strokes, and moves the pen along the same angle.
 */
package com.garmin.obn.client.gfx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.garmin.obn.client.sys.Platform;
import unnamed.Fixed16Math;
import unnamed.LineBufferedInputStream;
import unnamed.StreamCloser;
import com.garmin.obn.client.sys.Logger;

public final class VectorFont extends GfxFont
{
    /**
     * Packed glyph strokes at two bytes per vertex; each glyph starts where glyphOffsets points
     * and runs until a y byte with its high bit set.
     */
    private byte[] glyphData;
    
    /**
     * Unscaled advance per character, indexed by the character code minus firstChar.
     */
    private int[] advances;

    private int[] glyphOffsets;

    private int firstChar;

    private int lastChar;

    private int height;

    /**
     * 16.16 multiplier applied to advances, height and glyph coordinates.
     */
    private int scale;
    
    /**
     * Throws IllegalArgumentException when the name is null, the resource is missing, the magic
     * number differs or reading fails. Once opened, the stream goes to StreamCloser.closeQuietly
     * in the finally block, and the load time is logged after a successful read.
     */
    public VectorFont(final String urlStr)
    {
    	long start = System.currentTimeMillis();
        if (urlStr != null)
        {
            InputStream is;
            if ((is = Platform.getResourceStream(urlStr)) != null)
            {
                DataInputStream dis = new DataInputStream(new LineBufferedInputStream(is));
                try
                {
                    int code;
                    if ((code = dis.readInt()) == 0x600DEA75)
                    {
                        // After the magic number, the header holds a skipped int, the unscaled
                        // height, another skipped int, then the first and last character codes.
                        dis.readInt();
                        height = dis.readInt();
                        dis.readInt();
                        firstChar = dis.readInt();
                        lastChar = dis.readInt();
                        scale = Fixed16Math.divide(3, 8);
                        
                        // Read the description string.
                        dis.readUTF();
                    
                        // read character widths.
                        advances = new int[lastChar - firstChar + 2];
                        // Both tables hold lastChar - firstChar + 2 entries, one more than the
                        // number of characters in range; a range of 32 to 126 gives 96.
                        for (int CIdx = 0; CIdx < advances.length; CIdx++)
                        {
                            advances[CIdx] = dis.readInt();
                        }
                        
                        // read glyph offsets.
                        glyphOffsets =
                            new int[lastChar - firstChar + 2];
                        for (int CIdx = 0;
                             CIdx < glyphOffsets.length;
                             CIdx++)
                        {
                            // Offsets are unsigned 16-bit, so glyph starts must lie within the
                            // first 65536 bytes of glyphData.
                            glyphOffsets[CIdx] = dis.readUnsignedShort();
                        }
                        
                        // read glyph data.
                        byte[] data = new byte[dis.readInt()];
                        // read may return fewer bytes than asked, so the loop keeps reading until
                        // the array is full or the stream ends; after an early end, the tail of
                        // the array stays zero.
                        int DIdx = 0;
                        while ((code = dis.read(data, DIdx, 
                            data.length - DIdx)) >= 0)
                        {
                            if ((DIdx += code) >= data.length) break;
                        }
                        
                        this.glyphData = data;
                    }
                    else
                    {
                        throw new IllegalArgumentException(
                            "Invalid font file");
                    }
                }
                catch (IOException ioe)
                {
                    throw new IllegalArgumentException(
                        "IO Error - could not load font: " + urlStr);
                }
                finally
                {
                    StreamCloser.closeQuietly(is);
                }
                long finish = System.currentTimeMillis();
                Logger.getInstance().info("Vector Font Loaded in " + (finish - start));
            }
            else
            {
                throw new IllegalArgumentException(
                    "Invalid font face URL: " + urlStr);
            }
        }
        else
        {
            throw new IllegalArgumentException("Invalid font face URL");
        }
    }
    
    /**
     * Returning true tells MidpGfx.setFont not to push a native font to the Graphics.
     */
    public final boolean isCompact()
    {
        return true;
    }
    
    /**
     * Get the width of a string
     * @param p_str The string to find the width of
     * @return The stringwidth of the passed in string
     */
    public final int stringWidth(final String p_str)
    {
        char charArray[] = p_str.toCharArray();
        return charsWidth(charArray, 0, charArray.length);
    }
    
    /**
     * Return the character width of a char
     * @param p_char The character to find the width of 
     * @return The character width of a char
     */
    public final int charWidth(final char p_char)
    {
        // Folds the character into a two-slot buffer with FontFactory.foldChar. Each folded
        // character in range adds its scaled, truncated advance plus one pixel, and each one out
        // of range adds one pixel. With a scale of 3/8, an advance of 16 gives 6 + 1 = 7.
        int charWidth = 0;
        char[] foldedChars = new char[2];
        
        int foldCount = FontFactory.foldChar(p_char, foldedChars);
        
        for (int CIdx = 0; CIdx < foldCount; CIdx++)
        {
            if (foldedChars[CIdx] >= firstChar &&
                foldedChars[CIdx] <= lastChar)
            {
                charWidth += (Fixed16Math.multiply(
                    advances[foldedChars[CIdx] - 
                        firstChar] << 16, scale) >> 
                            16) + 1;
            }
            else
            {
                charWidth += 1;
            }
        }
        
        return charWidth;
    }

    /**
     * Get the width of a char array
     * @param p_charArray The char array to get the width of
     * @param p_offset The offset to start computing the width from
     * @param p_length The length of the array, to use
     * @return The width of an array of characters
     */
    public final int charsWidth(
        final char[] p_charArray,
        final int p_offset,
        final int p_length)
    {
        // A request with offset 0 and length 0 returns 0 before the bounds check, so an empty
        // array is accepted here. Any other request needs p_offset to index inside the array and
        // the range to end within it.
        if (p_charArray == null)
        {
            throw new NullPointerException();
        }
        else if (p_offset == 0 &&
                 p_length == 0)
        {
        	return 0;
        }
        else if (p_offset <= -1 || 
                 p_offset >= p_charArray.length ||
                 p_length <= -1 ||
                  p_length > p_charArray.length ||
                   (p_offset + p_length) > p_charArray.length)
        {
            throw new ArrayIndexOutOfBoundsException(
                "invalid offset and/or length");
        }
        
        int charsWidth = 0;
        
        for (int CIdx = p_offset; CIdx < p_offset + p_length; CIdx++)
        {
            charsWidth += charWidth(p_charArray[CIdx]);
        }

        return charsWidth;
    }

    /**
     * Get the height of the font
     * @return The height of the font
     */
    public final int getHeight()
    {
        // Scaled height, truncated; with a scale of 3/8, a stored height of 32 gives 12.
        return (Fixed16Math.multiply(
            height << 16, scale) >> 16);
    }

    /**
     * Get the face of the font: 256, the vector font type
     * @return The face of the font
     */
    public final int getFace()
    {
        return 256;
    }

    /**
     * Vector fonts report size 0.
     * @return 0
     */
    public final int getSize()
    {
        return 0;
    }
    
    /**
     * Vector fonts report style 0.
     * @return 0
     */
    public final int getStyle()
    {
        return 0;
    }
    
    /**
     * Draws p_str with its anchor point at (p_x, p_y), rotated by p_angle. Fringe style 32 draws a
     * shadow one pixel down and right, and style 64 draws an outline one pixel to each side. Both
     * fringes use p_fringeColor and come before the strokes in the current color; any other value
     * draws the strokes only.
     */
    final void drawStringStyled(
        String p_str, 
        int p_x, 
        int p_y, 
        int p_angle, 
        int p_anchor, 
        MidpGfx p_gfx,
        int p_fringeStyle,
        int p_fringeColor)
    {    	
        final int iSin = Fixed16Math.sin(p_angle);
        final int iCos = Fixed16Math.cos(p_angle);
        final int scale = this.scale;
        
        final int SHADOW = 32;
        final int OUTLINE = 64;
        
        // Per-glyph scratch space: polyVerts holds x, y pairs for up to 32 points, and polySizes
        // holds the start index of each stroke, so one glyph must fit within those bounds.
        int[] polyVerts = new int[64];
        int[] polySizes = new int[12];
        int transX = 0;
        int transY = 0;
        
        char[] folded = FontFactory.foldString(p_str);
        
        // Anchor offsets are in unrotated text space. BOTTOM lifts by the full scaled height, and
        // VCENTER, tested later, replaces that with half. HCENTER shifts left by half the width,
        // and RIGHT, tested later, by the full width. TOP and LEFT need no shift.
        if ((p_anchor & Graphics.BOTTOM) != 0)
        {
            transY = -getHeight();
        }
        
        if ((p_anchor & Graphics.VCENTER) != 0)
        {
            transY = -(getHeight() / 2);
        }
        
        if ((p_anchor & Graphics.HCENTER) != 0)
        {
            transX = -(charsWidth(folded, 0, folded.length) / 2);
        }
        
        if ((p_anchor & Graphics.RIGHT) != 0)
        {
            transX = -(charsWidth(folded, 0, folded.length));
        }

        // Rotate the anchor offset by the drawing angle.
        int offsetX = 
                  ((Fixed16Math.multiply(transX << 16, iCos) -  
                    Fixed16Math.multiply(transY << 16, iSin))
                     >> 16);
        int offsetY = 
                  ((Fixed16Math.multiply(transX << 16, iSin) + 
                    Fixed16Math.multiply(transY << 16, iCos))
                     >> 16);
        // The offset is rotated by x cos - y sin and x sin + y cos, so the anchor stays attached
        // to the same corner of rotated text; at angle 0 the offset is unchanged.
        p_x = p_x + offsetX;
        p_y = p_y + offsetY;
        
        // Glyph rendering
        for (int CIdx = 0; CIdx < folded.length; CIdx++)
        {
            // Set the stream pointer for the character.
            int CPtr = glyphOffsets[folded[CIdx] - firstChar];
            
            // Folded characters index the tables directly, so each must lie between firstChar and
            // lastChar. draw records whether the current stroke has points since its last move.
            boolean draw = false, move, last;
            int V, PIdx, vX, vY, lX, lY, size, sX, sY, xX, xY, advance;

            // baseX and baseY fix the glyph origin. Deltas accumulate in xX and xY in unscaled
            // font units, and every point is rotated and scaled from that running total, so
            // rounding does not build up along a stroke.
            int baseX = p_x, baseY = p_y;
            int lineX = p_x, lineY = p_y;
            size = 0;
            xX = 0;
            xY = 0;
            // The advance stays in 16.16 and includes the same one pixel of spacing as charWidth.
            advance = Fixed16Math.multiply(advances[
                folded[CIdx] - firstChar] << 16, scale) + (1 << 16);
            
            // The path starts at the pen position.
            polyVerts[0] = lineX;
            polyVerts[1] = lineY;
            // Point 0 is the pen position. polySizes records the index where each stroke's first
            // point is stored, and the drawing loops skip the segment ending at that index, so the
            // jumps between strokes are never drawn.
            PIdx = 2;
            
            // Each vertex is a pair of 7 bit signed deltas; the high bit of
            // the x byte starts a new stroke, the high bit of the y byte ends
            // the glyph.
            do
            {
                // Bit 6 is the sign of the 7-bit delta, and setting every higher bit sign-extends
                // it, so a byte of 0x7E gives -2 and 0x05 gives 5. Bit 7 of the x byte marks a
                // move to a new stroke.
                if (((V = glyphData[CPtr++]) & 0x40) == 0)
                {
                    vX = V & 0x7f;
                }
                else
                {
                    vX = V | 0xffffff80;
                }

                move = (V & 0x80) != 0;

                if (((V = glyphData[CPtr++]) & 0x40) == 0)
                {
                    vY = V & 0x7f;
                }
                else
                {
                    // The y byte is decoded the same way, and its bit 7 marks the glyph's last
                    // vertex.
                    vY = (byte) (V | 0x80);
                }

                last = (V & 0x80) != 0;
                xX += vX;
                xY += vY;
                // The running total is rotated like the anchor offset, then scaled to whole
                // pixels.
                sX = Fixed16Math.multiply(xX << 16, iCos) - 
                     Fixed16Math.multiply(xY << 16, iSin);
                sY = Fixed16Math.multiply(xX << 16, iSin) + 
                     Fixed16Math.multiply(xY << 16, iCos);
                lX = Fixed16Math.multiply(sX, scale) >> 16;
                lY = Fixed16Math.multiply(sY, scale) >> 16;
                                
                if (move)
                {
                    // Before a jump, an open stroke's end point is stored a second time, and only
                    // the segment from that copy to the new stroke start is skipped.
                    if (draw)
                    {
                        draw = false;
                        polyVerts[PIdx++] = lineX;
                        polyVerts[PIdx++] = lineY;
                    }

                    lineX = baseX + lX;
                    lineY = baseY + lY;
                    polySizes[size++] = PIdx;
                    polyVerts[PIdx++] = lineX;
                    polyVerts[PIdx++] = lineY;
                }
                else
                {
                    draw = true;
                    lineX = baseX + lX;
                    lineY = baseY + lY;
                    polyVerts[PIdx++] = lineX;
                    polyVerts[PIdx++] = lineY;
                }
            } while (!last);

            // The same closing copy is added after the last vertex, followed by one more stroke
            // marker and point. When the drawing loops skip that final marker, size reaches
            // polyCount and they stop.
            if (draw)
            {
                polyVerts[PIdx++] = lineX;
                polyVerts[PIdx++] = lineY;
            }

            polySizes[size++] = PIdx;
            polyVerts[PIdx++] = lineX;
            polyVerts[PIdx] = lineY;
            
            int polyCount = size;
            PIdx = 0;
            size = 0;

            if (p_fringeStyle == SHADOW)
            {
                // The current color is saved, the fringe is drawn in p_fringeColor, and the color
                // is restored so the main strokes use the caller's color.
                int aColor = p_gfx.getColor();
                p_gfx.setColor(p_fringeColor);
                
                do
                {
                    if (PIdx != polySizes[size] - 2)
                    {
                        // Shadow: each segment is drawn once more, one pixel right and one pixel
                        // down.
                        p_gfx.drawLine(
                            polyVerts[PIdx] + 1,
                            polyVerts[PIdx + 1] + 1,
                            polyVerts[PIdx + 2] + 1,
                            polyVerts[PIdx + 3] + 1);
                    }
                    else
                    {
                        size++;
                    }
                    PIdx += 2;
                } while (size != polyCount);
                p_gfx.setColor(aColor);
            }
            else if (p_fringeStyle == OUTLINE)
            {
                int aColor = p_gfx.getColor();
                p_gfx.setColor(p_fringeColor);
                
                do
                {
                    if (PIdx != polySizes[size] - 2)
                    {
                        // Outline: four copies of each segment, shifted one pixel left, right, up
                        // and down.
                        p_gfx.drawLine(
                            polyVerts[PIdx] - 1,
                            polyVerts[PIdx + 1],
                            polyVerts[PIdx + 2] - 1,
                            polyVerts[PIdx + 3]);
                        p_gfx.drawLine(
                            polyVerts[PIdx] + 1,
                            polyVerts[PIdx + 1],
                            polyVerts[PIdx + 2] + 1,
                            polyVerts[PIdx + 3]);
                        
                        p_gfx.drawLine(
                            polyVerts[PIdx],
                            polyVerts[PIdx + 1] - 1,
                            polyVerts[PIdx + 2],
                            polyVerts[PIdx + 3] - 1);
                        p_gfx.drawLine(
                            polyVerts[PIdx],
                            polyVerts[PIdx + 1] + 1,
                            polyVerts[PIdx + 2],
                            polyVerts[PIdx + 3] + 1);
                    }
                    else
                    {
                        size++;
                    }
                    PIdx += 2;
                } while (size != polyCount);
                p_gfx.setColor(aColor);
            }
                 
            PIdx = 0;
            size = 0;

            // The main pass in the caller's color runs last, so the strokes sit on top of any
            // fringe.
            do
            {
                if (PIdx != (polySizes[size]) - 2)
                {
                    p_gfx.drawLine(
                            polyVerts[PIdx], 
                            polyVerts[PIdx + 1],
                            polyVerts[PIdx + 2],
                            polyVerts[PIdx + 3]);
                }
                else
                {
                    size++;
                }
                PIdx += 2;
            } while (size != polyCount);

            // The pen moves by the advance along the text angle; at angle 0, only x grows.
            transX = (Fixed16Math.multiply(advance, iCos) >> 16);
            transY = (Fixed16Math.multiply(advance, iSin) >> 16);
            p_x += transX;
            p_y += transY;
        }
    }
}
