package com.garmin.obn.client.loggerui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.ui.DataSource;
import com.garmin.obn.client.ui.ItemFormat;
import com.garmin.obn.client.ui.Screen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.TextPageCommand;
import com.garmin.obn.client.ui.Widget;

import java.util.Vector;

import unnamed.Features;
import unnamed.Graphics;
import unnamed.ItemStyle;

/**
 * Displays a list of entries from the event log.
 */
public final class LogEntryListPage
        extends Screen
        implements DataSource
{
    /** The entries to display */
    private Vector entries = null;
    
    /** Default ("back") command */
    private final ItemStyle defaultCommand = BaseScreen.BACK_COMMAND;

    /** An additional command that reports the log to the server */
    private static ItemStyle reportCommand =
            new ReportLogCommand();
    
    /** An additional command that shows the list view */
    private ItemStyle extraCommand = BaseScreen.SELECT_COMMAND;

    /** The list view */
    private ScrollList listView = null;

    /**
     * Constructor
     */
    public LogEntryListPage(Vector entries)
    {
        this.entries = entries;

        // Create list
        int w = ScreenManager.getScreenWidth();
        int h = ScreenManager.getScreenHeight();

        listView = new ScrollList(
                0, 0, w, h, 4, 3, this);

        // Set as content
        setContent(listView);
        addCommand(defaultCommand);
        addCommand(reportCommand);
        if (Features.isEnabled())
        {
            addCommand(extraCommand);
        }
    }
    
    public final void setSize(int width, int height)
    {
        listView.setBounds(0, 0, width, height, 4, 3);
    }
    
    public final void addComponent(Graphics context)
    {
        paintScreen(context);
    }
    
    /**
     * {@inheritDoc}
     */
    public final void handleCommand(ItemStyle cmd)
    {
        // (1) Current list view
        if (cmd == extraCommand)
        {
            showWidget(listView);
        }
        
        else
            // Pass along
            super.handleCommand(cmd);
    }
    
    // From DataSource interface
    /**
     * {@inheritDoc}
     */
    public final Object getItem(int index)
    {
        return entries.elementAt(index);
    }
    
    /**
     * {@inheritDoc}
     */
    public final BaseScreen selectItem(Widget caller)
    {
        // Open as a text page view
        int row = listView.getSelectedRow();
        String entry = (String) entries.elementAt(row);
        
        // Send to our TextPage command
        TextPageCommand command = new TextPageCommand();
        command.setStringProperty("text", entry);
        ScreenManager.getInstance().executeCommand(command);
        
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    public final String getLabel(int index, ItemFormat format)
    {
        String entry = (String) entries.elementAt(index);
        return entry;
    }
    
    /**
     * {@inheritDoc}
     */
    public final Object getValue(
            ScrollList listView, int part, int state, int index)
    {
        // Force label
        return null;
    }
    /**
     * {@inheritDoc}
     */
    public final int getCount()
    {
        return entries != null ? entries.size() : 0;
    }
}
