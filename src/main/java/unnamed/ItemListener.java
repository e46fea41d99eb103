/*
 * Receives changed items, or updated items with bounds and a zoom level.
 */
package unnamed;

import java.util.Vector;

public interface ItemListener {
   void onItemsChanged(Vector items);

   void onItemsUpdated(Vector items, int left, int top, int right, int bottom, int zoomLevel);
}
