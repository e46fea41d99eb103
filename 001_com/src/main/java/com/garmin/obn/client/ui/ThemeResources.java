/*
 * Supplies themed bitmaps and sprite sheets by numeric key, loading each from its resource path on
 * the first request and returning the cached object after that. It also builds the main menu and
 * menu commands and keeps one shared item renderer. start2 installs a fresh instance as the
 * UiFactory instance, while this object subscribes to navigator events and to the colour-mode
 * setting. isNightMode turns the setting and the navigator's day/night state into the flag handed
 * to MenuColors. onChange and onDistance apply it through a FlagSetTask on the thread pool, and
 * resume applies it directly, in each case only when it differs.
 */
package com.garmin.obn.client.ui;

import java.util.Vector;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Module;
import com.garmin.obn.client.sys.PropertyEvent;
import com.garmin.obn.client.sys.PropertyListener;
import unnamed.Bitmap;
import unnamed.IconFactory;
import unnamed.Navigator;
import unnamed.RouteListener;
import unnamed.SettingKeys;
import unnamed.SpriteWrapper;
import unnamed.ThreadPool;
import unnamed.TileBundle;

/**
 * Primary class for managing the theme and navigation attributes of the
 * screen.
 */
public final class ThemeResources extends UiFactory implements PropertyListener, Module, RouteListener
{
	// Sprite sheets and other matrix keys are specified with values greater
	// than 1000 and less than 2000.
	private static final int FIND_ICON_KEY = 1001;
	/**
	 * Each sprite key selects one case in createComponent; createControl returns null for these
	 * keys.
	 */
	private static final int PRIMARY_MENU_ICON_KEY = 1002;
	private static final int SECONDARY_MENU_ICON_KEY = 1003;
	private static final int TURN_ARROW_ICON_KEY = 1004;
	private static final int BATTERY_ICON_KEY = 1005;
	private static final int GPS_ICON_KEY = 1006;
	private static final int CELL_ICON_KEY = 1007;
	private static final int MENU_BUBBLE_ICON_KEY = 1008;
	/**
	 * Scroll sprites come in horizontal and vertical shapes, each with a day and a night variant
	 * under its own key.
	 */
	private static final int SCROLL_HORIZONTAL_DAY_KEY = 1009;
	private static final int SCROLL_HORIZONTAL_NIGHT_KEY = 1010;
	private static final int SCROLL_VERTICAL_DAY_KEY = 1011;
	private static final int SCROLL_VERTICAL_NIGHT_KEY = 1012;
	private static final int RADIO_BUTTON_ICON_KEY = 1013;
	private static final int CHECK_BOX_ICON_KEY = 1014;
	private static final int WEATHER_MENU_ICON_KEY = 1015;

	// Bitmap keys are greater than 2000 and below 3000.
	public static final int DASH_LANDSCAPE_KEY = 2001;
	/**
	 * Bitmap keys are answered only by createControl; createComponent returns null for them.
	 */
	public static final int DASH_LANDSCAPE_DETAIL_KEY = 2002;
	public static final int DASH_PORTRAIT_KEY = 2003;
	public static final int DASH_PORTRAIT_DETAIL_KEY = 2004;
	public static final int NAVIGATION_BUBBLE_LANDSCAPE_KEY = 2005;
	public static final int NAVIGATION_BUBBLE_PORTRAIT_KEY = 2006;
	/**
	 * These four keys load the map zoom-out images, with separate night variants.
	 */
	public static final int ONE_TWO_KEY = 2007;
	public static final int ONE_TWO_SMALL_KEY = 2008;
	public static final int ONE_TWO_NIGHT_KEY = 2009;
	public static final int ONE_TWO_SMALL_NIGHT_KEY = 2010;

	/**
	 * Static, so it is shared by every instance; created on the first createNavigator call.
	 */
	private static ItemRenderer theme = null;
	/**
	 * Each sprite and bitmap field caches the result of its first load and stays null until its
	 * key is requested.
	 */
	private SpriteWrapper findIcon = null;
	private SpriteWrapper primaryMenuIcon = null;
	private SpriteWrapper secondaryMenuIcon = null;
	private SpriteWrapper turnArrowIcon = null;
	private SpriteWrapper batteryIcon = null;
	private SpriteWrapper gpsIcon = null;
	private SpriteWrapper cellIcon = null;
	private SpriteWrapper menuBubbleIcon = null;
	private SpriteWrapper scrollHorizontalDay = null;
	private SpriteWrapper scrollHorizontalNight = null;
	private SpriteWrapper scrollVerticalDay = null;
	private SpriteWrapper scrollVerticalNight = null;
	private SpriteWrapper radioButtonIcon = null;
	private SpriteWrapper checkBoxIcon = null;
	private SpriteWrapper weatherMenuIcons = null;
	private Bitmap dashLandscapeImage = null;
	private Bitmap dashLandscapeDetailImage = null;
	private Bitmap dashPortraitImage = null;
	private Bitmap dashPortraitDetailImage = null;
	private Bitmap navBubbleLandscapeImage = null;
	private Bitmap navBubblePortraitImage = null;
	private Bitmap zoomOut3Image = null;
	private Bitmap zoomOut1Image = null;
	private Bitmap zoomOut3NightImage = null;
	private Bitmap zoomOut1NightImage = null;

	/**
	 * Registers a new ThemeResources as the UiFactory instance, then subscribes this object to
	 * navigator route events and to changes of the colour-mode setting.
	 */
	public final void start2()
	{
		UiFactory.setInstance(new ThemeResources());
		Navigator.getInstance().addListener(this);
		AppConfig.addListener(SettingKeys.colorModeKey, this);
	}

	/**
	 * Applies the flag on the calling thread, unlike onChange and onDistance, and writes only when
	 * it differs from the current theme.
	 */
	public final void resume()
	{
		boolean isDayMode = isNightMode(-1);
		if (isDayMode != MenuColors.isDayTheme())
		{
			MenuColors.setDayTheme(isDayMode);
		}
	}

	/**
	 * Provides image resources.
	 * 
	 * @param resourceId
	 *            One of the control IDs described in this class.
	 * 
	 * @return An image containing the requested resource.
	 */
	protected final Bitmap createControl(final int resourceId)
	{
		// Each case loads its image on first use and caches it. If loadBitmap returns null, the
		// field stays null, so the next request tries the load again.
		switch (resourceId)
		{
			case DASH_LANDSCAPE_KEY:
			{
				if (dashLandscapeImage == null)
				{
					dashLandscapeImage = IconFactory
							.loadBitmap("/D_dash_landscape_320_240.png");
				}
				return dashLandscapeImage;
			}
			case DASH_LANDSCAPE_DETAIL_KEY:
			{
				if (dashLandscapeDetailImage == null)
				{
					dashLandscapeDetailImage = IconFactory
							.loadBitmap("/D_dash_landscape_detail_320_240.png");
				}
				return dashLandscapeDetailImage;
			}
			case DASH_PORTRAIT_KEY:
			{
				if (dashPortraitImage == null)
				{
					dashPortraitImage = IconFactory
							.loadBitmap("/D_dash_portrait_240_300.png");
				}
				return dashPortraitImage;
			}
			case DASH_PORTRAIT_DETAIL_KEY:
			{
				if (dashPortraitDetailImage == null)
				{
					dashPortraitDetailImage = IconFactory
							.loadBitmap("/D_dash_portrait_detail_240_300.png");
				}
				return dashPortraitDetailImage;
			}
			case NAVIGATION_BUBBLE_LANDSCAPE_KEY:
			{
				if (navBubbleLandscapeImage == null)
				{
					navBubbleLandscapeImage = IconFactory
							.loadBitmap("/D_nav_bubble_landscape_320_240.png");
				}
				return navBubbleLandscapeImage;
			}
			case NAVIGATION_BUBBLE_PORTRAIT_KEY:
			{
				if (navBubblePortraitImage == null)
				{
					navBubblePortraitImage = IconFactory
							.loadBitmap("/D_nav_bubble_portrait_240_300.png");
				}
				return navBubblePortraitImage;
			}
			case ONE_TWO_KEY:
			{
				if (zoomOut3Image == null)
				{
					zoomOut3Image = IconFactory
							.loadBitmap("/map_zoom_out3.png");
				}
				return zoomOut3Image;
			}
			case ONE_TWO_SMALL_KEY:
			{
				if (zoomOut1Image == null)
				{
					zoomOut1Image = IconFactory
							.loadBitmap("/map_zoom_out1.png");
				}
				return zoomOut1Image;
			}
			case ONE_TWO_NIGHT_KEY:
			{
				if (zoomOut3NightImage == null)
				{
					zoomOut3NightImage = IconFactory
							.loadBitmap("/map_zoom_out3_night.png");
				}
				return zoomOut3NightImage;
			}
			case ONE_TWO_SMALL_NIGHT_KEY:
			{
				if (zoomOut1NightImage == null)
				{
					zoomOut1NightImage = IconFactory
							.loadBitmap("/map_zoom_out1_night.png");
				}
				return zoomOut1NightImage;
			}
			// Unknown keys, sprite keys included, yield null rather than an exception.
			default:
			{
				return null;
			}
		}
	}

	/**
	 * Provides image resources.
	 * 
	 * @param resourceId
	 *            One of the control IDs described in this class.
	 * 
	 * @return An image containing the requested resource.
	 */
	protected final SpriteWrapper createComponent(final int resourceId)
	{
		// Each sheet is loaded with its own pair of size arguments and then cached in the same way
		// as the bitmaps.
		switch (resourceId)
		{
			case FIND_ICON_KEY:
			{
				if (findIcon == null)
				{
					findIcon = IconFactory
							.loadSprite("/all_main_find.png", 48, 45);
				}
				return findIcon;
			}
			case PRIMARY_MENU_ICON_KEY:
			{
				if (primaryMenuIcon == null)
				{
					primaryMenuIcon = IconFactory.loadSprite(
							"/main_menu_primary.png", 120, 90);
				}
				return primaryMenuIcon;
			}
			case SECONDARY_MENU_ICON_KEY:
			{
				if (secondaryMenuIcon == null)
				{
					secondaryMenuIcon = IconFactory.loadSprite(
							"/main_menu_secondary.png", 45, 45);
				}
				return secondaryMenuIcon;
			}
			case TURN_ARROW_ICON_KEY:
			{
				if (turnArrowIcon == null)
				{
					turnArrowIcon = IconFactory.loadSprite(
							"/all_turn_arrows_nav.png", 30, 30);
				}
				return turnArrowIcon;
			}
			case BATTERY_ICON_KEY:
			{
				if (batteryIcon == null)
				{
					batteryIcon = IconFactory.loadSprite(
							"/all_battery_status.png", 17, 9);
				}
				return batteryIcon;
			}
			case GPS_ICON_KEY:
			{
				if (gpsIcon == null)
				{
					gpsIcon = IconFactory.loadSprite(
							"/all_gps_status.png", 27, 9);
				}
				return gpsIcon;
			}
			case CELL_ICON_KEY:
			{
				if (cellIcon == null)
				{
					cellIcon = IconFactory
							.loadSprite("/all_cell_status.png", 36, 9);
				}
				return cellIcon;
			}
			case MENU_BUBBLE_ICON_KEY:
			{
				if (menuBubbleIcon == null)
				{
					menuBubbleIcon = IconFactory
							.loadSprite("/main_menu_bubble.png", 10, 10);
				}
				return menuBubbleIcon;
			}
			// Day and night variants have separate keys and caches, so a theme switch does not
			// reload a sheet that was already loaded.
			case SCROLL_HORIZONTAL_DAY_KEY:
			{
				if (scrollHorizontalDay == null)
				{
					scrollHorizontalDay = IconFactory
							.loadSprite("/scroll_horizontal_day.png", 7, 14);
				}
				return scrollHorizontalDay;
			}
			case SCROLL_HORIZONTAL_NIGHT_KEY:
			{
				if (scrollHorizontalNight == null)
				{
					scrollHorizontalNight = IconFactory
							.loadSprite("/scroll_horizontal_night.png", 7, 14);
				}
				return scrollHorizontalNight;
			}
			case SCROLL_VERTICAL_DAY_KEY:
			{
				if (scrollVerticalDay == null)
				{
					scrollVerticalDay = IconFactory
							.loadSprite("/scroll_vertical_day.png", 15, 7);
				}
				return scrollVerticalDay;
			}
			case SCROLL_VERTICAL_NIGHT_KEY:
			{
				if (scrollVerticalNight == null)
				{
					scrollVerticalNight = IconFactory
							.loadSprite("/scroll_vertical_night.png", 15, 7);
				}
				return scrollVerticalNight;
			}
			case RADIO_BUTTON_ICON_KEY:
			{
				if (radioButtonIcon == null)
				{
					radioButtonIcon = IconFactory
							.loadSprite("/radio_button.png", 15, 17);
				}
				return radioButtonIcon;
			}
			case CHECK_BOX_ICON_KEY:
			{
				if (checkBoxIcon == null)
				{
					checkBoxIcon = IconFactory
							.loadSprite("/check_box.png", 15, 20);
				}
				return checkBoxIcon;
			}
			case WEATHER_MENU_ICON_KEY:
			{
				if (weatherMenuIcons == null)
				{
					weatherMenuIcons = IconFactory.loadSprite(
							"/all_weather_menu_icons.png", 21, 17);
				}
				return weatherMenuIcons;
			}
			default:
			{
				return null;
			}
		}
	}

	/**
	 * Creates the main menu for the given command names.
	 */
	protected final MenuScreen createMenuItem(final Vector commandNames, final MessageBox back)
	{
		SplitMenuScreen mainMenu = new SplitMenuScreen(commandNames, back);

		// A new menu is built on every call, with icons taken from the main page id and the
		// selection starting at index 0.
		mainMenu.setIcons(CdpKeys.pageIdMain);
		mainMenu.setSelection(0);
		return mainMenu;
	}

	protected final MenuScreenCommand createCommand(final boolean isPrimaryMenu, final int commandId)
	{
		// A new command object is created per call; nothing is cached here, unlike the images.
		return new MenuCommand(isPrimaryMenu, commandId);
	}

	/**
	 * Returns the shared item renderer.
	 */
	protected final ItemRenderer createNavigator()
	{
		// Creates the single MenuItemRenderer lazily; because the field is static, the instance
		// installed by start2 gets the same renderer.
		if (theme == null)
		{
			theme = new MenuItemRenderer();
		}
		return theme;
	}

	/**
	 * With colour mode 2 the result follows the day/night state: it is false only when the state
	 * is 1. A distance of -1 makes it ask the navigator for the current state; any other value is
	 * used as the state itself. Otherwise the result is false only for mode 1, and true when the
	 * setting is missing or holds any other value. For example, mode 2 with state 1 gives false,
	 * and mode 0 gives true. Callers use the result as the day-theme flag.
	 */
	private static boolean isNightMode(int distance)
	{
		boolean result = true;
		Integer colorMode = null;
		// colorMode is fetched once; the else branch reuses it and sees null when the setting is
		// absent.
		if ((colorMode = AppConfig.getInteger(SettingKeys.colorModeKey)) != null
				&& colorMode.intValue() == 2)
		{
			int dayNightState = (distance == -1) ? Navigator
					.getInstance().getDayNightState() : distance;
					if (dayNightState == 1)
					{
						result = false;
					}
		}
		else
		{
			result = colorMode == null || colorMode.intValue() != 1;
		}
		return result;
	}

	public final void onChange(PropertyEvent event)
	{
		// Setting changes recompute the flag from the navigator's current state. The switch runs
		// on the thread pool, and nothing is queued when the theme already matches.
		boolean isNightMode = isNightMode(-1);
		if (MenuColors.isDayTheme() != isNightMode)
		{
			ThreadPool.getInstance().execute(
					new FlagSetTask(this, isNightMode));
		}
	}

	public final void onDistance(int state)
	{
		// The state passed in is used directly instead of querying the navigator, although -1
		// still falls back to the navigator.
		boolean isDayMode = isNightMode(state);
		if (MenuColors.isDayTheme() != isDayMode)
		{
			ThreadPool.getInstance().execute(
					new FlagSetTask(this, isDayMode));
		}
	}

	/**
	 * The remaining route callbacks are required by the listener interface and have no effect on
	 * the theme.
	 */
	public final void onRoute(TileBundle plan)
	{
		// Do nothing
	}

	public final void onPosition(int latitude, int longitude, int altitude)
	{
		// Do nothing
	}

	public final void onCancel()
	{
		// Do nothing
	}

	public final void onStatus(int status)
	{
		// Do nothing
	}

	public final void onSpeed(int speed)
	{
		// Do nothing
	}

	public final void onProgress(int progress)
	{
		// Do nothing
	}

	public final void onError(int error)
	{
		// Do nothing
	}

	public final void onFinish()
	{
		// Do nothing
	}

	public final void onStart()
	{
		// Do nothing
	}

	/**
	 * Pausing and stopping leave the registrations made by start2 in place.
	 */
	public final void pause()
	{
		// Do nothing
	}

	public final void stop()
	{
		// Do nothing
	}

}
