package com.garmin.obn.client.locationui.sendlocation;

import java.util.Hashtable;

import unnamed.PostalAddress;
import unnamed.Place;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.ServerRequestTask;
import unnamed.ServerRequests;

public final class LocationRequestBuilder
{
  /**
   * Builds the server query for a place. The place must have an address. The street goes either as
   * one free-form line or as house number plus street name.
   */
  static ServerRequestTask buildRequest(Place paramLocation, ResultCallback  paramResultCallback)  {
    if (paramLocation == null)
      throw new IllegalArgumentException("Location argument can not be null");
      
      
    PostalAddress  localObject2=null;
    if ((localObject2 =paramLocation.getAddressInfo()) == null)
       { throw new IllegalStateException("Location argument must have an address");}

    Hashtable localHashtable = new Hashtable();
    localHashtable.put(RecordCodec.activityTypeKey, "sensisFriendFinder");

    if (localObject2.hasFreeformLine())  {
       putParam(RecordCodec.addressKey, localObject2.getStreetLine(), localHashtable);
    }else {
       putParam(RecordCodec.numberKey, localObject2.getHouseNumber(), localHashtable);
       putParam(RecordCodec.streetKey, localObject2.getStreetName(), localHashtable);
    }

    putParam(RecordCodec.cityKey, localObject2.getCity(), localHashtable);
    putParam(RecordCodec.stateKey, localObject2.getState(), localHashtable);
    putParam(RecordCodec.zipKey, localObject2.getPostalCode(), localHashtable);

    // Name and coordinates come from the place itself, not from its address.
    putParam(RecordCodec.nameKey, paramLocation.getName(), localHashtable);
    putParam(RecordCodec.olatKey, paramLocation.getLat(), localHashtable);
    putParam(RecordCodec.olonKey, paramLocation.getLon(), localHashtable);

    ServerRequestTask localObject1=null;
    localObject1= ServerRequests.createQueryRequest(localHashtable, paramResultCallback);
    
    return localObject1;
  }

  // Empty values are left out of the request
  private static void putParam(String key, String value,Hashtable table)   {
     // A null key throws. A null or empty value is left out, yet every pair is still printed to
     // standard output.
     if(key==null)   {
        throw new IllegalArgumentException("String key can not be null");
     }
     if((value!=null) && !"".equals(value)) { table.put(key, value); }
     System.out.println("\n----"+ key+ ": "+ value );
  }
}
