/*
 * Stand-in for javax.microedition.pim.PIMItem (JSR-75 PIM optional package), which
 * MicroEmulator 2.0.4 does not provide. Only the members the program calls; the constant
 * values are those of the JSR-75 specification.
 */
package javax.microedition.pim;

public interface PIMItem {

    int STRING = 4;
    int STRING_ARRAY = 5;
    int ATTR_NONE = 0;

    PIMList getPIMList();

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    int getAttributes(int field, int index);

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void setString(int field, int index, int attributes, String value);

    void setStringArray(int field, int index, int attributes, String[] value);

    void commit() throws PIMException;
}
