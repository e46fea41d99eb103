/*
 * Gives items a natural order by an integer primary key, and loads a set of shared text metrics
 * once when the class initializes. compareTo looks only at the primary key, while toString shows
 * both keys in parentheses after the name part.
 */
package unnamed;

/**
 * Base class for items that are ordered by a primary key.
 */
public abstract class AbstractItem implements Orderable {
    private int secondaryKey = -1;
    private int primaryKey = -1;
    protected static final TextMetrics defaultFont = FontUtil.getDefaultFont();
    protected static final TextMetrics boldFont = FontUtil.getFont(0, 0, 8);


    private static int defaultSpacing;
    protected static TextMetrics largeFont;
    protected static TextMetrics smallFont;
    protected static TextMetrics mediumFont;

    static {
        FontUtil.getFont(0, 1, 0);
        defaultSpacing = 4;
        // If loading any of these three fonts fails, the exception is swallowed and that font and
        // any later ones in the block stay null.
        try {
            largeFont = FontUtil.getFont(256, 0, 8);
            smallFont = FontUtil.getFont(129, 0, 8);
            mediumFont = FontUtil.getFont(129, 0, 8);
        } catch (Exception e) {
        }
    }


    /**
     * Any object that is not an AbstractItem gives -1. Keys are compared with explicit branches
     * instead of subtraction, so extreme values cannot overflow.
     */
    public final int compareTo(Object o) {
        int comparison = -1;

        if (o instanceof AbstractItem) {
            AbstractItem item = (AbstractItem) o;
            int otherPrimaryKey = item.primaryKey;

            comparison = primaryKey < otherPrimaryKey ? -1 : (primaryKey == otherPrimaryKey ? 0 : 1);
        }

        return comparison;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append((String) null);
        buf.append(" (");
        buf.append(primaryKey);
        buf.append("|").append(secondaryKey);
        buf.append(")");

        return buf.toString();
    }
}
