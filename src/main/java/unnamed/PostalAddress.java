/*
 * An address that holds either one free-form street line or a separate house number and street
 * name, together with state, city, postal code, country and a mutable format code. Null parts are
 * stored as empty strings. write and the stream constructor share one format: either the marker
 * "Ver2" followed by house number and street, or the free-form line, then state, city, postal code
 * and country. The format code is not written, so addresses read from a stream get code 1. The
 * PvtFlags tests on the format code decide the order of parts in formatCityLine and getStreetLine.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class PostalAddress {
    private final String houseNumber;
    private final String streetName;
    private final String state;
    private final String city;
    private final String postalCode;
    private final String country;
    private final String freeformLine;
    private int formatCode;

    /**
     * With intersection set, the numbered keys streetName1, streetName2 and so on are read until
     * the first one missing and are joined with " & ", for example "Main St & 1st Ave". Otherwise
     * a non-empty "address" value becomes the free-form line, and without one the "number" and
     * "street" values are used.
     */
    static PostalAddress parseAddress(Hashtable attributes, boolean intersection) {
        String state = (String) attributes.get("state");
        String city = (String) attributes.get("city");
        String postalCode = (String) attributes.get("zip");
        String country = (String) attributes.get("country");
        int formatCode;
        try {
            // parseInt(null) also throws NumberFormatException, so a missing formatCode gives 1
            // just like a non-numeric one.
            formatCode = Integer.parseInt((String) attributes.get("formatCode"));
        } catch (NumberFormatException e) {
            formatCode = 1;
        }
        if (intersection) {
            StringBuffer intersectionName = new StringBuffer();
            int i = 0;
            while (true) {
                String streetName = (String) attributes.get(new StringBuffer().append("streetName").append(
                        ++i).toString());
                if (streetName == null) {
                    break;
                }
                if (i != 1) {
                    intersectionName.append(" & ");
                }
                intersectionName.append(streetName);
            }
            return new PostalAddress(intersectionName.toString(), state, city, postalCode, country, formatCode);
        }
        String addressLine = (String) attributes.get("address");
        if (addressLine == null || addressLine.length() <= 0) {
            return new PostalAddress((String) attributes.get("number"), (String) attributes.get("street"), state, city,
                    postalCode, country, formatCode);
        }
        return new PostalAddress(addressLine, state, city, postalCode, country, formatCode);
    }

    /**
     * A null or empty free-form line is stored as null, so such an address has no street part at
     * all and hasFreeformLine returns false.
     */
    public PostalAddress(String freeformLine, String state, String city, String postalCode, String country, int formatCode) {
        boolean isSet;
        if (freeformLine == null || freeformLine.length() == 0) {
            isSet = false;
        } else {
            isSet = true;
        }
        this.freeformLine = isSet ? freeformLine : null;
        this.houseNumber = "";
        this.streetName = "";
        this.state = state == null ? "" : state;
        this.city = city == null ? "" : city;
        this.postalCode = postalCode == null ? "" : postalCode;
        this.country = country == null ? "" : country;
        this.formatCode = formatCode;
    }

    private PostalAddress(String houseNumber, String streetName, String state, String city, String postalCode, String country, int formatCode) {
        this.houseNumber = houseNumber == null ? "" : houseNumber;
        this.streetName = streetName == null ? "" : streetName;
        this.state = state == null ? "" : state;
        this.city = city == null ? "" : city;
        this.postalCode = postalCode == null ? "" : postalCode;
        this.country = country == null ? "" : country;
        this.freeformLine = null;
        this.formatCode = formatCode;
    }

    /**
     * A first string equal to "Ver2" marks the structured form; any other first string is taken as
     * the free-form line. Any read failure is rethrown unchecked.
     */
    public PostalAddress(DataInputStream in) {
        try {
            String line1 = in.readUTF();
            if ("Ver2".equals(line1)) {
                this.houseNumber = in.readUTF();
                this.streetName = in.readUTF();
                this.freeformLine = null;
            } else {
                this.freeformLine = line1;
                this.houseNumber = "";
                this.streetName = "";
            }
            this.state = in.readUTF();
            this.city = in.readUTF();
            this.postalCode = in.readUTF();
            this.country = in.readUTF();
            this.formatCode = 1;
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    public final void write(DataOutputStream out) throws IOException {
        if (this.freeformLine == null) {
            out.writeUTF("Ver2");
            out.writeUTF(this.houseNumber);
            out.writeUTF(this.streetName);
        } else {
            out.writeUTF(this.freeformLine);
        }
        out.writeUTF(this.state);
        out.writeUTF(this.city);
        out.writeUTF(this.postalCode);
        out.writeUTF(this.country);
    }

    public final boolean hasFreeformLine() {
        return this.freeformLine != null;
    }

    /**
     * For example, with city "Springfield", state "IL" and postal code "62701": flag 4 off adds ",
     * IL"; flag 1 on then appends " 62701", and flag 1 off puts "62701 " in front instead, giving
     * "62701 Springfield, IL". The separating space or comma is only added when both neighbouring
     * parts are non-empty.
     */
    public final String formatCityLine() {
        StringBuffer line = new StringBuffer();
        line.append(this.city);
        if (!PvtFlags.isFlag4(this.formatCode)) {
            if (this.city.length() > 0 && this.state.length() > 0) {
                line.append(", ");
            }
            line.append(this.state);
        }
        if (this.postalCode != null && this.postalCode.length() > 0) {
            if (PvtFlags.isFlag1(this.formatCode)) {
                line.append(' ').append(this.postalCode);
            } else {
                line.insert(0, ' ').insert(0, this.postalCode);
            }
        }
        return line.toString();
    }

    /**
     * The one line that lists and headers show for the address: the street line, or the city line
     * when there is no street.
     */
    public final String getDisplayText() {
        String line = getStreetLine();
        if (line.length() == 0) {
            line = formatCityLine();
        }
        return line;
    }

    public final String getCountry() {
        return this.country;
    }

    /**
     * A free-form line always wins. If the flag-64 test fails, only the street name is returned.
     * Otherwise isNotFlag2 chooses between "12 Main St" and "Main St 12", and the space only
     * appears when both parts are non-empty.
     */
    public final String getStreetLine() {
        if (this.freeformLine != null) {
            return this.freeformLine;
        }
        StringBuffer streetLine = new StringBuffer();
        if (!PvtFlags.isNotFlag64(this.formatCode)) {
            return this.streetName;
        }
        if (PvtFlags.isNotFlag2(this.formatCode)) {
            streetLine.append(this.houseNumber);
            if (this.streetName.length() > 0 && this.houseNumber.length() > 0) {
                streetLine.append(' ');
            }
            streetLine.append(this.streetName);
        } else {
            streetLine.append(this.streetName);
            if (this.streetName.length() > 0 && this.houseNumber.length() > 0) {
                streetLine.append(' ');
            }
            streetLine.append(this.houseNumber);
        }
        return streetLine.toString();
    }

    public final String getHouseNumber() {
        return this.houseNumber;
    }

    public final String getStreetName() {
        return this.streetName;
    }

    public final String getState() {
        return this.state;
    }

    public final String getCity() {
        return this.city;
    }

    public final String getPostalCode() {
        return this.postalCode;
    }

    public final String getCountryName() {
        return this.country;
    }

    public final int getFormatCode() {
        return this.formatCode;
    }

    public final void setFormatCode(int formatCode) {
        this.formatCode = formatCode;
    }

    /**
     * Compares country, then state, then city. Ties are broken so that addresses without a
     * free-form line sort first, and two free-form lines are compared as strings. House number,
     * street name and postal code are never compared, so two structured addresses in the same city
     * compare as 0.
     */
    public final int compareTo(Object o) {
        PostalAddress other = (PostalAddress) o;
        int r = this.country.compareTo(other.country);
        if (r == 0) {
            r = this.state.compareTo(other.state);
        } else {
            return r;
        }
        if (r == 0) {
            r = this.city.compareTo(other.city);
        } else {
            return r;
        }
        if (r == 0) {
            if (this.freeformLine == null) {
                return other.freeformLine == null ? 0 : -1;
            } else if (other.freeformLine == null) {
                return 1;
            } else {
                return this.freeformLine.compareTo(other.freeformLine);
            }
        }
        return r;
    }

    /**
     * A stored free-form line is never empty, because the constructor turns empty ones into null,
     * so having one means the address is not empty. The format code plays no part in this check.
     */
    public final boolean isEmpty() {
        if (this.freeformLine != null) {
            return false;
        }
        return this.houseNumber.length() == 0 && this.streetName.length() == 0 && this.state.length() == 0 && this.city.length() == 0 && this.postalCode.length() == 0 && this.country.length() == 0;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception passes through without being declared.
        // Callers write throw in front of the call so the compiler sees the path end.
        throw (T) thrown;
    }
}
