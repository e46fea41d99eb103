/*
 * Shows the text entries kept in a place's supplemental properties under "text". No entries give
 * an empty list. One entry gives a scrollable page titled with the place label, which also offers
 * a phone command when a phone number is present. Several entries give a menu sorted by label,
 * where each item opens a text page. Each entry's text is followed by the place's street, address,
 * optional alternate address and phone.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.CdpKeys;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.MessageBox;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.FontUtil;
import unnamed.MenuDataBuilder;
import unnamed.PhoneServiceFactory;
import unnamed.PlaceRecord;

public class TextPropertyMenuCommand extends BaseCommand {


    public final ListScreen createScreen() {
        ListScreen screen = null;
        // Needs the "locInfo" object to be set before the screen is created.
        PlaceRecord info = (PlaceRecord)getObject("locInfo");

        // find the phone command, if we have a phone number
        BaseCommand phoneCmd = null;

        // An empty formatted phone means there is no number, so no phone command is created.
        if (!info.getFormattedPhone().equals("")) {
            phoneCmd = PhoneServiceFactory.createService(info.getPhone());
        }

        Hashtable suppProps = info.getSupplementalProps();
        Vector vec = suppProps == null ? null : (Vector) suppProps.get("text");

        if (vec == null || vec.size() <= 0) {
            screen = new ScrollableList("", BaseCommand.backCommand);

        } else {
            int len = vec.size();
            if (len == 1) {
                Hashtable tab = (Hashtable) vec.elementAt(0);
                String value = formatText(info, (String) tab.get("value"));
                ScrollableList list = new ScrollableList(value, BaseCommand.backCommand);
                list.resolve(new MessageBox(info.getLabel()));
                // Only the single-entry page gets the phone command; the menu built for several
                // entries does not.
                if (phoneCmd != null) list.addObserver(phoneCmd);
                screen = list;

            } else {
                Vector items = new Vector();
                Hashtable commandObjectTable = null;
                // One title box, with a font derived from the menu bar font face, is shared by
                // every item's page.
                MessageBox pageTitle = new MessageBox(info.getDisplayName());
                pageTitle.setFont(FontUtil.getFont(ScreenManager.createBar(MenuDrawing.getMenuFontMaxHeight(), 1).getFace(), 1, 0));
                for (int ii = 0; ii < len; ii++) {
                    commandObjectTable = new Hashtable();
                    Hashtable tab = (Hashtable) vec.elementAt(ii);
                    String label = (String) tab.get("label");
                    String value = (String) tab.get("value");
                    commandObjectTable.put("text", formatText(info, value));
                    commandObjectTable.put("pageTitle", pageTitle);
                    // keep the items sorted by label
                    int jj = 0, jjlen = items.size();
                    for (; jj < jjlen; ++jj) {
                        Hashtable elem = (Hashtable) items.elementAt(jj);
                        String elemStr = (String) elem.get("text");
                        if (label.compareTo(elemStr) < 0) break;
                    }
                    items.insertElementAt(MenuDataBuilder.createItem(null, label, null, CdpKeys.textPageCommand,
                            commandObjectTable), jj);
                }

                screen = new MenuScreen(items, true, false, null);

            }
        }
        return screen;
    }


    /**
     * Builds the page text: the value, then the street, address label, optional alternate address
     * and formatted phone, each followed by a newline. For example, with no alternate address
     * there are four lines after the value. A null value fails when the buffer is created.
     */
    private static String formatText(PlaceRecord info, String value) {
        StringBuffer sb = new StringBuffer(value);
        sb.append('\n');
        sb.append(info.getStreet()).append('\n');
        sb.append(info.getAddressLabel()).append('\n');
        String addressAlt = info.getAddressAlt();
        if (addressAlt != null && addressAlt.length() > 0) {
            sb.append(addressAlt).append('\n');
        }
        sb.append(info.getFormattedPhone()).append('\n');
        return sb.toString();
    }
}
