package com.garmin.obn.client.contactsui;

import com.garmin.obn.client.ui.ActivationScreen;
import com.garmin.obn.client.ui.BaseCommand;
import com.garmin.obn.client.ui.ListScreen;
import com.garmin.obn.client.ui.MenuScreen;
import com.garmin.obn.client.ui.ScreenManager;
import com.garmin.obn.client.ui.ScrollableList;
import com.garmin.obn.client.locationui.LocationActionMenu;
import com.garmin.obn.client.sys.AppConfig;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;

import unnamed.LocaleSupport;
import unnamed.PostalAddress;
import unnamed.Resources;
import unnamed.SettingKeys;
import unnamed.SysPageSettings;
import unnamed.UserProfile;

/**
 * Class to remove the PIM-Access and platform dependencies from the
 * rest of the application.  A specific implementation may be loaded by
 * class name; otherwise the default one is used.
 */
public class PimAssistant
{
    /** The instance to be used by the application. */
    private static final PimAssistant instance;

    static {
        PimAssistant assistant;
        // A replacement implementation is loaded by class name, and the default is used when
        // loadInstance returns null.
        if ((assistant = (PimAssistant) LocaleSupport.loadInstance(
             "com.garmin.obn.client.contactsui.PimAssistant")) == null){
                 assistant = new PimAssistant();
        }
        instance = assistant;
    }

    /**
     * Shows the contacts of the given list.
     *
     * @param list ContactList
     * @param callback to signal that the menu selection has/is displayed
     */
    protected static void showContactList(final ContactList list,
        final ContactSelection callback)
    {
        try {
            // int nameField, address or formatted address field.
            int nameField;
            // ADDR is preferred, and FORMATTED_ADDR is used otherwise. A list reaches this point
            // only if it supports one of them.
            if (list.isSupportedField(Contact.ADDR)) {
                nameField = Contact.ADDR;
            } else {
                nameField = Contact.FORMATTED_ADDR;
            }
            Enumeration e = list.items();
            // Vector contacts, collect ContactFieldValues here.
            Vector contacts = new Vector();
            // Reading stops as soon as the callback is disabled. In that case nothing is shown and
            // refresh() is not called.
            while (e.hasMoreElements() && callback.isEnabled()) {
                // ContactFieldValues cfv, collects the current contact.
                ContactFieldValues cfv = new ContactFieldValues(
                    (Contact) e.nextElement(),
                    nameField, Contact.NOTE);
                contacts.addElement(cfv);
            }
            if (!callback.isEnabled()) {
                return;
            }

            callback.refresh();
            if (contacts.size() == 0) {
                ScreenManager.pushBar(new ScrollableList(Resources.translate(
                    "TXT_NO_CONTACTS"),
                    BaseCommand.backCommand));
                return;
            }
            MenuScreen screen = new MenuScreen(new com.garmin.obn.client.contactsui.ContactListModel(contacts),
                true, false, null);
            // This title is the tag that showContactMenu looks for to return to the contact list.
            // ContactListModel gives its per-contact menu the same title.
            screen.setTitle("com.garmin.obn.client.contactsui.contact");
            ScreenManager.pushBar(screen);
        } catch (Exception e) {
            ScreenManager.pushBar(new ScrollableList(Resources.translate(
                "TXT_CONTACTS_FAILURE"),
                BaseCommand.backCommand));
        }
    }

    /**
     * Shows the contact menu.
     *
     * @param profile location profile to display in the command
     * @param contact of the selected contact
     * @param addrIndex index of address selected
     */
    static void showContactMenu(final UserProfile profile,
                                final ContactFieldValues contact,
                                final int addrIndex)
    {
        // Hashtable props, gets contact and addrIndex.
        Hashtable props = new Hashtable();
        // CallMenuCommand and ChangeLocationCommand read these entries back by the same keys.
        props.put("addrIndex", new Integer(addrIndex));
        props.put("contact", contact);
        profile.setSupplementalProps(props);

        // LocationActionMenu menu, command menu for the contact.
        LocationActionMenu menu;
        // With more than one note, the number is picked in a multi-call menu (CallMenuCommand).
        // With exactly one, it becomes the profile's phone. With none, no phone is set.
        if (contact.countNotes() > 1) {
            // If more than one Phone number, then create a menu to select which one to call
            menu = new LocationActionMenu(
                profile, "menu.location_detail_contact_multi_call");
        } else {
            if (contact.countNotes() == 1) {
                // If only one phone number, set it as the destination so the menu contains the call symbol
                String phone = contact.getNote(0);
                profile.setPhoneDisplay(phone);
                profile.setPhone(phone);
            }
            menu = new LocationActionMenu(
                profile, "menu.location_detail_contact");
        }

        // If the contact screen is current, the menu is pushed on top. Otherwise the stack is
        // popped back to it; if that fails, the pageId screen is used instead. The menu then
        // replaces the current screen, so repeated lookups do not stack menus.
        if ("com.garmin.obn.client.contactsui.contact".equals(
            ScreenManager.getCurrentBar().getTitle())) {

            ScreenManager.pushBar(menu);

        } else {
            ScreenManager.popToTag("com.garmin.obn.client.contactsui.contact");

            if (!"com.garmin.obn.client.contactsui.contact".equals(
                ScreenManager.peekBar().getTitle())) {

                if (ContactsMenuCommand.pageId.equals(
                    ScreenManager.getCurrentBar().getTitle())) {
                    ScreenManager.pushBar(menu);
                    return;
                }
                ScreenManager.popToTag(ContactsMenuCommand.pageId);
            }

            ScreenManager.setCurrentBar(menu);
        }
    }

    /**
     * Shows the addresses in a menu.
     *
     * @param item contains location info taken from the contact
     */
    protected static void showAddresses(
        final ContactFieldValues item)
    {
        // int addrs[], list of attribute codes for every address in the contact.
        int addrs[] = item.getSupportedAttributes2();
        // Only the first ATTR_NONE is removed, and only when there is more than one attribute. For
        // example, {ATTR_NONE, HOME, WORK} becomes {HOME, WORK}.
        ListScreen screen;
        int cnt = addrs.length;
        if (cnt > 1) {
            // only do this adjustment if there is still more than one
            for (int j = 0; j < cnt; j++) {
                if (addrs[j] == Contact.ATTR_NONE) {
                    int a2[] = new int[cnt - 1];
                    System.arraycopy(addrs, 0, a2, 0, j);
                    System.arraycopy(addrs, j + 1, a2, j, cnt - 1 - j);
                    addrs = a2;
                    cnt = addrs.length;
                    break;
                }
            }
        }
        if (cnt <= 1) {
            // If only one address, then proceed to the address query page
            int addr = (cnt == 0 ? 0 : addrs[0]);
            ScrollableList sl = new ScrollableList(Resources.translate(
                "TXT_NO_ADDRESS_ONE"),
                ContactAddressCommand.forCallAddress(item, addr));
            sl.addObserver(BaseCommand.backCommand);
            sl.setEnabled(false);
            screen = sl;
        } else {
            ActivationScreen screenA = new ActivationScreen(Resources.translate(
                "TXT_NO_ADDRESS_MULTI"),
                new AddressMenuModel(item, addrs));
            screenA.addObserver(BaseCommand.backCommand);
            screen = screenA;
        }

        ScreenManager.pushBar(screen);
    }

    /**
     * Shows the location menu for an address of a contact, or offers
     * to look the address up when no valid location is stored.
     *
     * @param contact contact info
     * @param index local index in an array
     */
    protected static void dialAddress(
        final ContactFieldValues contact, final int index)
    {
        // The extras hold latitude [0], longitude [1], a hash [2] and a fourth value [3]. When the
        // recomputed hash matches, the stored location still fits the address and the menu is
        // shown without a new lookup.
        if (contact.hasExtras(index)) {
            // String extras[], stored location information of the address
            String extras[] = contact.getExtras(index);
            // String lat, latitude.
            String lat = extras[0];
            // String lon, longitude.
            String lon = extras[1];
            // String hash, checks that the stored location still fits the address.
            String hash = contact.computeHash(index, lat, lon);
            if (hash.equals(extras[2])) {
                // UserProfile profile, new profile for the contact.
                UserProfile profile = new UserProfile(contact.getDisplayName());
                profile.setKind(UserProfile.KIND_CONTACT);
                if (contact.isFormatted()) {
                    // A formatted address is a single text value, so it fills only the first field
                    // of the PostalAddress.
                    profile.setAddress(new PostalAddress(contact.getValue(index),
                        null, null, null, null, 1));
                } else {
                    profile.setAddress(contact.getEntry(index));
                }
                profile.setLatitude(lat);
                profile.setLongitude(lon);

                showContactMenu(profile, contact, index);
            } else {
                // On a hash mismatch, integer latitude, longitude and extras[3] mean the address
                // changed since it was located, and the user is asked to resolve the conflict. Any
                // value that fails to parse marks the extras as corrupt, and a new lookup is
                // offered.
                try {
                    Integer.parseInt(lat);
                    Integer.parseInt(lon);
                    Integer.parseInt(extras[3]);
                    final ConflictResolutionHandler handler = new ConflictResolutionHandler(contact, index, lat, lon);
                    // ActivationScreen, pop-up to warn that the field was changed.
                    ActivationScreen as = new ActivationScreen(Resources.translate(
                        "TXT_OUT_OF_SYNC_OPTION"),
                        handler);
                    as.addObserver(BaseCommand.backCommand);
                    ScreenManager.pushBar(as);
                } catch (NumberFormatException e) {
                    // The stored extras are invalid: offer to look the address up again
                    BaseCommand action;
                    if (contact.isFormatted()) {
                        action = new ContactAddressAction(contact, index);
                    } else {
                        action = ContactAddressCommand.forAddressWithInfo(contact, index);
                    }
                    // String, pop-up to warn a corrupted entry.
                    String msg = Resources.translate(
                        "TXT_OUT_OF_SYNC_INVALID");
                    ScrollableList as = new ScrollableList(msg, action);
                    // With command support, the back command observes the screen. Without it, the
                    // screen takes input itself.
                    if (SysPageSettings.isCommandSupport()) {
                        as.addObserver(BaseCommand.backCommand);
                    } else {
                        as.setAcceptsInput(true);
                    }
                    as.setEnabled(false);
                    ScreenManager.pushBar(as);
                    return;
                }
            }
        } else {
            BaseCommand action;
            if (contact.isFormatted()) {
                action = new ContactAddressAction(contact, index);
            } else {
                action = ContactAddressCommand.forAddressWithInfo(contact, index);
            }

            // With map set 3, a structured address whose country is non-empty and does not start
            // with "au" (case-insensitive) gets a notice before the lookup. "AU" and "Australia"
            // pass, while "New Zealand" gets the notice.
            int version = AppConfig.getInteger(SettingKeys.mapSetKey).intValue();
            if (version == 3 && !contact.isFormatted()) {
                PostalAddress addr = contact.getEntry(index);
                String cntry = addr.getCountryName().toLowerCase();
                if (!(cntry.length() == 0 || cntry.startsWith("au"))) {
                    String txt = Resources.translate(
                        "TXT_SENSIS_NOT_IN_AUSTRALIA");
                    ScrollableList al = new ScrollableList(txt, action);
                    al.setEnabled(false);
                    if (SysPageSettings.isCommandSupport()) {
                        al.addObserver(BaseCommand.backCommand);
                    }
                    ScreenManager.pushBar(al);
                    return;
                }
            }

            String txt = Resources.translate(
                "TXT_GEO_LOCATION");
            ScrollableList al = new ScrollableList(txt, action);
            if (SysPageSettings.isCommandSupport()) {
                al.addObserver(BaseCommand.backCommand);
            } else {
                al.setAcceptsInput(true);
            }
            al.setEnabled(false);
            ScreenManager.pushBar(al);
        }
    }
}
