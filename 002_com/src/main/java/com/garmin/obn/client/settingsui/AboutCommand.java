package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.Display;
import com.garmin.obn.client.ui.ListModel2;
import com.garmin.obn.client.ui.ListRenderer;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.TextLabel2;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.PropertyStore;

import java.util.Vector;

import unnamed.ConfigKeys;
import unnamed.Font;
import unnamed.FontFactory;
import unnamed.MessageFormatter;
import unnamed.Strings;
import unnamed.TextUtil;

public class AboutCommand extends BaseScreen implements ListModel2 {
   /**
    * Reset to zero at the start of each build, so getHeight reflects only the most recent layout.
    */
   private int height;

   public final Screen createScreen() {
      return new ListScreen(this, BACK_COMMAND);
   }

   public final int getHeight() {
      return this.height;
   }

   /**
    * Returns rows in display order: header text, optional terms link, subscription notices,
    * optional link group, then the map provider notice.
    */
   public final Vector buildAboutItems(int width) {
      this.height = 0;
      String copyrightYear = PropertyStore.get("Copyright-Year");
      Vector items = new Vector();
      // One font sized to the display row height is used throughout, so each wrapped line adds
      // font.getHeight() to the total.
      Font font = FontFactory.getFont(Display.getRowHeight(), 0);
      TextLabel2 blankLine = new TextLabel2("", font, 4);
      StringBuffer buffer = new StringBuffer();
      buffer.append(PropertyStore.get("Application-Name-In-App"));
      buffer.append('\n');
      buffer.append(Strings.get("TXT_VERSION_LABEL"));
      buffer.append(PropertyStore.get("MIDlet-Version"));
      buffer.append('\n');
      buffer.append('\n');
      buffer.append(PropertyStore.get("Copyright-Text"));
      String mapCopyright = PropertyStore.get("Map-Copyright");
      // Appended only when present and non-empty, so a missing value adds no extra line.
      if (mapCopyright != null && mapCopyright.length() > 0) {
         buffer.append('\n');
         buffer.append(PropertyStore.get("Map-Copyright"));
      }

      this.height += addWrappedLines(buffer.toString(), items, font, width);
      String eulaUrl = PropertyStore.get("Eula-URL");
      // The terms link appears only with a non-empty URL, and a spacer row one font height tall
      // goes before it.
      if (eulaUrl != null && eulaUrl.length() > 0) {
         String termsText = Strings.get("TXT_USER_TERMS");
         Vector termsLines = TextUtil.wrap(termsText, font, width);
         items.addElement(blankLine);
         this.height += font.getHeight();
         ListRenderer termsLink = new ListRenderer(eulaUrl, termsLines, font);
         items.addElement(termsLink);
         this.height += termsLink.getHeight();
      }

      buffer.setLength(0);
      String[] formatArgs = {copyrightYear};
      // Each notice starts with a newline and is added only when SubscriptionManager reports that
      // subscription; with none active the buffer stays empty.
      if (SubscriptionManager.isSubscribed(3, "Custom Weather")) {
         buffer.append('\n');
         buffer.append(MessageFormatter.format(Strings.get("TXT_COPYRIGHT_CUSTOM_WEATHER"), formatArgs));
      }

      if (SubscriptionManager.isSubscribed(2, "CC")) {
         buffer.append('\n');
         buffer.append(Strings.get("TXT_COPYRIGHT_CLEAR_CHANNEL_TRAFFIC"));
      }

      if (SubscriptionManager.isSubscribed(7, "Flight Stats")) {
         buffer.append('\n');
         buffer.append(Strings.get("TXT_COPYRIGHT_FLIGHT_STATS"));
      }

      this.height += addWrappedLines(buffer.toString(), items, font, width);
      buffer.setLength(0);
      // When this subscription is active, a spacer, the wrapped title lines and four link rows are
      // added, each link with a fixed URL and a wrapped caption.
      if (SubscriptionManager.isSubscribed(5, "Google")) {
         items.addElement(blankLine);
         Vector titleLines = TextUtil.wrap(Strings.get("TXT_GOOGLE_LINKS_TITLE"), font, width);
         int lineCount = titleLines.size();

         for (int i = 0; i < lineCount; ++i) {
            items.addElement(new TextLabel2((String) titleLines.elementAt(i), font, 4));
         }

         Vector tosLines = TextUtil.wrap(Strings.get("TXT_GOOGLE_LINK_TOS"), font, width);
         ListRenderer tosLink = new ListRenderer("http://www.google.com/terms_of_service.html", tosLines, font);
         items.addElement(tosLink);
         this.height += tosLink.getHeight();
         Vector mapsTosLines = TextUtil.wrap(Strings.get("TXT_GOOGLE_MAPS_LINK_TOS"), font, width);
         ListRenderer mapsTosLink = new ListRenderer("http://www.google.com/intl/en_us/help/terms_local.html", mapsTosLines, font);
         items.addElement(mapsTosLink);
         this.height += mapsTosLink.getHeight();
         Vector legalNotesLines = TextUtil.wrap(Strings.get("TXT_GOOGLE_MAPS_LINK_LEGAL_NOTES"), font, width);
         ListRenderer legalNotesLink = new ListRenderer("http://www.google.com/intl/en_us/help/legalnotices_maps.html", legalNotesLines, font);
         items.addElement(legalNotesLink);
         this.height += legalNotesLink.getHeight();
         Vector privacyLines = TextUtil.wrap(Strings.get("TXT_GOOGLE_LINK_PRIVACY_POLICY"), font, width);
         ListRenderer privacyLink = new ListRenderer("http://www.google.com/privacypolicy.html", privacyLines, font);
         items.addElement(privacyLink);
         this.height += privacyLink.getHeight();
      }

      // Added only when the configured map provider value is exactly 1.
      if (PropertyStore.getInteger(ConfigKeys.MAP_PROVIDER).intValue() == 1) {
         this.height += addWrappedLines(MessageFormatter.format("\nOrdnance Survey, the OS Symbol and OS MasterMap are registered trademarks of Ordnance Survey", formatArgs), items, font, width);
      }

      return items;
   }

   /**
    * Returns the wrapped line count times the font height; for example three lines with a 20 pixel
    * font give 60.
    */
   private static int addWrappedLines(String text, Vector items, Font font, int width) {
      int totalHeight = 0;
      Vector lines = TextUtil.wrap(text, font, width);
      int lineCount = lines.size();

      for (int i = 0; i < lineCount; ++i) {
         String line = (String) lines.elementAt(i);
         // Null or empty lines still become an empty label, so the row count always matches the
         // wrapped line count.
         if (line != null && line.length() != 0) {
            items.addElement(new TextLabel2(line, font, 4));
         } else {
            items.addElement(new TextLabel2("", font, 4));
         }

         totalHeight += font.getHeight();
      }

      return totalHeight;
   }
}
