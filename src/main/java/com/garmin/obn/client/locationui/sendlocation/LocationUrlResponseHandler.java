package com.garmin.obn.client.locationui.sendlocation;

import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;
import java.util.Vector;

import com.garmin.obn.client.sys.Logger;
import unnamed.Place;
import unnamed.RecordCodec;
import unnamed.ResultCallback;

/**
 * Callback to receive the server response.
 * It will then proceed to send the location with the URL returned by the server.
 */
public final class LocationUrlResponseHandler implements ResultCallback {
    /**
     * Null until setRequest is called; onSuccess checks for null before finishing the task.
     */
    private ProgressPage request;
    private Place location;
    private String phoneNumber;

    /**
     * Constructor.
     *
     * @param location location to be send as SMS.
     * @param phoneNumber number the SMS is sent to.
     */
    LocationUrlResponseHandler(Place location, String phoneNumber) {
        this.location = location;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Set request.
     *
     * @param r request.
     */
    final void setRequest(ProgressPage r) {
        request = r;
    }

    /**
     * Error handler. It will show the exception.
     *
     * @param e Exception
     */
    public final void onError(final Throwable e) {
        // Any open popup is dismissed first, so the error is not shown underneath it.
        PageManager.dismissPopup();

        Platform.getActiveNavApp().handleError(e);
    }

    /**
     * Receive server response.
     *
     * @param response response in a Vector object.
     */
    public final void onSuccess(final Object response) {

        // The progress task is finished before the response is parsed, so it ends on both good and
        // bad responses.
        if (request != null) {
            request.finishTask();
        }

        try {
            // Element 0 must be the header table holding the query status; element 1, when
            // present, holds the results.
            Vector records = (Vector) response;
            Hashtable header = (Hashtable) records.elementAt(0);

            String status = (String) header.get(RecordCodec.queryStatusKey);

            if (status == null) {
                throw new Exception("query status is null");
            }

            String url = null;

            // With only a header, url stays null and the no-URL page is shown; a status other than
            // no-results is just logged.
            if (records.size() < 2) {
                if (!RecordCodec.noResultsKey.equals(status)) {
                    Logger.getInstance().error("Server response has no results, but did not indicate that in its header");
                }
            } else {
                // With results present, only the results-follow status is accepted; any other
                // status goes to onError.
                if (RecordCodec.resultsFollowKey.equals(status)) {
                    Hashtable results = (Hashtable) records.elementAt(1);

                    url = (String) results.get("url");
                } else {
                    throw new Exception("Unknown query status");
                }
            }

            // A results table without a "url" entry also leads to the no-URL page.
            if (url != null) {
                SendLocationCallback callback = new SendLocationCallback();

                SmsSendTask task = new SmsSendTask(this.location, this.phoneNumber, url, callback);

                ProgressPage progressPageTask = new ProgressPage(task);
                callback.progressPage = progressPageTask;
                PageManager.showPopup(progressPageTask);
            } else {
                DismissCommand backPage = new DismissCommand(Resources.translate("TXT_OK"), MenuItem.FLAG_LEFT);
                PagedListPanel errorPanel = new PagedListPanel(Resources.translate("TXT_NO_LOCATION_URL_FOUND"), backPage);
                PageManager.pushPage(errorPanel);
            }
        } catch (final Exception e) {
            // A wrong response shape, such as an empty Vector or a non-Hashtable element, throws
            // here and is reported like a server error.
            onError(e);
        }
    }
}
