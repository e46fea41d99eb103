/*
 * String keys for configuration properties and page ids, plus a command class name and a logo
 * resource path; MenuDrawing reads the three menu keys through AppConfig.
 */
package com.garmin.obn.client.ui;

public final class CdpKeys {
    public static String pageIdMain = "Page-Id-Main";
    public static String pageIdWarning = "Page-Id-Warning";
    public static String editFieldClass = "Cdp-Edit-Field-Class";
    public static String menuFontMaxHeight = "Cdp-Menu-Font-Max-Height";
    public static String menuItemCount = "Cdp-Menu-Item-Count";
    public static String menuMarginFactor = "Cdp-Menu-Margin-Factor";
    public static String textPageCommand = "com.garmin.obn.client.cdp.TextPageCommand";
    public static String logoPath = "/garmin.png";
}
