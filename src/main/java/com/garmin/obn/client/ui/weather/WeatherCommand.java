/*
 * Sends a weather query for a given or current location behind a progress screen, then turns the
 * server reply into a grid with one item for today's conditions and one per forecast day.
 * createSubscribedCommand resolves the location, stores it in locationInfo and under "locInfo",
 * and keeps the ProgressPage in page. The request reports back through onSuccess or onError on
 * this same object. onSuccess reads locationInfo and page, so createSubscribedCommand must run
 * before the reply arrives. Every failure, including parse errors caught in onSuccess, ends in the
 * active nav app's handleError.
 */
package com.garmin.obn.client.ui.weather;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.MenuEntries;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.SplashScreen;
import com.garmin.obn.client.menu.TimingStats;
import com.garmin.obn.client.gfx.GfxImage;
import com.garmin.obn.client.gfx.ImageCache;
import com.garmin.obn.client.i18n.LocaleManager;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.i18n.TextUtil;
import com.garmin.obn.client.pvt.PvtService;
import com.garmin.obn.client.subscription.SubscriptionCommand;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.Platform;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuItemLoader;
import unnamed.Place;
import unnamed.RecordCodec;
import unnamed.ResultCallback;
import unnamed.ServerRequestTask;
import unnamed.ServerRequests;
import unnamed.GeoUtil;
import unnamed.TransactionException;

public class WeatherCommand extends SubscriptionCommand implements ResultCallback {
	/**
	 * Static, so timings from every instance's finished requests go into one shared set of
	 * samples.
	 */
	private static final TimingStats timingStats = new TimingStats();
	/**
	 * Set in createSubscribedCommand and read in onSuccess for the detail parameters and the grid
	 * title.
	 */
	private Place locationInfo;
	/**
	 * Stays null when createSubscribedCommand returns early without a fix, and onSuccess then
	 * skips the timing sample.
	 */
	private ProgressPage page;
	
	// cached class of the detail command
	private static Class detailCommandClass;

	public WeatherCommand() {
		// The value 3 is the same id that createSubscribedCommand passes to
		// SubscriptionManager.isSubscribedTo.
		super(3,
				MenuItem.FLAG_EMPTY);
	}
	
	/**
	 * Builds the weather request page, using the current position
	 * when no location was given
	 */
	protected final ContainerPanel createSubscribedCommand() {
		// A Place passed in under "locInfo" is used as is; otherwise one is built from the fix and
		// stored back under the same key.
		locationInfo = (Place)getObject("locInfo");
		if(locationInfo == null) {
			PvtService pvt = PvtService.getInstance();
			int state = pvt.getState();
			int lat = pvt.getLatitude();
			int lon = pvt.getLongitude();
			// A state of -1, or both coordinates equal to zero, counts as having no fix, and no
			// request is sent.
			if(state == -1 || (lat == 0 && lon == 0)) {
				// do not have a fix yet
				// display an error message
				return new PagedListPanel(Resources.translate("TXT_WEATHER_UNAVAILABLE"),
						Page.BACK_COMMAND);
			}
			
			// build a Place object from the current lat/lon
			Hashtable placeData = new Hashtable();
			// The raw integer coordinates from PvtService are stored as decimal strings.
			placeData.put("dlat", String.valueOf(lat));
			placeData.put("dlon", String.valueOf(lon));
			placeData.put("locationSource", 
					Place.CURRENT);
			// A state of 0 gives the current-location label; any other state that reached here
			// gives the last-known-location label.
			placeData.put("name", 
					(state == 0 ? Resources.translate("TXT_MY_CURRENT_LOCATION") : 
							Resources.translate("TXT_LAST_KNOWN_LOCATION_COMPLETE")));
			locationInfo = new Place(placeData);
			setObject("locInfo", locationInfo);
		}
		{
			// make a weather query request
			Hashtable query = new Hashtable();
			query.put(RecordCodec.activityTypeKey, RecordCodec.getWeatherAction);
			query.put(RecordCodec.olatKey, locationInfo.getLat());
			query.put(RecordCodec.olonKey, locationInfo.getLon());
			query.put(RecordCodec.numDaysKey, String.valueOf(5));
			// The language is sent as the index of the current locale, not as a name.
			query.put(RecordCodec.languageKey, String.valueOf(LocaleManager.getCurrentLocale().getIndex()));
			// Passing this as the callback routes the reply to onSuccess or onError.
			ServerRequestTask requestTask = ServerRequests.createQueryRequest(query, this);
			page = new ProgressPage(requestTask, 
					0L, 0L, -1, PageManager.getScreenHeight() - ProgressPage.getPreferredHeight(), -1, null
					);
		}
		if(SubscriptionManager.isSubscribedTo(3, "Custom Weather")) {
			// attribution screen
			String args[] = {
					SystemProperties.getValue("Copyright-Year")
			};
			String copyrightText = Resources.translate("TXT_COPYRIGHT_CUSTOM_WEATHER");
			GfxImage splashImage = ImageCache.getImage("/weather_splash.png");
			return new SplashScreen(page, splashImage, new String[] { TextUtil.formatMessage(copyrightText, args) });
		}
		else {
			// just show the progress screen
			return page;
		}
	}
	
	public final void onSuccess(Object resultObject) {
		if(page != null) {
			// add the sample to the stats
			long elapsedMillis = page.finishTask();
			timingStats.addSample(elapsedMillis);
		}
		// Bad casts, non-numeric values and missing entries throw inside this block, and the catch
		// sends them to onError.
		try {
			Vector rsp = (Vector) resultObject;
			// An empty reply is reported as TransactionException(20).
			if(rsp.size() <= 0) {
				onError(new TransactionException(20));
				return;
			}
			// get the activity status from the first entry
			Hashtable base = (Hashtable) rsp.elementAt(0);
			// Removing the status entry shifts the weather table to index 0, so the later
			// elementAt(0) reads the reply's second entry.
			rsp.removeElementAt(0);
			String activityStatusStr = (String) base.get(RecordCodec.activityStatusKey);
			// A missing status is treated as 0, that is, success.
			int activityStatus = 0;
			if(activityStatusStr != null) {
				activityStatus = Integer.parseInt(activityStatusStr);
			}
			if(activityStatus == 0) {
				// activity was a success
				ContainerPanel nextScreen = null;
				// second entry should have our weather table
				Hashtable parsed = (Hashtable) rsp.elementAt(0);
				if(!parsed.containsKey("current")) {
					// display an error message
					String weatherUnavailable = Resources.translate("TXT_WEATHER_UNAVAILABLE");
					nextScreen = new PagedListPanel(weatherUnavailable,
							Page.BACK_COMMAND);
				}
				else {
					// build GridMenu page of all weather info
					Hashtable todaysWeather = (Hashtable) parsed.get(
							"current");
					// Today's table becomes the detail parameters, so it carries locInfo, and with
					// no dayIndex the detail command shows today's conditions.
					todaysWeather.put("locInfo", locationInfo);
					Vector forecasts = (Vector) parsed.get(
							"forecast");
					final int dataCount = forecasts.size();
					// Today plus each forecast day, so 5 forecast entries give 6 items.
					final int itemCount = (1 + dataCount);
					Vector items = new Vector(itemCount);
					{
						// create the grid item for today's conditions
						String icon = (String) todaysWeather.get("iconIndex");
						String currTemp = (String) todaysWeather.get("currTemp");
						String labelText = Resources.translate("TXT_CURRENTLY");
						// The label is the translated "currently" text, a newline, and the
						// temperature. A non-numeric currTemp throws here and ends in onError.
						labelText = new StringBuffer()
						.append(labelText)
						.append('\n')
						.append(GeoUtil.formatTemperature(
								Integer.parseInt(currTemp)))
						.toString();
						// The detail class is loaded once and cached in a static field, and only
						// its name goes into the item.
						Hashtable tableEntry = MenuItemLoader.createItemTable(null,
								labelText,
								icon,
								(detailCommandClass == null ? (detailCommandClass = loadClass(
										"com.garmin.obn.client.ui.weather.WeatherDetailCommand")) : detailCommandClass).getName(),
										todaysWeather);
						// Only today's item gets style "1".
						tableEntry.put("style", "1");
						items.addElement(tableEntry);
					}
					final String detailCommandClassName = "com.garmin.obn.client.ui.weather.WeatherDetailCommand";
					for(int i = 0; i < dataCount; i++) {
						Hashtable detailCommandTable = new Hashtable();
						// Each forecast item carries its index, the whole forecast vector and the
						// location.
						detailCommandTable.put("dayIndex", new Integer(i));
						detailCommandTable.put("forecasts", forecasts);
						detailCommandTable.put("locInfo", locationInfo);
						Hashtable dayTable = (Hashtable) forecasts.elementAt(i);
						String iconIndex = (String) dayTable.get("iconIndex");
						String dayOfWeek = (String) dayTable.get("dayOfWeek");
						String highTemp = (String) dayTable.get("highTemp");
						String lowTemp = (String) dayTable.get("lowTemp");
						StringBuffer labelText = new StringBuffer();
						// A label reads, for example, an abbreviated day, a newline, then
						// high/low. An unparseable temperature formats as an empty string, so that
						// side of the slash is blank.
						labelText.append(WeatherFormatter.formatDayOfWeek(dayOfWeek, true));
						labelText.append('\n');
						labelText.append(WeatherFormatter.formatTemperature(highTemp));
						labelText.append('/');
						labelText.append(WeatherFormatter.formatTemperature(lowTemp));
						Hashtable itemEntry = MenuItemLoader.createItemTable(null,
								labelText.toString(),
								iconIndex,
								detailCommandClassName,
								detailCommandTable);
						items.addElement(itemEntry);
					}
					// create the grid
					MenuEntries menuData = new MenuEntries(items, null);
					menuData.setImagePrefix("/all_weather_icons_");
					LabelItem title = new LabelItem(locationInfo.getTitle());
					nextScreen = new GridMenuPage(menuData, true, false, title, 2);
				}
				PageManager.getNavApp().showScreen(nextScreen);
			}
			else if(activityStatus == 10) {
				// display weather unavailable message
				String weatherUnavailable = Resources.translate("TXT_WEATHER_UNAVAILABLE");
				PagedListPanel nextScreen = new PagedListPanel(
						weatherUnavailable,
						Page.BACK_COMMAND);
				PageManager.getNavApp().showScreen(nextScreen);
			}
			else if(activityStatus == 15) {
				// show "not authorized" message
				String msg = Resources.translate("TXT_NOT_AUTHORIZED_FOR_SERVICE");
				PagedListPanel nextScreen = new PagedListPanel(
						msg,
						Page.BACK_COMMAND);
				PageManager.getNavApp().showScreen(nextScreen);
			}
			else {
				// Any status other than 0, 10 or 15 is reported as an error that includes the
				// status value.
				onError(new Exception("unexpected activity status ["+
						activityStatus+"]"));
			}
		}
		catch(Throwable t) {
			onError(t);
		}
	}
	
	public final void onError(Throwable t) {
		// Request failures and parse failures caught in onSuccess both end up here.
		Platform.getActiveNavApp().handleError(t);
	}
	
	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch(ClassNotFoundException cnfe) {
			// Rethrowing as an Error removes the checked exception. In onSuccess it is caught by
			// the Throwable handler.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
