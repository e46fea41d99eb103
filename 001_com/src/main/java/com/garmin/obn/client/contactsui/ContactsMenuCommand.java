package com.garmin.obn.client.contactsui;

import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.IntTriple;
import com.garmin.obn.client.ui.ItemSource;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.ProgressBar;
import com.garmin.obn.client.ui.ScreenListener;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollList;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.ui.Widget;

import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

import unnamed.Resources;

/**
 * Creates a menu of all of the contact lists available to this application.
 *
 */
public class ContactsMenuCommand extends BaseCommand
    implements ScreenListener, ItemSource
{
    /** Names of the usable contact lists. */
    private Vector listNames;

    /** Access to PIM. */
    private PIM pim;

    /** Contact list.  */
    private ContactList contactList;

    /** Temp page identifier for contact list pages. */
    static String pageId;

    /**
     * Creates the screen to open the contacts.
     *
     * @return progress screen shown while the contacts are opened
     */
    public final ListScreen createScreen()
    {
        // The task reports its outcome through resultTarget, so the progress bar is linked to it
        // before the bar is returned as the screen.
        ContactLookupTask task = new ContactLookupTask(this);
        ProgressBar pb = new ProgressBar(task,
                   Resources.translate("TXT_OPENING_CONTACT"));
        task.resultTarget = pb;
        return pb;
    }

    /**
     * Creates the menu for all of the contact lists.
     * Each contact list has an API with which to access items.
     * @param callback for call to phone
     * @return menu of contact lists, a message screen, or null if a single list was opened
     */
    private ListScreen openContacts(final ContactSelection callback)
    {
        try {
            // Get instance of PIM.
            pim = PIM.getInstance();
            // String names[], names of contact lists.
            String names[] = pim.listPIMLists(PIM.CONTACT_LIST);
            // int nNames, number of contact lists in names.
            int nNames = names.length;
            // Each list is opened read-only only to test its fields. A list is kept only if it
            // supports ADDR or FORMATTED_ADDR, and also NOTE.
            listNames = new Vector(nNames);
            for (int i = 0; i < nNames; i++) {
                // PIMList contacts, current contact list.
                PIMList contacts = pim.openPIMList(
                    PIM.CONTACT_LIST, PIM.READ_ONLY, names[i]);
                try {
                    // Accept lists that support an address field and notes.
                    if (contacts.isSupportedField(Contact.ADDR) ||
                        contacts.isSupportedField(Contact.FORMATTED_ADDR)) {
                        if (contacts.isSupportedField(Contact.NOTE)) {
                            listNames.addElement(names[i]);
                        }
                    }
                } finally {
                    // Closing in finally keeps a list from staying open when isSupportedField
                    // throws.
                    contacts.close();
                }
            }

            // Handle the different situations
            ListScreen screen = null;
            int c = listNames.size();
            // No usable list gives a message screen, and several give a menu. With exactly one,
            // null is returned, because openContactList shows the contacts itself and
            // showContactList calls refresh().
            if (c == 0) {
                callback.refresh();
                screen = new ScrollableList(Resources.translate("TXT_NO_CONTACTS"),
                                            backCommand);
            } else if (c == 1) {
                // Only one usable list: open it directly.
                openContactList((String) listNames.elementAt(0), callback);
            } else {
                callback.refresh();
                // This object is the menu's ItemSource, so its rows are the names in listNames.
                screen = new MenuScreen(this, true, false, null);
            }
            return screen;
        } catch (PIMException p) {
            // Any PIM failure while listing or testing the lists ends in a failure message instead
            // of an exception.
            return new ScrollableList(Resources.translate(
                "TXT_CONTACTS_FAILURE"),
                backCommand);
        } catch (RuntimeException r) {
            // On BlackBerry, denied contact access raises a ControlledAccessException,
            // a runtime exception that is recognised by its class name.
            if(r instanceof SecurityException ||
               r.getClass().getName().equals("net.rim.device.api.system.ControlledAccessException")){
                // Denied access becomes a message. Other runtime exceptions are rethrown
                // unchanged.
                return new ScrollableList(Resources.translate(
                    "TXT_CONTACTS_ACCESS_DENIED"),
                    backCommand);
            }

            // Not something we handle
            throw r;
        }

    }

    /**
     * Opens the contact list passed in and creates a menu of the contents
     * of the contact list.
     *
     * @param name name of contact list
     * @param callback the selection callback
     */
    private void openContactList(final String name, final ContactSelection callback)
        throws PIMException
    {
        try {
            // Remember the current screen's title as page id, giving it one if it has none.
            ListScreen back = ScreenManager.getCurrentBar();
            // pageId records the screen that was current when the list was opened, and onExit
            // closes the list when that screen shows again. A null or empty title is replaced with
            // a fixed one, so pageId always matches a real title.
            String title = back.getTitle();
            if (title != null && title.length() > 0) {
                pageId = title;
            } else {
                back.setTitle("com.garmin.obn.client.contactsui.pageid");
                pageId = "com.garmin.obn.client.contactsui.pageid";
            }
            // The list is opened read-write and left open while its contacts are shown. It is
            // closed in closeContactList, on failure or when the pageId screen returns.
            contactList = (ContactList) pim.openPIMList(
                PIM.CONTACT_LIST, PIM.READ_WRITE, name);
            com.garmin.obn.client.contactsui.PimAssistant.showContactList(contactList, callback);
            // The listener is registered only after the contacts are shown, and closeContactList
            // removes it again.
            ScreenManager.addListener(this);
        } catch (PIMException e) {
            // A partly opened list is closed before the failure is passed to the caller.
            closeContactList();
            throw e;
        } catch (SecurityException e) {
            closeContactList();
            throw e;
        }
    }

    /**
     * Closes the contact list.
     */
    private void closeContactList()
    {
        try {
            ScreenManager.removeListener(this);
            if (contactList != null) {
                contactList.close();
            }
        } catch (PIMException pe) {
            // nothing to do if closing fails
        }
    }

    public final Object getItemData(
        final ScrollList list, final int index)
    {
        // List names have no icon.
        return null;
    }

    public final String getItemText(
        final ScrollList list, final int index, final IntTriple tabPoints)
    {
        return (String) listNames.elementAt(index);
    }

    public final int getItemType(final ScrollList list)
    {
        // Here getItemType gives the number of rows, one per usable list name.
        return listNames.size();
    }

    public final BaseCommand resolve(final Widget menu)
    {
        // The chosen list is opened in a task behind an overlay progress bar. Null is returned
        // because the bar and the task decide what is shown next.
        int ndx = ((ScrollList) menu).getSelectedIndex();
        try {
            String name = (String) listNames.elementAt(ndx);
            ContactLookupTask task = new ContactLookupTask(this,name);
            ProgressBar pb = new ProgressBar(task,
                                             Resources.translate("TXT_OPENING_CONTACT"));
            task.resultTarget = pb;
            ScreenManager.showOverlayBar(pb);
        } catch (PIMException e) {
            ScreenManager.pushBar(new ScrollableList(Resources.translate(
                                                         "TXT_CONTACTS_FAILURE"),
                                                     backCommand));
        } catch (SecurityException e) {
            ScreenManager.pushBar(new ScrollableList(Resources.translate(
                                                         "TXT_CONTACTS_FAILURE"),
                                                     backCommand));
        }
        return null;
    }


    // Screen Listener
    public final void onEnter(final ListScreen screen)
    {
        // Entering and leaving are handled alike: the open list is closed whenever the pageId
        // screen passes by.
        onExit(screen);
    }
    public final void onExit(final ListScreen screen)
    {
        String title = screen.getTitle();
        // A title equal to pageId means navigation is back at the screen the list was opened from.
        if (pageId.equals(title)) {
            closeContactList();
        }
    }

    /**
     * Opens the contact lists for the given command.
     */
    static ListScreen openContactsOf(final ContactsMenuCommand cmd, final ContactSelection callback)
    {
        // These static accessors let other classes in the package reach the private open methods.
        return cmd.openContacts(callback);
    }


    /**
     * Open the specified contact list and populate a screen accordingly.
     *
     * @param pimList The Pim list to open
     * @param callback The selection callback when the contact finally selected
     */
    static void openContactListOf(final ContactsMenuCommand cmd, final String pimList, final ContactSelection callback)
        throws PIMException
    {
        cmd.openContactList(pimList, callback);
    }

}
