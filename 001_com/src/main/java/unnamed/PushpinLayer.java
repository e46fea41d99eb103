/*
 * Draws a set of map points and pushpins and remembers where each landed, so a later tap can be
 * matched to them. drawPins fills the pins array and a flat bounds array with four ints per pin
 * (left, top, right, bottom in screen pixels), POIs first and pushpins after; pinsAt then
 * hit-tests against those boxes. pinsAt sees only what the last drawPins call drew, and clear
 * empties it without touching the arrays.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class PushpinLayer {
    private MapPoi [] pins;
    private int count;
    private int []bounds;
    private static Bitmap pushpinImage;

    
    public PushpinLayer( )
    {
        // create pushpin bitmap
        try {
            if( pushpinImage == null ) {
                // Loaded once and shared by every layer; a failed load aborts construction as a
                // RuntimeException carrying only the message.
                pushpinImage = ImageLoader.loadImage("/" + "pushpin_24x24" + ".png");
            }
        }
        catch( IOException e ) {
            throw new RuntimeException( e.getMessage() );
        }
        
        pins = new MapPoi[25];
        bounds = new int[pins.length * 4];
    }
    
    public final void drawPins(PoiCollection pointList, CoordTransform ct,
            Graphics2 gc, int xOffs, int yOffs) {
        
        final int pCount = pointList.getPoiCount();
        final int plCount = pointList.getPushpinCount();
        
        count = pCount + plCount;
        
        // The arrays only grow, and are replaced without copying because every slot up to count is
        // rewritten below.
        if( pins.length < count ) {
            pins = new MapPoi[count];
            bounds = new int[count * 4];
        }

        for (int i = 0; i < pCount; i++ ) {
            final MapPoi poi = pointList.getPoi(i);
            drawPin( ct, gc, xOffs, yOffs, poi, i);
        }

        for (int i = 0; i < plCount; i++ ) {
            final MapPoi poi = pointList.getPushpin(i);
            drawPin( ct, gc, xOffs, yOffs, poi, pCount + i);
        }
    }
    private void drawPin( 
            CoordTransform ct,
            Graphics2 gc, int xOffs, int yOffs, MapPoi poi, int idx) {
        final int[] xy = ct.transformPoints(poi.getPosition());

        pins[idx] = poi;

        int altXY[] = null;
        if( (null != (altXY = poi.getAltPosition())) ) 
        {
            SeverityIcon.drawSeverityIndicator(gc, altXY[0], altXY[1]
                                                              , xy[0] + xOffs, xy[1] + yOffs, true);
            // Severity markers get a fixed 24x24 box centred on the point: a point at (100, 50)
            // after offsets gives (88, 38)-(112, 62).
            bounds[idx<<2] = xy[0] + xOffs - 12;
            bounds[(idx<<2) + 1] = xy[1] + yOffs - 12;
            bounds[(idx<<2) + 2] = xy[0] + xOffs + 12;
            bounds[(idx<<2) + 3] = xy[1] + yOffs + 12;
        } 
        else
        {
            int tx, ty;
            int tw, th;
            Bitmap pushpinImg = pushpinImage;              
            final Bitmap poiIcon = poi.getIcon();
            if(null != poiIcon) {
                pushpinImg = poiIcon;
                tx = xy[0] + xOffs;
                ty = xy[1] + yOffs;
                tw = pushpinImg.getWidth();
                th = pushpinImg.getHeight();
            } else {
                // The default pushpin is drawn 8 px left of the point and its box drops those 8 px
                // from the width: a 24x24 pin at (100, 50) gives tx 92 and box (92, 26)-(108, 50).
                tx = xy[0] - 8 + xOffs;
                ty = xy[1] + yOffs;
                tw = pushpinImg.getWidth() - 8;
                th = pushpinImg.getHeight();
            }
            // anchor 36 = Graphics.BOTTOM | Graphics.LEFT
            gc.drawImage(pushpinImg, tx, ty, 36);
            
            // Bottom-left anchoring means the image extends upward from ty, so the top edge is ty
            // minus the height.
            bounds[idx<<2] = tx;
            bounds[(idx<<2) + 1] = ty - th;
            bounds[(idx<<2) + 2] = tx + tw;
            bounds[(idx<<2) + 3] = ty;
        }
    }
    
    public final void clear( ) {
        count = 0;
    }
    
    public final Vector pinsAt(final int x, final int y, final boolean severity ) {
        final Vector mp = new Vector();
        final int pinHotXOfs = pushpinImage.getWidth();
        final int pinHotYOfs = pushpinImage.getHeight();
        
        for( int i = 0, l = count; i < l; i++ ) {
            // Pins without a name are never returned, even when the point is inside their box.
            if( pins[i].getName() == null ) {
                continue;
            }
            {
                // The third and fourth entries are the right and bottom edges, not width and
                // height.
                final int bx = bounds[i<<2];
                final int by = bounds[(i<<2) + 1];
                final int bw = bounds[(i<<2) + 2];
                final int bh = bounds[(i<<2) + 3];
                
                // A 4 px margin on each side enlarges the target; overlapping boxes all match and
                // are returned in drawing order.
                if( x >= bx - 4 && x <= bw + 4 && y <= bh + 4
                        && y >= by - 4 ) {
                    mp.addElement(pins[i]);
                }
            }
        }
        return mp;
    }
}
