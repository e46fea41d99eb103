/*
 * Shows a vector of log lines as a full-screen scroll list and acts as the list's item source, so
 * rows, labels and the row count all come from that one vector. Back and report commands are
 * always attached; a select command is attached only on devices with three softkeys, and choosing
 * it opens the selected line's full text on a new page. The report command is a single static
 * instance shared by every log page.
 */
package com.garmin.obn.client.loggerui;

import com.garmin.obn.client.gfx.MidpGfx;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.menu.TextPageCommand;
import com.garmin.obn.client.syspage.MenuItem;
import com.garmin.obn.client.syspage.SystemPageFeatures;

import java.util.Vector;

/**
 * Scrollable list of log entries.
 */
public final class LogListPage extends ContainerPanel implements ItemSource {
    private Vector entries = null;
    private final MenuItem backCommand = Page.BACK_COMMAND;
    /**
     * Created once when the class loads, so every log page registers the same command object.
     */
    private static MenuItem reportCommand = new ReportLogCommand();
    private MenuItem optionalCommand = Page.SELECT_COMMAND;
    private ScrollList list = null;

    /**
     * Create a screen to view the entries in the log.
     */
    public LogListPage(Vector logEntries) {
        entries = logEntries;

        int x, y, width, height;

        x = y = 0;
        width = PageManager.getScreenWidth();
        height = PageManager.getScreenHeight();

        // The list covers the whole screen from the top-left corner and pulls its rows through
        // this object's ItemSource methods.
        list = new ScrollList(x, y, width, height, 4, 3, this);
        addComponent(list);
        addListener(backCommand);
        addListener(reportCommand);

        if (SystemPageFeatures.hasThreeSoftkeys()) {
            addListener(optionalCommand);
        }
    }

    // ------------------------------------------------------------------------
    // ContainerPanel implementation
    // ------------------------------------------------------------------------
    public void paint(MidpGfx g) {
        paintComponents(g);
    }

    public void dispatchEvent(MenuItem command) {
        if (command == optionalCommand) {
            // The returned page is discarded, since getCommand navigates on its own and always
            // returns null.
            this.getCommand(list);
        } else {
            // process remaining commands in super class.
            super.dispatchEvent(command);
        }
    }

    /**
     * Ignores the request when no valid row is selected, since elementAt throws for an index
     * outside the vector. The entry's full text opens on a new page, and null is returned because
     * navigation has already happened.
     */
    public Page getCommand(Component w) {
        int index = list.getSelectedIndex();
        if (index < 0 || index >= getRowCount(list)) {
            return (null);
        }
        String item = (String) (entries.elementAt(index));

        TextPageCommand command = new TextPageCommand();
        command.setProperty("text", item);
        PageManager.getNavApp().onItemSelected(command);
        return (null);
    }

    // ------------------------------------------------------------------------
    // ItemSource implementation
    // ------------------------------------------------------------------------
    public Object getItem(int index) {
        return (entries.elementAt(index));
    }

    /**
     * Labels are the raw log strings; the box argument is unused, and a non-string element would
     * fail the cast.
     */
    public String getLabel(int index, IntTriple box) {
        String item = (String) (entries.elementAt(index));
        return (item);
    }

    public Object createView(ScrollList list, int index, int width, int height) {
        return (null);
    }

    public int getRowCount(ScrollList list) {
        int size = 0;
        // A null vector counts as zero rows, so both the list and the bounds check in getCommand
        // treat it as an empty log.
        if (entries != null) {
            size = entries.size();
        }
        return (size);
    }
}
