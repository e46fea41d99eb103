/*
 * Builds the screen that shows the text entries of the Place stored under "locInfo", read from the
 * "text" vector of its supplemental properties. A single entry becomes one paged text panel, with
 * the place title as overlay and a phone call listener when the place has a formatted phone.
 * Several entries become a grid menu with one item per label, each carrying its own formatted
 * text. Every text goes through formatLocationText, which appends the place's contact lines. If
 * there are no entries, an empty paged panel is returned.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.menu.CdpSettings;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.LabelItem;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageDrawing;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.gfx.FontFactory;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.MenuItemLoader;
import unnamed.PhoneCallCommand;
import unnamed.Place;

/**
 * Text selection UI.
 * A UI which offers a selection of text item to be read.
 * 
 */
public class TextPropertyMenuCommand extends Page {

    /*
     * Inherited.
     */
    public final ContainerPanel createScreen() {

        ContainerPanel container = null;

        // A Place is required under "locInfo", because its methods are called directly below.
        Place place = (Place) getObject("locInfo");
        // pc stays null unless the formatted phone is non-empty, and it is checked for null before
        // being attached.
        PhoneCallCommand pc = null;
        
        if (!place.getFormattedPhone().equals("")) {
        	pc = PhoneCallCommand.createIfSupported(place.getPhone());
        }

        Hashtable props = place.getSupplementalProps();
        Vector textDataSet = null;
        
        if (props != null) {
            textDataSet = (Vector) props.get("text");
        }

        // A missing property table, a missing "text" key or an empty vector all lead to the empty
        // panel at the end.
        if (textDataSet != null && textDataSet.size() > 0) {
            final int len = textDataSet.size();

            if (len == 1) {
                // Single page option.
                Hashtable detail = (Hashtable) textDataSet.elementAt(0);
                String detailStr = (String) detail.get("value");
                String text = formatLocationText(place, detailStr);
                PagedListPanel pl = new PagedListPanel(text, BACK_COMMAND);
                pl.setOverlay(new LabelItem(place.getTitle()));
                
                container = pl;
                
                if (pc != null) {
                	pl.addListener(pc);
                }
                
            } else {
                // Multi-page option.
                Vector menuEntries = new Vector();
                Hashtable entry = null;
                String label = null;
                String detail = null;
                // One title label is shared by every menu entry, with its font size taken from the
                // menu-width font height.
                LabelItem pageTitle = new LabelItem(place.getDisplayName());
                pageTitle.setFont(FontFactory.getFont(PageManager.getFont(PageDrawing.getMenuWidth(), 1).getHeight(), 1, 0));
                
                for (int i = 0; i < len; i++) {
                    entry = (Hashtable) textDataSet.elementAt(i);
                    label = (String) entry.get("label");
                    detail = (String) entry.get("value");
                    
                    String text = formatLocationText(place, detail);
                    
                    // entry is replaced by a fresh table holding the formatted text and the shared
                    // title, which becomes the item's data.
                    entry = new Hashtable();
                    entry.put("text", text);
                    entry.put("pageTitle", pageTitle);
                    
                    //add item in alphabetical order
                    final int size = menuEntries.size();
                    // The insertion point defaults to the end and moves to the first item whose
                    // "text" value sorts strictly after the label, so equal labels keep their
                    // arrival order.
                    int insertIndex = size;
                    for (int j = 0; j < size; j++) {
                    	Hashtable existing = (Hashtable) menuEntries.elementAt(j);
                    	if (label.compareTo((String) existing.get("text")) < 0) {
                    		insertIndex = j;
                    		break;
                    	}
                    }
                    menuEntries.insertElementAt(MenuItemLoader.createItemTable(null, label, null, CdpSettings.textPageCommandClass, entry), insertIndex);
                }
                
                container =
                    new GridMenuPage(menuEntries, true, false, null);
            }
        } else {
            container = new PagedListPanel("", BACK_COMMAND);
        }

        return container;
    }
    
    /**
     * Format the text for this location.
     * @param place Location.
     * @param detail Text about the location.
     * @return Formatted text.
     */
    private static String formatLocationText(final Place place, final String detail) {
        
        // detail must be non-null, since the StringBuffer(String) constructor throws
        // NullPointerException on null.
        final StringBuffer fullText = new StringBuffer(detail);
        fullText.append('\n').append(place.getAddress()).append('\n');
        fullText.append(place.getStreetName()).append('\n');
        
        String number = place.getNumber();
        
        // The house number line is the only optional one; the other lines are always appended,
        // each ending with a newline.
        if (number != null && number.length() > 0) {
            fullText.append(number).append('\n');
        }
        
        fullText.append(place.getFormattedPhone()).append('\n');
        
        return fullText.toString();
    }

}
