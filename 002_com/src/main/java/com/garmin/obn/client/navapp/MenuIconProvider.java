/*
 * Supplies the icon image for each main-menu row. The file name joins the prefix, the row's icon
 * number and ".png"; the number is one higher for the row that is selected in the menu's currently
 * selected widget.
 */
package com.garmin.obn.client.navapp;

import com.garmin.obn.client.ui.ItemListAdapter;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.Widget;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.AddressKeys;
import unnamed.GraphicImage;
import unnamed.ImageLoader;

final class MenuIconProvider extends ItemListAdapter {
    private final String imagePrefix;

    private final MainMenuLayout menu;

    public MenuIconProvider(MainMenuLayout menu, Vector items, String imagePrefix) {
        super(items, null);
        this.menu = menu;
        this.imagePrefix = imagePrefix;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garmin.obn.client.ui.ItemListAdapter#getValue (com.garmin.obn.client.ui.ScrollList, int,
     *      int, int)
     */
    public Object getValue(ScrollList list, int row, int column, int maxWidth) {
        GraphicImage icon = null;
        Hashtable map = (Hashtable)getItem(row);
        String counter = (String)map.get(AddressKeys.ICON_INDEX);
        // A missing ICON_INDEX entry means icon 0; a non-numeric value makes parseInt throw.
        int num = counter != null ? Integer.parseInt(counter) : 0;
        int selectedRow = list.getSelectedRow();
        int selectedTable = MainMenuLayout.getSelectionIndex(menu);
        Widget[] widgets = menu.getWidgets();
        // The length check keeps the widget lookup in bounds. Example: ICON_INDEX "4" on the
        // selected row of the active list loads prefix + "5.png", and on any other row prefix +
        // "4.png".
        if (selectedRow == row && selectedTable < widgets.length && widgets[selectedTable] == list) {
            num++;
        }
        icon = ImageLoader.loadImage(imagePrefix + num + ".png", 0, 0);
        return icon;
    }
}
