/*
 * Lists the available languages, marks the current one and switches the string table when a row is
 * chosen. createScreen must run first, since it fills the language array and the current language
 * that every other method reads. A choice loads that language's resources. On success Strings and
 * SearchSettings are updated and a confirmation is shown; otherwise a message is shown and nothing
 * changes.
 */
package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.DataSource;
import com.garmin.obn.client.ui.GraphicsProvider;
import com.garmin.obn.client.ui.ItemFormat;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ListScreen2;
import com.garmin.obn.client.ui.Palette;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.SpriteView;
import com.garmin.obn.client.ui.TextLabel;
import com.garmin.obn.client.ui.Widget;

import unnamed.Language;
import unnamed.LanguageResources;
import unnamed.SearchSettings;
import unnamed.Sprite;
import unnamed.Strings;

public class LanguageMenuCommand extends BaseScreen implements DataSource {
   private Language[] languages;
   private Language currentLanguage;

   public final Screen createScreen() {
      this.languages = SearchSettings.getLanguages();
      TextLabel title = new TextLabel("TXT_LANGUAGE", false);
      ListScreen2 listScreen = new ListScreen2(this, true, false, title);
      this.currentLanguage = SearchSettings.getCurrentLanguage();
      int count = this.languages.length;

      for(int i = 0; i < count; ++i) {
         // Languages are matched by identity against the current one, and the list is scrolled to
         // that row.
         if(this.languages[i] == this.currentLanguage) {
            listScreen.scrollTo(i);
         }
      }

      return listScreen;
   }

   public final int getCount() {
      return this.languages.length;
   }

   public final Object getItem(int index) {
      return this.languages[index].getDisplayName();
   }

   public final String getLabel(int index, ItemFormat format) {
      return (String)this.getItem(index);
   }

   /**
    * The marker frame depends on whether the row is the current language, whether it is selected,
    * and on dark mode.
    */
   public final Object getValue(ScrollList scrollList, int index, int x, int y) {
      boolean darkMode = Palette.isDarkMode();
      boolean selected = scrollList.getSelectedRow() == index;
      Sprite checkSprite = GraphicsProvider.getSprite(1013);
      SpriteView view;
      if(this.languages[index] == this.currentLanguage) {
         view = new SpriteView(checkSprite, !darkMode && !selected ? 2 : 0);
      } else {
         view = new SpriteView(checkSprite, !darkMode && !selected ? 3 : 1);
      }

      return view;
   }

   public final BaseScreen createScreen(Widget widget) {
      int row = ((ScrollList)widget).getSelectedRow();
      Language language = this.languages[row];
      LanguageResources resources = Strings.loadLanguage(language.getFullTag());
      // Null means the resources could not be loaded, so only a message is shown.
      if(resources == null) {
         String message = Strings.get("TXT_LANGUAGE_UNAVAILABLE");
         ScreenManager.getInstance().show(new ListScreen(message, Integer.MAX_VALUE, null, true));
         return null;
      }

      Strings.setLanguage(resources);
      SearchSettings.setCurrentLanguage(language);
      // Updating the field moves the mark on the next draw; both branches return null and show
      // their result through ScreenManager.
      this.currentLanguage = language;
      ListScreen successScreen = new ListScreen(Strings.get("TXT_SUCCESS"), 3, null, true);
      ScreenManager.getInstance().show(successScreen);
      return null;
   }
}
