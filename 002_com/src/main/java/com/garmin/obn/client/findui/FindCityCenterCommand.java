/*
 * Builds the city-center entry form: a city edit field, a CitySearchCommand bound to that field as
 * the OK command, and, only when the input mode property is 1, a menu item above it for picking a
 * region from a menu loaded by MenuHelper. The command registers itself as that menu's selection
 * listener. onValueChanged saves the picked name, puts it on the OK button and the menu item,
 * records its index and returns to the form. menuItem and okButton are set by createContentScreen,
 * which must run before any selection arrives.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.EditField;
import com.garmin.obn.client.ui.EditFieldScreen;
import com.garmin.obn.client.ui.ItemListAdapter;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.MenuItem;
import com.garmin.obn.client.ui.MenuScreenCommand;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ValueChangeListener;
import com.garmin.obn.client.subscription.SubscriptionCommand;
import com.garmin.obn.client.sys.PropertyStore;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.AddressKeys;
import unnamed.ConfigKeys;
import unnamed.ItemStyle;
import unnamed.Strings;

/**
 * Screen command for initiating screen containing "Find City Center"
 * screen flow. Allows user to specify city and state or province
 * for city center search.
 */
public class FindCityCenterCommand extends SubscriptionCommand implements
    ValueChangeListener {

  private MenuItem menuItem;
  private CitySearchCommand okButton;

  private final ValueChangeListener selectionListener = null;

  public FindCityCenterCommand() {
    this(null);
  }

  private FindCityCenterCommand(ValueChangeListener selectionListener) {
    super(0, ItemStyle.DEFAULT_STYLE);
  }

  protected final Screen createContentScreen() {
    EditFieldScreen screen = new EditFieldScreen();
    EditField field;

    String dflt = null;
    
    int input_mode = PropertyStore.getIntProperty(
    	ConfigKeys.INPUT_MODE).intValue();
    
    if (input_mode == 1) {

    	String suffix = getArgument("menuDefSuffix");

    	Vector choices = MenuHelper.loadMenu(suffix);

    	// A name already selected in the arguments wins; only when none is given does the menu's
    	// default name apply.
    	dflt = MenuHelper.getSelectedName(getArguments());

    	if (dflt == null) {
    		dflt = MenuHelper.defaultName(choices);
    	}

    	// The chosen name's position in the menu gives both the label shown and the index the menu
    	// screen opens on.
    	int selected = MenuHelper.indexOf(dflt, choices);

    	ItemListAdapter adapter = new ItemListAdapter(choices, null);
    	String label = adapter.getLabel(selected, null);

    	BaseScreen menuScreen = new MenuScreenCommand();
    	menuScreen.setStringProperty("selectedIndex", Integer.toString(selected));
    	menuScreen.setProperty("menuListener", adapter);
    	menuScreen.setProperty("selectionListener", this);

    	menuItem = new MenuItem(label, menuScreen, 1, 1);

    	screen.addItem(menuItem);

    }
    		
    field = EditField.create(Strings.getString("TXT_CITY"), 50);

    field.setAlignment((byte) 1);

    screen.addField(field);

    // okButton is created before dflt is applied to it; in other input modes dflt stays null and
    // setText is not called.
    okButton = new CitySearchCommand(Strings.getString("TXT_OK"), field, selectionListener);
    screen.setSelectCommand(okButton);

    if (dflt != null) {
      okButton.setText(dflt);
    }

    return screen;
  }

  public final void onValueChanged(Object value, int index) {
    Hashtable locationTitle = (Hashtable)value;

    // The value is a Hashtable whose AddressKeys.NAME_KEY entry holds the name table that
    // MenuHelper reads.
    Hashtable nv = (Hashtable)locationTitle.get(AddressKeys.NAME_KEY);

    String name = MenuHelper.getSelectedName(nv);

    if (name != null) {
      MenuHelper.saveSelectedName(name);
      okButton.setText(name);
    }

    // The label and selectedIndex are updated even when no name was found, so the menu reopens on
    // the newly picked row.
    menuItem.setLabel(ListScreen2.titleFrom(locationTitle));

    BaseScreen menuScreen = (BaseScreen)menuItem.getTarget();
    menuScreen.setStringProperty("selectedIndex", String.valueOf(index));

    ScreenManager.goBack();
  }

}
