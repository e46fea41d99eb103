package com.garmin.obn.client.locationui;

import com.garmin.obn.client.ui.BaseScreen;
import com.garmin.obn.client.sys.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.FavoriteData;
import unnamed.RecordByteUtil;
import unnamed.RecordFilter;
import unnamed.RecordStore;
import unnamed.RecordStoreHandle;

/**
 * LocationStore contains static methods that handle retrieving, storing,
 * updating, and deleting Locations (Recents or Favorites).
 */
public final class LocationStore {

	/** <code>Hashtable</code> containing class names for Location commands */
	private static Hashtable commandClassNames = new Hashtable();

	/** Identifier for the favorites RecordStore. */
	private static String favoritesStoreName = "Favorites";

	/** Identifier for the recents RecordStore. */
	private static String recentsStoreName = "Recents";

	/**
	 * Registers a command class name for the given type name. Whenever
	 * createCommand is called, the stored class will be used, or if none
	 * exists, the fallback will be returned.
	 * 
	 * @param theTypeName
	 *            String type that uniquely identifies this location
	 * @param theClassName
	 *            String class name to be instantiated
	 */
	public static void registerCommand( String theTypeName, String theClassName )
	{
		// Both arguments are required; a null is rejected here rather than stored.
		if( theTypeName == null || theClassName == null )
		{
			throw new NullPointerException();
		}

		// A later registration for the same type replaces the earlier class name.
		commandClassNames.put( theTypeName, theClassName );
	}

	/**
	 * Creates a command instance for the given location.
	 * 
	 * @param theLocation
	 *            LocationData that will be used to populate the command
	 * @return LocationDetailCommand command instance for the given location
	 */
	public static BaseScreen createCommand( FavoriteData theLocation )
	{
		// Lookup is by the location's type. An unregistered type gets the default
		// LocationDetailCommand.
		String aClassName = (String) commandClassNames.get( theLocation.getType() );
		if( aClassName == null )
		{
			return new LocationDetailCommand( theLocation );
		}

		try
		{
			// The registered class needs a public no-argument constructor. The location is set
			// afterwards through setLocation.
			Class aClass = Class.forName( aClassName );
			Object anObject = aClass.newInstance();
			// A class that is not a LocationDetailCommand is logged and falls through to the
			// default.
			if( anObject instanceof LocationDetailCommand )
			{
				LocationDetailCommand aCommand = (LocationDetailCommand) anObject;
				aCommand.setLocation( theLocation );
				return aCommand;
			}
			else
			{
				Logger.getInstance()
						.error( new StringBuffer()
								.append( aClassName )
								.append(
										" is not an instance of LocationDetailCommand." )
								.toString() );
			}
		}

		catch( ClassNotFoundException e )
		{
			Logger.getInstance().error( new StringBuffer().append( "Class " )
					.append( aClassName ).append( " does not exist." )
					.toString() );
		}

		catch( InstantiationException e )
		{
			Logger.getInstance().error( new StringBuffer().append( "Class " )
					.append( aClassName ).append( " could not be created." )
					.toString() );
		}

		catch( IllegalAccessException e )
		{
			Logger.getInstance().error( new StringBuffer().append( "Class " )
					.append( aClassName )
					.append( " caused IllegalAccessException" ).toString() );
		}

		// Every caught failure ends here, so this method does not return null. Only the three
		// reflective exceptions are caught; anything else thrown while loading or constructing the
		// class propagates.
		return new LocationDetailCommand( theLocation );
	}

	/**
	 * Saves the given <code>LocationData</code> to the recents
	 * <code>RecordStore</code>.
	 * 
	 * @param theRecent
	 *            LocationData to save
	 */
	public static void saveRecent( FavoriteData theRecent )
	{
		try
		{
			long aTime = System.currentTimeMillis();

			// create the byte[] to compare
			ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream aDataOutputStream = new DataOutputStream(
					aByteArrayOutputStream );
			// A recent record is an 8-byte timestamp followed by the location as written by
			// writeTo. Comparisons start at offset 8, so the same location saved at another time
			// still matches.
			aDataOutputStream.writeLong( aTime );
			theRecent.writeTo( aDataOutputStream );

			aDataOutputStream.flush();
			byte[] aByteArray = aByteArrayOutputStream.toByteArray();

			RecordStoreHandle aRecordStore = null;
			RecordEnumeration anEnumeration = null;
			try
			{
				aRecordStore = RecordStoreHandle.open( recentsStoreName, true );
				anEnumeration = aRecordStore.enumerateRecords( null, new RecordFilter( true ),
						false );
				// Counts the recents that survive the duplicate scan. A deleted match is
				// decremented here and re-incremented below, so it adds nothing. Every match is
				// removed, not just the first.
				int aCounter = 0;
				// remove an older copy of the same location, ignoring the timestamp
				while( anEnumeration.hasNextElement() )
				{
					int aRecordId = anEnumeration.nextRecordId();
					byte[] aRecord = aRecordStore.getRecord( aRecordId );
					if( RecordByteUtil.matchesFrom( aRecord, aByteArray, 8 ) )
					{
						aRecordStore.deleteRecord( aRecordId );
						aCounter--;
					}
					aCounter++;
				}
				aRecordStore.addRecord( aByteArray, 0, aByteArray.length );

				// keep at most 10 recents
				if( ++aCounter > 10 )
				{
					// Example: 10 stored recents with no match give 11 after the add, so one is
					// deleted. With one match the total stays at 10 and nothing is deleted. The
					// first enumeration is destroyed before a second, differently filtered one is
					// opened.
					anEnumeration.destroy();
					anEnumeration = aRecordStore.enumerateRecords( null, new RecordFilter(
							false ), false );
					// Deletes the first records in the new enumeration's order. aCounter - 10 is
					// how many exceed the limit.
					for( int aCount = 0; aCount < aCounter - 10; aCount++ )
					{
						// If fewer records are enumerated than expected, the extra deletions are
						// skipped.
						if( anEnumeration.hasNextElement() )
						{
							aRecordStore.deleteRecord( anEnumeration.nextRecordId() );
						}
					}
				}
			}
			finally
			{
				// Close failures are printed and swallowed so they cannot replace an exception
				// from the body.
				try
				{
					if( aRecordStore != null )
					{
						aRecordStore.close();
					}

					if( anEnumeration != null )
					{
						anEnumeration.destroy();
					}
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
		catch( Throwable aThrown )
		{
			// rethrow always throws; the throw keyword only tells the compiler this path ends.
			// Checked exceptions reach the caller unwrapped and undeclared.
			throw rethrow( aThrown );
		}
	}

	/**
	 * Returns the list of recent records.
	 * 
	 * @return Vector of <code>LocationData</code>s representing the recent
	 *         records
	 */
	public static Vector getRecents() {
		try
		{
			Vector aRecents = new Vector();
			RecordStoreHandle aRecordStore = null;
			RecordEnumeration anEnumeration = null;
			try
			{
				aRecordStore = RecordStoreHandle.open( recentsStoreName, true );
				anEnumeration = aRecordStore.enumerateRecords( null, new RecordFilter( true ),
						false );
				while( anEnumeration.hasNextElement() )
				{
					int aRecordId = anEnumeration.nextRecordId();
					byte[] aRawdata = aRecordStore.getRecord( aRecordId );
					ByteArrayInputStream aByteArrayInputStream = new ByteArrayInputStream(
							aRawdata );
					DataInputStream aDataInputStream = new DataInputStream(
							aByteArrayInputStream );
					// Skip the 8-byte timestamp; the rest is the location as written by writeTo.
					aDataInputStream.readLong();

					// A recent's id is its record id in the recents store.
					aRecents.addElement( new FavoriteData( aDataInputStream,
							String.valueOf( aRecordId ),
							FavoriteData.TYPE_RECENT ) );
				}
				// The finally block still closes the store after this return.
				return aRecents;
			}
			finally
			{
				try
				{
					if( aRecordStore != null )
					{
						aRecordStore.close();
					}

					if( anEnumeration != null )
					{
						anEnumeration.destroy();
					}
				}
				catch( Exception e ) {}
			}
		}
		catch( Throwable aThrown )
		{
			throw rethrow( aThrown );
		}
	}

	/**
	 * Returns the list of favorite records.
	 * 
	 * @return Vector of <code>LocationData</code>s representing the favorite
	 *         records
	 */
	public static Vector getFavorites()
	{
		Vector aFavorites = new Vector();
		RecordStoreHandle aRecordStore = null;
		RecordEnumeration anEnumeration = null;
		try
		{
			aRecordStore = RecordStoreHandle.open( favoritesStoreName, true );
			// Favorites are ordered by name, then by location, through LocationRecordComparator.
			anEnumeration = aRecordStore.enumerateRecords( null,
					new LocationRecordComparator( 0, true ), false );
			while( anEnumeration.hasNextElement() )
			{
				int aRecordId = anEnumeration.nextRecordId();
				byte[] aRawdata = aRecordStore.getRecord( aRecordId );
				ByteArrayInputStream aByteArrayInputStream = new ByteArrayInputStream(
						aRawdata );
				DataInputStream aDataInputStream = new DataInputStream(
						aByteArrayInputStream );
				// Favorite records have no timestamp prefix, so they are parsed from the first
				// byte. The id is the record id, which updateFavorite and deleteFavorite parse
				// back.
				aFavorites
						.addElement( new FavoriteData(
								aDataInputStream, String
										.valueOf( aRecordId ),
										FavoriteData.TYPE_FAVORITE ) );
			}
		}
		finally
		{
			try
			{
				if( aRecordStore != null )
				{
					aRecordStore.close();
				}

				if( anEnumeration != null )
				{
					anEnumeration.destroy();
				}
			}
			catch( Exception e ) {}
		}
		return aFavorites;
	}

	/**
	 * Saves the given favorite to the favorite <code>RecordStore</code>.
	 * 
	 * @param theFavorite
	 *            LocationData to save
	 */
	public static void saveFavorite( FavoriteData theFavorite )
	{
		try
		{
			// A favorite with the same name and the same location is ignored: nothing is added and
			// recents are left as they are. The name must not be null, since hasFavorite calls
			// equals on it.
			if( hasFavorite( theFavorite ) )
			{
				return;
			}

			RecordStoreHandle aRecordStore = null;
			try
			{
				aRecordStore = RecordStoreHandle.open( favoritesStoreName, true );
				// At most 50 favorites are kept. The 51st save fails with
				// RecordStoreFullException, raised through rethrow.
				if( aRecordStore.getNumRecords() >= 50 )
				{
					throw new RecordStoreFullException();
				}

				// number a duplicate name after the highest existing index
				Vector aFavorites = getFavoritesByName( theFavorite.getName() );
				if( aFavorites.size() > 0 )
				{
					int aMaxId = 0;
					for( int aFavCount = 0, aMax = aFavorites.size(); aFavCount < aMax; aFavCount++ )
					{
						FavoriteData aFavorite = (FavoriteData) aFavorites
								.elementAt( aFavCount );
						if( aMaxId < aFavorite.getNameIndex() )
						{
							aMaxId = aFavorite.getNameIndex();
						}
					}
					// Example: existing favorites with this name at indices 0 and 2 give the new
					// one index 3.
					aMaxId++;
					theFavorite.setNameIndex( aMaxId );
				}
				else
				{
					// A unique or blank name carries no index; getFavoritesByName returns nothing
					// for a blank name.
					theFavorite.clearNameIndex();
				}

				ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream aDataOutputStream = new DataOutputStream(
						aByteArrayOutputStream );
				theFavorite.writeTo( aDataOutputStream );

				aDataOutputStream.flush();
				byte[] aByteArray = aByteArrayOutputStream.toByteArray();
				aRecordStore.addRecord( aByteArray, 0, aByteArray.length );

				// Drop the recent copy of this location. If none matches, retry with the same
				// properties but an empty name.
				if( !removeRecent( theFavorite ) )
				{
					Hashtable aProperties = theFavorite.getProperties();
					aProperties.put( "name", "" );
					FavoriteData aLocation = new FavoriteData( aProperties );
					removeRecent( aLocation );
				}

				// The favorite is then recorded as the newest recent. saveRecent removes any
				// remaining copy first.
				saveRecent( theFavorite );
			}
			finally
			{
				if( aRecordStore != null )
				{
					try
					{
						aRecordStore.close();
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch( Throwable aThrown )
		{
			throw rethrow( aThrown );
		}
	}

	/**
	 * Updates a favorite LocationData record whose ID must be set.
	 * 
	 * @param theLocation
	 *            LocationData to update. ID must be set.
	 */
	public static void updateFavorite( FavoriteData theLocation ) {
		try {
			// Only favorites with a numeric record id can be updated. Anything else ends in an
			// Exception raised through rethrow.
			if( theLocation.getType().equals( FavoriteData.TYPE_FAVORITE ) ) {
				String anId = theLocation.getId();
				if( anId != null && anId.length() != 0 ) {
					// Renumber as in saveFavorite. The stored record being updated is left out of
					// this list, so it is not counted as its own duplicate.
					Vector aFavorites = getFavoritesByName( theLocation.getName() );
					for( int aFavCount = aFavorites.size() - 1; aFavCount >= 0; aFavCount-- )
					{
						if( anId.equals( ( (FavoriteData) aFavorites.elementAt( aFavCount ) ).getId() ) )
						{
							aFavorites.removeElementAt( aFavCount );
						}
					}
					if( aFavorites.size() > 0 )
					{
						int aMaxId = 0;
						for( int aFavCount = 0, aMax = aFavorites.size(); aFavCount < aMax; aFavCount++ )
						{
							FavoriteData aFavorite = (FavoriteData) aFavorites
									.elementAt( aFavCount );
							if( aMaxId < aFavorite.getNameIndex() )
							{
								aMaxId = aFavorite.getNameIndex();
							}
						}
						aMaxId++;
						theLocation.setNameIndex( aMaxId );
					}
					else
					{
						theLocation.clearNameIndex();
					}

					ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
					DataOutputStream aDataOutputStream = new DataOutputStream(
							aByteArrayOutputStream );
					theLocation.writeTo( aDataOutputStream );
					aDataOutputStream.flush();
					byte[] aByteArray = aByteArrayOutputStream.toByteArray();
					RecordStoreHandle aRecordStore = null;
					FavoriteData aLocation = null;
					try {
						// A non-numeric id throws NumberFormatException.
						int aRecordId = Integer.parseInt( anId );
						aRecordStore = RecordStoreHandle.open( favoritesStoreName, true );
						// The old content is read before it is overwritten, so its recent copy can
						// be found by the values it had.
						byte[] aReadData = aRecordStore.getRecord( aRecordId );

						ByteArrayInputStream aByteArrayIS = new ByteArrayInputStream(
								aReadData );
						DataInputStream aDataIS = new DataInputStream( aByteArrayIS );
						aLocation = new FavoriteData( aDataIS, String
								.valueOf( aRecordId ), FavoriteData.TYPE_FAVORITE );

						aRecordStore
						.setRecord( aRecordId, aByteArray, 0, aByteArray.length );
					} finally {
						try {
							if( aRecordStore != null ) {
								aRecordStore.close();
							}
						} catch( Exception e ) {}
					}
					// Reached only when the read above succeeded, so aLocation is set.
					removeRecent( aLocation );
					saveRecent( theLocation );
				} else {
					throw new Exception( "ID not set on location for update" );
				}
			} else {
				throw new Exception( "location to update not a favorite" );
			}
		} catch( Throwable aThrown ) {
			throw rethrow( aThrown );
		}
	}

	/**
	 * Deletes a favorite record whose ID must be set.
	 * 
	 * @param theLocation
	 *            LocationData to delete. ID must be set.
	 * @return int the new number of records in the RecordStore
	 */
	public static int deleteFavorite( FavoriteData theLocation ) {
		try {
			if( theLocation.getType().equals( FavoriteData.TYPE_FAVORITE ) ) {
				String anId = theLocation.getId();
				if( anId != null && anId.length() != 0 ) {
					RecordStoreHandle aRecordStore = null;
					int aRecordCount;
					try {
						int aRecordId = Integer.parseInt( anId );
						aRecordStore = RecordStoreHandle.open( favoritesStoreName, true );
						aRecordStore.deleteRecord( aRecordId );
						aRecordCount = aRecordStore.getNumRecords();
					} finally {
						try {
							if( aRecordStore != null ) {
								aRecordStore.close();
							}
						} catch( Exception e ) {}
					}
					// The recent is matched against the passed-in location's current fields, not
					// the deleted record's bytes.
					removeRecent( theLocation );
					// This is the number of favorites left after the delete.
					return aRecordCount;
				} else {
					throw new Exception( "ID not set on location for delete" );
				}
			} else {
				throw new Exception( "location to delete not a favorite" );
			}
		} catch( Throwable aThrown ) {
			throw rethrow( aThrown );
		}
	}

	/**
	 * Removes a recent record.
	 * 
	 * @param theLocation
	 *            LocationData to remove.
	 * @return boolean true if the location was a recent
	 */
	public static boolean removeRecent( FavoriteData theLocation ) {
		try {
			boolean aWasRemoved = false;
			ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream aDataOutputStream = new DataOutputStream(
					aByteArrayOutputStream );
			// A zero placeholder keeps the layout of a stored recent. The comparison starts at
			// offset 8 and never looks at it.
			aDataOutputStream.writeLong( 0 );
			theLocation.writeTo( aDataOutputStream );

			aDataOutputStream.flush();
			byte[] aByteArray = aByteArrayOutputStream.toByteArray();

			RecordStoreHandle aRecordStore = null;
			RecordEnumeration anEnumeration = null;
			try {
				aRecordStore = RecordStoreHandle.open( recentsStoreName, true );
				anEnumeration = aRecordStore.enumerateRecords( null, new RecordFilter( true ),
						false );
				while( anEnumeration.hasNextElement() ) {
					int aRecordId = anEnumeration.nextRecordId();
					byte[] aRecord = aRecordStore.getRecord( aRecordId );
					if( RecordByteUtil.matchesFrom( aRecord, aByteArray, 8 ) ) {
						aRecordStore.deleteRecord( aRecordId );
						aWasRemoved = true;
						// Only the first match is removed, unlike saveRecent, which removes them
						// all.
						break;
					}
				}
			} finally {
				try {
					if( aRecordStore != null ) {
						aRecordStore.close();
					}
					if( anEnumeration != null ) {
						anEnumeration.destroy();
					}
				} catch( Exception e ) {}
			}
			return aWasRemoved;
		} catch( Throwable aThrown ) {
			throw rethrow( aThrown );
		}
	}

	/**
	 * Searches the favorites <code>RecordStore</code> to determine if the
	 * given location already exists there.
	 * 
	 * @param theLocation
	 *            LocationData to search for
	 * @return boolean true if the location is is already stored as a favorite
	 */
	private static boolean hasFavorite(FavoriteData theLocation) {
		try {
			boolean aHasFavorite = false;
			RecordStoreHandle aRecordStore = null;
			RecordEnumeration anEnumeration = null;
			DataInputStream aDataInputStream = null;
			ByteArrayInputStream aByteArrayInputStream = null;
			byte[] aRawdata = null;
			int aRecordId;
			String aName = theLocation.getName();
			try {
				aRecordStore = RecordStoreHandle
				.open( favoritesStoreName, true );
				anEnumeration = aRecordStore.enumerateRecords( null, null,
						false );
				while( anEnumeration.hasNextElement() && !aHasFavorite ) {
					aRecordId = anEnumeration.nextRecordId();
					aRawdata = aRecordStore.getRecord( aRecordId );
					aByteArrayInputStream = new ByteArrayInputStream( aRawdata );
					aDataInputStream = new DataInputStream( aByteArrayInputStream );
					// Each favorite record begins with its name as UTF, so the name is checked
					// before the whole record is parsed.
					String aFavoriteName = aDataInputStream.readUTF();
					if( aName.equals( aFavoriteName ) ) {
						// A fresh stream restarts at the first byte, because the full parse needs
						// the record from its start.
						aByteArrayInputStream = new ByteArrayInputStream( aRawdata );
						aDataInputStream = new DataInputStream( aByteArrayInputStream );
						FavoriteData aFavorite = new FavoriteData( aDataInputStream,
								String.valueOf( aRecordId ),
								FavoriteData.TYPE_FAVORITE );
						// The same name is not enough; the location must also compare equal.
						if( theLocation.compareLocation( aFavorite, false ) == 0 ) {
							aHasFavorite = true;
						}
					}
				}
			} finally {
				try {
					if( aRecordStore != null ) {
						aRecordStore.close();
					}
					if( anEnumeration != null ) {
						anEnumeration.destroy();
					}
				} catch( Exception e ) {}
			}
			return aHasFavorite;
		} catch( Throwable aThrown ) {
			throw rethrow( aThrown );
		}
	}

	/**
	 * Searches the favorites <code>RecordStore</code> to locate all
	 * locations having a given name.
	 * 
	 * @param aName
	 *            String name to search for
	 * @return Vector list of locations with the given name
	 */
	private static Vector getFavoritesByName(String aName) {
		try {
			Vector aFavorites = new Vector();
			// A null or whitespace-only name returns an empty list without opening the store. The
			// match itself uses the untrimmed name.
			if( aName != null && aName.trim().length() > 0 ) {
				RecordStoreHandle aRecordStore = null;
				RecordEnumeration anEnumeration = null;
				DataInputStream aDataInputStream = null;
				ByteArrayInputStream aByteArrayInputStream = null;
				byte[] aRawdata = null;
				int aRecordId;
				try {
					aRecordStore = RecordStoreHandle
					.open( favoritesStoreName, true );
					anEnumeration = aRecordStore.enumerateRecords( null, null,
							false );
					while( anEnumeration.hasNextElement() ) {
						aRecordId = anEnumeration.nextRecordId();
						aRawdata = aRecordStore.getRecord( aRecordId );
						aByteArrayInputStream = new ByteArrayInputStream( aRawdata );
						aDataInputStream = new DataInputStream( aByteArrayInputStream );
						String aFavoriteName = aDataInputStream.readUTF();
						// This is a case-sensitive exact match.
						if( aName.equals( aFavoriteName ) ) {
							aByteArrayInputStream = new ByteArrayInputStream( aRawdata );
							aDataInputStream = new DataInputStream( aByteArrayInputStream );
							FavoriteData aFavorite = new FavoriteData( aDataInputStream,	String
									.valueOf( aRecordId ), FavoriteData.TYPE_FAVORITE );
							aFavorites.addElement( aFavorite );
						}
					}
				} finally {
					try {
						if( aRecordStore != null ) {
							aRecordStore.close();
						}
						if( anEnumeration != null ) {
							anEnumeration.destroy();
						}
					} catch( Exception e ) {}
				}
			}
			return aFavorites;
		} catch( Throwable aThrown ) {
			throw rethrow( aThrown );
		}
	}

	/**
	 * Returns the index of the last selected state in the list of states.
	 * 
	 * @return String state index
	 */
	public static String getLastSelectedState() {
		// The key must stay the same as in setLastSelectedState.
		return RecordStore.getValue( "LastSelectedStateIndex" );
	}

	/**
	 * Sets the index of the last selected state.
	 * 
	 * @param theLastSelectedState
	 *            String state index
	 */
	public static void setLastSelectedState(String theLastSelectedState)
	{
		RecordStore.setValue( "LastSelectedStateIndex", theLastSelectedState );
	}

	/**
	 * Rethrows the given throwable without declaring it.
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrow( Throwable theThrown ) throws T
	{
		// T is inferred as RuntimeException at each call, so checked throwables pass the compiler;
		// the cast is erased and never fails. The method always throws, and its return type lets
		// callers write throw rethrow(...).
		throw (T) theThrown;
	}
}
