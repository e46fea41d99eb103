package com.garmin.obn.client.locationui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

import unnamed.FavoriteData;

/**
 * Orders favorite records by name, then by comparing the stored locations.
 */
public final class LocationRecordComparator implements RecordComparator {

	/** Sort ascending */
	private boolean ascending = false;

	/** Mode of comparison to use */
	private int compareMode = 0;

	/**
	 * Constructor. The arguments are ignored; the comparator always uses
	 * mode 0 in ascending order.
	 * 
	 * @param theCompareMode
	 *            the compare mode
	 * @param theAscending
	 *            whether sort ascending
	 */
	public LocationRecordComparator(final int theCompareMode,
			final boolean theAscending) {
		compareMode = 0;
		ascending = true;
	}

	/** {@inheritDoc} */
	public int compare(final byte[] theRecord1, final byte[] theRecord2) {
		// compareMode is always 0, so the default branch is not reached with this constructor.
		switch( compareMode ) {
		case 0:
			return compareRecords( theRecord1, theRecord2 );
		default:
			throw new IllegalStateException(
					new StringBuffer().append(
							"illegal comparison mode set [" ).append(
							compareMode ).append( "]" ).toString() );
		}
	}

	/**
	 * Compares records by name, then by location. Uppercase is always less
	 * than lowercase.
	 * 
	 * @param theRecord1
	 *            first record to compare
	 * @param theRecord2
	 *            second record to compare
	 * @return int 0, -1, 1 for equivalent, less-than, or greater-than,
	 *         respectively.
	 */
	private int compareRecords(byte[] theRecord1, byte[] theRecord2)
	{
		DataInputStream aDataInputStream;
		ByteArrayInputStream aByteArrayInputStream;
		try
		{
			// compare by name
			aByteArrayInputStream = new ByteArrayInputStream( theRecord1 );
			aDataInputStream = new DataInputStream( aByteArrayInputStream );
			// Each record starts with its name as UTF; only the names are read unless they are
			// equal.
			String aName1 = aDataInputStream.readUTF();
			aByteArrayInputStream = new ByteArrayInputStream( theRecord2 );
			aDataInputStream = new DataInputStream( aByteArrayInputStream );
			String aName2 = aDataInputStream.readUTF();
			// String.compareTo orders by UTF-16 code unit, so "Zoo" sorts before "apple".
			int aResult = ascending ? aName1.compareTo( aName2 ) : aName2
					.compareTo( aName1 );
			if( aResult == 0 )
			{
				// compare the locations
				aByteArrayInputStream = new ByteArrayInputStream( theRecord1 );
				aDataInputStream = new DataInputStream( aByteArrayInputStream );
				FavoriteData aLocation1 = new FavoriteData(
						aDataInputStream, null, FavoriteData.TYPE_FAVORITE );
				aByteArrayInputStream = new ByteArrayInputStream( theRecord2 );
				aDataInputStream = new DataInputStream( aByteArrayInputStream );
				FavoriteData aLocation2 = new FavoriteData(
						aDataInputStream, null, FavoriteData.TYPE_FAVORITE );
				aResult = ascending ? aLocation1.compareTo( aLocation2 )
						: aLocation2.compareTo( aLocation1 );
			}
			if( aResult != 0 )
			{
				// Results are normalized to -1 and 1, the values of RecordComparator.PRECEDES and
				// FOLLOWS.
				return (aResult < 0) ? -1 : 1;
			}
			else
			{
				// records are considered equal
				return 0;
			}
		}
		catch( IOException e )
		{}
		// A record that cannot be read compares as equal to anything, so sorting goes on instead
		// of failing.
		return 0;
	}
}
