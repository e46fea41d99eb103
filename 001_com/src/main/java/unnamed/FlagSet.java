/*
 * Holds a name and an int bitmask; the FLAG_ constants are single-bit values from 1 to 64 that
 * callers combine with bitwise OR, and the two setters add bit 32 or bit 64 to the mask in place.
 */
package unnamed;

public class FlagSet {
    /**
     * Bitmask as passed to the constructor; the setters only add bits and never clear them.
     */
    private int flags;
    private String name;
    public static int FLAG_ONE = 1;
    public static int FLAG_TWO = 2;
    private static int FLAG_ZERO = 0;
    public static int FLAG_FOUR = 4;
    public static int FLAG_EIGHT = 8;
    public static int FLAG_SIXTEEN = 16;
    public static int FLAG_THIRTYTWO = 32;
    public static int FLAG_SIXTYFOUR = 64;
    public static int FLAG_NONE = 0;

    public FlagSet(String name, int flags) {
        this.name = name;
        this.flags = flags;
    }

    public final void setFlagThirtyTwo(boolean flag) {
        this.flags |= FLAG_THIRTYTWO;
    }

    public final void setFlagSixtyFour(boolean flag) {
        this.flags |= FLAG_SIXTYFOUR;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final String getName2() {
        return this.name;
    }

    public final void setName(String n) {
        this.name = n;
    }
}
