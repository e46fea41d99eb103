/*
 * Loads a fixed-cell bitmap font from a resource and turns characters into colored glyph pixel
 * arrays and advance widths. The constructor reads a header, an advance table and a
 * run-length-coded 4-bit image, and readBitmap unpacks that image at two pixels per byte. getGlyph
 * and getAdvance first pass each character through mapChar. getGlyph builds its pixels from the
 * image cells and keeps them in a 64-slot cache keyed by code % 64.
 */
package unnamed;

import com.garmin.obn.client.sys.SysModule;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapFont {

  private byte[] bitmapData;
  private int imageWidth;
  private int charsPerRow;
  private int charWidth;
  private int charHeight;
  private int firstChar;
  private int lastChar;
  private int[] advances;
  private int size;
  private int ascent;
  private GlyphInfo[] glyphCache = new GlyphInfo[64];

  
  protected BitmapFont( String name, int size, int maxAscent )
  {
    if ( name != null ) {
      this.size = size;
      InputStream fontStream = SysModule.getResourceStream( name );
      DataInputStream fontDataStream = null;
      try {
        if (null != fontStream) {
          fontDataStream = new DataInputStream( fontStream );
        } else {
          throw new IllegalArgumentException("Could not open "+name);
        }
        // Header order: magic, cell width, cell height, an ignored int, first and last code, an
        // ignored string, then the advance table.
        int magic = fontDataStream.readInt();
        if ( 200175333 != magic ) { //check magic number
          throw new IllegalArgumentException("Invalid font file");
        }
        charWidth = fontDataStream.readInt();
        charHeight = fontDataStream.readInt();
        fontDataStream.readInt();
        firstChar = fontDataStream.readInt();
        lastChar = fontDataStream.readInt();
        fontDataStream.readUTF();
        // One entry more than the code range: first 32 and last 255 give 225 entries.
        advances = new int[lastChar - firstChar + 2];
        for ( int i = 0; i < advances.length; i++ ) {
          advances[i] = fontDataStream.readInt();
        }
        byte buff[] = new byte[ fontDataStream.readInt() ];
        int len = 0;
        // read can return fewer bytes than asked, so this loops until the buffer is full or the
        // stream ends.
        for ( int n; ((n = fontDataStream.read( buff, len, buff.length - len ))) >= 0;) {
          len += n;
          if ( len >= buff.length ) {
            break;
          }
        }
        ByteArrayInputStream imageStream = new ByteArrayInputStream( buff );
        int[] imageSize = new int[2];
        bitmapData = readBitmap( imageStream, imageSize );
        imageWidth = imageSize[0];
        charsPerRow = imageWidth / charWidth;
        // Ascent is capped at 24 whatever the caller passes.
        if ( maxAscent < 24) {
          ascent = maxAscent;
        } else {
          ascent = 24;
        }
      } catch (IOException ioe) {
        throw new IllegalArgumentException( "IO Error - could not load font: " + name );
      } finally {
        if ( null != fontStream ) {
          try {
            fontStream.close();
          } catch (IOException e) {
          }
        }
      }
    } else {
      throw new IllegalArgumentException( "Invalid font face URL" );
    }
  }


  private char mapChar(char c)
  {
    // In-range codes pass through unchanged; unlisted out-of-range ones all become 0x81.
    if (c < firstChar || c > lastChar) {
      // characters outside the font range map to their Windows-1252 positions
      switch (c) {
        case 338: return 0x8C;  //OE
        case 339: return 0x9C;  //oe
        case 352: return 0x8A;  //S caron
        case 353: return 0x9A;  //s caron
        case 376: return 0x9F;  //diaresis Y
        case 381: return 0x8E;  //Z caron
        case 382: return 0x9E;  //z caron
        case 402: return 0x83;  //f hook/ latin f with hook
        case 710: return 0x88;  //modifier letter circumflex accent
        case 732: return 0x98;  // modifier letter tilde accent
        case 8211: return 0x96; //en dash
        case 8212: return 0x97; //em dash
        case 8216: return 0x91; //left single quote
        case 8217: return 0x92; //right single quote
        case 8218: return 0x82; //single low quote
        case 8220: return 0x93; //left double quote
        case 8221: return 0x94; //right double quote
        case 8222: return 0x84; //double low quote
        case 8224: return 0x86; //dagger
        case 8225: return 0x87; //double dagger
        case 8226: return 0x95; //bullet
        case 8230: return 0x85; //ellipsis
        case 8240: return 0x89; //per mille sign
        case 8249: return 0x8B; //left single guillemet
        case 8250: return 0x9B; //right single guillemet
        case 8364: return 0x80; //euro sign
        case 8482: return 0x99; //trademark sign
        default: return 0x81;
      }
    }
    return c;
  }



  public final GlyphInfo getGlyph( char chr, int color )
  {
    chr = mapChar( chr );
    GlyphInfo glyph = glyphCache[chr % 64];
    if ( null != glyph && glyph.getSymbol() == chr && glyph.getOriginY() == color ) {
      return glyph;
    }

    int charW = charWidth;
    int charH = charHeight;
    final int[] glyphData = new int[charW * charH];

    int pos;
    int rowStart;
    int n;
    int s;
    // Cells are indexed by the code itself, not by code minus firstChar: with 16 cells per row,
    // 8x12 cells and a 128-pixel image, 'A' (65) starts at x0 = 8 and y0 = 4 * 12 * 128 = 6144.
    final int x0 = (chr % charsPerRow) * charW;
    final int y0 = (chr / charsPerRow) * (charH * imageWidth);

    for ( int y = 0; y < charH; y++ ) {
      rowStart = x0 + y0 + y * imageWidth;
      pos = rowStart;
      for ( int x = 0; x < charW; x++, pos++ ) {
        s = bitmapData[pos >> 1];
        // Even pixel indexes use the low nibble, odd ones the high nibble.
        n = ((pos % 2 == 0) ? s : s >> 4) & 0xF;
        if ( n != 0 ) {
          // The 4-bit value becomes the alpha byte (15 gives 0xF0) over color; zero pixels stay
          // fully transparent.
          glyphData[(y * charW) + x] = n << 4 << 24 | color;
        }
      }
    }
    glyph = new GlyphInfo( chr, glyphData, charW, charH, color, advances[chr-firstChar]+1 );
    glyphCache[chr % 64] = glyph;
    return glyph;
  }

  
  public final int getAdvance( char chr )
  {
    chr = mapChar( chr );
    return advances[chr - firstChar] + 1;
  }


  public final int charsWidth( final char[] data, int offset, final int length )
  {
    if ( null == data ) {
      throw new NullPointerException();
    }
    // Tested before the bounds check so an empty array with offset 0 and length 0 returns 0
    // instead of throwing.
    if ( offset == 0 && length == 0) {
      return 0;
    }
    if (offset < 0 || offset >= data.length || length < 0 || length > data.length || offset + length > data.length) {
      throw new ArrayIndexOutOfBoundsException( "invalid offset and/or length" );
    }
    int w = 0;
    for ( int i = offset; i  < offset + length; i++ ) {
      // No mapChar here, so out-of-range characters add zero width though getAdvance would map
      // them.
      w += (data[i] >= firstChar && data[i] <= lastChar)? advances[data[i] - firstChar]+1: 0;
    }

    return w;
  }

 
  public final int getCharHeight()
  {
    return charHeight;
  }


  public final int getAscent()
  {
    return ascent;
  }


  public final int getSize()
  {
    return size;
  }


  private static byte[] readBitmap(InputStream in, int[] size ) throws IOException
  {
    DataInputStream i;
    if (in instanceof DataInputStream) {
      i = (DataInputStream) in;
    } else {
      i = new DataInputStream(in);
    }
    final int w, h, total;
    // Image layout: width, height, one skipped byte, then run-length codes until width*height
    // pixels are filled.
    w = i.readInt();
    h = i.readInt();
    total = w * h;
    // Rounded up to whole bytes: 15 pixels need 8.
    final byte s[] = new byte[(total + 1) >> 1];
    i.readUnsignedByte();

    int count = 0;
    int color = 0;
    boolean dataAvailable = false;
    for ( int j = 0; j < total; j++ ) {
      if (!dataAvailable) {
        //read next code
        color = i.readUnsignedByte();
        // High nibble is the run length, low nibble the pixel value: 0x3A writes value 10 to three
        // pixels.
        count = (color & 0xF0) >> 4;
        color &= 0x0F;
        dataAvailable = true;
      }
      final int pos = j >> 1;
      s[pos] |= (j % 2 == 0 ? color : color << 4);
      if (0 == --count) {
        dataAvailable = false;
      }
    }
    size[0] = w;
    size[1] = h;
    return s;
  }

}
