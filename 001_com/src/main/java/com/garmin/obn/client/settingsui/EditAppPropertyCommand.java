package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;

import java.util.Hashtable;

import unnamed.FlagSet;

/**
 * This command creates a screen to presenting a list of choices of 
 * an application property defined by an <code>AppPropertyDef</code>
 * instance.
 * 
 * The arguments passed to the screen must include:
 * <ul>
 * <li><code>AppPropertyStore.settableKey</code>, the value 
 * of which must be an instance of <code>AppPropertyDef</code>.</li>
 * </ul>
 */
public class EditAppPropertyCommand extends BaseCommand {

  /**
   * Creates the command.
   */
  public EditAppPropertyCommand() {
    super(null, FlagSet.FLAG_NONE);
  }
  
  /**
   * Creates a screen based on the AppPropertyDef object stored under
   * AppPropertyStore.settableKey.
   *   @return screen, a new AppPropertyScreen or null
   */
  public final ListScreen createScreen() {
    ListScreen screen = null;
    // Returns null when the argument is missing or is not an AppPropertyDef.
    Object obj = getObject(AppPropertyStore.settableKey);
    if (obj instanceof AppPropertyDef) {
      AppPropertyDef adef = (AppPropertyDef) obj;
      
      Hashtable delayedSettings = null;
      obj = getObject(AppPropertyStore.delayedSettingsKey);
      // Delayed settings are optional. A missing or wrong-type value passes null to the screen.
      if(obj instanceof Hashtable) {
        delayedSettings = (Hashtable)obj;
      }
      
      if (adef.isPlainText() || adef.hasValueList()) {
        screen = new AppPropertyScreen(adef, delayedSettings);
      }
    }
    return screen;
  }
}
