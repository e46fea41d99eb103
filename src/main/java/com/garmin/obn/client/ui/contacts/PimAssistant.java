/*
 * Bridges the javax.microedition.pim contact API to the menu pages. It finds contact lists that
 * can hold addresses and notes, loads a list into ContactFieldValues cards and shows them. For a
 * chosen card and address it decides between showing stored coordinates, offering a sync conflict
 * choice, or prompting a geocoding lookup. Every path ends by pushing or popping pages through
 * PageManager rather than returning a result. showContactMenu is the common end point: it attaches
 * the card and address index to the place and places a location detail form relative to the
 * contact list page.
 */
package com.garmin.obn.client.ui.contacts;

import com.garmin.obn.client.menu.ConditionalAction;
import com.garmin.obn.client.menu.GridMenuPage;
import com.garmin.obn.client.menu.ActivationPage;
import com.garmin.obn.client.menu.ContainerPanel;
import com.garmin.obn.client.menu.PagedListPanel;
import com.garmin.obn.client.menu.Page;
import com.garmin.obn.client.menu.PageManager;
import com.garmin.obn.client.menu.ValueListener;
import com.garmin.obn.client.i18n.Resources;
import com.garmin.obn.client.locationui.LocationDetailForm;
import com.garmin.obn.client.sys.SystemProperties;
import com.garmin.obn.client.syspage.SystemPageFeatures;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

import unnamed.ResourceUtil;
import unnamed.PostalAddress;
import unnamed.Place;
import unnamed.SettingKeys;

/**
 * Helpers for showing contacts from the PIM API and their addresses.
 * The instance is loaded by class name when available.
 */
public class PimAssistant {
    private static final PimAssistant instance = createInstance();

    /**
     * Asks ResourceUtil for an instance by this class's own name. A NoSuchElementException from
     * that call falls back to a plain PimAssistant.
     */
    private static PimAssistant createInstance() {
        try {
            return (PimAssistant) ResourceUtil.loadInstance("com.garmin.obn.client.ui.contacts.PimAssistant");
        }
        catch (NoSuchElementException e) {
            return new PimAssistant();
        }
    }


    /**
     * Returns the names of contact lists that support a structured or formatted address and also a
     * note; other lists are skipped. Each list is opened read-only just to test its fields and is
     * closed in the finally block even if a check throws. A PIMException from listing or opening
     * ends the whole scan and reaches the caller.
     */
    static Vector getSupportedPimListNames() throws PIMException {
        PIM pim = PIM.getInstance();
        String[] list = pim.listPIMLists(PIM.CONTACT_LIST);
        Vector result = new Vector(list.length);

        for (int i = 0, count = list.length; i < count; ++i) {
            PIMList pimList = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, list[i]);
            try {
                if (pimList.isSupportedField(Contact.ADDR) || pimList.isSupportedField(Contact.FORMATTED_ADDR)) {
                    if (pimList.isSupportedField(Contact.NOTE)) {
                        result.addElement(list[i]);
                    }
                }
            }
            finally {
                pimList.close();
            }
        }

        return result;
    }

    /**
     * Reads every contact into a card built on the chosen address field plus NOTE, then pushes
     * either a no-contacts message or the contact grid. The callback is checked before each
     * contact, so loading can stop partway. When its condition fails, nothing is shown and
     * runCallback is skipped. Any exception while reading or building pages becomes a failure
     * message page.
     */
    protected static void showContacts(ContactList contacts, ConditionalAction callback, ValueListener selectListener) {
        try {
            boolean addrSupported = contacts.isSupportedField(Contact.ADDR);
            // Structured ADDR wins; FORMATTED_ADDR is used only when the list lacks ADDR.
            int addrField = addrSupported ? Contact.ADDR : Contact.FORMATTED_ADDR;

            Enumeration e = contacts.items();
            Vector cardInfos = new Vector();
            while (e.hasMoreElements() && callback.isConditionMet()) {
                Contact c = (Contact) e.nextElement();
                cardInfos.addElement(new ContactFieldValues(c, addrField, Contact.NOTE));
            }
            if (!callback.isConditionMet()) {
                return;
            }
            // Reached only after every contact was read with the condition still met, and before
            // any page is pushed.
            callback.runCallback();

            int count = cardInfos.size();
            if (count == 0) {
                String message = Resources.translate("TXT_NO_CONTACTS");
                PagedListPanel dialog = new PagedListPanel(message, Page.BACK_COMMAND);
                PageManager.pushPage(dialog);
            }
            else {
                GridMenuPage list = new GridMenuPage(new ContactListModel(cardInfos), true, false, null);
                list.setTitle("com.garmin.obn.client.ui.contacts.contact");

                if (selectListener != null) {
                    list.setSelectionListener(selectListener);
                }

                PageManager.pushPage(list);
            }
        }
        catch (Exception e) {
            String message = Resources.translate("TXT_CONTACTS_FAILURE");
            PagedListPanel dialog = new PagedListPanel(message, Page.BACK_COMMAND);
            PageManager.pushPage(dialog);
            return;
        }
    }

    /**
     * Shows the location detail form for a location selected from the contact list,
     * with the call menu that fits the contact's number of entries.
     *
     * @param place    The location to show.
     * @param cardInfo Contains the raw contact information.
     * @param index    The index of the field that has the selected address.
     */
    static void showContactMenu(Place place, ContactFieldValues cardInfo, int index) {
        // Keep the contact and the selected address index with the place
        Hashtable supplementalProps = new Hashtable();
        // The card and the chosen address index travel with the place in its supplemental
        // properties.
        supplementalProps.put("addrIndex", new Integer(index));
        supplementalProps.put("contact", cardInfo);
        place.setSupplementalProps(supplementalProps);

        LocationDetailForm form;
        // The entry count picks the form menu. More than one entry gets the multi-call menu.
        // Exactly one entry is copied onto the place as both phone display and phone. Zero entries
        // get the plain menu with no phone set.
        int phoneCount = cardInfo.countEntries();
        if (phoneCount > 1) {
            form = new LocationDetailForm(place, "menu.location_detail_contact_multi_call");
        }
        else {
            if (cardInfo.countEntries() == 1) {
                String phone = cardInfo.getEntryValue(0);
                place.setPhoneDisplay(phone);
                place.setPhone(phone);
            }
            form = new LocationDetailForm(place, "menu.location_detail_contact");
        }

        // If the contact grid is on top, the form goes straight above it. Otherwise the stack is
        // unwound to the grid. If peekPage then lacks that title, the contacts menu page is the
        // anchor instead: the form is pushed when that menu is already current, else the stack is
        // popped to it. In the unwound cases the form is installed with setCurrentPage rather than
        // pushed.
        if ("com.garmin.obn.client.ui.contacts.contact".equals(PageManager.getCurrentPage().getTitle())) {
            PageManager.pushPage(form);
        }
        else {
            PageManager.popToPage("com.garmin.obn.client.ui.contacts.contact");

            if (!"com.garmin.obn.client.ui.contacts.contact".equals(PageManager.peekPage().getTitle())) {
                if (ContactsMenuCommand.pageId.equals(PageManager.getCurrentPage().getTitle())) {
                    PageManager.pushPage(form);
                    return;
                }
                PageManager.popToPage(ContactsMenuCommand.pageId);
            }

            PageManager.setCurrentPage(form);
        }
    }


    /**
     * Shows the addresses for a given contact.
     */
    protected static void showAddresses(ContactFieldValues cardInfo) {
        // Attribute values of the card. The first value 0 is removed only when more than one value
        // is present, so a lone 0 survives. Example: [3, 0, 7] finds 0 at i = 1, copies [3] and
        // then [7] into a two-slot array, giving [3, 7].
        int[] validAddrIndices = cardInfo.getSupportedAttributes();

        // Drop the entry with index 0 when there are several
        int len = validAddrIndices.length;
        if (len > 1) {
            for (int i = 0; i < len; ++i) {
                if (validAddrIndices[i] == 0) {
                    int[] addr = new int[len - 1];
                    System.arraycopy(validAddrIndices, 0, addr, 0, i);
                    System.arraycopy(validAddrIndices, i + 1, addr, i, len - 1 - i);
                    validAddrIndices = addr;
                    break;
                }
            }
        }

        len = validAddrIndices.length;
        ContainerPanel menu;
        // With two or more attributes left, a chooser opens whose rows start an add-mode lookup
        // for the picked attribute. Otherwise a single prompt adds to validAddrIndices[0], or to 0
        // when the card reported no attributes.
        if (len > 1) {
            AddressListAdapter adapter = new AddressListAdapter(cardInfo, validAddrIndices);
            String message = Resources.translate("TXT_NO_ADDRESS_MULTI");
            ActivationPage dialog = new ActivationPage(message, adapter);
            dialog.addListener(Page.BACK_COMMAND);
            menu = dialog;
        }
        else {
            String message = Resources.translate("TXT_NO_ADDRESS_ONE");
            PagedListPanel dialog = new PagedListPanel(message, AddressLookupCommand.createForAddress(cardInfo, len == 0 ? 0 : validAddrIndices[0]));
            dialog.addListener(Page.BACK_COMMAND);
            dialog.setVisible(false);
            menu = dialog;
        }
        PageManager.pushPage(menu);
    }

    /**
     * Shows one address of a card. With stored extras, the key is recomputed from the index and
     * the stored latitude and longitude. If it equals the saved key in values[2], the cached
     * coordinates open the detail menu directly. Without extras, the user is prompted to geocode
     * the address.
     */
    protected static void showContactAddress(ContactFieldValues cardInfo, int fieldIndex) {
        if (cardInfo.hasExtras(fieldIndex)) {
            String[] values = cardInfo.getParsedEntry(fieldIndex);
            String lat = values[0];
            String lon = values[1];
            String newKey = cardInfo.computeKey(fieldIndex, lat, lon);
            if (newKey.equals(values[2])) {
                String name = cardInfo.getDisplayName();

                Place place = new Place(name);
                place.setLocationSource(Place.CONTACT);
                if (cardInfo.isFormatted()) {
                    place.setAddressInfo(new PostalAddress(cardInfo.getValue(fieldIndex), null, null, null, null, 1));
                }
                else {
                    place.setAddressInfo(cardInfo.getEntry(fieldIndex));
                }
                place.setLat(lat);
                place.setLon(lon);

                showContactMenu(place, cardInfo, fieldIndex);
            }
            else {
                // On a key mismatch, the user gets a choice of how to resolve the conflict only if
                // latitude, longitude and values[3] all parse as integers. Any value that does not
                // parse, such as an empty string, lands in the catch and offers a fresh lookup
                // instead.
                try {
                    Integer.parseInt(lat);
                    Integer.parseInt(lon);
                    Integer.parseInt(values[3]);

                    ConflictResolutionHandler choiceList = new ConflictResolutionHandler(cardInfo, fieldIndex, lat, lon);
                    String message = Resources.translate("TXT_OUT_OF_SYNC_OPTION");
                    ActivationPage dialog = new ActivationPage(message, choiceList);
                    dialog.addListener(Page.BACK_COMMAND);

                    PageManager.pushPage(dialog);
                }
                catch (NumberFormatException nfe) {
                    // Cached location is invalid, fallback to lookup
                    Page action;
                    // Formatted cards get AddressDetailCommand, an update-mode lookup with no
                    // initial address. Structured cards start the query from their entry through
                    // createWithQuery. Both update the entry at fieldIndex rather than adding one.
                    if (cardInfo.isFormatted()) {
                        action = new AddressDetailCommand(cardInfo, fieldIndex);
                    }
                    else {
                        action = AddressLookupCommand.createWithQuery(cardInfo, fieldIndex);
                    }

                    String message = Resources.translate("TXT_OUT_OF_SYNC_INVALID");
                    PagedListPanel dialog = new PagedListPanel(message, action);
                    // With command support the panel gets an explicit Back command; otherwise the
                    // panel itself is made selectable.
                    if (SystemPageFeatures.hasCommandSupport()) {
                        dialog.addListener(Page.BACK_COMMAND);
                    }
                    else {
                        dialog.setSelectable(true);
                    }
                    dialog.setVisible(false);

                    PageManager.pushPage(dialog);
                }
            }
        }
        else {
            Page action;
            if (cardInfo.isFormatted()) {
                action = new AddressDetailCommand(cardInfo, fieldIndex);
            }
            else {
                action = AddressLookupCommand.createWithQuery(cardInfo, fieldIndex);
            }

            // When the map-set setting equals 3, a structured address gets a warning panel with
            // the same lookup action instead of the usual prompt. This happens when its country is
            // non-empty and is not au, aus or australia in any letter case. Example: "Australia"
            // lowercases to "australia" and passes, "NZ" becomes "nz" and is warned, and an empty
            // country passes.
            int mapSettingsId = SystemProperties.getIntegerValue(SettingKeys.mapSet).intValue();
            if (mapSettingsId == 3) {
                // With map set 3, addresses with a country outside Australia get a warning
                if (!cardInfo.isFormatted()) {
                    PostalAddress address = cardInfo.getEntry(fieldIndex);
                    String country = address.getCountryName().toLowerCase();
                    if (country.length() > 0 && !country.equals("au") && !country.equals("aus") && !country.equals("australia")) {
                        String message = Resources.translate("TXT_SENSIS_NOT_IN_AUSTRALIA");
                        PagedListPanel panel = new PagedListPanel(message, action);
                        panel.setVisible(false);
                        if (SystemPageFeatures.hasCommandSupport()) {
                            panel.addListener(Page.BACK_COMMAND);
                        }
                        else {
                            panel.setSelectable(true);
                        }
                        PageManager.pushPage(panel);
                        return;
                    }
                }
            }

            // Default path: the geolocation prompt, whose action runs the chosen lookup.
            String message = Resources.translate("TXT_GEO_LOCATION");
            PagedListPanel panel = new PagedListPanel(message, action);
            if (SystemPageFeatures.hasCommandSupport()) {
                panel.addListener(Page.BACK_COMMAND);
            }
            else {
                panel.setSelectable(true);
            }
            panel.setVisible(false);
            PageManager.pushPage(panel);
        }
    }
}
