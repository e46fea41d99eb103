/*
 * Holds a tile's width, height and level, which are fixed at construction. It also holds an array
 * of FieldTriple parts, which stays null until setParts stores the caller's array.
 */
package unnamed;

public final class TileInfo {
    private short width;
    private short height;
    private byte level;
    private FieldTriple[] parts;

    public TileInfo(short w, short h, byte lvl) {
        this.width = w;
        this.height = h;
        this.level = lvl;
    }

    public final short getWidth() {
        return this.width;
    }

    public final short getHeight() {
        return this.height;
    }

    public final byte getLevel() {
        return this.level;
    }

    public final void setParts(FieldTriple[] refs) {
        this.parts = refs;
    }

    public final FieldTriple[] getParts() {
        return this.parts;
    }
}
