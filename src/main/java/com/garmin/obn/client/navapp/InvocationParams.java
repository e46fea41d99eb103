/*
 * Parses a navigator invocation string written in query-string form, with key=value pairs joined
 * by '&', into string fields that NavActionFactory reads back through getters. parse walks the
 * pairs, turns '+' into spaces and keeps the value of each known key, ignoring case. Values for
 * lat, lon and latlon are not stored as typed: they are converted from decimal degrees to an
 * integer in semicircles, where 2^31 units make 180 degrees. toDmsBytes first renders the degrees
 * as a "deg.min.fraction" byte string, and parseCoordinate then reads that string back into the
 * scaled integer.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.sys.Logger;
import unnamed.Tokenizer;

/*
 * This class holds parsed invocation parameters for the navigator invocation
 */

public final class InvocationParams {
    private String action;
    private String name;
    private String searchFor;
    private String address;
    private String city;
    private String state;
    private String zipcode;
    /**
     * Raw latlon value as given; latitude and longitude hold the converted semicircle numbers as
     * decimal strings.
     */
    private String latlon;
    private String latitude;
    private String longitude;

    public InvocationParams() {
    }

    /**
     * A null or blank string leaves every field untouched. Fields are never reset, so a later
     * parse only overwrites the keys it finds, and a repeated key keeps its last value.
     */
    public final void parse(String param) {
        if (param==null || param.trim().length()==0) {
            return;
        }
        try {
            Logger.getInstance().info("param: "+param);
            Tokenizer tok= new Tokenizer(param, '&');
            String key= null;
            String value= null;
            int idx= -1;
        
            while(tok.hasMoreTokens()) {
                String token= tok.nextToken();
                idx= token.indexOf('=');
                // Tokens without '=' are skipped; only the first '=' splits, so "name=a=b" stores
                // "a=b".
                if (idx != -1) {
                    key= token.substring(0,idx);
                    value= token.substring(idx+1);
                    if (value != null) {
                        // Only '+' is translated; the rest of the value is kept as written.
                        value= value.replace('+', ' ');
                    }                

                    if (key.equalsIgnoreCase("action")) {
                        action= value;
                    }
                    else if (key.equalsIgnoreCase("name")) {
                        name= value;
                    }
                    else if (key.equalsIgnoreCase("searchFor")) {
                        searchFor= value;
                    }
                    else if (key.equalsIgnoreCase("address")) {
                        address= value;
                    }
                    else if (key.equalsIgnoreCase("latlon")) {
                        latlon= value;				
                        if (latlon != null) {
                            //lat,lon = 34.121341,-120.9090989
                            idx= value.indexOf(',');
                            // Without a comma, latlon is kept but latitude and longitude are left
                            // as they were.
                            if (idx != -1) {
                                latitude= value.substring(0,idx);
                                longitude= value.substring(idx+1);
							
                                // Unlike lat and lon, a bad number here is not caught locally. It
                                // escapes to the outer catch, which logs it and ends parsing of
                                // any pairs after this one.
                                latitude= String.valueOf(parseCoordinate(toDmsBytes(latitude)));
                                longitude= String.valueOf(parseCoordinate(toDmsBytes(longitude)));
                            }
                        }
                    }
                    else if (key.equalsIgnoreCase("city")) {
                        city= value;
                    }
                    else if (key.equalsIgnoreCase("state")) {
                        state= value;
                    }
                    else if (key.equalsIgnoreCase("country")) {
                        // not used
                    }
                    else if (key.equalsIgnoreCase("zipcode")) {
                        zipcode= value;
                    }
                    else if (key.equalsIgnoreCase("referenceCode")) {
                        // not used
                    }				
                    else if (key.equalsIgnoreCase("lat")) {
                        // A malformed value is logged and skipped here, so the remaining pairs are
                        // still parsed.
                        try {
                            // get coordinate into Degree,Minute and Second
                            latitude= String.valueOf(parseCoordinate(toDmsBytes(value)));
                        }
                        catch(Exception e) {
                            Logger.getInstance().error("Invalide latitude: "+value);
                        }
                    }
                    else if (key.equalsIgnoreCase("lon")) {
                        try {
                            // get coordinate into Degree,Minute and Second
                            longitude= String.valueOf(parseCoordinate(toDmsBytes(value)));
                        }
                        catch(Exception e) {
                            Logger.getInstance().error("Invalide longitude: "+value);
                        }
                    }
                }
            } 
        }
        catch(Exception exc) {
            Logger.getInstance().info("Exception in parsing Invocation Parameters: "+exc.toString());
        }
    }
	
    /**
     * Splits decimal degrees into whole degrees, whole minutes and the minute fraction in units of
     * 1/10000 minute, rounded by adding 0.00005 before truncating. For "34.121341": deg 34, min
     * 7.28046, wholeMin 7, fraction 2805, giving "34.7.2805". A non-numeric string makes
     * Double.valueOf throw NumberFormatException.
     */
    private static byte[] toDmsBytes(String degreesText) {
        StringBuffer sb= new StringBuffer();
        double degrees= Double.valueOf(degreesText).doubleValue();
        int deg= (int)degrees;		
        double min= degrees-deg;
        min *= 60.0;
        if (min < 0.0) {
            min= -min;
        }
        int wholeMin= (int)min;
        double frac= (min-wholeMin)+0.00005;
        frac *= 10000.0;
        int fracDigits= (int)frac;
        // The int cast truncates toward zero, so deg carries the sign except when it is 0. -0.5
        // becomes "-0.30.0" only because of this explicit minus, while -120.9090989 gives
        // "-120.54.5459" from deg alone; minutes were already made positive above.
        if (degrees < 0 && deg == 0) {
            sb.append('-');
        }
        sb.append(deg).append('.');
        sb.append(wholeMin).append('.');
        sb.append(fracDigits);
        Logger.getInstance().info("D.M.S = "+sb.toString());
        return sb.toString().getBytes();
    }
	
    /**
     * Reads up to three digit runs. Each loop also consumes the first non-digit byte, which is how
     * the '.' separators are skipped. The sum uses 2^29/45 per degree, 2^27/675 per minute and
     * 2^27/6750000 per 1/10000 minute, each truncated separately: "34.7.2805" gives 405635800 +
     * 1391887 + 55774 = 407083461.
     */
    private static int parseCoordinate(byte []bytes) {
        long deg=0;
        long min=0;
        long sec=0;
        int sign=1;
        int offset=0;
        if (bytes[0]=='-') {
            sign=-1;
            offset=1;
        }
        // the three number groups are read one after another, each separator is skipped
        int i=offset;
        int l=bytes.length;
        byte b;
        while (i<l && (b=bytes[i++])>='0' && b<='9') {
            deg=deg*10+(b-'0');
        }
        while (i<l && (b=bytes[i++])>='0' && b<='9') {
            min=min*10+(b-'0');
        }
        while (i<l && (b=bytes[i++])>='0' && b<='9') {
            sec=sec*10+(b-'0');
        }
        // convert degrees, minutes and 1/10000 minutes to semicircles
        long result=deg*536870912L/45L+min*134217728L/675L+sec*134217728L/6750000L;
        // The leading '-' only sets the sign; the digit runs are always read as positive
        // magnitudes.
        return (int)(result*sign);
    }

	
    public final String getAction() {
        return action;
    }

    public final String getAddress() {
        return address;
    }

    /**
     * Always contains a comma after the address part, even when address is null, and
     * NavActionFactory relies on this when it splits at the first comma. With address "1 Main St",
     * city "Town", state "ST" and zipcode "12345" it yields "1 Main St,Town,ST 12345".
     */
    public final String getFullAddress() {
        // include city,state,zip if available
        StringBuffer sb= new StringBuffer();
        sb.append(address != null ? address : "").append(",");
        if (city != null) {
            sb.append(city).append(",");
        }
        if (state != null) {
            sb.append(state);
        }
        if (zipcode != null) {
            sb.append(" ").append(zipcode);
        }
        return sb.toString();
    }

    public final String getName() {
        return name;
    }

    public final String getSearchFor() {
        return searchFor;
    }

    public final String getLatitude() {
        return latitude;
    }	

    public final String getLongitude() {
        return longitude;
    }

    /**
     * City, state and zipcode are left out of this dump.
     */
    public final String toString() {
        StringBuffer sb= new StringBuffer();
		
        if (action != null) {
            sb.append("Action: ").append(action).append("\n");
        }
            		
        if (name != null) {
            sb.append("Name: ").append(name).append("\n");
        }
            		
        if (searchFor != null) {
            sb.append("SearchFor: ").append(searchFor).append("\n");
        }
            		
        if (address != null) {
            sb.append("Address: ").append(address).append("\n");
        }
            		
        if (latlon != null) {
            sb.append("Latlon: ").append(latlon).append("\n");
        }
            		
        if (latitude != null) {
            sb.append("Latitude: ").append(latitude).append("\n");
        }
            		
        if (longitude != null) {
            sb.append("Longitude: ").append(longitude).append("\n");
        }
        return sb.toString();
    }
}
