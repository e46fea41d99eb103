/*
 * Builds a resource query once, at construction. When run, it sends the query through
 * ServerRequests.sendRequestWithRetry with a 30000 ms value and passes itself as the Loadable that
 * receives the response stream. load forwards a non-null stream to the listener while the request
 * is still active, and reset stops that forwarding.
 */
package unnamed;

import com.garmin.obn.client.device.StatusException;
import com.garmin.obn.client.sys.Logger;
import com.garmin.obn.client.sys.SystemProperties;

import java.io.InputStream;

/**
 * Requests the resource bundle for a language and hands the response stream to the listener.
 */
public final class ResourceRequest  extends PoolTask implements Loadable{

    /**
     * Cleared by reset; isReady reports it, and load checks it.
     */
    private boolean running = true;
    private ResultCallback listener;
    private long resourceVersion;
    private String url;


    public ResourceRequest(ResultCallback listener, String language, long resourceVersion) {
        this.listener = listener;
        // Assigned before buildQuery, because the query reads this field.
        this.resourceVersion = resourceVersion;
        this.url = buildQuery(language);
    }


    public final void reset() {
        this.running = false;
    }


    public final boolean isReady() {
        return this.running;
    }


  public final void run() {
    try {
        // Exceptions go to the listener even after reset.
        ServerRequests.sendRequestWithRetry(this, this.url, 30000L, false);
    } catch (Exception exc) {
        this.listener.onError(exc);
    }
}


    /**
     * A null stream throws StatusException(4). After reset the stream is not passed on and only a
     * log line is written.
     */
    public final void load(InputStream input) throws StatusException {
            if (this.running) {
                if (input != null) {
                    this.listener.onSuccess(input);
                } else {
                    Logger.getInstance().info("Invalid resource");
                    throw new StatusException(4);
                }
            } else {
                Logger.getInstance().info("Resource query cancelled");
            }
    }


    private String buildQuery(String language) {
        try {
            StringBuffer query;
            (query = new StringBuffer()).append("activity=");
            query.append("activityType:gmResource");
            query.append("|GMVersion:").append(ServerRequests.getMidletVersion());


            query.append("|region:");
            query.append(SystemProperties.getValue("Map-Set"));

            query.append("|language:").append(language);

            // A negative version leaves GMResVersion out: version 3 with language en yields
            // ...|language:en|GMResVersion:3|appId:..., while -1 goes straight from the language
            // to appId.
            if (this.resourceVersion >= 0) {
                query.append("|GMResVersion:").append(this.resourceVersion);
            }

            query.append("|appId:");
            GeoUtil.urlEncode(ServerRequests.getApplicationId(), query);
            return query.toString();
        } catch (Exception e) {
            // Any exception while building falls back to a fixed error query that carries the
            // protocol version property.
            return "activity=activityType:gmResource|text:Error|cldProtocolVersion=" + SystemProperties.getValue(RecordCodec.protocolVersionHeader);
        }
    }
}
