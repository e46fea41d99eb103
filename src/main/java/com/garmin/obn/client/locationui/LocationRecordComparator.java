/*
 * Sorts record-store records whose bytes start with a UTF string. compare reads that string from
 * each record through its own stream and orders by it. On a tie it parses both records again from
 * byte 0 as favourites Places and orders by Place.compareTo. The sign is flipped when ascending is
 * off, and the result is reduced to -1, 0 or 1 as RecordComparator expects.
 */
package com.garmin.obn.client.locationui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

import unnamed.Place;

public final class LocationRecordComparator implements RecordComparator {

    private boolean ascending = false;
    private int comparisonMode = 0;

    public LocationRecordComparator(int mode, boolean ascending)  {
       this.comparisonMode=0;
       this.ascending=true;
    }

    public final int compare(byte[] rec1, byte[] rec2) {
        switch(this.comparisonMode) {
            case 0: return compareRecords(rec1, rec2);
            // Only mode 0 has a comparison. Any other mode throws IllegalStateException instead of
            // returning an order.
            default: throw new IllegalStateException("illegal comparison mode set ["
            +this.comparisonMode
            +"]");
            
        }
    }

    // Orders by the leading UTF string of each record, then by the stored location
    private int compareRecords(byte[] rec1, byte[] rec2)   {
        int result=0;
        DataInputStream in1=null;
        DataInputStream in2=null;

        try {
            ByteArrayInputStream bytes1 = new ByteArrayInputStream(rec1);
            in1 = new DataInputStream(bytes1);
            String s1=in1.readUTF();

            ByteArrayInputStream bytes2 = new ByteArrayInputStream(rec2);
            in2 = new DataInputStream(bytes2);

            String s2=in2.readUTF();

            // Swapping the operands gives descending order without negating, so the result never
            // overflows.
            result = this.ascending ? s1.compareTo(s2): s2.compareTo(s1);
            if(result==0)  {
              Place place1,place2;
              // Ties are broken by parsing each record as a favourites Place and comparing with
              // compareTo.
              ByteArrayInputStream placeBytes1 = new ByteArrayInputStream(rec1);
              DataInputStream placeIn1 = new DataInputStream(placeBytes1);
              // Fresh streams start over at byte 0, so the Place constructor sees the whole
              // record, including the string already read above.
              place1 = new Place(placeIn1,null,Place.FAVORITES);

              ByteArrayInputStream placeBytes2 = new ByteArrayInputStream(rec2);
              DataInputStream placeIn2 = new DataInputStream(placeBytes2);
              place2 = new Place(placeIn2,null,Place.FAVORITES);
           
              result = this.ascending ? place1.compareTo(place2): place2.compareTo(place1);
            }                                      
           
            // Maps any sign to the RecordComparator constants. Example: a compareTo result of 5
            // becomes 1 (FOLLOWS), and -12 becomes -1 (PRECEDES).
            if (result !=0 ) result = result < 0 ? -1 : 1;
               
        }catch (IOException e) {
              // A record that cannot be read ranks as EQUIVALENT and is never reported as an
              // error.
              result = 0;
        }

        return result;
    }

}
