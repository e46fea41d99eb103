/*
 * Keys one map tile request by latitude, longitude and zoom for use in hash-based collections;
 * load asks MapCache to request the tile and fetchTile reads it back.
 */
package unnamed;

final class MdbTileKey {
    private int latitude;
    private int longitude;
    private int mdbZoom;

    public MdbTileKey(NearbySearcher searcher, int lat, int lon, int zoom) {
        this.latitude = lat;
        this.longitude = lon;
        // Only the low 8 bits of the zoom are kept, so a zoom of 256 gives the same key as 0.
        this.mdbZoom = zoom & 255;
    }

    public final void load() {
        com.garmin.obn.client.mapdata.MapCache.getInstance().requestMap(this.latitude, this.longitude, this.mdbZoom, 67174, null);
    }

    public final int hashCode() {
        // Packs latitude bits 20–31 into bits 0–11, longitude bits 20–31 into bits 12–23 and the
        // zoom into bits 24–31; equal keys share all three fields, so they hash alike.
        return this.latitude >> 20 & 4095 | this.longitude >> 8 & 16773120 | this.mdbZoom << 24 & -16777216;
    }

    public final boolean equals(Object object) {
        if (!(object instanceof MdbTileKey)) return false;
        MdbTileKey other = (MdbTileKey)object;
        if (other.latitude == this.latitude && other.longitude == this.longitude && other.mdbZoom == this.mdbZoom) return true;
        return false;
    }

    public final TileData fetchTile() {
        return com.garmin.obn.client.mapdata.MapCache.getInstance().getMap(this.latitude, this.longitude, 67174, this.mdbZoom, null);
    }

    public final String toString() {
        return new StringBuffer().append("{lat = ").append(this.latitude).append(", lon = ").append(this.longitude).append(", mdbZoom = ").append(this.mdbZoom).toString();
    }
}
