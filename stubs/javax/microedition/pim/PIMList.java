/*
 * Stand-in for javax.microedition.pim.PIMList (JSR-75 PIM optional package), which
 * MicroEmulator 2.0.4 does not provide. Only the members the program calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    boolean isSupportedField(int field);

    int getFieldDataType(int field);

    int maxValues(int field);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    boolean isSupportedAttribute(int field, int attribute);

    int stringArraySize(int stringArrayField);

    int[] getSupportedAttributes(int field);

    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
