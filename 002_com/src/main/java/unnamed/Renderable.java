/*
 * Two drawing callbacks, each given a Vector; one also takes a region.
 */
package unnamed;

import java.util.Vector;

public interface Renderable
{
    public void render(Vector list);

    public void renderRegion(Vector list, int x, int y, int w, int h, int yOff);
}
