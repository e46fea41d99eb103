package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.sys.AppConfig;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.CharSplitter;
import unnamed.MenuDataBuilder;
import unnamed.Resources;
import unnamed.SettingKeys;

/**
 * Builds the language selection menu.
 */
public class LanguageMenuCommand extends BaseCommand {

  /** 
   * Mapping of language codes to menu indices.
   */
  private static Hashtable languageCodes;

  /**
   * Reads the list of languages from the application properties, builds the
   * menu items, then creates and returns the menu screen.
   * 
   * @return screen, new menu screen.
   */
  public final ListScreen createScreen(){
    // parse the config properties
    String languagesStr = 
      AppConfig.getProperty(SettingKeys.onboardLanguagesKey);
    Vector menuItems = new Vector();
    Integer menuIndex = null;
    String menuTitle = null;

    // list of subcommand settings
    Hashtable settings = null; 

    // Each token in the configured language list becomes one menu item. Codes absent from the
    // table are skipped.
    CharSplitter st = new CharSplitter(languagesStr);
    while (st.hasMoreTokens()){
      String lang = st.nextToken();

      // build 3-letter code to command index mapping, once
      if(languageCodes == null){
        if(languageCodes == null){
          languageCodes = new Hashtable();
        }

        // Each index is passed on as langId, so changing an index changes the value stored for
        // that language.
        languageCodes.put("eng", new Integer(0));
        languageCodes.put("esp", new Integer(3));
        languageCodes.put("ind", new Integer(5));
        languageCodes.put("por", new Integer(4));
        languageCodes.put("deu", new Integer(1));
        languageCodes.put("fra", new Integer(2));
        languageCodes.put("ita", new Integer(6));
        languageCodes.put("hrv", new Integer(7));
     }

      // Extract the index and title for the command.
      menuIndex = (Integer) languageCodes.get(lang);
      // Reset for every item so that a title never carries over from the previous language.
      menuTitle = null;
      if (menuIndex != null) {
        // get title of item
        switch (menuIndex.intValue()) {
        
          case 1: {
            menuTitle = Resources.translate("TXT_LANGUAGE_DEU");
            break;
          }
        
          case 0: {
            menuTitle = Resources.translate("TXT_LANGUAGE_ENG");
            break;
          }
          
          case 3: {
            menuTitle = Resources.translate("TXT_LANGUAGE_ESP");
            break;
          }
          
          case 5: {
            menuTitle = Resources.translate("TXT_LANGUAGE_IND");
            break;
          }
          
          case 7: {
            menuTitle = Resources.translate("TXT_LANGUAGE_HRV");
            break;
          }

          case 2: {
            menuTitle = Resources.translate("TXT_LANGUAGE_FRA");
            break;
          }

          case 4: {
            menuTitle = Resources.translate("TXT_LANGUAGE_POR");
            break;
          }

          case 6: {
            menuTitle = Resources.translate("TXT_LANGUAGE_ITA");
            break;
          }
        }

        // set language code to save as default setting
        settings = new Hashtable();
        settings.put("target", lang);
        settings.put("langId", menuIndex.toString());

        // add this item to menuSets.
        menuItems.addElement(
                MenuDataBuilder.createLegacyCommand(
                        null, menuTitle, null,
                        "com.garmin.obn.client.settingsui.LanguageSelectCommand",
                        settings));
      }
    }
    // Use default settings for menu screen
    settings = new Hashtable();
    MenuScreen screen = new MenuScreen(menuItems, settings, null);
    screen.setActive(true);
    return  screen;
  }
}
