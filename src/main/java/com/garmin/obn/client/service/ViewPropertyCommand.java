/*
 * Shows all application properties as a sorted grid menu, acting as its own label source:
 * createScreen fills parallel keys and values arrays, and the row methods index into them.
 * Selecting a row opens either a read-only detail panel or, in debug mode, an edit page whose
 * return item saves the value; leaving that edit page reloads the value and rebuilds the menu at
 * the same row.
 */
package com.garmin.obn.client.service;

import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ConstraintMenu;
import com.garmin.obn.client.menu.ContainerListener;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.EditField;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.LabelSource;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.sys.PropertiesLoader;
import com.garmin.obn.client.sys.SystemProperties;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Shows the application properties in a menu. In debug mode a selected
 * property can be edited.
 */
public class ViewPropertyCommand extends Page implements LabelSource,
        ContainerListener {

    /* Values and keys from the system properties */
    private String[] keys, values;

    /* index of element currently being modified */
    private int editIndex;

    /**
     * Method createScreen
     * 
     * @return {@link GridMenuPage}
     * @throws IOException 
     */
    public final ContainerPanel createScreen() throws IOException {
        // Get the system properties
        Hashtable properties = PropertiesLoader.loadProperties();
        // The table passes through SystemProperties.copyInto before its keys are read, so the size
        // and keys taken below reflect the table after that call.
        SystemProperties.copyInto(properties);
        // Get the enumeration as an array
        Enumeration enumeration = properties.keys();
        // Keys and values are parallel arrays of the same length; row index i in every LabelSource
        // method refers to keys[i] and values[i].
        int size = properties.size();
        this.keys = new String[size];
        this.values = new String[size];

        int i = 0;

        while (enumeration.hasMoreElements()) {
            this.keys[i] = (String) enumeration.nextElement();
            ++i;
        }

        // Hashtable keys are unordered, so bubble-sort them
        for (boolean sorted = false; !sorted;) {
            // Passes repeat until one makes no swap; e.g. keys b, a, c become a, b, c in the first
            // pass and the second pass confirms it. An empty or single-key table skips the inner
            // loop and ends after one pass. String.compareTo puts uppercase before lowercase.
            sorted = true;

            String[] a = keys;

            for (int j = 0; j < (a.length - 1); ++j) {
                if (a[j].compareTo(a[j + 1]) > 0) {
                    String s = a[j];
                    a[j] = a[j + 1];
                    a[j + 1] = s;
                    sorted = false;
                }
            }
        }

        // Get values according to the keys
        for (i = 0; i < this.keys.length; ++i) {
            // Values are looked up only after sorting so each stays aligned with its key.
            this.values[i] = (String) properties.get(this.keys[i]);
        }

        // Create the grid menu
        return new GridMenuPage(this, true, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garmin.obn.client.menu.LabelSource#getItem(int)
     */
    public final Object getItem(int index) {
        return (new String[] { this.keys[index], this.values[index] });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garmin.obn.client.menu.LabelSource#createView(com.garmin.obn.client.menu.ScrollList,
     *      int, int, int)
     */
    public final Object createView(ScrollList list, int rowIndex,
            int numDisabledRows, int hoffset) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garmin.obn.client.menu.LabelSource#getLabel(int,
     *      com.garmin.obn.client.menu.IntTriple)
     */
    public final String getLabel(int rowIndex, IntTriple imageInfo) {
        return this.keys[rowIndex];
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garmin.obn.client.menu.LabelSource#getRowCount(com.garmin.obn.client.menu.ScrollList)
     */
    public final int getRowCount(ScrollList l) {
        return this.keys.length;
    }

    /**
     * Shows the selected property, as an edit page in debug mode.
     */
    public final Page getCommand(Component cmp) {
        int selected = ((ScrollList) cmp).getSelectedIndex();

        // Editing is offered only when the Debug-Mode property is true; it defaults to false when
        // absent.
        if (SystemProperties.getBooleanOrDefault("Debug-Mode", false)) {
            ConstraintMenu editPage = new ConstraintMenu();

            // The title is what onScreenLeave matches to know the edit page is being left.
            editPage.setTitle("editPage");

            String key = this.keys[selected];

            EditField field = EditField.create(key + ":", 100);
            field.setValue(this.values[selected]);
            editPage.addComponent(field);
            // The save command becomes the page's return item, and editIndex remembers the row so
            // onScreenLeave can refresh the right entry.
            editPage.setReturnItem(new SavePropertyCommand(key, field));
            this.editIndex = selected;
            PageManager.addListener(this);
            PageManager.pushPage(editPage);
        }
        else {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Key: ");
            buffer.append(this.keys[selected]);
            buffer.append("\nValue: ");
            buffer.append(this.values[selected]);
            PageManager.pushPage(new PagedListPanel(buffer.toString(),
                    Page.BACK_COMMAND));
        }
        // Pages are pushed directly here, so null is returned instead of a command.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garmin.obn.client.menu.LabelSource#getDescription(int)
     */
    public final String getDescription(int rowIndex) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garmin.obn.client.menu.LabelSource#getName(int)
     */
    public final String getName(int index) {
        return this.values[index];
    }

    /** {@inheritDoc} */
    public final void onScreenEnter(ContainerPanel screen) {
    }

    /** {@inheritDoc} */
    public final void onScreenLeave(ContainerPanel screen) {
        String title = screen.getTitle();

        if ("editPage".equals(title)) {
            try {
                // The value is reread from SystemProperties so a saved edit appears; the new
                // GridMenuPage replaces the current page with the edited row still selected.
                this.values[this.editIndex] = SystemProperties
                        .getValue(this.keys[this.editIndex]);

                GridMenuPage page = new GridMenuPage(this, true, null);
                page.setSelectedIndex(this.editIndex);
                PageManager.setCurrentPage(page);
            }
            catch (Exception ex) {
                // Do nothing
            }

            // Removal sits outside the try, so the listener is dropped even when the refresh
            // fails.
            PageManager.removeListener(this);
        }
    }
}
