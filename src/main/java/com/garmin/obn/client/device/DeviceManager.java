/*
 * Abstract base for device-specific services, reached through one lazily created shared instance
 * whose concrete class is named by a system property. It opens HTTP connections through the MIDP
 * Connector, exposes device identifiers and settings, reads phone-call capabilities from system
 * properties, and reads the network connection method from stored preferences. Subclasses override
 * the connection, phone-call and pause/resume hooks, while init and stop do nothing.
 */
package com.garmin.obn.client.device;

import com.garmin.obn.client.rms.Preferences;
import com.garmin.obn.client.sys.ManagedModule;
import com.garmin.obn.client.sys.SystemProperties;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.WrappedException;

public abstract class DeviceManager implements ManagedModule {
   private static String managerClassKey = "Device-Manager-Class";
   private static DeviceManager instance = null;
   
   /**
    * Synchronized so concurrent first callers create only one instance; the named class needs an
    * accessible no-argument constructor and must extend this class, and any failure is rethrown as
    * a WrappedException.
    */
   public static synchronized DeviceManager getInstance() {
      if (instance == null) {
         try {
            Class managerClass = Class.forName(SystemProperties.getValue(managerClassKey));
            instance = (DeviceManager) managerClass.newInstance();
         }
         catch (Exception exception) {
            throw new WrappedException(exception);
         }
      }
      
      return instance;
   }
   
   protected DeviceManager() {
      // Constructing any subclass directly also replaces the instance that getInstance returns.
      instance = this;
      
      modelId = SystemProperties.getValue("Device-Model-Id");
   }
   
   /**
    * The base class ignores m3gConnection, passes timeouts to Connector.open and casts the result,
    * so a non-HTTP URL fails with ClassCastException.
    */
   public HttpConnection openConnection(String url, int accessMode, boolean timeouts, boolean m3gConnection) throws IOException {
      return (HttpConnection) Connector.open(url, accessMode, timeouts);
   }
   
   /**
    * contentLength and m3gConnection have no effect on the connection opened here.
    */
   public HttpConnection openConnection(String url, int accessMode, boolean timeouts, long contentLength, boolean m3gConnection) throws IOException {
      return (HttpConnection) Connector.open(url, accessMode, timeouts);
   }

   /* Device Identifiers. */
   private String deviceName = "unknown";
   private final String modelId;
   
   /* Device Properties. */
   private int timeout = 300;
   private int maxRetries = 1;
   private int networkConnectionMethod = -1;
   private String phoneNumber = null;
   private int backlightAssist = -1;

   public final String getDeviceId() {
      return null;
   }

   public final String getDeviceName() {
      return deviceName;
   }

   public final String getModelId() {
      return modelId;
   }

   public final String getNetworkOperator() {
      return null;
   }

   public final String getDeviceVersion() {
      return null;
   }

   public static String getPhoneNumber() throws Exception {
      throw new Exception("Unable to obtain device phone number.");
   }

   public final int getBacklightAssist() {
      return backlightAssist;
   }
   
   public final String getDeviceLocale() {
      return null;
   }

   public final int getTimeout() {
      return timeout;
   }

   public final int getMaxRetries() {
      return maxRetries;
   }
   
   public final int getNetworkConnectionMethod() {
      // -1 means not yet read; if the preference read also yields -1, the field stays -1 and
      // preferences are read again on the next call.
      if (networkConnectionMethod == -1) {
         networkConnectionMethod = Preferences.readInt(DeviceProperties.initialNetworkConnectionMethodKey, -1);
      }
      
      return networkConnectionMethod;
   }
   
   /**
    * Only the value "true", in any letter case, gives true; any other value, including null, gives
    * false.
    */
   public static boolean supportsPhoneCalls() {
      return "true".equalsIgnoreCase(SystemProperties.getValue(DeviceProperties.supportsPhoneCallsKey));
   }
   
   public static boolean phoneCallKillsApp() {
      return "true".equalsIgnoreCase(SystemProperties.getValue(DeviceProperties.phoneCallKillsAppKey));
   }

   public boolean makePhoneCall(String phoneNumber) throws Exception {
      throw new Exception("makePhoneCall not implemented");
   }

   public final void init() {
   }

   public void pause() {
   }

   public void resume() {
   }

   public final void stop() {
   }
}
