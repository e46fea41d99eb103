/*
 * Stand-in for javax.microedition.pim.PIM (JSR-75 PIM optional package), which
 * MicroEmulator 2.0.4 does not provide. Only the members the program calls.
 *
 * There is one contact list. Its contacts are kept in a readable, writable text file (see
 * FileContactList for the format): the path comes from the system property
 * "pim.contacts.file", default "contacts.vcf" in the working directory. A missing file is an
 * empty list. Item.commit() writes the list back to the file.
 */
package javax.microedition.pim;

public abstract class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int TODO_LIST = 3;

    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    /** Name of the only contact list. */
    static final String CONTACTS_NAME = "Contacts";

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM() {
            };
        }
        return instance;
    }

    public String[] listPIMLists(int pimListType) {
        checkType(pimListType);
        if (pimListType != CONTACT_LIST) {
            return new String[0];
        }
        return new String[] { CONTACTS_NAME };
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        checkType(pimListType);
        if (mode != READ_ONLY && mode != WRITE_ONLY && mode != READ_WRITE) {
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }
        if (name == null) {
            throw new NullPointerException();
        }
        if (pimListType != CONTACT_LIST || !CONTACTS_NAME.equals(name)) {
            throw new PIMException("No such list: " + name);
        }
        return new FileContactList(contactsFile(), mode);
    }

    static String contactsFile() {
        return System.getProperty("pim.contacts.file", "contacts.vcf");
    }

    private static void checkType(int pimListType) {
        if (pimListType != CONTACT_LIST && pimListType != EVENT_LIST && pimListType != TODO_LIST) {
            throw new IllegalArgumentException("Invalid list type: " + pimListType);
        }
    }
}
