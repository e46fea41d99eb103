/*
 * Mutable holder for one route tile: an id plus edge, node, link and index arrays, with per-node
 * slots for raw data and index tables; the setters store the given arrays without copying.
 */
package unnamed;

public final class RouteTileData {
    private short tileId;
    private short[] edgeIds;
    private short[] nodeIds;
    private short[] linkIds;
    private byte[][] tileData;
    private int[][][] tileIndex;
    private short[] indexes;

    public final void setTileId(short tileId) {
        this.tileId = tileId;
    }

    public final short getTileId() {
        return this.tileId;
    }

    public final void setLinkIds(short[] ids) {
        this.linkIds = ids;
    }

    public final short[] getLinkIds() {
        return this.linkIds;
    }

    public final void setNodeIds(short[] ids) {
        this.nodeIds = ids;
        // One data slot and one index slot per node id, each starting null; a repeat call discards
        // earlier slots, and null ids throw NullPointerException.
        this.tileData = new byte[ids.length][];
        this.tileIndex = new int[ids.length][][];
    }

    public final short[] getNodeIds() {
        return this.nodeIds;
    }

    public final void setEdgeIds(short[] ids) {
        this.edgeIds = ids;
    }

    public final short[] getEdgeIds() {
        return this.edgeIds;
    }

    public final byte[][] getTileData() {
        return this.tileData;
    }

    public final int[][][] getTileIndex() {
        return this.tileIndex;
    }

    public final void setIndexes(short[] indexes) {
        this.indexes = indexes;
    }

    public final short[] getIndexes() {
        return this.indexes;
    }
}
