/*
 * Lists places in a scrolling list and dispatches a detail command for the chosen one; outside
 * compact mode a header item for the selected place sits above the list. An optional "More"
 * placeholder row runs a MoreMenuItem, and its results come back through onResponse, which appends
 * them. locations holds the rows as shown, while items5 mirrors only the real places as an array
 * for the view-map command. The screen listens to each place, so a place that reports onError is
 * dropped, and it registers with ScreenManager so that onExit can clean up.
 */
package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuDrawing;
import com.garmin.obn.client.ui.ScreenListener;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Widget;
import com.garmin.obn.client.sys.SysModule;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.FlagSet;
import unnamed.Graphics2;
import unnamed.Listener;
import unnamed.PlaceRecord;
import unnamed.ResponseKeys;
import unnamed.ResultListener;
import unnamed.Resources;
import unnamed.SysPageSettings;

public class LocationDetailScreen extends ListScreen implements ResultListener, ScreenListener, LocationCommandHandler, Listener {

    /**
     * Array of the place records only, never placeholders; onResponse replaces it with a larger
     * copy, and it is passed to the view-map command as "locInfo".
     */
    private PlaceRecord[] items5 = null;

    /**
     * Rows in display order; when more results can be fetched, the last row is moreItem.
     */
    protected Vector locations = null;
    protected ScrollList list = null;
    /**
     * Placeholder rows are recognized by identity, not by name, in paint, resolve, getItemText and
     * appendItemFields.
     */
    protected PlaceRecord moreItem = new PlaceRecord(Resources.translate("TXT_MORE")); 
    
    private PlaceRecord viewMapItem = new PlaceRecord(Resources.translate("TXT_VIEW_MAP")); 
    private BaseCommand viewMapCommand;
    
    protected MoreMenuItem moreHandler = null;
    protected int focusIndex = 0;

    // the alternate action is only observed when the OK key
    // is not a dedicated ui element, or when there are three soft keys
    private final FlagSet defaultAction = BaseCommand.backCommand;
    private FlagSet alternateAction = BaseCommand.okCommand;
    private String title2 = null;
    private String extraTitle = null;
    /**
     * When true, rows show the display name instead of the full name.
     */
    private boolean shortLabels = false;
    private boolean compactMode = false;

    public LocationDetailScreen(Vector places, String title) {
        this(places, title, null, false);
    }

    public LocationDetailScreen(Vector places, String title, boolean compact) {
        this(places, title, null, compact);
    }
    
    public LocationDetailScreen(Vector places, String title, MoreMenuItem moreHandler) {
    	this(places, title, moreHandler, false);
    }

    public LocationDetailScreen(Vector places, String title, MoreMenuItem moreHandler, boolean compact) {
    	
        super();
        
        this.title2 = title;
        this.compactMode = compact;
        
        // An empty input vector is used as is, and items5 becomes an empty array.
        if (places.size()>0) {
        	
            // create locationDetail from hashtable, if necessary
            if (places.elementAt(0) instanceof Hashtable) {
                this.locations = PlaceRecord.listFromHashtables(places, title2);
                
            } else {
                // otherwise assume locations is already a vector of locations
                locations = places;
            }
            
            // sync items with locations
            items5 = new PlaceRecord[locations.size()];
            // items5 is filled before moreItem is appended, so it holds only places.
            locations.copyInto(items5);
            
            // add self as listener for updates to each locationDetail
            for (int i=0, count=locations.size(); i<count; i++) {
                 ((PlaceRecord) locations.elementAt(i)).addListener(this);
            }
        } else {
            locations = places;
            items5 = new PlaceRecord[0];
        }

        // Only non-compact screens get the header item, which is stored in the inherited listener
        // field.
        if (!compact) {
            listener = new LocationDistanceItem();
        }
        
        int labelHeight = MenuDrawing.getLineHeight();
        
        // compute remaining rows for list field
        int listHeight = ScreenManager.getScreenHeight();
        if (listener != null) {
            listener.setLineHeight(labelHeight);
            listHeight -= listener.getHeight();
        }
        // The rows fit the screen height minus the header height; for example, 320 minus 64 with
        // 32-pixel lines gives 8 visible rows.
        int visibleRows = listHeight/labelHeight;

        // A compact screen uses a DirectionListField starting at the top; otherwise a ScrollList
        // starts one line down.
        int listY = this.compactMode ? 0 : labelHeight;
        if (null == list && !this.compactMode) {
            list = new ScrollList(0, listY, ScreenManager.getScreenWidth(),
                                  listHeight, visibleRows, 1, this);
            addItem(list);
        }
        else if (null == list && this.compactMode) {
            list = new DirectionListField(0, listY, ScreenManager.getScreenWidth(),
                    listHeight, this);
            addItem(list);
        } else {
            list.setBounds(0, listY, ScreenManager.getScreenWidth(),
                            listHeight, visibleRows, 1);
        }
        
        // handle soft keys and OK keys
        addObserver(defaultAction);
        
        // observe the OK action unless the OK key is a dedicated element
        if (!SysPageSettings.isDedicatedOkKey()) {
            addObserver(alternateAction);
        }
        else if (SysPageSettings.isThreeSoftkeys()) {
            alternateAction = BaseCommand.selectCommand;
            addObserver(alternateAction);
        }
        
        // The more placeholder is appended last and listened to like the places.
        if (moreHandler != null) {
            this.moreHandler = moreHandler;
            moreItem.addListener(this);
            locations.addElement(moreItem);
        }
        
        // The registration lets onExit clear the cache and the more handler when this screen is
        // left.
        ScreenManager.addListener((ScreenListener) this);
    }

    public final void releaseItems() {
        ScreenManager.getDisplay().setMode(4);
        super.releaseItems();
    }

    public final void showItems() {
        super.showItems();
    }

    /**
     * Nothing is drawn for an empty list. The header gets a string for a placeholder row, or the
     * selected place's hashtable.
     */
    public final void paint(Graphics2 g) {
        if (locations.size() > 0) {
            if (listener != null) {
                PlaceRecord l = (PlaceRecord) locations.elementAt(list.getSelectedIndex());
                Object item = null;
                if (l == moreItem) {
                    item = Resources.translate("TXT_MORE");
                } else if (l == viewMapItem) {
                    item = viewMapItem.getName();
                } else {
                    item = l.toHashtable();
                }
                paintContent(g, item);
            }
            paintItems(g);
        }
    }

    protected final int delegateKeyToItem(int keyCode) {
        int retVal = super.delegateKeyToItem(keyCode);
        // When the list handled the key (result 2), the header region is redrawn so that it
        // follows the new selection.
        if (listener != null && retVal == 2) {
            // redraw the header area above the list
            ScreenManager.redrawRegion(0, 0, ScreenManager.getScreenWidth(),
                                       listener.getHeight());
        }
        return retVal;

    }

    /**
     * forward <code>event</code>: the alternate action resolves the
     * selected list item, any other event goes to the model
     *
     * @param event the event to forward
     */
    public final void forwardEvent(FlagSet event) {
        if (event == alternateAction) {
            resolve((Widget) list);
        }
        else {
            if (model != null) {
                model.dispatch(event);
            }
        }
    }

    /**
     * The more placeholder dispatches moreHandler, the view-map placeholder dispatches
     * viewMapCommand, and any place gets a new LocationDetailCommand carrying it as "locInfo".
     */
    public BaseCommand resolve(Widget widget) {
        // event always relates to the list, so we don't have to check it
        int index = list.getSelectedIndex();

        PlaceRecord selectedLoc = (PlaceRecord) locations.elementAt(index);
        BaseCommand loader = null;
        if (selectedLoc == moreItem) {
            if (moreHandler != null) {
                loader = moreHandler;
            }
        } else if (selectedLoc == viewMapItem) {
            if (viewMapCommand!= null) {
                loader = viewMapCommand;
            }
        } else {        
            loader = new LocationDetailCommand();
            loader.setObject("locInfo", selectedLoc);
        }
        ScreenManager.getNavigator().dispatch(loader);
        
        return null;
    }

    public final Object getItemData(ScrollList list, int index) {
        return null;
    }

    public String getItemText(ScrollList list, int index, IntTriple fontTriple) {
        PlaceRecord locMakingText = (PlaceRecord) locations.elementAt(index);
        String text = null;
        // Places with an alert icon show their description; others show the display name or the
        // full name, depending on shortLabels.
        if (locMakingText.hasAlertIcon()) {
            text = locMakingText.getDescription();
        } 
        else {
            if (shortLabels) {
                text = locMakingText.getDisplayName();           
            } else {
                text = locMakingText.getName();
            }    
        }

        // An empty label falls back to street plus address label, trimmed.
        if (text == null || text.length() <= 0) {
            StringBuffer textBuf = new StringBuffer();
            
            textBuf.append(locMakingText.getStreet()).append(' ').append(locMakingText.getAddressLabel());
            text = textBuf.toString().trim();
        }

        // Placeholder rows get their own font settings through the triple.
        if (locMakingText == moreItem || locMakingText == viewMapItem) {
            fontTriple.setFirst(2);
            fontTriple.setSecond(1);
        }
        return text;
    }

    public final void appendItemFields(String[] fieldText, int[] flags, int itemIndex) {
        PlaceRecord locMakingFields = (PlaceRecord) locations.elementAt(itemIndex);
        // Placeholders have no fields to fill, so only real places contribute fields.
        if (locMakingFields != moreItem && locMakingFields != viewMapItem) {
           locMakingFields.fillFields(fieldText, flags);
        }
    }

    public final int getItemType(ScrollList list) {
        return locations.size();
    }

    public final void onError(Throwable error) {
        SysModule.getNavApp().handleError(error);
    }

    /**
     * Expects a Vector whose first element is a status Hashtable and whose other elements are
     * place Hashtables. For example, with 10 places plus More and 5 new results: More is removed,
     * originalSize is 10, items5 grows from 10 to 15, and when the status says more, More is
     * re-added at 15 and the scroll index becomes 16.
     */
    public final void onResponse(Object result) {
        try {
            // expected input is 1 vector
            Vector v = (Vector) result;

            // the first element is the status, the rest are locations
            Hashtable status = (Hashtable) v.elementAt(0);
            v.removeElementAt(0);

            // remove the "more..." placeholder
            int nextUpdateIndex = locations.size()-1;
            PlaceRecord l = (PlaceRecord) locations.elementAt(nextUpdateIndex);
            if (l == moreItem) {
                locations.removeElementAt(nextUpdateIndex);
            }
            
            int originalSize = locations.size();
            int vectorSize = v.size();
            int arraySize = items5.length + vectorSize;
            PlaceRecord[] newItems = new PlaceRecord[arraySize];
           
            System.arraycopy(items5, 0, newItems, 0, items5.length);
            
            for (int i = 0 ; i < vectorSize; i++) {
                Hashtable hash = (Hashtable) v.elementAt(i);
                PlaceRecord locInfo = PlaceRecord.fromHashtable(hash, title2);
                locInfo.addListener(this);
                locations.addElement(locInfo);
                newItems[items5.length + i] = locInfo;
            }
            items5 = newItems;
            
            if (viewMapCommand != null) {
                viewMapCommand.setObject("locInfo", items5);
            }

            String indicator = (String) status.get(ResponseKeys.STATUS_KEY);

            if (indicator.equals(ResponseKeys.MORE_VALUE)) {
                locations.addElement(moreItem);
                // The scroll index passed is the row count including the re-added placeholder.
                moreHandler.setScrollIndex(locations.size());
            }
            
            // The first newly added row is selected.
            list.setSelectedIndex(originalSize);
        } 
        catch (Throwable t) {
            // Any failure in parsing goes to the app's error handler, and the navigator's current
            // operation is completed either way.
            onError(t);
        }
        ScreenManager.getNavigator().complete(null);
    }

    /**
     * Reacts only when this screen is the one leaving: it clears the DirectionListField cache,
     * resets the more handler and stops listening to screen changes.
     */
    public final void onExit(ListScreen screen) {
        if (screen == this) {
            if (list instanceof DirectionListField) {
                DirectionListField.clearCache();
            }
            if (moreHandler != null) {
                moreHandler.reset();
            }
            ScreenManager.removeListener((ScreenListener) this);
        }
    }

    public final void onEnter(ListScreen screen) {
    }
    
    //-----------------------------------------------
    //   Listener methods
    //-----------------------------------------------

    public final void onResult(Object result) {
        // not used
    }

    /**
     * A place reports itself here as the reason, and it is removed from the rows. If the selection
     * now points past the end, it moves back one; for example, with 3 rows and row 2 selected,
     * removing one row selects row 1.
     */
    public final void onError(Object reason) {
        // remove location from list
        locations.removeElement(reason);
        // if last location removed, select previous
        int index = list.getSelectedIndex();
        if (index > locations.size() - 1) {
            if (index > 0) {
                list.setSelectedIndex(index - 1);
            }
        }
    }

    public final void enableShortLabels(boolean enable) {
        shortLabels = enable;
    }

    /**
     * Only the first command is registered as an observer; later calls replace it without
     * observing again, and every call hands it the current items5 array.
     */
    public final void setViewMapCommand(BaseCommand command) {
        if (viewMapCommand == null) {
            addObserver(command);
        }
        viewMapCommand = command;
        viewMapCommand.setObject("locInfo", items5);
    }
}
