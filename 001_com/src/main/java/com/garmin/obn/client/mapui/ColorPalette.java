/*
 * Two eight-entry tables of packed 0xRRGGBB colors, one for light and one for dark display, are
 * filled once by the static initializer; getColor picks the table by the flag and the entry by
 * index.
 */
package com.garmin.obn.client.mapui;

public final class ColorPalette {
    private static final int[] lightColors = new int[8];
    private static final int[] darkColors = new int[8];

    /**
     * index must be 0 to 7, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public static int getColor(boolean light, int index) {
        return light ? lightColors[index] : darkColors[index];
    }

    /**
     * Components are not masked, so each must be 0 to 255; rgb(199, 234, 143) gives 0xC7EA8F.
     */
    private static int rgb(int red, int green, int blue) {
        return red << 16 | green << 8 | blue;
    }

    static {
        lightColors[0] = rgb(255, 255, 255);
        lightColors[1] = rgb(199, 234, 143);
        lightColors[2] = rgb(202, 201, 201);
        lightColors[3] = rgb(0, 0, 0);
        lightColors[4] = rgb(0, 0, 0);
        lightColors[5] = rgb(0, 0, 0);
        lightColors[6] = rgb(0, 0, 0);
        lightColors[7] = rgb(0, 0, 0);
        // Dark entries mirror the light ones: black and white swap, and slots 1 and 2 hold darker
        // shades.
        darkColors[0] = rgb(0, 0, 0);
        darkColors[1] = rgb(2, 114, 58);
        darkColors[2] = rgb(85, 84, 84);
        darkColors[3] = rgb(255, 255, 255);
        darkColors[4] = rgb(255, 255, 255);
        darkColors[5] = rgb(255, 255, 255);
        darkColors[6] = rgb(255, 255, 255);
        darkColors[7] = rgb(255, 255, 255);
    }
}
