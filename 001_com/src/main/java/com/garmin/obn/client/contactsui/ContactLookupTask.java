/*
 * Runs a pooled background job that opens the contacts UI. After a short pause, run either opens
 * the whole contact screen or looks up a contact list by key. Both paths get a ContactSelection
 * built from resultTarget and this task, so after cancel that selection's isEnabled returns false.
 */
package com.garmin.obn.client.contactsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;

import java.io.InputStream;

import javax.microedition.pim.PIMException;

import unnamed.Loadable;
import unnamed.PooledTask;
import unnamed.Resources;

final class ContactLookupTask extends PooledTask implements Loadable {
    private final ContactsMenuCommand menuCommand;
    private final String lookupKey;
    /**
     * Starts true and only cancel clears it; isActive reports it to the ContactSelection created
     * in run.
     */
    private boolean running;
    /**
     * Not assigned in this class; whatever it holds when run executes goes to ContactSelection,
     * whose refresh finishes it if it is non-null.
     */
    ProgressBar resultTarget;

    /**
     * Create a task that opens the contacts.
     *
     * @param menuCommand menu command that opens the contacts
     */
    public ContactLookupTask(ContactsMenuCommand menuCommand) {
        this(menuCommand, null);
    }

    /**
     * Constructor that takes a specified lookup key string.
     * @param menuCommand menu command that opens the contacts
     * @param lookupKey key for contact lookups
     */
    public ContactLookupTask(ContactsMenuCommand menuCommand,
            String lookupKey) {
        this.menuCommand = menuCommand;
        this.running = true;
        this.lookupKey = lookupKey;
    }

    @Override
    public void cancel() {
        this.running = false;
    }

    @Override
    public boolean isActive() {
        return running;
    }

    public void load(InputStream in) {
    }

    @Override
    public void run() {
        try {
            // An interrupt only cuts the 100 ms delay short; the lookup still runs.
            Thread.sleep(100);
        } catch (InterruptedException ie) {
            // Run immediately
        }
        ListScreen l1;
        ContactSelection selection = new ContactSelection(resultTarget, this);
        // A null key, as from the one-argument constructor, opens the contacts screen; a null
        // screen is not pushed.
        if (this.lookupKey == null) {
            l1 = ContactsMenuCommand.openContactsOf(this.menuCommand, selection);
            if (l1 != null) {
                ScreenManager.pushBar(l1);
            }
        } else {
            try {
                ContactsMenuCommand
                        .openContactListOf(this.menuCommand, lookupKey,
                                selection);
            } catch (PIMException pe) {
                ScreenManager.pushBar(new ScrollableList(
                        Resources.translate("TXT_CONTACTS_FAILURE"),
                        BaseCommand.backCommand));
            } catch (RuntimeException re2) {
                // The platform access exception is matched by class name, so no compile-time
                // reference to it is needed. Every runtime exception is rethrown after any error
                // screen, while a PIMException ends here.
                if (re2 instanceof SecurityException ||
                        re2.getClass().getName().equals(
                                "net.rim.device.api.system.ControlledAccessException")) {
                    ScreenManager.pushBar(new ScrollableList(
                            Resources.translate("TXT_CONTACTS_ACCESS_DENIED"),
                            BaseCommand.backCommand));
                }
                throw re2;
            }
        }
    }
}
