/*
 * Keeps a growable list of integer coordinate entries, each tagged with a short key, and picks the
 * entry nearest a given point. addEntry grows two parallel arrays together. selectMatching filters
 * entries by a key bitmask and the accepts hook, then leaves the nearest one in selectedIndex.
 * Static helpers load shared text metrics and images and shorten labels with a trailing ellipsis.
 */
package unnamed;

import java.io.IOException;

/**
 * Base map element holding a list of coordinate entries.
 */
public abstract class Element {
    protected static TextMetrics bigSprite = null;
    protected static TextMetrics smallSprite = null;
    protected static TextMetrics dotSprite = null;
    protected static TextMetrics defaultSprite = null;
    protected static TextMetrics pinSprite = null;
    protected String label;
    protected boolean selected = false;
    protected boolean visible = false;
    protected int selectedIndex = 0;
    protected int hitCount = 0;
    protected int entryCount = 0;
    /**
     * Slot i of entries and entryKeys belongs to the same entry, and only the first entryCount
     * slots are in use.
     */
    protected int[][] entries = new int[1][];
    protected short[] entryKeys = new short[1];
    protected int[] entryFlags = new int[4];
    protected RotatedRect bounds;
    protected int layer;
    protected int state = -1;
    protected int index = -1;

    public static void loadResources() {
        bigSprite = FontUtil.getFont(256, 0, 8);
        smallSprite = FontUtil.getFont(129, 0, 8);
        dotSprite = FontUtil.getFont(129, 0, 8);
        defaultSprite = FontUtil.getDefaultFont();
        pinSprite = FontUtil.getFont(0, 0, 8);
        FontUtil.getFont(0, 1, 0);
        HighwayShieldPainter.loadIcons();
        TextItem.chooseFont();
        try {
            ImageLoader.loadImage("/pushpin_24x24.png");
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    public final void addEntry(final int[] array, final short shortEntry) {
        // When full, both arrays double together, so capacity runs 1, 2, 4, 8. The array is kept
        // by reference, not copied.
        if (this.entries.length == this.entryCount) {
            final int[][] entries = new int[this.entries.length << 1][];
            System.arraycopy(this.entries, 0, entries, 0, this.entries.length);
            this.entries = entries;
            final short[] entryKeys = new short[this.entryKeys.length << 1];
            System.arraycopy(this.entryKeys, 0, entryKeys, 0, this.entryKeys.length);
            this.entryKeys = entryKeys;
        }
        this.entryKeys[this.entryCount] = shortEntry;
        this.entries[this.entryCount++] = array;
    }

    public abstract void paint(final Graphics2 p0, final boolean p1);

    /**
     * Picks the accepted entry with the smallest Manhattan distance to (n2, n3), or -1 if none. A
     * mask n of 0 passes every entry and key -1 passes any mask; otherwise array[key] must share a
     * bit with n. Only a strictly smaller distance replaces the pick, so for point (10, 10) the
     * entries (12, 10) and (9, 9) both score 2 and the first one stays.
     */
    public final void selectMatching(final long[] array, final long n, final int n2, final int n3, final Drawable drawable) {
        this.selectedIndex = -1;
        for (int n4 = 0; n4 < this.entryCount; ++n4) {
            final short n5 = this.entryKeys[n4];
            if (n == 0L || n5 == -1 || (array[n5] & n) != 0L) {
                final int[] array2 = this.entries[n4];
                if (this.accepts(array2, drawable)) {
                    if (this.selectedIndex == -1) {
                        this.selectedIndex = n4;
                    } else {
                        int n6;
                        if ((n6 = n2 - array2[0]) < 0) {
                            n6 = -n6;
                        }
                        int n7;
                        if ((n7 = n3 - array2[1]) < 0) {
                            n7 = -n7;
                        }
                        if (Math.abs(n2 - this.entries[this.selectedIndex][0]) + Math.abs(n3 - this.entries[this.selectedIndex][1]) > n6 + n7) {
                            this.selectedIndex = n4;
                        }
                    }
                }
            }
        }
    }

    public abstract void handleInput(final Drawable p0);

    protected boolean accepts(final int[] array, final Drawable drawable) {
        return true;
    }

    /**
     * Once s measures over 176 in textMetrics, each step turns the last kept character into a dot
     * and measures the prefix plus three dots, stopping when that is below 176. For example,
     * "abcdef" tries "abcdef..." and then "abcde...". If nothing fits down to one character, s is
     * returned unchanged.
     */
    protected static String truncateText(String s, final int maxWidth, final TextMetrics textMetrics) {
        if (s == null || textMetrics == null) {
            return s;
        }
        final int length = s.length();
        final char[] array = new char[length + 3];
        s.getChars(0, length, array, 0);
        array[length] = '.';
        array[length + 1] = '.';
        array[length + 2] = '.';
        if (textMetrics.charsWidth(array, 0, length) > 176) {
            int n = length;
            do {
                array[n] = '.';
                if (textMetrics.charsWidth(array, 0, n + 3) < 176) {
                    s = new String(array, 0, n + 3);
                    return s.trim();
                }
            } while (--n > 0);
            return s;
        }
        return s;
    }

    public static long eventFlagsA = 0L;
    public static long eventFlagsB = 0L;
    public static long eventFlagsC = 0L;
}
