package com.garmin.obn.client.locationui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

import unnamed.Place;

/**
 * RecordStore comparator for stored places. The result is always -1, 0 or 1.
 */
public final class LocationRecordComparator implements RecordComparator {

    private boolean ascending = false;
    private int comparisonMode = 0;

    /**
     * Both arguments are ignored: the mode is always 0 and the order always ascending.
     */
    public LocationRecordComparator(int paramInt, boolean paramBoolean)  {
       this.comparisonMode=0;
       this.ascending=true;
    }

    /**
     * Mode 0 is the only mode; any other value throws.
     */
    public final int compare(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2) {
        switch(this.comparisonMode) {
            case 0: return compareRecords(paramArrayOfByte1, paramArrayOfByte2);
            default: throw new IllegalStateException("illegal comparison mode set ["
            +this.comparisonMode
            +"]");
            
        }
    }

    // Orders by the leading UTF string of each record, then by the stored location
    private int compareRecords(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)   {
        int i1=0;
        Object localDataInputStream1=null;
        Object localDataInputStream2=null;

        try {
            ByteArrayInputStream localByteArrayInputStream1 = new ByteArrayInputStream(paramArrayOfByte1);
            localDataInputStream1 = new DataInputStream(localByteArrayInputStream1);
            // Each record must begin with a UTF string. On a tie both records are read again from
            // byte 0 as full places.
            String s1=((DataInputStream)localDataInputStream1).readUTF();

            ByteArrayInputStream localByteArrayInputStream2 = new ByteArrayInputStream(paramArrayOfByte2);
            localDataInputStream2 = new DataInputStream(localByteArrayInputStream2);

            String s2=((DataInputStream)localDataInputStream2).readUTF();

            i1 = this.ascending ? s1.compareTo(s2): s2.compareTo(s1);
            if(i1==0)  {
              Place localPlace1,localPlace2;
              // Ties are broken by parsing each record as a favourites Place and comparing with
              // compareTo.
              ByteArrayInputStream localByteArrayInputStream3 = new ByteArrayInputStream(paramArrayOfByte1);
              DataInputStream localDataInputStream3 = new DataInputStream(localByteArrayInputStream3);
              localPlace1 = new Place(localDataInputStream3,null,Place.FAVORITES);

              ByteArrayInputStream localByteArrayInputStream4 = new ByteArrayInputStream(paramArrayOfByte2);
              DataInputStream localDataInputStream4 = new DataInputStream(localByteArrayInputStream4);
              localPlace2 = new Place(localDataInputStream4,null,Place.FAVORITES);
           
              i1 = this.ascending ? localPlace1.compareTo(localPlace2): localPlace2.compareTo(localPlace1);
            }                                      
           
            if (i1 !=0 ) i1 = i1 < 0 ? -1 : 1;
               
        }catch (IOException localIOException) {
              i1 = 0;
        }

        return i1;
    }

}
