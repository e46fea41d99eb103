/*
 * Base for persistent record stores: open wraps a named store in a RecordStoreAdapter, while
 * deleteStore and listStores call the static RecordStore methods directly. Subclasses supply
 * record access through the abstract methods. setFactory keeps one static el instance, replaced by
 * each later call.
 */
package unnamed;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class PersistentStore
{
    private static el factory;

    public PersistentStore()
    {
    }

    protected static void setFactory(el recordstorefactory)
    {
        factory = recordstorefactory;
    }

    public static PersistentStore open(String s, boolean flag)
    {
        // A new adapter is made on every call, with the flag passed through unchanged.
        return new RecordStoreAdapter(s, flag);
    }

    public static void deleteStore(String s) throws RecordStoreException
    {
        RecordStore.deleteRecordStore(s);
    }

    public static String[] listStores()
    {
        return RecordStore.listRecordStores();
    }

    public abstract void close();

    public abstract void deleteRecord(int i) throws RecordStoreException;

    public abstract RecordEnumeration enumerateRecords(RecordFilter recordfilter, RecordComparator recordcomparator, boolean flag);

    public abstract byte[] getRecord(int i) throws RecordStoreException;

    public abstract void setRecord(int i, byte data[], int j, int k);

    public abstract int addRecord(byte data[], int i, int j) throws RecordStoreException;

    public abstract int getRecordCount();

    /**
     * Reports 0 unless a subclass overrides it.
     */
    public int getSize()
    {
        return 0;
    }
}
