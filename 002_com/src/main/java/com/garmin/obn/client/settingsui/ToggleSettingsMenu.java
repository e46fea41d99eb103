/*
 * Shows the allowed values of one SettingsOption as a scrolling list, with a radio mark for
 * single-choice settings or a check mark for bit-flag settings, and writes the chosen value. The
 * screen is its own data source: getCount, getItem, getLabel and getValue read the setting and the
 * current value found through SettingsMenuScreen.lookupValue. Choosing a row sets or toggles that
 * value and redraws. Values go into the shared pendingValues table or straight to PropertyStore,
 * as saveValue decides.
 */
package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.DataSource;
import com.garmin.obn.client.ui.Display;
import com.garmin.obn.client.ui.GraphicsProvider;
import com.garmin.obn.client.ui.ItemFormat;
import com.garmin.obn.client.ui.Palette;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.SpriteView;
import com.garmin.obn.client.ui.TextLabel;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.sys.PropertyStore;

import java.util.Hashtable;

import unnamed.FeatureFlags;
import unnamed.Graphics;
import unnamed.ItemStyle;
import unnamed.MapRenderer;
import unnamed.Sprite;

public final class ToggleSettingsMenu extends Screen implements DataSource {
   private SettingsOption setting;
   private ScrollList list;
   private Hashtable pendingValues;
   /**
    * The command that moves focus to the list; OK by default, and replaced by CHANGE or SELECT and
    * added to the screen when FeatureFlags.useSelectCommand is true.
    */
   private ItemStyle activeState;

   public ToggleSettingsMenu(SettingsOption setting, Hashtable pendingValues) {
      this.activeState = BaseScreen.OK_COMMAND;
      this.setting = setting;
      this.pendingValues = pendingValues;
      // The title must exist before layoutList runs, because the list is placed below the title's
      // height.
      this.title = new TextLabel(setting.getTitle());
      this.layoutList(ScreenManager.getWidth(), ScreenManager.getHeight());
      this.addCommand(BaseScreen.BACK_COMMAND);
      if(FeatureFlags.useSelectCommand()) {
         if(this.setting.isBitFlags()) {
            this.activeState = BaseScreen.CHANGE_COMMAND;
         } else {
            this.activeState = BaseScreen.SELECT_COMMAND;
         }

         this.addCommand(this.activeState);
      }

   }

   protected final void refreshLayout(Graphics graphics) {
      // The title is rebuilt from the setting's title on each refresh, so it reflects the current
      // string table.
      this.title = new TextLabel(this.setting.getTitle());
      this.title.paint(graphics, null);
      this.drawContent(graphics);
   }

   public final void updateLayout(int width, int height) {
      this.layoutList(width, height);
   }

   /**
    * The first call creates the list and selects a row; later calls only resize it. Example:
    * height 320, title 40 and rows 40 give a list 280 tall with 7 visible rows.
    */
   private void layoutList(int width, int height) {
      int rowHeight = Display.getRowHeight();
      int titleHeight = 0;
      if(this.title != null) {
         this.title.setLineHeight(rowHeight);
         titleHeight = this.title.getLineHeight();
      }

      int listHeight = height - titleHeight;
      int visibleRows = listHeight / rowHeight;
      if(this.list != null) {
         this.list.setBounds(0, titleHeight, width, listHeight, visibleRows, 1);
         return;
      }

      this.list = new ScrollList(0, titleHeight, width, listHeight, visibleRows, 1, this);
      int selectedRow = 0;
      // Bit-flag settings always start on row 0, where several rows may be checked.
      if(this.setting.isSingleChoice()) {
         // Start on the row holding the currently stored value.
         Integer current = SettingsMenuScreen.lookupValue(this.pendingValues, this.setting.getKey());
         if(current != null) {
            int[] values = this.setting.getValues();
            for(int i = 0; i < values.length; ++i) {
               if(values[i] == current.intValue()) {
                  selectedRow = i;
                  break;
               }
            }
         }
      }

      this.list.selectRow(selectedRow);
      this.addWidget(this.list);
   }

   /**
    * The active command focuses the list; every other command is passed to the listener, if one is
    * set.
    */
   protected final void onStateChanged(ItemStyle state) {
      if(state == this.activeState) {
         this.setFocus(this.list);
         return;
      }

      if(this.listener != null) {
         this.listener.onCommand(state);
      }

   }

   public final BaseScreen createScreen(Widget widget) {
      int row = this.list.getSelectedRow();
      // A pedestrian row is ignored when the map renderer lacks pedestrian support, matching the
      // greyed label from getLabel.
      if(this.setting.getDisplayKeys()[row] == "TXT_VEHICLE_PEDESTRIAN" && !MapRenderer.getInstance().supportsPedestrian()) {
         return null;
      }

      String key = this.setting.getKey();
      if(this.setting.isSingleChoice()) {
         // A single choice stores the value at the row; getBitFlag returns values[row] whatever
         // the mode.
         this.saveValue(key, this.setting.getBitFlag(row));
      } else if(this.setting.isBitFlags()) {
         int flag = this.setting.getBitFlag(row);
         Integer stored = SettingsMenuScreen.lookupValue(this.pendingValues, key);
         int current;
         if(stored == null) {
            current = 0;
         } else {
            current = stored.intValue();
         }

         int updated;
         // Toggles the row's bit: with current 5 and flag 4 the result is 1, with flag 2 it is 7;
         // a missing value counts as 0.
         if((current & flag) == 0) {
            updated = current | flag;
         } else {
            updated = current & ~flag;
         }

         this.saveValue(key, updated);
      }

      // Redrawing shows the new marks; null is returned in place of a new screen.
      this.refreshScreen();
      return null;
   }

   public final Object getItem(int index) {
      return this.setting.getDisplayText(index);
   }

   /**
    * Single-choice rows are checked when their value equals the current one, bit-flag rows when
    * their bit is set in it; the frame also varies with selection and dark mode.
    */
   public final Object getValue(ScrollList scrollList, int index, int x, int y) {
      SpriteView view = null;
      boolean darkMode = Palette.isDarkMode();
      boolean selected = scrollList.getSelectedRow() == index;
      if(this.setting.isSingleChoice()) {
         Sprite radioSprite = GraphicsProvider.getSprite(1013);
         boolean checked = false;
         Integer current = SettingsMenuScreen.lookupValue(this.pendingValues, this.setting.getKey());
         if(current != null) {
            int[] values = this.setting.getValues();
            if(index >= 0 && index < values.length && values[index] == current.intValue()) {
               checked = true;
            }
         }

         if(checked) {
            view = new SpriteView(radioSprite, !darkMode && !selected ? 2 : 0);
         } else {
            view = new SpriteView(radioSprite, !darkMode && !selected ? 3 : 1);
         }
      } else if(this.setting.isBitFlags()) {
         Sprite checkboxSprite = GraphicsProvider.getSprite(1014);
         boolean checked = false;
         Integer current = SettingsMenuScreen.lookupValue(this.pendingValues, this.setting.getKey());
         if(current != null) {
            int[] values = this.setting.getValues();
            if(index >= 0 && index < values.length && (values[index] & current.intValue()) != 0) {
               checked = true;
            }
         }

         if(checked) {
            view = new SpriteView(checkboxSprite, !darkMode && !selected ? 2 : 0);
         } else {
            view = new SpriteView(checkboxSprite, !darkMode && !selected ? 3 : 1);
         }
      }

      return view;
   }

   public final String getLabel(int index, ItemFormat format) {
      String label = "";
      if(index >= 0 && index < this.setting.getValueCount()) {
         label = this.setting.getDisplayText(index);
         // Greys and restyles the pedestrian row when the renderer does not support it; indexes
         // outside the value count give an empty label.
         if(this.setting.getDisplayKeys()[index] == "TXT_VEHICLE_PEDESTRIAN" && !MapRenderer.getInstance().supportsPedestrian()) {
            format.setColor(Palette.getColor(11));
            format.setStyle(2);
         }
      }

      return label;
   }

   public final int getCount() {
      return this.setting.getValueCount();
   }

   /**
    * Stored as a decimal string. Enabled settings go into pendingValues when that table exists.
    * Other values are written straight to PropertyStore.
    */
   private void saveValue(String key, int value) {
      String text = Integer.toString(value);
      if(this.setting.isEnabled() && this.pendingValues != null) {
         this.pendingValues.put(key, text);
         return;
      }

      PropertyStore.set(key, text);

   }
}
