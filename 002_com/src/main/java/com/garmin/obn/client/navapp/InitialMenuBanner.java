package com.garmin.obn.client.navapp;

import com.garmin.obn.client.ui.Config;
import com.garmin.obn.client.ui.TextLabel;
import com.garmin.obn.client.sys.PropertyStore;

/**
 * Holds the main menu title view and the banner icon setting.
 */
public class InitialMenuBanner {
        
    /**
     * The singleton instance of the InitialMenuBanner class
     */
    private static InitialMenuBanner instance = new InitialMenuBanner();

    /**
     * The title view, or null when the title is suppressed.
     */
    private static TiledBackground titleView;
    
    /**
     * A resource string identifying the banner.
     */
    private static String bannerIcon = null;
    
    /**
     * Retrieves and returns the view
     * @return titleView
     */
    static TextLabel getTitleView(){
        // Returns null when the title was suppressed by the property.
        return titleView;
    }
    
    /**
     * Retrieves and returns the banner icon descriptor, read once from the
     * Banner-Icon property.
     * @return banner icon descriptor as a string.
     */
    static String getBannerIcon(InitialMenuBanner banner) {
        // Null marks "not read yet", so the property store is queried once and then cached.
        if (bannerIcon == null) {
            bannerIcon = PropertyStore.getProperty("Banner-Icon",
                Config.DEFAULT_BANNER_ICON);
        }            
        return bannerIcon;
    }
    
    /**
     * Constructs an <code>InitialMenuBanner</code> and creates the title view
     * unless the Remove-Main-Page-Title property is "true".
     */
    private InitialMenuBanner() {
        // Check if we need to suppress title 
        String suppressTitle = PropertyStore.getProperty("Remove-Main-Page-Title",
            "false");
        // The comparison is case-sensitive; only the exact string "true" suppresses the title.
        if (suppressTitle.equals("true")) {
            titleView = null;
        } else {
            // This runs while the static instance field is initialised. titleView must keep no
            // initialiser in its declaration, because one placed after instance would overwrite
            // this value.
            titleView = new TiledBackground(this);
        }
    }
}
