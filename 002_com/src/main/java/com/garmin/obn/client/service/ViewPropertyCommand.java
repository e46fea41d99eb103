/*
 * Lists every property as a sorted key list and serves as its own ListModel through two parallel
 * arrays. createScreen merges PropertyStore data into the loaded PropertyTable, sorts the keys and
 * then fills the values in the same order. Selecting a row shows a key/value text screen. In
 * Debug-Mode it opens an edit screen whose OK command stores the new value. When a screen with the
 * editPage id is shown, onScreenShown rereads that key, replaces the screen with a rebuilt list on
 * the same row, and unregisters.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.EditFieldScreen;
import com.garmin.obn.client.ui.ItemFormat;
import com.garmin.obn.client.ui.ListModel;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenListener;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.sys.PropertyStore;
import com.garmin.obn.client.sys.PropertyTable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Lists the application properties; in debug mode a
 * property can be edited.
 *
 */
public class ViewPropertyCommand extends BaseScreen implements ListModel, ScreenListener {

    /**
     * Parallel arrays indexed by row, where values[i] belongs to keys[i]. Both stay null until
     * createScreen runs.
     */
    private String[] keys;
    private String[] values;
    /**
     * The row that onScreenShown rereads; it is set only when a row is selected in Debug-Mode.
     */
    private int selectedIndex;
    
    public final Screen createScreen() throws IOException {
        Hashtable propertyTable = PropertyTable.load();
        // Runs before size and keys are read, so the arrays are sized for the merged table.
        PropertyStore.loadInto(propertyTable);
        Enumeration keyList = propertyTable.keys();
        int len = propertyTable.size();
        keys = new String[len];
        values = new String[len];
        int pos = 0;
        while (keyList.hasMoreElements()) {
            keys[pos] = (String)keyList.nextElement();
            pos++;
        }
        
        // Sort the keys, for the presentation
        String[] sorted = keys;
        boolean foundKey;
        // sorted is the same array as keys, so this bubble sort reorders keys in place. Full
        // passes repeat until one makes no swap; for example, [b, a, c] takes one swapping pass
        // and one clean pass. compareTo orders by character code, so uppercase keys come before
        // lowercase ones.
        do {
            foundKey = false;
            for (int i = 0; i < sorted.length - 1; i++) {
                if (sorted[i].compareTo(sorted[i + 1]) > 0) {
                    String temp = sorted[i];
                    sorted[i] = sorted[i + 1];
                    sorted[i + 1] = temp;
                    foundKey = true;
                }
            }
        } while (foundKey);

        // Values are looked up only after sorting, so each lines up with its key.
        for (int i = 0; i < keys.length; i++) {
            values[i] = (String)propertyTable.get(keys[i]);
        }
        ListScreen2 content = new ListScreen2(this, true, null);
        
        return content;
    }

    public final Object getItem(int arg0) {
        // Returns a new two-element array holding the row's key and then its value.
        return new String[]{keys[arg0],values[arg0]};
    }

    public final Object getRowInfo(ScrollList arg0, int arg1, int arg2, int arg3) {
        return null;
    }

    public final String getLabel(int arg0, ItemFormat arg1) {
        return keys[arg0];
    }

    public final int getCount() {
        return keys.length;
    }

    public final BaseScreen onItemSelected(Widget arg0) {
        ScrollList sl = (ScrollList)arg0;
        // The widget is cast to ScrollList; any other type makes the cast throw
        // ClassCastException.
        int selected = sl.getSelectedRow();
        // Editing requires the Debug-Mode property to be true, which defaults to false when it is
        // unset.
        if(PropertyStore.getBoolean("Debug-Mode", false)) {
            EditFieldScreen editScreen = new EditFieldScreen();
            editScreen.setId("editPage");
            String key = keys[selected];
            EditField field = EditField.create(key+":",100);
            field.setValue(values[selected]);
            editScreen.addItem(field);
            // Pressing OK writes the field text back under this key through SaveSettingCommand.
            editScreen.setSelectCommand(new SaveSettingCommand(key,field));
            
            // The row is recorded and this object registered before the edit screen is shown, so
            // onScreenShown knows which entry to reread.
            selectedIndex = selected;
            ScreenManager.addListener((ScreenListener)this);
            ScreenManager.show(editScreen); 
        }
        else {
            StringBuffer sb = new StringBuffer();
            sb.append("Key: ");
            sb.append(keys[selected]);
            sb.append("\nValue: ");
            sb.append(values[selected]);
            ScreenManager.show(new ListScreen(sb.toString(),
                    BaseScreen.BACK_COMMAND));
        }
        // Both branches show their screen directly, so no screen is returned.
        return null;
    }

    public final String getHint(int arg0) {
        return null;
    }

    public final String getValue(int arg0) {
        return values[arg0];
    }

    public final void onScreenHidden(Screen arg0) {
    }

    public final void onScreenShown(Screen arg0) {
        // Only a screen with the editPage id set above triggers the refresh. Other screens are
        // ignored and leave this listener registered.
        if("editPage".equals(arg0.getId())) {
            try {
                // Rereading from PropertyStore picks up whatever SaveSettingCommand stored for
                // this key.
                values[selectedIndex] = PropertyStore.getString(keys[selectedIndex]);
                ListScreen2 newList = new ListScreen2(this,true,null);
                newList.setSelectedRow(selectedIndex);
                // The rebuilt list takes the current screen's place with the edited row selected.
                ScreenManager.replaceScreen(newList);
            } catch (Exception e) {

            }
            // After the editPage screen is handled, later screens no longer reach this method
            // until another edit registers it again.
            ScreenManager.removeListener(this);
        }
    }

}
