package com.garmin.obn.client.loggerui;

import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.menu.TextPageCommand;
import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.syspage.MenuItem;

import java.util.Vector;

/**
 * A simple text list page, which gets its item source data from a vector.
 * The user can select a list item to navigate to.
 * A TextPage subclass is created for the new screen.
 */
public final class LogListPage extends ContainerPanel implements ItemSource {
    private Vector entries;

    /**
     * Static, so one report command is shared by every log list page.
     */
    private static MenuItem reportCommand = new ReportLogCommand();

    private MenuItem backCommand;

    private ScrollList listView;

    /**
     * Create a page listing the given log entries.
     *
     * @param logEntries Entries to list.
     */
    public LogListPage(final Vector logEntries) {
        entries = logEntries;
        listView = new ScrollList(0, 0, PageManager.getScreenWidth(), PageManager.getScreenHeight(), 4, 3, this);
        addComponent(listView);
    }

    /**
     * Set panel in a new size.
     *
     * @param width Panel width.
     * @param height Panel height.
     */
    public final void onResize(final int width, final int height) {
        // listView must be assigned before the first resize.
        listView.setBounds(0, 0, width, height, 4, 3);
    }

    /**
     * {@inheritDoc}
     */
    public final void paint(final MidpGfx gfx) {
        paintComponents(gfx);
    }

    /**
     * {@inheritDoc}
     */
    public final int defaultKeyResult(final int keyArgs) {
        return resolveKey(keyArgs);
    }

    /**
     * {@inheritDoc}
     */
    public final void dispatchEvent(final MenuItem item) {
        if (item == backCommand) {
            // Back opens the selected entry's text page instead of falling through to default
            // handling.
            getCommand((Component) listView);
        } else {
            super.dispatchEvent(item);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final Object getItem(final int index) {
        return entries.elementAt(index);
    }

    /**
     * {@inheritDoc}
     */
    public final Page getCommand(final Component sender) {

        // create a page for the text
        int listIndex = listView.getSelectedIndex();
        // The list's selected index is used directly as an index into entries, so both must stay
        // in step.
        String listItem = (String) entries.elementAt(listIndex);
        TextPageCommand textPage = new TextPageCommand();

        textPage.setProperty("text", listItem);
        PageManager.getNavApp().showPage(textPage);

        // The text page is already shown through the nav app, so no page is returned.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public final String getLabel(final int index, final IntTriple flags) {
        return (String) entries.elementAt(index);
    }

    /**
     * {@inheritDoc}
     */
    public final Object createView(final ScrollList list, final int viewIndex, final int rowIndex, final int stretchDir) {
        // No per-row view object is supplied.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public final int getRowCount(final ScrollList list) {
        // A null entries vector counts as an empty list.
        int size = 0;

        if (entries != null) {
            size = entries.size();
        }

        return size;
    }
}
