package com.garmin.obn.client.hotelui;

import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.Renderable;
import com.garmin.obn.client.menu.SpriteFrame;

/**
*A HotelTextLine represents a text label and a value.
*The label is rendered in the label font at the beginning of a line,
*while the value follows in the value font, or as rating stars.
*/
final class HotelTextLine implements Renderable {
  
    /**
     * When true, the value is a rating drawn as stars; it does not mean text wrapping.
     */
    private boolean wrap;
    private String text;
    private String value;
    private int screenWidth;
    
    private final HotelDetailView owner;
    
    public HotelTextLine(HotelDetailView owner, String text, String value, boolean wrap) {
        this.owner = owner;
        // The screen width is captured once, at construction.
        screenWidth = PageManager.getScreenWidth();
        this.text = text;
        this.value = value;
        this.wrap = wrap;
    }
    
    /**
    *Required Renderable interface method.
    *@param g MidpGfx Object for rendering data to the display.
    *@param left Left side of view area.
    *@param top Top of view area.
    *@return The row height: every row is one value-font line high, and the list steps down by it
    */
    public final int draw(MidpGfx g, int left, int top) {
        render(g, left, top);
        return getHeight();
    }
    
    /**
    *Required Renderable interface method: the height of this row.
    */
    public final int getHeight() {
        return HotelDetailView.addObserver(owner).getHeight();
    }
    
    /**
    *@return The result of the last text drawing, or <code>top</code>
    */
    private int render(MidpGfx g, int left, int top) {
        
        if (wrap) {
            // The value is a rating, drawn as stars after the label.
            int y = top;
            int x;
            
            if (this.text != null) {
                g.setFont(HotelDetailView.forwardEvent(owner));
                // The label may take several lines. y is the bottom of the label text, and it is
                // what this branch returns.
                y = PageDrawing.drawTextBlock(g, text, HotelDetailView.forwardEvent(owner), screenWidth, left, y);
                // Stars start 10 pixels past the label's width, or 10 past left when there is no
                // label.
                x = left + HotelDetailView.forwardEvent(owner).stringWidth(this.text) + 10;
            } else {
                x = left + 10;
            }
            
            if (value != null && value.trim().length() != 0) {
                int remaining = 5;
                boolean halfStar;
                int fullStars;
                // With a dot, the digits before it give the full stars, and any fraction adds one
                // half star. "3.5" and "3.1" both draw 3 full, 1 half and 1 empty. A non-numeric
                // rating throws NumberFormatException.
                int dotIndex = value.indexOf('.');
                
                if (dotIndex != -1) {
                    halfStar = true;
                    fullStars = Integer.parseInt(value.substring(0, dotIndex));
                } else {
                    halfStar = false;
                    fullStars = Integer.parseInt(value.trim());
                }
                
                // Frame 0 is drawn for whole points, frame 2 for a fraction
                // and frame 1 for the rest up to five.
                SpriteFrame star = new SpriteFrame(HotelDetailView.getLock(), 0);
                // Stars are drawn half a star height below top.
                int starTop = top + (star.getHeight() >> 1);
                
                for (int i = 0; i < fullStars; i++) {
                    star.drawFrame(g, x, starTop);
                    x += star.getWidth();
                    remaining--;
                }
                
                if (halfStar) {
                    SpriteFrame half = new SpriteFrame(HotelDetailView.getLock(), 2);
                    half.drawFrame(g, x, starTop);
                    x += half.getWidth();
                    remaining--;
                }
                
                // Empty stars fill up to five. A rating of 5 or more draws none, for example "4.5"
                // gives 4 full and 1 half.
                if (remaining > 0) {
                    SpriteFrame empty = new SpriteFrame(HotelDetailView.getLock(), 1);
                    for (int i = 0; i < remaining; i++) {
                        empty.drawFrame(g, x, starTop);
                        x += empty.getWidth();
                    }
                }
            }
            
            // The star row is not counted in the returned height; only the label's extent is.
            return y;
        } else {
            int width = top;
            int x = left;
            
            if (this.text != null) {
                g.setFont(HotelDetailView.forwardEvent(owner));
                // The value starts right after the label's width, and its wrap width shrinks by
                // that x.
                PageDrawing.drawTextBlock(g, text, HotelDetailView.forwardEvent(owner), screenWidth, x, top);
                x += HotelDetailView.forwardEvent(owner).stringWidth(this.text);
            }
            
            if (value != null) {
                g.setFont(HotelDetailView.addObserver(owner));
                width = PageDrawing.drawTextBlock(g, value, HotelDetailView.addObserver(owner), screenWidth-x, x,
                    top);
            }
            
            // When the value is null, top is returned.
            return width;
        }
    }
}
