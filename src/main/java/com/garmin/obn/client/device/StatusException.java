/*
 * Checked exception carrying a network status code, with getMessage mapping that code to a
 * user-facing text.
 */
package com.garmin.obn.client.device;

public final class StatusException extends Exception {
   
   public StatusException(int statusCode) { 
      this.statusCode = statusCode;
   }

   public final String getMessage() {
      String result;
      // Codes 0 to 3 and 5 have fixed texts; 4, negative codes and any other value fall through to
      // "Internal error.".
      switch (statusCode) {
         case 0:
            result = "Network available.";
            break;
         case 1:
            result = "Network access is disabled.";
            break;
         case 2:
            result = "Battery too low.";
            break;
         case 3:
            result = "Out of network coverage area.";
            break;
            
         case 5:
            result = "Unable to verify subscription information. Please try again later.";
            break;
            
         default:
            result = "Internal error.";
            break;
      }
      
      return result;
   }

   /**
    * Returns the status code.
    */
   public final int getStatusCode() { return statusCode; }

   /**
    * Set once in the constructor; getMessage derives the text from it on every call.
    */
   private final int statusCode;
}
