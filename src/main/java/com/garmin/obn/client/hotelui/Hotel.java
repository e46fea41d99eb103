package com.garmin.obn.client.hotelui;

import java.util.Calendar;
import java.util.Hashtable;

import unnamed.Place;
import unnamed.PostalAddress;
import unnamed.RecordCodec;

/**
 *The Hotel class is the Java representation of 
 *hotel and lodging services.
 */
public final class Hotel extends Place {
	
	/** 
	 *The unique Hotel ID.
	 */
	private String hotelId;

	/**
	 *The hotel nightly rate in String form.
	 */
	private String rate;
	
	/**
	 *The hotel promotion text.
	 */
	private String promoStatement;
	
	/** 
	 *The hotel location details.
	 */
	private String location;
	
	/** 
	 *The list of hotel amenities.
	 */
	private String amenities;
	
	/** 
	 *The hotel rating value.
	 */
	private String rating;
	
	/**
	 * The Room Information description.
	 */
	private String roomDescription;
	
	/**
	 *Flag set when the hotel details have been loaded.
	 */
	private boolean detailsLoaded;
	
	/** HTML Entity to String replacement array. */
	private static final String[][] htmlEntities =
								new String[][]
								{
									 new String[] { "&#174;", "\u00c2" + "\u00ae" },
									 new String[] { "&amp;", "&" } //$NON-NLS-1$ //$NON-NLS-2$
								};

	/**
	 *<p>Creates an empty <code>Hotel</code>.</p>
	 */
    public Hotel() {
        // Starts with an empty name. All other fields stay null.
        super(""); //$NON-NLS-1$
    }

    
	/**
	 *<p>The <code>Hotel</code> constructor accepts a
	 *Hashtable of Hotel information, such as hotel ID, 
	 *name, address, rate, location details, promotion details,
	 *room description and latitude/longitude information.</p>
	 *@param hotelInfo The Hashtable containing all of the 
	 *hotel data.
	 */
	public Hotel(Hashtable hotelInfo) {		
		
		super(""); //$NON-NLS-1$
		
        // The name, location and promotion are decoded; the room description is not.
        String name = (String)hotelInfo.get("hotelName");
        name = decodeEntities(name);
        setName(name);
    
        // Arguments are street, state, city and postal code from the record.
        setAddressInfo(new PostalAddress((String)hotelInfo.get(RecordCodec.addressKey),
                                     (String)hotelInfo.get(RecordCodec.stateKey),
                                     (String)hotelInfo.get(RecordCodec.cityKey),
                                     (String)hotelInfo.get("postalCode"),
                                     null,
                                     1));
        
		hotelId = (String)hotelInfo.get("hotelId");
        // The hotel id also serves as the record's lid.
        setLid(hotelId);
        
        setLat((String)hotelInfo.get(RecordCodec.dlatKey));
        setLon((String)hotelInfo.get(RecordCodec.dlonKey));
        rate = (String)hotelInfo.get("rate");
		location = (String)hotelInfo.get("location");
		location = decodeEntities(location);
		promoStatement = (String)hotelInfo.get("promoStatement");
		promoStatement = decodeEntities(promoStatement);
		roomDescription = (String)hotelInfo.get("roomDescription");
        // Each hotel gets its own empty supplemental table.
        setSupplementalProps(new Hashtable());
    }
    
    /**
     * Empty promotion and location are left out. Amenities, rating and room description are never
     * written.
     */
    public final Hashtable toHashtable() {
        Hashtable attrs = super.toHashtable();
        attrs.put("hotelId", hotelId);
        attrs.put("hotelName", getName());
        attrs.put("rate", rate);
        
        if ((promoStatement != null) && (promoStatement.trim().length() != 0)) {
            attrs.put("promoStatement", promoStatement);
        }
        
        if ((location != null) && (location.trim().length() != 0)) {
            attrs.put("location", location);
        }
        
        return  attrs;
    }
    
    public final String getListTitle() {
        StringBuffer b = new StringBuffer();
        // The title is "rate - name"; with a null rate it begins with " - ".
        b.append(this.getFormattedRate()).append(" - "); //$NON-NLS-1$
        b.append(getName());
        return b.toString();
    }
    
    public final String getFormattedRate() {
        String formattedCost;
        int decimalIndex;
        
        if (rate == null) {
            formattedCost = ""; //$NON-NLS-1$
        } else {
            StringBuffer b = new StringBuffer();
            b.append("$"); //$NON-NLS-1$
            decimalIndex = this.rate.indexOf('.');
            
            //Note: If the input is valid, then the following
            //condition should equate true.
            if (decimalIndex != -1) {
                String cents = null;
                String dollars = null;
                
                dollars = this.rate.substring(0, decimalIndex);
                cents = this.rate.substring(decimalIndex+1);
                
                // "89.00" gives "$89" and "89.50" gives "$89.50". A rate with no dot, such as
                // "89", gives "$89".
                if (cents.equals("00")) { //$NON-NLS-1$
                    b.append(dollars);
                } else {
                    b.append(this.rate);
                }
            } else {
                b.append(this.rate);
            }
            
            formattedCost = b.toString();
        }
        
        return formattedCost;
    }
    
    public static String getCheckInDate() {
        Calendar c = Calendar.getInstance();
                
        StringBuffer b = new StringBuffer();
        
        // Month and day are padded to two digits: month 3, day 7 gives "03/07/" followed by the
        // year.
        if ((c.get(Calendar.MONTH)+1)  < 10) {
            b.append("0"); //$NON-NLS-1$
        }
        
        b.append(c.get(Calendar.MONTH)+1).append("/"); //$NON-NLS-1$
        
        if (c.get(Calendar.DAY_OF_MONTH) < 10) {
            b.append("0"); //$NON-NLS-1$
        }
        b.append(c.get(Calendar.DAY_OF_MONTH)).append("/"); //$NON-NLS-1$
        b.append(c.get(Calendar.YEAR));
        
        return b.toString();
    }
	
	public final String toString() {
		StringBuffer b = new StringBuffer();
		b.append("Hotel Name: ").append(getName()).append("\n");
		b.append("Rate: ").append(rate).append("\n");
		b.append("Phone: ").append(getPhone()).append("\n");
		
		PostalAddress a = getAddressInfo();
		// Assumes an address; the hashtable constructor always sets one.
		b.append("Address: ").append(a.getStreetLine()).append(" ");
		b.append(a.formatCityLine()).append(" ").append(a.getCountry()).append("\n");
		
		if (roomDescription != null) {
			b.append("Room Description: ").append(roomDescription).append("\n");
		}
		
        if (location != null && location.trim().length() > 0) {
            b.append("Location: ").append(location).append("\n");
        }
        
        if (promoStatement != null && promoStatement.trim().length() > 0) {
            b.append("Promotion: ").append(promoStatement).append("\n");
        }
        
        if (rating != null) {
            b.append("Rating: ").append(rating).append("\n");
        }

		if (amenities != null) {
			b.append("Amenities: ").append(amenities).append("\n");
		}			
		
		return b.toString();		
	}
    
    public final String getDescription() {
        return location;
    }
	
	public final String getHotelId() {
		return hotelId;
	}
	
	public final String getPromoStatement() {
		return promoStatement;
	}
	
	public final String getAmenities() {
		return amenities;
	}
	
	public final void setAmenities(String value) {
		amenities = value;
	}
	
	public final String getRating() {
		return rating;
	}
	
	public final void setRating(String rating) {
		this.rating = rating;
	}
	
	public final boolean isDetailsLoaded() {
		return this.detailsLoaded;
	}
	
	public final void setDetailsLoaded(boolean value) {
		this.detailsLoaded = value;
	}
	
	public final String getRoomDescription() {
		return roomDescription;
	}
    
    /*
     * This method decodes the first occurrence of each HTML Entity
     * @param input Expected input values are <code>null, ""</code>, <code>any</code>.
     * @return <code>any</code>
     */
    private static String decodeEntities(final String input) {
        // Null and "" are returned unchanged. Each entity is replaced at most once, at its first
        // occurrence, and the entries are applied in array order, each working on the previous
        // result.
        StringBuffer b = null;
        String ret = input;
        
        if (input != null && !input.equals("")) { //$NON-NLS-1$
            int index = 0;
            
            //cycle through POI Entity replacement array
            for (int i=0; i < htmlEntities.length; i++) {
                             
                if ( (index = ret.indexOf(htmlEntities[i][0])) != -1) {
                    //each replacement works on the result
                    //of the previous one
                    b = new StringBuffer();
                    b.append(ret.substring(0, index));
                    b.append(htmlEntities[i][1]);
                    
                    int entityLength = htmlEntities[i][0].length();
                    
                    if ((index + entityLength) < ret.length()) {
                        b.append(ret.substring(index + entityLength));
                    }
                    ret = b.toString();
                }
            }
        }
        
        return ret;
    }
}
