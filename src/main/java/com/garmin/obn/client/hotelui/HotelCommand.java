package com.garmin.obn.client.hotelui;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.locationui.IndexedCommand;
import com.garmin.obn.client.locationui.LocationManager;
import com.garmin.obn.client.locationui.LocationPage;
import com.garmin.obn.client.nav.Nav;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.Platform;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Loadable;
import unnamed.Place;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.ServerRequests;
import unnamed.Tokenizer;

/**
*HotelCommand creates and fires a Hotel list pop-up Screen method executes
*to perform a search for local Hotel services.
*/
public class HotelCommand extends IndexedCommand
    implements ResultCallback {
    
    /** Value Object which contains the Hotel result meta-data */
    private HotelMetaData metaData;

    /** The index at which the latest results begin in the Hotel list */
    private int resultOffset;

	/** The MenuItem used to request a list of Hotel objects */
    private IndexedCommand nextCommand = null;
    
    /** The vector of Hotel objects */
    private Vector hotels;
    
	/** The default search radius */
	private int searchRadius = 32200; 
	
    /* The ProgressPage used to show the request in progress */
    private ProgressPage request;
    
    /* TimeStats used to keep track of the data request timings */
    private TimingStats requestTimes;
    
    /**
     * The timing stats are created here, so onSuccess can always add a sample, even on an instance
     * built by the private constructor.
     */
    public HotelCommand() {
        super();
        requestTimes = new TimingStats();
    }
    
    /**
    *This constructor is only used to pass the saved 'hotels'
    *parameter to the subsequent HotelList pop-up Screen.
    *@param hotels contains Hotel objects
    */
    private HotelCommand(Vector hotels) {
        // Calling this() keeps requestTimes set up. The shared vector lets the next page append
        // to the same list the current screen shows.
        this();
        this.hotels = hotels;
    }

    /**
    *Creates a ProgressPage with Loadable implementation to request
    *Hotel information by distance. If this attempt is being done
    *to fetch 'next' results, the metaData object supplies the
    *cache location and key of the request.
    *@return the newly created ProgressPage
    */
    public final ContainerPanel createScreen() {
        Loadable loadable = null;
        // This object is set only on the 'next' command built in onSuccess. When it is present,
        // the request continues from the cached search instead of starting a new distance search.
        HotelMetaData metaDataLocal = (HotelMetaData)getObject("metaData");
        // Only the presence of "useRoute" matters; its value is never read.
        boolean isPlanPage = getProperty("useRoute") != null; 
        String routeID = null;
        
        if (isPlanPage) {
            routeID = Nav.getInstance().getRouteDescription();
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
                dlatStr = LocationManager.getLatitudeValue();
                dlonStr = LocationManager.getLongitudeValue();
            }

            loadable = ServerRequests.requestNearbyByDistance(this, dlatStr, dlonStr, 
                searchRadius, routeID);
        }
        
        // The bar sits at the bottom: its top is the screen height minus its preferred height.
        request = new ProgressPage(loadable, 0L,
            0L, -1, PageManager.getScreenHeight()-ProgressPage.getPreferredHeight(), -1, null);
            
        return request;
    }
    
    /**
    *The result of the Hotel request is passed as <code>result</code>.
    *When meta-data is present it is stored, and a 'next' item is
    *created if more results may follow.
    *@param result Hotel data coming from the server
    */
    public final void onSuccess(Object result) {
        ContainerPanel listCommand = null;
        
        if (request != null) {
            requestTimes.addSample(request.finishTask());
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
                            Tokenizer st = new Tokenizer(rawPhoneNumber, '-');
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
					listCommand = new PagedListPanel(Resources.translate("TXT_NO_LOCATIONS_FOUND"), //$NON-NLS-1$
						Page.BACK_COMMAND);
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
    
					ContainerPanel bar = PageManager.getCurrentPage(); 
					// A previous hotel list is popped, so pages replace each other instead of
					// stacking.
					if (bar instanceof LocationPage) {
						PageManager.popPage();
					}
					
					listCommand = new LocationPage(new HotelListCommand(hotels,
						Place.POI, nextCommand), false, null);
					// resultOffset selects and scrolls to the first result of the latest page.
					ScrollList list = (ScrollList) listCommand.getComponents()[0];
					list.setSelectedIndex(resultOffset);
					if (resultOffset >= 0) {
						list.setTopIndex(resultOffset);
					}
				}
			
                break;
                
            case 15:
                listCommand = new PagedListPanel(Resources.translate("TXT_NOT_AUTHORIZED_FOR_SERVICE"), //$NON-NLS-1$
                    Page.BACK_COMMAND);
                break;
                
            case 10:
                listCommand = new PagedListPanel(Resources.translate("TXT_HOTEL_SERVICE_UNAVAILABLE"), //$NON-NLS-1$
                    Page.BACK_COMMAND);                 
                break;
                
            default:
                //Note: An 'unknown activity status' has been encountered.
                onError(new Exception("Unknown activity status:" + status));
                break;
            }
            
            PageManager.getNavApp().showScreen(listCommand);

        } catch (Exception e) {
            //Note: An exception occurred in processing.
            onError(e);
        }
    }
    
    /**
     * This method handles ResultCallback errors.
     * @param error The exception which occurred.
     */
    public final void onError(Throwable error) {
        Platform.getActiveNavApp().handleError(error);
    }

    private void appendHotels(Vector reply) {
        
        // The first page creates the vector. Later pages keep appending to it.
        if (hotels == null) {
            hotels = new Vector();
        } else {
            // The 'More' entry is kept by the list (LocationListForm), not in this vector, so new
            // results start at its end: 20 hotels give an offset of 20.
            resultOffset = hotels.size();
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
                
                hotel.setLocationSource(Place.POI);
                hotels.addElement(hotel);
            }

        } catch (Exception e) {
            Logger.getInstance().info("Exception thrown in processing hotel data: " + e.toString());
        }
    }
}
