package com.garmin.obn.client.gfx;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import com.garmin.obn.client.i18n.LanguageInfo;
import com.garmin.obn.client.i18n.LocaleManager;
import com.garmin.obn.client.sys.SystemProperties;
import unnamed.Fixed16Math;

/**
 * <p>
 * Contains methods to create useful instances of {@link GfxFont GfxFont}.
 * </p>
 * <p>
 * Currently, this class allows the creation of {@link GfxFont GfxFont}
 * instances based upon the size of a specific font.
 * </p>
 * <p>
 * Also, this class provides helper methods for 2D graphics.
 * </p>
 */
public final class FontFactory {

	/**
	 * Set to <code>true</code> if the proportional system font shall be used
	 * for font type 64.
	 */
	private static boolean proportionalFont;
	
	/** Font style forced for all font creations by this factory, or -1 to use the requested style. */
	private static final int fontStyle;
	
	/** Font cache. */
	private static Hashtable fontCache;
	
	
	/*
	 * Initializes the font style.
	 */
	static {
		// Both settings are read only here, at class loading. A missing or other Gfx-Font-Style
		// leaves fontStyle at -1, and equalsIgnoreCase on the literal also covers a missing
		// property.
		String propValue;
		
		// Determine whether to use the proportional system fonts or not.
		if ((propValue = SystemProperties.getValue("Use-Proportional-System-Font")) != null) {
			proportionalFont = propValue.equalsIgnoreCase("true");
		} else {
			// Not configured: no proportional system font.
			proportionalFont = false;
		}
		
		// Determine the font style
		fontStyle = "STYLE_PLAIN".equalsIgnoreCase(SystemProperties.getValue("Gfx-Font-Style"))
		            ? 0
		            : -1;
		
		// Create the font cache
		fontCache = new Hashtable();
	}

	
	/**
	 * Fills a circle using the specified color.
	 * <p>
	 * A circle lying completely outside the clipping area causes this method
	 * to return immediately.
	 * </p>
	 * 
	 * @param g
	 *            The graphics object used to fill the circle.
	 * @param x
	 *            x coordinate of the center of the circle.
	 * @param y
	 *            y coordinate of the center of the circle.
	 * @param radius
	 *            radius of the circle.
	 * @param argbColor
	 *            the color used to fill the circle as a 32bit ARGB value.
	 */
	public static final void fillCircle(MidpGfx g, int x, int y, int radius,
	                                    int argbColor) {
		
		// Save clip info 
        int bottomClip = g.getClipY() + g.getClipHeight();
        int topClip = g.getClipY();
        
        // Calculate the maximum distance to reach any orthogonal clipping plane.
        int rightClip = g.getClipX() + g.getClipWidth();
        // leftClip is the clip's left edge (inclusive) and rightClip its right edge (exclusive);
        // bottomClip is exclusive as well. So the tests use < against the low edges and >= against
        // the high ones.
        int leftClip = g.getClipX();

        // Return if the circle is outside the clipping area.
        if ((x + radius < leftClip) || (x - radius >= rightClip)
                	|| (y + radius < topClip) || (y - radius >= bottomClip)) {
            return;
        }

        // Fill color.
        int[] color = new int[rightClip - leftClip + 1];
        // Only the first width entries are read per span, and a clipped span is at most rightClip -
        // leftClip wide, one less than this length.
        for (int i = 0; i < color.length; i++)
        	color[i] = argbColor;
        
        // Bresenham circle drawing algorithm.
        int dx = 0;
        int dy = radius;
        // Midpoint decision variable: d >= 0 means the midpoint lies outside the circle, so dy
        // steps inward. Example: radius 5 starts at d = -4.
        int d = 1 - radius;
        int delta_E = 0;
        int delta_SE = -2 * radius;

        // Draw the diameter.
        fillSpan(g, leftClip, rightClip, topClip, bottomClip, color, x - radius, y, radius << 1);

        // Span hint.
        int oldy = Integer.MAX_VALUE;

        // Draw the remaining octants.
        while (dx < dy) {
            // delta_SE holds -2 * dy and delta_E holds 2 * dx after their updates. Applying the
            // south-east step first yields the usual 2 * (dx - dy) + 5, and an east-only step
            // yields 2 * dx + 3, both in pre-step values.
            if (d >= 0) {
                dy--;
                delta_SE += 2;
                d += delta_SE;
            }
            dx++;
            delta_E += 2;
            d += (delta_E + 1);

            // Octants 1 & 2
            if ((oldy != dy) && (dy > dx)) {
            	// A span of 2 * dx starting at x - dx covers columns x - dx through x + dx - 1.
            	fillSpan(g, leftClip, rightClip, topClip, bottomClip, color, x - dx, y + dy, dx << 1);
            	fillSpan(g, leftClip, rightClip, topClip, bottomClip, color, x - dx, y - dy, dx << 1);
            }
            // Octants 0 & 3
            if (oldy != dx) {
            	fillSpan(g, leftClip, rightClip, topClip, bottomClip, color, x - dy, y + dx, dy << 1);
            	fillSpan(g, leftClip, rightClip, topClip, bottomClip, color, x - dy, y - dx, dy << 1);
            }

            // oldy remembers the last dy so that no row is filled twice.
            oldy = dy;
        }
    }

    
    /**
     * <p>Sub-method of <code>fillCircle</code>, draws a horizontal span within
     * clipping bounds.</p>
     */
    private static final void fillSpan(MidpGfx g, int leftClip, int rightClip, int topClip,
    					                int bottomClip, int[] color, int x1, int y, int width) {

        // Vertical clip.
        if ((y < topClip)
                        || (y >= bottomClip)) {
            return;
        }

        // Horizontal clip.
        if (x1 < leftClip) {
        	// A span starting left of the clip loses the part before leftClip; a span lying wholly
        	// to the left ends with a width of 0 or less.
        	width -= leftClip - x1;
        	x1 = leftClip;
        }
        // This trims the span to end at rightClip, the exclusive right edge, giving width = rightClip
        // - x1.
        if (x1 + width >= rightClip) {
        	width -= x1 + width - rightClip;
        }

        // Draw the line.
        g.drawRgb(color, 0, color.length, x1, y, width, 1, true);
    }


	
	/**
	 * Returns a cached or newly created {@link GfxFont GfxFont} instance that
	 * matches the passed criteria.
	 * 
	 * @param type
	 *            The font type; types 64, 128, 129, 130, 131 and 256 are
	 *            loaded from font face files (type 64 uses the proportional
	 *            system font if configured), all others are device fonts.
	 * @param style
	 *            The style; overridden if a fixed font style is configured.
	 * @param size
	 *            size of the created font, e.g. 8 (small), 0 (medium) or
	 *            16 (large).
	 * @return a {@link GfxFont GfxFont} instance that meets the passed
	 *         criteria.
	 */
	public static GfxFont getFont(int type, int style, int size) {

		Integer key;
		// realSize fills the low 8 bits of the cache key, realStyle the next 8 and type the rest:
		// type 130, style 1, size 16 gives 0x820110. Keys stay distinct only while style and size
		// are within 0..255; a negative size sets every higher bit.
		int realSize = size;
		// A configured Gfx-Font-Style replaces every requested style.
		int realStyle = (fontStyle != -1) ? fontStyle : style;

		// Get font and style for the small font.
		if (((type == 0) || (type == 32) || (type == 64))
				&& ((realStyle < 0) || (realStyle > 7))) {
			// Only types 0, 32 and 64 are limited to styles 0..7; other types pass any style to
			// the key and the loaders.
			realStyle = 0;
		}

		// Compute hash key.
		key = new Integer((type << 16) | (realStyle << 8) | realSize);

		// Fetch from cache if present.
		if (fontCache.containsKey(key)) {
			// Cached fonts are shared between callers and never removed, so one GfxFont exists per
			// key for the life of the class.
			return (GfxFont) fontCache.get(key);
		}

		// Create font and cache it.
		GfxFont font;
		switch (type) {
		case 64:
			if (proportionalFont) {
				// With the proportional system font configured, type 64 takes the same call as
				// device fonts instead of a face file.
				font = GfxModule.createSurface(type, realStyle, realSize, 0);
				break;
			}
			// Otherwise load the bitmap font face.
		case 128:
		case 129:
		case 130:
		case 131:
		case 256:
			font = loadFont(type, realStyle, realSize, 0);
			break;
		default: // Device font
			font = GfxModule.createSurface(type, realStyle, realSize, 0);
			break;
		}
		// The result is cached even when loadFont fell back to the default device font, so a face
		// that failed to load is not retried for this key.
		fontCache.put(key, font);

		return font;
	}

	/**
	 * Returns a font whose height best fits for the passed height.
	 * <p>
	 * Get the font whose height is nearest (or equals) the passed height but
	 * which is smaller.
	 * </p>
	 * 
	 * @param height
	 *            the height, to which to create a font.
	 * @param style
	 *            the style of the font.
	 * @return the font created
	 */
	public static GfxFont getFontForHeight(int height, int style) {

		// Final font
		GfxFont font = null;
		// Possible sizes: small, medium, large
		int sizes[] = {8, 0, 16};
		// Delta height
		int smallestDeltaHeight = 999;
		// Ties keep the earlier index because only a strictly smaller delta replaces it. If no
		// font height is at most height, or every delta is 999 or more, index 0 stays and the
		// small font is returned. Example: heights 10, 12 and 16 for a height of 14 give deltas 4,
		// 2 and -2, so medium wins.
		int smallestDeltaHeightIndex = 0;

		// Iterate the possible sizes.
		GfxFont tryFont = null;
		for (int i = 0; i < 3; i++) {
			// Create try font.
			tryFont = FontFactory.getFont(64, style, sizes[i]);
			// Calculate delta height.
			int deltaHeight = height - tryFont.getHeight();
			// Not smaller? -- no match!
			if (deltaHeight < 0) {
				continue;
			}
			// Take if it's smaller than last.
			if (deltaHeight < smallestDeltaHeight) {
				smallestDeltaHeight = deltaHeight;
				smallestDeltaHeightIndex = i;
			}
		}

		// Create the tested font.
		font = FontFactory.getFont(64, style,
		                           sizes[smallestDeltaHeightIndex]);
		return font;
	}

	/**
	 * Returns a font whose height best fits for the passed height.
	 * <p>
	 * Get a font whose height is nearest (or equals) the passed height but
	 * which is smaller than this, AND where the passed text string would not
	 * exceed the passed width. Useful to create a font that fits into a
	 * (buttons) bounding box.
	 * @param width
	 *            is the width of the bounding box to fit in, at least 1 px
	 *            wide.
	 * @param height
	 *            is the height of the bounding box, at least 1 px wide.
	 * @param style
	 *            is the style of the font.
	 * @param s
	 *            is the test string to format into the bounding box
	 * @throws IllegalArgumentException
	 *             if width or height is less then 1.
	 * @return the font
	 */
	public static GfxFont getFontForBox(int width, int height, int style,
	                                    String s) {

		// Check the parameters.
		if ((width < 1) || (height < 1)) {
			throw new IllegalArgumentException(
			                                   "width or height must be at least 1 pixel");
		}

		// Final font
		GfxFont font = null;
		// Possible sizes: small, medium, large
		int sizes[] = {8, 0, 16};
		// Delta height
		int smallestDeltaHeight = 999;
		// Selection works as in getFontForHeight, but a candidate is dropped when s is wider than
		// width. If none qualifies, the small font is returned even if it is too tall or too wide.
		int smallestDeltaHeightIndex = 0;
		// Get a text to check.
		if (s == null) {
			// A null string is measured as empty, so only the height decides.
			s = "";
		}
		// Iterate the possible sizes.
		GfxFont tryFont = null;
		for (int i = 0; i < sizes.length; i++) {
			// Create the try font.
			tryFont = FontFactory.getFont(64, style, sizes[i]);
			// Calculate delta height.
			int deltaHeight = height - tryFont.getHeight();
			// Not small enough? -- no match!
			if (deltaHeight < 0) {
				continue;
			}
			// Take if it's smaller than last.
			if (deltaHeight < smallestDeltaHeight) {

				// Does the label text fit into the box?
				if (tryFont.stringWidth(s) > width) {
					// stringWidth is measured only for a candidate that would otherwise win.
					continue;
				}

				smallestDeltaHeight = deltaHeight;
				smallestDeltaHeightIndex = i;
			}
		}

		// Create the tested font.
		font = FontFactory.getFont(64, style,
		                           sizes[smallestDeltaHeightIndex]);
		return font;
	}

	/**
	 * Convenience method to create font of default type and style.
	 * 
	 * @see #getFont(int,int,int)
	 * @return the default font
	 */
	public static GfxFont getDefaultFont() {

		return getFont(0, 0, 0);
	}

	
	/**
	 * Folds all accentuated letter characters into normal upper case US
	 * letter characters. Modifier characters are dropped.
	 * <br> <br> The following table assocs the values:
	 * <pre>
     *      C0   À    LATIN CAPITAL LETTER A WITH GRAVE
     *      C1   Á    LATIN CAPITAL LETTER A WITH ACUTE
     *      C2   Â    LATIN CAPITAL LETTER A WITH CIRCUMFLEX
     *      C3   Ã    LATIN CAPITAL LETTER A WITH TILDE
     *      C4   Ä    LATIN CAPITAL LETTER A WITH DIAERESIS
	 *      C5   Å    LATIN CAPITAL LETTER A WITH RING ABOVE*
	 *      C6   Æ    LATIN CAPITAL LETTER AE* *
	 *      C7   Ç    LATIN CAPITAL LETTER C WITH CEDILLA
	 *      C8   È    LATIN CAPITAL LETTER E WITH GRAVE
	 *      C9   É    LATIN CAPITAL LETTER E WITH ACUTE
	 *      CA   Ê    LATIN CAPITAL LETTER E WITH CIRCUMFLEX
	 *      CB   Ë    LATIN CAPITAL LETTER E WITH DIAERESIS
	 *      CC   Ì    LATIN CAPITAL LETTER I WITH GRAVE
	 *      CD   Í    LATIN CAPITAL LETTER I WITH ACUTE
	 *      CE   Î    LATIN CAPITAL LETTER I WITH CIRCUMFLEX
	 *      CF   Ï    LATIN CAPITAL LETTER I WITH DIAERESIS
	 *      D0   Ð    LATIN CAPITAL LETTER ETH
	 *      D1   Ñ    LATIN CAPITAL LETTER N WITH TILDE
	 *      D2   Ò    LATIN CAPITAL LETTER O WITH GRAVE
	 *      D3   Ó    LATIN CAPITAL LETTER O WITH ACUTE
	 *      D4   Ô    LATIN CAPITAL LETTER O WITH CIRCUMFLEX
	 *      D5   Õ    LATIN CAPITAL LETTER O WITH TILDE
	 *      D6   Ö    LATIN CAPITAL LETTER O WITH DIAERESIS
	 *      D8   Ø    LATIN CAPITAL LETTER O WITH STROKE*
	 *      D9   Ù    LATIN CAPITAL LETTER U WITH GRAVE
	 *      DA   Ú    LATIN CAPITAL LETTER U WITH ACUTE
	 *      DB   Û    LATIN CAPITAL LETTER U WITH CIRCUMFLEX
	 *      DC   Ü    LATIN CAPITAL LETTER U WITH DIAERESIS
	 *      DD   Ý    LATIN CAPITAL LETTER Y WITH ACUTE
	 *      DF   ß    LATIN SMALL LETTER SHARP S* *
	 *      E0   à    LATIN SMALL LETTER A WITH GRAVE
	 *      E1   á    LATIN SMALL LETTER A WITH ACUTE
	 *      E2   â    LATIN SMALL LETTER A WITH CIRCUMFLEX
	 *      E3   ã    LATIN SMALL LETTER A WITH TILDE
	 *      E4   ä    LATIN SMALL LETTER A WITH DIAERESIS
	 *      E5   å    LATIN SMALL LETTER A WITH RING ABOVE*
	 *      E6   æ    LATIN SMALL LETTER AE* *
	 *      E7   ç    LATIN SMALL LETTER C WITH CEDILLA
	 *      E8   è    LATIN SMALL LETTER E WITH GRAVE
	 *      E9   é    LATIN SMALL LETTER E WITH ACUTE
	 *      EA   ê    LATIN SMALL LETTER E WITH CIRCUMFLEX
	 *      EB   ë    LATIN SMALL LETTER E WITH DIAERESIS
	 *      EC   ì    LATIN SMALL LETTER I WITH GRAVE
	 *      ED   í    LATIN SMALL LETTER I WITH ACUTE
	 *      EE   î    LATIN SMALL LETTER I WITH CIRCUMFLEX
	 *      EF   ï    LATIN SMALL LETTER I WITH DIAERESIS
	 *      F0   ð    LATIN SMALL LETTER ETH
	 *      F1   ñ    LATIN SMALL LETTER N WITH TILDE
	 *      F2   ò    LATIN SMALL LETTER O WITH GRAVE
	 *      F3   ó    LATIN SMALL LETTER O WITH ACUTE
	 *      F4   ô    LATIN SMALL LETTER O WITH CIRCUMFLEX
	 *      F5   õ    LATIN SMALL LETTER O WITH TILDE
	 *      F6   ö    LATIN SMALL LETTER O WITH DIAERESIS
	 *      F8   ø    LATIN SMALL LETTER O WITH STROKE*
	 *      F9   ù    LATIN SMALL LETTER U WITH GRAVE
	 *      FA   ú    LATIN SMALL LETTER U WITH ACUTE
	 *      FB   û    LATIN SMALL LETTER U WITH CIRCUMFLEX
	 *      FC   ü    LATIN SMALL LETTER U WITH DIAERESIS
	 *      FD   ý    LATIN SMALL LETTER Y WITH ACUTE
	 *      FF   ÿ    LATIN SMALL LETTER Y WITH DIAERESIS
	 * </pre>
	 * <br> Letters of the Latin Extended-A block (0100 - 017F) are folded to
	 * their base letters as well; the ligatures IJ and OE fold to two
	 * characters.
	 * @param src
	 *            is the character to fold under US locale rules.
	 * @param dest
	 *            is a buffer to write the converted characters into. The
	 *            buffer should be filled from begin.
	 * @return the count of character overwritten by the conversion, 0
	 *         if no conversion was needed, 1 for a 1-to-1 conversion, 2
	 *         for weird conversion rules like /umlaut-a = ae and so on.
	 *         Modifier characters are dropped during the conversion and do
	 *         not appear in the dest char[] buffer after the conversion.
	 */
	public static int foldChar(char src, char[] dest) {

		// Space through 'Z' (0x20..0x5A) is kept, so digits and most punctuation pass. Control
		// characters, '[' through '`' and anything above 'z' yield 0 characters unless a switch
		// below maps them.
		if (src >= ' ' && src <= 'Z') { // Test for a ( <spc> .. Z ).
			// dest needs room for 2 characters, since AE, OE, UE, SS and IJ write dest[1]; nothing
			// past the returned count is written.
			dest[0] = src;
			return 1;
		} else if (src >= 0x61 && src <= 0x7A) { // Test for a ( a .. z ).
			dest[0] = (char) (src - 0x20);
			return 1;
		}

		// Test for characters with local language equivalents.
		LanguageInfo currentLocale = null;
		// These rules return before the general switch, so under "de" the characters ß, Ä, Ö and Ü
		// become SS, AE, OE and UE instead of single letters. The locale is queried for every
		// character outside the ASCII ranges above.
		if ((currentLocale = LocaleManager.getCurrentLocale()).getLanguage()
		    .equals("de")) {

			switch (src) {
			case 0xDF:
				// The values written are ASCII capitals, 0x41 'A' through 0x5A 'Z'.
				dest[0] = 0x53;
				dest[1] = 0x53;
				return 2;
			case 0xC4:
			case 0xE4:
				dest[0] = 0x41;
				dest[1] = 0x45;
				return 2;
			case 0xD6:
			case 0xF6:
				dest[0] = 0x4F;
				dest[1] = 0x45;
				return 2;
			case 0xDC:
			case 0xFC:
				dest[0] = 0x55;
				dest[1] = 0x45;
				return 2;
			}

		}

		// Fold accented Latin-1 and Latin Extended-A letters to their base
		// letters.
		switch (src) {
		case 0xC0:
		case 0xC1:
		case 0xC2: // test for a-accent : A
		case 0xC3:
		case 0xE0:
		case 0xE1:
		case 0xE2:
		case 0xE3:
		case 0xC4: // test for a-umlaut : A
		case 0xC5:
		case 0xE4:
		case 0xE5:
		case 0x100:
		case 0x101:
		case 0x102:
		case 0x103:
		case 0x104:
		case 0x105:
			dest[0] = 0x41;
			return 1;
		case 0xC6:
		case 0xE6: // Test for ae : AE
			dest[0] = 0x41;
			dest[1] = 0x45;
			return 2;
		case 0xC7:
		case 0xE7: // test for c-cedille : C
		case 0x106:
		case 0x107:
		case 0x108:
		case 0x109:
		case 0x10A:
		case 0x10B:
		case 0x10C:
		case 0x10D:
			dest[0] = 0x43;
			return 1;
		case 0xC8:
		case 0xC9:
		case 0xCA: // test for e-accent : E
		case 0xCB:
		case 0xE8:
		case 0xE9:
		case 0xEA:
		case 0xEB:
		case 0x112:
		case 0x113:
		case 0x114:
		case 0x115:
		case 0x116:
		case 0x117:
		case 0x118:
		case 0x119:
		case 0x11A:
		case 0x11B:
			dest[0] = 0x45;
			return 1;
		case 0xCC:
		case 0xCD:
		case 0xCE: // test for i-accent : I
		case 0xCF:
		case 0xEC:
		case 0xED:
		case 0xEE:
		case 0xEF:
		case 0x128:
		case 0x129:
		case 0x12A:
		case 0x12B:
		case 0x12C:
		case 0x12D:
		case 0x12E:
		case 0x12F:
		case 0x130:
		case 0x131:
			dest[0] = 0x49;
			return 1;
		case 0xD0:
		case 0xF0: // test for eth : D
		case 0x10E:
		case 0x10F:
		case 0x110:
		case 0x111:
			dest[0] = 0x44;
			return 1;
		case 0xD1:
		case 0xF1: // test for n-tilde : N
		case 0x143:
		case 0x144:
		case 0x145:
		case 0x146:
		case 0x147:
		case 0x148:
		case 0x149:
		case 0x14A:
		case 0x14B:
			dest[0] = 0x4E;
			return 1;
		case 0xD2:
		case 0xD3:
		case 0xD4: // test for o-accent : O
		case 0xD5:
		case 0xD6:
		case 0xD8:
		case 0xF2:
		case 0xF3:
		case 0xF4:
		case 0xF5:
		case 0xF6:
		case 0xF8:
		case 0x14C:
		case 0x14D:
		case 0x14E:
		case 0x14F:
		case 0x150:
		case 0x151:
			dest[0] = 0x4F;
			return 1;
		case 0xD9:
		case 0xDA:
		case 0xDB: // test for u-accent : U
		case 0xDC:
		case 0xF9:
		case 0xFA:
		case 0xFB:
		case 0xFC:
		case 0x168:
		case 0x169:
		case 0x16A:
		case 0x16B:
		case 0x16C:
		case 0x16D:
		case 0x16E:
		case 0x16F:
		case 0x170:
		case 0x171:
		case 0x172:
		case 0x173:
			dest[0] = 0x55;
			return 1;
		case 0xDD:
		case 0xFD:
		case 0xFF: // test for y-accent : Y
		case 0x176:
		case 0x177:
		case 0x178:
			dest[0] = 0x59;
			return 1;
		case 0xDF: // test for sharp s and s-accent : S
		case 0x15A:
		case 0x15B:
		case 0x15C:
		case 0x15D:
		case 0x15E:
		case 0x15F:
		case 0x160:
		case 0x161:
		case 0x17F:
			dest[0] = 0x53;
			return 1;
		case 0x11C:
		case 0x11D:
		case 0x11E:
		case 0x11F:
		case 0x120:
		case 0x121:
		case 0x122:
		case 0x123:
			dest[0] = 0x47;
			return 1;
		case 0x124:
		case 0x125:
		case 0x126:
		case 0x127:
			dest[0] = 0x48;
			return 1;
		case 0x132:
		case 0x133: // Test for ij : IJ
			dest[0] = 0x49;
			dest[1] = 0x4A;
			return 2;
		case 0x134:
		case 0x135:
			dest[0] = 0x4A;
			return 1;
		case 0x136:
		case 0x137:
		case 0x138:
			dest[0] = 0x4B;
			return 1;
		case 0x139:
		case 0x13A:
		case 0x13B:
		case 0x13C:
		case 0x13D:
		case 0x13E:
		case 0x13F:
		case 0x140:
		case 0x141:
		case 0x142:
			dest[0] = 0x4C;
			return 1;
		case 0x152:
		case 0x153: // Test for oe : OE
			dest[0] = 0x4F;
			dest[1] = 0x45;
			return 2;
		case 0x154:
		case 0x155:
		case 0x156:
		case 0x157:
		case 0x158:
		case 0x159:
			dest[0] = 0x52;
			return 1;
		case 0x162:
		case 0x163:
		case 0x164:
		case 0x165:
		case 0x166:
		case 0x167:
			dest[0] = 0x54;
			return 1;
		case 0x174:
		case 0x175:
			dest[0] = 0x57;
			return 1;
		case 0x179:
		case 0x17A:
		case 0x17B:
		case 0x17C:
		case 0x17D:
		case 0x17E:
			dest[0] = 0x5A;
			return 1;
		default:
			// Every character not listed produces no output, and foldString drops it.
			return 0;
		}

	}

	/**
	 * Folds all accentuated letter characters of a string into normal US
	 * letter characters. Modifier characters are dropped.
	 * @param src
	 *            is the string to convert.
	 * @return the converted string. null will never be returned.
	 */
	public static char[] foldString(String src) {

		// Variables.
		char[] srcChars = src.toCharArray();
		int i, j;
		// The result can be shorter or longer than src; the capacity is only a starting size.
		// Example: "Straße" folds to "STRASSE" under "de" and to "STRASE" otherwise.
		StringBuffer sb = new StringBuffer(srcChars.length + 5);

		// Iterate through the string.
		char ch;
		// foldChar writes at most 2 characters. The buffer is reused, and only the first j entries
		// are appended.
		char[] convertBuf = new char[5];
		for (i = 0; i < srcChars.length; i++) {

			// Get the char.
			ch = srcChars[i];

			// Unicode handling.
			j = foldChar(ch, convertBuf);

			// Append to the StringBuffer.
			for (int k = 0; k < j; k++) {
				sb.append(convertBuf[k]);
			}
		}

		// Return what we got.
		return sb.toString().toCharArray();
	}


	/**
	 * Load a font from file implementation.
	 */
	private static GfxFont loadFont(int type, int style, int size, int sizeInPixel) {
		
		// Decode the font name from size.
		String fontName = null;
		// Example: type 130, size 16, style 1 gives "/arial_l_b.face"; type 256 always gives
		// "/vector.face".
		String sizeStr = null;
		String styleStr = null;
		
		// Define the facename.
		switch (type) {
		case 64:
		case 128:
			fontName = "/bitmap";
			break;
		case 129:
			fontName = "/digi";
			break;
		case 130:
			fontName = "/arial";
			break;
		case 131:
			fontName = "/dejavucp0";
			break;
		case 256:
			fontName = "/vector";
			break;
		default:
			// Types not listed never look for a face file.
			return GfxModule.createSurface(type, style, size, sizeInPixel);
		}
		
		// Define the font size, only if no vector font.
		if (type != 256) { 
			// Sizes 24, 32, 64, 96 and 128 share the "_xl" face, and every size not listed,
			// including 0, gets "_m".
			switch (size) {
			case 8:
				sizeStr = "_s";
				break;
			case 16:
				sizeStr = "_l";
				break;
			case 24:
			case 32:
			case 64:
			case 96:
			case 128:
				sizeStr = "_xl";
				break;
			default:
				sizeStr = "_m";	
				break;
			}
			fontName += sizeStr;
			
			// Define the style if no vector font.
			if (style == 1) {
				// Only style 1 selects a "_b" face; other styles load the plain face name but
				// still pass their style on.
				styleStr = "_b";
				fontName += styleStr;
			}
		}
		
		// Create the facename.
		String facename = fontName + ".face";
		
		// Try given face or fall back to default face.
		try {
			if (type == 256) {
				return GfxModule.createFont(facename);
			} else {
				return GfxModule.createStyledFont(facename, type, style, size);
			}
		} catch (Exception e1) {
			// Fall back to the default font below.
		}

		// This is reached after any Exception while loading the face, and falls back to device
		// font type 0 with the requested style and size.
		return GfxModule.createSurface(0, style, size, sizeInPixel);
	}
	
	
	/**
	 * Scales the passed image to the passed width and height.
	 * <p>
	 * If bKeepAspectRatio is set to <code>true</code> the image aspect ratio
	 * is kept, resulting in an image being sized to the maximum of the bounding
	 * box described by the passed <code>width</code> and <code> height </code>
	 * parameters.
	 * </p>
	 * <p>
	 * If bKeepAspectRatio is set to <code>false</code> the image is scaled
	 * exactly to the dimensions of <code>width</code> and <code> height </code>.
	 * </p>
	 * <p>
	 * If either of <code>width </code> or <code> height </code> is set to 0 (zero),
	 * the image will be scaled proportionally to the non-zero component.
	 * </p>
	 * <p>
	 * If <code>width</code> and <code> height </code> are both at least the
	 * original image size - or are both 0 or less - the original image is
	 * returned when keeping the aspect ratio. Images are only scaled down.
	 * </p>
	 * @param img
	 *            The image to rescale.
	 * @param width
	 *            The width to use.
	 * @param height
	 *            The height to use.
	 * @param keepAspectRatio
	 *            <code>true</code> to keep the aspect ratio use, otherwise
	 *            <code>false </code>.
	 * @return The scaled image, or the original.
	 */
	public static final GfxImage scaleImage(GfxImage img, int width, int height,
	                                        boolean keepAspectRatio) {

		// Scaling without keeping aspect ratio is simple.
		if (!keepAspectRatio) {
			// Here resampleImage returns img unchanged unless both width and height are positive
			// and smaller than the image.
			return resampleImage(img, width, height);
		}

		// Start scaling ...
		int oldWidth = img.getWidth();
		int oldHeight = img.getHeight();

		// Scale up is not supported, simply return original image
		if (((height <= 0) && (width <= 0)) || (height >= oldHeight && width >= oldWidth)) {
			// A single zero bound does not count here; the next two branches scale from the other
			// bound.
			return img;
		}
		else if (height == 0) {
			int newWidth = Math.min(oldWidth, width);
			// Example: 200x100 with width 50 and height 0 gives 50x25. Integer division truncates,
			// and a result of 0 makes resampleImage return the original.
			int newHeight = oldHeight * newWidth / oldWidth;
			return resampleImage(img, newWidth, newHeight);
		}
		else if (width == 0) {
			int newHeight = Math.min(oldHeight, height);
			// Example: 200x100 with height 40 and width 0 gives 80x40.
			int newWidth = oldWidth * newHeight / oldHeight;
			return resampleImage(img, newWidth, newHeight);
		}
		else if (oldWidth > width && oldHeight > height) {

			// The side with the larger shrink ratio binds. Example: 400x300 into 100x100 gives 4.0
			// > 3.0, so the width is 100 and the height is 300 * 100 / 400 = 75.
			int newWidth = width;
			int newHeight = height;

			// Scale down width or height - which one fits?
			if (((double) oldWidth / width) > ((double) oldHeight / height)) {
				// Width and scale down as needed
				newWidth = width;
				newHeight = (oldHeight * newWidth) / oldWidth;
			}
			else {
				// Height and scale down as needed
				newHeight = height;
				newWidth = (oldWidth * newHeight) / oldHeight;
			}

			return resampleImage(img, newWidth, newHeight);
		}

		// Getting here one dimension already fits and the other one just
		// needs to be scaled down.
		int newWidth = width;
		int newHeight = height;

		// Example: 200x100 into 300x50 keeps height 50 and gives width 200 * 50 / 100 = 100.
		if (width >= oldWidth) {
			// height
			newWidth = (oldWidth * newHeight) / oldHeight;
		}
		else if (height >= oldHeight) {
			// width
			newHeight = (oldHeight * newWidth) / oldWidth;
		}
		return resampleImage(img, newWidth, newHeight);
	}

	/**
	 * Resamples a source image, returns a image of given target size. This
	 * method only scales down. The method will return the input image, if the
	 * requested target size is impossible (less than 1x1 pixels or not smaller
	 * than the source image in both directions).
	 * @param img
	 *            is the source image.
	 * @param targetWidth
	 *            is the new width > 0 pixels.
	 * @param targetHeight
	 *            is the new height > 0 pixels.
	 * @return the new, resize image.
	 */
	private static GfxImage resampleImage(GfxImage img, int targetWidth, int targetHeight) {

		// First check parameter boundaries.
		int width = img.getWidth();
		int height = img.getHeight();
		// Besides refusing to scale up, a strictly smaller target keeps each step above 1.0. That
		// keeps floor(yint) and tx at 1 or more for the first pixel, so index - 1 never goes below
		// 0. For the last pixel the sample point stays below the far edge, so the index stays
		// inside the source.
		if (targetWidth >= width || targetHeight >= height || targetWidth <= 0
		    || targetHeight <= 0) {
			return img;
		}

		// Calculate two fixed_16.16 scaling factors for x and y direction.
		int x;
		// Both operands are shifted to 16.16, so width and height must stay below 32768 or the
		// shift reaches the sign bit. Example: 200 source columns to 100 target columns gives a
		// step of 2.0 (0x20000) source pixels per target pixel.
		int xstep = Fixed16Math.divide(width << 16, targetWidth << 16);
		int ystep = Fixed16Math.divide(height << 16, targetHeight << 16);

		// Interpolation state.
		int yint = 0;

		int tx0 = 0;
		int ty0 = 0;
		int tx1 = 0;
		int ty1 = 0;
		int tx = 0;

		int resampleLine0 = 0;
		int resampleLine1 = 0;

		int resampleLine0m1 = 0;
		int resampleLine1m1 = 0;

		int colA = 0;
		int colB = 0;

		// Allocate a new integer array for the new image, read the input
		// image.
		int[] newImg = new int[targetWidth * targetHeight];
		// The full source copy and the result are held at the same time: width * height +
		// targetWidth * targetHeight ints.
		int[] readImg = new int[width * height];

		// Offset 0 with scanlength width packs the rows contiguously, so pixel (c, r) is at r *
		// width + c, as the offsets below assume.
		img.getRGB(readImg, 0, width, 0, 0, width, height);

		// Resample the image.
		for (int j = 0; j < targetHeight; j++) {

			// Calculate y and x interpolation values.
			yint = (j * ystep) + (ystep >> 1) + 32768;
			// This is the top 8 bits of the fraction, 0..255, and weights the lower row; ty1
			// weights the upper row and the two always sum to 256. Example: fraction 0xC000 gives
			// ty0 = 192 and ty1 = 64.
			ty0 = (yint & 0xFFFF) >> 8;
			ty1 = 0x100 - ty0;
			// Because yint already carries +0.5, floor(yint) - 1 (the m1 row) and floor(yint) are
			// the two source rows whose centres bracket the sample point (j + 0.5) * ystep.
			resampleLine0 = (yint >> 16) * width;
			resampleLine1 = resampleLine0 + width;

			// These copies keep the row offsets because resampleLine0 and resampleLine1 are reused
			// inside the x loop to hold interpolated colours. Index the source only through the m1
			// variables.
			resampleLine0m1 = resampleLine0 - width;
			resampleLine1m1 = resampleLine1 - width;

			// x starts at half a step plus 0.5, as yint does, so columns tx - 1 and tx bracket the
			// centre of target pixel i.
			x = (xstep >> 1) + 32768;
			for (int i = 0; i < targetWidth; i++) {

				// Calculate x interpolation line 0; fully transparent pairs
				// stay transparent.
				tx = x >> 16;
				tx0 = (x & 0xFFFF) >> 8;
				tx1 = 0x100 - tx0;
				colA = readImg[resampleLine0m1 + tx - 1];
				colB = readImg[resampleLine0m1 + tx];
				// The result is forced to 0 only when both neighbours are fully transparent, so
				// the hidden RGB of invisible pixels is not carried into the value. A pair with
				// one transparent pixel still blends that pixel's RGB.
				if ((colA & 0xFF000000) == 0 && (colB & 0xFF000000) == 0) {
					resampleLine0 = 0;
				} else {
					// Channels are split into A/G (mask 0xFF00FF00, shifted down 8) and R/B (mask
					// 0x00FF00FF). Each 8-bit channel times a weight of at most 256 then stays in
					// its own 16-bit slot, and masking the sum divides by 256. tx0 weights colB
					// (column tx) and tx1 weights colA (column tx - 1).
					resampleLine0 = ((((tx0 * ((colB & 0xFF00FF00) >>> 8)) + (tx1
					* ((colA & 0xFF00FF00) >>> 8))) & 0xFF00FF00) | ((((tx0
					* (colB & 0x00FF00FF)) + (tx1 * (colA & 0x00FF00FF))) >> 8) & 0x00FF00FF));
				}

				// Calculate x interpolation line 1.
				colA = readImg[resampleLine1m1 + tx - 1];
				colB = readImg[resampleLine1m1 + tx];
				if ((colA & 0xFF000000) == 0 && (colB & 0xFF000000) == 0) {
					resampleLine1 = 0;
				} else {
					resampleLine1 = ((((tx0 * ((colB & 0xFF00FF00) >>> 8)) + (tx1
					* ((colA & 0xFF00FF00) >>> 8))) & 0xFF00FF00) | ((((tx0
					* (colB & 0x00FF00FF)) + (tx1 * (colA & 0x00FF00FF))) >> 8) & 0x00FF00FF));
				}

				// Store the total interpolation result.
				if ((resampleLine0 & 0xFF000000) == 0 && (resampleLine1 & 0xFF000000) == 0) {
					// The same rule applies vertically: two fully transparent row results store 0
					// rather than a blend of their RGB.
					newImg[(j * targetWidth) + i] = 0;
				} else {
					// This is the vertical blend with the same channel split; ty0 weights the
					// lower row's result and ty1 the upper one.
					newImg[(j * targetWidth) + i] = ((((ty0 * ((resampleLine1 & 0xFF00FF00) >>> 8)) + (ty1
					* ((resampleLine0 & 0xFF00FF00) >>> 8))) & 0xFF00FF00) | ((((ty0
					* (resampleLine1 & 0x00FF00FF)) + (ty1 * (resampleLine0 & 0x00FF00FF))) >> 8) & 0x00FF00FF));
				}

				x += xstep;
			}
		}

		// Create the new image.
		return GfxModule.createRgbImage(newImg, targetWidth, targetHeight, true);
	}

	/**
	 * Blends the two passed colors using the weight passed. The weight is a
	 * 16.16 fixed point number between 0 and 65536 that controls how much of
	 * the second color is projected onto the first. A 0 will return the first
	 * color, while 65536 will return the second color, and everything else
	 * will return a color between both.
	 * 
	 * @param argbColor1
	 *            The first ARGB color (the argbColor1).
	 * @param argbColor2
	 *            The second ARGB color (the argbColor2).
	 * @param weight
	 *            A weight value between 0 and 65536 for the second parameter.
	 * @return The blended 24bit RGB color.
	 */
	public static int blendColor(int argbColor1, int argbColor2, int weight) {

		// Scale alpha values.
		int muteWeight = 0x10000 - weight;

		// Blend the colors (fixed point math).
		int color = 0;
		// Each channel is (c2 * weight + c1 * (65536 - weight)) >> 16, because + binds tighter
		// than >>; 255 * 65536 still fits an int. Both alphas are dropped. Example: 0xFF0000 and
		// 0x0000FF at 32768 give 0x7F007F.
		color |= (((argbColor2 >> 16) & 0xFF) * weight
			+ ((argbColor1 >> 16) & 0xFF) * muteWeight >> 16) << 16;
		color |= (((argbColor2 >> 8) & 0xFF) * weight
			+ ((argbColor1 >> 8) & 0xFF) * muteWeight >> 16) << 8;
		color |= (((argbColor2) & 0xFF) * weight
			+ ((argbColor1) & 0xFF) * muteWeight >> 16);

		// Return the 24bit color.
		return color;
	}
	
	
	/**
	 * Creates a writable image of the passed image.
	 * <br>
	 * @param img mutable or immutable image.
	 * @return mutable image, may be a copy, but the maybe unchanged input image.
	 */
	public static GfxImage makeMutable(GfxImage img) {
		
		// A mutable input is returned itself, not copied, so drawing on the result changes the
		// caller's image.
		if (img.isMutable()) return img;
		else {
			// An immutable input is copied into a new blank image of the same size.
			GfxImage mutable = GfxModule.createBlankImage(img.getWidth(),
			                                                 img.getHeight());
			MidpGfx g = mutable.getGraphics();
			g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
			return mutable;
		}
	}

}
