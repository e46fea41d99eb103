package com.garmin.obn.client.device;

/**
 * Thrown when there are insufficient resources.
 */
public final class ResourceException extends RuntimeException   {

   /**
    * Every instance reports this same fixed text.
    */
   public final String getMessage() {
      return "Insufficient resources";
   }
}
