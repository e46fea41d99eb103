package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A single Point Of Interest (POI)
 */
public class Place {

	/** namespace search types */ 
	public static String POI = "poi";
	public static String RECENTS = "recents";
	public static String FAVORITES = "favorites";
	public static String PORTAL = "portal";
	
	public static String CURRENT = "current";
	public static String USER_SELECTED = "user_selected";
    public static String INTERSECTION = "intersection";
    public static String CONTACT = "contact";

	public static String TRAFFIC = "traffic";
    public static String FUEL_PRICE = "fuel_price";

	public static String HOME = "home";

	//Keys used in the hashtable form of a place
    private static String keyName       = "name";          //name of POI
    private static String keyAddress    = "address";       //physical address (can be geocoded or not)
    private static String keyState      = "state";         //physical state (if any)
    private static String keyCity       = "city";          //physical city (if any)
    private static String keyZip        = "zip";           //postal code (if any)
    private static String keyPhone      = "phone";         //phone number
    private static String keyDlat       = "dlat";          //geocoded latitude
    private static String keyDlon       = "dlon";          //geocoded longititude
    private static String keyLid        = "lid";           //location id 
    private static String keyLocationSource = "locationSource"; //source of the location
    private static String keyDupNameIdx = "dupNameIdx";    //indicator of duplicate name, must be appended to name
    private static String keyPhoneDisplay = "phoneDisplay";//user defined way to display phone number
    private static String keyFormatCode = "formatCode"; //format code used for address formatting
    private static String keyNote      = "note";    //free text note
    private static String keyType      = "type"; //type of place
    private static String keySubtype   = "subtype"; //subtype of place
    private static String keyDescription   = "description"; 


	//Elementary attributes of a POI (address info, phone etc.)
	private String name = "";

	private PostalAddress addressInfo = null;

	private String phone = "";
    private String phoneDisplay = "";
	private String lat = null;
	private String lon = null;
    private Vector listeners = null;
    private Hashtable supplementalProps = null; //supplemental properties of this place
    private int dupNameIdx = 0; //number to differentiate between POIs with same name
    private int formatCode = 1;
    private String note = "";
    private String type; 
    private String subtype;
    private String description;
	
	/** the location id associated with this place */
	private String lid = null;
    private String locationSource = null;
    private IconInfo icon = null;
	
	/**
	 * Creates a new POI, given its text name only...
	 */
	public Place(String name) {
		setName(name);
	}
	
	/**
     * Creates a POI using data received as an hashtable from the server.
     * 
     * @param h Hashtable containing the data returned from the server. In the Hashtable there are following keys:
     * 
     * <td>keyName -name of POI
     */
    public Place(Hashtable h) {
       this(h, false);
    }
    
    /**
     * Creates a POI using data received as an hashtable from the server.
     * 
     * @param h Hashtable containing the data returned from the server. In the Hashtable there are following keys:
     * 
     * <td>keyName -name of POI
     */
    public Place(Hashtable h, boolean noNameTruncation) {
        // A missing name becomes "" through setName.
        setName((String)h.get(keyName));
        
        PostalAddress address = PostalAddress.parseAddress(h, noNameTruncation);        
        setAddressInfo(address);        

        setPhone((String)h.get(keyPhone));
        note = (String) h.get(keyNote);
        lat = (String) h.get(keyDlat); 
        lon = (String) h.get(keyDlon); 
        // Coordinates are looked up in order: dlat/dlon, then latitude/longitude, then olat/olon.
        // A level is used only if both of its values are present. If the last level is also
        // incomplete, lat or lon may stay null.
        if (lat == null || lon == null) {
            lat = (String) h.get("latitude");
            lon = (String) h.get("longitude");
            if (lat == null || lon == null) {
                lat = (String) h.get("olat"); 
                lon = (String) h.get("olon"); 
            }
        }
        // A missing or non-numeric index leaves dupNameIdx at 0, so the display name gets no
        // suffix.
        String sDupNameIdx = (String) h.get(keyDupNameIdx);
        if (sDupNameIdx!=null) {
            try {
                dupNameIdx = Integer.parseInt(sDupNameIdx);
            } catch(NumberFormatException e) {
                //ignore bad structured data. Too bad to bring down the app for that...
            }
        }
        setPhoneDisplay((String)h.get(keyPhoneDisplay));
        String sFormatCode = (String) h.get(keyFormatCode);
        if (sFormatCode!=null) {
            try {
                formatCode = Integer.parseInt(sFormatCode);
            } catch(NumberFormatException e) {
            }
        }
        // The value is kept only if it is a Hashtable. The same table object is stored, so later
        // changes to it show up here.
        Object supp = h.get(RecordCodec.suppPropKey);
        if (supp instanceof Hashtable) {
            this.supplementalProps = (Hashtable)supp;
        }
        lid = (String) h.get(keyLid);
        locationSource = (String)h.get(keyLocationSource);
        type = (String) h.get(keyType);
        subtype = (String) h.get(keySubtype);
        String sIconIdx = (String)h.get("iconIndex");
        String sSeverity = (String)h.get("severity");
        // An icon is built only when both iconIndex and severity are present, non-empty and
        // numeric. Otherwise icon stays null, and getTitle ignores the description.
        if (sIconIdx!=null && sIconIdx.length()>0 && sSeverity!=null && sSeverity.length()>0) {
            try {
                int iconIdx = Integer.parseInt(sIconIdx);
                int severity = Integer.parseInt(sSeverity);
                icon = new IconInfo(iconIdx, severity, -1);
            } catch(NumberFormatException e) {
                // ignore bad structured data. TooBad to bring down the app for that...
            }
        }
        description = (String)h.get(keyDescription);
    }
    
    /**
     * Creates a place from a record stream.
     *
     * @param din the input stream of the record store
     */
    public Place(DataInputStream din, String lid, String locationSource) {
        //constructor of class from the rms stream
        try	{
            setName(din.readUTF());
            PostalAddress address = new PostalAddress(din);
            setAddressInfo(address);
            setPhone(din.readUTF());
            lat = din.readUTF();
            lon = din.readUTF();
            
            //read additional stuff
            String strFlds[] = new String[]{"0", null, "1"};
            try {
                for (int i=0; i<strFlds.length; ++i) {
                    strFlds[i] = din.readUTF();
                }
            } catch(EOFException e) {
                //ignore
            }
            
            try {
                dupNameIdx = Integer.parseInt(strFlds[0]);
            } catch(NumberFormatException e) {
                //ignore bad structured data. Too bad to bring down the app for that...
            }
            // A null left by an early EOF becomes "" in setPhoneDisplay.
            setPhoneDisplay(strFlds[1]);
            
            try {
                // The address only gets the format code if parsing succeeds. Otherwise both keep
                // their current code.
                formatCode = Integer.parseInt(strFlds[2]);
                address.setFormatCode(formatCode);
            } catch(NumberFormatException e) {
                //ignore bad structured data. Too bad to bring down the app for that...
            }
                    
            this.lid = lid;
            this.locationSource = locationSource;
         }
       catch(Throwable e){
           // Rethrows the original exception (for example an IOException) unwrapped, although this
           // constructor declares none.
           throw sneakyThrow(e);
       }
    }
		
	
	/**
     * Write the Place's state into the output stream.
     */
    public final void write(DataOutputStream dout) 
			throws IOException
	{
		// The field order must match the stream constructor. Every value here must be non-null,
		// because writeUTF throws NullPointerException on null. addressInfo must also be set.
		dout.writeUTF(name);
		addressInfo.write(dout);
		dout.writeUTF(phone);
		dout.writeUTF(lat); 
		dout.writeUTF(lon);
		dout.writeUTF(String.valueOf(dupNameIdx));
		dout.writeUTF(phoneDisplay);
		dout.writeUTF(String.valueOf(formatCode));
	}
	
	/**
	 * Serializes the POI into a Hashtable containing all POI's data as well as its meta-data. 
	 * 
	 * This method uses as keys the constants defined in the POI class (keyXxx).
	 */ 
	public Hashtable toHashtable() {
		// Keys match the ones read by the Hashtable constructor. dupNameIdx is written only when
		// positive, and formatCode is always written.
		Hashtable h = new Hashtable();
		h.put(keyName, name);
		if (addressInfo!=null) {
            h.put(keyAddress, addressInfo.getStreetLine());
            h.put(keyState, addressInfo.getState());
            h.put(keyCity, addressInfo.getCity());
            h.put(keyZip, addressInfo.getPostalCode());
		}
		h.put(keyPhone, phone);
		if (lat!=null) h.put(keyDlat, lat);
		if (lon!=null) h.put(keyDlon, lon);
		if (dupNameIdx>0) h.put(keyDupNameIdx, String.valueOf(dupNameIdx));
		if (phoneDisplay!=null && phoneDisplay.length()>0) h.put(keyPhoneDisplay, phoneDisplay);
	    h.put(keyFormatCode, String.valueOf(formatCode));
	    if (supplementalProps!=null) {
	        h.put("suppProp", supplementalProps);
	    }
	    if (lid != null) 
	        h.put(keyLid, lid);
	    if (locationSource != null)
	        h.put(keyLocationSource, locationSource);
	    if (note != null) 
	        h.put(keyNote, note);
		if (type != null) 
		    h.put(keyType, type);
		if (subtype != null) 
		    h.put(keySubtype, subtype);
		
		return h;
	}
	
    
    /**
     * Sometimes we are interested just in the street name of an POI, and we don't
     * need the full address... This methods delivers such info.
     * This can be used to display the second line of an POI in ListMenus
     */
    public final String getStreetName() {
        if (addressInfo==null) return "";
        return addressInfo.formatCityLine();        
    }
    
    /**
     * Just as the above, sometimes we are interested just in the number of an POI. This 
     * methods delivers this information
     * This can be used to display the number in ListMenus.
     */
    public final String getNumber() { 
        if (addressInfo==null) return "";
        return addressInfo.getCountry(); 
    }
    
    /**
     * Renders an POI's display name.
     * 
     * The display name is almost same with the POI's name except it has been modified
     * to differentiate POIs when DUPLICATE names are detected. 
     */
	public final String getDisplayName() {
		StringBuffer sb = new StringBuffer (name);
		// For example, name "Cafe" with dupNameIdx 2 gives "Cafe 2". An index of 0 or less leaves
		// the name unchanged.
		if (dupNameIdx>0) {
			sb.append(' ').append(dupNameIdx);
		}
		return sb.toString();
	}
	
	public final String getTitle() {
	    
	    // The description wins only for places that carry an icon. Otherwise the title falls back
	    // from display name to address to getStreetName until one is non-empty.
	    if(icon != null && description != null) {
	      return description;
	    } else {
	        String title = getDisplayName();
	        if (title.equals("")) {
	          title = getAddress();
	        	if (title.equals("")) {
	        		title = getStreetName();
	        	}
	        }
	        return title;
	    }
	}
	
	/**
	 * Get the address of the place
	 */
	public final String getAddress() {
        if (addressInfo==null) return "";
  	    return addressInfo.getStreetLine();
	}
	
	/**
	 * Gets this POI's phone number, FORMATTED for display purposes (with respect to user's preferences (if any))
	 */
	public final String getFormattedPhone() {
        // A phoneDisplay of only whitespace counts as unset.
        if (phoneDisplay==null || phoneDisplay.trim().length()<=0) {
            StringBuffer sb = new StringBuffer();
            if (!phone.equals("")) {
    			int pos = 0;
    			// "5551234567" gives "(555) 123-4567", and "1234567" gives "123-4567". For other
    			// lengths of 7 or more, only the first seven characters are formatted. Fewer than
    			// 7 gives "".
    			if (phone.length() == 10) {         
                sb.append("(");
                sb.append(phone.substring(pos, pos+3));
                sb.append(") ");
                pos +=3;
    			}
    			if (phone.length() >= 7) {         
                sb.append(phone.substring(pos, pos+3));
                pos +=3;
                sb.append("-");
                sb.append(phone.substring(pos, pos+4));
    			}
            }

            return sb.toString();
        } else {
            return phoneDisplay;
        }
	}
	
	public final PostalAddress getAddressInfo() { return addressInfo; }
    
    public final String getLat() { return lat; }

    public final String getLon() { return lon; }

    public final String getName() {
        return name;
    }
    
    public final void setName(String name) {
        // Null is stored as "", so getDisplayName and compareOrdered never see a null name.
        if (name==null) {
            name = "";
        }
        this.name = name;
    }

    public final String getPhone() { return phone; }
    
    public final void setLid(String lid) {
        this.lid = lid;
    }

    public final String getLid() {
        return lid;
    }
    
    public final String getLocationSource() {
        return locationSource;
    }
    
    /**
     * Get the supplemental properties. 
     */
    public final Hashtable getSupplementalProps() {
        return supplementalProps;
    }
    
	/**
	 * Compares two POIs by their name, then by address info and finally lat/lon (if no good address)
	 */
	public final int compareTo(Object o) {
	    return compareOrdered(o, true);
	}

    /**
     * Compares two POIs by their name, then by address info and finally
     * lat/lon (if no good address)
     * 
     * @param withDupIndex if true, names are compared including the duplicate index */
    public final int compareOrdered(Object o, boolean withDupIndex) {
		// o must be a Place, and both places must have address info. Coordinates are consulted
		// only when the address is empty, and then both places need lat and lon.
		Place p2 = (Place) o;
		// With the index, "Cafe" and "Cafe 1" compare as different. Without it, they tie on name.
		int c = withDupIndex ? getDisplayName().compareTo(p2.getDisplayName()) : name.compareTo(p2.name);
		if (c!=0) return c;
		if ( (c = addressInfo.compareTo(p2.addressInfo)) != 0) return c;
		if (addressInfo.isEmpty()) { 
			if ( (c = lat.compareTo(p2.lat)) != 0) return c;
			return lon.compareTo(p2.lon);
		}
		return 0;
	}
    
    public final void addListener(PlaceListener list) {
    	if (listeners == null) {
            listeners = new Vector();
        }
        // A listener that is already registered (by equals) is not added twice.
        if(!listeners.contains(list)) listeners.addElement(list);
	}

	public final void notifyAdded() {
		if (listeners != null) {
            // Each listener runs inside its own try block, so an exception from one does not skip
            // the rest.
            int size = listeners.size();
            for(int i = 0; i < size; ++i) { 
                try { 
                    PlaceListener listener = (PlaceListener) listeners.elementAt(i); 
                    listener.onSuccess(this); 
                }
                catch (Throwable e) { 
                    // a listener has no right to stop 
                    // the telling of other listener 
                } 
            } 
		}		
	}

	public final void notifyChanged() {
		if (listeners != null) {
            int size = listeners.size();
            for(int i = 0; i < size; ++i) { 
                try {
                    PlaceListener listener = (PlaceListener)listeners.elementAt(i); 
                    // Change notifications are delivered through onFailure.
                    listener.onFailure(this); 
                }
                catch (Throwable e)  { 
                    // a listener has no right to stop 
                    // the telling of other listener 
                }
            } 
		}		
	}
	
	public String toString() {
		return toHashtable().toString();
	}

	// Property: Address Info
	public final void setAddressInfo(PostalAddress addressInfo) {
		this.addressInfo = addressInfo;
	}
	
	// Property: Phone
    public final void setPhone(String phone) {
        if (phone==null) {
            phone = "";
        }
        this.phone = phone;
    }
    
    // Property: phoneDisplay
    public final void setPhoneDisplay(String phoneDisplay) {
        // Null is stored as "", which getFormattedPhone treats as unset.
        if (phoneDisplay==null) {
            phoneDisplay = "";
        }
        this.phoneDisplay = phoneDisplay;
    }
	
	// Property: DLat
	public final void setLat(String lat) {
		this.lat = lat;
	}
	
	// Property: DLongitud
	public final void setLon(String lon) {
		this.lon = lon;
	}
    
	// Property: supplemental Props
    public final void setSupplementalProps(Hashtable supplementalProps) {
        this.supplementalProps = supplementalProps;
    }

    // Property: Location Source
    public final void setLocationSource(String locationSource) {
        this.locationSource = locationSource;
    }
    
    //Property: dupNameIdx
    public final int getDupNameIdx() { return dupNameIdx; }
    
    public final void setDupNameIdx(int dupNameIdx) {
        this.dupNameIdx = dupNameIdx;
    }
    
    public final void resetDupNameIdx() { dupNameIdx = 0; }
   
    public final IconInfo getIcon() { return icon; }
    
    public final boolean hasIcon() {
      if (icon != null) return true;
      return false;
    }
    
    public final String getNote() {
        return note;
    }
    
    public final String getType() {
        return type;
    }
    
    public final String getSubtype() {
        return subtype;
    }
    
    public String getDescription() {
    	return description;
    }
    
    /*********************************************************************************
     * Generate a vector of places from a vector of Place hashtables and a default location source
     *
     * @param pois Vector containing hashtables that represent POIs
     * @return place Vector of POIs
     **********************************************************************************/
    public static Vector fromHashtables(Vector pois, String defaultLocationSourceStr) {
       
    	Vector v = new Vector();
                    
        int nPois = pois.size();
        for(int i = 0;i < nPois; i++) {
        	// Every element must be a Hashtable, or the cast throws ClassCastException.
        	v.addElement(Place.fromHashtable((Hashtable) pois.elementAt(i), defaultLocationSourceStr));
        }
        
        return v;
    }
    
    /**
     * Generate a Place from a hashtable and a default location source
     *
     * @param h hashtable that represents a POI
     * @return the place
     **********************************************************************************/
    public static Place fromHashtable(Hashtable h, String default_location_sources) {
    	
    	// This writes into the caller's table. A location source that is already present is kept,
    	// and a null default adds nothing.
    	if (!h.containsKey(Place.keyLocationSource) && default_location_sources!=null) {
            h.put(Place.keyLocationSource, default_location_sources);
    	}

    	Place p =  new Place(h);
                                
    	return p;
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown unchanged. The method
        // never returns; its return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
