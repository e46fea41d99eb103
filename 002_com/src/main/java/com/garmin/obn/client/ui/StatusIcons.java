/*
 * Provides the UI's sprites and theme, and keeps the palette's dark mode in line with the
 * display-mode setting and the map renderer's day and night state. register installs a fresh
 * instance as the graphics provider and subscribes this one to renderer and setting changes. When
 * a change alters the wanted mode, onDayNightChanged and onThemeChanged hand the new value to a
 * BooleanTask on the thread pool, while refreshState applies it at once. Sprites load lazily on
 * first request and are cached per id. The other renderer callbacks do nothing.
 */
package com.garmin.obn.client.ui;

import com.garmin.obn.client.sys.NumberListener;
import com.garmin.obn.client.sys.PropertyEvent;
import com.garmin.obn.client.sys.PropertyListener;
import com.garmin.obn.client.sys.PropertyStore;

import unnamed.ConfigKeys;
import unnamed.DrawTarget;
import unnamed.ImageLoader;
import unnamed.MapData;
import unnamed.MapRenderer;
import unnamed.Sprite;
import unnamed.ThreadPool;

public final class StatusIcons extends GraphicsProvider implements PropertyListener, NumberListener, DrawTarget {
   private Sprite batteryIcon;
   private Sprite gpsIcon;
   private Sprite cellIcon;
   private Sprite bubbleIcon;
   private Sprite scrollHDayIcon;
   private Sprite scrollVDayIcon;
   private Sprite scrollHNightIcon;
   private Sprite scrollVNightIcon;
   private Sprite radioIcon;
   private Sprite checkIcon;
   /**
    * Static, so every instance returns the same DefaultTheme once it has been created.
    */
   private static Theme themeInstance;

   public final void register() {
      // The installed provider is a new instance, while this instance is the one registered for
      // change events.
      GraphicsProvider.setInstance(new StatusIcons());
      MapRenderer.getInstance().addListener(this);
      PropertyStore.addListener(ConfigKeys.DISPLAY_MODE, this);
   }

   public final void refreshState() {
      StatusIcons var1 = this;
      boolean var2;
      // Applies the mode on the calling thread, comparing against the renderer's current state.
      if ((var2 = isDayMode(-1)) != Palette.isDarkMode()) {
         Palette.setDarkMode(var2);
      }
   }

   public final void onDayNightChanged(int var1) {
      boolean var2 = isDayMode(var1);
      if (Palette.isDarkMode() != var2) {
         // The target value travels with the task, so the palette change happens off this
         // callback's thread.
         BooleanTask var3 = new BooleanTask(this, var2);
         ThreadPool.getInstance().execute(var3);
      }

   }

   /**
    * These renderer callbacks are required by the interfaces but have no effect here.
    */
   public final void onResume() {
   }

   public final void setHeight(int var1) {
   }

   public final void setMode(int var1) {
   }

   public final void setTile(int var1, int var2, int var3) {
   }

   public final void setMap(MapData var1) {
   }

   public final void onStop() {
   }

   public final void finish() {
   }

   /**
    * Each known id loads its image once, with the two size numbers given for it, and later calls
    * return the cached sprite. Unknown ids return null.
    */
   protected final Sprite createSprite(int var1) {
      switch(var1) {
      case 1005:
         if (this.batteryIcon == null) {
            this.batteryIcon = ImageLoader.loadSprite("/all_battery_status.png", 27, 12);
         }

         return this.batteryIcon;
      case 1006:
         if (this.gpsIcon == null) {
            this.gpsIcon = ImageLoader.loadSprite("/all_gps_status.png", 38, 12);
         }

         return this.gpsIcon;
      case 1007:
         if (this.cellIcon == null) {
            this.cellIcon = ImageLoader.loadSprite("/all_cell_status.png", 37, 12);
         }

         return this.cellIcon;
      case 1008:
         if (this.bubbleIcon == null) {
            this.bubbleIcon = ImageLoader.loadSprite("/main_menu_bubble.png", 10, 10);
         }

         return this.bubbleIcon;
      case 1009:
         if (this.scrollHDayIcon == null) {
            this.scrollHDayIcon = ImageLoader.loadSprite("/scroll_horizontal_day.png", 7, 14);
         }

         return this.scrollHDayIcon;
      case 1010:
         if (this.scrollHNightIcon == null) {
            this.scrollHNightIcon = ImageLoader.loadSprite("/scroll_horizontal_night.png", 7, 14);
         }

         return this.scrollHNightIcon;
      case 1011:
         if (this.scrollVDayIcon == null) {
            this.scrollVDayIcon = ImageLoader.loadSprite("/scroll_vertical_day.png", 15, 7);
         }

         return this.scrollVDayIcon;
      case 1012:
         if (this.scrollVNightIcon == null) {
            this.scrollVNightIcon = ImageLoader.loadSprite("/scroll_vertical_night.png", 15, 7);
         }

         return this.scrollVNightIcon;
      case 1013:
         if (this.radioIcon == null) {
            this.radioIcon = ImageLoader.loadSprite("/radio_button.png", 15, 17);
         }

         return this.radioIcon;
      case 1014:
         if (this.checkIcon == null) {
            this.checkIcon = ImageLoader.loadSprite("/check_box.png", 15, 20);
         }

         return this.checkIcon;
      default:
         return null;
      }
   }

   protected final Theme createResources() {
      if (themeInstance == null) {
         themeInstance = new DefaultTheme();
      }

      return themeInstance;
   }

   // Mode 2 follows the given state (or the renderer's when -1); otherwise mode 1 turns it off
   private static boolean isDayMode(int var0) {
      // The result is what gets passed to Palette.setDarkMode. It is false for setting 1, or for
      // setting 2 with state 1, and true otherwise, including when the setting is absent.
      boolean var2 = true;
      Integer var1;
      if ((var1 = PropertyStore.getInteger(ConfigKeys.DISPLAY_MODE)) != null && var1 == 2) {
         if (var0 == -1) {
            var0 = MapRenderer.getInstance().getDayNightState();
         }

         if (var0 == 1) {
            var2 = false;
         }

         return var2;
      } else {
         return var2 = var1 == null || var1 != 1;
      }
   }

   public final void onThemeChanged(PropertyEvent var1) {
      StatusIcons var2 = this;
      // Runs when the display-mode setting changes, checking against the renderer's current state.
      boolean var3 = isDayMode(-1);
      if (Palette.isDarkMode() != var3) {
         BooleanTask var4 = new BooleanTask(this, var3);
         ThreadPool.getInstance().execute(var4);
      }

   }

   public final void setScale(int var1) {
   }

   public final void setZoom(int var1) {
   }

   public final void flush() {
   }

   public final void reset() {
   }
}
