package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * Parsed scene data. State is -1 unset, 0 new, 1 loaded, 2 discarded. In states 1 and 2, the
 * getters return empty arrays.
 */
public class TileData {
    protected short[][] pointArrays;
    protected int[] indexes;
    protected String[] names;
    private Feature[] elements;
    protected Vector elementList;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    protected int sizeX;
    protected int sizeY;
    protected int version;
    private int state;

    public TileData() {
        this.elementList = new Vector();
        // Bounds start inverted, so the first point sets both min and max.
        this.minX = Integer.MAX_VALUE;
        this.minY = Integer.MAX_VALUE;
        this.maxX = Integer.MIN_VALUE;
        this.maxY = Integer.MIN_VALUE;
        this.version = -1;
        this.state = -1;
    }

    public final boolean isEmpty() {
        // version stays -1 until parsing sets it. reset() restores -1.
        return this.version == -1;
    }

    public TileData(final int minX, final int minY, final int maxX, final int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.names = new String[0];
        this.indexes = new int[0];
        this.elementList = new Vector();
        this.state = -1;
    }

    public final void markLoaded() {
        this.state = 1;
    }

    public final void markNew() {
        this.state = 0;
    }

    public final void markDiscarded() {
        this.state = 2;
    }

    public final boolean isFinal() {
        return this.state == 1 || this.state == 2;
    }

    public final int[] getIndexes() {
        return (this.indexes != null && this.state != 1 && this.state != 2 && this.indexes.length > 0) ? this.indexes : new int[0];
    }

    public final int getSizeX() {
        return this.sizeX;
    }

    public final int getSizeY() {
        return this.sizeY;
    }

    public final Feature[] getElements() {
        if (this.state != 1 && this.state != 2) {
            // Built once from elementList. Later additions are seen only while the cached array is
            // empty.
            if (this.elements == null || this.elements.length == 0) {
                this.elements = new Feature[this.elementList.size()];
                this.elementList.copyInto(this.elements);
            }
            return this.elements;
        }
        return new Feature[0];
    }

    /**
     * Takes max before min, unlike getBounds, which returns minX, minY, maxX, maxY.
     */
    public final void setBounds(final int maxX, final int maxY, final int minX, final int minY) {
        this.maxX = maxX;
        this.maxY = maxY;
        this.minX = minX;
        this.minY = minY;
    }

    public final int[] getBounds() {
        final int[] array;
        (array = new int[4])[0] = this.minX;
        array[1] = this.minY;
        array[2] = this.maxX;
        array[3] = this.maxY;
        return array;
    }

    public final String[] getNames() {
        return (this.state != 1 && this.state != 2) ? this.names : new String[0];
    }

    public final short[][] getPointArrays() {
        return (this.state != 1 && this.state != 2) ? this.pointArrays : new short[0][];
    }

    public static TileData read(final InputStream inputStream) {
        final TileData tileData = new TileData();
        final SceneParser sceneParser;
        return (sceneParser = new SceneParser()).parse(tileData, inputStream);
    }

    public final void reset() {
        // Sets state 1, so the getters return empty arrays afterwards.
        this.state = 1;
        this.version = -1;
        this.elementList = new Vector();
        this.names = new String[0];
        this.elements = null;
        this.indexes = new int[0];
    }
}
