package com.garmin.obn.client.hotelui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.locationui.CurrentLocation;
import com.garmin.obn.client.locationui.MoreMenuItem;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.SysModule;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.CharSplitter;
import unnamed.Loadable;
import unnamed.Navigator;
import unnamed.PlaceRecord;
import unnamed.RecordCodec;
import unnamed.ResultListener;
import unnamed.Resources;
import unnamed.ServerRequests;

/**
*HotelCommand creates and fires a Hotel list pop-up Screen method executes
*to perform a search for local Hotel services.
*/
public class HotelCommand extends MoreMenuItem
    implements ResultListener {
    
    /** Value Object which contains the Hotel result meta-data */
    private HotelMetaData metaData;

    /** The index at which the latest results begin in the Hotel list */
    private int resultOffset;

	/** The MenuItem used to request a list of Hotel objects */
    private MoreMenuItem nextCommand = null;
    
    /** The vector of Hotel objects */
    private Vector hotels;
    
	/** The default search radius */
	private int searchRadius = 32200; 
	
    /* The ProgressBar used to show the request in progress */
    private ProgressBar request;
    
    /* TimeStats used to keep track of the data request timings */
    private TimingStats requestParams;
    
    /**
     * The timing stats are created here, so onResult2 can always add a sample, even on an instance
     * built by the private constructor.
     */
    public HotelCommand() {
        super();
        requestParams = new TimingStats();
    }
    
    /**
    *This constructor is only used to pass the saved 'hotels'
    *parameter to the subsequent HotelList pop-up Screen.
    *@param hotels contains Hotel objects
    */
    private HotelCommand(Vector hotels) {
        // Calling this() keeps requestParams set up. The shared vector lets the next page append
        // to the same list the current screen shows.
        this();
        this.hotels = hotels;
    }

    /**
    *Creates a ProgressBar with Loadable implementation to request
    *Hotel information by distance. If this attempt is being done
    *to fetch 'next' results, the metaData object supplies the
    *cache location and key of the request.
    *@return the newly created ProgressBar
    */
    public final ListScreen createScreen() {
        Loadable loadable = null;
        // This object is set only on the 'next' command built in onResult2. When it is present,
        // the request continues from the cached search instead of starting a new distance search.
        HotelMetaData metaDataLocal = (HotelMetaData)getObject("metaData");
        // Only the presence of "useRoute" matters; its value is never read.
        boolean isPlanPage = getProperty("useRoute") != null; 
        String routeID = null;
        
        if (isPlanPage) {
            routeID = Navigator.getInstance().getRouteDescription();
        }

        if (metaDataLocal != null) {
            loadable = ServerRequests.requestPlacesNearPoint(this,
                metaDataLocal.getCacheLocation(), metaDataLocal.getCacheKey(), routeID);
        } else {
            String dlatStr = getProperty("dlat");
            String dlonStr = getProperty("dlon");
            
            // If either coordinate is missing, both come from the current location, so a latitude
            // from one source is never paired with a longitude from the other.
            if ((dlatStr == null) || (dlonStr == null)) {
                dlatStr = CurrentLocation.getLatText();
                dlonStr = CurrentLocation.getLonText();
            }

            loadable = ServerRequests.requestNearbyByDistance(this, dlatStr, dlonStr, 
                searchRadius, routeID);
        }
        
        // The bar sits at the bottom: its top is the screen height minus its preferred height.
        request = new ProgressBar(loadable, 0L,
            0L, -1, ScreenManager.getScreenHeight()-ProgressBar.getPreferredHeight(), -1, null);
            
        return request;
    }
    
    /**
    *The result of the Hotel request is passed as <code>result</code>.
    *When meta-data is present it is stored, and a 'next' item is
    *created if more results may follow.
    *@param result Hotel data coming from the server
    */
    public final void onResult2(Object result) {
        ListScreen listCommand = null;
        
        if (request != null) {
            requestParams.addSample(request.finishAndGetValue());
        }
        
        try {
            Vector reply = (Vector)result;
            // The first element is always the activity status table. It is removed so the elements
            // that remain are records.
            Hashtable activityStatus = (Hashtable)reply.elementAt(0);
            reply.removeElementAt(0);
            // A missing or non-numeric status stays 0 and is handled as success.
            int status = 0;
            String statusStr = (String)activityStatus.get(RecordCodec.activityStatusKey);
            
            if (statusStr != null) {
                try {
                    status = Integer.parseInt(statusStr);
                } catch(NumberFormatException e) {
                    //'0' prevails in the event of an exception
                }
            }
            
            switch (status) {
                
            case 0:
                String meta = (String)activityStatus.get(RecordCodec.metaRecordKey);
              
                if (meta != null) {
                    // With meta "1", the first record after the status carries the phone and cache
                    // data, not a hotel. It is removed before the hotels are appended.
                    if (meta.equals("1")) {
                        
                        metaData = new HotelMetaData();
                        Hashtable actRefInfo = (Hashtable)reply.elementAt(0);
                        String rawPhoneNumber = (String)actRefInfo.get(RecordCodec.phoneKey);
               
                        if (rawPhoneNumber != null) {
                            // Dashes are dropped, so "555-123-4567" becomes "5551234567".
                            CharSplitter st = new CharSplitter(rawPhoneNumber, '-');
                            StringBuffer filteredPhoneNumber = new StringBuffer();
                            
                            while (st.hasMoreTokens()) {
                                filteredPhoneNumber.append(st.nextToken());
                            }
                            
                            metaData.phoneNumber = filteredPhoneNumber.toString();
                        }
                        
                        metaData.cacheKey = (String)actRefInfo.get(RecordCodec.cacheKeyName);
                        metaData.cacheLocation = (String)actRefInfo.get(RecordCodec.cacheLocationKey); 
                        reply.removeElementAt(0);
                    }
                }
                
                appendHotels(reply);
                
				if (hotels.isEmpty()) {
					/* No information was returned, pop up appropriate message box.  */
					listCommand = new ScrollableList(Resources.translate("TXT_NO_LOCATIONS_FOUND"), //$NON-NLS-1$
						BaseCommand.backCommand);
				}
				else {   
					// A 'next' item is offered only when both cache values are known and the total
					// count is a multiple of 20. For example, 40 hotels offers one and 37 does
					// not.
					if (metaData != null && metaData.getCacheKey() != null
						&& metaData.getCacheLocation() != null && hotels.size() % 20 == 0) {
						// The new command shares this vector, so its results extend the same list.
						nextCommand = new HotelCommand(hotels);
						nextCommand.setObject("metaData", metaData);
					} else {
						nextCommand = null;
					}
    
					ListScreen bar = ScreenManager.getCurrentBar(); 
					// A previous hotel list is popped, so pages replace each other instead of
					// stacking.
					if (bar instanceof HotelListCommand) {
						ScreenManager.popBar();
					}
					
					// resultOffset selects and scrolls to the first result of the latest page.
					listCommand = new HotelListCommand(hotels,
						PlaceRecord.KIND_POI, nextCommand, resultOffset);
				}
			
                break;
                
            case 15:
                listCommand = new ScrollableList(Resources.translate("TXT_NOT_AUTHORIZED_FOR_SERVICE"), //$NON-NLS-1$
                    BaseCommand.backCommand);
                break;
                
            case 10:
                listCommand = new ScrollableList(Resources.translate("TXT_HOTEL_SERVICE_UNAVAILABLE"), //$NON-NLS-1$
                    BaseCommand.backCommand);                 
                break;
                
            default:
                //Note: An 'unknown activity status' has been encountered.
                onError(new Exception("Unknown activity status:" + status));
                break;
            }
            
            ScreenManager.getNavigator().stackBar(listCommand);

        } catch (Exception e) {
            //Note: An exception occurred in processing.
            onError(e);
        }
    }
    
    /**
     * This method handles ResultListener errors.
     * @param error The exception which occurred.
     */
    public final void onError(Throwable error) {
        SysModule.getNavApp().reportError(error);
    }

    private void appendHotels(Vector reply) {
        
        // The first page creates the vector. Later pages keep appending to it.
        if (hotels == null) {
            hotels = new Vector();
        } else {
            // Remove the place holder element
            Object o = hotels.elementAt(hotels.size() - 1);
            // A trailing PlaceRecord that is not a Hotel is the 'More' entry. It is removed, and
            // new results start where it stood: 20 hotels plus the entry gives an offset of 20.
            if (o instanceof PlaceRecord && !(o instanceof Hotel)) {
                hotels.removeElementAt(hotels.size() - 1);
                resultOffset = hotels.size();
            }
        }
        
        try {
            int len = reply.size();
            
            Hashtable hotelRecord = null;
            Hotel hotel = null;
            
            // A bad record ends the loop. Hotels added before it stay, later ones are dropped, and
            // only a log line remains.
            for (int i = 0; i < len; ++i) {
                hotelRecord = (Hashtable)reply.elementAt(i);
                hotel = new Hotel(hotelRecord);
                
                // All hotels in a page get the phone number from that page's meta record.
                if (metaData != null) {
                   hotel.setPhone(metaData.phoneNumber);
                }
                
                hotel.setLocationSource(PlaceRecord.KIND_POI);
                hotels.addElement(hotel);
            }

        } catch (Exception e) {
            Logger.getInstance().info("Exception thrown in processing hotel data: " + e.toString());
        }
    }
}
