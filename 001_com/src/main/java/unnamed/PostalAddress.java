/*
 * Holds an address either as one free-text street line or as a separate house number and street,
 * plus state, city, zip and country; no field is ever null, because missing parts become empty
 * strings. It can be built from a key/value Hashtable, read from and written to a data stream,
 * formatted into a street line and a city line by bits of formatCode, and ordered by country,
 * state and city.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Describes a postal address.
 */
public final class PostalAddress {

    private final String houseNumber;
    private final String street;
    private final String state;
    private final String city;
    private final String zip;
    private final String country;
    private final String singleLine;
    /**
     * Not part of the stream format: it is 1 after reading from a stream, and also when the table
     * value is missing or not a number.
     */
    private int formatCode;


    /**
     * With joinStreetNames the street line comes from streetName1, streetName2 and so on, stopping
     * at the first missing index; otherwise a non-empty address key wins over separate number and
     * street keys.
     */
    static PostalAddress fromHashtable(Hashtable hashtable, boolean joinStreetNames) {
        String state = (String)hashtable.get("state");
        String city = (String)hashtable.get("city");
        String zip = (String)hashtable.get("zip");
        String country = (String)hashtable.get("country");
        int formatCode;
        try {
            formatCode = Integer.parseInt((String) hashtable.get("formatCode"));
        } catch (NumberFormatException e) {
            formatCode = 1;
        }
        if (joinStreetNames) {
            // streetName1, streetName2, ... are joined with " & "
            StringBuffer stringBuffer = new StringBuffer();
            String streetName = null;
            int index = 0;

            // The pre-increment makes the first key streetName1: Main and Oak give Main & Oak, and
            // no keys give an empty string that the constructor turns into a null single line.
            while ((streetName = (String)hashtable.get("streetName" + ++index)) != null) {
                if (index != 1) {
                    stringBuffer.append(" & ");
                }
                stringBuffer.append(streetName);
            }

            return new PostalAddress(stringBuffer.toString(), state, city, zip, country, formatCode);
        } else {
            String address;
            if ((address = (String)hashtable.get("address")) != null && address.length() > 0) {
                return new PostalAddress(address, state, city, zip, country, formatCode);
            } else {
                String number = (String)hashtable.get("number");
                String street = (String)hashtable.get("street");
                return new PostalAddress(number, street, state, city, zip, country, formatCode);
            }
        }
    }


    /**
     * An empty or null address leaves singleLine null, so the result behaves as a split address
     * whose house number and street are both empty.
     */
    public PostalAddress(String address, String state, String city, String zip, String country, int formatCode) {
        this.singleLine = (address == null || address.length() == 0) ? null : address;
        this.houseNumber = "";
        this.street = "";
        this.state = (state == null) ? "" : state;
        this.city = (city == null) ? "" : city;
        this.zip = (zip == null) ? "" : zip;
        this.country = (country == null) ? "" : country;
        this.formatCode = formatCode;
    }


    private PostalAddress(String houseNumber, String street, String state, String city, String zip, String country, int formatCode) {
        this.houseNumber = (houseNumber == null) ? "" : houseNumber;
        this.street = (street == null) ? "" : street;
        this.state = (state == null) ? "" : state;
        this.city = (city == null) ? "" : city;
        this.zip = (zip == null) ? "" : zip;
        this.country = (country == null) ? "" : country;
        this.singleLine = null;
        this.formatCode = formatCode;
    }


    /**
     * A leading Ver2 marker means that the house number and street follow; any other first string
     * is itself the single line. Read errors are rethrown unchecked.
     */
    public PostalAddress(DataInputStream in) {
        try {
            String s = in.readUTF();

            if ("Ver2".equals(s)) {
                this.houseNumber = in.readUTF();
                this.street = in.readUTF();
                this.singleLine = null;
            } else {
                this.singleLine = s;
                this.houseNumber = "";
                this.street = "";
            }

            this.state = in.readUTF();
            this.city = in.readUTF();
            this.zip = in.readUTF();
            this.country = in.readUTF();
            this.formatCode = 1;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }


    /**
     * Mirrors the stream constructor, writing the marker form for split addresses and the single
     * line otherwise; formatCode is not written.
     */
    public final void write(DataOutputStream dataOutputStream) throws IOException {
        if (this.singleLine == null) {
            dataOutputStream.writeUTF("Ver2");
            dataOutputStream.writeUTF(this.houseNumber);
            dataOutputStream.writeUTF(this.street);
        } else {
            dataOutputStream.writeUTF(this.singleLine);
        }

        dataOutputStream.writeUTF(this.state);
        dataOutputStream.writeUTF(this.city);
        dataOutputStream.writeUTF(this.zip);
        dataOutputStream.writeUTF(this.country);
    }


    /**
     * The city comes first, then the state after a comma unless isBit4Set holds, and the zip goes
     * after the text, or before it when isBit1Set is false. Springfield, IL and 62701 give
     * Springfield, IL 62701 with bit1 set and 62701 Springfield, IL without it.
     */
    public final String getCityLine() {
        StringBuffer stringBuffer;
        (stringBuffer = new StringBuffer()).append(this.city);

        if (!PvtFlags.isBit4Set(this.formatCode)) {
            if (this.city.length() > 0 && this.state.length() > 0) {
                stringBuffer.append(", ");
            }

            stringBuffer.append(this.state);
        }

        if (this.zip != null && this.zip.length() > 0) {
            if (PvtFlags.isBit1Set(this.formatCode)) {
                stringBuffer.append(' ').append(this.zip);
            } else {
                stringBuffer.insert(0, ' ').insert(0, this.zip);
            }
        }

        return stringBuffer.toString();
    }


    public final String getCountry() {
        return this.country;
    }


    /**
     * A single line is returned as it is. Otherwise a false isBit40Clear yields the street alone,
     * and isBit2Clear puts the number first when true and last when false; the space appears only
     * when both parts are non-empty, so 12 and Elm give 12 Elm or Elm 12.
     */
    public final String getStreetLine() {
        if (this.singleLine != null) {
            return this.singleLine;
        }

        StringBuffer stringBuffer = new StringBuffer();

        if (!PvtFlags.isBit40Clear(this.formatCode)) {
            return this.street;
        }

        if (PvtFlags.isBit2Clear(this.formatCode)) {
            stringBuffer.append(this.houseNumber);

            if (this.street.length() > 0 && this.houseNumber.length() > 0) {
                stringBuffer.append(' ');
            }
stringBuffer.append(this.street);
        } else {
            stringBuffer.append(this.street);

            if (this.street.length() > 0 && this.houseNumber.length() > 0) {
                stringBuffer.append(' ');
            }
            stringBuffer.append(this.houseNumber);
        }

        return stringBuffer.toString();
    }


    public final String getStreet() {
        return this.street;
    }


    public final String getState() {
        return this.state;
    }


    public final String getCity() {
        return this.city;
    }


    public final String getZip() {
        return this.zip;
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
     * Orders by country, then state, then city. On a tie, split addresses sort before single-line
     * ones, two split addresses compare equal whatever their street, and two single lines compare
     * by text.
     */
    public final int compareTo(Object o) {
        PostalAddress other = (PostalAddress)o;
        int result;

        if ((result = this.country.compareTo(other.country)) == 0 && (result = this.state.compareTo(other.state)) == 0 && (result = this.city.compareTo(other.city)) == 0) {
            if (this.singleLine == null) {
                return (other.singleLine == null) ? 0 : -1;
            }

            if (other.singleLine == null) {
                return 1;
            }

            result = this.singleLine.compareTo(other.singleLine);
        }

        return result;
    }

    /**
     * A single line counts as non-empty even when every other field is empty.
     */
    public final boolean isEmpty() {
        if (this.singleLine != null) {
            return false;
        }

        if (this.houseNumber.length() == 0 && this.street.length() == 0 && this.state.length() == 0 && this.city.length() == 0 && this.zip.length() == 0 && this.country.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable leave the stream constructor without a
        // throws clause; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
