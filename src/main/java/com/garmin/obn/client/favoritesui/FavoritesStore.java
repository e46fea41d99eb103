package com.garmin.obn.client.favoritesui;

import com.garmin.obn.client.locationui.LocationCommands;
import com.garmin.obn.client.locationui.LocationRecordComparator;
import com.garmin.obn.client.rms.LongRecordComparator;
import com.garmin.obn.client.rms.RecordStoreBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.ArrayUtil;
import unnamed.Place;

public final class FavoritesStore {
	public static void add(Place place) throws RecordStoreFullException
	{
	    try {
	        if(exists(place)){
	        	return;
	        }
	        RecordStoreBase rs = null;

	        try {
	        	// Read before the store is opened here: a host that does not count nested opens
	        	// (findById closes its own handle) would close it for this method too.
	        	Vector places = findById(place.getName());
	        	rs = RecordStoreBase.open(LocationCommands.favoritesTitle, true);
	        	// The count is taken before adding, so the store holds at most 50 favourites. The
	        	// 51st add throws RecordStoreFullException, and the caller gets it unwrapped.
	        	if(rs.recordCount() >= 50){
	        		throw new RecordStoreFullException();
	        	}
	        	
	        	// Check for any other records with the same display name about a different place.
	        	// This could indicate that another location has been added with the same name, 
	        	// in which case, track the index number of this duplication of name.
	        	// A new entry sharing a display name gets one more than the highest duplicate
	        	// index already stored. For example, stored indices 0 and 2 give 3. The index must
	        	// be set before place.write so that it is serialized with the record.
	        	if (places.size() > 0) {
	        		Place dupPlace;
	        		int highestNum = 0;
	        		for (int i = 0, len = places.size(); i < len; i++) {
	        			dupPlace = (Place) places.elementAt(i);
	        			if (highestNum < dupPlace.getDupNameIdx()) {
	        				highestNum = dupPlace.getDupNameIdx();
	        			}
	        		}
	        		highestNum++;
	        		place.setDupNameIdx(highestNum);
	        	} 
	        	/* make sure it doesn't have any existing value */
	        	else {
	        		place.resetDupNameIdx();
	        	}

	        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            DataOutputStream os = new DataOutputStream(baos);
	            // The place is serialized directly, with no timestamp header, unlike history
	            // records.
	            place.write(os);
	            os.flush();
	            
	            byte[] recordData = baos.toByteArray();
	            rs.add(recordData, 0, recordData.length);
	            
	            // remove the place from history if found
	            if( ! removeFromHistory(place) ) {
	            	// there was no matching place to remove from history
	            	// so remove the copy of this place with a blank "given name" from history
	            	Hashtable newHash = place.toHashtable();
	            	// Clearing the name yields the byte form of the same place as it would sit in
	            	// history without a given name. That lets the matching history entry be found
	            	// and removed.
	            	newHash.put("name", "");
	            	Place newPlace = new Place(newHash);
	            	// remove the old copy
	            	removeFromHistory(newPlace);
	            }
	            
	            // ensure we have the place in history
	            addToHistory(place);

	        } catch (Throwable t) {
	            throw t;
	        } finally {
	            if(rs != null){
	                try {
						rs.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
	            }
	        }
	    } catch (Throwable t) {
	        throw sneakyThrow(t);
	    }	    
	}	
	
	public static int delete(Place place) {
		try {
			int recordCount = 0;

			// Only places loaded from the favourites store carry a record ID in lid, set from
			// String.valueOf(recordId). Any other source is rejected.
			if (place.getLocationSource().equals(Place.FAVORITES)) {
				String lid = place.getLid();
				if (lid == null || lid.length() == 0) {
					throw new Exception("ID not set on location for delete");
				}
				// A non-numeric lid throws NumberFormatException, which propagates unwrapped.
				int recordId = Integer.parseInt(lid);
		
				RecordStoreBase rs = null;
				try {
					rs = RecordStoreBase.open(LocationCommands.favoritesTitle, true);
					rs.delete(recordId);
					recordCount = rs.recordCount();
				} finally {
					try {
						if (rs != null) {
							rs.close();
						}
					} catch (Exception e) {
					}
				}
				
				// make sure to clean up history
				removeFromHistory(place);
			} 
			else {
				throw new Exception("location to delete not a favorite");
			}

			// This is the number of favourites left after the delete.
			return recordCount;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Return a Vector of all the stored Favorites Places
	 */
	public static Vector getAll() throws RecordStoreException {
		Vector returnVector = new Vector();
		RecordStoreBase rs = null;
		RecordEnumeration re = null;
		try {
	        rs = RecordStoreBase.open(LocationCommands.favoritesTitle, true);
			re = rs.enumerate(null, new LocationRecordComparator(0, true), false);
			// iterate the locations
			while (re.hasNextElement()) {
			    int id = re.nextRecordId();
			    byte[] rec_data = rs.get(id);
			    ByteArrayInputStream bais = new ByteArrayInputStream(rec_data);
			    DataInputStream dis = new DataInputStream(bais);	
			    Place loc = new Place(dis, String.valueOf(id), Place.FAVORITES);
			    returnVector.addElement(loc);
			}
		} finally {
		    try {
		        if(rs != null){
		            rs.close();
		        }
		        if(re != null){
		            re.destroy();
		        }
		    } catch (Exception e) {
		    }
		}		
		return returnVector;
	}

	/**
	 * Find and return a Vector of locations whose display name is a match to the
	 * passed param name.
	 */
	public static Vector findById(String name) {
		try {
			Vector returnVector = new Vector();
			// A null or all-blank name returns an empty Vector without opening the store.
			if (name == null || name.trim().length() <= 0) return returnVector;
			RecordStoreBase rs = null;
			RecordEnumeration re = null;

			try {
		        rs = RecordStoreBase.open(LocationCommands.favoritesTitle, true);
		        re = rs.enumerate(null, null, false);
		        // iterate the records
		        int recId;
				while(re.hasNextElement()){
					recId = re.nextRecordId();
					
		            byte[] rec_data = rs.get(recId);
		            ByteArrayInputStream bais = new ByteArrayInputStream(rec_data);
		            DataInputStream dis = new DataInputStream(bais);	
		            
		            // The leading UTF string of each record is treated as its display name. The
		            // stream is reopened so that Place parses the record from its first byte.
		            if(name.equals(dis.readUTF())){
			            bais = new ByteArrayInputStream(rec_data);
			            dis = new DataInputStream(bais);
			            Place loc = new Place(dis, String.valueOf(recId), Place.FAVORITES);
			            returnVector.addElement(loc);
		            }
		        }
		    } finally {
		        try {
		            if(rs != null){
		                rs.close();
		            }
		            if(re != null){
		                re.destroy();
		            }
		        } catch (Exception e) {
		        }
		    }
			
			return returnVector;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Return true if the passed Place is already stored
	 */
	private static boolean exists(Place place) {
		try {
			boolean addresFound = false;
			RecordStoreBase rs = null;
			RecordEnumeration re = null;

			String displayName = place.getName();
			try {
		        rs = RecordStoreBase.open(LocationCommands.favoritesTitle, true);
		        re = rs.enumerate(null, null, false);
		        // iterate the records
		        int recId;
		        // Scanning stops at the first record with the same name for which compareOrdered
		        // returns 0.
		        while(re.hasNextElement() && !addresFound){
		        	recId = re.nextRecordId();
		            byte[] rec_data = rs.get(recId);
		            ByteArrayInputStream bais = new ByteArrayInputStream(rec_data);
		            DataInputStream dis = new DataInputStream(bais);
		            String tempDisplayName = dis.readUTF();
		            if(displayName.equals(tempDisplayName)){
		            	bais = new ByteArrayInputStream(rec_data);
			            dis = new DataInputStream(bais);
		            	Place tempLoaction = new Place(dis, String.valueOf(recId),Place.FAVORITES);
		            	if(place.compareOrdered(tempLoaction, false) == 0){
		            		addresFound = true;
		            	}
		            }
		        }
		    } finally {
		        try {
		            if(rs != null){
		                rs.close();
		            }
		            if(re != null){
		                re.destroy();
		            }
		        } catch (Exception e) {
		        }
		    }
			
			return addresFound;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Adds a Place to the history. If the place was already stored in the history
	 * the old entry is removed. Only the 10 newest entries are kept.
	 * @param place
	 */
	public static void addToHistory(Place place){
		try {
			long timestamp = System.currentTimeMillis();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream os = new DataOutputStream(baos);
	        // DataOutputStream.writeLong writes 8 bytes. This is why the comparisons skip an
	        // 8-byte header.
	        os.writeLong(timestamp);
	        place.write(os);
			os.flush();
			byte[] recordData = baos.toByteArray();			
	        
	        RecordStoreBase rs = null;
	        RecordEnumeration re = null;
	        try {
	            rs = RecordStoreBase.open(LocationCommands.recentsTitle, true);
		        // find previous occurrence if exists
		        re = rs.enumerate(null, new LongRecordComparator(true), false);
		        
		        // iterate the recent records
		        byte[] rec_data;
		        int recId, histCount = 0;
		        while (re.hasNextElement()) {
		        	recId = re.nextRecordId();
		            rec_data = rs.get(recId);
		            // compare without the leading timestamp
		            if (ArrayUtil.equalsAfterHeader(rec_data, recordData, 8)) {
		            	rs.delete(recId);
		            	// The decrement cancels the increment below, so a deleted match is not
		            	// counted. histCount ends as the number of surviving records.
		            	histCount--; //decrement so as to update our total after additional record is added
		            }
		            histCount++;
		        }
		        
		        // Save the current place to history
	            rs.add(recordData, 0, recordData.length);
		        histCount++;
		        
		        // With 10 stored and no match, histCount is 11 and one record is deleted. Records
		        // are deleted from the front of the second enumeration, in that enumeration's
		        // order.
		        if(histCount > 10){
		            // Clear out old ones
		            re.destroy();
		            int numToDelete = histCount - 10;
		            re = rs.enumerate(null, new LongRecordComparator(false), false);
		        	for (int i = 0; i < numToDelete; i++) {
		        		if(re.hasNextElement()){
		        			recId = re.nextRecordId();
		        			rs.delete(recId);
		        		}
		        	}
		        }
		    } finally {
		        try {
		        	if(rs != null){
						rs.close();
		        	}
		        	if(re != null){
		            	re.destroy();
		        	}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}


	/**
	 * Remove the first history entry matching the passed Place, ignoring timestamps
	 * @param place used as the base for deleting the entry
	 * @return true on success, false if the place was not found
	 */
	public static boolean removeFromHistory(Place place){
		try {
			boolean removed = false;
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream os = new DataOutputStream(baos);
	        // This 8-byte placeholder keeps the byte layout aligned with stored history records.
	        // Only the bytes after it are compared.
	        os.writeLong(0l); // timestamp doesn't matter for searching on other fields
	        place.write(os);
			os.flush();
			byte[] recordData = baos.toByteArray();
	        
	        RecordStoreBase rs = null;
	        RecordEnumeration re = null;
	        try {
	            rs = RecordStoreBase.open(LocationCommands.recentsTitle, true);
		        // find previous occurence if exists
		        re = rs.enumerate(null, new LongRecordComparator(true), false);
		        
		        byte[] rec_data;
		        
		        while (re.hasNextElement()) {
		        	int recId = re.nextRecordId();
		            rec_data = rs.get(recId);
		            // compare without timestamps since they probably don't match
		            if (ArrayUtil.equalsAfterHeader(rec_data, recordData, 8)) {
		            	rs.delete(recId);
		            	removed = true;
		            	// Only the first match is removed, even if more than one matches.
		            	break;
		            }
		        }
	        } finally {
	        	
	        	try {
					if(rs != null){
						rs.close();
					}
					if(re != null){
						re.destroy();
					}
				} catch (Exception e) {
				}
	        }
	        
	        return removed;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	
	
	/**
	 * Return a Vector of the places stored in the history
	 */
	public static Vector getHistory() {
		try {
			Vector locations = new Vector();

			RecordStoreBase rs = null;
			RecordEnumeration re = null;
			try {
		        rs= RecordStoreBase.open(LocationCommands.recentsTitle, true);
				re = rs.enumerate(null, new LongRecordComparator(true), false);
				
				// iterate the location records
				byte[] rec_data;
				ByteArrayInputStream bais;
				DataInputStream dis;
				int recId;
				while (re.hasNextElement()) {
					recId = re.nextRecordId();
				    rec_data = rs.get(recId);
				    bais = new ByteArrayInputStream(rec_data);
				    dis = new DataInputStream(bais);
				    
			    	// The 8-byte timestamp must be consumed before Place parses the remaining
			    	// bytes.
			    	dis.readLong(); // timestamp
					Place loc = new Place(dis, String.valueOf(recId), Place.RECENTS);
				    locations.addElement(loc);
				}
			    
			} finally {
			    try {
			        if(rs != null){
			            rs.close();
			        }
			        if(re != null){
			            re.destroy();
			        }
			    } catch (Exception e) {
			    }
			}		
			return locations;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	// Rethrows any throwable, checked ones included, without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable propagates unchanged. The
		// RuntimeException return type lets callers write "throw sneakyThrow(t)" so the compiler
		// treats the path as ending. The method never returns normally.
		throw (T) thrown;
	}
}
