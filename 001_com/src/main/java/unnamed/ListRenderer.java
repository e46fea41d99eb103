/*
 * Two callbacks: update receives the item vector, and layout also receives the area bounds and the
 * selected index.
 */
package unnamed;

import java.util.Vector;

public interface ListRenderer {
   void update(Vector items);

   void layout(Vector items, int x, int y, int width, int height, int selected);
}
