/*
 * Pooled task that posts the parameter records as an HTTP POST with device, application and
 * transaction headers, then reads the response records and reports either the record list or an
 * error to the listener. run makes up to two attempts through doRequest and retries only when no
 * response stream could be opened. cancel clears the running flag, which stops result delivery and
 * most error reports. The server URL and version may be set beforehand; otherwise they are
 * resolved on first use and kept for later attempts.
 */
package unnamed;

import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.AppConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class SubscriptionTask extends PooledTask implements Loadable {
    /**
     * Volatile, so a cancel from another thread becomes visible to the thread running doRequest.
     */
    private volatile boolean running = true;

    private  ResultListener listener;
    private Vector parameters;
    private String serverUrl = null;
    private String serverVersion = null;

    public SubscriptionTask(Vector parameters, ResultListener listener) {
        this.parameters = parameters;
        this.listener = listener;

    }



/**
 * Sends the request and repeats it once if no response stream could be opened.
 * On the second attempt a failure to open the response stream is reported to the listener.
 */
    public final void run() {
        // Without a listener nothing is sent, because every outcome is reported to it.
        if (listener == null) {
            return;
        }
        boolean done = false;
        // doRequest returns false only when opening the response stream failed, so a second round
        // runs only then, and on that round the failure is reported instead of retried.
        for (int i = 0; i < 2 && !done; i++) {
            boolean lastAttempt = i == 1; // false on round one, true on round two
            done = doRequest(lastAttempt, true);
        }
    }


    public final void cancel() {
        running = false;
    }


    public final boolean isActive() {
        return running;
    }


    /**
     * Empty: the response is read inside doRequest, not through this Loadable entry point.
     */
    public final void load(InputStream inputstream) {

    }


   public final void setServerUrl(String value) {
       this.serverUrl = value;
   }


    public final void setServerVersion(String value) {
        this.serverVersion = value;
    }


    /**
     * This method serializes the request packed into the parameters vector and posts it to the server.
     * The response records are read from the input stream if possible. The result and any exceptions
     * are delivered to the listener.
     *
     * @param offline whether a failure to open the response stream is reported as an error
     * @param tryOffline not used

     * @return false if no response stream could be opened, true otherwise.
     */
    private boolean doRequest(boolean offline, boolean tryOffline) {

        boolean hasResponse = true; // assume that there will be a response
        HttpConnection connection = null;
        OutputStream outputstream = null;
        InputStream inputstream = null;

        try {
           PhoneDevice gmDevice;
            PhoneDevice.getInstance();
            PvtFlags.drainPvts();

            String txnKey = SubscriptionManager.getInstance().getTransactionKey();
            gmDevice = PhoneDevice.getInstance();

            // Resolved once and stored in the field, so the retry reuses the same URL.
            if (serverUrl == null) {
                serverUrl = ServerRequests.resolveServerUrl("Server-URL");
            }

            (connection = gmDevice.openConnection(serverUrl, 3, true, true)).
             setRequestProperty("protocol", "cld");
            connection.setRequestProperty("appId", ServerRequests.getApplicationId());
            connection.setRequestProperty("appVersion", ServerRequests.getMidletVersion());

            String capabilities = AppConfig.getProperty("Worker-Capabilities");
            if (capabilities != null) {
                connection.setRequestProperty("capabilities", capabilities);
            }

            connection.setRequestProperty("deviceModelId", ServerRequests.getDeviceModelId());
            connection.setRequestProperty("platformId", ServerRequests.getPlatformId());
            if (serverVersion == null) {
                serverVersion = ServerRequests.getServerVersion();
            }
            connection.setRequestProperty("serverVersion",serverVersion);
            // Asks the server not to keep the connection open, which matches the close in the
            // finally block.
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("txnKey", txnKey);
            // Optional identity headers are sent only when the configuration defines them, and
            // this first one must also be non-empty.
            String telstraUID  = AppConfig.getProperty("Telstra-UID");
            if (telstraUID != null && telstraUID.length() > 0) {
                connection.setRequestProperty("x-up-telstra-uid", telstraUID);
            }
            String xoraUID =  AppConfig.getProperty("Xora-User-ID");
            if (xoraUID != null) {
                connection.setRequestProperty("Xora-User-ID", xoraUID);
            }

            connection.setRequestMethod("POST");
            // The body is the parameter vector serialized by RecordCodec.writeRecords, and the
            // count it returns is passed to PvtFlags.addReceivedBytes.
            int bytesWritten = RecordCodec.writeRecords(this.parameters, (outputstream = ((OutputConnection)connection).openOutputStream()));
           PvtFlags.addReceivedBytes(bytesWritten);

            try {
                // A NullPointerException while opening the response stream marks the attempt as
                // having no response. On the last attempt it is rethrown and reaches the listener
                // through the Throwable handler; otherwise doRequest returns false and run
                // retries.
                if ((inputstream = ((InputConnection)connection).openInputStream()) != null) {
                    // available counts only the bytes readable without blocking, not the whole
                    // body.
                    bytesWritten = inputstream.available();
                    PvtFlags.addSentBytes(bytesWritten);
                }
            } catch (NullPointerException npe) {
                hasResponse = false;
                if (offline) {
                    throw npe;
                }
            }


            if (hasResponse) {
                // Unpack the serialized records from the inputStream and put into records
                Vector records;
                // The records are read before the status code is checked, so the body of a non-200
                // reply is consumed too.
                records = RecordCodec.readRecords(inputstream);
                // After cancel the parsed records are dropped and nothing is reported.
                if (running) {

                    int responseCode = connection.getResponseCode();
                    // For a non-200 code each header is stored under its lower-cased key until
                    // getHeaderFieldKey returns null; key 0 is read twice, which only rewrites the
                    // same entry. Host, port and URL are then added, and HttpResponseException
                    // carries them to the listener.
                    if (responseCode != 200) {
                        Hashtable headers = new Hashtable();
                        int index = 0;
                        String key;
                        String fieldKey = key = connection.getHeaderFieldKey(0);
                        while(true) {
                            if(key == null) {
                                headers.put("host", connection.getHost());
                                headers.put("port", Integer.toString(connection.getPort()));
                                headers.put("url", connection.getURL());
                                throw new HttpResponseException(responseCode, headers);
                            }

                            headers.put(fieldKey.toLowerCase(),
                                      connection.getHeaderField(fieldKey));
                            fieldKey = key = connection.getHeaderFieldKey(index);
                            ++index;
                        }
                    }

                    String versionStatus;
                    if ((versionStatus = connection.getHeaderField("versionStatus")) != null) {
                        try {
                            int versionCode;
                            // A numeric versionStatus of 9 or more throws ServiceException with
                            // the updateUrl header unless prompting is suppressed, and a
                            // non-numeric one becomes TransactionException(20).
                            if ((versionCode = Integer.parseInt(versionStatus)) >= 9 && !ServerRequests.isUpdatePromptSuppressed()) {
                                throw new ServiceException(connection.getHeaderField("updateUrl"), versionCode);
                            }
                        } catch (NumberFormatException e) {
                            throw new TransactionException(20);
                        }
                    }
                    Hashtable response = null;
                    try {
                        // The first record holds the status, and an empty record list is reported
                        // as TransactionException(20).
                        response = (Hashtable)records.elementAt(0);
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        throw new TransactionException(20);
                    }

                    int status;
                    // Status 0 passes all records, the status record included, to onResult2. Any
                    // other status is reported as a TransactionException with that code, and code
                    // 15 first starts authentication.
                    if ((status = Integer.parseInt(versionStatus = (String)response.get(RecordCodec.statusKey))) == 0) {
                            if (running) {
                            this.listener.onResult2(records);
                        }
                    }
                    else {
                        if (status == 15) {
                            SubscriptionManager.getInstance().startAuthentication();
                        }
                        this.listener.onError(new TransactionException(status));
                    }
                }
            }
        }
        catch (SecurityException se) {
            // Security errors are reported as StatusException(1), even after cancel.
            this.listener.onError(new StatusException(1));
        } catch (Throwable e) {
            // Other failures reach the listener only while running, but they are always printed.
            if (running) {
            this.listener.onError(e);
            }
            e.printStackTrace();
        } finally {
            // Each close is guarded on its own, so one failure cannot skip the rest, and
            // drainPvtQueue runs on every path.
            if (outputstream != null) {
                try{outputstream.close();}catch(Throwable t){}
            }
            if (inputstream != null) {
                try{inputstream.close();}catch(Throwable t){}
            }
            if (connection != null) {
                try{((Connection)connection).close();}catch(Throwable t){}
            }
            PvtFlags.drainPvtQueue();
        }
        // Stays true for every failure except a response stream that could not be opened.
        return hasResponse;
    }


}
