/*
 * Wraps one MIDP Graphics context so callers can draw thick lines, scanline-filled polygons and
 * text in any GfxFont. Plain shapes, images and clip calls pass straight to the Graphics. Text
 * goes to the current GfxFont, which receives this object back and draws through it. Thick lines
 * and polygons are built here from fills, triangles and horizontal lines. State shared between
 * calls is the current font, a reusable edge table for fillPolygon, and a clip rectangle object
 * that getClipRect and setClip keep in step with the Graphics.
 */
package com.garmin.obn.client.gfx;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Utility class wrapping graphics to provide thick lines, polygon fills and
 * font aware text drawing.
 */
public final class MidpGfx
{
    /**
     * Font used by drawChar, drawChars, the anchored drawString and drawOutlinedString; it starts
     * as the medium plain system font, and setFont replaces it, using FontFactory's default when
     * given null.
     */
    private GfxFont font;

    private Graphics graphics;

    /**
     * Active edge table for fillPolygon, allocated once with 256 slots and cleared at the start of
     * every fill, so at most that many edges may cross one scanline.
     */
    private EdgeEntry[] edgeTable;
    
    /**
     * Created on the first getClipRect call and then reused; later getClipRect and setClip calls
     * overwrite its fields, so a caller holding the returned object sees it change.
     */
    private GfxRect clipRect;
    
    /**
     * The fallback font is set before the null check, and a null Graphics throws
     * IllegalArgumentException, so the other methods can use graphics without checking it.
     */
    public MidpGfx(final Graphics graphics)
    {
        // Init the fall back font.
    	this.font = FontFactory.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        // Check for null graphics context from caller.
        if (graphics == null)
        {
            throw new IllegalArgumentException(
                "The supplied graphics is null");
        }

        this.graphics = graphics;

        // Init the edge table.
        this.edgeTable = new EdgeEntry[256];
    }
    
    /**
     * Draws a line p_width pixels wide with round ends. A filled disc of diameter p_width goes at
     * each endpoint, then the body between them is filled with a rectangle for level, upright or
     * zero-length lines, and with two triangles otherwise. Widths below 1 draw nothing, and width
     * 1 falls back to a plain one-pixel line with no end discs.
     */
    public final void drawThickLine(
        final int p_x0, 
        final int p_y0,
        final int p_x1, 
        final int p_y1,
        final int p_width)
    {
        // Do nothing for invalid widths.
        if (p_width >= 1)
        {

            if (p_width == 1)
            {
                graphics.drawLine(p_x0, p_y0, p_x1, p_y1);
                return;
            }

            int xPos,
                yPos;

            // Each end disc is a full 360 degree arc in a p_width square centred on the point; for
            // width 6 at (10, 10) the square starts at (7, 7) and is 6 wide.
            graphics.fillArc(p_x0 - (p_width / 2),
                p_y0 - (p_width / 2),
                p_width, p_width, 0, 360);

            graphics.fillArc(p_x1 - (p_width / 2),
                p_y1 - (p_width / 2),
                p_width, p_width, 0, 360);

            // Get the absolute values of the x and y distance.
            int dX = Math.abs(p_x1 - p_x0);
            int dY = Math.abs(p_y1 - p_y0);
            int x0 = p_x0;
            int y0 = p_y0;

            // A zero-length line also gets a square laid over its two identical discs.
            if (dX == 0 && dY == 0)
            {
                graphics.fillRect(
                    x0 - (p_width / 2),
                    y0 - (p_width / 2),
                    p_width, p_width);
            }
            else if (dX == 0)
            {
                // Upright line: the rectangle starts at the smaller y and spans dY. From (5, 20)
                // to (5, 8) at width 4, it is at x 3, y 8, 4 wide and 12 tall.
                yPos = (p_y0 < p_y1) ? p_y0: p_y1;

                graphics.fillRect(
                    p_x0 - (p_width / 2),
                    yPos, p_width, dY);
            }
            else if (dY == 0)
            {
                // Level line: the same approach with x and y swapped.
                xPos = (p_x0 < p_x1) ? p_x0 : p_x1;

                graphics.fillRect(
                    xPos, p_y0 - (p_width / 2),
                    dX, p_width);
            }
            else
            {
                // For a mostly horizontal line, the band edges sit half a width above and below
                // each endpoint. The two triangles share the diagonal from the corner above the
                // start to the corner below the end, and together they cover that parallelogram.
                if (dX > dY)
                {
                	fillTriangle(
                        p_x0,
                        p_y0 - (p_width / 2),
                        p_x1,
                        p_y1 - (p_width / 2),
                        p_x1,
                        p_y1 + (p_width / 2));
                	fillTriangle(
                        p_x0,
                        p_y0 + (p_width / 2),
                        p_x1,
                        p_y1 + (p_width / 2),
                        p_x0,
                        p_y0 - (p_width / 2));
                }
                else if (dY >= dX)
                {
                	// For a steep line, the band edges are shifted half a width left and right
                	// instead, so the band keeps its thickness across the line's main direction.
                	fillTriangle(
                        p_x0 - (p_width / 2),
                        p_y0,
                        p_x1 - (p_width / 2),
                        p_y1,
                        p_x1 + (p_width / 2),
                        p_y1);

                	fillTriangle(
                        p_x0 + (p_width / 2),
                        p_y0,
                        p_x1 + (p_width / 2),
                        p_y1,
                        p_x0 - (p_width / 2),
                        p_y0);
                }
            }
        }
    }
    
    public final void fillTriangle(int p_x0, int p_y0, int p_x1, int p_y1, int p_x2, int p_y2)
    {
        graphics.fillTriangle(p_x0, p_y0, p_x1, p_y1, p_x2, p_y2);
    }

    /**
     * Always draws at angle 0 with a TOP | LEFT anchor; a null font fails the instanceof test and
     * throws IllegalArgumentException.
     */
    public final void drawString(String p_str, GfxFont p_font, int p_x, int p_y)
    {
        if(p_font instanceof GfxFont)
        {
        	p_font.drawString(p_str, p_x, p_y, 0, Graphics.TOP | Graphics.LEFT, this);
        }
        else
        {
        	throw new IllegalArgumentException("font not instanceof MidpFont");
        }
    }
    
    /**
     * A null image fails the instanceof test and is skipped without drawing.
     */
    public final void drawImage(GfxImage p_image, int p_x, int p_y, int p_anchor)
    {
    	if(p_image instanceof GfxImage)
    	{
    		graphics.drawImage(p_image.getImage(), p_x, p_y, p_anchor);
    	}
    }

    /**
     * Makes p_font current for the string methods. The Graphics font is changed only for fonts
     * that are not compact. Null selects FontFactory's default font and pushes its native font to
     * the Graphics.
     */
    public final void setFont(GfxFont p_font)
    {
        if (font instanceof GfxFont)
        {
	        if (p_font != null)
	        {
	        	this.font = p_font;
	
	        	// Compact fonts, such as VectorFont whose isCompact returns true, draw their own
	        	// strokes through this class, so the native Graphics font is left as it was.
	        	if (!p_font.isCompact())
	            {        		
	        		Font npFont = p_font.getNativeFont();
	        		graphics.setFont(npFont);
	            }
	        	
	        }
	        else
	        {
	            // The default is stored in both the field and the parameter, so the native font
	            // lookup below reads it instead of null.
	            font = p_font = FontFactory.getDefaultFont();
	            Font npFont = p_font.getNativeFont();
	        	graphics.setFont(npFont);
	        }
        }
        else
        {
        	throw new IllegalArgumentException("font not instanceof MidpFont");
        }
    }

    public final GfxFont getFont()
    {
        return font;
    }

    public final void setColor(final int p_color)
    {
        // Only the low 24 bits are kept, so any alpha byte is dropped: 0xFF336699 becomes
        // 0x336699.
        final int rgb = p_color & 0xFFFFFF;

        if (rgb < 0 && rgb > 0xFFFFFF)
        {
            throw new IllegalArgumentException("Value out of range");
        }

        graphics.setColor(rgb);
    }
    
    public final int getColor()
    {
        return graphics.getColor();
    }
    
    public final int getClipWidth()
    {
        return graphics.getClipWidth();
    }
    
    public final int getClipHeight()
    {
        return graphics.getClipHeight();
    }
    
    /**
     * Re-reads all four clip values from the Graphics on every call and returns the same shared
     * object each time.
     */
    public final GfxRect getClipRect()
    {
        if (clipRect == null)
        {
        	clipRect = new GfxRect(
                graphics.getClipX(),
                graphics.getClipY(),
                graphics.getClipWidth(),
                graphics.getClipHeight());
        }
        else
        {
        	clipRect.x = graphics.getClipX();
        	clipRect.y = graphics.getClipY();
        	clipRect.width = graphics.getClipWidth();
        	clipRect.height = graphics.getClipHeight();        	
        }
        
        return clipRect;
    }
    
    /**
     * Wraps the character in a one-character string and draws it with the current font at angle 0
     * and a TOP | LEFT anchor.
     */
    public final void drawChar(final char p_char,
		                       final int p_x,
		                       final int p_y,
		                       final int p_anchor)
    {
        font.drawString(String.valueOf(p_char), p_x, p_y, 0, Graphics.TOP | Graphics.LEFT, this);
    }
    
    /**
     * p_offset must be a valid index even when p_length is 0, so an empty array always throws. For
     * a 5-character array, offset 3 with length 2 draws the last two characters, while offset 3
     * with length 3 throws ArrayIndexOutOfBoundsException.
     */
    public final void drawChars(final char[] p_charArray,
                                final int p_offset,
                                final int p_length,
                                final int p_x,
                                final int p_y,
                                final int p_anchor)
    {
        if (p_charArray == null)
        {
            throw new NullPointerException();
        }
        else if (p_offset <= -1 || 
                 p_offset >= p_charArray.length ||
                 p_length <= -1 ||
                  p_length > p_charArray.length ||
                   (p_offset + p_length) > p_charArray.length)
        {
            throw new ArrayIndexOutOfBoundsException();
        }        
            	
    	// The whole array becomes a string first, and the requested slice is taken from it.
    	String str = String.valueOf(p_charArray);
    	
    	String substr = str.substring(p_offset, p_offset + p_length);
    	
        font.drawString(substr, p_x, p_y, 0, Graphics.TOP | Graphics.LEFT, this);            
    }
    
    public final void drawLine(int p_startX, int p_startY, int p_endX, int p_endY)
    {
        graphics.drawLine(p_startX, p_startY, p_endX, p_endY);
    }
    
    /**
     * The cached rectangle, once getClipRect has created it, is updated too, so a held reference
     * matches the new clip without another getClipRect call.
     */
    public final void setClip(int p_upperLeftX, int p_upperLeftY, int p_width, int p_height)
    {  
    	if (clipRect != null)
    	{
	    	clipRect.x = p_upperLeftX;
	    	clipRect.y = p_upperLeftY;
	    	clipRect.width = p_width;
	    	clipRect.height = p_height;
    	}
    	
        graphics.setClip(p_upperLeftX, p_upperLeftY, p_width, p_height);
    }

    
    /**
     * Rectangles with zero or negative width or height are skipped; fillRect and drawArc follow
     * the same rule, while fillArc passes every size through.
     */
    public final void drawRect(int p_upperLeftX, int p_upperLeftY, int p_width, int p_height)
    {
        if (p_width > 0 && p_height > 0 )
        {
            graphics.drawRect(p_upperLeftX, p_upperLeftY, p_width, p_height);
        }
    }
    
    public final void fillRect(int p_upperLeftX, int p_upperLeftY, int p_width, int p_height)
    {                
        if (p_width > 0 && p_height > 0 )
        {
            graphics.fillRect(p_upperLeftX, p_upperLeftY, p_width, p_height);
        }
    }
    
    public final void drawString(String p_str, int p_x, int p_y, int p_anchor)
    {
        font.drawString(p_str, p_x, p_y, 0, p_anchor, this);
    }

    /**
     * Draws through the current font's drawStringStyled with fringe style 64 and a BOTTOM | LEFT
     * anchor. VectorFont treats 64 as an outline, drawing p_color copies one pixel left, right,
     * above and below before drawing the strokes in the current color.
     */
    public final void drawOutlinedString(
        String p_str,
        int p_x, int p_y,
        int p_angle,
        int p_offsetMode,
        int p_radius,
        int p_color)
    {
        font.drawStringStyled(
            p_str, p_x, p_y, p_angle, Graphics.BOTTOM | Graphics.LEFT,
                this, 64, p_color);
    }

    public final void drawArc(
    		int p_x,
    		int p_y,
    		int p_width,
    		int p_height,
    		int p_startAngle,
    		int p_arcAngle)
    {
    	if ( p_width > 0 && p_height > 0)	
    	{
    		graphics.drawArc(p_x, p_y, p_width, p_height, p_startAngle, p_arcAngle);
    	}
    }    

    public final void fillArc(
    		int p_x,
    		int p_y,
    		int p_width,
    		int p_height,
    		int p_startAngle,
    		int p_arcAngle)
    {

    	graphics.fillArc(p_x, p_y, p_width, p_height, p_startAngle, p_arcAngle);
   }    
    
    /**
     * Unlike drawRect, a non-positive width or height throws IllegalArgumentException instead of
     * being skipped.
     */
    public final void drawRgb(int[] p_rgbData,
                              int p_offset,
                              int p_scanLength,
                              int p_x,
                              int p_y,
                              int p_width,
                              int p_height,
                              boolean p_processAlpha)
    {

    	if((p_width > 0) && (p_height > 0))
    	{
    		graphics.drawRGB(p_rgbData, p_offset, p_scanLength, p_x, p_y, p_width, p_height, p_processAlpha);
    	}
    	else
    	{
    		throw new IllegalArgumentException();
    	}
    } 
    
    public final int getClipX()
    {
    	return graphics.getClipX();
    }
    
    public final int getClipY()
    {
    	return graphics.getClipY();
    }
    
    /**
     * Fills a polygon by scanlines. The vertices are sorted by y. Then, for each row from the
     * smallest y up to but not including the largest, edges starting at reached vertices are added
     * and edges ending there are removed. The active edges are sorted by x, and horizontal lines
     * fill between the first and second crossings, the third and fourth, and so on. Edge x
     * positions are 16.16 fixed point and advance by their slope each row. yPoints needs at least
     * as many entries as xPoints, and xPoints must not be empty.
     */
    public final void fillPolygon(int[] xPoints, int[] yPoints)
    {
        int LF, RT;
        EdgeEntry[] ET = edgeTable;
        // POINTS interleaves coordinates: the x of vertex k is at 2k and its y at 2k + 1.
        final int[] POINTS = new int[xPoints.length << 1];
        int[] VERTS;
        // VERTS maps positions to vertex numbers (here the identity), and IP will list positions
        // in ascending y order.
        int[] IP = new int[(VERTS = new int[xPoints.length]).length];
        int IX;
        int nP;
        int V;
        int Vi = 0;
        int VC;
        int maxREdge = 0, REdge;
        int minY, maxY;
       
        for (IX = 0; IX < xPoints.length; IX++)
        {
            POINTS[(IX << 1)] = xPoints[IX];
            POINTS[(IX << 1) + 1] = yPoints[IX];
            VERTS[IX] = IX; 
        }

        nP = VERTS.length;
        
        // Edges left over from the previous fill are dropped.
        for (IX = 0; IX < ET.length; IX++)
        {
            ET[IX] = null;
        }        
        
        // Sort the vertex indices by ascending y.
        IP[0] = 0;

        // Insertion sort of vertex positions by y that keeps ties in input order; for y values 5,
        // 2, 9, IP becomes 1, 0, 2.
        for (IX = 1; IX < nP; IX++)
        {
            for (VC = IX; 
                 VC != 0 && 
                 POINTS[(VERTS[IP[VC - 1]] << 1) + 1] > 
                 POINTS[(VERTS[IX] << 1) + 1]; 
                 VC--)
            {
                IP[VC] = IP[VC - 1];
            }
            
            IP[VC] = IX;
        }        

        minY = POINTS[(VERTS[IP[0]] << 1) + 1];
        // The row at maxY itself is never filled, because the scan stops before it.
        maxY = POINTS[(VERTS[IP[nP - 1]] << 1) + 1];
        
        int i = 0, currY, IZ;
        // Vi walks the sorted vertices once over the whole fill and is never reset, so each vertex
        // is handled on the first row at or past its y. The inner loop always stops, because the
        // vertex at maxY is still ahead of currY.
        for (currY = minY; currY < maxY; currY++)
        {
            while (true)
            {
                V = IP[Vi];

                if (POINTS[(VERTS[V] << 1) + 1] > currY)
                {
                    break;
                }

                // Each vertex checks both neighbours. Edge k joins vertex k to vertex k + 1,
                // wrapping at the end, and is tagged with k through IZ, so the endpoint that
                // closes an edge can find the entry the other endpoint opened.
                for (int CI = 0; CI < 2; CI++)
                {
                    if (CI == 0)
                    {
                        IX = (V == 0) ? nP - 1 : V - 1;
                        IZ = IX;
                    }
                    else
                    {
                        IX = (V == nP - 1) ? 0 : V + 1;
                        IZ = V;
                    }
                    
                    // A neighbour with larger y opens an edge here. Slope is the x change per row
                    // in 16.16, and xPos is x at the current row; from (0, 0) to (10, 4), slope is
                    // (10 << 16) / 4, that is 2.5, and xPos at row 0 is 0. A neighbour with equal
                    // y forms a horizontal edge, which is neither added nor removed.
                    if (POINTS[(VERTS[IX] << 1) + 1] > currY)
                    {
                    	ET[i] = new EdgeEntry();
                    	ET[i].index = IZ;
                    	ET[i].slope = (((POINTS[VERTS[IX] << 1] -
                            		     POINTS[VERTS[V] << 1]) << 16) /
                                      (POINTS[(VERTS[IX] << 1) + 1] -
                            		     POINTS[(VERTS[V] << 1) + 1]));

                    	ET[i].xPos = (ET[i].slope * 
                                      (currY -
                                       POINTS[(VERTS[V] << 1) + 1])) +
                            		  (POINTS[VERTS[V] << 1] << 16);
                        
                        i++;
                        
                        if (i > maxREdge)
                        {
                            maxREdge = i;
                        }
                    }
                    else if (POINTS[(VERTS[IX] << 1) + 1] < currY)
                    {
                        // A neighbour with smaller y means the edge ends at this vertex. The edge
                        // is found by its tag and removed by shifting later entries down; if no
                        // entry matches, REdge equals i and nothing is removed.
                        for (REdge = 0; REdge < i && ET[REdge].index != IZ; REdge++)
                        {
                        }
                        
                        if (i - REdge > 0)
                        {
                            i--;
                            for (int j = REdge; j < i + 1; j++)
                            {
                                ET[j] = ET[j + 1];
                            }
                        }
                    }
                }

                Vi++;
            }

            // Insertion sort of the active edges by current x, so the crossings pair up left to
            // right.
            for (int CI = 1; CI < i; CI++)
            {
                if (ET[CI - 1].xPos > ET[CI].xPos)
                {
                	EdgeEntry tmpER = ET[CI];
                    for (VC = CI; VC != 0 &&
                         ET[VC - 1].xPos > tmpER.xPos;
                         VC--)
                    {
                        ET[VC] = ET[VC - 1];
                    }
                    
                    ET[VC] = tmpER;
                }
            }
            
            for (int CI = 0; CI < i - 1; CI = CI + 2)
            {
            	// LF rounds the left crossing up, and RT takes the pixel before the right
            	// crossing. A left crossing at 2.5 gives 3 and one at 2.0 gives 2; a right
            	// crossing at 7.0 gives 6 and one at 7.25 gives 7.
            	LF =  ET[CI].xPos >> 16;
                LF += ((ET[CI].xPos & 0xFFFF) != 0) ? 1 : 0;
                RT =  ET[CI + 1].xPos >> 16;
                RT -= ((ET[CI + 1].xPos & 0xFFFF) == 0) ? 1 : 0;
                
                if (LF <= RT)
                {
                graphics.drawLine(LF, currY, RT, currY);
                }
             
                // Both edges of the pair step to their x for the next row.
                ET[CI].xPos     += ET[CI].slope;
                ET[CI + 1].xPos += ET[CI + 1].slope;
            }
        }
        
    } // fillPolygon

	public final Graphics getGraphics() {
		return graphics;
	}
    
	/**
	 * Null is ignored, so the non-null rule set by the constructor still holds.
	 */
	public final void setGraphics(Graphics graphics) {
		if (graphics != null) {
			this.graphics = graphics;
		}
	}
}
