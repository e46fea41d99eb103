/*
 * Handles the reply to an update request. It checks the header type, a zero status and a positive
 * next-update interval, then schedules the next update with that interval. Any failure, including
 * a wrong type or a missing field, schedules a retry after 300 and marks the update finished.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class UpdateResponseHandler implements ResponseCallback {

    private static int instanceCounter = 0;

    public final void onError(Throwable e) {
        ServiceManager.scheduleUpdate(300);
        ServiceManager.updateFinished = true;
    }

    public final void onResult(Object result) {
        try {
            Vector vector;
            vector = (Vector) result;
            Hashtable header;
            header = (Hashtable) vector.elementAt(0);
            // Removing the header makes the body element 0; this changes the caller's vector.
            vector.removeElementAt(0);

            String s;
            s = (String) header.get(ProtocolKeys.KEY_TYPE);

            if (!s.equalsIgnoreCase(ProtocolKeys.TYPE_UPDATE)) {
                throw new Exception();
            }

            Hashtable body;
            int status;
            body = (Hashtable) vector.elementAt(0);

            // A missing field makes parseInt throw, which is caught below like a bad value.
            if ((status = Integer.parseInt((String) body.get("status"))) != 0) {
                throw new Exception();
            }

            int interval;
            if ((interval = Integer.parseInt((String) body.get("nextupdate"))) <= 0) {
                throw new Exception();
            }

            ServiceManager.scheduleUpdate(interval);

            return;

        } catch (Exception exception) {
            onError(exception);
            return;
        } finally {
            // Runs on success and on failure alike, so the update counts as finished either way.
            ServiceManager.updateFinished = true;
        }
    }
}
