package unnamed;

import java.util.Vector;

public class FeatureArray implements ListRenderer {
    /**
     * Subclasses using the no-argument constructor must set this before update or layout run.
     */
    protected MapPoi[] elements;

    // This provided to help subclasses. It's up to them to set elements
    protected FeatureArray() {
    }

    public FeatureArray(MapPoi p){
        this.elements = new MapPoi[] { p };
    }

    public FeatureArray(MapPoi[] elements) {
        this.elements = elements;
    }

    public final void update(Vector v){
        /* Gather up everything in the array */
        for (final MapPoi element : this.elements) {
            v.addElement(element);
        }
    }

    /**
     * Keeps elements whose position lies inside the box, bounds included; position index 0 is
     * compared with longitude, index 1 with latitude.
     */
    public final void layout(Vector v, int minLongitude, int minLat, int maxLongitude, int maxLat, int details){
        /* Select out only the locations in the map view */
        for (final MapPoi mapPoi : this.elements) {
            final int[] fp;
            if ((fp = mapPoi.getPosition())[0] >= minLongitude
                    && fp[0] <= maxLongitude
                    && fp[1] >= minLat
                    && fp[1] <= maxLat) {
                v.addElement(mapPoi);
            }
        }
    }
}
