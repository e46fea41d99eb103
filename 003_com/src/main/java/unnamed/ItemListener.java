package unnamed;

import java.util.Vector;

public interface ItemListener {
   void onItemsChanged(Vector items);

   void onItemsUpdated(Vector items, int start, int count, int x, int y, int mode);
}
