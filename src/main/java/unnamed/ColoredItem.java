/*
 * Base for Ordered items that sort by an int priority, with fonts shared by every subclass loaded
 * once when the class initializes. compareTo ranks items by priority alone, and toString shows
 * priority and tag.
 */
package unnamed;

import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.gfx.FontFactory;

/**
 * Base for items ordered by priority, with shared fonts set up once per class.
 */
public abstract class ColoredItem implements Ordered {
    protected static com.garmin.obn.client.gfx.GfxFont smallVectorFont;
    protected static com.garmin.obn.client.gfx.GfxFont smallDigiFont2;
    protected static com.garmin.obn.client.gfx.GfxFont smallDigiFont;
    /**
     * Final fonts are assigned outside the try below, so a failed lookup for them fails class
     * initialization.
     */
    protected static final com.garmin.obn.client.gfx.GfxFont defaultFont;
    protected static final com.garmin.obn.client.gfx.GfxFont smallDeviceFont;
    private static int tieBreakBase;
    private int tag;
    private int priority;

    static {
        defaultFont = FontFactory.getDefaultFont();
        smallDeviceFont = FontFactory.getFont(0, 0, 8);
        FontFactory.getFont(0, 1, 0);
        ColoredItem.tieBreakBase = 4;
        // If a lookup fails, it and any later fonts in this block stay null.
        try {
            ColoredItem.smallVectorFont = FontFactory.getFont(256, 0, 8);
            ColoredItem.smallDigiFont = FontFactory.getFont(129, 0, 8);
            ColoredItem.smallDigiFont2 = FontFactory.getFont(129, 0, 8);
        }
        catch (Exception ex) {}
    }

    public ColoredItem() {
        // Tag and priority both start at -1, so two new items compare equal.
        this.tag = -1;
        this.priority = -1;
    }

    @Override
    public final int compareTo(final Object o) {
        // A null argument or one that is not a ColoredItem gives -1, so this item sorts before it.
        int result = -1;
        if (o instanceof ColoredItem) {
            final int priority = ((ColoredItem)o).priority;
            // Ascending order using comparisons rather than subtraction, which cannot overflow.
            // For example, priorities 1 and 3 give -1.
            result = ((this.priority < priority) ? -1 : ((this.priority == priority) ? 0 : 1));
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuffer sb;
        (sb = new StringBuffer()).append((String)null);
        sb.append(" (");
        sb.append(this.priority);
        sb.append("|").append(this.tag);
        sb.append(")");
        return sb.toString();
    }
}
