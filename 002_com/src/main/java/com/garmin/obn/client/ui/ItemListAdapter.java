/*
 * Adapts a Vector of per-item Hashtables, read through ItemKeys constants, into list rows. Each
 * row's icon and label come from its own table, and choosing a row opens a new screen. For a row,
 * getValue resolves and caches an icon path, then loads the image, and getLabel picks localized or
 * literal text. createScreen builds the chosen row's screen class by name, passes it the row's
 * properties and then the adapter-wide extra properties, and shows it.
 */
package com.garmin.obn.client.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.GraphicImage;
import unnamed.ImageLoader;
import unnamed.ItemKeys;
import unnamed.Strings;

public class ItemListAdapter implements DataSource {
   /**
    * Prepended to a row's icon name the first time its path is built, so changing it later only
    * affects rows whose ICON_PATH is not cached yet.
    */
   private String imagePrefix;
   /**
    * Applied with setProperty to every screen this adapter creates, after that row's own
    * PROPERTIES table has been passed in.
    */
   private Hashtable extraProps;
   private Vector items;

   public final void setImagePrefix(String var1) {
      this.imagePrefix = var1;
   }

   public ItemListAdapter(Vector var1, Hashtable var2) {
      this.imagePrefix = "/all_main_find_";
      this.items = var1;
      this.extraProps = var2;
   }

   public final Object getItem(int var1) {
      return this.items.elementAt(var1);
   }

   public Object getValue(ScrollList var1, int var2, int var3, int var4) {
      GraphicImage var5 = null;
      // Every element of items must be a Hashtable, or this cast throws.
      Hashtable var6 = (Hashtable)this.items.elementAt(var2);
      String var7;
      // Build the icon path from the icon name once and cache it in the item
      if ((var7 = (String)var6.get(ItemKeys.ICON_PATH)) == null && (var7 = (String)var6.get(ItemKeys.ICON_NAME)) != null) {
         // For example, icon name "fuel" becomes "/all_main_find_fuel.png" with the default
         // prefix.
         var7 = this.imagePrefix + var7 + ".png";
         var6.put(ItemKeys.ICON_PATH, var7);
      }

      // A row with neither ICON_PATH nor ICON_NAME yields null and no image load.
      if (var7 != null) {
         var5 = ImageLoader.load(var7, var3, var4);
      }

      return var5;
   }

   public final String getLabel(int var1, ItemFormat var2) {
      Hashtable var3 = (Hashtable)this.items.elementAt(var1);
      String var4;
      String var5 = (String)var3.get(ItemKeys.TEXT_ID);
      // An empty TEXT_ID is treated like a missing one and falls through to LABEL, then to "???".
      if (var5 != null && var5.length() > 0) {
         var4 = Strings.get(var5);
      } else {
         var5 = (String)var3.get(ItemKeys.LABEL);
         if (var5 == null) {
            var5 = "???";
         }

         var4 = var5;
      }

      return var4;
   }

   public final int getCount() {
      return this.items.size();
   }

   public final BaseScreen createScreen(Widget var1) {
      // The widget must be a ScrollList, and its selected row indexes items directly, so an
      // out-of-range row makes Vector.elementAt throw.
      int var2 = ((ScrollList)var1).getSelectedRow();
      BaseScreen var3 = null;
      Hashtable var4 = (Hashtable)this.items.elementAt(var2);
      String var5 = (String)var4.get(ItemKeys.SCREEN_CLASS);
      if ((var3 = BaseScreen.newInstance2(var5)) != null) {
         Hashtable var6 = (Hashtable)var4.get(ItemKeys.PROPERTIES);
         // The row's properties are copied into a fresh table before being handed over, so the
         // screen does not receive the row's own table.
         Hashtable var8 = new Hashtable();
         if (var6 != null) {
            Enumeration var9 = var6.keys();

            while(var9.hasMoreElements()) {
               String var7 = (String)var9.nextElement();
               var8.put(var7, var6.get(var7));
            }

            var3.setProperties(var8);
         }

         if (this.extraProps != null) {
            Enumeration var10 = this.extraProps.keys();

            while(var10.hasMoreElements()) {
               String var11 = (String)var10.nextElement();
               var3.setProperty(var11, this.extraProps.get(var11));
            }
         }
      }

      if (var3 != null) {
         ScreenManager.getInstance().show(var3);
      }

      // Always returns null, because the new screen is already shown through ScreenManager above.
      return null;
   }
}
