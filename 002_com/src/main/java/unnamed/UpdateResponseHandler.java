/*
 * Handles the reply to an update query and schedules the next update through MapRenderer. A reply
 * with an OK header, body status 0 and a positive nextupdate schedules that many seconds plus
 * extraDelaySeconds. Anything else goes through onError, which schedules a retry after 420
 * seconds. Every path ends by setting MapRenderer.updateFinished.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class UpdateResponseHandler implements QueryListener {
    private static int extraDelaySeconds = 100;

    /** Called if an error occurs. */
    public final void onError(Throwable t) {
        int retryDelaySeconds = 420;
        MapRenderer.scheduleUpdate(retryDelaySeconds);
        MapRenderer.updateFinished = true;
    }


    /** called to return the response */
    public final void onResponse(Object response) {
        // any malformed or failed response is handled as an error
        try {
            Vector v = (Vector)response;
            Hashtable responseHeader = (Hashtable)v.elementAt(0);
            // Removing the header shifts the body to index 0, which is read below.
            v.removeElementAt(0);   // remove the header element

            // read header
            String s = (String)responseHeader.get(Keys.RESPONSE_STATUS);
            if(!s.equalsIgnoreCase(Keys.STATUS_OK)){
                throw new Exception();   // error code
            }

            int statusCode = 0;
            Hashtable body = (Hashtable)v.elementAt(0);
            s = (String)body.get("status");
            statusCode = Integer.parseInt(s);
            if(statusCode != 0){
                throw new Exception();
            }

            int nextUpdateTimeSec = 0;

            s = (String)body.get("nextupdate");
            nextUpdateTimeSec = Integer.parseInt(s);

            if(nextUpdateTimeSec  <= 0){
                throw new Exception(); // error
            }
            // E.g. nextupdate 300 becomes 400 with the default extra delay.
            nextUpdateTimeSec = nextUpdateTimeSec + extraDelaySeconds;
            MapRenderer.scheduleUpdate(nextUpdateTimeSec);

        }
        catch (Exception ex) {
            this.onError(ex);
        }
        finally {
            // This also runs after onError, which has already set the flag.
            MapRenderer.updateFinished = true;
        }
    }
}
