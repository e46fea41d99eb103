package com.garmin.obn.client.locationui;

import com.garmin.obn.client.menu.CachedScrollList;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.LabelSource;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.ThemePalette;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.sys.SystemProperties;

import unnamed.PostalAddress;
import unnamed.Place;
import unnamed.TextWrap;

/**
 * Place list whose rows show a label line, a second text line and, at the right, a time and a
 * location string. Those two strings are cached per visible slot, in step with the base class's
 * dirty flags.
 */
public final class LocationRowList extends CachedScrollList {
    private boolean useCardinalDirections=false;
    private String[] item_cache_tertiary_text;
    private String[] item_cache_secondary_text;
    private int cardinalWidth;

     /**
      * Sizes both text caches from visibleCount as it stands after super.setBounds. Any cached
      * strings are dropped, so every bounds change forces them to be rebuilt.
      */
     public final void setBounds(int i1, int i2, int i3, int i4, 
                                       int i5, int i6){
        super.setBounds(i1,i2,i3,i4,i5,i6);
        item_cache_secondary_text = new String[this.visibleCount];
        item_cache_tertiary_text = new String[this.visibleCount];

    }

     /**
      * Loops over dirty's length, so dirty and both text caches must have the same length.
      */
     public final void invalidateAll(){
        int i1 = this.dirty.length;

        for ( int i2 = 0 ; i2 < i1 ; ++i2 )      {
           this.dirty [i2] = true;
           this.item_cache_secondary_text [i2] = null;
           this.item_cache_tertiary_text [i2] = null;
        }
    }

     /**
      * Slot i takes slot i+1's state. The image from slot 0 moves to the last slot for reuse, and
      * that slot is marked dirty with no cached text. With visibleCount 4, slots 1..3 become 0..2
      * and slot 3 is rebuilt.
      */
     protected final void shiftCacheUp(){

        int i1 =this.visibleCount-1;

        if (this.cacheItems) {
           GfxImage localGfxImage1 = this.itemCache[0];
  
           for ( int i2 = 0 ; i2 < i1 ; ++i2 ) {
             this.itemCache[i2] = this.itemCache[(i2+1)];
           }
  
           this.itemCache[i1] = localGfxImage1;
        }
  
        for ( int i3 = 0 ; i3 < i1 ; ++i3 ) {
           this.dirty[i3] = this.dirty[(i3+1)];
           this.item_cache_secondary_text[i3] = this.item_cache_secondary_text[(i3+1)];
           this.item_cache_tertiary_text[i3] = this.item_cache_tertiary_text[(i3+1)];
        }
         
        this.dirty[i1] = true;
        this.item_cache_secondary_text[i1] = null;
        this.item_cache_tertiary_text[i1] = null;
    }

     /**
      * Mirror of shiftCacheUp: slot i takes slot i-1's state, the last image is reused at slot 0,
      * and slot 0 is rebuilt.
      */
     protected final void shiftCacheDown() {
        int i1 = this.visibleCount-1;
  
        if (this.cacheItems)  {
           GfxImage localGfxImage1 = this.itemCache[i1];
  
           for (int i2=i1;i2>0;--i2) {
              this.itemCache[i2] = this.itemCache[(i2-1)];
           }

           this.itemCache[0] = localGfxImage1;
        }
  
        for ( int i3=i1;i3>0;--i3 ) {
           this.dirty[i3] = this.dirty[(i3-1)];
           this.item_cache_secondary_text[i3] = this.item_cache_secondary_text[(i3-1)];
           this.item_cache_tertiary_text[i3] = this.item_cache_tertiary_text[(i3-1)];
        }

        this.dirty[0] = true;
        this.item_cache_secondary_text[0] = null;
        this.item_cache_tertiary_text[0] = null;
     }

    /**
     * paramInt1 is ignored; the base class always gets 0 there and 2 as its fifth argument.
     */
    public LocationRowList(int paramInt1, int paramInt2, int paramInt3, int paramInt4, LabelSource paramLabelSource)
    {
        super(0, paramInt2, paramInt3, paramInt4, 2, paramLabelSource);

        // Cardinal text is shown unless the property holds something other than "true", compared
        // case-insensitively.
        String str = SystemProperties.getValueOrDefault("Use-Cardinal-Directions", "true");
        this.useCardinalDirections = str.equalsIgnoreCase("true");

        // Reserves room at the right edge for a two-letter direction such as "NW".
        this.cardinalWidth = this.selectedFont.stringWidth("NW");
    }

     /**
      * paramInt1 is the item index and paramInt2 the visible slot that indexes the caches.
      * paramInt3..6 are the row's x, y, width and height, and paramBoolean marks the selected row.
      */
     protected final void paintItemText(MidpGfx paramMidpGfx, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, boolean paramBoolean)
    {
        IntTriple localIntTriple;
        int i6;
        int i7;
        String i1 = this.adapter.getLabel(paramInt1, localIntTriple = new IntTriple() );
  
        Place localPlace = (Place)this.adapter.getItem(paramInt1);
        // Rows with no place or no label draw nothing, not even the base row.
        if ( (localPlace == null) || (i1 == null) ) {
           return;
        }


        String str1="";
        new IntTriple();
        // The second line comes from the adapter's name, then the address street line, then the
        // city line. If none is found, or the place has no address, only the base row is painted.
        if ( (str1=((LabelSource)this.adapter).getName(paramInt1)) == null ) {
            PostalAddress localAddress=null;
            localAddress=localPlace.getAddressInfo();
            // Fall back to the city line when the street line is missing
            if ( (localAddress != null) && (((str1=localAddress.getStreetLine()) == null) || (str1.length() == 0)) )  {
                str1=localAddress.formatCityLine();
            }
            if ( str1 == null) {
                paintItemBase(paramMidpGfx, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramBoolean);
                return;
            }
        }
        String str2 = null;
        String str3 = null;

        // Cached strings are reused only when both are present and the slot is not dirty.
        if ( (this.item_cache_secondary_text[paramInt2]!=null) && (this.item_cache_tertiary_text[paramInt2]!=null) && !this.dirty [paramInt2] )  {
            str2=this.item_cache_secondary_text[paramInt2];
            str3=this.item_cache_tertiary_text[paramInt2];
        }

        else {
          String str4;
          String str5;
          str4=localPlace.getLat();
          str5=localPlace.getLon();
          if ( (str4!=null) && (str5!=null) )   {
             try {
                Timestamp localTimestamp=null;
                localTimestamp=LocationManager.createFix(str4,str5);
                str2 = localTimestamp.formatTime();
                str3 = LocationManager.formatLocation(str4,str5,false);
                this.item_cache_secondary_text[paramInt2] = str2;
                this.item_cache_tertiary_text[paramInt2] = str3;
             }  catch (Exception localException1) {
                  str3= (str2=null);
                  this.item_cache_secondary_text[paramInt2] = null;
                  this.item_cache_tertiary_text[paramInt2] = null;
             }
          }
        }
        if (str2 == null) str2 = "";
        if (str3 == null) str3 = "";
        // i2 is where the location string starts: a direction width plus a margin in from the
        // right edge. Example: x 0, width 240, cardinalWidth 20, margin 4 gives i2 = 216. i3
        // starts the time string, its width and a border left of i2.
        int i2 = paramInt3 + paramInt5 - this.cardinalWidth - PageDrawing.getMenuMargin();
        int i3 = i2 - this.selectedFont.stringWidth(str2) - PageDrawing.getInnerBorderWidth();

        int i4;
        // In landscape the label shares a line with the right-hand strings, so it is cut to the
        // space left of i3. In portrait the label gets the full width less both margins, and only
        // the second line is limited by i3.
        if (this.landscape) {
            i4 = i3 - PageDrawing.getInnerBorderWidth() - paramInt3;
            if (this.primaryFont.stringWidth(i1) > i4) {
               i1 = TextWrap.truncateWithEllipsis(i1, i4, this.primaryFont);
            }
        }else {
           i4 = paramInt5 - (PageDrawing.getMenuMargin() << 1);
           if (this.primaryFont.stringWidth(i1) > i4) {
              i1 = TextWrap.truncateWithEllipsis(i1, i4, this.primaryFont);
           }
           i4 = i3 - (PageDrawing.getInnerBorderWidth() << 1) - paramInt3;
        }

        // The second line is cut to whichever limit i4 the branch above left.
        if (this.secondaryFont.stringWidth(str1) > i4) {
           str1 = TextWrap.truncateWithEllipsis(str1, i4, this.secondaryFont);
        }

        int c1=0,c2=0,c3=0,t1=0;
        int d_color=0;
        int c_color=0;
        int sta_color=0;
        int sto_color=0;

        // Selected rows get a gradient background.
        if (paramBoolean) {
          t1=ThemePalette.colorAt(34);
          c1=ThemePalette.colorAt(35);

          PageDrawing.drawGradientBar(paramMidpGfx,paramInt3, paramInt4, paramInt5, paramInt6,t1 , c1);
        }

        int brd = ThemePalette.colorAt(33);

        paramMidpGfx.setColor( brd );
        // One-pixel separator on the row's bottom line, inset 4 pixels at the left.
        paramMidpGfx.drawLine(paramInt3+4 , paramInt4+paramInt6-1 ,paramInt3+paramInt5-4,paramInt4+paramInt6-1);

        // Selected rows draw both lines in one colour; other rows give the second line its own
        // colour.
        if (paramBoolean)
          {
            d_color=ThemePalette.colorAt(9);
            sto_color = d_color;

          }  else  {
            d_color=ThemePalette.colorAt(8);
            sto_color = ThemePalette.colorAt(10);
          }

          // Landscape centres the right-hand strings in itemHeight. Portrait puts their top at the
          // top of the second text line, matching i10 below.
          if(this.useCardinalDirections)  {
            if (this.landscape) {
               i6 = this.selectedFont.getHeight()>>1;
               i7 = paramInt4 + (this.itemHeight >> 1) - i6;
               paramMidpGfx.setColor(d_color);
            }
            else {
               i6 = (this.primaryFont.getHeight()

               + this.selectedFont.getHeight()) >> 1;

               i7 = paramInt4 + (paramInt6 >> 1) - i6
               +
               this.primaryFont.getHeight();

               paramMidpGfx.setColor(sto_color);
            }
            paramMidpGfx.setFont(this.selectedFont);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so every y here is a top edge.
            paramMidpGfx.drawString(str3, i2, i7, 20);
            paramMidpGfx.drawString(str2, i3, i7, 20);
          }
        t1 = d_color;

        int i5 = this.primaryFont.getHeight() + this.secondaryFont.getHeight();

        int i8 = paramInt3 + PageDrawing.getMenuMargin();

        // Centres the two lines as one block. Example: row height 40, fonts 14 and 12 give a
        // 26-pixel block with its top at y + 20 - 13 = y + 7.
        int i9 = paramInt4 + (paramInt6 >> 1) - (i5 >> 1);

        paramMidpGfx.setColor(t1);
        paramMidpGfx.setFont(this.primaryFont);
        paramMidpGfx.drawString(i1, i8, i9, 20);

        int i10 = i9 + this.primaryFont.getHeight();
        paramMidpGfx.setColor(sto_color);
        paramMidpGfx.setFont(this.secondaryFont);
        paramMidpGfx.drawString(str1, i8, i10, 20);
    }
}
