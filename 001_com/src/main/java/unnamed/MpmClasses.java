/*
 * Maps configuration entries to map page classes. Each Class getter reads an integer id from a
 * named AppConfig key or uses a fixed id, and loadClassById resolves that id with Class.forName. A
 * theme setting, read once in the static initializer, redirects ids 0 to 3 to id 5, and a polygon
 * setting is exposed as usePolygons. A missing key or an id outside the switch raises
 * ClassNotFoundException.
 */
package unnamed;

import com.garmin.obn.client.sys.AppConfig;

public final class MpmClasses {

    public static String viewName = "Map-View";

    public static boolean usePolygons;

    private static boolean nuviTheme;

    static {
        AppConfig.getBoolean("Mpm-Quick-Rendering", false);
        try {
            // Only the value TRUE, in any case, enables polygons; any exception while reading
            // leaves them off.
            usePolygons = "TRUE".equalsIgnoreCase(AppConfig.getString("Threed-Use-Polygons"));
        } catch (Exception exception) {
            usePolygons = false;
        }
        try {
            // A failed read turns the theme on, unlike the polygon setting, which falls back to
            // off.
            nuviTheme = "NUVI".equalsIgnoreCase(AppConfig.getString("Theme"));
        } catch (Exception exception) {
            nuviTheme = true;
        }
    }

    public static Class getNavClass()
            throws ClassNotFoundException {
        return findClassByKey("Mpm-Impl-Nav");
    }

    public static Class getLayoutNavClass()
            throws ClassNotFoundException {
        return findClassByKey("Mpm-Layout-Nav");
    }

    public static Class getPanClass()
            throws ClassNotFoundException {
        return findClassByKey("Mpm-Impl-Pan");
    }

    public static Class getLayoutPanClass()
            throws ClassNotFoundException {
        return findClassByKey("Mpm-Layout-Pan");
    }

    public static Class getFallbackClass()
            throws ClassNotFoundException {
        // Fixed id 4 lies outside the theme redirect, so it resolves to the same class under
        // either theme.
        return loadClassById(4);
    }

    public static int getHeadingDeviation() {
        // Read through getHexInt, with 4096 as the value when the key gives none.
        return AppConfig.getHexInt("Mpm-Heading-Deviation", 4096);
    }

    public static boolean isQuickRendering() {
        return AppConfig.getBoolean("Mpm-Quick-Rendering", false);
    }

    private static Class findClassByKey(String s)
            throws ClassNotFoundException {
        Integer integer;

        // A missing key yields null and is reported by name, so key Mpm-Impl-Nav gives the message
        // "Mpm-Impl-Nav not specified".
        if ((integer = AppConfig.getInteger(s)) != null) {
            return loadClassById(integer.intValue());
        } else {
            throw new ClassNotFoundException((new StringBuffer()).append(s).append(" not specified").toString());
        }
    }

    private static Class loadClassById(int id)
            throws ClassNotFoundException {
        Object obj = null;
        // The NUVI theme replaces all page layouts with a single one
        if (nuviTheme) {
            // For example, id 2 under the theme becomes 5, so the class for case 5 loads instead
            // of the landscape layout; ids 4, 6 and 1024 to 1026 pass through unchanged.
            switch (id) {
                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                    id = 5;
                    break;

                default:
                    break;
            }
        }
        switch (id) {
            case 0: // '\0'
                obj = Class.forName("com.garmin.obn.client.mpm.CompactPageLayout");
                break;

            case 1: // '\001'
                obj = Class.forName("com.garmin.obn.client.mpm.CompactPlusPageLayout");
                break;

            case 2: // '\002'
                obj = Class.forName("com.garmin.obn.client.mpm.LandscapePageLayout");
                break;

            case 3: // '\003'
                obj = Class.forName("com.garmin.obn.client.mpm.PortraitPageLayout");
                break;

            case 4: // '\004'
                obj = Class.forName("hg");
                break;

            case 5: // '\005'
                obj = Class.forName("cl");
                break;

            case 6: // '\006'
                obj = Class.forName("gr");
                break;

            case 1024:
                obj = Class.forName("io");
                break;

            case 1025:
                obj = Class.forName("com.garmin.obn.client.mpm.twod.Mpm2D");
                break;

            case 1026:
                obj = Class.forName("fq");
                break;

            default:
                throw new ClassNotFoundException("Invalid class id");
        }
        return ((Class) (obj));
    }

}
