package com.garmin.obn.client.ui.contacts;

import com.garmin.obn.client.menu.ConditionalAction;
import com.garmin.obn.client.menu.ContainerListener;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.ItemSource;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.ProgressPage;
import com.garmin.obn.client.menu.Component;
import com.garmin.obn.client.menu.IntTriple;
import com.garmin.obn.client.menu.ScrollList;
import com.garmin.obn.client.menu.ValueListener;
import com.garmin.obn.client.i18n.Resources;

import java.util.Vector;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * The command that presents a list of all of the contact lists if the user has multiple or
 * opens the single list directly if only one exists.
 */
public class ContactsMenuCommand extends Page implements ItemSource, ContainerListener {
    // =========================================================================
    // Section: Static Data
    // =========================================================================
    /**
     * The id of the page that was current when the contact list was opened;
     * leaving that page closes the contact list.
     */
    static String pageId;

    // =========================================================================
    // Section: Instance Data
    // =========================================================================
    /** The names of the available contact lists */
    private Vector contacts;

    /** The open contact list */
    private ContactList contactList;

    /** Contact selection value listener */
    private ValueListener owner;
    
    // =========================================================================
    // Section: Constructors
    // =========================================================================
    /** Constructor. */
    public ContactsMenuCommand() {
    }
    
    /**
     * Constructor for creating the contacts menu command.
     * 
     * @param listener
     *            the listener that is notified on valued change.
     */
    public ContactsMenuCommand(ValueListener listener) {
        owner = listener;
    }
    
    // =========================================================================
    // Section: Page Overrides
    // =========================================================================
    /**
     * Called to start the actual contacts lookup for the contact source.
     *
     * @return the progress page screen that looks up the source
     */
    public final ContainerPanel createScreen() {
        // Start the thread that actually does the opening of the pim
        ContactSearchThread searcher = new ContactSearchThread(this);
        ProgressPage progressPage = new  ProgressPage(searcher,
                                                      Resources.translate(
                                                          "TXT_OPENING_CONTACT"));
        // The searcher gets the progress page as its callback connection after the page is built
        // around it.
        searcher.progressPage = progressPage;

        return progressPage;
    }


    /**
     * Looks up the contact lists. With a single list the list is opened
     * directly, otherwise the lists are offered for selection.
     *
     * @param monitor
     *            the connection back to the progress page
     *
     * @return the new page to be shown, or null if the single list was opened
     */
    private ContainerPanel buildContactsMenu(ConditionalAction monitor) {
        try {
            // The names are kept in the field because the ItemSource methods below index into
            // them.
            contacts = PimAssistant.getSupportedPimListNames();
            int contactCnt = contacts.size();

            // If there are no contacts, show a message
            if (contactCnt == 0) {
               // The monitor is completed before the message page is returned.
               monitor.runCallback();
                return new PagedListPanel(Resources.translate("TXT_NO_CONTACTS"),
                                          BACK_COMMAND);
            }

            // Only one list, so open it directly
            if (contactCnt == 1) {
               // With a single list the monitor is passed on to showContacts, so it is not
               // completed here, and null signals that no page should be returned.
               openContactList((String)contacts.firstElement(), monitor);
               return null;
            }

            // We got a list now show the contacts sources
            monitor.runCallback();
            return new GridMenuPage(this, true, false, null);

        } catch (PIMException ex) {
            return new PagedListPanel(Resources.translate("TXT_CONTACTS_FAILURE"),
                                      BACK_COMMAND);
        } catch (RuntimeException rt) {
            // The access exception is matched by class name since the class
            // may not exist on the device
            if (!(rt instanceof SecurityException || 
                 rt.getClass().getName().equals("net.rim.device.api.system.ControlledAccessException"))) {
            	
            	// If it is not one of these it should be thrown
            	throw rt;
            }
            // Access to the contacts was denied
            return new PagedListPanel(Resources.translate("TXT_CONTACTS_ACCESS_DENIED"),
                                      BACK_COMMAND);
        }
    }

    /**
     * Opens the contact list and shows the contacts that exist under that
     * list. The command listens to page changes so that the contact list is
     * closed when the current page is left.
     *
     * @param listSource
     *            the name of the contact list to open
     * @param monitor
     *            the monitor for progress completion
     */
    private void openContactList(String listSource, ConditionalAction monitor) throws PIMException {
        try {
            // Capture the id of the current page, giving it one if it has none
            final ContainerPanel panel = PageManager.getCurrentPage();
            // The page title serves as its id. A blank title is replaced with a fixed id so that
            // onScreenLeave can match the page later.
            final String currentId = panel.getTitle();
            if (currentId == null || currentId.length() <= 0) {
                panel.setTitle("com.garmin.obn.client.ui.contacts.pageid");
                pageId = "com.garmin.obn.client.ui.contacts.pageid";
            } else { 
               pageId = currentId;
            }
            
            // Open the contact list for reading and writing
            contactList =
                (ContactList)PIM.getInstance().openPIMList(
                PIM.CONTACT_LIST,
                PIM.READ_WRITE,
                listSource);
            
            PimAssistant.showContacts(contactList, monitor, owner);
            
            // The page listener is added only after the list opened and its contacts were shown.
            PageManager.addListener(this);
        } catch (PIMException pex) {
            // On failure the list is closed and the listener removed before the exception is
            // rethrown.
            closeContactList();
            throw pex;
        } catch (SecurityException sex) {
            closeContactList();
            throw sex;
        }
    }
    
    /** Closes the contact list. */
    private void closeContactList() {
        try {
            PageManager.removeListener(this);
            
            // contactList is still null if openPIMList threw.
            if (contactList != null) {
                contactList.close();
            }
        } catch (PIMException pex) {
        	// There isn't anything we can do here if it fails.
        }
    }

    // =========================================================================
    // Section: Implementation of the ItemSource interface
    // =========================================================================
    /**
     * Get the item from the list associated with the given index.
     */
    public final Object getItem(int index) {
        return contacts.elementAt(index);
    }
    
    /**
     * Creates a view for the entry at the given position.
     * 
     * @param divider
     *            the list the entry is being created for
     * @param cluster
     *            the cluster of the entry
     * @param row
     *            the row of the entry
     * @param col
     *            the column of the entry
     * 
     * @return always null
     */
    public final Object createView(ScrollList divider, int cluster, int row, int col) {
        // Not used for simple items
        return null;
    }

    /**
     * Extracts the label of the entry at the given index.
     * 
     * @param valueIndex
     *            the index of the value to extract a label for
     * @param key
     *            not used
     * 
     * @return the label that matches the value at the given index
     */
    public final String getLabel(int valueIndex, final IntTriple key) {
        return (String)contacts.elementAt(valueIndex);
    }

    
    /**
     * Gets the number of entries.
     * 
     * @param window
     *            the list being filled
     * 
     * @return the number of contact lists
     */
    public final int getRowCount(ScrollList window) {
        return contacts.size();
    }

    /**
     * Opens the contact list selected in the given component.
     * 
     * @param src
     *            the source component that is stimulating the item source to
     *            create a command for it
     * 
     * @return always null, the pages are shown directly
     */
    public final Page getCommand(Component src) {
        ScrollList select = (ScrollList)src;

        int idx = select.getSelectedIndex();
        
        try {
            String source = (String)contacts.elementAt(idx);
            ContactSearchThread searcher = new ContactSearchThread(this, source);
            ProgressPage progressPage = new  ProgressPage(searcher,
                                                          Resources.translate(
                                                              "TXT_OPENING_CONTACT"));
            searcher.progressPage = progressPage;

            // The search runs behind a popup progress page, so this method returns null and no
            // page is pushed through the return value.
            PageManager.showPopup(progressPage);
        } catch (SecurityException ex) {
            PageManager.pushPage(new PagedListPanel(Resources.translate("TXT_CONTACTS_FAILURE"),
                                                    BACK_COMMAND));
        }

        return null;
    }

    // =========================================================================
    // Section: ContainerListener Implementation
    // =========================================================================
    /**
     * Handled the same way as leaving a container.
     * 
     * @param c
     *            the container that is entered
     */
    public final void onScreenEnter(com.garmin.obn.client.menu.ContainerPanel c) {
        // Entering and leaving are handled alike, so the list is closed whenever the page whose
        // title matches pageId appears or disappears.
        onScreenLeave(c);
    }

    /**
     * Closes the contact list when the page that was current on opening it
     * is left.
     * 
     * @param c
     *            the container that is left
     */
    public final void onScreenLeave(com.garmin.obn.client.menu.ContainerPanel c) {
        String title = c.getTitle();
        // pageId is static and shared by every instance. It is set in openContactList before this
        // listener is registered.
        if (!pageId.equals(title)) {
            return;
        }

        closeContactList();
    }

    /** Builds the contacts menu of the given command. */
    static ContainerPanel createMenuFor(ContactsMenuCommand command, ConditionalAction monitor) {
        return command.buildContactsMenu(monitor);
    }

    /** Opens the given contact list through the given command. */
    static void openListFor(ContactsMenuCommand command, String listSource,
                            ConditionalAction monitor) throws PIMException {
        command.openContactList(listSource, monitor);
    }
}
