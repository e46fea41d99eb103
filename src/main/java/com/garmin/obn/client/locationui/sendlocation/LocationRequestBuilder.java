/*
 * Turns a Place into a server query request. buildRequest requires a place with address info and
 * fills a Hashtable with a fixed activity type, the address parts, the name and the coordinates.
 * It passes the table and the callback to ServerRequests.createQueryRequest.
 */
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
  static ServerRequestTask buildRequest(Place location, ResultCallback  callback)  {
    // Both checks throw before any parameter is added, so a request is built only for a place that
    // has an address.
    if (location == null)
      throw new IllegalArgumentException("Location argument can not be null");
      
      
    PostalAddress  address=null;
    if ((address =location.getAddressInfo()) == null)
       { throw new IllegalStateException("Location argument must have an address");}

    Hashtable params = new Hashtable();
    params.put(RecordCodec.activityTypeKey, "sensisFriendFinder");

    // A freeform address is sent whole under the address key. Otherwise the house number and
    // street name go under separate keys.
    if (address.hasFreeformLine())  {
       putParam(RecordCodec.addressKey, address.getStreetLine(), params);
    }else {
       putParam(RecordCodec.numberKey, address.getHouseNumber(), params);
       putParam(RecordCodec.streetKey, address.getStreetName(), params);
    }

    putParam(RecordCodec.cityKey, address.getCity(), params);
    putParam(RecordCodec.stateKey, address.getState(), params);
    putParam(RecordCodec.zipKey, address.getPostalCode(), params);

    putParam(RecordCodec.nameKey, location.getName(), params);
    putParam(RecordCodec.olatKey, location.getLat(), params);
    putParam(RecordCodec.olonKey, location.getLon(), params);

    return ServerRequests.createQueryRequest(params, callback);
  }

  // Empty values are left out of the request
  private static void putParam(String key, String value,Hashtable table)   {
     // Hashtable does not accept null keys, so this check reports the problem with a clearer
     // message.
     if(key==null)   {
        throw new IllegalArgumentException("String key can not be null");
     }
     if((value!=null) && !"".equals(value)) { table.put(key, value); }
     // The print runs for every key, including values that were left out.
     System.out.println("\n----"+ key+ ": "+ value );
  }
}
