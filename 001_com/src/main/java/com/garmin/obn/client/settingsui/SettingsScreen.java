/*
 * Shows the settings entries as a scrolling list and keeps a table of pending values that is
 * handed to the commands launched from it. getItemText formats each row from AppPropertyDef data,
 * reading values from the pending table first and then from AppConfig through lookupIntSetting.
 * Pressing the screen's select or OK key calls resolve, which builds the command named by the
 * chosen entry and dispatches it. On exit, pending String values are written to AppConfig and
 * saved, and the listeners added in the constructor are removed.
 */
package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ItemSource;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuColors;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.ScreenListener;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.PropertyEvent;
import com.garmin.obn.client.sys.PropertyListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.FlagSet;
import unnamed.Graphics2;
import unnamed.Navigator;
import unnamed.PreferenceKeys;
import unnamed.Resources;
import unnamed.SettingKeys;
import unnamed.SysPageSettings;

/**
 * The screen for Settings.
 */
public final class SettingsScreen extends ListScreen implements ScreenListener, ItemSource, PropertyListener {
    /**
     * This event triggers resolve in forwardEvent; the constructor swaps in selectCommand on
     * devices with three softkeys.
     */
    private FlagSet currentState = BaseCommand.okCommand;
    private ScrollList menuList = null;
    private Vector menuItems = null;
    /**
     * Pending setting values keyed by setting name. The same table is passed by reference to
     * launched commands, so any entries put in it through that reference are read here when rows
     * are drawn and on exit.
     */
    private Hashtable settingValues = new Hashtable();
    public SettingsScreen(Vector items) {
        int padding = 2;
        int border = 0;
        
        menuItems = items;

        int rightX = ScreenManager.getScreenWidth();
        int bottomY = ScreenManager.getScreenHeight();
        
        // Rows per page equal the screen height divided by one menu row height, less two; e.g. a
        // 320-pixel screen with 20-pixel rows gives 14.
        int pageSize = bottomY / MenuDrawing.getScreenHeight() - 2;

        if (menuList != null) {
            menuList.setBounds(border, border, ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight(), pageSize, padding);
        } else {
            menuList = new ScrollList(border, border, rightX, bottomY, pageSize, padding, this);
            addItem(menuList);
        }

        addStatic(BaseCommand.backCommand);      
        
        /* Add in some different softkeys if this phone has a select key */
        if (SysPageSettings.isThreeSoftkeys()) {
            currentState = BaseCommand.selectCommand;
            addStatic(currentState);
        } 

        // Listeners added here are removed in onExit, which does so only when the exiting screen
        // is this one.
        AppConfig.addListener(PreferenceKeys.vehiclePref, this);
        AppConfig.addListener(SettingKeys.lastLanguageKey, this);
        ScreenManager.addListener(this);
    }
    
    public final String getItemText(ScrollList list, int id, IntTriple drawOpts) {
        StringBuffer text = new StringBuffer("");
        // Ids outside the item list yield empty text, but the draw options still get 4 as their
        // second value below.
        if (id >= 0 && id < menuItems.size()) {
            AppPropertyDef item = (AppPropertyDef)menuItems.elementAt(id);
            text.append(item.getLabel());
            
            if (item.isPlainText() && !item.isDelayed()) {
                // label and value on separate lines
                text.append(":\n     ");
                // A pending value wins over the stored one; if neither exists, nothing follows the
                // label.
                Integer n = lookupIntSetting(settingValues, item.getKey());
                if (null != n) {
                    int value = n.intValue();
                    text.append(item.getDisplayTextForValue(value));
                }
            } else if (item.hasValueList() && !item.isDelayed()) {
                text.append(":\n     ");
                Integer n = lookupIntSetting(settingValues, item.getKey());
                // Null or zero shows Disabled and any other value shows Enabled; e.g. a combined
                // flag value of 5 shows Enabled.
                if (n != null && n.intValue() == 0 || n == null) {
                    text.append(Resources.translate("TXT_DISABLED"));
                } else {
                    text.append(Resources.translate("TXT_ENABLED"));
                }
            } else if (!item.isDelayed()) {
                // otherwise show the configured value
                String value = AppConfig.getProperty(item.getKey());
                // Other non-delayed items show the raw configuration string; delayed items show
                // only their label and description.
                text.append(value);
            }
            
            String desc = item.getDescription();
            if (desc != null) {
                text.append(" ");
                text.append(desc);
            }
            
            // set this item off in some way that makes it obvious
            // that you can't change this if you're navigating.
            if (item.getKey().equals(SettingKeys.bandwidthUsageKey) &&
                Navigator.getInstance().isNavigating()) {
                // While navigating, the bandwidth row gets different draw options, matching
                // resolve, which does not act on that row then.
                drawOpts.setThird(MenuColors.getThemeColor(11));
                drawOpts.setFirst(2);
            }
        }

        drawOpts.setSecond(4);
        return text.toString();
    }
    
    public final Object getItemData(ScrollList list, int index) {
        return null;
    }
    
    public final int getItemType(ScrollList list) {
        return menuItems.size();
    }
    
    public final void paint(Graphics2 g) {
        MenuDrawing.fillBackground(g);
        paintItems(g);
    }
    protected final void forwardEvent(FlagSet codes) {
        // This is an identity comparison: only the exact FlagSet held in currentState resolves the
        // selected row, and all other codes go to the model if one is set.
        if (codes == currentState) {
            resolve(menuList);
        } else {
            if (model != null) {
                model.dispatch(codes);
            }
        }
    }
    
    public final BaseCommand resolve(Widget dispatcher) {
        final BaseCommand result = null;
        ScrollList scrollList = (ScrollList)dispatcher;
        int index = scrollList.getSelectedIndex();

        // elementAt throws if the selected index is outside the vector, so the list must have a
        // valid selection here.
        AppPropertyDef settable = (AppPropertyDef)menuItems.elementAt(index);
        
        String settingsChangeableWhileRouting = SettingKeys.bandwidthUsageKey;
        // While navigating, choosing the bandwidth entry returns null and launches nothing.
        if (settable.getKey().equals(settingsChangeableWhileRouting) && 
                Navigator.getInstance().isNavigating()) {
            return null;
        }
        
        // Launch command
        BaseCommand cmd = BaseCommand.createCommand(settable.getCommandName());
        if (cmd != null) {
            // The command receives the chosen definition and the live pending table, not a copy.
            Hashtable properties = new Hashtable(2);
            properties.put(AppPropertyStore.settableKey, settable);
            properties.put(AppPropertyStore.delayedSettingsKey, settingValues);
            cmd.setProperties(properties);
        }
        if (cmd != null && model != null) {
            model.dispatch(cmd);
        }
        
        return cmd;
    }

    /**
     * Cleanup.
     */
    public final void releaseItems() {
        ScreenManager.getDisplay().release(4);
    }

    /**
     * Initialize.
     */
    public final void showItems() {
    }

    /**
     * ListScreen lifetime methods.
     */
    public final void onExit(ListScreen src) {
        if (src == this) {
            // stop listening for vehicle changes
            AppConfig.removeListener(PreferenceKeys.vehiclePref, this);
            AppConfig.removeListener(SettingKeys.lastLanguageKey, this);
            
            // if we have any pending settings, save them into config now
            Enumeration keys = settingValues.keys();
            // Only String keys with String values are copied. A pending vehicle value of "1" is
            // dropped when the GPS is not poor; every other pair is written before saveSettings
            // runs, so it is included in the save.
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                if (key instanceof String) {
                    Object value = settingValues.get(key);
                    if (value instanceof String) {
                        if (key.equals(PreferenceKeys.vehiclePref) &&
                            value.equals(Integer.toString(1)) &&
                            Navigator.getInstance().hasPoorGps() == false) {
                            // not saved
                        } else {
                            AppConfig.setProperty((String)key, (String)value);
                        }
                    }
                }
            }

            // Save settings
            AppPropertyStore.saveSettings();
            ScreenManager.removeListener(this);
        }
    }

    // callback from ListScreen
    public final void onEnter(ListScreen src) {
    }
    
    /**
     * Look up an int setting, first among the pending settings and then in
     * the configuration.
     * @param settings pending settings
     * @param key setting name
     * @return the value, or null if there is no such setting
     */
    public static Integer lookupIntSetting(Hashtable settings, String key) {
        // Parses a pending String value first; if the key is absent, the value is not a String, or
        // it does not parse, the config integer is read instead. E.g. a pending "2" returns 2 even
        // if the config holds 0.
        Integer i = null;
        Object val = settings.get(key);
        if (val instanceof String) {
         i = PropertyEvent.parseInteger((String)val);
        }
        
        if (i == null) {
            i = AppConfig.getInteger(key);
        }
        return i;
    }
    // callback from AppConfig in response to a property change
    public final void onChange(PropertyEvent evt) {
        // Updates only an existing pending vehicle value, so onExit writes the latest value rather
        // than an older one; other property names, including the language key, are ignored.
        if (evt.getName().equals(PreferenceKeys.vehiclePref) && settingValues.containsKey(PreferenceKeys.vehiclePref)) {
            // Keep the pending value in sync with the configuration
            settingValues.put(PreferenceKeys.vehiclePref, evt.getValue());
        }
    }
}
