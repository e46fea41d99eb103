package com.garmin.obn.client.hotelui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.TimingStats;
import com.garmin.obn.client.sys.SysModule;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Loadable;
import unnamed.PhoneServiceFactory;
import unnamed.RecordCodec;
import unnamed.ResultListener;
import unnamed.Resources;
import unnamed.ServerRequests;

public class HotelMoreInformationCommand extends BaseCommand
    implements ResultListener {
    private Hotel hotel;
    private ProgressBar request;
    private TimingStats requestParams = new TimingStats();
    
    public HotelMoreInformationCommand() {
        super();
    }
    
    public final ListScreen createScreen() {
        // "locInfo" is read only once; later calls reuse the same hotel.
        if (hotel == null) {
            hotel = (Hotel)getObject("locInfo");
        }
        
        if (hotel == null) {
            throw new IllegalArgumentException("Missing required argument: Hotelnfo");
        }
        
        // Details fetched earlier skip the server request entirely.
        if (hotel.isDetailsLoaded()) {
            /* If we have already downloaded the Hotel details,
               then just create a detail screen for this object. */
            return buildDetailCommand();
        }

        // The extra details are fetched by hotel id, not by position.
        Loadable loadable = ServerRequests.requestPlaceById(this, hotel.getHotelId());
        request = new ProgressBar(loadable, 0L,
            0L, -1, ScreenManager.getScreenHeight()-ProgressBar.getPreferredHeight(), -1, null);
            
        return request;
    }
    
    public final void onResult2(Object result) {

        if (request != null) {
            requestParams.addSample(request.finishAndGetValue());
        }
        
        try {
            /* The first row holds the activity status, the rest
             * is the data requested. */
            Vector reply = (Vector)result;
            /* Pull out the activity status hashTable. */
            Hashtable activityStatus = (Hashtable)reply.elementAt(0);
            /* Remove the activity status element. */
            reply.removeElementAt(0);
            /* Get the status code from the response. */
            int status = 0;
            // A missing or non-numeric status stays 0 and is handled as success.
            String statusStr = (String)activityStatus.get(RecordCodec.activityStatusKey);
            
            if (statusStr != null) {
                try {
                    status = Integer.parseInt(statusStr);
                } catch(NumberFormatException e) {
                    //Note: Set status to 0.
                    //The status is not recognized.
                }
            }
            
            ListScreen listCommand = null;
            
            switch (status) {
                
                case 0:
                    //No errors, so parse data
                    String recordNum = (String)activityStatus.get(RecordCodec.recordNumKey);
                    
                    // With no record count, the detail screen still shows, but without amenities
                    // or rating. The hotel is not marked loaded, so the next call requests again.
                    if ((recordNum == null) ||
                        (recordNum.trim().length() == 0)) {
                        //Note: No records returned at this time.
                    } else {
                       // Only the first record is read, and only its "amenities" and "rating"
                       // keys.
                       Hashtable hotelAdditionalDetails = (Hashtable)reply.elementAt(0);
                       hotel.setAmenities((String)hotelAdditionalDetails.get("amenities"));
                       hotel.setRating((String)hotelAdditionalDetails.get("rating"));
                       hotel.setDetailsLoaded(true);
                    }
                    
                    listCommand = buildDetailCommand();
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

    private ListScreen buildDetailCommand() {
        ListScreen bar = null;
        
        // The view reads the hotel fields now, so it must be built after the setters above have
        // run.
        bar = new HotelDetailView(hotel, BaseCommand.backCommand);
        
        // The phone action uses the hotel's phone, which HotelCommand set from the meta record.
        bar.addStatic(PhoneServiceFactory.createService(hotel.getPhone()));
        return bar;
    }
}
