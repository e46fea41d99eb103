/*
 * Holds two 47-entry colour tables, one used in dark mode and one in light mode, plus a set of
 * package-visible named colours. getColor looks up an index in whichever table the darkMode flag
 * selects, so every caller switches scheme together when setDarkMode flips it. The flag is written
 * under the ScreenManager lock, and a redraw of the current screen is requested only when the
 * value actually changes. Callers must keep ids inside 0..46, and a new id needs an entry in both
 * tables and a larger array size.
 */
package com.garmin.obn.client.ui;

public final class Palette {

    /**
     * These named colours are read directly by package code rather than through getColor, so they
     * do not change with the mode. Several names hold equal values (white, whiteAlt and
     * whiteBright; gray118 and gray118b), and editing one does not change the others.
     */
    static int accentOrange = Colors.rgb(246, 171, 14);
    static int gray206 = Colors.rgb(206, 206, 206);
    static int gray190 = Colors.rgb(190, 190, 190);
    static int gray170 = Colors.rgb(170, 170, 170);
    static int gray153 = Colors.rgb(153, 153, 153);
    static int gray118 = Colors.rgb(118, 118, 118);
    static int gray222 = Colors.rgb(222, 222, 222);
    static int gray219 = Colors.rgb(219, 219, 219);
    static int amberLight = Colors.rgb(249, 196, 86);
    static int amberMid = Colors.rgb(247, 198, 78);
    static int amberDeep = Colors.rgb(233, 151, 16);
    static int amberDarker = Colors.rgb(220, 140, 19);
    static int amberShade = Colors.rgb(198, 129, 20);
    static int amberDarkest = Colors.rgb(142, 94, 14);
    static int gray188 = Colors.rgb(188, 188, 188);
    static int amberBright = Colors.rgb(220, 150, 18);
    static int gray176 = Colors.rgb(176, 176, 176);
    static int gray159 = Colors.rgb(159, 159, 159);
    static int gray145 = Colors.rgb(145, 145, 145);
    static int gray118b = Colors.rgb(118, 118, 118);
    static int white = Colors.rgb(255, 255, 255);
    static int gray198 = Colors.rgb(198, 198, 198);
    static int whiteAlt = Colors.rgb(255, 255, 255);
    static int goldLight = Colors.rgb(221, 170, 68);
    static int goldMid = Colors.rgb(208, 133, 19);
    static int goldDeep = Colors.rgb(200, 127, 22);
    static int goldDarker = Colors.rgb(182, 116, 22);
    static int goldDarkest = Colors.rgb(138, 89, 18);
    static int greenLight = Colors.rgb(161, 244, 82);
    static int whiteBright = Colors.rgb(255, 255, 255);
    static int greenPale = Colors.rgb(204, 245, 150);
    static int greenMid = Colors.rgb(118, 201, 38);
    static int greenDeep2 = Colors.rgb(110, 189, 34);
    static int greenDeep = Colors.rgb(83, 170, 11);
    static int greenDarkest = Colors.rgb(67, 139, 12);

    /**
     * Both tables share index numbering: getColor(id) reads slot id from one table or the other,
     * so the two arrays must keep the same length.
     */
    private static final int[] darkColors = new int[47];
    private static final int[] lightColors = new int[47];
    /**
     * Read by getColor without the lock; only setDarkMode writes it, and it does so while holding
     * ScreenManager.getLock().
     */
    private static boolean darkMode;

    static {
        // Dark-mode entries. Only indexes 1, 2, 8, 10, 18, 19, 20, 21, 36, 38 and 46 differ from
        // the light table; every other index holds the same colour in both tables. Slot 2 is set
        // to a plain 0 instead of a Colors.rgb call.
        darkColors[0] = Colors.rgb(255, 0, 0);
        darkColors[1] = Colors.rgb(255, 255, 255);
        darkColors[2] = 0;
        darkColors[3] = Colors.rgb(0, 0, 0);
        darkColors[4] = Colors.rgb(246, 171, 14);
        darkColors[5] = Colors.rgb(0, 0, 0);
        darkColors[6] = Colors.rgb(255, 255, 255);
        darkColors[7] = Colors.rgb(231, 149, 17);
        darkColors[8] = Colors.rgb(0, 0, 0);
        darkColors[9] = Colors.rgb(0, 0, 0);
        darkColors[10] = Colors.rgb(79, 79, 79);
        darkColors[11] = Colors.rgb(122, 122, 122);
        darkColors[12] = Colors.rgb(195, 199, 247);
        darkColors[13] = Colors.rgb(255, 255, 255);
        darkColors[14] = Colors.rgb(95, 99, 147);
        darkColors[15] = Colors.rgb(255, 255, 255);
        darkColors[16] = Colors.rgb(50, 50, 50);
        darkColors[17] = Colors.rgb(0, 0, 0);
        darkColors[18] = Colors.rgb(255, 255, 255);
        darkColors[19] = Colors.rgb(0, 0, 0);
        darkColors[20] = Colors.rgb(164, 164, 164);
        darkColors[21] = Colors.rgb(0, 0, 0);
        darkColors[22] = Colors.rgb(50, 50, 50);
        darkColors[23] = Colors.rgb(240, 240, 240);
        darkColors[24] = Colors.rgb(115, 115, 155);
        darkColors[25] = Colors.rgb(6, 68, 111);
        darkColors[26] = Colors.rgb(39, 151, 193);
        darkColors[27] = Colors.rgb(25, 133, 181);
        darkColors[28] = Colors.rgb(13, 112, 165);
        darkColors[29] = Colors.rgb(5, 87, 144);
        darkColors[30] = Colors.rgb(121, 121, 121);
        darkColors[31] = Colors.rgb(63, 63, 63);
        darkColors[32] = Colors.rgb(178, 178, 178);
        darkColors[33] = Colors.rgb(156, 154, 156);
        darkColors[34] = Colors.rgb(255, 253, 138);
        darkColors[35] = Colors.rgb(255, 175, 0);
        darkColors[36] = Colors.rgb(255, 255, 255);
        darkColors[37] = Colors.rgb(255, 194, 63);
        darkColors[38] = Colors.rgb(184, 184, 192);
        darkColors[39] = Colors.rgb(40, 56, 90);
        darkColors[40] = Colors.rgb(74, 81, 107);
        darkColors[41] = Colors.rgb(123, 125, 148);
        darkColors[42] = Colors.rgb(255, 255, 255);
        darkColors[43] = Colors.rgb(2, 91, 3);
        darkColors[44] = Colors.rgb(19, 31, 40);
        darkColors[45] = Colors.rgb(255, 255, 255);
        darkColors[46] = Colors.rgb(0, 0, 0);

        // Light-mode entries, indexed the same way as darkColors, so a change meant for both
        // schemes has to be made at the same index in each table.
        lightColors[0] = Colors.rgb(255, 0, 0);
        lightColors[1] = Colors.rgb(24, 24, 48);
        lightColors[2] = Colors.rgb(255, 255, 255);
        lightColors[3] = Colors.rgb(0, 0, 0);
        lightColors[4] = Colors.rgb(246, 171, 14);
        lightColors[5] = Colors.rgb(0, 0, 0);
        lightColors[6] = Colors.rgb(255, 255, 255);
        lightColors[7] = Colors.rgb(231, 149, 17);
        lightColors[8] = Colors.rgb(255, 255, 255);
        lightColors[9] = Colors.rgb(0, 0, 0);
        lightColors[10] = Colors.rgb(200, 200, 200);
        lightColors[11] = Colors.rgb(122, 122, 122);
        lightColors[12] = Colors.rgb(195, 199, 247);
        lightColors[13] = Colors.rgb(255, 255, 255);
        lightColors[14] = Colors.rgb(95, 99, 147);
        lightColors[15] = Colors.rgb(255, 255, 255);
        lightColors[16] = Colors.rgb(50, 50, 50);
        lightColors[17] = Colors.rgb(0, 0, 0);
        lightColors[18] = Colors.rgb(24, 24, 48);
        lightColors[19] = Colors.rgb(255, 255, 255);
        lightColors[20] = Colors.rgb(24, 24, 48);
        lightColors[21] = Colors.rgb(250, 250, 250);
        lightColors[22] = Colors.rgb(50, 50, 50);
        lightColors[23] = Colors.rgb(240, 240, 240);
        lightColors[24] = Colors.rgb(115, 115, 155);
        lightColors[25] = Colors.rgb(6, 68, 111);
        lightColors[26] = Colors.rgb(39, 151, 193);
        lightColors[27] = Colors.rgb(25, 133, 181);
        lightColors[28] = Colors.rgb(13, 112, 165);
        lightColors[29] = Colors.rgb(5, 87, 144);
        lightColors[30] = Colors.rgb(121, 121, 121);
        lightColors[31] = Colors.rgb(63, 63, 63);
        lightColors[32] = Colors.rgb(178, 178, 178);
        lightColors[33] = Colors.rgb(156, 154, 156);
        lightColors[34] = Colors.rgb(255, 253, 138);
        lightColors[35] = Colors.rgb(255, 175, 0);
        lightColors[36] = Colors.rgb(24, 24, 48);
        lightColors[37] = Colors.rgb(255, 194, 63);
        lightColors[38] = Colors.rgb(128, 128, 128);
        lightColors[39] = Colors.rgb(40, 56, 90);
        lightColors[40] = Colors.rgb(74, 81, 107);
        lightColors[41] = Colors.rgb(123, 125, 148);
        lightColors[42] = Colors.rgb(255, 255, 255);
        lightColors[43] = Colors.rgb(2, 91, 3);
        lightColors[44] = Colors.rgb(19, 31, 40);
        lightColors[45] = Colors.rgb(255, 255, 255);
        lightColors[46] = Colors.rgb(255, 255, 255);
        // Dark mode is the starting scheme until setDarkMode(false) is called.
        darkMode = true;
    }

    /**
     * An id outside 0..46 throws ArrayIndexOutOfBoundsException from either table.
     */
    public static final int getColor(int id) {
        return darkMode ? darkColors[id] : lightColors[id];
    }

    public static final boolean isDarkMode() {
        return darkMode;
    }

    /**
     * Sets the flag only when it changes, inside the screen lock, so a paint running under that
     * lock never sees the scheme switch halfway through. Calling it with the current value does
     * nothing and triggers no repaint.
     */
    static final void setDarkMode(boolean enabled) {
        boolean needRepaint = false;
        synchronized (ScreenManager.getLock()) {
            if (darkMode != enabled) {
                darkMode = enabled;
                needRepaint = true;
            }
        }

        // The refresh happens after the lock is released and is skipped when no screen is current,
        // for example before the first screen is shown.
        if (needRepaint && ScreenManager.getCurrent() != null) {
            ScreenManager.refresh();
        }
    }

}
