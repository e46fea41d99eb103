package com.garmin.obn.client.ui.contacts;

import com.garmin.obn.client.menu.ConditionalAction;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.i18n.Resources;

import java.io.InputStream;

import javax.microedition.pim.PIMException;

import unnamed.PoolTask;
import unnamed.Loadable;

/**
 * Task that loads the contact lists away from the UI thread while a progress page is shown.
 */
final class ContactSearchThread extends PoolTask implements Loadable {
    private final String name;
    /**
     * Cleared by reset() and reported by isReady().
     */
    private boolean running;
    /**
     * Read when run() starts, so it has to be set before the task runs.
     */
    ProgressPage progressPage;
    private final ContactsMenuCommand command;

    /**
     * Creates a task for the default contact menu.
     *
     * @param command Reference to the command that created this task.
     */
    public ContactSearchThread(ContactsMenuCommand command) {
        this(command, null);
    }

    /**
     * Creates a task for the contact list with the given name.
     *
     * @param command Reference to the command that created this task.
     * @param name    The name of the contact list to open.
     */
    public ContactSearchThread(ContactsMenuCommand command, String name) {
        this.command = command;
        this.running = true;
        this.name = name;
    }

    /**
     * Marks the task as no longer running. Doesn't actually stop the thread.
     */
    public final void reset() {
        running = false;
    }

    /**
     * @return True if the task should continue, or false.
     */
    public final boolean isReady() {
        return running;
    }

    /**
     * Not used by this task.
     */
    public final void load(InputStream in) {}

    /**
     * Builds the contact menu or opens the named list.
     */
    public final void run() {
        try {
            // Pauses 100 ms before loading. An interruption only ends the pause early.
            Thread.sleep(100);
        }
        catch (InterruptedException e) {}

        ConditionalAction progressAction = new ConditionalAction(progressPage, this);

        if (name == null) {
            // With no name, builds the list-choice menu. A null menu pushes nothing.
            ContainerPanel menu = ContactsMenuCommand.createMenuFor(command, progressAction);
            if (menu != null) {
                PageManager.pushPage(menu);
            }
        }
        else {
            try {
                ContactsMenuCommand.openListFor(command, name, progressAction);
            }
            catch (PIMException e) {
                String message = Resources.translate("TXT_CONTACTS_FAILURE");
                PagedListPanel panel = new PagedListPanel(message, Page.BACK_COMMAND);
                PageManager.pushPage(panel);
            }
            catch (RuntimeException e) {
                // The platform exception is matched by class name, so its class is not needed to
                // compile or run. Either way the exception is rethrown after the page is pushed.
                // Other runtime exceptions show no page.
                if (e instanceof SecurityException || e.getClass().getName().equals("net.rim.device.api.system.ControlledAccessException")) {
                    String message = Resources.translate("TXT_CONTACTS_ACCESS_DENIED");
                    PagedListPanel panel = new PagedListPanel(message, Page.BACK_COMMAND);
                    PageManager.pushPage(panel);
                }
                throw e;
            }
        }
    }
}
