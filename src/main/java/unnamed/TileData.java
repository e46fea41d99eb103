/*
 * Holds arrays and feature records produced by SceneParser, plus bounds, header values and a
 * version; read() parses a stream into a new instance in one step. Callers bracket loading with
 * beginLoad and then finishLoad or cancelLoad. The points, features, names and key-index getters
 * check the state, so readers get empty arrays while data is pending or cancelled. getBounds
 * ignores the state.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * Parsed scene data. State is -1 unset, 0 loaded, 1 pending (a load is under way, or reset
 * released the data), 2 cancelled. In states 1 and 2, the getters return empty arrays.
 */
public class TileData {
    protected short[][] shortPairs;
    protected int[] points;
    protected String[] strings;
    private Feature[] elements;
    protected Vector records;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    protected int headerCode;
    protected int flags;
    protected int version;
    private int state;

    /**
     * Bounds start inverted, with min at Integer.MAX_VALUE and max at MIN_VALUE, while shortPairs,
     * points and strings stay null.
     */
    public TileData() {
        this.records = new Vector();
        this.minX = Integer.MAX_VALUE;
        this.minY = Integer.MAX_VALUE;
        this.maxX = Integer.MIN_VALUE;
        this.maxY = Integer.MIN_VALUE;
        this.version = -1;
        this.state = -1;
    }

    public final boolean isValid() {
        // version stays -1 until a version tag is parsed. reset() restores -1.
        return this.version != -1;
    }

    public final int getVersion() {
        return this.version;
    }

    /**
     * Unlike the default constructor, strings and points start as empty arrays; shortPairs stays
     * null.
     */
    public TileData(final int minX, final int minY, final int maxX, final int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.strings = new String[0];
        this.points = new int[0];
        this.records = new Vector();
        this.version = -1;
        this.state = -1;
    }

    public final void beginLoad() {
        this.state = 1;
    }

    public final void finishLoad() {
        this.state = 0;
    }

    public final void cancelLoad() {
        this.state = 2;
    }

    public final boolean isPending() {
        return this.state == 1 || this.state == 2;
    }

    public final int[] getCoordinates() {
        // Also returns a fresh empty array when points is null or empty, so callers need no null
        // check.
        return (this.points != null && this.state != 1 && this.state != 2 && this.points.length > 0) ? this.points : new int[0];
    }

    public final int getHeaderCode() {
        return this.headerCode;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final Feature[] getFeatures() {
        if (this.state != 1 && this.state != 2) {
            // Built once from records. Later additions are seen only while the cached array is
            // empty.
            if (this.elements == null || this.elements.length == 0) {
                this.elements = new Feature[this.records.size()];
                this.records.copyInto(this.elements);
            }
            return this.elements;
        }
        return new Feature[0];
    }

    /**
     * Takes max before min, while getBounds returns min first: minX, minY, maxX, maxY.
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
        return (this.state != 1 && this.state != 2) ? this.strings : new String[0];
    }

    public final short[][] getKeyIndex() {
        // In states -1 and 0 this returns shortPairs as stored, which is null if nothing set it.
        return (this.state != 1 && this.state != 2) ? this.shortPairs : new short[0][];
    }

    public static TileData read(final InputStream inputStream) {
        final TileData tileData = new TileData();
        return new SceneParser().parse(tileData, inputStream);
    }

    public final void reset() {
        // Sets state 1 (pending), so the getters return empty arrays until the data is loaded again.
        this.state = 1;
        // Leaves shortPairs, bounds, headerCode and flags unchanged; only version, records,
        // strings, elements and points are replaced.
        this.version = -1;
        this.records = new Vector();
        this.strings = new String[0];
        this.elements = null;
        this.points = new int[0];
    }
}
