/*
 * POSTs a vector of records to the sync server and reports the decoded response records or an
 * error to a ResultListener. run calls sendRequest, which resolves the server URL and server
 * version once and keeps them in fields. It then sets the request headers, writes the records with
 * RecordCodec and reads the reply the same way. Every failure, including a non-200 status or an
 * update demand, reaches listener.onError. The finally block closes the output stream, input
 * stream and connection.
 */
package unnamed;

import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.AppConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerSyncTask extends PooledTask {

  private ResultListener listener;
  private Vector requestData;
  private String serverUrl = null;
  private String serverVersion = null;


  public ServerSyncTask( Vector records, ResultListener l )
  {
    super( 1, false );
    requestData = records;
    listener = l;
  }


  public final void run()
  {
    sendRequest(true, false);
  }


  /**
   * Setting this before run skips the Server-URL lookup.
   */
  public final void setServerUrl( String s )
  {
    serverUrl = s;
  }


  // returns false only when the response stream could not be opened
  private boolean sendRequest( boolean oncePerConf, boolean eventRequest )
  {
    boolean post = true;
    HttpConnection con = null;
    OutputStream out = null;
    InputStream in = null;
    try {
      PhoneDevice.getInstance();
      SubscriptionManager.getInstance().getTransactionKey();
      String txnKey = "mlm";
      PhoneDevice pd = PhoneDevice.getInstance();
      if (null == serverUrl) serverUrl = ServerRequests.resolveServerUrl("Server-URL");
      con = pd.openConnection( serverUrl, Connector.READ_WRITE, true, false );
      con.setRequestProperty("protocol", "cld");
      con.setRequestProperty("appId", ServerRequests.getApplicationId());
      con.setRequestProperty("appVersion", ServerRequests.getMidletVersion());

      String defaultCapabilities = AppConfig.getProperty("Worker-Capabilities");
      if (defaultCapabilities != null) {
        con.setRequestProperty("capabilities", defaultCapabilities);
      }

      con.setRequestProperty("deviceModelId", ServerRequests.getDeviceModelId());
      con.setRequestProperty("platformId", ServerRequests.getPlatformId());
      if (null == serverVersion) serverVersion = ServerRequests.getServerVersion();
      con.setRequestProperty("serverVersion", serverVersion);
      con.setRequestProperty("Connection", "close");
      con.setRequestProperty("txnKey", txnKey );
      con.setRequestMethod( "POST" );
      out = con.openOutputStream();
      RecordCodec.writeRecords(requestData, out);
      try {
        in = con.openInputStream();
      } catch (NullPointerException npe) {
        post = false;
        throw npe;
      }
      // The response body is decoded before the status code is checked.
      Vector rspRecords = RecordCodec.readRecords( in );
      int status = con.getResponseCode();
      if (status != HttpConnection.HTTP_OK) {
        Hashtable headers = new Hashtable();
        int i = 0;
        // Header names are lowercased, and host, port and URL are added before
        // HttpResponseException is raised.
        for (String key = con.getHeaderFieldKey(0); key != null; key = con.getHeaderFieldKey(i++)) {
          headers.put(key.toLowerCase(), con.getHeaderField(key));
        }
        headers.put("host", con.getHost());
        headers.put("port", Integer.toString(con.getPort()));
        headers.put("url", con.getURL());
        throw new HttpResponseException(status, headers);
      }
      String statusCode = con.getHeaderField("versionStatus");
      if (statusCode != null) {
        try {
          int statusCodeInt = Integer.parseInt(statusCode);
          // A versionStatus of 9 or more demands an update unless prompts are suppressed; the
          // ServiceException escapes the inner catch and reaches onError, as does the
          // TransactionException(20) raised for a non-numeric value.
          if (statusCodeInt >= 9 && !ServerRequests.isUpdatePromptSuppressed()) {
            String updateUrl = con.getHeaderField("updateUrl");
            throw new ServiceException(updateUrl, statusCodeInt);
          }
        } catch (NumberFormatException nfe) {
          throw new TransactionException(20);
        }
      }
      listener.onResult2(rspRecords);
    } catch (SecurityException se) {
      listener.onError(new StatusException(1));
    } catch (Throwable e) {
      listener.onError(e);
    } finally {
      if ( null != out ) {
        try { out.close(); } catch (Throwable e) {}
      }
      if ( null != in ) {
        try { in.close(); } catch (Throwable e ) {}
      }
      if ( null != con ) {
        try { con.close(); } catch (Throwable e ) {}
      }
    }
    return post;
  }
}
