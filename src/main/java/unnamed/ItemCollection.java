package unnamed;

import java.util.Vector;

/**
 * The <code>ItemCollection</code> class allows grouping of different types
 * of map items into a single item.
 * The items array must be set or <code>NullPointerException</code> may be
 * thrown.
 */
public class ItemCollection implements ItemListener {

    /**
     * The map items of the <code>ItemCollection</code>.
     */
    protected MapPoi[] items;

    /**
     * Protected constructor creating an <code>ItemCollection</code> without any
     * items.
     * This is useful to allow inheriting classes to pass their data
     * structures properly to the super class.
     */
    protected ItemCollection () {
    }

    /**
     * This constructor creates an <code>ItemCollection</code> that has a single
     * map item as its item.
     *
     * @param poi the map item the <code>ItemCollection</code> will hold
     */
    public ItemCollection (MapPoi poi) {
        // The collection always holds exactly this one item.
        items = new MapPoi[] { poi };
    }

    /**
     * This constructor creates an <code>ItemCollection</code> that has several
     * map items as its items.
     *
     * @param items the array of map items the <code>ItemCollection</code> will
     * hold
     */
    public ItemCollection (MapPoi[] items) {
        // The array is stored, not copied, so later changes to the caller's array show up here. A
        // null array makes both listener methods throw.
        this.items = items;
    }

    /**
     * Adds all map items of this collection to the list.
     *
     * @param changes list of map items that need to be redrawn
     */
    public final void onItemsChanged (Vector changes) {
        // An empty array adds nothing.
        for (int i = 0; i < items.length; i++) {
            changes.addElement(items[i]);
        }
    }

    /**
     * Adds the map items whose position lies within the given bounds
     * to the list.
     *
     * @param changes list of items that need to be redrawn
     * @param ulLat latitude of the upper left corner of the map
     * @param ulLon longitude of the upper left corner of the map
     * @param lrLat latitude of the lower right corner of the map
     * @param lrLon longitude of the lower right corner of the map
     * @param mapScale scale of the visible updated map
     */
    public final void onItemsUpdated (Vector changes, int ulLat, int ulLon,
       int lrLat, int lrLon, int mapScale) {
       // Both bounds are inclusive, and the upper-left values must be the smaller ones. For
       // example, lat 5 is added for ulLat=0 and lrLat=10, but nothing matches if ulLat=10 and
       // lrLat=0.
       for (int i = 0; i < items.length; i++) {
		  MapPoi poi = items[i];
          // position[0] is compared as latitude and position[1] as longitude.
          int position[] = poi.getPosition();
          if (position[0] >= ulLat && position[0] <= lrLat) { 
        	  if (position[1] >= ulLon && position[1] <= lrLon) {
        		  changes.addElement(poi);
        	  }
          }
       }
    }
}
