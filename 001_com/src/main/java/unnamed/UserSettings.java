/*
 * Keeps user preferences in named record stores, each meant to hold one record. The read methods
 * open a store without creating it and decode a record with DataInputStream, returning a default
 * or null when anything fails. The writers serialize first, then create the store if needed and
 * overwrite the first enumerated record or add one. loadSettings reads the string under storeName
 * and feeds its key:value tokens to AppConfig.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import com.garmin.obn.client.sys.AppConfig;
import com.garmin.obn.client.sys.Logger;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public final class UserSettings
{
    /**
     * Name of the store that loadSettings reads the settings string from.
     */
    public static String  storeName = "UserPreference";

    public static void deleteStore(String name)
    {
        try
        {
            // Opening with create set to true makes the store exist before the delete, and a
            // RecordStoreException from either call is ignored.
            PersistentStore.open(name, true);
            PersistentStore.deleteStore(name);
        }
        catch (RecordStoreException e) {
        }
    }

    /**
     * Returns def when the store is absent, has no record, or its first record is too short for an
     * int. Otherwise it returns the record's leading big-endian int.
     */
    public static int readInt2(String pref, int def)
    {
        int ret             = def;
        PersistentStore rs              = null;
        RecordEnumeration re     = null;

        try
        {
            // Opened without creating, so reading a preference never leaves an empty store behind.
            rs = PersistentStore.open(pref, false);
            if (rs != null) {
                byte[]            bytes = null;
                DataInputStream   dis   = null;
                ByteArrayInputStream   bis   = null;
                re = rs.enumerateRecords(null, null, false);
                if (re.numRecords() > 0) {
                    bytes = re.nextRecord();
                    bis = new ByteArrayInputStream(bytes);
                    dis = new DataInputStream(bis);
                    ret = dis.readInt();
                }
            }
        }
        catch (RecordStoreException e) {}
        catch (IOException e) {}
        finally
        {
            // Cleanup runs on every path, and errors from close or destroy are dropped so they
            // cannot replace the result.
            try
            {
                if(rs != null)
                {
                    rs.close();
                }
                if((re != null))
                {
                    re.destroy();
                }
            }
            catch(Exception e)
            {}
		}

		return ret;
	}

	/**
	*
	* Read a string array from a record store
	*
	* @param pref key name of record store
	* @return String[] or null
	*
	*/
	public static String[] readStrings(String pref) {

		String[]                strings = null;
		PersistentStore rs      = null;
		RecordEnumeration re    = null;

		try
		{
			rs = PersistentStore.open(pref, false);
			if (rs != null) {
				re = rs.enumerateRecords(null, null, false);
				if (re.numRecords() > 0)
				{
					byte[] bytes = null;
					bytes = re.nextRecord();
					ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
					DataInputStream dis = new DataInputStream(bis);
					Vector vec = new Vector();
					String s = null;
					// readUTF never returns null, so the loop ends when reading past the data
					// throws, and this catch is its normal exit. For a record holding "a" then
					// "b", the third read throws and the result is {"a","b"}.
					try
					{
						s = dis.readUTF();
						while (s != null)
						{
							vec.addElement(s);
							s = dis.readUTF();
						}
					}
					catch (Exception ee)
					{
					}
					// A record with no readable string gives null, not an empty array.
					if (vec.size() > 0)
					{
						strings = new String[vec.size()];
						vec.copyInto(strings);
					}
				}
			}
		}
		catch (RecordStoreException e) {
		}
		finally
		{
			try {
				if(rs != null)
				{
					rs.close();
				}
				if((re != null))
				{
					re.destroy();
				}
			}
			catch(Exception e)
			{}
		}

		return strings;

	}

	/**
	*
	* Read a string from a record store
	*
	* @param pref key name of record store
	* @return String or null
	*
	*/
	public static String readString(String pref) {

		String                  string = null;
		PersistentStore rs      = null;
		RecordEnumeration re    = null;

		try
		{
			rs = PersistentStore.open(pref, false);
			if (rs != null)
			{
				re = rs.enumerateRecords(null, null, false);
				// Unlike the other readers, this walks every record and keeps the last string
				// decoded. If a later record fails to decode, the value from the earlier one
				// stays.
				while (re.hasNextElement())
				{
					byte[] bytes = re.nextRecord();
					ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
					DataInputStream dis = new DataInputStream(bis);
					string = dis.readUTF();
				}
			}
		}
		catch (Exception e) {
		}
		finally
		{
			try
			{
				if(rs != null)
				{
					rs.close();
				}
				if((re != null))
				{
					re.destroy();
				}
			}
			catch(Exception e)
			{}
		}

		return string;

	}

	/**
	*
	* Write a string array to a record store
	*
	* @param strings strings to write
	* @param key key name of record store
	* @return void
	*/
	public static void writeStrings(String[] strings, String key)
	{
		// A null array is rejected before any store is touched. A null element makes writeUTF
		// throw a NullPointerException, which is caught below before the store is opened.
		if (strings == null)
		{
			throw new IllegalArgumentException("rsInfo must not be null");
		}

		PersistentStore rs = null;
		RecordEnumeration re = null;

		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			for (int i = 0; i < strings.length; i++)
			{
				dos.writeUTF(strings[i]);
			}

			dos.flush();
			bos.flush();
			byte[] bytes = bos.toByteArray();

			// The bytes are built before opening, so an encoding failure leaves the stored record
			// unchanged.
			rs = PersistentStore.open(key, true);

			re = rs.enumerateRecords(null, null, false);

			int          numReords = re.numRecords();

			// Overwriting the first enumerated record keeps a store at one record across repeated
			// writes, which is what readInt2 and readStrings expect.
			if (numReords > 0)
			{
				rs.setRecord(re.nextRecordId(), bytes, 0, bytes.length);
			}
			else
			{
				rs.addRecord(bytes, 0, bytes.length);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(rs != null)
				{
					rs.close();
				}
				if((re != null))
				{
					re.destroy();
				}
			}
			catch(Exception e)
			{}
		}
	}

	/**
	*
	* Write a string to a record store
	*
	* @param key key name of record store
	* @param string string to write
	* @return void
	*/
	public static void writeString(String key, String string)
	{
		PersistentStore rs = null;
		RecordEnumeration re = null;

		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			// Writes the same single UTF entry that readString decodes. A null string throws here
			// and is caught and printed without writing.
			dos.writeUTF(string);

			dos.flush();
			bos.flush();
			byte[] bytes = bos.toByteArray();

			rs = PersistentStore.open(key, true);

			re = rs.enumerateRecords(null, null, false);

			int          numReords = re.numRecords();

			if (numReords > 0)
			{
				rs.setRecord(re.nextRecordId(), bytes, 0, bytes.length);
			}
			else
			{
				rs.addRecord(bytes, 0, bytes.length);
			}

		}
		catch (ArrayIndexOutOfBoundsException e) {
			// Only this exception reaches the caller, and the finally block still closes the store
			// first.
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(rs != null)
				{
					rs.close();
				}
				if((re != null))
				{
					re.destroy();
				}
			}
			catch(Exception e)
			{}
		}
	}

	public static void updateString(String key, String value)
	{
		PersistentStore rs = null;
		try
		{
			// An existing store is deleted so writeString starts from an empty one and adds a
			// single record. Any Throwable, including the exception writeString rethrows, is only
			// logged.
			rs = PersistentStore.open(key, false);
			if ( rs != null )
			{
				PersistentStore.deleteStore(key);
			}
			writeString(key, value);
		}
		catch(Throwable t)
		{
			Logger.getInstance().info("Can not update user settings");
		}
	}

	public static void loadSettings()
	{
		String userSetting = UserSettings.readString(storeName);

		if (userSetting == null) {
			Logger.getInstance().info("Use default settings!");
		} else {
			CharSplitter splitter = new CharSplitter(userSetting);
			while(splitter.hasMoreTokens()) {
				String t = splitter.nextToken();
				// Splits at the first colon only, so "zoom:3:x" sets key "zoom" to "3:x". A token
				// with no colon is skipped, and ":v" sets an empty key.
				int colon = t.indexOf(':');
				if (colon != -1)
				{
					String key = t.substring(0, colon);
					String value = t.substring(colon + 1);
					AppConfig.setProperty(key, value);
				}
			}
		}
	}
}
