/*
 * Holds two parallel 23-entry color tables, filled once at class load and read only through
 * getColor, which picks the table by the day flag.
 */
package unnamed;

/*
 Day and night color tables, both indexed by color type.
 */
public final class ColorPalette {

    /**
     * Every entry has 0xff in its top byte. Indices 1–5 and 8–10 hold the same value in both
     * tables, and all other indices differ between day and night.
     */
    private static final int[] dayColors = new int[23];
    private static final int[] nightColors = new int[23];

    static {
        dayColors[0] = 0xffF2F2BD;
        dayColors[1] = 0xffCE00CE;
        dayColors[2] = 0xffA2027A;
        dayColors[3] = 0xffD05902;
        dayColors[4] = 0xffBE3C03;
        dayColors[5] = 0xffFFA909;
        dayColors[6] = 0xffD28900;
        dayColors[7] = 0xff7BCAEF;
        dayColors[8] = 0xff00008B;
        dayColors[9] = 0xffC8C8C8;
        dayColors[10] = 0xffA5A5A5;
        dayColors[11] = 0xffC8C8C8;
        dayColors[12] = 0xffA5A5A5;
        dayColors[13] = 0xff000000;
        dayColors[14] = 0xffFFFFFF;
        dayColors[15] = 0xffE6D697;
        dayColors[16] = 0xffAAF000;
        dayColors[17] = 0xff7BCAFF;
        dayColors[18] = 0xffFFFFFF;
        dayColors[19] = 0xffFFFFFF;
        dayColors[20] = 0xff000000;
        dayColors[21] = 0xff000000;
        dayColors[22] = 0xff000000;
        
        nightColors[0] = 0xFF000000;
        nightColors[1] = 0xffCE00CE;
        nightColors[2] = 0xffA2027A;
        nightColors[3] = 0xffD05902;
        nightColors[4] = 0xffBE3C03;
        nightColors[5] = 0xffFFA909;
        nightColors[6] = 0xffBF7C00;
        nightColors[7] = 0xff000080;
        nightColors[8] = 0xff00008B;
        nightColors[9] = 0xffC8C8C8;
        nightColors[10] = 0xffA5A5A5;
        nightColors[11] = 0xffC0C0C0;
        nightColors[12] = 0xff969696;
        nightColors[13] = 0xffffffff;
        nightColors[14] = 0xff00008B;
        nightColors[15] = 0xffD8C981;
        nightColors[16] = 0xff005B00;
        nightColors[17] = 0xff000080;
        nightColors[18] = 0xff202020;
        nightColors[19] = 0xff000000;
        nightColors[20] = 0xffffffff;
        nightColors[21] = 0xffffffff;
        nightColors[22] = 0xffffffff;
    }

    /**
     * type must be in 0..22, or the array access throws ArrayIndexOutOfBoundsException. For
     * example, type 13 gives 0xff000000 by day and 0xffffffff by night.
     */
    public static int getColor(boolean day, int type) {
        return day ? dayColors[type] : nightColors[type]; 
    }

}
