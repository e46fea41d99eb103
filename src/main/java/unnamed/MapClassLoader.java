/*
 * Loads the map classes named by system properties, resolving each property to an integer id and
 * each id to a class through Class.forName. The properties Threed-Use-Polygons and Theme are read
 * once, when the class initialises, into static flags; Mpm-Quick-Rendering and the class-id keys
 * are read on every call. The theme flag changes the id-to-class mapping, so it must be set before
 * any class is looked up.
 */
package unnamed;

import com.garmin.obn.client.sys.SystemProperties;

public final class MapClassLoader {

    public static boolean usePolygons = false;
    public static String mapViewName  = "Map-View";
    private static boolean isNuviTheme;

    static {
        SystemProperties.getBooleanOrDefault("Mpm-Quick-Rendering", false);
        try {
            // equalsIgnoreCase gives false for null, so usePolygons is true only when the property
            // reads "TRUE" in any case; a throwing read also leaves it false.
            usePolygons = "TRUE".equalsIgnoreCase(SystemProperties.getValue("Threed-Use-Polygons"));
        } catch (Exception ex) {
            usePolygons = false;
        }
        try {
            // If reading Theme throws, the flag is set true, so the replacement layout is used for
            // ids 0 to 3.
            isNuviTheme = "NUVI".equalsIgnoreCase(SystemProperties.getValue("Theme"));
        } catch (Exception ex) {
            isNuviTheme = true;
        }
    }
    
    public static boolean isQuickRendering() {
       return SystemProperties.getBooleanOrDefault("Mpm-Quick-Rendering", false);
    }

    /**
     * Each of these four accessors resolves the id stored under its own property key; a missing
     * key throws ClassNotFoundException, as an unknown id does.
     */
    public  static Class navigationImplClass() throws ClassNotFoundException {
       return classForKey("Mpm-Impl-Nav");
    }

    public static Class navigationLayoutClass() throws ClassNotFoundException {
       return classForKey("Mpm-Layout-Nav");
    }

    public static Class panImplClass() throws ClassNotFoundException {
       return classForKey("Mpm-Impl-Pan");
    }

    public static Class panLayoutClass() throws ClassNotFoundException {
       return classForKey("Mpm-Layout-Pan");
    }

    public static Class mapEngineClass()   throws ClassNotFoundException {
       return classForId(4);
    }

    public static int getHeadingDeviation() {
       // 0x1000 is passed as the default for a hex-coded property.
       return SystemProperties.getHexValueOrDefault("Mpm-Heading-Deviation", 0x1000);
    }

   private static Class classForKey(String key) throws ClassNotFoundException{
      // A null id means the key is not set, and the error text names the key so the caller can see
      // which property is missing.
      Integer id = SystemProperties.getIntegerValue(key);
      if (id == null)
         throw new ClassNotFoundException(key + " not specified");
      return classForId(id.intValue());
   }

    private static Class classForId(int classId) throws ClassNotFoundException{
        Class clazz = null;

        // the nuvi theme replaces the standard page layouts
        if (isNuviTheme) {
            // With the theme flag set, a layout id of 2 read from Mpm-Layout-Nav becomes 5 and
            // loads DisplayDelegate; ids 4, 6 and 1024 to 1026 are not changed.
            switch (classId) {
                case 0:
                case 1:
                case 3:
                case 2:
                    classId = 5;
            }
        }

        // Ids not listed here throw ClassNotFoundException, and Class.forName throws the same
        // exception when a listed name cannot be loaded.
        switch (classId) {
            case 1024: {
                clazz = Class.forName("com.garmin.obn.client.mpm.threed.Mpm3DView");
                break;
            }
            case 0: {
                clazz = Class.forName("com.garmin.obn.client.mpm.CompactPageLayout");
                break;
            }
            case 2: {
                clazz = Class.forName("com.garmin.obn.client.mpm.LandscapePageLayout");
                break;
            }
            case 3: {
                clazz = Class.forName("com.garmin.obn.client.mpm.PortraitPageLayout");
                break;
            }
            case 4:{
                clazz = Class.forName("unnamed.ee");
                break;
            }
            case 5:{
                clazz = Class.forName("unnamed.DisplayDelegate");
                break;
            }
            case 6:{
                clazz = Class.forName("unnamed.NavigationBar");
                break;
            }
            case 1025:{
                clazz = Class.forName("com.garmin.obn.client.mpm.twod.Mpm2D");
                break;
            }
            case 1: {
                clazz = Class.forName("com.garmin.obn.client.mpm.CompactPlusPageLayout");
                break;
            }
            case 1026:
                clazz = Class.forName("unnamed.TileSource");
                break;
            default:
                throw new ClassNotFoundException("Invalid class id");
        }
        return clazz;
    }
}
