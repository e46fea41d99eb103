package com.garmin.obn.client.favoritesui;

/** Keeps keys needed to fetch objects for use on other classes. */
public final class PortalKeys {

  /**
   * authInfoForm is the credentials form title; PortalAccountCommand checks the current bar
   * against it before popping.
   */
  public static String 
            infoCommandClass                = "com.garmin.obn.client.favoritesui.InfoCommand",
            portalUrlParam                  = "Portal-URL",
            authInfoForm                    = "form.auth_info", // responds to getTitle
            portalAccountSetupMenu          = "menu.portal_account_setup";

}
