/*
 * Holds one place (name, postal address, phone, coordinates as strings, and extras such as note,
 * type and an alert icon) and converts it between three forms: a Hashtable keyed by the KEY_
 * strings, a stream of UTF strings, and display text. The stream constructor reads fields in
 * exactly the order save writes them, and the three trailing fields are optional. toHashtable
 * writes most of what the Hashtable constructor reads, but not the description or the alert icon.
 * Listeners added with addListener are called by notifyAdded and notifyRemoved.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * This class represents a named place with an address, a phone number and coordinates.
 * </p>
 */
public class PlaceRecord {

	/**
	 * The description for a point-of-interest.
	 */
	public static String KIND_POI = "poi";

	/**
	 * The description for a recent place.
	 */
	public static String KIND_RECENTS = "recents";

	/**
	 * The description for a favorite place.
	 */
	public static String KIND_FAVORITES = "favorites";

	/**
	 * The description for a Portal.
	 */
	public static String KIND_PORTAL = "portal";

	/**
	 * The description for the current place record.
	 */
	public static String KIND_CURRENT = "current";

	/**
	 * The description for a user-selected place record.
	 */
	public static String KIND_USER_SELECTED = "user_selected";

	/**
	 * The description for an intersection.
	 */
	public static String KIND_INTERSECTION = "intersection";

	/**
	 * The description for a contact.
	 */
	public static String KIND_CONTACT = "contact";

	/**
	 * The description for a traffic incident.
	 */
	public static String KIND_TRAFFIC = "traffic";

	/**
	 * Hashtable keys; each is read by the Hashtable constructor, written by toHashtable, or both.
	 */
	private static String KEY_NAME = "name";

	private static String KEY_ADDRESS = "address";

	private static String KEY_STATE = "state";

	private static String KEY_CITY = "city";

	private static String KEY_ZIP = "zip";

	private static String KEY_PHONE = "phone";

	private static String KEY_DLAT = "dlat";

	private static String KEY_DLON = "dlon";

	private static String KEY_LID = "lid";

	private static String KEY_LOCATION_SOURCE = "locationSource";

	private static String KEY_DUP_NAME_IDX = "dupNameIdx";

	private static String KEY_PHONE_DISPLAY = "phoneDisplay";

	private static String KEY_FORMAT_CODE = "formatCode";

	private static String KEY_NOTE = "note";

	private static String KEY_TYPE = "type";

	private static String KEY_SUBTYPE = "subtype";

	private static String KEY_DESCRIPTION = "description";

	/**
	 * May be null, in which case getStreet, getAddressLabel and getAddressAlt return "". save,
	 * fillFields and compareOrdered require it to be non-null.
	 */
	private PostalAddress address;

	private String name;

	private String phone;

	private String phoneDisplay;

	/**
	 * Coordinates are kept as the strings received and are null when absent. save needs them
	 * non-null, because writeUTF throws NullPointerException on null.
	 */
	private String latitude;
	private String longitude;
	/**
	 * Created on the first addListener call; null means there are no listeners.
	 */
	private Vector listeners;
	private Hashtable supplementalProps;
	private String lid;
	private String locationSource;
	private String note;
	private String type;
	private String subtype;
	private String description;
	/**
	 * A positive value is appended to the name for display, so name "Cafe" with 2 gives "Cafe 2";
	 * 0 means none.
	 */
	private int dupNameIdx;
	/**
	 * Defaults to 1; the stream constructor also hands a parsed value to the address.
	 */
	private int formatCode;
	private AlertIcon alertIcon;

	/**
	 * Creates a record with the given name.
	 */
	public PlaceRecord(final String name) {
		// Each constructor sets the same defaults first, so a failed or missing read leaves these
		// values.
		this.address = null;
		this.name = "";
		this.phone = "";
		this.phoneDisplay = "";
		this.latitude = null;
		this.longitude = null;
		this.listeners = null;
		this.supplementalProps = null;
		this.dupNameIdx = 0;
		this.formatCode = 1;
		this.note = "";
		this.lid = null;
		this.locationSource = null;
		this.alertIcon = null;
		setName(name);
	}

	public PlaceRecord(final Hashtable values) {
		this(values, false);
	}

	public PlaceRecord(final Hashtable values, final boolean portal) {
		this.address = null;
		this.name = "";
		this.phone = "";
		this.phoneDisplay = "";
		this.latitude = null;
		this.longitude = null;
		this.listeners = null;
		this.supplementalProps = null;
		this.dupNameIdx = 0;
		this.formatCode = 1;
		this.note = "";
		this.lid = null;
		this.locationSource = null;
		this.alertIcon = null;
		// setName and setPhone turn a missing key into "".
		setName((String) values.get(PlaceRecord.KEY_NAME));
		this.address = PostalAddress.fromHashtable(values, portal);
		setPhone((String) values.get(PlaceRecord.KEY_PHONE));
		// Unlike the default, note becomes null when the key is missing.
		this.note = (String) values.get(PlaceRecord.KEY_NOTE);
		this.latitude = (String) values.get(PlaceRecord.KEY_DLAT);
		this.longitude = (String) values.get(PlaceRecord.KEY_DLON);
		// If either d-key is missing, both coordinates are replaced from the "latitude" and
		// "longitude" keys, which may also be null.
		if (this.latitude == null || this.longitude == null) {
			this.latitude = (String) values.get("latitude"); //$NON-NLS-1$
			this.longitude = (String) values.get("longitude"); //$NON-NLS-1$
		}
		// A missing or non-numeric value keeps the default; the same holds for formatCode below.
		final String nIdx = (String) values.get(PlaceRecord.KEY_DUP_NAME_IDX);
		if (nIdx != null) {
			try {
				this.dupNameIdx = Integer.parseInt(nIdx);
			} catch (NumberFormatException ex) {
			}
		}
		setPhoneDisplay((String) values.get(PlaceRecord.KEY_PHONE_DISPLAY));
		final String fCode = (String) values.get(PlaceRecord.KEY_FORMAT_CODE);
		if (fCode != null) {
			try {
				this.formatCode = Integer.parseInt(fCode);
			} catch (NumberFormatException ex) {
			}
		}
		// Only a Hashtable value is taken; anything else leaves the props null.
		final Object props = values.get(RecordCodec.suppPropKey);
		if (props instanceof Hashtable) {
			this.supplementalProps = (Hashtable) props;
		}
		this.lid = (String) values.get(PlaceRecord.KEY_LID);
		this.locationSource = (String) values.get(PlaceRecord.KEY_LOCATION_SOURCE);
		this.type = (String) values.get(PlaceRecord.KEY_TYPE);
		this.subtype = (String) values.get(PlaceRecord.KEY_SUBTYPE);
		final String aIconIdxStr = (String) values.get("iconIndex");
		final String aIconSevStr = (String) values.get("severity");
		// The alert icon is built only when both strings are non-empty and numeric; otherwise it
		// stays null, which getLabel checks.
		if (aIconIdxStr != null && aIconIdxStr.length() > 0 && aIconSevStr != null && aIconSevStr.length() > 0) {
			try {
				this.alertIcon = new AlertIcon(Integer.parseInt(aIconIdxStr), Integer.parseInt(aIconSevStr), -1);
			} catch (NumberFormatException ex2) {
			}
		}
		this.description = (String) values.get(PlaceRecord.KEY_DESCRIPTION);
	}

	public PlaceRecord(final DataInputStream input, final String lid, final String locSource) {
		this.address = null;
		this.name = "";
		this.phone = "";
		this.phoneDisplay = "";
		this.latitude = null;
		this.longitude = null;
		this.listeners = null;
		this.supplementalProps = null;
		this.dupNameIdx = 0;
		this.formatCode = 1;
		this.note = "";
		this.lid = null;
		this.locationSource = null;
		this.alertIcon = null;
		try {
			setName(input.readUTF());
			final PostalAddress addr2 = new PostalAddress(input);
			this.address = addr2;
			setPhone(input.readUTF());
			this.latitude = input.readUTF();
			this.longitude = input.readUTF();
			// Defaults for the three trailing fields. A record that ends after the coordinates
			// raises EOFException, which stops reading and keeps the remaining defaults.
			final String[] newData = {
					"0", null, "1"
			}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try {
				for (int i = 0; i < newData.length; ++i) {
					newData[i] = input.readUTF();
				}
			} catch (EOFException ex2) {
			}
			try {
				this.dupNameIdx = Integer.parseInt(newData[0]);
			} catch (NumberFormatException ex3) {
			}
			setPhoneDisplay(newData[1]);
			try {
				// On a parse failure, neither formatCode nor the address format code changes.
				addr2.setFormatCode(this.formatCode = Integer.parseInt(newData[2]));
			} catch (NumberFormatException ex4) {
			}
			this.lid = lid;
			this.locationSource = locSource;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Mirrors the stream constructor's read order. lid and locationSource are not written; the
	 * stream constructor takes them as arguments instead.
	 */
	public final void save(final DataOutputStream output) throws IOException {
		output.writeUTF(this.name);
		this.address.write(output);
		output.writeUTF(this.phone);
		output.writeUTF(this.latitude);
		output.writeUTF(this.longitude);
		output.writeUTF(String.valueOf(this.dupNameIdx));
		output.writeUTF(this.phoneDisplay);
		output.writeUTF(String.valueOf(this.formatCode));
	}

	/**
	 * Writes fields[i] according to fieldIds[i]: 0 is the street line, or the city line when that
	 * is empty; 1 is latitude; 2 is longitude; other ids leave the slot alone. Nothing is written
	 * when either array is null or their lengths differ.
	 */
	public final void fillFields(final String[] fields, final int[] fieldIds) {
		if (fields != null && fieldIds != null && fields.length == fieldIds.length) {
			for (int len = fieldIds.length, i = 0; i < len; ++i) {
				switch (fieldIds[i]) {
					case 0: {
						String text = this.address.getStreetLine();
						if (text == null || text.length() == 0) {
							text = this.address.getCityLine();
						}
						fields[i] = text;
						break;
					}
					case 1: {
						fields[i] = this.latitude;
						break;
					}
					case 2: {
						fields[i] = this.longitude;
						break;
					}
				}
			}
		}
	}

	public Hashtable toHashtable() {
		final Hashtable table = new Hashtable();
		table.put(PlaceRecord.KEY_NAME, this.name);
		if (this.address != null) {
			// The address is flattened to street line, state, city and zip only.
			table.put(PlaceRecord.KEY_ADDRESS, this.address.getStreetLine());
			table.put(PlaceRecord.KEY_STATE, this.address.getState());
			table.put(PlaceRecord.KEY_CITY, this.address.getCity());
			table.put(PlaceRecord.KEY_ZIP, this.address.getZip());
		}
		table.put(PlaceRecord.KEY_PHONE, this.phone);
		if (this.latitude != null) {
			table.put(PlaceRecord.KEY_DLAT, this.latitude);
		}
		if (this.longitude != null) {
			table.put(PlaceRecord.KEY_DLON, this.longitude);
		}
		// dupNameIdx is written only when positive and formatCode always, matching the constructor
		// defaults of 0 and 1.
		if (this.dupNameIdx > 0) {
			table.put(PlaceRecord.KEY_DUP_NAME_IDX, String.valueOf(this.dupNameIdx));
		}
		if (this.phoneDisplay != null && this.phoneDisplay.length() > 0) {
			table.put(PlaceRecord.KEY_PHONE_DISPLAY, this.phoneDisplay);
		}
		table.put(PlaceRecord.KEY_FORMAT_CODE, String.valueOf(this.formatCode));
		if (this.supplementalProps != null) {
			table.put("suppProp", this.supplementalProps);
		}
		if (this.lid != null) {
			table.put(PlaceRecord.KEY_LID, this.lid);
		}
		if (this.locationSource != null) {
			table.put(PlaceRecord.KEY_LOCATION_SOURCE, this.locationSource);
		}
		if (this.note != null) {
			table.put(PlaceRecord.KEY_NOTE, this.note);
		}
		if (this.type != null) {
			table.put(PlaceRecord.KEY_TYPE, this.type);
		}
		if (this.subtype != null) {
			table.put(PlaceRecord.KEY_SUBTYPE, this.subtype);
		}
		return table;
	}

	/**
	 * Gets the label for the city.
	 *
	 * @return the city label. Returns "", if there is no address attached to this record.
	 */
	public final String getAddressLabel() {
		if (this.address == null) {
			return "";
		}
		return this.address.getCityLine();
	}

	/**
	 * Gets the label for the country.
	 *
	 * @return the label for the country. Returns "", if there's no address attached to this record.
	 */
	public final String getAddressAlt() {
		if (this.address == null) {
			return "";
		}
		return this.address.getCountry();
	}

	public final String getDisplayName() {
		final StringBuffer sb = new StringBuffer(this.name);
		if (this.dupNameIdx > 0) {
			sb.append(' ').append(this.dupNameIdx);
		}
		return sb.toString();
	}

	/**
	 * Picks the first usable text: the description when an alert icon exists, otherwise the
	 * display name, then the street line, then the city line. For example, a record with no name
	 * and no street gives its city line.
	 */
	public final String getLabel() {
		if (this.alertIcon != null && this.description != null) {
			return this.description;
		}
		String label = getDisplayName();
		if (label.equals("")) {
			label = getStreet();
			if (label.equals("")) {
				label = getAddressLabel();
			}
		}
		return label;
	}

	/**
	 * Gets the label for the street.
	 *
	 * @return the street label. Returns "", if there is no address attached to this record.
	 */
	public final String getStreet() {
		if (this.address == null) {
			return "";
		}
		return this.address.getStreetLine();
	}

	/**
	 * A non-blank phoneDisplay is returned as is. Otherwise "2125551234" (10 characters) gives
	 * "(212) 555-1234" and "5551234" gives "555-1234". Any other length of 7 or more formats only
	 * the first seven characters, and fewer than 7 gives "".
	 */
	public final String getFormattedPhone() {
		if (this.phoneDisplay != null && this.phoneDisplay.trim().length() > 0) {
			return this.phoneDisplay;
		}
		final StringBuffer ph = new StringBuffer();
		int i = 0;
		if (!this.phone.equals("")) { //$NON-NLS-1$
			if (this.phone.length() == 10) {
				ph.append("("); //$NON-NLS-1$
				ph.append(this.phone.substring(0, 3));
				ph.append(") "); //$NON-NLS-1$
				i = 3;
			}
			if (this.phone.length() >= 7) {
				final String s = this.phone.substring(i, i + 3);
				ph.append(s);
				i += 3;
				ph.append("-"); //$NON-NLS-1$
				ph.append(this.phone.substring(i, i + 4));
			}
		}
		return ph.toString();
	}

	/**
	 * Returns the address record for this place. If there is no address, then it returns the null value.
	 *
	 * @return the address attached to this record. Returns null, if there is no address attached to this record.
	 */
	public final PostalAddress getAddress() {
		return this.address;
	}

	public final String getLatitude() {
		return this.latitude;
	}

	public final String getLongitude() {
		return this.longitude;
	}

	public final String getName() {
		return this.name;
	}

	public final String getPhone() {
		return this.phone;
	}

	public final String getLid() {
		return this.lid;
	}

	public final String getLocationSource() {
		return this.locationSource;
	}

	public final String getNote() {
		return this.note;
	}

	public final String getType() {
		return this.type;
	}

	public final String getSubtype() {
		return this.subtype;
	}

	public String getDescription() {
		return this.description;
	}

	/**
	 * Sets the name for this record. If the given name is null, it will default to the empty string.
	 */
	public final void setName(String value) {
		if (value == null) {
			value = "";
		}
		this.name = value;
	}

	public final Hashtable getSupplementalProps() {
		return this.supplementalProps;
	}

	/**
	 * Compares by display name, so "Cafe 2" and "Cafe" differ.
	 */
	public final int compareTo2(final Object o) {
		return compareOrdered(o, true);
	}

	/**
	 * Orders by name first (the display name when ignoreNotes is true, the bare name otherwise),
	 * then by address, then by coordinates only when the address is empty. o must be a
	 * PlaceRecord, both addresses must be non-null, and the coordinates must be non-null when the
	 * address is empty.
	 */
	public final int compareOrdered(final Object o, final boolean ignoreNotes) {
		final PlaceRecord rec = (PlaceRecord) o;
		int order = 0;
		if (ignoreNotes) {
			order = getDisplayName().compareTo(rec.getDisplayName());
		} else {
			order = this.name.compareTo(rec.name);
		}
		if (order != 0) {
			return order;
		}
		order = this.address.compareTo(rec.address);
		if (order != 0) {
			return order;
		}
		if (this.address.isEmpty()) {
			// Latitude decides first; longitude decides only when the latitudes are equal.
			order = this.latitude.compareTo(rec.latitude);
			if (order == 0) {
				order = this.longitude.compareTo(rec.longitude);
			}
			if (order != 0) {
				return order;
			}
		}
		return 0;
	}

	/**
	 * Adds a listener for this record, unless it is already registered.
	 *
	 * @param listener the listener to add.
	 */
	public final void addListener(final Listener listener) {
		if (this.listeners == null) {
			this.listeners = new Vector();
		}
		if (!this.listeners.contains(listener)) {
			this.listeners.addElement(listener);
		}
	}

	/**
	 * Calls onResult on each listener and swallows any Throwable from one, so the rest still run.
	 * notifyRemoved does the same with onError.
	 */
	public final void notifyAdded() {
		if (this.listeners != null) {
			// The size is read once, so listeners added during the loop are not called.
			for (int n = this.listeners.size(), i = 0; i < n; ++i) {
				try {
					final Listener l = (Listener) this.listeners.elementAt(i);
					l.onResult(this);
				} catch (Throwable t) {
				}
			}
		}
	}

	public final void notifyRemoved() {
		if (this.listeners != null) {
			for (int n = this.listeners.size(), i = 0; i < n; ++i) {
				try {
					final Listener l = (Listener) this.listeners.elementAt(i);
					l.onError(this);
				} catch (Throwable t) {
				}
			}
		}
	}

	public String toString() {
		return toHashtable().toString();
	}

	public final void setAddress(final PostalAddress address) {
		this.address = address;
	}

	/**
	 * Null becomes "", so getFormattedPhone can call methods on phone without a check.
	 */
	public final void setPhone(final String value) {
		this.phone = ((value == null) ? "" : value);
	}

	public final void setPhoneDisplay(final String value) {
		this.phoneDisplay = ((value == null) ? "" : value);
	}

	public final void setLatitude(final String value) {
		this.latitude = value;
	}

	public final void setLongitude(final String value) {
		this.longitude = value;
	}

	public final void setLid(final String value) {
		this.lid = value;
	}

	public final void setSupplementalProps(final Hashtable props) {
		this.supplementalProps = props;
	}

	public final void setLocationSource(final String value) {
		this.locationSource = value;
	}

	public final int getDupNameIdx() {
		return this.dupNameIdx;
	}

	public final void setDupNameIdx(final int dupNameIdx) {
		this.dupNameIdx = dupNameIdx;
	}

	public final void clearDupNameIdx() {
		this.dupNameIdx = 0;
	}

	public final AlertIcon getAlertIcon() {
		return this.alertIcon;
	}

	public final boolean hasAlertIcon() {
		return this.alertIcon != null;
	}

	/**
	 * Builds one record per table, in order. Every element must be a Hashtable, and each table is
	 * changed as in fromHashtable.
	 */
	public static Vector listFromHashtables(final Vector hashTables, final String locationSource) {
		final Vector results = new Vector();
		for (int size = hashTables.size(), i = 0; i < size; ++i) {
			final Hashtable element = (Hashtable) hashTables.elementAt(i);
			final PlaceRecord record = fromHashtable(element, locationSource);
			results.addElement(record);
		}
		return results;
	}

	public static PlaceRecord fromHashtable(final Hashtable table, final String locationSource) {
		// The caller's table is modified, and an existing locationSource key wins over the
		// argument.
		if (!table.containsKey("locationSource") && locationSource != null) { //$NON-NLS-1$
			table.put("locationSource", locationSource); //$NON-NLS-1$
		}
		return new PlaceRecord(table);
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// T is erased, so the cast checks nothing and the original throwable propagates; the
		// RuntimeException return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
