package com.garmin.obn.client.ui.contacts;

import java.util.Hashtable;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

import unnamed.Tokenizer;
import unnamed.PostalAddress;
import com.garmin.obn.client.i18n.Resources;

/**
 * Retrieve information from a contact's fields as it applies to the context of
 * a navigational user interface. Manipulate field data for navigation.
 * <p>
 * A single instance of this class works on a single address field:
 * <ul>
 * <li>For the {@link Contact#ADDR} field, values are handled as
 * {@link PostalAddress} objects.
 * <li>For the {@link Contact#FORMATTED_ADDR} field, values are handled as
 * plain text.
 * </ul>
 * Extra data for each address (user descriptor, hash codes and format code) is
 * kept in the contact's {@link Contact#NOTE} field.
 */
public final class ContactFieldValues {

    /**
     * Underlying contact object.
     */
    private final Contact contact;

    /**
     * Type of the wrapped contact field.
     */
    private final int fieldType;

    /**
     * Field storing the extra data; always {@link Contact#NOTE}.
     */
    private final int extrasField;

    /**
     * Field entry buffer.
     */
    private final Object[] entryCache;

    /**
     * Extra data (one entry per address).
     * <p>
     * <code>extras[addrIndex][spanIndex]</code>: each row corresponds to the
     * address at the same index.
     * <p>
     * The values of a row:
     * <ol>
     * <li>(String) user descriptor or <code>null</code>
     * <li>(String) hash code passed in by the caller or <code>null</code>
     * <li>(String) hash code computed for the address at the same index
     * <li>(String) <code>PostalAddress</code> format code as expressed by an int
     * converted to a string.
     * </ol>
     */
    private String[][] extras;

    /**
     * Formatted display name of the contact. If there is no name, a
     * localized literal "unnamed" is provided (and cached in this field).
     */
    private String displayName;

    /**
     * Construct a new object to wrap the specified contact.
     * @param contact Contact to be wrapped
     * @param fieldType Whether to wrap contact address objects or raw data
     * @param extrasField not used; the note field always stores the extra
     *            data.
     */
    public ContactFieldValues(Contact contact, int fieldType, int extrasField) {
        // ADDR and FORMATTED_ADDR pass without a support check; any other field type must be
        // supported by the contact's list.
        PIMList def = contact.getPIMList();

        if (fieldType != Contact.ADDR && fieldType != Contact.FORMATTED_ADDR &&
                (!def.isSupportedField(fieldType))) {
            throw new IllegalArgumentException("Unsupported address field.");
        }

        // The extra data is read and written as a single string in value 0 of NOTE, so the list
        // must support NOTE as a STRING field.
        if ((!def.isSupportedField(Contact.NOTE)) ||
                def.getFieldDataType(Contact.NOTE) != PIMItem.STRING) {
            throw new IllegalArgumentException("Unsupported storage field.");
        }
        this.contact = contact;
        this.fieldType = fieldType;
        this.extrasField = Contact.NOTE;
        // Slot i of the cache mirrors value i of the wrapped field, and addEntry uses the cache
        // length as the cap on how many values may be added.
        entryCache = new Object[def.maxValues(fieldType)];
    }

    /**
     * Check whether this object wraps the {@link Contact#FORMATTED_ADDR}
     * field.
     * 
     * @return <code>true</code> if the wrapped field is
     *         {@link Contact#FORMATTED_ADDR}.
     */
    final boolean isFormatted() {
        return (fieldType == Contact.FORMATTED_ADDR);
    }

    /**
     * Return the count of the address fields for this contact. These fields are
     * either of type {@link Contact#ADDR} or
     * {@link Contact#FORMATTED_ADDR}.
     * 
     * @return field count
     */
    public final int valueCount() {
        return contact.countValues(this.fieldType);
    }

    /**
     * Get the address at the specified index as a {@link PostalAddress},
     * building it from the contact's address data and caching it on first
     * use.
     * 
     * @param index Integer index specifying the position of the value in the
     *            field.
     * @return address information
     * @throws IllegalStateException when <code>fieldType ==
     *         Contact.FORMATTED_ADDR</code>
     * @throws IndexOutOfBoundsException when <code>index</code> &lt; 0 or
     *             &gt;= <code>{@link #valueCount()}</code>.
     */
    final PostalAddress getEntry(int index) {
        if (fieldType == Contact.FORMATTED_ADDR) {
            throw new IllegalStateException(
                    "Contact.FORMATTED_ADDR is not supported by this contact.");
        }

        if (index < 0 || index >= valueCount()) {
            throw new IndexOutOfBoundsException();
        }

        // A cached address is returned without rereading the contact, so only changes made through
        // this object show up here.
        PostalAddress address = (PostalAddress) entryCache[index];
        if (address == null) {
            PIMList def = contact.getPIMList();

            int field = fieldType;
            String[] value = contact.getStringArray(field,
                    index);
            String streetAddr = null;
            String city = null;
            String state = null;
            String zip = null;
            String country = null;

            // Elements the list does not support stay null and reach PostalAddress as null.
            if (def.isSupportedArrayElement(field,
                    Contact.ADDR_STREET)) {
                streetAddr = value[Contact.ADDR_STREET];
            }
            if (def.isSupportedArrayElement(field,
                    Contact.ADDR_LOCALITY)) {
                city = value[Contact.ADDR_LOCALITY];
            }
            if (def.isSupportedArrayElement(field,
                    Contact.ADDR_REGION)) {
                state = value[Contact.ADDR_REGION];
            }
            if (def.isSupportedArrayElement(field,
                    Contact.ADDR_POSTALCODE)) {
                zip = value[Contact.ADDR_POSTALCODE];
            }
            if (def.isSupportedArrayElement(field,
                    Contact.ADDR_COUNTRY)) {
                country = value[Contact.ADDR_COUNTRY];
            }
            // The format code is 1 when no extras row is loaded for this index or the stored code
            // is not an int. getEntry does not parse the extras itself, so it uses 1 until
            // something has loaded them. Integer.parseInt also throws NumberFormatException on
            // null, so a missing code falls back the same way.
            int formatCode = 1;
            if (extras != null && extras[index] != null) {
                try {
                    String formatStr = extras[index][3];
                    formatCode = Integer.parseInt(formatStr);
                } catch (NumberFormatException nfe) {
                    // default to value, above
                }
            }
            // The arguments follow the PostalAddress constructor order, with state before city.
            address = new PostalAddress(streetAddr, state, city, zip, country,
                    formatCode);
            entryCache[index] = address;
        }
        return address;
    }

    /**
     * Get text data from the field at the specified index, caching it.
     * This method is intended for use when <code>fieldType !=
     * Contact.ADDR</code>.
     * 
     * @param index Integer index specifying the position of the value in the
     *            field.
     * @return the address text
     * @throws IllegalStateException when <code>fieldType
     *         == Contact.ADDR</code>
     * @throws IndexOutOfBoundsException when <code>index</code> &lt; 0 or
     *             &gt;= <code>{@link #valueCount()}</code>.
     */
    final String getValue(int index) {
        if (fieldType == Contact.ADDR) {
            throw new IllegalStateException(
                    "Contact.ADDR is not supported by this contact.");
        }

        if (index < 0 || index >= valueCount()) {
            throw new IndexOutOfBoundsException();
        }

        // A cached empty string is treated like a missing one and read from the contact again.
        String data = (String) entryCache[index];
        if (data == null || data.length() == 0) {
            data = contact.getString(fieldType, index);
            entryCache[index] = data;
        }
        return data;
    }

    /**
     * Get the attributes of the value at the specified index, with the
     * preferred flag removed.
     * 
     * @param index Integer index specifying the position of the value in the
     *            field.
     * @return Integer field attributes mask
     * @throws IndexOutOfBoundsException if <code>index</code> &lt; 0 or
     *             <code> &gt;=
     * {@link #valueCount()}</code>.
     */
    final int getAttributes(int index) {
        if (index < 0 || index >= valueCount()) {
            throw new IndexOutOfBoundsException();
        }

        int value = contact.getAttributes(fieldType, index);
        // The preferred flag is cleared so that a value keeps the same extras key whether or not
        // it is preferred; parseExtras and saveExtras both key records on this result. For
        // example, ATTR_HOME | ATTR_PREFERRED returns ATTR_HOME.
        if ((value & Contact.ATTR_PREFERRED) != 0) {
            value ^= Contact.ATTR_PREFERRED;
        }
        return value;
    }

    /**
     * Add an address to the contact and save the extra data for the new
     * entry. Nothing is added when the field already holds its maximum
     * number of values.
     * 
     * @param contactValue Value added to the contact list
     * @param attributes Attributes of the added field
     * @param userDescriptor descriptive string for the added field;
     *            <code>null</code> if the user did not provide one.
     * @param hashCode hash code stored with the extra data
     */
    final void addEntry(PostalAddress contactValue, int attributes,
            String userDescriptor, String hashCode) {
        // The field is full once it holds as many values as the list allows (the cache length),
        // and the call returns without saving any extras.
        if (valueCount() == entryCache.length) {
            return;
        }
        int newIndex = valueCount();

        if (fieldType == Contact.ADDR) {
            int field = fieldType;
            int attr = attributes;
            PostalAddress address = contactValue;
            PIMItem item = contact;
            PIMList def = item.getPIMList();

            // With an unsupported attribute nothing is added to the contact, but the extras are
            // still saved below.
            if (def.isSupportedAttribute(field, attr)) {
                String[] value =
                        new String[def.stringArraySize(field)];

                if (def.isSupportedArrayElement(field,
                        Contact.ADDR_STREET)) {
                    value[Contact.ADDR_STREET] = address.getStreetLine();
                }
                if (def.isSupportedArrayElement(field,
                        Contact.ADDR_LOCALITY)) {
                    value[Contact.ADDR_LOCALITY] = address.getCity();
                }
                if (def.isSupportedArrayElement(field,
                        Contact.ADDR_REGION)) {
                    value[Contact.ADDR_REGION] = address.getState();
                }
                if (def.isSupportedArrayElement(field,
                        Contact.ADDR_POSTALCODE)) {
                    value[Contact.ADDR_POSTALCODE] = address.getPostalCode();
                }
                if (def.isSupportedArrayElement(field,
                        Contact.ADDR_COUNTRY)) {
                    value[Contact.ADDR_COUNTRY] = address.getCountryName();
                }
                item.addStringArray(field, attr, value);

                // The new value is taken to be appended last, so it is cached at count - 1.
                entryCache[item.countValues(field) - 1] = address;
            }
        } else if (fieldType == Contact.FORMATTED_ADDR) {
            int field = fieldType;
            int attr = attributes;
            PostalAddress address = contactValue;
            PIMItem item = contact;
            StringBuffer addressBuffer = new StringBuffer();
            // The stored text is the street line, a newline and the city line, plus a third line
            // for the country only when the country name is non-empty. ContactRowRenderer shows
            // only the part before the first newline.
            addressBuffer.append(address.getStreetLine()).append('\n').append(
                    address.formatCityLine());
            String country = address.getCountryName();
            if (country != null && country.length() > 0) {
                addressBuffer.append('\n').append(country);
            }

            String text = addressBuffer.toString();
            item.addString(field, attr, text);
            entryCache[item.countValues(field) - 1] = text;
        }

        saveExtras(newIndex, userDescriptor, hashCode);
    }

    /**
     * Set the specified value for a single contact address at a specified index
     * and set user identifiers for the index as well.
     * 
     * @param index Integer index specifying the location of the contact field
     *            object data to set.
     * @param contactValue object with which to set the specified field value
     * @param userDescriptor descriptive string for the set field;
     *            <code>null</code> if the user did not provide one
     * @param hashCode hash code stored with the extra data
     * @throws IndexOutOfBoundsException if <code>index</code> &lt; 0 or
     *             <code> &gt;= {@link #valueCount()}</code>
     */
    final void setEntry(int index, PostalAddress contactValue,
            String userDescriptor, String hashCode) {

        if (index < 0 || index >= valueCount()) {
            throw new IndexOutOfBoundsException();
        }

        if (fieldType == Contact.ADDR) {
            int field = fieldType;
            int location = index;
            PostalAddress address = contactValue;
            PIMItem item = contact;
            PIMList def = item.getPIMList();

            // The existing attributes are reused because they are the key that ties this value to
            // its extras record. Changing them would leave the record unmatched.
            int attributes = item.getAttributes(field,
                    location);
            String[] value =
                    new String[def.stringArraySize(field)];

            if (def.isSupportedArrayElement(field,
                    Contact.ADDR_STREET)) {
                value[Contact.ADDR_STREET] = address.getStreetLine();
            }
            if (def.isSupportedArrayElement(field,
                    Contact.ADDR_LOCALITY)) {
                value[Contact.ADDR_LOCALITY] = address.getCity();
            }
            if (def.isSupportedArrayElement(field,
                    Contact.ADDR_REGION)) {
                value[Contact.ADDR_REGION] = address.getState();
            }
            if (def.isSupportedArrayElement(field,
                    Contact.ADDR_POSTALCODE)) {
                value[Contact.ADDR_POSTALCODE] = address.getPostalCode();
            }
            if (def.isSupportedArrayElement(field,
                    Contact.ADDR_COUNTRY)) {
                value[Contact.ADDR_COUNTRY] = address.getCountryName();
            }
            item.setStringArray(field, location, attributes,
                    value);
            // The cache is updated so getEntry returns the new address, which saveExtras below
            // hashes.
            entryCache[location] = address;
        } else if (fieldType == Contact.FORMATTED_ADDR) {
            int field = fieldType;
            int location = index;
            PostalAddress address = contactValue;
            PIMItem item = contact;
            StringBuffer addressBuffer = new StringBuffer();
            addressBuffer.append(address.getStreetLine()).append('\n').append(
                    address.formatCityLine());
            String country = address.getCountryName();
            if (country != null && country.length() > 0) {
                addressBuffer.append('\n').append(country);
            }

            String text = addressBuffer.toString();
            item.setString(field, location, item
                    .getAttributes(field, location), text);
            entryCache[location] = text;
        }

        // This must run after the value and the cache are updated, because the computed hash is
        // taken from the stored value at this index.
        saveExtras(index, userDescriptor, hashCode);
    }

    /**
     * Count telephone number fields.
     * 
     * @return Integer count of telephone number fields for this object
     */
    public final int countEntries() {
        // Returns 0 when the list has no TEL field, so getEntryValue and getEntryType then throw
        // for every index.
        int count = 0;
        PIMList def = contact.getPIMList();
        if (def.isSupportedField(Contact.TEL)) {
            count = contact.countValues(Contact.TEL);
        }
        return count;
    }

    /**
     * Get a specified telephone number.
     * 
     * @param index Integer index specifying the position of the field to
     *            retrieve.
     * @return the telephone number text
     * @throws IndexOutOfBoundsException when <code>index</code> &lt; 0 or
     * &gt;= <code>{@link #countEntries()}</code>.
     */
    public final String getEntryValue(int index) {
        if (index < 0 || index >= countEntries()) {
            throw new IndexOutOfBoundsException();
        }
        return contact.getString(Contact.TEL,
                index);
    }

    /**
     * Get a label for the attributes of a specified telephone number, with
     * the preferred flag removed.
     * 
     * @param index Integer index specifying the position of the field to
     *            retrieve.
     * @return A label text for the attributes of the telephone number
     * @throws IndexOutOfBoundsException when <code>index</code> &lt; 0 or
     * &gt;= <code>{@link #countEntries()}</code>.
     */
    public final String getEntryType(int index) {
        if (index < 0 || index >= countEntries()) {
            throw new IndexOutOfBoundsException();
        }
        int value = contact.getAttributes(Contact.TEL, index);
        if ((value & Contact.ATTR_PREFERRED) != 0) {
            value ^= Contact.ATTR_PREFERRED;
        }
        return attributeLabel(value);
    }

    /**
     * Get the attributes supported by the wrapped field.
     * 
     * @return attributes supported by the current object
     * @see javax.microedition.pim.PIMList#getSupportedAttributes(int)
     */
    final int[] getSupportedAttributes() {
        PIMList def = contact.getPIMList();

        return def.getSupportedAttributes(fieldType);
    }

    /**
     * Determine if there are extra field data assigned by the user to the
     * specified contact field.
     * 
     * @param index Integer index specifying the position of the item field to
     *            check.
     * @return <code>true</code> if extra data exist for the index
     * @throws IndexOutOfBoundsException if <code>index
     * </code>&lt; 0 or 
     * <code>index</code> &gt; <code>{@link #valueCount()}</code>
     */
    final boolean hasExtras(int index) {
        if (index < 0 || index > valueCount()) {
            throw new IndexOutOfBoundsException();
        }

        // The extras are parsed once from NOTE. After that the in-memory rows are used, and
        // saveExtras keeps them in step with what it writes.
        if (extras == null) {
            parseExtras();
        }

        boolean has = false;
        if (extras[index] != null) {
            has = true;
        }
        return has;
    }

    /**
     * Get the extra data of a field.
     * 
     * @param index Integer index specifying the position of the field from
     *            which to fetch the extra data.
     * @return String array with the elements described at {@link #extras},
     *         or <code>null</code>.
     * @throws IndexOutOfBoundsException if <code>index
     * </code>&lt; 0 or 
     * <code>index</code> &gt; <code>{@link #valueCount()}</code>
     */
    final String[] getParsedEntry(int index) {
        if (index < 0 || index > valueCount()) {
            throw new IndexOutOfBoundsException();
        }

        if (extras == null) {
            parseExtras();
        }
        return extras[index];
    }

    /**
     * Determine whether the field holding the extra data has a value.
     * 
     * @return <code>true</code> if at least one value is defined
     */
    final boolean hasValues() {
        return contact.countValues(extrasField) > 0;
    }

    /**
     * Parse the pipe-delimited 'extras' field and load it into
     * {@link #extras}. Each record holds the attributes, format code, user
     * descriptor, caller hash code and computed hash code; records are
     * matched to the addresses by their attributes.
     */
    private void parseExtras() {
        // There is one row per cache slot. Rows stay null when NOTE is empty, the record count
        // does not check out, or no record has a matching attributes key.
        extras = new String[entryCache.length][];

        String value = null;
        int field = extrasField;
        PIMItem item = contact;
        if (item.countValues(field) != 0) {
            value = item.getString(field, 0);
            if (value == null) {
                return;
            }
        } else {
            return;
        }

        // Each record holds five '|'-separated tokens: attributes, format code, user descriptor,
        // caller hash, computed hash. Records are joined with '|' as well.
        Tokenizer tokenizer = new Tokenizer(value, '|');

        // To handle a final, dangling empty record (in case of empty user desc)
        String trimmed = value + '|';

        // The count includes the delimiter appended above. n records have 5n - 1 separators, so
        // the total is 5n; for example, "4|1|a|b|c" gives 4 + 1 = 5.
        int delims = 0;
        int start = 0;
        while ((start = trimmed.indexOf('|', start)) != -1) {
            delims++;
            start++;
        }
        // A count that is not a multiple of five means the text is not whole records, and every
        // row is left null.
        if (delims % 5 != 0) {
            return;
        }

        Hashtable spans = new Hashtable();
        for (int i = 0; i < (delims / 5); i++) {
            String attributesKey = tokenizer.nextToken();
            String[] span = new String[4];
            // Tokens are stored in the order format code, descriptor, caller hash, computed hash,
            // and are moved into the row order of extras (indices 3, 0, 1, 2).
            span[3] = tokenizer.nextToken();
            span[0] = tokenizer.nextToken();
            span[1] = tokenizer.nextToken();
            span[2] = tokenizer.nextToken();
            // When two records share an attributes key, the later one replaces the earlier.
            spans.put(attributesKey, span);
        }

        int valueCount = valueCount();
        int attr;
        // Rows are matched by attributes (preferred flag removed). Two values with equal
        // attributes therefore get the same record.
        for (int i = 0; i < valueCount; i++) {
            attr = getAttributes(i);
            extras[i] = (String[]) spans.get(String.valueOf(attr));
        }
    }

    /**
     * Set the extra data of the field at <code>index</code> and write the
     * extra data of all fields to the storage field in pipe-delimited format.
     * 
     * @param index Integer index specifying the position of the item field to
     *            set.
     * @param userDescriptor descriptive string for the field; <code>null</code>
     *            if the user did not provide one.
     * @param hashCode hash code stored with the extra data
     * @throws IndexOutOfBoundsException if <code>index</code> &lt; 0 or
     *             <code> &gt; {@link #valueCount()}</code>
     */
    final void saveExtras(int index, String userDescriptor, String hashCode) {
        if (index < 0 || index > valueCount()) {
            throw new IndexOutOfBoundsException();
        }

        if (extras == null) {
            parseExtras();
        }

        StringBuffer extrasBuffer = new StringBuffer();
        int valueCount = valueCount();
        String[] extra;
        int attr;
        // The whole NOTE text is rebuilt from every row on each save. Rows that are null are left
        // out of the text.
        for (int i = 0; i < valueCount; i++) {
            attr = getAttributes(i);
            // Only the row at index gets new data. Its computed hash is taken from the value
            // currently stored at that index.
            if (i == index) {
                extra = new String[4];
                extra[0] = userDescriptor;
                extra[1] = hashCode;
                if (fieldType == Contact.ADDR) {
                    PostalAddress entry = getEntry(i);
                    extra[2] = hashEntry(entry, attr, userDescriptor, hashCode);
                    extra[3] = String.valueOf(entry.getFormatCode());
                } else {
                    String entry = getValue(i);
                    extra[2] = hashValue(entry, attr, userDescriptor, hashCode);
                    // Text values have no PostalAddress, so their format code is stored as 0.
                    extra[3] = String.valueOf(0);
                }
                extras[index] = extra;
            } else {
                extra = extras[i];
                if (extra == null) {
                    continue;
                }
            }
            // The separator goes only between records, which gives the layout parseExtras expects
            // after it appends one trailing delimiter.
            if (extrasBuffer.length() > 0) {
                extrasBuffer.append('|');
            }
            extrasBuffer.append(attr);
            extrasBuffer.append('|');
            extrasBuffer.append(extra[3]);
            extrasBuffer.append('|');
            // StringBuffer.append writes a null String as the text "null", and parseExtras reads
            // that back as "null", not null.
            extrasBuffer.append(extra[0]);
            extrasBuffer.append('|');
            extrasBuffer.append(extra[1]);
            extrasBuffer.append('|');
            extrasBuffer.append(extra[2]);
        }

        String freshExtras = extrasBuffer.toString();

        int field = extrasField;
        PIMItem item = contact;
        // Value 0 of NOTE is replaced entirely with the extras text, with attributes 0. Any other
        // text held there is overwritten.
        if (item.countValues(field) == 0) {
            item.addString(field, 0, freshExtras);
        } else {
            item.setString(field, 0, 0, freshExtras);
        }
    }

    /**
     * Commit the contact object to storage.
     *
     * @return true if the contact was stored, false if the commit failed
     */
    final boolean commitContact() {
        try {
            contact.commit();
            return true;
        } catch (PIMException pe) {
            return false;
        } catch (SecurityException se) {
            return false;
        }
    }

    /**
     * Compute a hash for the value at the specified index based on its
     * attributes and the given strings.
     * 
     * @param index position of the field from which to compute a hash
     *            value.
     * @param userDescriptor optional string set by the user that characterizes
     *            this value.
     * @param placeMakerType second string included in the hash
     * @return hash of the value
     * @throws IndexOutOfBoundsException if <code>index</code> &lt; 0 or
     *             <code> &gt; {@link #valueCount()}</code>
     */
    final String computeKey(int index, String userDescriptor,
            String placeMakerType) {
        if (index < 0 || index > valueCount()) {
            throw new IndexOutOfBoundsException();
        }

        // This uses the same formula as saveExtras. Given the same descriptor and hash code, and
        // an unchanged value, the result equals the stored computed hash (row element 2).
        String key;
        if (fieldType == Contact.ADDR) {
            key = hashEntry(getEntry(index), getAttributes(index),
                    userDescriptor, placeMakerType);
        } else {
            key = hashValue(getValue(index), getAttributes(index),
                    userDescriptor, placeMakerType);
        }
        return key;
    }

    /**
     * Create a hash from an address.
     * 
     * @param address address
     * @param attributes address attributes
     * @param userDescriptor user descriptor string
     * @param placeMakerType place maker type information
     * @return string hash of the address
     */
    private static String hashEntry(PostalAddress address, int attributes,
            String userDescriptor, String placeMakerType) {
        // The first operand is a long, so the sum is built as a long and does not wrap at 32 bits.
        // It is printed in base 16 and may carry a minus sign; a sum of 255 gives "ff", and -1
        // gives "-1". Because the terms are simply added, swapping two parts (for example city and
        // state) gives the same hash.
        return Long.toString(
                (long) attributes +
                        address.getStreetLine().hashCode() +
                        address.getCity().hashCode() +
                        address.getState().hashCode() +
                        address.getPostalCode().hashCode() +
                        address.getCountryName().hashCode() +
                        address.getFormatCode() +
                        (userDescriptor == null ? 0 : userDescriptor.hashCode()) +
                        placeMakerType.hashCode(), 16);
    }

    /**
     * Create a hash given a value.
     * 
     * @param address address text
     * @param attributes address attributes
     * @param userDescriptor user descriptor string
     * @param placeMakerType place maker type information
     * @return string hash of the value
     */
    private static String hashValue(String address, int attributes,
            String userDescriptor, String placeMakerType) {
        return Long.toString(
                (long) attributes +
                        address.hashCode() +
                        (userDescriptor == null ? 0 : userDescriptor.hashCode()) +
                        placeMakerType.hashCode(), 16);
    }

    /**
     * Return the first non-empty string of the formatted name, the
     * "family, given" name or the organization name (checked in this order),
     * or a localized "unnamed" text.
     *
     * @return Formatted display name
     */
    protected final String getDisplayName() {
        String name = displayName;
        // The result is cached, including the localized fallback. A later name change on the
        // contact is not seen by this object.
        if (name == null || name.length() == 0) {
            PIMItem item = contact;
            PIMList def = item.getPIMList();
            if (def.isSupportedField(Contact.FORMATTED_NAME)) {
                if (item.countValues(Contact.FORMATTED_NAME) > 0) {
                    name = item.getString(Contact.FORMATTED_NAME, 0);
                }
            }
            if ((name == null || name.length() == 0)) {
                if (def.isSupportedField(Contact.NAME)) {
                    if (item.countValues(Contact.NAME) > 0) {
                        StringBuffer nameBuf = new StringBuffer();
                        String[] nameArr = item.getStringArray(Contact.NAME, 0);
                        String last = null;
                        String first = null;
                        if (def.isSupportedArrayElement(Contact.NAME,
                                Contact.NAME_FAMILY)) {
                            last = nameArr[Contact.NAME_FAMILY];
                        }
                        if (def.isSupportedArrayElement(Contact.NAME,
                                Contact.NAME_GIVEN)) {
                            first = nameArr[Contact.NAME_GIVEN];
                        }

                        final boolean nonEmptyFirst = first != null && first.length() > 0;
                        final boolean nonEmptyLast = last != null && last.length() > 0;
                        // With family "F" and given "G" the result is "F, G". With only one of
                        // them, that one is used alone, with no comma.
                        if (nonEmptyLast || nonEmptyFirst) {
                            if (nonEmptyLast) {
                                nameBuf.append(last);
                            }
                            if (nonEmptyFirst && nonEmptyLast) {
                                nameBuf.append(", ");
                            }
                            if (nonEmptyFirst) {
                                nameBuf.append(first);
                            }
                            name = nameBuf.toString();
                        }
                    }
                }
            }
            if ((name == null || name.length() == 0)) {
                if (def.isSupportedField(Contact.ORG)) {
                    if (item.countValues(Contact.ORG) > 0) {
                        name = item.getString(Contact.ORG, 0);
                    }
                }
            }
            if ((name == null || name.length() == 0)) {
                name = Resources.translate("TXT_UNNAMED");
            }
            displayName = name;
        }
        return name;
    }

    /**
     * Return a text label for the attributes; "none" label when no
     * attributes are present.
     * 
     * @param at Integer attributes bitmask field
     * @return text label for the attributes
     */
    static String attributeLabel(int at) {
        StringBuffer sb = new StringBuffer();
        // Connection types.
        if ((at & Contact.ATTR_ASSISTANT) != 0) {
            sb.append(Resources.translate("TXT_ATTR_ASST"));
        } else if ((at & Contact.ATTR_AUTO) != 0) {
            sb.append(Resources.translate("TXT_ATTR_AUTO"));
        } else if ((at & Contact.ATTR_FAX) != 0) {
            sb.append(Resources.translate("TXT_ATTR_FAX"));
        } else if ((at & Contact.ATTR_MOBILE) != 0) {
            sb.append(Resources.translate("TXT_ATTR_MOBILE"));
        } else if ((at & Contact.ATTR_PAGER) != 0) {
            sb.append(Resources.translate("TXT_ATTR_PAGER"));
        } else if ((at & Contact.ATTR_SMS) != 0) {
            sb.append(Resources.translate("TXT_ATTR_SMS"));
        } else if ((at & Contact.ATTR_OTHER) != 0) {
            sb.append(Resources.translate("TXT_ATTR_OTHER"));
        }

        boolean hasAttr = sb.length() > 0;

        // Home / Work.
        if ((at & Contact.ATTR_HOME) != 0) {
            if (hasAttr) {
                sb.append(" (");
            }
            sb.append(Resources.translate("TXT_ATTR_HOME"));
            if (hasAttr) {
                sb.append(')');
            }
        } else if ((at & Contact.ATTR_WORK) != 0) {
            if (hasAttr) {
                sb.append(" (");
            }
            sb.append(Resources.translate("TXT_ATTR_WORK"));
            if (hasAttr) {
                sb.append(')');
            }
        }

        if (sb.length() == 0 && (at & Contact.ATTR_NONE) != 0) {
            // None
            sb.append(Resources.translate("TXT_ATTR_NONE"));
        }
        if ((at & Contact.ATTR_OTHER) != 0) {
            // Other
            sb.append(Resources.translate("TXT_ATTR_OTHER"));
        }

        // Single label supported for common attribute types.
        String label;
        // Only a mask equal to exactly one attribute gets that attribute's label. Combined masks
        // such as HOME | MOBILE fall to TXT_ATTR_UNKNOWN.
        switch (at) {
            case Contact.ATTR_ASSISTANT:
                label = Resources.translate("TXT_ATTR_ASST");
                break;
            case Contact.ATTR_AUTO:
                label = Resources.translate("TXT_ATTR_AUTO");
                break;
            case Contact.ATTR_HOME:
                label = Resources.translate("TXT_ATTR_HOME");
                break;
            case Contact.ATTR_WORK:
                label = Resources.translate("TXT_ATTR_WORK");
                break;
            case Contact.ATTR_FAX:
                label = Resources.translate("TXT_ATTR_FAX");
                break;
            case Contact.ATTR_MOBILE:
                label = Resources.translate("TXT_ATTR_MOBILE");
                break;
            case Contact.ATTR_PAGER:
                label = Resources.translate("TXT_ATTR_PAGER");
                break;
            case Contact.ATTR_NONE:
                label = Resources.translate("TXT_ATTR_NONE");
                break;
            case Contact.ATTR_SMS:
                label = Resources.translate("TXT_ATTR_SMS");
                break;
            case Contact.ATTR_OTHER:
                label = Resources.translate("TXT_ATTR_OTHER");
                break;
            default:
                label = Resources.translate("TXT_ATTR_UNKNOWN");
        }
        return label;
    }
}
