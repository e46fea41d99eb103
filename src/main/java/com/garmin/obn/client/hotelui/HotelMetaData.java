package com.garmin.obn.client.hotelui;

/**
*HotelMetaData is a simple Value Object used to hold
*the meta-data of a Hotel search result.
*/
public final class HotelMetaData {
    /** Phone Number associated with the Hotel */
    protected String phoneNumber;
    
    /** Cache Location associated with the Hotel */
    protected String cacheLocation;

    /** Cache Key associated with the Hotel */
    protected String cacheKey;

    /**
    *The method returns the cache key for the type of Hotel
    */
    public final String getCacheKey() {
        // There are no setters. HotelCommand, in the same package, assigns the fields directly
        // from the meta record. A field is null when the record lacked its key.
        return this.cacheKey;
    }

    /**
    *The method returns the cache location for the type of Hotel
    */
    public final String getCacheLocation() {
        return this.cacheLocation;
    }

    /**
     * Any field that was never set prints as "null".
     */
    public final String toString() {
        StringBuffer b = new StringBuffer();
        b.append("PhoneNumber: ").append(phoneNumber).append("\n");
        b.append("Cache Location: ").append(cacheLocation).append("\n");
        b.append("Cache Key: ").append(cacheKey).append("\n");
        return b.toString();
    }
}
