/*
 * Builds a fixed table of ten zoom levels at class load, with spans scaled to the screen's aspect
 * ratio. It sets how many levels are usable from whether the basemap resource loaded, and shrinks
 * them on low-memory devices. It also composes a rendering-parameter string from the display scale
 * factors.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Displayable;

import com.garmin.obn.client.sys.DebugLog;
import com.garmin.obn.client.sys.Diagnostics;

public final class ZoomLevels {

	public static SizeInfo[] levels;
	public static int levelCount;
	private static String versionString;
	private static MapData basemap;

	static {
		// A failed basemap load is swallowed; basemap then stays null and the level count below is
		// reduced.
		try {
			loadBasemap();
		} catch (final Exception ex) {

		}
		final int width = ((Displayable) ScreenProvider.getScreen()).getWidth();
		final int height = ((Displayable) ScreenProvider.getScreen())
				.getHeight();
		// an unknown screen size counts as a square
		final boolean noSize = width == 0 || height == 0;
		final int WIDTH = noSize ? 1 : width;
		final int HEIGHT = noSize ? 1 : height;
		// In each pair, the first value is the second scaled by height over width, e.g. on a
		// 240x320 screen 150000 becomes 200000. The long literals keep the larger products in 64
		// bits.
		levels = new SizeInfo[] {
				new SizeInfo(150000 * HEIGHT / WIDTH, 150000, 45000 * HEIGHT / WIDTH, 45000, "Xtreme", true),
				new SizeInfo(150000 * HEIGHT / WIDTH, 150000, 100000 * HEIGHT / WIDTH, 100000, "Xtreme", true),
				new SizeInfo(600000 * HEIGHT / WIDTH, 600000, 200000 * HEIGHT / WIDTH, 200000, "High", true),
				new SizeInfo(600000 * HEIGHT / WIDTH, 600000, 300000 * HEIGHT / WIDTH, 300000, "High", true),
				new SizeInfo(1200000 * HEIGHT / WIDTH, 1200000, 400000 * HEIGHT / WIDTH, 400000, "Medium", true),
				new SizeInfo(1200000 * HEIGHT / WIDTH, 1200000, 800000 * HEIGHT / WIDTH, 800000, "Medium", true),
				new SizeInfo(5000000L * HEIGHT / WIDTH, 5000000L, 2500000L * HEIGHT / WIDTH, 2500000L, "Low", true),
				new SizeInfo(60000000L * HEIGHT / WIDTH, 60000000L, 20000000L * HEIGHT / WIDTH, 20000000L, "Lowest", true),
				new SizeInfo(60000000L * HEIGHT / WIDTH, 60000000L, 40000000L * HEIGHT / WIDTH, 40000000L, "Lowest", true),
				new SizeInfo(200000000L * HEIGHT / WIDTH, 200000000L, 200000000L * HEIGHT / WIDTH, 200000000L,
						"Basemap", true),
		};
		// With a basemap, 9 of the 10 levels are counted; without one, 8.
		if (basemap != null) {
			levelCount = ZoomLevels.levels.length - 1;
		} else {
			levelCount = ZoomLevels.levels.length - 2;
		}

		final long TOTAL_MEMORY = Runtime.getRuntime().totalMemory();
		// 2410 << 10 is 2,467,840 bytes. Below that, the first levelCount entries are cut to three
		// quarters, e.g. 150000 becomes 112500.
		if (TOTAL_MEMORY < 2410 << 10) {
			// low memory: shrink every level to three quarters
			for (int i = 0; i < levelCount; i++) {
				final SizeInfo w = levels[i];
				w.minLatitudeSpan = (int) (w.minLatitudeSpan * 3L) / 4;
				w.minLongitudeSpan = (int) (w.minLongitudeSpan * 3L) / 4;
				w.latitudeSpan = (int) (w.latitudeSpan * 3L) / 4;
				w.longitudeSpan = (int) (w.longitudeSpan * 3L) / 4;
			}
		} else {
			DebugLog.getInstance().log(
					"Total Memory: " + Runtime.getRuntime().totalMemory());
		}

		// The span divisions below read the levels after any low-memory shrink, so those factors
		// grow on small-memory devices.
		final float referenceDpi = DisplayScale.scale;

		// rendering parameters, scaled by the display factor
		versionString = "1.1.0,"
				+ (int) (6000.0F * referenceDpi) + ","
				+ (int) (6000.0F * referenceDpi) + ","
				+ (int) (referenceDpi * 0.0F) + ","
				+ (int) (referenceDpi * 0.0F) + ","
				+ DisplayScale.dpi + ","
				+ (int) (DisplayScale.symbolScale * referenceDpi) + ","
				+ "30,55,20,45,12,12,15,35,15,35,"
				+ 225000.0F / levels[0].latitudeSpan * referenceDpi + ","
				+ "30,55,20,45,12,12,15,35,15,35,"
				+ 600000.0F / levels[2].latitudeSpan * referenceDpi + ","
				+ "30,55,20,45,12,12,15,35,15,35,"
				+ 960000.0F / levels[4].latitudeSpan * referenceDpi + ","
				+ "30,55,20,45,12,12,15,35,15,35,"
				+ 5.6E06F / levels[6].latitudeSpan * referenceDpi + ","
				+ "30,55,20,45,24,24,15,35,15,35,"
				+ 3.5E07F / levels[7].latitudeSpan * referenceDpi + ","
				+ "30,55,20,45,24,24,15,35,15,35,"
				+ 6E07F / levels[9].latitudeSpan * referenceDpi + ",";
	}

	static MapData loadBasemap() {
		// Loaded once. A missing resource leaves the field null, so the next call tries again.
		if (basemap == null) {
			final InputStream in = Diagnostics.openResource("/basemap.map");
			if (in != null) {
				basemap = MapData.read(in);
			}
		}
		return basemap;
	}

	public static SizeInfo getLevel(final int level) {
		// Only the low eight bits of level select the entry, e.g. 257 picks index 1; the masked
		// value must still be below levels.length.
		return levels[level & 0xff];
	}

	public static String getVersionString() {
		return versionString;
	}
}
