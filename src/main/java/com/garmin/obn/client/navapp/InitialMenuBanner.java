/*
 * Builds the optional main page title once, when the class loads, and lazily caches the banner
 * icon path; the title is null when the "Remove-Main-Page-Title" property is "true".
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.menu.CdpSettings;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.sys.SystemProperties;

/**
 * Singleton holding the main page title banner and the banner icon setting.
 */
public class InitialMenuBanner {
	private static InitialMenuBanner instance = new InitialMenuBanner();
	private static String cachedBannerIcon = null;
	
	/**
	 * Has no initializer on purpose: the constructor, run by the static initializer of instance
	 * above, sets it first, so an "= null" here would overwrite it.
	 */
	private static TiledBannerPainter mainPageTitle;
	
	private InitialMenuBanner(){

		boolean mainPageTitleDisabled = SystemProperties.getValueOrDefault("Remove-Main-Page-Title", "false").equals("true");

		mainPageTitle = mainPageTitleDisabled ? null : new TiledBannerPainter(this);
	}

	static LabelItem getMainPageTitle()
	{
		return mainPageTitle;
	}

	static String getBannerIcon(InitialMenuBanner banner)
	{
		// The property is read on the first call only, falling back to CdpSettings.logoPath; later
		// calls return the cached value.
		if (cachedBannerIcon == null)
			cachedBannerIcon = SystemProperties.getValueOrDefault("Banner-Icon", CdpSettings.logoPath);
			
		return cachedBannerIcon;
	}
}
