package com.garmin.obn.client.hotelui;

import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.sys.Platform;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Loadable;
import unnamed.PhoneCallCommand;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.ServerRequests;

public class HotelMoreInformationCommand extends Page
    implements ResultCallback {
    private Hotel hotel;
    private ProgressPage request;
    private TimingStats requestTimes = new TimingStats();
    
    public HotelMoreInformationCommand() {
        super();
    }
    
    public final ContainerPanel createScreen() {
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
        request = new ProgressPage(loadable, 0L,
            0L, -1, PageManager.getScreenHeight()-ProgressPage.getPreferredHeight(), -1, null);
            
        return request;
    }
    
    public final void onSuccess(Object result) {

        if (request != null) {
            requestTimes.addSample(request.finishTask());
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
            
            ContainerPanel listCommand = null;
            
            switch (status) {
                
                case 0:
                    //No errors, so parse data
                    String recordNum = (String)activityStatus.get(RecordCodec.recordNumKey);
                    
                    // With no record count, the detail screen still shows, but without amenities
                    // or rating. The hotel is not marked loaded, so the next call requests again.
                    if ((recordNum == null) ||
                        (recordNum.trim().length() == 0) || reply.isEmpty()) {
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
                    return;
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

    private ContainerPanel buildDetailCommand() {
        ContainerPanel bar = null;
        
        // The view reads the hotel fields now, so it must be built after the setters above have
        // run.
        bar = new HotelDetailView(hotel).createScreen(Page.BACK_COMMAND);
        
        // The phone action uses the hotel's phone, which HotelCommand set from the meta record.
        // It is null on devices that cannot place calls.
        Page call = PhoneCallCommand.createIfSupported(hotel.getPhone());
        if (call != null) {
            bar.addListener(call);
        }
        return bar;
    }
}
