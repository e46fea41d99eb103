/*
 * Shows a scrolling list or grid of items supplied by a DataSource and picks the widget from the
 * data. A GridList is used when the first item of an ItemListAdapter has style "1", a
 * CachedRowList for a PagedDataSource, and a plain ScrollList otherwise. The widget is created on
 * the first layout, which setScreenListener runs during construction, and is only resized after
 * that. The default command, or key 5, either asks the data source for a command for the list or
 * reports the selected item to an installed ValueChangeListener. Resulting commands go to the
 * screen listener.
 */
package com.garmin.obn.client.ui;

import java.util.Hashtable;
import java.util.Vector;

import com.garmin.obn.client.sys.PropertyStore;

import unnamed.AddressKeys;
import unnamed.DeviceCaps;
import unnamed.Graphics;
import unnamed.ItemStyle;
import unnamed.Strings;

/**
 * A screen containing a list of items.
 */
public final class ListScreen2 extends Screen {

    private final ItemStyle backCommand = BaseScreen.BACK_COMMAND;
    /**
     * OK by default. On touch devices it becomes SELECT when a command menu exists, and otherwise
     * it stays OK without being added as a command.
     */
    private ItemStyle defaultCommand = BaseScreen.OK_COMMAND;

    private ScrollList gridItems;
    /**
     * Set on show and on activate so that requestRepaint redraws the whole screen.
     */
    private boolean needsRefresh = true;
    /**
     * Only stored and returned by this class.
     */
    private boolean dirty;
    private final DataSource dataSource;
    private final boolean compact;
    private boolean horizontalStyle;

    private ValueChangeListener selectionListener;
    private int columnCount;

    /**
     * Constructs a ListScreen with a back command.
     */
    public ListScreen2(Vector items, Hashtable proto, ScreenListener listener) {
        this(items, true, false, listener, proto);
    }

    public ListScreen2(Vector items, boolean compact, Hashtable proto, ScreenListener listener) {
        this(items, compact, false, listener, proto);
    }

    public ListScreen2(Vector items, boolean compact, boolean editable, ScreenListener listener, Hashtable proto) {
        // Wraps the Vector in an ItemListAdapter. By position, the compact argument becomes back
        // and editable becomes compact in the four-argument DataSource constructor.
        this(new ItemListAdapter(items, proto), compact, editable, listener);
    }


    public ListScreen2(Vector items, boolean compact, boolean editable, ScreenListener listener) {
        this(items, compact, editable, listener, null);
    }

    /**
     * Constructs a ListScreen whose column count is read from the "Cdp-Grid-Line-Count" property.
     */
    public ListScreen2(DataSource dataSource, boolean back, boolean compact, ScreenListener listener) {
        this(dataSource, back, compact, listener, columnsFromProperty());
    }

    private static int columnsFromProperty() {
        Integer columns = PropertyStore.getInteger("Cdp-Grid-Line-Count");
        // Falls back to one column when the property is absent or not positive; for example, 0
        // gives 1 and 3 gives 3.
        return (columns != null && columns.intValue() > 0) ? columns.intValue() : 1;
    }

    /**
     * Constructs a ListScreen that optionally has a back command.
     */
    public ListScreen2(DataSource dataSource, boolean back, boolean compact, ScreenListener listener, int columns) {
        this.dataSource = dataSource;
        this.compact = compact;

        if (back) {
            addCommand(backCommand);
        }
        if (!DeviceCaps.hasTouchInput()) {
            addCommand(defaultCommand);
        } else if (DeviceCaps.hasCommandMenu()) {
            defaultCommand = BaseScreen.SELECT_COMMAND;
            addCommand(defaultCommand);
        }
        this.columnCount = columns;
        // setScreenListener runs layoutGrid, so the list widget exists once construction ends.
        setScreenListener(listener);
    }

    public ListScreen2(PagedDataSource provider, boolean top, ScreenListener listener) {
        // The top argument is not used; paged sources always get back and compact set to true.
        this(provider, true, true, listener);
    }

    public final void scrollTo(int selectedIndex){
        gridItems.selectRow(selectedIndex);
    }

    public final void scrollBy(int rowsOffset){
        gridItems.setFirstRow(rowsOffset);
    }

    public final void setScreenListener(ScreenListener listener) {
        super.setScreenListener(listener);
        layoutGrid(ScreenManager.getWidth(), ScreenManager.getHeight());
    }

    public static String titleFrom(Hashtable proto) {
        String titleResource = (String)proto.get(AddressKeys.TITLE_RESOURCE);

        // A non-empty resource key is resolved through Strings. Otherwise the literal title is
        // used, and "???" when neither is present.
        if ((titleResource != null) && (titleResource.length() > 0)) {
            return Strings.get(titleResource);
        } else {
            String title = (titleResource = (String)proto.get(AddressKeys.TITLE)) == null ? "???" : titleResource;
            return title;
        }
    }

    public final void paint(Graphics g) {
        Display.clearScreen(g);

        if (header != null) {
            // The header shows the currently selected item.
            drawHeader(g, dataSource.getItem(gridItems.getSelectedRow()));
        }
        drawCommands(g);
    }

    public final void requestRelayout(int x, int y) {
        layoutGrid(x, y);
    }

    private void layoutGrid(int w, int h) {
        int titleHeight = 0;
        // Decided from the first item only; once true, the flag stays set across relayouts.
        if (dataSource instanceof ItemListAdapter) {
            int size = dataSource.getCount();

            if (size > 0) {
                Hashtable proto = (Hashtable)dataSource.getItem(0);
                if ("1".equals((String)proto.get("style"))) {
                    horizontalStyle = true;
                }
            }
        }

        int g = Display.getFontHeight();
        if (header != null) {
            header.setLineHeight(g);
            titleHeight = header.getHeight();
        }

        if (horizontalStyle) {
            int listHeight = h - titleHeight;
            w -= 2;
            listHeight -= 2;
            // Spacing is 3 in landscape and 2 in portrait, and itemWidth comes from h. For
            // example, w = 240, h = 320 and a 20-pixel title give bounds (1, 21, 238, 298),
            // spacing 2 and itemWidth 318.
            int spacing = ScreenManager.getWidth() > ScreenManager.getHeight() ? 3 : 2;
            int itemWidth = h - 2;
            if (gridItems != null) {
                // An existing widget is only resized when it is a GridList.
                if (gridItems instanceof GridList) {
                    ((GridList)gridItems).setGridBounds(1, titleHeight+1, w, listHeight, spacing, itemWidth);
                }
            } else {
                gridItems = GridList.create(1, titleHeight+1, w, listHeight, spacing, itemWidth, columnCount, dataSource);
                addItem(gridItems);
            }
        } else {
            h -= titleHeight;
            if (dataSource instanceof PagedDataSource) {
                if (gridItems == null) {
                    gridItems = new CachedRowList(0, titleHeight, w, h, 2, (PagedDataSource)dataSource);
                    addItem(gridItems);
                } else {
                    gridItems.setBounds(0, titleHeight, w, h, 1, 2);
                }
            } else {
                int itemHeight = Display.getFontHeight();
                // Compact mode gives up two rows and doubles the spacing; for example, h = 300 and
                // font height 16 give 16 rows instead of 18.
                int rows = compact ? h / itemHeight - 2 : h / itemHeight;
                int itemSpacing = compact ? 2 : 1;

                if (gridItems == null) {
                    gridItems = new ScrollList(0, titleHeight, w, h, rows, itemSpacing, dataSource);
                    addItem(gridItems);
                } else {
                    gridItems.setBounds(0, titleHeight, w, h, rows, itemSpacing);
                }
            }
        }
    }

    public final void commandAction(ItemStyle command) {
        // With a listener installed, the selected item and its row are reported, and
        // defaultCommand itself is still passed to screenListener afterwards.
        if (command == defaultCommand) {
            if (selectionListener == null) {
                // A null result from the data source means nothing is forwarded.
                command = dataSource.createScreen(gridItems);
            } else {
                int selected = gridItems.getSelectedRow();
                selectionListener.onValueChanged(dataSource.getItem(selected), selected);
            }
        }

        if ((command != null) && (screenListener != null)) {
            screenListener.onSelected(command);
        }
    }

    protected final int handleKey(int keyCode) {
        int disposition = 0;

        // Key code 5 triggers the default command and is reported as disposition 2 instead of
        // being handed to the superclass.
        if (keyCode == 5 && defaultCommand != null) {
            commandAction(defaultCommand);
            disposition = 2;
        } else {
            disposition = super.handleKey(keyCode);
        }
        return disposition;
    }

    public final void onShow() {
        super.onShow();
        needsRefresh = true;
    }

    public final void onActivate() {
        super.onActivate();
        ScreenManager.getInputHandler().setMode(4);
        needsRefresh = true;
    }

    public final void requestRepaint() {
        // Repaints everything when there is no valid header or a refresh is pending; otherwise
        // only the area below the header is repainted.
        if ((header == null) || !header.isValid() || needsRefresh) {
            ScreenManager.repaintAll();
        } else {
            ScreenManager.repaintArea(0, header.getHeight(), ScreenManager.getWidth(), ScreenManager.getHeight());
        }
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    public final void setValueChangeListener(ValueChangeListener vcl) {
        // Null is ignored, so a listener cannot be removed through this method.
        if (vcl != null) {
            this.selectionListener = vcl;
        }
    }
}
