/*
 * Stand-in for javax.microedition.pim.Contact (JSR-75 PIM optional package), which
 * MicroEmulator 2.0.4 does not provide. Constants only, as the program uses them; the values
 * are those of the JSR-75 specification (the program names the assistant attribute
 * ATTR_ASSISTANT).
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {

    int ADDR = 100;
    int FORMATTED_ADDR = 104;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int NOTE = 108;
    int ORG = 109;
    int TEL = 115;

    int ADDR_POBOX = 0;
    int ADDR_EXTRA = 1;
    int ADDR_STREET = 2;
    int ADDR_LOCALITY = 3;
    int ADDR_REGION = 4;
    int ADDR_POSTALCODE = 5;
    int ADDR_COUNTRY = 6;

    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
    int NAME_OTHER = 2;
    int NAME_PREFIX = 3;
    int NAME_SUFFIX = 4;

    int ATTR_ASSISTANT = 1;
    int ATTR_AUTO = 2;
    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_OTHER = 32;
    int ATTR_PAGER = 64;
    int ATTR_PREFERRED = 128;
    int ATTR_SMS = 256;
    int ATTR_WORK = 512;
}
