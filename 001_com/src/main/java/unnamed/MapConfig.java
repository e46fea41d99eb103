/*
 * Holds the map zoom levels and a configuration version string, both built once in the static
 * initializer. It tries to load a bundled basemap, sizes ten ScaledBounds levels to the screen's
 * aspect ratio, sets how many count as usable, shrinks them on low-memory devices, and then folds
 * level extents and 3D settings into the version string. getLevel and getVersion only read these
 * results.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.SysModule;
import java.io.IOException;
import java.io.InputStream;

public final class MapConfig {
    public static ScaledBounds[] levels;
    public static int levelCount;
    private static TileBundle basemap;
    private static String version;

    static {
        try {
            // Any failure is swallowed, leaving basemap null so only eight levels count as usable.
            loadBasemap();
        } catch (Exception _ex) {
        }
        int width = DeviceInfo.getInstance().getWidth();
        int height = DeviceInfo.getInstance().getHeight();
        // A zero dimension would divide by zero in the level sizes below; 1 by 1 gives a square
        // ratio instead.
        if (width == 0 || height == 0) {
            width = 1;
            height = 1;
        }
        // Each level pairs fixed extents with ones scaled by height/width; on a 240 by 320 screen
        // the first level's 150000 becomes 320*150000/240 = 200000. The last entry is counted only
        // when the basemap loaded.
        levels = (new ScaledBounds[]{new ScaledBounds(height * 150000L / width, 150000L, height * 45000L / width, 45000L, "Xtreme", true), new ScaledBounds(height * 150000L / width, 150000L, height * 100000L / width, 100000L, "Xtreme", true), new ScaledBounds(height * 600000L / width, 600000L, height * 200000L / width, 200000L, "High", true), new ScaledBounds(height * 600000L / width, 600000L, height * 300000L / width, 300000L, "High", true), new ScaledBounds(height * 1200000L / width, 1200000L, height * 400000L / width, 400000L, "Medium", true), new ScaledBounds(height * 1200000L / width, 1200000L, height * 800000L / width, 800000L, "Medium", true), new ScaledBounds(5000000L * (long) height / (long) width, 5000000L, 2500000L * (long) height / (long) width, 2500000L, "Low", true), new ScaledBounds(60000000L * (long) height / (long) width, 60000000L, 20000000L * (long) height / (long) width, 20000000L, "Lowest", true), new ScaledBounds(60000000L * (long) height / (long) width, 60000000L, 40000000L * (long) height / (long) width, 40000000L, "Lowest", true), new ScaledBounds(200000000L * (long) height / (long) width, 200000000L, 200000000L * (long) height / (long) width, 200000000L, "Basemap", true)});
        if (basemap != null) {
            levelCount = 9;
        } else {
            levelCount = 8;
        }
        // Below 2467840 bytes of total memory each usable level's four extents drop to three
        // quarters, e.g. 150000 to 112500; this happens before the version string is built, so the
        // string reflects the reduced extents.
        if (Runtime.getRuntime().totalMemory() < 2467840L) {
            int i = 0;
            do {
                if (i >= levelCount) {
                    break;
                }
                levels[i].halfWidth = (int) (levels[i].halfWidth * 3L) / 4;
                levels[i].halfHeight = (int) (levels[i].halfHeight * 3L) / 4;
                levels[i].maxHalfWidth = (int) (levels[i].maxHalfWidth * 3L) / 4;
                levels[i].maxHalfHeight = (int) (levels[i].maxHalfHeight * 3L) / 4;
                i++;
            } while (true);
        } else {
            Logger.getInstance().info((new StringBuffer()).append("Total Memory: ").append(Runtime.getRuntime().totalMemory()).toString());
        }
        float f = ThreedConfig.threedScale;
        version = (new StringBuffer()).append("1.1.0,").append((int) (6000F * f)).append(",").append((int) (6000F * f)).append(",").append((int) (f * 0.0F)).append(",").append((int) (f * 0.0F)).append(",").append(ThreedConfig.threedOutlines).append(",").append((int) (ThreedConfig.maxSegmentLength * f)).append(",").append("30,55,20,45,12,12,15,35,15,35,").append((225000F / levels[0].maxHalfWidth) * f).append(",").append("30,55,20,45,12,12,15,35,15,35,").append((600000F / levels[2].maxHalfWidth) * f).append(",").append("30,55,20,45,12,12,15,35,15,35,").append((960000F / levels[4].maxHalfWidth) * f).append(",").append("30,55,20,45,12,12,15,35,15,35,").append((5600000F / levels[6].maxHalfWidth) * f).append(",").append("30,55,20,45,24,24,15,35,15,35,").append((35000000F / levels[7].maxHalfWidth) * f).append(",").append("30,55,20,45,24,24,15,35,15,35,").append((60000000F / levels[9].maxHalfWidth) * f).append(",").toString();
    }

    /**
     * Parses the resource at most once and caches it; returns null when the resource is absent,
     * and read or parse errors propagate to the caller.
     */
    static TileBundle loadBasemap()
            throws IOException, FormatException {
        if (basemap == null) {
            InputStream inputstream = SysModule.getResourceStream("/basemap.map");
            if (inputstream != null) {
                basemap = TileBundle.parse(inputstream);
            }
        }
        return basemap;
    }

    public static ScaledBounds getLevel(int map) {
        // Only the low eight bits of the argument select the level.
        return levels[map & 0xff];
    }

    public static String getVersion() {
        return version;
    }
}
