/*
 * Drawing and text helpers built around a static cache of TextMetrics fonts. getCachedFont is the
 * hub: getFont, getDefaultFont, getFontForHeight and getFontFitting all go through it. On a miss
 * it builds a face with createFontFace or ImageLoader.createFont and stores it under a packed
 * integer key. resolveStyle lets the Gfx-Font-Style property force style 0 for the size-picking
 * methods. fillCircle fills a disc with clipped one-row drawRGB calls, transliterate reduces text
 * to characters from space through 'Z', and blendColor and copyBitmap are small pixel helpers.
 */
package unnamed;

import com.garmin.obn.client.sys.AppConfig;
import java.util.Hashtable;

public final class FontUtil {
    /**
     * Maps packed Integer keys (see getCachedFont) to fonts; entries are added on first request
     * and this class never removes them; the table is created in the static initializer.
     */
    private static Hashtable fontCache;

    /**
     * Returns without drawing when the circle's bounding box lies wholly outside the clip. Each
     * row spans from centerX - r to centerX + r - 1 for that row's half-width r, so the disc is 2
     * * radius pixels wide.
     */
    public static final void fillCircle(Graphics2 g2, int centerX, int centerY, int radius, int color) {
        int clipTop = g2.getClipY();
        int clipBottom = clipTop + g2.getClipHeight();
        int clipLeft = g2.getClipX();
        int clipRight = clipLeft + g2.getClipWidth();
        if (centerX + radius < clipLeft || centerX - radius >= clipRight || centerY + radius < clipTop
                || centerY - radius >= clipBottom) {
            return;
        }
        // one row of the fill color, wide enough for every span inside the clip
        int width = (clipRight - clipLeft) + 1;
        int[] pixels = new int[width];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = color;
        }
        // midpoint circle algorithm, each step fills the horizontal spans of mirrored octants
        int decision = 1 - radius;
        int x = 0;
        int ddy = -2 * radius;
        int y = radius;
        // The centre row is drawn once up front, because the loop's second pair of spans starts at
        // row offset 1.
        FontUtil.fillSpan(g2, clipLeft, clipRight, clipTop, clipBottom, pixels, centerX - radius, centerY, radius * 2);
        // lastY holds the previous step's y (MAX_VALUE at first, so neither check is blocked on
        // the first step); comparing against it keeps an already filled row from being drawn
        // again.
        for (int lastY = Integer.MAX_VALUE; x < y; lastY = y) {
            if (decision >= 0) {
                --y;
                ddy += 2;
                decision += ddy;
            }

            int nextX = x + 1;
            decision += 2 * nextX + 1;
            // Rows centerY ± y are drawn only when y has just changed, and only while y > nextX,
            // so they do not repeat rows the other pair covers.
            if (lastY != y && y > nextX) {
                FontUtil.fillSpan(g2, clipLeft, clipRight, clipTop, clipBottom, pixels, centerX - nextX, centerY + y,
                        2 * nextX);
                FontUtil.fillSpan(g2, clipLeft, clipRight, clipTop, clipBottom, pixels, centerX - nextX, centerY - y,
                        2 * nextX);
            }

            // Skips rows centerY ± nextX when they equal the rows centerY ± lastY that the first
            // pair drew on the previous step with the same span.
            if (lastY != nextX) {
                FontUtil.fillSpan(g2, clipLeft, clipRight, clipTop, clipBottom, pixels, centerX - y, centerY + nextX,
                        2 * y);
                FontUtil.fillSpan(g2, clipLeft, clipRight, clipTop, clipBottom, pixels, centerX - y, centerY - nextX,
                        2 * y);
            }

            x = nextX;
        }
    }

    /**
     * Draws one row of the shared pixel buffer clipped to [minX, maxX) by [minY, maxY). Example
     * with minX 0 and maxX 100: x -5, width 20 becomes x 0, width 15; x 90, width 20 becomes width
     * 10. Every entry in pixels is the same color, so reading from offset 0 is correct for
     * whatever part of the span survives.
     */
    private static final void fillSpan(Graphics2 g2, int minX, int maxX, int minY, int maxY, int[] pixels, int x, int y,
            int width) {
        if (y < minY || y >= maxY) {
            return;
        }

        if (x < minX) {
            width -= minX - x;
            x = minX;
        }

        if (x + width >= maxX) {
            width -= x + width - maxX;
        }

        g2.drawRGB(pixels, 0, pixels.length, x, y, width, 1, true);
    }

    public static TextMetrics getFont(int fontType, int style, int size) {
        return FontUtil.getCachedFont(fontType, style, size, 0);
    }

    /**
     * Returns the cached font for these arguments, creating it on the first request. Types 64, 128
     * to 131 and 256 go through createFontFace; every other type goes to ImageLoader.createFont.
     */
    public static TextMetrics getCachedFont(int fontType, int style, int size, int flags) {
        int styleToUse;
        // For types 0, 32 and 64 a style outside 0..7 becomes 0 in the key and in the ImageLoader
        // call, so such requests share the style-0 entry.
        styleToUse =
                (fontType == 0 || fontType == 32 || fontType == 64) && (style < 0 || style > 7) ? 0 : style;

        // Flags start at bit 28, type at bit 16, style at bit 8 and size sits in the low byte;
        // e.g. flags 0, type 64, style 1, size 16 gives 0x400110.
        Integer key = new Integer(flags << 28 | fontType << 16 | styleToUse << 8 | size);
        if (FontUtil.fontCache.containsKey(key)) {
            return (TextMetrics) FontUtil.fontCache.get(key);
        }

        TextMetrics f = null;
        switch (fontType) {
            case 64:
            case 128:
            case 129:
            case 130:
            case 131:
            case 256: {
                f = FontUtil.createFontFace(fontType, style, size, flags);
                break;
            }

            default: {
                f = ImageLoader.createFont(fontType, styleToUse, size, flags);
                break;
            }
        }

        // Later calls with the same key return this same instance.
        FontUtil.fontCache.put(key, f);
        return f;
    }

    /**
     * Picks, among sizes 8, 0 and 16 of type 64, the font whose height is closest to height
     * without exceeding it, and size 8 when none fits. Example: heights 10, 13 and 17 with height
     * 15 give slack 5, 2 and -2, so size 0 wins.
     */
    public static TextMetrics getFontForHeight(int height, int style) {
        style = FontUtil.resolveStyle(style);
        int[] sizes = {8, 0, 16};
        int bestSize = 999;
        int bestSizeIdx = 0;
        TextMetrics bestFont = null;
        for (int i = 0; i < sizes.length; ++i) {
            TextMetrics font = FontUtil.getCachedFont(64, style, sizes[i], 0);
            int diff = height - font.getHeight();
            // Negative slack means the font is too tall; equal slack keeps the earlier size.
            if (diff < 0 || diff >= bestSize) continue;

            bestSize = diff;
            bestSizeIdx = i;
        }

        // Served from the cache filled by the loop.
        bestFont = FontUtil.getCachedFont(64, style, sizes[bestSizeIdx], 0);
        return bestFont;
    }

    /**
     * Same choice as getFontForHeight, but str must also fit within width at that size; null
     * counts as empty. If no size meets both rules, size 8 is returned even if it does not fit.
     */
    public static TextMetrics getFontFitting(int width, int height, int style, String str) {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("width or height must be at least 1 pixel");
        }

        style = FontUtil.resolveStyle(style);
        int[] sizes = {8, 0, 16};
        int bestSize = 999;
        int bestSizeIdx = 0;
        TextMetrics bestFont = null;
        if (str == null) {
            str = "";
        }

        for (int i = 0; i < sizes.length; ++i) {
            TextMetrics font = FontUtil.getCachedFont(64, style, sizes[i], 0);
            int diff = height - font.getHeight();
            if (diff < 0 || diff >= bestSize || font.stringWidth(str) > width) continue;

            bestSize = diff;
            bestSizeIdx = i;
        }

        bestFont = FontUtil.getCachedFont(64, style, sizes[bestSizeIdx], 0);
        return bestFont;
    }

    public static TextMetrics getDefaultFont() {
        return FontUtil.getCachedFont(0, 0, 0, 0);
    }

    /**
     * Concatenates the 0 to 2 chars transliterateChar yields for each char, so unmapped chars are
     * dropped. Example: "Straße" gives "STRASSE" when the language setting is 1 and "STRASE"
     * otherwise.
     */
    public static char[] transliterate(String text) {
        // Scratch buffer reused for every char; transliterateChar writes at most two entries.
        char[] t = new char[5];
        char[] chars = text.toCharArray();
        StringBuffer buf = new StringBuffer(chars.length + 5);
        for (int i = 0; i < chars.length; ++i) {
            char source = chars[i];
            int count = FontUtil.transliterateChar(source, t);
            for (int count2 = 0; count2 < count; ++count2) {
                buf.append(t[count2]);
            }

        }

        return buf.toString().toCharArray();
    }

    /**
     * Writes the replacement for source into target (which must hold two chars) and returns the
     * count written: 0, 1 or 2. Space through 'Z' is copied, 'a' to 'z' are uppercased by
     * subtracting 32, and any char not listed below yields 0.
     */
    public static int transliterateChar(char source, char[] target) {
        int l;
        if (source >= ' ' && source <= 'Z') {
            target[0] = source;
            l = 1;
        } else if (source >= 'a' && source <= 'z') {
            target[0] = (char) (source - 32);
            l = 1;
        } else {
            l = 0;
            // Only when LANGUAGE is 1 do the umlauts and ß expand to two letters (Ä to AE, ß to
            // SS); otherwise, or for other chars, the general table below applies.
            Integer li = AppConfig.getInteger(SettingKeys.LANGUAGE);
            if (li != null) {
                int language = li.intValue();
                switch (language) {
                    case 1: {
                        switch (source) {
                            case 'Ä': {
                                target[0] = 65;
                                target[1] = 69;
                                return 2;
                            }

                            case 'Ö': {
                                target[0] = 79;
                                target[1] = 69;
                                return 2;
                            }

                            case 'Ü': {
                                target[0] = 85;
                                target[1] = 69;
                                return 2;
                            }

                            case 'ß': {
                                target[0] = 83;
                                target[1] = 83;
                                return 2;
                            }

                            case 'ä': {
                                target[0] = 65;
                                target[1] = 69;
                                return 2;
                            }

                            case 'ö': {
                                target[0] = 79;
                                target[1] = 69;
                                return 2;
                            }

                            case 'ü': {
                                target[0] = 85;
                                target[1] = 69;
                                return 2;
                            }
                        }
                        break;
                    }
                }
            }

            switch (source) {
                case 'À':
                case 'Á':
                case 'Â':
                case 'Ã':
                case 'Ä':
                case 'Å':
                case 'à':
                case 'á':
                case 'â':
                case 'ã':
                case 'ä':
                case 'å':
                case '\u0100':
                case '\u0101':
                case '\u0102':
                case '\u0103':
                case '\u0104':
                case '\u0105': {
                    l = 1;
                    target[0] = 65;
                    break;
                }

                case 'Æ':
                case 'æ': {
                    l = 2;
                    target[0] = 65;
                    target[1] = 69;
                    break;
                }

                case 'Ç':
                case 'ç':
                case '\u0106':
                case '\u0107':
                case '\u0108':
                case '\u0109':
                case '\u010a':
                case '\u010b':
                case '\u010c':
                case '\u010d': {
                    l = 1;
                    target[0] = 67;
                    break;
                }

                case 'È':
                case 'É':
                case 'Ê':
                case 'Ë':
                case 'è':
                case 'é':
                case 'ê':
                case 'ë':
                case '\u0112':
                case '\u0113':
                case '\u0114':
                case '\u0115':
                case '\u0116':
                case '\u0117':
                case '\u0118':
                case '\u0119':
                case '\u011a':
                case '\u011b': {
                    l = 1;
                    target[0] = 69;
                    break;
                }

                case 'Ð':
                case 'ð':
                case '\u010e':
                case '\u010f':
                case '\u0110':
                case '\u0111': {
                    l = 1;
                    target[0] = 68;
                    break;
                }

                case '\u011c':
                case '\u011d':
                case '\u011e':
                case '\u011f':
                case '\u0120':
                case '\u0121':
                case '\u0122':
                case '\u0123': {
                    l = 1;
                    target[0] = 71;
                    break;
                }

                case '\u0124':
                case '\u0125':
                case '\u0126':
                case '\u0127': {
                    l = 1;
                    target[0] = 72;
                    break;
                }

                case 'Ì':
                case 'Í':
                case 'Î':
                case 'Ï':
                case 'ì':
                case 'í':
                case 'î':
                case 'ï':
                case '\u0128':
                case '\u0129':
                case '\u012a':
                case '\u012b':
                case '\u012c':
                case '\u012d':
                case '\u012e':
                case '\u012f':
                case '\u0130':
                case '\u0131': {
                    l = 1;
                    target[0] = 73;
                    break;
                }

                case 'Ñ':
                case 'ñ':
                case '\u0143':
                case '\u0144':
                case '\u0145':
                case '\u0146':
                case '\u0147':
                case '\u0148':
                case '\u0149':
                case '\u014a':
                case '\u014b': {
                    l = 1;
                    target[0] = 78;
                    break;
                }

                case 'Ò':
                case 'Ó':
                case 'Ô':
                case 'Õ':
                case 'Ö':
                case 'Ø':
                case 'ò':
                case 'ó':
                case 'ô':
                case 'õ':
                case 'ö':
                case 'ø':
                case '\u014c':
                case '\u014d':
                case '\u014e':
                case '\u014f':
                case '\u0150':
                case '\u0151': {
                    l = 1;
                    target[0] = 79;
                    break;
                }

                case 'Ù':
                case 'Ú':
                case 'Û':
                case 'Ü':
                case 'ù':
                case 'ú':
                case 'û':
                case 'ü':
                case '\u0168':
                case '\u0169':
                case '\u016a':
                case '\u016b':
                case '\u016c':
                case '\u016d':
                case '\u016e':
                case '\u016f':
                case '\u0170':
                case '\u0171':
                case '\u0172':
                case '\u0173': {
                    l = 1;
                    target[0] = 85;
                    break;
                }

                case 'Ý':
                case 'ý':
                case '\u0176':
                case '\u0177':
                case '\u0178':
                case 'ÿ': {
                    l = 1;
                    target[0] = 89;
                    break;
                }

                case 'ß':
                case '\u017f': {
                    l = 1;
                    target[0] = 83;
                    break;
                }

                case 'œ': {
                    l = 2;
                    target[0] = 79;
                    target[1] = 69;
                    break;
                }

                case '\u0152': {
                    l = 2;
                    target[0] = 79;
                    target[1] = 69;
                    break;
                }

                case '\u0132':
                case '\u0133': {
                    l = 2;
                    target[0] = 73;
                    target[1] = 74;
                    break;
                }

                case '\u0179':
                case '\u017a':
                case '\u017b':
                case '\u017c':
                case '\u017d':
                case '\u017e': {
                    l = 1;
                    target[0] = 90;
                    break;
                }

                case '\u0154':
                case '\u0155':
                case '\u0156':
                case '\u0157':
                case '\u0158':
                case '\u0159': {
                    l = 1;
                    target[0] = 82;
                    break;
                }

                case '\u0134':
                case '\u0135': {
                    l = 1;
                    target[0] = 74;
                    break;
                }

                case '\u0136':
                case '\u0137':
                case '\u0138': {
                    l = 1;
                    target[0] = 75;
                    break;
                }

                case '\u0139':
                case '\u013a':
                case '\u013b':
                case '\u013c':
                case '\u013d':
                case '\u013e':
                case '\u013f':
                case '\u0140':
                case '\u0141':
                case '\u0142': {
                    l = 1;
                    target[0] = 76;
                    break;
                }

                case '\u015a':
                case '\u015b':
                case '\u015c':
                case '\u015d':
                case '\u015e':
                case '\u015f':
                case '\u0160':
                case '\u0161': {
                    l = 1;
                    target[0] = 83;
                    break;
                }

                case '\u0174':
                case '\u0175': {
                    l = 1;
                    target[0] = 87;
                    break;
                }

                case '\u0162':
                case '\u0163':
                case '\u0164':
                case '\u0165':
                case '\u0166':
                case '\u0167': {
                    l = 1;
                    target[0] = 84;
                }
            }
        }

        return l;
    }

    /**
     * A missing property leaves the request unchanged, since equalsIgnoreCase(null) is false.
     */
    public static int resolveStyle(int requestedStyle) {
        String s = AppConfig.getProperty("Gfx-Font-Style");
        int style = requestedStyle;
        return "STYLE_PLAIN".equalsIgnoreCase(s) ? 0 : style;
    }

    /**
     * Type 256 ignores size and style and loads "/vector.face" as a vector font; the others get a
     * size suffix plus "_b" for style 1 and load as bitmap fonts, e.g. type 129, size 16, style 1
     * gives "/digi_l_b.face".
     */
    private static TextMetrics createFontFace(int fontType, int style, int size, int flags) {
        String name;
        name = null;
        switch (fontType) {
            case 64:
            case 128: {
                name = "/bitmap";
                break;
            }

            case 129: {
                name = "/digi";
                break;
            }

            case 130: {
                name = "/arial";
                break;
            }

            case 131: {
                name = "/dejavucp0";
                break;
            }

            case 256: {
                name = "/vector";
                break;
            }

            default: {
                return ImageLoader.createFont(fontType, style, size, flags);
            }
        }

        if (fontType != 256) {
            // Sizes 24, 32, 64, 96 and 128 share the _xl file, 8 and 16 get _s and _l, and every
            // other size, including 0, gets _m.
            switch (size) {
                case 24:
                case 32:
                case 64:
                case 96:
                case 128: {
                    name =
                            name + "_xl";
                    break;
                }
                case 8: {
                    name =
                            name + "_s";
                    break;
                }
                case 16: {
                    name =
                            name + "_l";
                    break;
                }
                default: {
                    name =
                            name + "_m";
                }
            }

            if (style == 1) {
                name =
                        name + "_b";
            }

        }

        name =
                name + ".face";

        try {
            if (fontType == 256) {
                return ImageLoader.loadVectorFont(name);
            }
            return ImageLoader.loadBitmapFont(name, fontType, style, size);
        } catch (Exception e) {
            return ImageLoader.createFont(0, style, size, flags);
        }
    }

    /**
     * Mixes two 0xRRGGBB colors per channel with a weight out of 65536: 0 returns c1's channels,
     * 65536 returns c2's. Bits above 24 are dropped. Example: red 255 against 0 at 32768 gives
     * (255 * 32768) >> 16 = 127.
     */
    public static int blendColor(int c1, int c2, int blendFactor) {
        int r1 = c1 >> 16 & 255;
        int g1 = c1 >> 8 & 255;
        int b1 = c1 & 255;
        int r2 = c2 >> 16 & 255;
        int g2 = c2 >> 8 & 255;
        int b2 = c2 & 255;
        int r = r1 * (65536 - blendFactor) + r2 * blendFactor >> 16;
        int g = g1 * (65536 - blendFactor) + g2 * blendFactor >> 16;
        int b = b1 * (65536 - blendFactor) + b2 * blendFactor >> 16;
        return r << 16 | g << 8 | b;
    }

    /**
     * Returns bmp itself when mutable; otherwise a new same-size image from
     * ImageLoader.createImage with bmp drawn at 0,0.
     */
    public static Bitmap copyBitmap(Bitmap bmp) {
        if (bmp.isMutable()) {
            return bmp;
        }

        Bitmap b2 = ImageLoader.createImage(bmp.getWidth(), bmp.getHeight());
        b2.getGraphics().drawImage(bmp, 0, 0, 20);
        return b2;
    }

    static {
        FontUtil.fontCache = new Hashtable();
    }
}
