/*
 * Serves a list of places as the label source for a scroll list, optionally followed by a More row
 * that opens the caller's IndexedCommand. A picked row is routed, depending on the row, to the
 * More command, the default command, an item handler callback, or a location page from
 * LocationCommands. setItems appends places, subscribing to each, and keeps More at the end. The
 * default command receives an array of the place rows whenever it or the items are set. A place
 * that reports failure is removed.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.menu.CachedScrollList;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.LabelSource;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.menu.ValueListener;
import com.garmin.obn.client.i18n.Resources;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.Place;
import unnamed.PlaceListener;

/**
 * Provides a generic location list.  Callers supply a label and command which are handled by this
 * class. Listed locations are acted upon with one of the location operation commands, depending
 * upon the type of location.
 */
public class LocationListForm implements PlaceListener, LabelSource {
    
    /**
     * Special rows, recognised by identity in getLabel and getCommand; only the More row is ever
     * added by this class.
     */
    protected final Place moreItem;
    private final Place mapItem;
    private IndexedCommand listener;
    private Page defaultCommand;
    protected Vector items;
    private ValueListener itemHandler;
    private boolean preferName;
    /**
     * Taken from the first getRowCount call; onFailure reads its selection, so that call must come
     * first.
     */
    private ScrollList listModel;

    public LocationListForm(Vector locations, String title, IndexedCommand cmd) {
        
        moreItem = new Place(Resources.translate("TXT_MORE"));
        mapItem = new Place(Resources.translate("TXT_VIEW_MAP"));
        listener = null;
        defaultCommand = null;
        items = null;
        itemHandler = null;
        preferName = false;
        listModel = null;
        listener = cmd;
        // More is appended only when a command was supplied.
        setItems(locations, title, listener != null);
    }

    public final Object getItem(int rowIndex) {
        return items.elementAt(rowIndex);
    }

    public final Object createView(ScrollList scrollList, int rowIndex, int listX, int listWidth) {
        return null;
    }

    /**
     * Places with an icon show their description; others show the display name or the name,
     * depending on preferName. An empty result falls back to address and street name. Both special
     * rows set the given triple's x to 2 and y to 1.
     */
    public String getLabel(int rowIndex, IntTriple leftIcon) {
        Place loc = (Place)items.elementAt(rowIndex);
        String text;
        if (loc.hasIcon()) text = loc.getDescription(); else
        text = preferName ? loc.getDisplayName() : loc.getName();
        if (text == null || text.length() <= 0) {
        StringBuffer altText = new StringBuffer();
        altText.append(loc.getAddress()).append(' ').append(loc.getStreetName());
        text = altText.toString().trim();
        }
        if (loc == moreItem || loc == mapItem)
        if (leftIcon != null) {
        leftIcon.setX(2);
        leftIcon.setY(1); }
        return text;
    }

    public final int getRowCount(ScrollList scrollList) {
        if (listModel == null) listModel = scrollList;
        return items.size();
    }

    /**
     * More goes to the caller's command and the map row to the default command. An ordinary place
     * goes to the item handler when one is set, which skips navigation, or else to
     * LocationCommands.createCommand. A special row without its command still passes null to
     * onItemSelected.
     */
    public final Page getCommand(Component view) {
        int rowIndex = ((ScrollList)view).getSelectedIndex();
        Place loc = (Place)items.elementAt(rowIndex);
        Page command = null;
        if (loc == moreItem) {
        if (listener != null) command = listener;
        } else
        if (loc == mapItem) {
        if (defaultCommand != null) command = defaultCommand;
        } else {
        if (itemHandler != null) {
        itemHandler.onValueChanged(loc, rowIndex);
        return null; } else {
        command = LocationCommands.createCommand(loc);
        }}
        PageManager.getNavApp().onItemSelected(command);
        return null;
    }

    public final String getName(int rowIndex) {
        return null;
    }

    public final String getDescription(int rowIndex) {
        return null;
    }

    public final void setPreferName(boolean prefer) {
        preferName = prefer;
    }

    public final void setItemHandler(ValueListener handler) {
        itemHandler = handler;
    }

    public final void setDefaultCommand(Page cmd) {
        defaultCommand = cmd;
        attachItems(cmd);
    }

    /**
     * Appends to the existing rows rather than replacing them. A trailing More is removed first,
     * hashtable input is converted to places using query, and each place is subscribed. More is
     * then re-added with its row index stored in the command. For example, 3 places plus 2 new
     * ones put More at row 5 and set the index to 5.
     */
    public final void setItems(Vector items, String query, boolean appendMore) {
        if (this.items == null) this.items = new Vector(items.size());
        if (!(this.items).isEmpty() && this.items.lastElement() == moreItem) this.items.removeElementAt(this.items.size()-1);
        if (items.size() > 0) {
        if (items.elementAt(0) instanceof Hashtable) items = Place.fromHashtables(items, query);
        int count = items.size();
        Place loc;
        for (int i = 0; i < count; this.items.addElement(loc)) {
        loc = (Place)items.elementAt(i);
        loc.addListener(this);
        i++; } }
        if (appendMore && listener != null) {
        listener.setIndex(this.items.size());
        this.items.addElement(moreItem);
        }
        // A cached list drops its cached rows so the new items appear.
        if (listModel != null && listModel instanceof CachedScrollList) ((CachedScrollList)listModel).invalidateAll();
        if (defaultCommand != null) attachItems(defaultCommand);
    }

    /**
     * Removes the failed place; if the selection now lies past the last row, it moves back one.
     * For example, with 4 rows and row 3 selected, the row count drops to 3 and the selection
     * becomes 2.
     */
    public final void onFailure(Object failed) {
        items.removeElement(failed);
        int selection = listModel.getSelectedIndex();
        if (selection > items.size()-1 && selection > 0) listModel.setSelectedIndex(selection-1);
    }

    public final void onSuccess(Object loc) {
    }

    /**
     * Sets the More command's index back to 0.
     */
    final void resetSelection() {
        if (listener != null) listener.reset();
    }

    /**
     * The command gets every row except a trailing "More", which is put back afterwards.
     */
    private void attachItems(Page command) {
        boolean appendMore = false;
        if (!items.isEmpty() && items.lastElement() == moreItem) {
            items.removeElementAt(items.size()-1);
            appendMore = true;
        }
        // The command gets a fresh array, so later changes to items reach it only when attachItems
        // runs again.
        Place locations[] = new Place[items.size()];
        items.copyInto(locations);
        command.setObject("locInfo", locations);
        if (appendMore) this.items.addElement(moreItem);
    }

}
