/*
 * Draws a map state's points of interest and records each one's screen rectangle so later taps can
 * be matched to items. draw fills two parallel arrays, m_items and m_bounds (four ints per item:
 * left, top, right, bottom), with regular points first and alternatives after. itemsAt tests a
 * point against the first m_count rectangles, so it reflects the last draw, and clear makes it
 * find nothing until the next draw.
 */
package unnamed;

import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.GfxModule;
import com.garmin.obn.client.gfx.MidpGfx;

import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Draws map points of interest as sprites or pushpin icons and finds the
 * items at a given screen position.
 */
public final class PushpinOverlay
{
   /**
    * Loaded once and shared by every instance; it is drawn for any item without its own icon.
    */
   private static GfxImage s_pushpinIcon;

   private MapPoi[] m_items;
   private int[] m_bounds;
   private int m_count;
   private int m_yOffset = 0;

   public PushpinOverlay()
   {
      try
      {
         if (s_pushpinIcon == null)
            s_pushpinIcon = GfxModule.loadImageFromPath("/pushpin_24x24.png");
      }
      catch (IOException ioe)
      {
         // A missing icon makes construction fail with an unchecked exception carrying only the
         // message.
         throw new RuntimeException(ioe.getMessage());
      }
      m_items = new MapPoi[25];
      // Four bound slots per item slot, so 25 items give 100 ints.
      m_bounds = new int[m_items.length << 2];
   }

   /**
    * Draws the points of interest and alternative points of interest.
    */
   public final void draw(MapViewState mapState, IntGrid mapGrid, MidpGfx gfx, int dx, int dy)
   {
      int poiCount = mapState.getPoiCount();
      int altCount = mapState.getAlternativePoiCount();
      m_count = poiCount + altCount;
      // The arrays only grow and are replaced without copying, because each draw rewrites every
      // slot below m_count before itemsAt reads them.
      if (m_items.length < m_count)
      {
         m_items = new MapPoi[m_count];
         m_bounds = new int[m_count << 2];
      }
      for (int i = 0; i < poiCount; i++)
         drawItem(mapGrid, gfx, dx, dy, mapState.getPoi(i), i);
      // Alternatives follow the regular points; for example, 3 points and 2 alternatives fill
      // indices 0-2, then 3-4.
      for (int i = 0; i < altCount; i++)
         drawItem(mapGrid, gfx, dx, dy, mapState.getAlternativePoi(i), poiCount + i);
   }
   
   private void drawItem(IntGrid mapGrid, MidpGfx gfx, int dx, int dy, MapPoi poi, int index)
   {
      int[] coords = mapGrid.convert(poi.getPosition());
      m_items[index] = poi;
      int halfRowHeight = TrafficIcons.getRowHeight() >> 1; 
      int[] anchor = poi.getAnchor();
      if (anchor != null)
      {
         TrafficIcons.drawSeverityRow(gfx, anchor[0], anchor[1], coords[0] + dx, coords[1] + dy);
         // Anchored items get a square of the traffic row height centred on the unshifted point:
         // dx and dy are not added here, but m_yOffset is.
         m_bounds[index << 2] = coords[0] - halfRowHeight;
         m_bounds[(index << 2) + 1] = coords[1] - halfRowHeight + m_yOffset;
         m_bounds[(index << 2) + 2] = coords[0] + halfRowHeight;
         m_bounds[(index << 2) + 3] = coords[1] + halfRowHeight + m_yOffset;
      }
      else
      {
         GfxImage pushpinIcon = s_pushpinIcon;
         GfxImage customIcon;
         int startX, endX;
         if ((customIcon = poi.getIcon()) != null)
         {
            pushpinIcon = customIcon;
            startX = coords[0] + dx;
            endX = startX + customIcon.getWidth();
         }
         else
         {
            // The default pushpin starts 8 pixels left of the point and its right edge is trimmed
            // by 8; for x=100, dx=0 and a 24-pixel icon, this gives 92 to 108.
            startX = coords[0] - 8 + dx;
            endX = startX + pushpinIcon.getWidth() - 8;
         }
         // anchor flags
         gfx.drawImage(pushpinIcon, startX, coords[1] + dy, Graphics.BOTTOM | Graphics.LEFT);
         m_bounds[index << 2] = startX;
         m_bounds[(index << 2) + 1] = coords[1] + dy - pushpinIcon.getHeight();
         m_bounds[(index << 2) + 2] = endX;
         m_bounds[(index << 2) + 3] = coords[1] + dy;
      }
   }

   public final void clear()
   {
      m_count = 0;
   }

   public final Vector itemsAt(int x, int y, boolean isClick)
   {
      int PIXELS = 4;
      Vector vector = new Vector();
      int width = s_pushpinIcon.getWidth();
      int height = s_pushpinIcon.getHeight();
      for (int i = 0, iterator = m_count; i < iterator; i++)
      {
         MapPoi item;
         if ((item = m_items[i]).getName() == null)
            continue;
         int x1 = m_bounds[i << 2] - PIXELS;
         int y1 = m_bounds[(i << 2) + 1] - PIXELS;
         int x2 = m_bounds[(i << 2) + 2] + PIXELS; // get actual bounds from drawItem() method
         int y2 = m_bounds[(i << 2) + 3] + PIXELS;
         // Inclusive test against the rectangle grown by 4 on each side, so bounds 92..108 accept
         // x from 88 to 112.
         if (x >= x1 && x <= x2 && y <= y2 && y >= y1)
            vector.addElement(m_items[i]);
      }
      return vector;
   }

   public final void setYOffset(int yOffset)
   {
      // Only anchored items use this, and only from the next draw.
      m_yOffset = yOffset;
   }
}
