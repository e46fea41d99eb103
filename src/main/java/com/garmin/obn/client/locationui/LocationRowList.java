package com.garmin.obn.client.locationui;

import com.garmin.obn.client.menu.CachedScrollList;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.LabelSource;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.sys.SystemProperties;

import javax.microedition.lcdui.Graphics;

import unnamed.PostalAddress;
import unnamed.Place;
import unnamed.TextWrap;

/**
 * Place list whose rows show a label line, a second text line and, at the right, a distance and a
 * location string. Those two strings are cached per visible slot, in step with the base class's
 * dirty flags.
 */
public final class LocationRowList extends CachedScrollList {
    private boolean useCardinalDirections=false;
    private String[] locationTextCache;
    private String[] distanceTextCache;
    private int cardinalWidth;

     /**
      * Sizes both text caches from visibleCount as it stands after super.setBounds. Any cached
      * strings are dropped, so every bounds change forces them to be rebuilt.
      */
     public final void setBounds(int x, int y, int w, int h, 
                                       int unused, int line){
        super.setBounds(x,y,w,h,unused,line);
        distanceTextCache = new String[this.visibleCount];
        locationTextCache = new String[this.visibleCount];

    }

     /**
      * Loops over dirty's length, so dirty and both text caches must have the same length.
      */
     public final void invalidateAll(){
        int count = this.dirty.length;

        for ( int i = 0 ; i < count ; ++i )      {
           this.dirty [i] = true;
           this.distanceTextCache [i] = null;
           this.locationTextCache [i] = null;
        }
    }

     /**
      * Slot i takes slot i+1's state. The image from slot 0 moves to the last slot for reuse, and
      * that slot is marked dirty with no cached text. With visibleCount 4, slots 1..3 become 0..2
      * and slot 3 is rebuilt.
      */
     protected final void shiftCacheUp(){

        int last =this.visibleCount-1;

        if (this.cacheItems) {
           GfxImage firstImage = this.itemCache[0];
  
           for ( int i = 0 ; i < last ; ++i ) {
             this.itemCache[i] = this.itemCache[(i+1)];
           }
  
           this.itemCache[last] = firstImage;
        }
  
        for ( int i = 0 ; i < last ; ++i ) {
           this.dirty[i] = this.dirty[(i+1)];
           this.distanceTextCache[i] = this.distanceTextCache[(i+1)];
           this.locationTextCache[i] = this.locationTextCache[(i+1)];
        }
         
        this.dirty[last] = true;
        this.distanceTextCache[last] = null;
        this.locationTextCache[last] = null;
    }

     /**
      * Mirror of shiftCacheUp: slot i takes slot i-1's state, the last image is reused at slot 0,
      * and slot 0 is rebuilt.
      */
     protected final void shiftCacheDown() {
        int last = this.visibleCount-1;
  
        if (this.cacheItems)  {
           GfxImage lastImage = this.itemCache[last];
  
           for (int i=last;i>0;--i) {
              this.itemCache[i] = this.itemCache[(i-1)];
           }

           this.itemCache[0] = lastImage;
        }
  
        for ( int i=last;i>0;--i ) {
           this.dirty[i] = this.dirty[(i-1)];
           this.distanceTextCache[i] = this.distanceTextCache[(i-1)];
           this.locationTextCache[i] = this.locationTextCache[(i-1)];
        }

        this.dirty[0] = true;
        this.distanceTextCache[0] = null;
        this.locationTextCache[0] = null;
     }

    /**
     * x is ignored; the base class always gets 0 there and 2 as its fifth argument.
     */
    public LocationRowList(int x, int y, int width, int height, LabelSource source)
    {
        super(0, y, width, height, 2, source);

        // Cardinal text is shown unless the property holds something other than "true", compared
        // case-insensitively.
        String setting = SystemProperties.getValueOrDefault("Use-Cardinal-Directions", "true");
        this.useCardinalDirections = setting.equalsIgnoreCase("true");

        // Reserves room at the right edge for a two-letter direction such as "NW".
        this.cardinalWidth = this.selectedFont.stringWidth("NW");
    }

     /**
      * index is the item index and slot the visible slot that indexes the caches.
      * x, y, width and height give the row's bounds, and selected marks the selected row.
      */
     protected final void paintItemText(MidpGfx g, int index, int slot, int x, int y, int width, int height, boolean selected)
    {
        int halfHeight;
        int rightTextY;
        String label = this.adapter.getLabel(index, new IntTriple() );
  
        Place place = (Place)this.adapter.getItem(index);
        // Rows with no place or no label draw nothing, not even the base row.
        if ( (place == null) || (label == null) ) {
           return;
        }


        String secondLine="";
        // The second line comes from the adapter's name, then the address street line, then the
        // city line. If none is found, or the place has no address, only the base row is painted.
        if ( (secondLine=((LabelSource)this.adapter).getName(index)) == null ) {
            PostalAddress address=place.getAddressInfo();
            // Fall back to the city line when the street line is missing
            if ( (address != null) && (((secondLine=address.getStreetLine()) == null) || (secondLine.length() == 0)) )  {
                secondLine=address.formatCityLine();
            }
            if ( secondLine == null) {
                paintItemBase(g, index, slot, x, y, width, height, selected);
                return;
            }
        }
        String distanceText = null;
        String locationText = null;

        // Cached strings are reused only when both are present and the slot is not dirty.
        if ( (this.distanceTextCache[slot]!=null) && (this.locationTextCache[slot]!=null) && !this.dirty [slot] )  {
            distanceText=this.distanceTextCache[slot];
            locationText=this.locationTextCache[slot];
        }

        else {
          String lat;
          String lon;
          lat=place.getLat();
          lon=place.getLon();
          if ( (lat!=null) && (lon!=null) )   {
             try {
                Distance distance=LocationManager.distanceTo(lat,lon);
                distanceText = distance.format();
                locationText = LocationManager.formatLocation(lat,lon,false);
                this.distanceTextCache[slot] = distanceText;
                this.locationTextCache[slot] = locationText;
             }  catch (Exception e) {
                  locationText= (distanceText=null);
                  this.distanceTextCache[slot] = null;
                  this.locationTextCache[slot] = null;
             }
          }
        }
        if (distanceText == null) distanceText = "";
        if (locationText == null) locationText = "";
        // locationX is where the location string starts: a direction width plus a margin in from
        // the right edge. Example: x 0, width 240, cardinalWidth 20, margin 4 gives locationX = 216.
        // distanceX starts the distance string, its width and a border left of locationX.
        int locationX = x + width - this.cardinalWidth - PageDrawing.getMenuMargin();
        int distanceX = locationX - this.selectedFont.stringWidth(distanceText) - PageDrawing.getInnerBorderWidth();

        int maxWidth;
        // In landscape the label shares a line with the right-hand strings, so it is cut to the
        // space left of distanceX. In portrait the label gets the full width less both margins, and
        // only the second line is limited by distanceX.
        if (this.landscape) {
            maxWidth = distanceX - PageDrawing.getInnerBorderWidth() - x;
            if (this.primaryFont.stringWidth(label) > maxWidth) {
               label = TextWrap.truncateWithEllipsis(label, maxWidth, this.primaryFont);
            }
        }else {
           maxWidth = width - (PageDrawing.getMenuMargin() << 1);
           if (this.primaryFont.stringWidth(label) > maxWidth) {
              label = TextWrap.truncateWithEllipsis(label, maxWidth, this.primaryFont);
           }
           maxWidth = distanceX - (PageDrawing.getInnerBorderWidth() << 1) - x;
        }

        // The second line is cut to whichever limit maxWidth the branch above left.
        if (this.secondaryFont.stringWidth(secondLine) > maxWidth) {
           secondLine = TextWrap.truncateWithEllipsis(secondLine, maxWidth, this.secondaryFont);
        }

        int gradientEnd=0,color=0;
        int labelColor=0;
        int secondColor=0;

        // Selected rows get a gradient background.
        if (selected) {
          color=ThemePalette.colorAt(34);
          gradientEnd=ThemePalette.colorAt(35);

          PageDrawing.drawGradientBar(g,x, y, width, height,color , gradientEnd);
        }

        int separatorColor = ThemePalette.colorAt(33);

        g.setColor( separatorColor );
        // One-pixel separator on the row's bottom line, inset 4 pixels at the left.
        g.drawLine(x+4 , y+height-1 ,x+width-4,y+height-1);

        // Selected rows draw both lines in one colour; other rows give the second line its own
        // colour.
        if (selected)
          {
            labelColor=ThemePalette.colorAt(9);
            secondColor = labelColor;

          }  else  {
            labelColor=ThemePalette.colorAt(8);
            secondColor = ThemePalette.colorAt(10);
          }

          // Landscape centres the right-hand strings in itemHeight. Portrait puts their top at the
          // top of the second text line, matching secondLineY below.
          if(this.useCardinalDirections)  {
            if (this.landscape) {
               halfHeight = this.selectedFont.getHeight()>>1;
               rightTextY = y + (this.itemHeight >> 1) - halfHeight;
               g.setColor(labelColor);
            }
            else {
               halfHeight = (this.primaryFont.getHeight()

               + this.selectedFont.getHeight()) >> 1;

               rightTextY = y + (height >> 1) - halfHeight
               +
               this.primaryFont.getHeight();

               g.setColor(secondColor);
            }
            g.setFont(this.selectedFont);
            // Every y here is a top edge.
            g.drawString(locationText, locationX, rightTextY, Graphics.TOP | Graphics.LEFT);
            g.drawString(distanceText, distanceX, rightTextY, Graphics.TOP | Graphics.LEFT);
          }
        color = labelColor;

        int blockHeight = this.primaryFont.getHeight() + this.secondaryFont.getHeight();

        int textX = x + PageDrawing.getMenuMargin();

        // Centres the two lines as one block. Example: row height 40, fonts 14 and 12 give a
        // 26-pixel block with its top at y + 20 - 13 = y + 7.
        int labelY = y + (height >> 1) - (blockHeight >> 1);

        g.setColor(color);
        g.setFont(this.primaryFont);
        g.drawString(label, textX, labelY, Graphics.TOP | Graphics.LEFT);

        int secondLineY = labelY + this.primaryFont.getHeight();
        g.setColor(secondColor);
        g.setFont(this.secondaryFont);
        g.drawString(secondLine, textX, secondLineY, Graphics.TOP | Graphics.LEFT);
    }
}
