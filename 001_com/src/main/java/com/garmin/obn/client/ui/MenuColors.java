/*
 * Holds the menu color palette in two forms. Named fixed colors are grouped by drawScrollBar into
 * seven-shade sets, one set per style. Two parallel 47-slot tables hold the day and night looks.
 * Drawing code asks getThemeColor for a slot number and gets the entry from whichever table the
 * shared dayThemeActive flag selects, so a theme switch changes every later draw without callers
 * knowing which table is live. setDayTheme flips that flag under the screen manager's paint lock
 * and asks for a full redraw only when the value really changed and a bar is shown.
 */
package com.garmin.obn.client.ui;

public final class MenuColors {
    /**
     * highlightColor is the body fill of scroll bar style 2; brightAmber through darkAmber below
     * give that style's other six shades.
     */
    static int highlightColor = ColorUtil.rgb(246, 171, 14);
    static int lightGray = ColorUtil.rgb(222, 222, 222);
    /**
     * mediumGray, softGray, faintGray, silverGray, ashGray, dimGray and darkGray make up the
     * scroll bar shades for every style that is not 2, 3, 4 or 5.
     */
    static int mediumGray = ColorUtil.rgb(206, 206, 206);
    static int amberColor = ColorUtil.rgb(249, 196, 86);
    static int silverGray = ColorUtil.rgb(190, 190, 190);
    static int ashGray = ColorUtil.rgb(170, 170, 170);
    static int dimGray = ColorUtil.rgb(153, 153, 153);
    static int darkGray = ColorUtil.rgb(118, 118, 118);
    static int softGray = ColorUtil.rgb(222, 222, 222);
    static int faintGray = ColorUtil.rgb(219, 219, 219);
    static int brightAmber = ColorUtil.rgb(249, 196, 86);
    static int warmAmber = ColorUtil.rgb(247, 198, 78);
    static int orangeColor = ColorUtil.rgb(233, 151, 16);
    static int deepOrange = ColorUtil.rgb(220, 140, 19);
    static int burntOrange = ColorUtil.rgb(198, 129, 20);
    static int darkAmber = ColorUtil.rgb(142, 94, 14);
    static int mediumSilver = ColorUtil.rgb(200, 200, 200);
    /**
     * lightSilver is the body of scroll bar style 4, paired with whiteColor, pearlGray,
     * silverTone, stoneGray, slateGray and charcoal for its edge lines.
     */
    static int lightSilver = ColorUtil.rgb(188, 188, 188);
    static int tanColor = ColorUtil.rgb(223, 170, 74);
    /**
     * orangeTint is the body of scroll bar style 5; pureWhite and honeyColor through umberColor
     * supply its top and bottom edge lines.
     */
    static int orangeTint = ColorUtil.rgb(220, 150, 18);
    static int silverTone = ColorUtil.rgb(176, 176, 176);
    static int stoneGray = ColorUtil.rgb(159, 159, 159);
    static int slateGray = ColorUtil.rgb(145, 145, 145);
    static int charcoal = ColorUtil.rgb(118, 118, 118);
    static int whiteColor = ColorUtil.rgb(255, 255, 255);
    static int pearlGray = ColorUtil.rgb(198, 198, 198);
    static int pureWhite = ColorUtil.rgb(255, 255, 255);
    static int honeyColor = ColorUtil.rgb(221, 170, 68);
    static int copperColor = ColorUtil.rgb(208, 133, 19);
    static int rustColor = ColorUtil.rgb(200, 127, 22);
    static int ochreColor = ColorUtil.rgb(182, 116, 22);
    static int umberColor = ColorUtil.rgb(138, 89, 18);
    static int limeLight = ColorUtil.rgb(182, 238, 109);
    /**
     * greenBright is the body of scroll bar style 3, with snowColor, paleGreen and leafGreen
     * through pineGreen as its edge shades.
     */
    static int greenBright = ColorUtil.rgb(161, 244, 82);
    static int snowColor = ColorUtil.rgb(255, 255, 255);
    static int paleGreen = ColorUtil.rgb(204, 245, 150);
    static int leafGreen = ColorUtil.rgb(118, 201, 38);
    static int forestGreen = ColorUtil.rgb(110, 189, 34);
    static int mossGreen = ColorUtil.rgb(83, 170, 11);
    static int pineGreen = ColorUtil.rgb(67, 139, 12);
    /**
     * Slot table for the day look; valid indexes are 0 to 46, and any other index passed to
     * getThemeColor throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] dayThemeColors = new int[47];
    /**
     * Night counterpart with the same 47 slots; a slot number has the same role in both tables,
     * only the color differs.
     */
    private static final int[] nightThemeColors = new int[47];
    /**
     * Selects which table getThemeColor reads; it is written only by the static initialiser and
     * inside setDayTheme's synchronized block, while readers take no lock.
     */
    private static boolean dayThemeActive;

    static {
        // Only slots 1, 2, 8, 10, 18, 19, 20, 21, 36 and 38 differ between the tables; every other
        // slot holds the same color by day and by night, so a change to one of those shared slots
        // has to be made in both blocks to keep them alike.
        MenuColors.dayThemeColors[0] = ColorUtil.rgb(255, 0, 0);
        // Slot 1 is the general background: fillBackground, drawInsetBox and every menu row fill
        // with it; night uses 24, 24, 48 here.
        MenuColors.dayThemeColors[1] = ColorUtil.rgb(255, 255, 255);
        MenuColors.dayThemeColors[2] = 0;
        MenuColors.dayThemeColors[3] = ColorUtil.rgb(0, 0, 0);
        MenuColors.dayThemeColors[4] = ColorUtil.rgb(246, 171, 14);
        MenuColors.dayThemeColors[5] = ColorUtil.rgb(0, 0, 0);
        MenuColors.dayThemeColors[6] = ColorUtil.rgb(255, 255, 255);
        MenuColors.dayThemeColors[7] = ColorUtil.rgb(231, 149, 17);
        // Slot 8 is the normal item text color and the color drawTextLines sets; black by day,
        // white by night.
        MenuColors.dayThemeColors[8] = ColorUtil.rgb(0, 0, 0);
        // Slot 9 colors the text of the selected row and is black in both themes.
        MenuColors.dayThemeColors[9] = ColorUtil.rgb(0, 0, 0);
        MenuColors.dayThemeColors[10] = ColorUtil.rgb(79, 79, 79);
        MenuColors.dayThemeColors[11] = ColorUtil.rgb(122, 122, 122);
        // Slot 12 is the frame fill drawStyledBox uses for types 0 and 1.
        MenuColors.dayThemeColors[12] = ColorUtil.rgb(195, 199, 247);
        // Slots 13 and 14 are the two bevel edge colors: drawFrame puts 13 on the top and left and
        // 14 on the bottom and right, and drawInsetFrame swaps them.
        MenuColors.dayThemeColors[13] = ColorUtil.rgb(255, 255, 255);
        MenuColors.dayThemeColors[14] = ColorUtil.rgb(95, 99, 147);
        MenuColors.dayThemeColors[15] = ColorUtil.rgb(255, 255, 255);
        MenuColors.dayThemeColors[16] = ColorUtil.rgb(50, 50, 50);
        MenuColors.dayThemeColors[17] = ColorUtil.rgb(0, 0, 0);
        MenuColors.dayThemeColors[18] = ColorUtil.rgb(255, 255, 255);
        MenuColors.dayThemeColors[19] = ColorUtil.rgb(0, 0, 0);
        MenuColors.dayThemeColors[20] = ColorUtil.rgb(164, 164, 164);
        MenuColors.dayThemeColors[21] = ColorUtil.rgb(0, 0, 0);
        MenuColors.dayThemeColors[22] = ColorUtil.rgb(50, 50, 50);
        MenuColors.dayThemeColors[23] = ColorUtil.rgb(240, 240, 240);
        MenuColors.dayThemeColors[24] = ColorUtil.rgb(115, 115, 155);
        // Slots 25 to 29 belong to drawGrid: 25 fills the body, 26 to 29 shade its top and bottom
        // bands from outermost to innermost.
        MenuColors.dayThemeColors[25] = ColorUtil.rgb(6, 68, 111);
        MenuColors.dayThemeColors[26] = ColorUtil.rgb(39, 151, 193);
        MenuColors.dayThemeColors[27] = ColorUtil.rgb(25, 133, 181);
        MenuColors.dayThemeColors[28] = ColorUtil.rgb(13, 112, 165);
        MenuColors.dayThemeColors[29] = ColorUtil.rgb(5, 87, 144);
        MenuColors.dayThemeColors[30] = ColorUtil.rgb(121, 121, 121);
        MenuColors.dayThemeColors[31] = ColorUtil.rgb(63, 63, 63);
        MenuColors.dayThemeColors[32] = ColorUtil.rgb(178, 178, 178);
        // Slot 33 is the separator line drawn under each menu row.
        MenuColors.dayThemeColors[33] = ColorUtil.rgb(156, 154, 156);
        // Slots 34 and 35 are the two end colors of the selected row's gradient in
        // MenuItemRenderer.
        MenuColors.dayThemeColors[34] = ColorUtil.rgb(255, 253, 138);
        MenuColors.dayThemeColors[35] = ColorUtil.rgb(255, 175, 0);
        MenuColors.dayThemeColors[36] = ColorUtil.rgb(255, 255, 255);
        MenuColors.dayThemeColors[37] = ColorUtil.rgb(255, 194, 63);
        MenuColors.dayThemeColors[38] = ColorUtil.rgb(184, 184, 192);
        MenuColors.dayThemeColors[39] = ColorUtil.rgb(40, 56, 90);
        MenuColors.dayThemeColors[40] = ColorUtil.rgb(74, 81, 107);
        MenuColors.dayThemeColors[41] = ColorUtil.rgb(123, 125, 148);
        MenuColors.dayThemeColors[42] = ColorUtil.rgb(255, 255, 255);
        MenuColors.dayThemeColors[43] = ColorUtil.rgb(2, 91, 3);
        MenuColors.dayThemeColors[44] = ColorUtil.rgb(19, 31, 40);
        MenuColors.dayThemeColors[45] = ColorUtil.rgb(255, 255, 255);
        MenuColors.dayThemeColors[46] = ColorUtil.rgb(0, 0, 0);
        MenuColors.nightThemeColors[0] = ColorUtil.rgb(255, 0, 0);
        MenuColors.nightThemeColors[1] = ColorUtil.rgb(24, 24, 48);
        MenuColors.nightThemeColors[2] = ColorUtil.rgb(255, 255, 255);
        MenuColors.nightThemeColors[3] = ColorUtil.rgb(0, 0, 0);
        MenuColors.nightThemeColors[4] = ColorUtil.rgb(246, 171, 14);
        MenuColors.nightThemeColors[5] = ColorUtil.rgb(0, 0, 0);
        MenuColors.nightThemeColors[6] = ColorUtil.rgb(255, 255, 255);
        MenuColors.nightThemeColors[7] = ColorUtil.rgb(231, 149, 17);
        MenuColors.nightThemeColors[8] = ColorUtil.rgb(255, 255, 255);
        MenuColors.nightThemeColors[9] = ColorUtil.rgb(0, 0, 0);
        MenuColors.nightThemeColors[10] = ColorUtil.rgb(200, 200, 200);
        MenuColors.nightThemeColors[11] = ColorUtil.rgb(122, 122, 122);
        MenuColors.nightThemeColors[12] = ColorUtil.rgb(195, 199, 247);
        MenuColors.nightThemeColors[13] = ColorUtil.rgb(255, 255, 255);
        MenuColors.nightThemeColors[14] = ColorUtil.rgb(95, 99, 147);
        MenuColors.nightThemeColors[15] = ColorUtil.rgb(255, 255, 255);
        MenuColors.nightThemeColors[16] = ColorUtil.rgb(50, 50, 50);
        MenuColors.nightThemeColors[17] = ColorUtil.rgb(0, 0, 0);
        MenuColors.nightThemeColors[18] = ColorUtil.rgb(24, 24, 48);
        MenuColors.nightThemeColors[19] = ColorUtil.rgb(255, 255, 255);
        MenuColors.nightThemeColors[20] = ColorUtil.rgb(24, 24, 48);
        MenuColors.nightThemeColors[21] = ColorUtil.rgb(250, 250, 250);
        MenuColors.nightThemeColors[22] = ColorUtil.rgb(50, 50, 50);
        MenuColors.nightThemeColors[23] = ColorUtil.rgb(240, 240, 240);
        MenuColors.nightThemeColors[24] = ColorUtil.rgb(115, 115, 155);
        MenuColors.nightThemeColors[25] = ColorUtil.rgb(6, 68, 111);
        MenuColors.nightThemeColors[26] = ColorUtil.rgb(39, 151, 193);
        MenuColors.nightThemeColors[27] = ColorUtil.rgb(25, 133, 181);
        MenuColors.nightThemeColors[28] = ColorUtil.rgb(13, 112, 165);
        MenuColors.nightThemeColors[29] = ColorUtil.rgb(5, 87, 144);
        MenuColors.nightThemeColors[30] = ColorUtil.rgb(121, 121, 121);
        MenuColors.nightThemeColors[31] = ColorUtil.rgb(63, 63, 63);
        MenuColors.nightThemeColors[32] = ColorUtil.rgb(178, 178, 178);
        MenuColors.nightThemeColors[33] = ColorUtil.rgb(156, 154, 156);
        MenuColors.nightThemeColors[34] = ColorUtil.rgb(255, 253, 138);
        MenuColors.nightThemeColors[35] = ColorUtil.rgb(255, 175, 0);
        MenuColors.nightThemeColors[36] = ColorUtil.rgb(24, 24, 48);
        MenuColors.nightThemeColors[37] = ColorUtil.rgb(255, 194, 63);
        MenuColors.nightThemeColors[38] = ColorUtil.rgb(128, 128, 128);
        MenuColors.nightThemeColors[39] = ColorUtil.rgb(40, 56, 90);
        MenuColors.nightThemeColors[40] = ColorUtil.rgb(74, 81, 107);
        MenuColors.nightThemeColors[41] = ColorUtil.rgb(123, 125, 148);
        MenuColors.nightThemeColors[42] = ColorUtil.rgb(255, 255, 255);
        MenuColors.nightThemeColors[43] = ColorUtil.rgb(2, 91, 3);
        MenuColors.nightThemeColors[44] = ColorUtil.rgb(19, 31, 40);
        MenuColors.nightThemeColors[45] = ColorUtil.rgb(255, 255, 255);
        MenuColors.nightThemeColors[46] = ColorUtil.rgb(0, 0, 0);
        // The day table is the one in use until setDayTheme(false) is called.
        dayThemeActive = true;
    }

    /**
     * colorIndex must be 0 to 46; the flag is read without taking the paint lock.
     */
    public static final int getThemeColor(int colorIndex) {
        if (dayThemeActive) {
            return dayThemeColors[colorIndex];
        }
        return nightThemeColors[colorIndex];
    }

    public static final boolean isDayTheme() {
        return dayThemeActive;
    }

    public static final void setDayTheme(boolean enable) {
        // Records whether the flag actually changed, so a call with the current value never
        // triggers a redraw.
        boolean includeUndraw = false;
        Object object = ScreenManager.getPaintLock();
        // The flag changes while holding the object from ScreenManager.getPaintLock(), so the
        // change cannot interleave with other code synchronized on that same object.
        synchronized (object) {
            if (dayThemeActive != enable) {
                dayThemeActive = enable;
                includeUndraw = true;
            }
        }
        // The redraw is requested after the lock is released, and only when the value changed and
        // ScreenManager has a current bar; otherwise the new table is simply used by the next
        // getThemeColor call.
        if (includeUndraw && ScreenManager.getCurrentBar() != null) {
            ScreenManager.redrawScreen();
        }
    }
}
