package features;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.navapp.MainMenuPage;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageHolder;

import harness.Phone;

/** What the top page shows, read through the page's own parts, and the program's ways in. */
public final class Screen {

    private Screen() {
    }

    /** Back to the main menu, page by page, as the Back key goes. */
    public static void home() throws Exception {
        Phone.waitFor("the main menu", 20000, () -> {
            if (!(Phone.page() instanceof MainMenuPage)) {
                PageManager.popPage();
            }
            return Phone.page() instanceof MainMenuPage;
        });
    }

    /** Runs a command the way a menu entry runs it. */
    public static void open(Page command) {
        Platform.getActiveNavApp().onItemSelected(command);
    }

    /** Waits until the top page is of the given class and not the page seen before. */
    public static ContainerPanel next(final ContainerPanel before, final Class type) throws Exception {
        Phone.waitFor(type.getName(), 20000, new Phone.Condition() {
            public boolean holds() {
                return Phone.page() != before && type.isInstance(Phone.page());
            }
        });
        return Phone.page();
    }

    /** Every text the top page holds (labels, wrapped lines, records), run together. */
    public static String text() {
        StringBuilder sb = new StringBuilder();
        collect(Phone.page(), 5, sb, new IdentityHashMap<Object, Boolean>());
        return sb.toString();
    }

    private static void collect(Object o, int depth, StringBuilder sb, Map<Object, Boolean> seen) {
        if (o == null || depth < 0 || seen.put(o, Boolean.TRUE) != null) {
            return;
        }
        if (o instanceof String) {
            sb.append(o);
        } else if (o instanceof Vector || o instanceof Object[]) {
            for (Object e : o instanceof Vector ? ((Vector) o).toArray() : (Object[]) o) {
                collect(e, depth - 1, sb, seen);
            }
        } else if (o instanceof java.util.Hashtable) {
            for (Object e : ((java.util.Hashtable) o).values()) {
                collect(e, depth - 1, sb, seen);
            }
        } else if (o.getClass().getName().startsWith("com.garmin.obn.client.")
                && !o.getClass().getName().startsWith("com.garmin.obn.client.sys")) {
            for (Class c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!f.getType().isPrimitive() && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        try {
                            collect(f.get(o), depth - 1, sb, seen);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * What the phone's display shows of the program's screen once the program has painted it anew
     * (the page, then any pop-up over it): ARGB pixels, row by row.
     */
    public static int[] paint() throws Exception {
        int w = PageManager.getScreenWidth();
        int h = PageManager.getScreenHeight();
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        NoUiDisplayComponent shown = (NoUiDisplayComponent) ((EmulatorContext) Phone.field(display,
                J2SEDeviceDisplay.class, "context")).getDisplayComponent();
        final CountDownLatch painted = new CountDownLatch(1);
        DisplayRepaintListener listener = image -> painted.countDown();
        shown.addDisplayRepaintListener(listener);
        try {
            PageManager.markDirty(0, 0, w, h);
            SystemPageHolder.getCurrentPage().repaint();
            painted.await(10, TimeUnit.SECONDS);
        } finally {
            shown.removeDisplayRepaintListener(listener);
        }
        Rectangle at = (Rectangle) Phone.field(display, J2SEDeviceDisplay.class, "displayPaintable");
        return ((BufferedImage) ((J2SEMutableImage) shown.getDisplayImage()).getImage()).getRGB(at.x, at.y, w, h, null, 0, w);
    }

    /** True when the painted screen shows the image's w x h region at (x, y), pixel for pixel, somewhere. */
    public static boolean shows(int[] screen, com.garmin.obn.client.gfx.GfxImage image, int x, int y, int w, int h) {
        int[] region = new int[w * h];
        image.getRGB(region, 0, w, x, y, w, h);
        int sw = PageManager.getScreenWidth();
        for (int top = 0; top + h <= screen.length / sw; top++) {
            for (int left = 0; left + w <= sw; left++) {
                int i = 0;
                while (i < region.length && screen[(top + i / w) * sw + left + i % w] == region[i]) {
                    i++;
                }
                if (i == region.length) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Presses the soft-key entry with the given label on the top page (the Options list entry). */
    public static void softKey(String label) throws Exception {
        ContainerPanel page = Phone.page();
        Field f = ContainerPanel.class.getDeclaredField("listeners");
        f.setAccessible(true);
        for (Object item : ((Vector) f.get(page)).toArray()) {
            if (label.equals(((MenuItem) item).getLabel())) {
                Method m = ContainerPanel.class.getDeclaredMethod("dispatchEvent", MenuItem.class);
                m.setAccessible(true);
                m.invoke(page, item);
                return;
            }
        }
        throw new AssertionError("no soft key '" + label + "' on " + Phone.describe(page));
    }
}
