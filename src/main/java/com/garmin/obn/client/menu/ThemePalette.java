/*
 * Colour tables for the UI: two 62-entry indexed palettes, normal and alternate, filled in static
 * initialisers, plus a set of named colours. colorAt(index) reads the normal table while
 * paletteActive is true and the alternate table otherwise. setPaletteActive changes the flag under
 * PageManager's paint lock and then calls PageManager.clearScreen when a page is showing. The flag
 * is set true at class load, so lookups use the normal table until the first switch.
 */
package com.garmin.obn.client.menu;

public final class ThemePalette {
	/**
	 * Named colours, each packed by ColorUtil.rgb; colorAt never reads them, so changing one does
	 * not affect indexed lookups.
	 */
	static int silverLight = ColorUtil.rgb(0xbc, 0xbc, 0xbc);
	static int amberAccent = ColorUtil.rgb(0xdc, 0x96, 0x12);
	/**
	 * Assigned in the static block below, which runs after the two initialised fields above it.
	 */
	static int silverMid;
	static int silverDark;
	static int silverShade;
	static int slateGray;
	static int snowWhite;
	static int paleGray;
	static int frostWhite;
	static int goldLight;
	static int goldDeep;
	static int goldMid;
	static int goldDark;
	static int bronze;
	static int limeBright;
	static int pureWhite;
	static int limePale;
	static int greenBright;
	static int greenMid;
	static int greenDeep;
	static int greenDarkest;
  /**
   * Valid indexes are 0 to 61; colorAt passes the index straight through, so any other value
   * throws ArrayIndexOutOfBoundsException.
   */
  private static final int[] normalPalette = new int[62];
  private static final int[] alternatePalette = new int[62];
  /**
   * true selects normalPalette and false selects alternatePalette; colorAt reads it without taking
   * the paint lock.
   */
  private static boolean paletteActive;
	static {
		silverMid = ColorUtil.rgb(0xb0, 0xb0, 0xb0);
		silverDark = ColorUtil.rgb(0x9f, 0x9f, 0x9f);
		silverShade = ColorUtil.rgb(0x91, 0x91, 0x91);
		slateGray = ColorUtil.rgb(0x76, 0x76, 0x76);
		snowWhite = ColorUtil.rgb(0xff, 0xff, 0xff);
		paleGray = ColorUtil.rgb(0xc6, 0xc6, 0xc6);
		frostWhite = ColorUtil.rgb(0xff, 0xff, 0xff);
		goldLight = ColorUtil.rgb(0xdd, 0xaa, 0x44);
		goldDeep = ColorUtil.rgb(0xd0, 0x85, 0x13);
		goldMid = ColorUtil.rgb(0xc8, 0x7f, 0x16);
		goldDark = ColorUtil.rgb(0xb6, 0x74, 0x16);
		bronze = ColorUtil.rgb(0x8a, 0x59, 0x12);
		limeBright = ColorUtil.rgb(0xa1, 0xf4, 0x52);
		pureWhite = ColorUtil.rgb(0xff, 0xff, 0xff);
		limePale = ColorUtil.rgb(0xcc, 0xf5, 0x96);
		greenBright = ColorUtil.rgb(0x76, 0xc9, 0x26);
		greenMid = ColorUtil.rgb(0x6e, 0xbd, 0x22);
		greenDeep = ColorUtil.rgb(0x53, 0xaa, 0x0b);
		greenDarkest = ColorUtil.rgb(0x43, 0x8b, 0x0c);
	}

    static {
      // Example of the packing: rgb(246, 171, 14) at index 4 is 0xF6AB0E.
      normalPalette[0] = ColorUtil.rgb(255, 0, 0);
      normalPalette[1] = ColorUtil.rgb(255, 255, 255);
      normalPalette[2] = ColorUtil.rgb(0, 0, 0);
      normalPalette[3] = ColorUtil.rgb(0, 0, 0);
      normalPalette[4] = ColorUtil.rgb(246, 171, 14);
      normalPalette[5] = ColorUtil.rgb(0, 0, 0);
      normalPalette[6] = ColorUtil.rgb(255, 255, 255);
      normalPalette[7] = ColorUtil.rgb(231, 149, 17);
      normalPalette[8] = ColorUtil.rgb(0, 0, 0);
      normalPalette[9] = ColorUtil.rgb(0, 0, 0);
      normalPalette[10] = ColorUtil.rgb(79, 79, 79);
      normalPalette[11] = ColorUtil.rgb(122, 122, 122);
      normalPalette[12] = ColorUtil.rgb(195, 199, 247);
      normalPalette[13] = ColorUtil.rgb(255, 255, 255);
      normalPalette[14] = ColorUtil.rgb(95, 99, 147);
      normalPalette[15] = ColorUtil.rgb(255, 255, 255);
      normalPalette[16] = ColorUtil.rgb(50, 50, 50);
      normalPalette[17] = ColorUtil.rgb(0, 0, 0);
      normalPalette[18] = ColorUtil.rgb(255, 255, 255);
      normalPalette[19] = ColorUtil.rgb(0, 0, 0);
      normalPalette[20] = ColorUtil.rgb(164, 164, 164);
      normalPalette[21] = ColorUtil.rgb(0, 0, 0);
      normalPalette[22] = ColorUtil.rgb(50, 50, 50);
      normalPalette[23] = ColorUtil.rgb(240, 240, 240);
      normalPalette[24] = ColorUtil.rgb(115, 115, 155);
      normalPalette[25] = ColorUtil.rgb(6, 68, 111);
      normalPalette[26] = ColorUtil.rgb(39, 151, 193);
      normalPalette[27] = ColorUtil.rgb(25, 133, 181);
      normalPalette[28] = ColorUtil.rgb(13, 112, 165);
      normalPalette[29] = ColorUtil.rgb(5, 87, 144);
      normalPalette[30] = ColorUtil.rgb(121, 121, 121);
      normalPalette[31] = ColorUtil.rgb(63, 63, 63);
      normalPalette[32] = ColorUtil.rgb(178, 178, 178);
      normalPalette[33] = ColorUtil.rgb(156, 154, 156);
      normalPalette[34] = ColorUtil.rgb(255, 253, 138);
      normalPalette[35] = ColorUtil.rgb(255, 175, 0);
      normalPalette[36] = ColorUtil.rgb(255, 255, 255);
      normalPalette[37] = ColorUtil.rgb(255, 194, 63);
      normalPalette[39] = ColorUtil.rgb(184, 184, 192);
      normalPalette[40] = ColorUtil.rgb(40, 56, 90);
      normalPalette[41] = ColorUtil.rgb(74, 81, 107);
      normalPalette[42] = ColorUtil.rgb(123, 125, 148);
      normalPalette[43] = ColorUtil.rgb(255, 255, 255);
      normalPalette[44] = ColorUtil.rgb(2, 91, 3);
      normalPalette[45] = ColorUtil.rgb(19, 31, 40);
      normalPalette[46] = ColorUtil.rgb(255, 255, 255);
      normalPalette[47] = ColorUtil.rgb(0, 0, 0);
      normalPalette[48] = ColorUtil.rgb(206, 206, 206);
      normalPalette[49] = ColorUtil.rgb(222, 222, 222);
      normalPalette[50] = ColorUtil.rgb(219, 219, 219);
      normalPalette[51] = ColorUtil.rgb(190, 190, 190);
      normalPalette[52] = ColorUtil.rgb(170, 170, 170);
      normalPalette[53] = ColorUtil.rgb(153, 153, 153);
      normalPalette[54] = ColorUtil.rgb(118, 118, 118);
      normalPalette[55] = ColorUtil.rgb(246, 171, 14);
      normalPalette[56] = ColorUtil.rgb(249, 196, 86);
      normalPalette[57] = ColorUtil.rgb(247, 198, 78);
      normalPalette[58] = ColorUtil.rgb(233, 151, 16);
      normalPalette[59] = ColorUtil.rgb(220, 140, 19);
      normalPalette[60] = ColorUtil.rgb(198, 129, 20);
      normalPalette[61] = ColorUtil.rgb(142, 94, 14);
    	// The alternate table copies the normal one except at indexes 1, 2, 8, 10, 18, 19, 20, 21,
    	// 36, 39 and 47. At those indexes black entries become white or near-white, several light
    	// entries become (24, 24, 48), and the greys at 10 and 39 change shade.
    	alternatePalette[0] = ColorUtil.rgb(255, 0, 0);
    	alternatePalette[1] = ColorUtil.rgb(24, 24, 48);
    	alternatePalette[2] = ColorUtil.rgb(255, 255, 255);
    	alternatePalette[3] = ColorUtil.rgb(0, 0, 0);
    	alternatePalette[4] = ColorUtil.rgb(246, 171, 14);
    	alternatePalette[5] = ColorUtil.rgb(0, 0, 0);
    	alternatePalette[6] = ColorUtil.rgb(255, 255, 255);
    	alternatePalette[7] = ColorUtil.rgb(231, 149, 17);
    	alternatePalette[8] = ColorUtil.rgb(255, 255, 255);
    	alternatePalette[9] = ColorUtil.rgb(0, 0, 0);
    	alternatePalette[10] = ColorUtil.rgb(200, 200, 200);
    	alternatePalette[11] = ColorUtil.rgb(122, 122, 122);
    	alternatePalette[12] = ColorUtil.rgb(195, 199, 247);
    	alternatePalette[13] = ColorUtil.rgb(255, 255, 255);
    	alternatePalette[14] = ColorUtil.rgb(95, 99, 147);
    	alternatePalette[15] = ColorUtil.rgb(255, 255, 255);
    	alternatePalette[16] = ColorUtil.rgb(50, 50, 50);
    	alternatePalette[17] = ColorUtil.rgb(0, 0, 0);
    	alternatePalette[18] = ColorUtil.rgb(24, 24, 48);
    	alternatePalette[19] = ColorUtil.rgb(255, 255, 255);
    	alternatePalette[20] = ColorUtil.rgb(24, 24, 48);
    	alternatePalette[21] = ColorUtil.rgb(250, 250, 250);
    	alternatePalette[22] = ColorUtil.rgb(50, 50, 50);
    	alternatePalette[23] = ColorUtil.rgb(240, 240, 240);
    	alternatePalette[24] = ColorUtil.rgb(115, 115, 155);
    	alternatePalette[25] = ColorUtil.rgb(6, 68, 111);
    	alternatePalette[26] = ColorUtil.rgb(39, 151, 193);
    	alternatePalette[27] = ColorUtil.rgb(25, 133, 181);
    	alternatePalette[28] = ColorUtil.rgb(13, 112, 165);
    	alternatePalette[29] = ColorUtil.rgb(5, 87, 144);
    	alternatePalette[30] = ColorUtil.rgb(121, 121, 121);
    	alternatePalette[31] = ColorUtil.rgb(63, 63, 63);
    	alternatePalette[32] = ColorUtil.rgb(178, 178, 178);
    	alternatePalette[33] = ColorUtil.rgb(156, 154, 156);
    	alternatePalette[34] = ColorUtil.rgb(255, 253, 138);
    	alternatePalette[35] = ColorUtil.rgb(255, 175, 0);
    	alternatePalette[36] = ColorUtil.rgb(24, 24, 48);
    	alternatePalette[37] = ColorUtil.rgb(255, 194, 63);
    	alternatePalette[39] = ColorUtil.rgb(128, 128, 128);
    	alternatePalette[40] = ColorUtil.rgb(40, 56, 90);
    	alternatePalette[41] = ColorUtil.rgb(74, 81, 107);
    	alternatePalette[42] = ColorUtil.rgb(123, 125, 148);
    	alternatePalette[43] = ColorUtil.rgb(255, 255, 255);
    	alternatePalette[44] = ColorUtil.rgb(2, 91, 3);
    	alternatePalette[45] = ColorUtil.rgb(19, 31, 40);
    	alternatePalette[46] = ColorUtil.rgb(255, 255, 255);
    	alternatePalette[47] = ColorUtil.rgb(255, 255, 255);
    	alternatePalette[48] = ColorUtil.rgb(206, 206, 206);
    	alternatePalette[49] = ColorUtil.rgb(222, 222, 222);
    	alternatePalette[50] = ColorUtil.rgb(219, 219, 219);
    	alternatePalette[51] = ColorUtil.rgb(190, 190, 190);
    	alternatePalette[52] = ColorUtil.rgb(170, 170, 170);
    	alternatePalette[53] = ColorUtil.rgb(153, 153, 153);
    	alternatePalette[54] = ColorUtil.rgb(118, 118, 118);
    	alternatePalette[55] = ColorUtil.rgb(246, 171, 14);
    	alternatePalette[56] = ColorUtil.rgb(249, 196, 86);
    	alternatePalette[57] = ColorUtil.rgb(247, 198, 78);
    	alternatePalette[58] = ColorUtil.rgb(233, 151, 16);
    	alternatePalette[59] = ColorUtil.rgb(220, 140, 19);
    	alternatePalette[60] = ColorUtil.rgb(198, 129, 20);
    	alternatePalette[61] = ColorUtil.rgb(142, 94, 14);
    	// default to normal
    	paletteActive = true;
  }

  /**
   * Example: colorAt(1) gives white from the normal table and (24, 24, 48) from the alternate;
   * colorAt(9) is black in both.
   */
  public static final int colorAt(int index) {
    return paletteActive ? normalPalette[index] : alternatePalette[index];
  }

  public static final boolean isPaletteActive() {
    return paletteActive;
  }

  // Switches palettes and repaints the current page when the choice changed.
  public static final void setPaletteActive(boolean active) {
    boolean changed = false;
    // Only the compare-and-set runs under PageManager's paint lock; the screen clear below happens
    // after the lock is released.
    synchronized (PageManager.getPaintLock()) {
      if (paletteActive != active) {
        paletteActive = active;
        changed = true;
      }
    }
    // Setting the value already in use does nothing; with no current page the flag still changes,
    // but nothing is cleared.
    if (changed) {
      if (PageManager.getCurrentPage() != null)
        PageManager.clearScreen();
    }
  }
}
