/*
 * Device manager subclass that sets appVersion as the minimum device code version, places calls
 * through a tel: platform request, and wraps connections in M3gHttpConnection when asked. While
 * resumed, a timer runs BacklightTask every 4.5 seconds. Each resume also starts a thread that
 * makes one request to the server URL and ignores the outcome.
 */
package com.garmin.obn.client.device.sonyericsson;

import com.garmin.obn.client.device.DeviceProperties;
import com.garmin.obn.client.device.M3gHttpConnection;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.sys.SystemProperties;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.StreamCloser;

public final class DeviceManager extends com.garmin.obn.client.device.DeviceManager implements Runnable {
   public DeviceManager() {
      SystemProperties.setValue(DeviceProperties.minimumCodeVersionKey, appVersion);
      
      // Present only when the device exposes the jackknife-open system property.
      jackknifeOpen = System.getProperty("com.sonyericsson.jackknifeopen") != null;
   }
   
   private static String appVersion = "4.0.2";

   public final boolean makePhoneCall(String phoneNumber) {
      return Platform.platformRequest("tel:" + phoneNumber);  
   }
   
   public final void resume() {  
      // A cancelled Timer cannot be reused, so pause discards it and resume builds a new one; the
      // null check stops repeated resumes from adding a second task.
      if (timer == null) {
         timer = new Timer();
         timer.scheduleAtFixedRate(new BacklightTask(this), 0, 4500);
      }
      try {
         // A thread starts on every resume, even when the timer was already running, and any
         // failure to start it is ignored.
         new Thread(this).start();
      }
     catch (Exception e){ 
     }
   }
   
   public final void pause() {
      if (timer != null) {
         timer.cancel();
         timer = null;
      }
   }
   
   private Timer timer;
   
   /**
    * Opens a connection to the server URL and closes it again; failures are ignored.
    */
    public final void run() {
        HttpConnection connection = null;
        try {
            // Passing true for m3gConnection routes the request through M3gHttpConnection, so the
            // whole response is read and decoded before the stream is closed.
            connection = this.openConnection(SystemProperties.getValue("Server-URL"), Connector.READ, true, true);
            connection.setRequestProperty("skipLogging", "true");
            DataInputStream dataInputStream = connection.openDataInputStream();
            dataInputStream.close();
        } 
        catch (SecurityException e) {
        } 
        catch (Exception e) {
        }
        finally {
            if (connection != null) {
                StreamCloser.closeQuietly(connection);
            }
        }
    }

   /*
    * (non-Javadoc)
    * @see com.garmin.obn.client.device.DeviceManager#openConnection(java.lang.String, int, boolean, boolean)
    */
   public final HttpConnection openConnection(String url, int accessMode,
         boolean timeouts, boolean m3gConnection) throws IOException {

      // When wrapping, the wrapper also sets the compress request property to m3g; otherwise the
      // base connection is returned unchanged.
      return m3gConnection ? new M3gHttpConnection(super
            .openConnection(url, accessMode, timeouts, m3gConnection))
            : super.openConnection(url, accessMode, timeouts,
                  m3gConnection);

   }
   
   /*
    * (non-Javadoc)
    * @see com.garmin.obn.client.device.DeviceManager#openConnection(java.lang.String, int, boolean, long, boolean)
    */
   public final HttpConnection openConnection(String url, int accessMode,
         boolean timeouts, long contentLength, boolean m3gConnection) throws IOException {

      // contentLength is passed to the base class, which does not use it.
      return m3gConnection ? new M3gHttpConnection(super
            .openConnection(url, accessMode, timeouts, contentLength,
                  m3gConnection))
            : super.openConnection(url, accessMode, timeouts,
                  contentLength, m3gConnection);

   }  

   /**
    * Package-level accessor that lets BacklightTask read the private flag, which is fixed at
    * construction.
    */
   static boolean isJackknifeOpen(DeviceManager manager) {
      return manager.jackknifeOpen;
   }

   private final boolean jackknifeOpen;
}
