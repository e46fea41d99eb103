package com.garmin.obn.client.loggerui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ItemSource;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.TextPageCommand;
import com.garmin.obn.client.ui.Widget;

import java.util.Vector;

import unnamed.FlagSet;
import unnamed.Graphics2;
import unnamed.SysPageSettings;

/**
 * Scrollable list of log entries.
 */
public final class LogListPage extends ListScreen implements ItemSource {
    private Vector entries = null;
    private final FlagSet backCommand = BaseCommand.backCommand;
    /**
     * Static, so every log page shares one ReportLogCommand and its progress bar.
     */
    private static FlagSet reportCommand = new ReportLogCommand();
    private FlagSet optionalCommand = BaseCommand.selectCommand;
    private ScrollList list = null;

    /**
     * Create a screen to view the entries in the log.
     */
    public LogListPage(Vector logEntries) {
        entries = logEntries;

        int x, y, width, height;

        x = y = 0;
        width = ScreenManager.getScreenWidth();
        height = ScreenManager.getScreenHeight();

        list = new ScrollList(x, y, width, height, 4, 3, this);
        addItem(list);
        addStatic(backCommand);
        addStatic(reportCommand);

        // The select command is added only on three-softkey devices; otherwise forwardEvent never
        // receives it.
        if (SysPageSettings.isThreeSoftkeys()) {
            addStatic(optionalCommand);
        }
    }

    // ------------------------------------------------------------------------
    // ListScreen implementation
    // ------------------------------------------------------------------------
    public void paint(Graphics2 g) {
        paintItems(g);
    }

    public void forwardEvent(FlagSet command) {
        // Compared by identity, so only this exact command instance opens the selected entry.
        if (command == optionalCommand) {
            this.resolve(list);
        } else {
            // process remaining commands in super class.
            super.forwardEvent(command);
        }
    }

    /**
     * Requires a valid selection, because elementAt throws for an index outside the vector. The
     * entry's full text opens on a new page, and null is returned because navigation has already
     * happened.
     */
    public BaseCommand resolve(Widget w) {
        int index = list.getSelectedIndex();
        String item = (String) (entries.elementAt(index));

        TextPageCommand command = new TextPageCommand();
        command.setProperty("text", item);
        ScreenManager.getNavigator().executeCommand(command);
        return (null);
    }

    // ------------------------------------------------------------------------
    // ItemSource implementation
    // ------------------------------------------------------------------------
    public String getItemText(ScrollList list, int index, IntTriple box) {
        String item = (String) (entries.elementAt(index));
        return (item);
    }

    public Object getItemData(ScrollList list, int index) {
        return (null);
    }

    /**
     * Returns the number of entries; a null vector counts as zero.
     */
    public int getItemType(ScrollList list) {
        int size = 0;
        if (entries != null) {
            size = entries.size();
        }
        return (size);
    }
}
