package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ItemSource;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuColors;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.MessageBox;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.SpriteFrame;
import com.garmin.obn.client.ui.UiFactory;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.sys.AppConfig;

import java.util.Hashtable;

import unnamed.FlagSet;
import unnamed.Graphics2;
import unnamed.Navigator;
import unnamed.SpriteWrapper;
import unnamed.SysPageSettings;

/**
 * A list screen that presents the selectable values of an 
 * application property to the user for editing.
 * 
 * Values are either straightforward mutually exclusive choices, or 
 * choices that are part of a bit-mask of flags that can all be 
 * selected at once. In the straight case, when the user selects
 * a value, all other values are deselected. In the values set case, 
 * when the user selects a value, it is simply toggled on or off.
 */
public final class AppPropertyScreen extends ListScreen 
implements ItemSource {

	/** 
    * The definition of the list of values associated with 
    * the application property being edited. Initialized
    * in the constructor.
    */
  private AppPropertyDef appProperty;

   /**
    * The list of the property's values, created in the constructor and added as an item of this
    * screen.
    */
   private ScrollList listScreen;
   /**
    * Pending setting values keyed by property key. This is null when the command found no delayed
    * settings.
    */
   private Hashtable settingsValues;
   
   /**
    * The event that acts on the highlighted row. It is OK by default and is replaced by Change or
    * Select when the device has three softkeys.
    */
   private FlagSet pendingAction = BaseCommand.okCommand;
   
   /**
    * Initializes the screen to view and edit an application property
    * defined by an AppPropertyDef instance.
    * @param appPropDef - An AppPropertyDef describing the choice of values
    * for an application setting.
    * @param delayedSettings
    */
   public AppPropertyScreen(AppPropertyDef appPropDef, Hashtable delayedSettings) {
     appProperty = appPropDef;
     settingsValues = delayedSettings;
    
     // init the title bar and scrollable list
     listener = new MessageBox(appPropDef.getLabel());

     int screenWidth = ScreenManager.getScreenWidth();
     int screenHeight = ScreenManager.getScreenHeight();
     int barHeight = 0;
     int x = 0;
     int y = 0;
     int width = screenWidth;
     int height = screenHeight;
     // Rows of this height divide the space under the title bar, e.g. 200 px left with 20 px rows
     // gives 10 visible items.
     int lineHeight = MenuDrawing.getScreenHeight();
         
     if(listener != null){
       listener.setHeight(lineHeight);
       barHeight = listener.getHeight();
       y += barHeight;
     }
     height -= y;
     
     int itemCount = height / lineHeight;
     if (listScreen != null) {
       listScreen.setBounds(x, y, width, height, itemCount, 1);
     } else {
       listScreen = new ScrollList(x, y, width, height, itemCount, 1, this);
       // get the settings from persistent storage
       int idx = 0;

       // determine currently selected option -- for display highlight
       // for non-boolean list, need only select current saved value
       if (appProperty.isPlainText()) {
         // For a single choice, the row of the saved value is highlighted. With no match, or for a
         // flag set, row 0 is selected.
         String key = appProperty.getKey();
         Integer value = SettingsScreen.lookupIntSetting(settingsValues,key);
         if (value != null) {
           int[] values = appProperty.getValues();
           for (int i = 0; i < values.length; i++) {
             if (values[i] == value.intValue()) {
               idx = i;
               break;
             }
           }
         }
       }
       listScreen.setSelectedIndex(idx);
       addItem(listScreen);
     }
     
     // add static Back command
     addStatic(BaseCommand.backCommand);
     // If three softkeys
     if(SysPageSettings.isThreeSoftkeys()){
       // A flag set toggles values, so it uses Change. A single choice uses Select.
       if(appProperty.hasValueList()) {
         pendingAction = BaseCommand.changeCommand;
       } else {
         pendingAction = BaseCommand.selectCommand;
       }
       // add static Select command
       addStatic(pendingAction);
     }
   }

   /**
    * Paints the title bar and the list items.
    * @param g - Graphics2
    */
   protected final void paint(Graphics2 g) {
     // The title box is rebuilt on each paint, so the label is translated again every time.
     listener = new MessageBox(appProperty.getLabel());
     listener.paint(g, null);
     // paint the regular menu
     paintItems(g);
   }

   protected final void forwardEvent(FlagSet event) {
     // the pending action resolves the selected item
     if (event == pendingAction) {
       resolve(listScreen);
     } else {
       if (model != null) {
         model.handleEvent(event);
       }
     }
   }


   /** Requests either the selected option gets saved or
    * the option gets toggled (used for handling key presses).
    */
   public final BaseCommand resolve(Widget widget) {
     // A single choice stores the row's value. A flag set flips that row's bit, e.g. a saved 5
     // with flag 4 becomes 1, and with flag 2 becomes 7.
     int idx = listScreen.getSelectedIndex();
     String[] displayKeys = appProperty.getDisplayKeys();
     
     // ignore a pedestrian selection unless the navigator allows it
     if (displayKeys[idx] == "TXT_VEHICLE_PEDESTRIAN"){
       if(!Navigator.getInstance().hasPoorGps()){
         return null;
       }
     }
     String key = appProperty.getKey();                
     
     if(appProperty.isPlainText()) {
       // just save the new setting
       saveValue(key, appProperty.getValue(idx));
     } else if (appProperty.hasValueList()) {
       // toggle the flag bit
       int flag = appProperty.getValue(idx);
       Integer value = SettingsScreen.lookupIntSetting(settingsValues,key);
       int settingValue;
       // No saved value counts as all flags clear.
       if(value == null) {
         settingValue = 0;
       } else {
         settingValue = value.intValue();
       }
       
       // see if the flag is set
       if((settingValue & flag) == 0){
         settingValue |= flag;
       } else {
         settingValue &= ~flag;
       }
       saveValue(key, settingValue);
     }

     refreshCursor();
     return null;
   }

  // implementation of method in ItemSource interface
  /**
   * Gets the radio button or checkbox image shown next to an item.
   * @param scrollable - the scrollable list containing the item
   * @param item - the position in the list of the item
   * @return the image for the item, or null if none is displayed.
   */
   public final Object getItemData(ScrollList scrollable, 
                                   int item){
     // Sprite frames are 0 for selected and 1 for unselected in the day theme or on the focused
     // row, and 2 and 3 otherwise.
     boolean day = MenuColors.isDayTheme();

     SpriteFrame data = null;
     boolean hasFocus = (scrollable.getSelectedIndex() == item);
     SpriteWrapper wrapper;
     if (appProperty.isPlainText()){
       // displaying a radio button
       wrapper = UiFactory.getComponent(1013);
       boolean selected = false;

       String key = appProperty.getKey();
       Integer value = SettingsScreen.lookupIntSetting(settingsValues,key);
       if (value == null){
         selected = false;
       } else {
         // detect currently selected option
         int[] values = appProperty.getValues();
         // Out-of-range rows show as unselected instead of throwing.
         if (item >= 0 && item < values.length) {
           if (values[item] == value.intValue()) {
             selected = true;
           }
         }
       }

       if(selected) {
         data = new SpriteFrame(wrapper, day || hasFocus ? 0 : 2);
       } else {
         data = new SpriteFrame(wrapper, day || hasFocus ? 1 : 3);
       }
     } else if (appProperty.hasValueList()) {
       // displaying a checkbox
       wrapper = UiFactory.getComponent(1014);
       boolean boolVal = false;

       String key = appProperty.getKey();
       Integer value = SettingsScreen.lookupIntSetting(settingsValues,key);
       if (value == null) {
         boolVal = false;
       } else {
         // look for appropriate bit
         int[] values = appProperty.getValues();
         if (item >= 0 && item < values.length) {
           // A row is checked when any of its bits is set in the saved value.
           if ((values[item] & value.intValue()) != 0) {
             boolVal = true;
           }
         }
       }

       if(boolVal) {
         data = new SpriteFrame(wrapper, day || hasFocus ? 0 : 2);
       } else {
         data = new SpriteFrame(wrapper, day || hasFocus ? 1 : 3);
       }
     }
     return data;
   }
   
   /**
    * Get the text for the named item in the list.
    * @param scrollable - the scrollable list containing the item
    * @param item - the position of the item in the list
    * @param descIndices - display attributes of the item, set when the
    * item is shown as disabled
    * @return the text for the item
    */
   public final String getItemText(ScrollList scrollable, int item, 
                                   IntTriple descIndices){
     String result = "";
     // Rows outside the value count get empty text.
     if (item >= 0 && item < appProperty.getValueCount()) {
       // guard against a value of -1 during load
       result = appProperty.getDisplayText(item);
       
       String[] displayKeys = appProperty.getDisplayKeys();
       // The pedestrian row is drawn with disabled attributes unless the navigator reports poor
       // GPS.
       if (displayKeys[item] == "TXT_VEHICLE_PEDESTRIAN"){
         if(!Navigator.getInstance().hasPoorGps()){
           descIndices.setThird(MenuColors.getThemeColor(11));
           descIndices.setFirst(2);
         }
       }
     }
     return result;
   }
   /** Gets the number of choices in list. */
   public final int getItemType(ScrollList scrollable) {
     return appProperty.getValueCount();
   }
    
   /**
    * Values are stored as decimal strings, e.g. 7 as "7". Visible properties go into the pending
    * table when one exists. Otherwise the value is written to the application config.
    */
   private void saveValue(String key, int val) {
     String displayText = Integer.toString(val);
     
     if (appProperty.isVisible() && settingsValues != null) {
       settingsValues.put(key, displayText);
     } else {
       AppConfig.setProperty(key, displayText);
     }
   }    
}
