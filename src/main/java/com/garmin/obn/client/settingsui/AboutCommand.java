package com.garmin.obn.client.settingsui;

import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.PagedListModel;
import com.garmin.obn.client.menu.TextLine;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.TextList;
import com.garmin.obn.client.gfx.FontFactory;
import com.garmin.obn.client.gfx.GfxFont;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.i18n.TextUtil;
import com.garmin.obn.client.subscription.SubscriptionManager;
import com.garmin.obn.client.sys.SystemProperties;

import java.util.Vector;

import unnamed.SettingKeys;
import unnamed.TextWrap;

/**
 * About command. The screen text is built each time the items are
 * requested, so that it appears in the current locale.
 *
 */
public class AboutCommand extends Page implements PagedListModel {

    /** The total vertical height. */
    private int totalHeight;

    /**
     * Create the screen.
     *  
     * @return the screen
     */
    public final ContainerPanel createScreen() {
        // The panel receives this object as its model, so it reads rows and height through
        // getItems and getCount instead of fixed text.
        PagedListPanel result = new PagedListPanel(this, Page.BACK_COMMAND);
        return result;
    }

    /**
     * Get the total height of the items.
     *  
     * @return the total height
     */
    public final int getCount() {
        // Returns a vertical height, not a count of items, and only reflects the most recent
        // getItems call; before the first call the field is still zero.
        return totalHeight;
    }

    /**
     * Get the item list.
     *  
     * @param width the width
     * @return the item list
     */
    public final Vector getItems(int width) {

        // Reset before rebuilding so that repeated calls, for example at a new width, do not add
        // onto the previous total.
        totalHeight = 0;
        String yearString = SystemProperties.getValue("Copyright-Year");
        Vector items = new Vector();

        GfxFont font = FontFactory.getFontForHeight(PageDrawing.getScreenUnitWidth(), 0);
        // One shared empty TextLine serves as a spacer row before the user-terms link and before
        // the Google section.
        TextLine emptyLine = new TextLine("", font, 4);

        // add name and version, encapsulated in a single paragraph
        StringBuffer sb = new StringBuffer();

        String appName = SystemProperties.getValue("Application-Name-In-App");
        sb.append(appName);
        sb.append('\n');
        sb.append(Resources.translate("TXT_VERSION_LABEL"));
        sb.append(SystemProperties.getValue("MIDlet-Version"));
        sb.append('\n');
        sb.append('\n');
        sb.append(SystemProperties.getValue("Copyright-Text"));

        String mapCopyright = SystemProperties.getValue("Map-Copyright");
        if ((mapCopyright != null) && (mapCopyright.length() > 0)) {
            sb.append('\n');
            sb.append(SystemProperties.getValue("Map-Copyright"));
        }

        // The whole first paragraph is wrapped in one pass, and its newlines separate it into
        // rows.
        totalHeight += addWrappedLines(sb.toString(), items, font, width);

        // Add the user terms if they are set
        String userTermsUrl = SystemProperties.getValue("Eula-URL");

        // The user-terms link appears only when the Eula-URL property is set and non-empty.
        if ((userTermsUrl != null) && (userTermsUrl.length() > 0)) {
            // wrap text and add it to items
            String userTerms = Resources.translate("TXT_USER_TERMS");
            Vector itemText = TextWrap.wrapText(userTerms, font, width);
            items.addElement(emptyLine);
            // The spacer row is counted as one font height, while the link's own height comes from
            // the TextList.
            totalHeight += font.getHeight();
            TextList label = new TextList(userTermsUrl, itemText, font);
            items.addElement(label);
            totalHeight += label.getHeight();
        }

        // The buffer is cleared and reused, so the first paragraph is not wrapped a second time.
        sb.setLength(0);
        String[] wrapParams = { yearString };

        // Each subscribed service adds its line with a leading newline; if there are no such
        // subscriptions the buffer stays empty when it is wrapped.
        if (SubscriptionManager.isSubscribedTo(3, "Custom Weather")) {
            sb.append('\n');
            sb.append(TextUtil
                    .formatMessage(Resources.translate("TXT_COPYRIGHT_CUSTOM_WEATHER"), wrapParams));
        }

        if (SubscriptionManager.isSubscribedTo(2, "CC")) {
            sb.append('\n');
            sb.append(Resources.translate("TXT_COPYRIGHT_CLEAR_CHANNEL_TRAFFIC"));
        }

        if (SubscriptionManager.isSubscribedTo(7, "Flight Stats")) {
            sb.append('\n');
            sb.append(Resources.translate("TXT_COPYRIGHT_FLIGHT_STATS"));
        }

        // add these strings, word-wrapped, as they were separated by new lines
        totalHeight += addWrappedLines(sb.toString(), items, font, width);

        // Add google links

        sb.setLength(0);
        if (SubscriptionManager.isSubscribedTo(5, "Google")) {
            String googleLink = null;
            items.addElement(emptyLine);

            String googlePoiTitle = Resources.translate("TXT_GOOGLE_LINKS_TITLE");
            Vector googlePoiTitleLines = TextWrap.wrapText(googlePoiTitle, font, width);
            // Each wrapped line of the section title becomes its own TextLine row.
            int linesCount = googlePoiTitleLines.size();

            // GooglePoi title
            for (int i = 0; i < linesCount; i++) {
                TextLine lineLabel = new TextLine((String) googlePoiTitleLines.elementAt(i), font,
                        4);
                items.addElement(lineLabel);
            }

            // TOS
            String googlePoiLinkTos = Resources.translate("TXT_GOOGLE_LINK_TOS");
            Vector googlePoiLinkTosLines = TextWrap.wrapText(googlePoiLinkTos, font, width);
            // googleLink is reassigned for each of the four TextList entries, pairing each URL
            // with its translated, wrapped caption.
            googleLink = "http://www.google.com/terms_of_service.html";

            TextList label = new TextList(googleLink, googlePoiLinkTosLines, font);
            items.addElement(label);
            totalHeight += label.getHeight();

            // 2. Google Maps Terms of Use
            String googlePoiLinkMapsTos = Resources.translate("TXT_GOOGLE_MAPS_LINK_TOS");
            Vector googlePoiLinkMapsTosLines = TextWrap.wrapText(googlePoiLinkMapsTos, font, width);
            googleLink = "http://www.google.com/intl/en_us/help/terms_local.html";

            label = new TextList(googleLink, googlePoiLinkMapsTosLines, font);
            items.addElement(label);
            totalHeight += label.getHeight();

            // 3. Google Maps Legal Notices
            String googlePoiLinkMapsLegal = Resources.translate("TXT_GOOGLE_MAPS_LINK_LEGAL_NOTES");
            Vector googlePoiLinkMapsLegalLines = TextWrap.wrapText(googlePoiLinkMapsLegal, font, width);
            googleLink = "http://www.google.com/intl/en_us/help/legalnotices_maps.html";

            label = new TextList(googleLink, googlePoiLinkMapsLegalLines, font);
            items.addElement(label);
            totalHeight += label.getHeight();

            // 4. Google Privacy Policy
            String googlePoiLinkPrivacy = Resources.translate("TXT_GOOGLE_LINK_PRIVACY_POLICY");
            Vector googlePoiLinkPrivacyLines = TextWrap.wrapText(googlePoiLinkPrivacy, font, width);
            googleLink = "http://www.google.com/privacypolicy.html";

            label = new TextList(googleLink, googlePoiLinkPrivacyLines, font);
            items.addElement(label);
            totalHeight += label.getHeight();
        }

        // Get map set value
        int mapSet = SystemProperties.getIntegerValue(SettingKeys.mapSet).intValue();
        // The fixed trademark notice is added only when the map-set setting equals 1.
        if (mapSet == 1) {
            String rawText = "\nOrdnance Survey, the OS Symbol and OS MasterMap are registered "
                    + "trademarks of " + "Ordnance Survey";
            String formattedText = TextUtil.formatMessage(rawText, wrapParams);
            totalHeight += addWrappedLines(formattedText, items, font, width);
        }

        // A new Vector is returned on every call, so callers never share rows between builds.
        return items;
    }

    /**
     * Wraps lines and adds them to the result list.
     * 
     * @param text
     *            Original text.
     * @param items
     *            Result list.
     * @param font
     *            Font specifying text size for wrapping.
     * @param width
     *            Maximum width to wrap.
     * @return the total height
     */
    private static int addWrappedLines(final String text, final Vector items,
            final GfxFont font, final int width) {

        // Each wrapped line becomes exactly one row of font height; for example, three lines with
        // a font height of 16 return 48.
        int totalHeight = 0;
        Vector lines = TextWrap.wrapText(text, font, width);
        int lineCount = lines.size();
        for (int i = 0; i < lineCount; i++) {
            String line = (String) lines.elementAt(i);
            TextLine lineLabel = null;
            // Null or empty lines still produce an empty row, so the rows added stay in step with
            // the height returned.
            if ((line != null) && (line.length() != 0)) {
                lineLabel = new TextLine(line, font, 4);
            } else {
                lineLabel = new TextLine("", font, 4);
            }

            items.addElement(lineLabel);
            totalHeight += font.getHeight();
        }

        return totalHeight;
    }
}
