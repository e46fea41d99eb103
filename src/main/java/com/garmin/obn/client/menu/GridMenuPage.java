/*
 * Shows the entries of an ItemSource below an optional overlay label. Every constructor funnels
 * into the one taking a model and column count. That constructor sets the overlay last, which
 * triggers the first layoutGrid, so the grid view exists before paint or any selection call.
 * layoutGrid builds a PagedGrid for MenuEntries whose first entry has style "1", a
 * CachedScrollList for a LabelSource, and a ScrollList otherwise. Later calls only resize the
 * view. The default action either asks the model for a command from the grid or reports the
 * selected item to selectionListener; the outcome is then forwarded to listener.
 */
package com.garmin.obn.client.menu;

import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageFeatures;
import java.util.Hashtable;
import java.util.Vector;
import unnamed.MenuItemLoader;

public final class GridMenuPage extends ContainerPanel {
    
    private final MenuItem closeItem = Page.BACK_COMMAND; // The virtual "close" command to be added to the menu page.
    /**
     * Stays OK_COMMAND unless the device has both a dedicated OK key and three softkeys, which
     * switches it to SELECT_COMMAND. With a dedicated OK key alone it is not registered, but key 5
     * still triggers it in resolveKey.
     */
    private MenuItem defaultAction = Page.OK_COMMAND;
    private ScrollList gridView;
    private boolean needsClear = true;
    /**
     * Set by the creator and read by AbstractMenuPage to decide whether this page's overlay is
     * reused.
     */
    private boolean selectable = false;    
    private final ItemSource model; // Supplies the entries shown on the page.
    private final boolean singleColumn;    
    /**
     * Once set by layoutGrid it is never cleared, so later layouts stay on the paged grid path.
     */
    private boolean compactStyle = false;
    private ValueListener selectionListener;
    /**
     * Used only by the PagedGrid path; the ScrollList path computes its own local column count.
     */
    private int columnCount;
    
    public GridMenuPage(Vector entries, Hashtable conditions, LabelItem item) {
        this(entries, true, false, item, conditions);
    }
    
    public GridMenuPage(Vector entries, boolean addClose, Hashtable conditions, LabelItem item) {
        this(entries, addClose, false, item, conditions);
    }
    
    public GridMenuPage(Vector entries, boolean addClose, boolean singleColumn, LabelItem item, Hashtable conditions) {
        // Plain entry vectors are wrapped, together with their conditions, as MenuEntries, which
        // makes them eligible for the style "1" check.
        this(new MenuEntries(entries, conditions), addClose, singleColumn, item);
    }

    public GridMenuPage(Vector entries, boolean addClose, boolean singleColumn, LabelItem item) {
        this(entries, addClose, singleColumn, item, null);
    }
    
    public GridMenuPage(ItemSource model, boolean addClose, boolean singleColumn, LabelItem item) {
        this(model, addClose, singleColumn, item, gridLineCount());
    }

    /**
     * Read before the delegated constructor lays out the page. A value that is missing or not
     * positive becomes 1.
     */
    private static int gridLineCount() {
        Integer value = SystemProperties.getIntegerValue("Cdp-Grid-Line-Count");
        return (value != null && value.intValue() > 0) ? value.intValue() : 1;
    }
    
    public GridMenuPage(ItemSource model, boolean addClose, boolean singleColumn, LabelItem item, int columnCount) {
        this.model = model;
        this.singleColumn = singleColumn;

        // Registration order sets the command order: the close command first, then the default
        // action.
        if (addClose)
            addListener(closeItem);
        
        if (!SystemPageFeatures.hasDedicatedOkKey())
            addListener(defaultAction);
        else if (SystemPageFeatures.hasThreeSoftkeys()) {
            defaultAction = Page.SELECT_COMMAND;
            addListener(defaultAction);
        }
        
        this.columnCount = columnCount;
        // Must come last: layoutGrid reads model, singleColumn and columnCount, which are all set
        // by this point.
        setOverlay(item);
    }
    
    public GridMenuPage(LabelSource model, boolean addClose, LabelItem item) {
        this(model, addClose, true, item);
    }
    
    public final void setSelectedIndex(int index) {
        gridView.setSelectedIndex(index);
    }
    
    public final void setScrollOffset(int offset) {
        gridView.setTopIndex(offset);
    }
    
    public final void setOverlay(LabelItem item) {
        super.setOverlay(item);
        layoutGrid(PageManager.getScreenWidth(), PageManager.getScreenHeight());
    }
    
    /**
     * Uses the translated text id when it is non-empty, else the raw text, else "???".
     */
    public static String titleFrom(Hashtable hashTable) {
        String textIdString = (String) hashTable.get(MenuItemLoader.textIdString);

        if (textIdString != null && textIdString.length() > 0)
            return Resources.translate(textIdString);

        String text = (String) hashTable.get(MenuItemLoader.text);
        if (text == null)
            text = "???";

        return text; 
    }

    public final int defaultKeyResult(int code) {
        return resolveKey(code);
    }
    
    public final void paint(MidpGfx g) {
        PageDrawing.fillScreen(g);  

        if (overlay != null) {
            paintOverlay(g, model.getItem(gridView.getSelectedIndex()));
        }

        paintComponents(g);
    }

    public final void onResize(int width, int height) {
        layoutGrid(width, height);
    }

    private void layoutGrid(int width, int height)
    {
        // Entries whose first item has style "1" are laid out as a paged grid.
        if (model instanceof MenuEntries) {
            // The row count is queried with no list, since the view may not exist yet.
            int rowCount = model.getRowCount(null);

            if (rowCount > 0) {
                Hashtable metaData = (Hashtable)model.getItem(0);
                String styleProperty = (String)metaData.get("style");
            
                if (styleProperty != null) {
                    if (styleProperty.equals("1"))
                        compactStyle = true; 
                }
            }
        }        
         
        int x = 0; 
        int y = 0;
        int maxHeight = PageDrawing.getScreenUnitWidth();
                        
        if (overlay != null) {
            overlay.setHeight(maxHeight);
            y = overlay.getHeight();
        }

        if (compactStyle) {
            // Example: height 320 with a 30 px overlay gives innerY 31, a 290 px inner height and
            // a 288 px grid. On a 240 px wide screen the grid is 238 px wide, with breaks starting
            // at y 318. There are 3 break lines in landscape and 2 otherwise.
            int innerY = y + 1;
            int innerHeight = height - y;
        
            int pageBreakWidth = width - (2 * 1);
            int pageBreakHeight = innerHeight - 2*1;
        
            int breaksLineCount = (PageManager.getScreenWidth() > PageManager.getScreenHeight() ? 3 : 2);
            int breaksStartY = height-2;
            
            // An existing view is only reconfigured, and only when it is a PagedGrid.
            if (gridView != null) {
                if (gridView instanceof PagedGrid)
                    ((PagedGrid) gridView).reconfigure(1, innerY, pageBreakWidth, pageBreakHeight, breaksLineCount, breaksStartY);
                return;
            } 
            
            gridView = PagedGrid.create(1, innerY, pageBreakWidth, pageBreakHeight, breaksLineCount, breaksStartY, columnCount, model);
            addComponent(gridView);
            return;
        } 
        
        if (model instanceof LabelSource) {
            int wrapHeight = height - y;
            
            if (gridView == null) {
                gridView = new CachedScrollList(x, y, width, wrapHeight, 2, (LabelSource) model);
                addComponent(gridView);
            } else {
                gridView.setBounds(x, y, width, wrapHeight, 1, 2);
            }
            return;
        }

        // singleColumn selects the double-line scale and 2 columns, and reserves two fewer rows.
        // Example: 290 px of space with 29 px rows gives 10 rows, or 8 with singleColumn.
        double scaleModifier = singleColumn ? PageDrawing.doubleLineScale : PageDrawing.singleLineScale;

        int scaledSize = (int) (PageDrawing.getScreenUnitWidth() * scaleModifier);
        int columnCount = singleColumn ? 2 : 1;
        int visibleRows = singleColumn ? (height - y) / scaledSize - 2 : (height - y) / scaledSize;

        if (gridView == null) {
            gridView = new ScrollList(0, y, width, height - y, visibleRows, columnCount, model);
            addComponent(gridView);
        } else {
            gridView.setBounds(0, y, width, height - y, visibleRows, columnCount);
        }
    }

    public final void dispatchEvent(MenuItem command) {
        // Without a selection listener, the model's command replaces the default action, and a
        // null result forwards nothing. With one, the listener gets the selected item and index,
        // and the default action itself is still forwarded.
        if (command == defaultAction) {
            if (selectionListener == null) {
                command = model.getCommand((Component) gridView);                                      
            } else {
                int index = gridView.getSelectedIndex(); 
                selectionListener.onValueChanged(model.getItem(index), index);
            }
        }
        
        if (command != null && listener != null)
            listener.onItemSelected(command);
    }

    protected final int resolveKey(int keyCode) {
        // Key 5 runs the default action and returns 2 to mark the key as consumed.
        if (keyCode == 5 && defaultAction != null) {
            dispatchEvent(defaultAction);
            return 2;                        
        }
        
        return super.resolveKey(keyCode);                
    }

    public final void onHide() {
        super.onHide();        
        // needsClear forces a full clear on the next refresh after hide or destroy.
        needsClear = true;
    }
    
    public final void destroyComponents() {
        super.destroyComponents();
        // Key state 4 is set whenever the page's components are torn down.
        PageManager.getSystemPage().setKeyState(4);
        needsClear = true;
    }

    public final void refreshScreen() {
        // A full clear is needed unless a focusable overlay stays in place; in that case only the
        // area below the overlay is marked dirty.
        if (overlay == null || !overlay.isFocusable() || needsClear) {        
            PageManager.clearScreen();
        } else {
            PageManager.markDirty(0, overlay.getHeight(), PageManager.getScreenWidth(), PageManager.getScreenHeight());
        }
    }

    public final void setSelectable(boolean selectable) {
        this.selectable = selectable;
    } 

    public final boolean getSelectable() {
        return selectable;
    } 
    
    public final void setSelectionListener(ValueListener listener) {
        // A null argument is ignored, so an installed selection listener cannot be removed this
        // way.
        if (listener != null)
            this.selectionListener = listener;
    }
}
