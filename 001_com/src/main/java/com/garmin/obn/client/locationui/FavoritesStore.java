/*
 * Keeps two record stores of saved places: a favorites store holding serialized PlaceRecords, and
 * a recents store whose records carry an 8-byte timestamp before the PlaceRecord bytes. Every
 * method opens the store it needs, works on it and closes it in a finally block, so no store
 * handle is kept between calls. Favorites are capped at 50 and numbered by a duplicate-name index
 * within a family of same-named places. Recents are capped at 10 and matched with
 * LocaleSupport.sameHeaderFrom8 at offset 8, the width of the timestamp. Adding, updating or
 * deleting a favorite also rewrites the recents through removeRecent and addRecent.
 */
package com.garmin.obn.client.locationui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.LocaleSupport;
import unnamed.LongRecordComparator;
import unnamed.PersistentStore;
import unnamed.PlaceRecord;

public final class FavoritesStore {

    private static String favoritesStoreName = "Favorites";

    private static String recentsStoreName = "Recents";

    /**
     * Records a place as recent: any stored recent that matches it is deleted, the new record is
     * added with the current time, and records beyond 10 are deleted.
     */
    public static void addRecent(PlaceRecord placeRecord) throws Exception {

    	long timestamp = System.currentTimeMillis();

        // Template record.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        // The timestamp fills the first 8 bytes, ahead of the PlaceRecord data; matching in the
        // loop below is done with offset 8.
        dos.writeLong(timestamp);
        placeRecord.save(dos);
        dos.flush();

        byte data[] = os.toByteArray();

        // count ends as the number of records left in the store: each visited record adds one and
        // each deleted match takes its one back. With 12 records of which one matches, count is 11
        // before the new record is added and 12 after.
        int count = 0;
        PersistentStore store = null;
        RecordEnumeration e = null;
        try {
            store = PersistentStore.open(recentsStoreName, true);
            e = store.enumerateRecords(null, new LongRecordComparator(true), false);

            while (e.hasNextElement()) {
                int rec = e.nextRecordId();
                byte[] test = store.getRecord(rec);
                if (LocaleSupport.sameHeaderFrom8(test, data, 8)) {
                    store.deleteRecord(rec);
                    count--;
                }

                count++;
            }

            // Store the new record.
            store.addRecord(data, 0, data.length);
            count++;

            // Delete the oldest records but only if the max amount of
            // records is exceeded.
            if (count > 10) {
                // The first enumeration is destroyed and a new one is built with the comparator's
                // flag reversed; its first count - 10 records are deleted, so 12 records lose 2.
                e.destroy();
                e = store.enumerateRecords(null, new LongRecordComparator(false), false);
                int max = count - 10;
                for (int i = 0; i < max; i++) {
                    if (e.hasNextElement()) {
                        store.deleteRecord(e.nextRecordId());
                    }
                }
            }

        } finally {
            // A failure while closing or destroying is only printed, so it does not replace an
            // exception already thrown from the try block.
            try {
                if (store != null) {
                    store.close();
                }

                if (e != null) {
                    e.destroy();
                }
            } catch (Exception e2) {
            	e2.printStackTrace();
            }
        }
    }

    /**
     * Returns every recent as a KIND_RECENTS PlaceRecord whose id is its record id, in
     * LongRecordComparator(true) order.
     */
    public static Vector getRecents() throws Exception {
        Vector recent = new Vector();
        PersistentStore rs = null;
        RecordEnumeration re = null;

        try {
            rs = PersistentStore.open(recentsStoreName, true);

            re = rs.enumerateRecords(null, new LongRecordComparator(true), false);

            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                byte[] data = rs.getRecord(recordId);
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(is);
                // Skip the timestamp.
                dis.readLong();
                recent.addElement(new PlaceRecord(dis, String.valueOf(recordId), PlaceRecord.KIND_RECENTS));
            }

        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }

                if (re != null) {
                    re.destroy();
                }
            } catch (Exception e2) {}

        }

        return recent;
    }

    /**
     * Returns every favorite as a KIND_FAVORITES PlaceRecord keyed by its record id, ordered by
     * LocationRecordComparator(0, true). These records have no timestamp prefix, so they are read
     * from byte 0.
     */
    public static Vector getFavorites() throws Exception {
        Vector recent = new Vector();
        PersistentStore rs = null;
        RecordEnumeration re = null;

        try {
            rs = PersistentStore.open(favoritesStoreName, true);
            re = rs.enumerateRecords(null, new LocationRecordComparator(0, true), false);

            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                byte[] data = rs.getRecord(recordId);
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(is);
                recent.addElement(new PlaceRecord(dis, String.valueOf(recordId), PlaceRecord.KIND_FAVORITES));

            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }

                if (re != null) {
                    re.destroy();
                }
            } catch (Exception e2) {}
        }

        return recent;
    }

    /**
     * Stores a new favorite unless an equal one exists, numbers it within its same-name family,
     * and then refreshes the recents.
     */
    public static void addFavorite(PlaceRecord placeRecord) throws Exception {
        PersistentStore rs = null;

        // When an equal favorite is already stored, the call returns with no change and no error.
        if (!hasFavorite(placeRecord)) {
            try {
                rs = PersistentStore.open(favoritesStoreName, true);
                // At 50 favorites the add is refused with RecordStoreFullException; the finally
                // block still closes the store.
                if (rs.getRecordCount() >= 50) {
                    throw new RecordStoreFullException();
                }

                // Duplicate name processing
                Vector recs = findFavoritesByName(placeRecord.getName());
                // The new index is one past the highest in the same-name family: with indices 0
                // and 2 stored, this record gets 3. A name with no matches, or a blank name,
                // clears the index instead.
                if (recs.size() > 0) {
                    int max = 0;
                    for (int i=0, numRecs=recs.size(); i < numRecs; ++i) {
                        PlaceRecord rec = (PlaceRecord) recs.elementAt(i);
                        if (max < rec.getDupNameIdx()) {
                            max = rec.getDupNameIdx();
                        }
                    }

                    // Bump the one over so this is unique
                    ++max;
                    placeRecord.setDupNameIdx(max);
                } else {
                    placeRecord.clearDupNameIdx();
                }

                // Write out the favorite
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(os);
                placeRecord.save(dos);
                dos.flush();

                byte data[] = os.toByteArray();
                rs.addRecord(data, 0, data.length);

                // Remove the matching record from the recents; if none
                // matched, retry with the name cleared.  Then add the
                // favorite to the recents list.
                boolean removedRecent = removeRecent(placeRecord);
                if (!removedRecent) {
                    Hashtable fields = placeRecord.toHashtable();
                    fields.put("name", "");
                    PlaceRecord recentRecord = new PlaceRecord(fields);
                    removeRecent(recentRecord);
                }

                // addRecent deletes any remaining matching recent before adding this one, so the
                // place is listed only once.
                addRecent(placeRecord);
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception ex) {
                    	ex.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Rewrites an existing favorite in place under its record id. It renumbers the duplicate-name
     * index against the other same-named favorites and replaces the old version's recent entry.
     */
    public static void updateFavorite(PlaceRecord placeRecord)
        throws Exception {
        PersistentStore rs = null;
        PlaceRecord o = null;

        if (!placeRecord.getLocationSource()
                .equals(PlaceRecord.KIND_FAVORITES)) {
            throw new Exception("location to update not a favorite");
        }

        String id = placeRecord.getLid();
        if (id == null || id.length() == 0) {
            throw new Exception("ID not set on location for update");
        }

        // See if this is a duplicate name.
        Vector matches = findFavoritesByName(placeRecord.getName());
        // The record being updated is dropped from the matches so it does not count against its
        // own index. Iterating backwards keeps removeElementAt from skipping the element after a
        // removed one.
        for (int i = matches.size() - 1; i >= 0; --i) {
            if (id.equals(((PlaceRecord) matches.elementAt(i)).getLid())) {
                matches.removeElementAt(i);
            }
        }
        if (matches.size() > 0) {
            // Find highest index
            int max = 0;
            for (int i=0, numRecs=matches.size(); i < numRecs; ++i) {
                PlaceRecord rec = (PlaceRecord) matches.elementAt(i);
                if (max < rec.getDupNameIdx()) {
                    max = rec.getDupNameIdx();
                }
            }

            // Bump the one over so this is unique.
            ++max;
            placeRecord.setDupNameIdx(max);
        } else {
            placeRecord.clearDupNameIdx();
        }

        // Write out the favorite.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        placeRecord.save(dos);
        dos.flush();

        byte data[] = os.toByteArray();

        // Update the favorite.
        try {
            // The lid is parsed as the record id, so a non-numeric lid fails here with
            // NumberFormatException before the store is opened.
            int rec = Integer.parseInt(id);
            rs = PersistentStore.open(favoritesStoreName, true);
            // The stored version is read before setRecord overwrites it, so the recent that
            // matches the old data can be removed afterwards.
            byte[] tmp = rs.getRecord(rec);
            ByteArrayInputStream is = new ByteArrayInputStream(tmp);
            DataInputStream dis = new DataInputStream(is);
            o = new PlaceRecord(dis, String.valueOf(rec),
                                PlaceRecord.KIND_FAVORITES);

            rs.setRecord(rec, data, 0, data.length);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {}
        }

        // Remove the recent record matching the old favorite, then add
        // the updated favorite to the recents list.
        if (o != null) {
            removeRecent(o);
        }

        addRecent(placeRecord);
    }

    /**
     * Deletes the favorite whose record id is its lid, then its matching recent. Returns how many
     * favorites remain, so 3 stored before the call gives 2.
     */
    public static int deleteFavorite(PlaceRecord placeRecord)
        throws Exception {
        PersistentStore rs = null;
        int num = 0;

        if (!placeRecord.getLocationSource()
                .equals(PlaceRecord.KIND_FAVORITES)) {
            throw new Exception("location to delete not a favorite");
        }

        String id = placeRecord.getLid();
        if (id == null || id.length() == 0) {
            throw new Exception("ID not set on location for delete");
        }

        // Remove the favorite.
        try {
            int rec = Integer.parseInt(id);
            rs = PersistentStore.open(favoritesStoreName, true);
            rs.deleteRecord(rec);
            num = rs.getRecordCount();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {}
        }

        // Remove the recent that generated this record.
        removeRecent(placeRecord);

        return num;
    }

    /**
     * Deletes at most one recent matching the given place, the first in LongRecordComparator(true)
     * order, and returns true only if one was deleted.
     */
    public static boolean removeRecent(PlaceRecord placeRecord) throws Exception {
        PersistentStore rs = null;

        boolean rval = false;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        // A zero timestamp fills the first 8 bytes, so the PlaceRecord bytes sit at offset 8 as
        // they do in stored recents.
        dos.writeLong(0L);
        placeRecord.save(dos);
        dos.flush();

        byte data[] = os.toByteArray();

        RecordEnumeration e = null;
        try {
            rs = PersistentStore.open(recentsStoreName, true);
            e = rs.enumerateRecords(null, new LongRecordComparator(true), false);
            do {
                if (!e.hasNextElement()) {
                    break;
                }

                int rec = e.nextRecordId();
                byte[] test = rs.getRecord(rec);
                if (LocaleSupport.sameHeaderFrom8(test, data, 8)) {
                    rval = true;
                    rs.deleteRecord(rec);
                    break;
                }
            } while (true);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }

                if (e != null) {
                    e.destroy();
                }
            } catch (Exception ex) {}
        }

        return rval;
    }

    /**
     * Reports whether a stored favorite has the same name and compares equal by compareOrdered
     * with false. The scan stops at the first such record.
     */
    private static boolean hasFavorite(PlaceRecord placeRecord) throws Exception {
        boolean rval = false;

        PersistentStore rs = null;
        RecordEnumeration re = null;
        byte[] data = null;
        ByteArrayInputStream is = null;
        DataInputStream dis = null;
        String name = placeRecord.getName();

        try {
            rs = PersistentStore.open(favoritesStoreName, true);
            re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement() && !rval) {
                int recordId = re.nextRecordId();
                data = rs.getRecord(recordId);
                is = new ByteArrayInputStream(data);
                dis = new DataInputStream(is);
                // Only the leading UTF string is read first, so records with another name are
                // skipped without building a PlaceRecord.
                String str = dis.readUTF();
                if (name.equals(str)) {
                    is = new ByteArrayInputStream(data);
                    dis = new DataInputStream(is);
                    // A fresh stream is needed because the one above has already consumed the
                    // leading string.
                    PlaceRecord rec = new PlaceRecord(dis, String.valueOf(recordId), PlaceRecord.KIND_FAVORITES);

                    rval = placeRecord.compareOrdered(rec, false) == 0;
                }
            }

        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }

                if (re != null) {
                    re.destroy();
                }
            } catch (Exception e2) {}
        }

        return rval;
    }

    /**
     * Helper method to get families of favorites that have
     * the same value for the name field.  Used to set the
     * family designation within a family of same-named
     * favorites.
     */
    private static Vector findFavoritesByName(String name) throws Exception {
        Vector v = new Vector();

        // A null or blank name returns an empty Vector without opening the store, so blank-named
        // favorites never form a family.
        if (name == null || name.trim().length() <= 0) {
            return v;
        }

        PersistentStore rs = null;
        RecordEnumeration re = null;
        byte[] data = null;
        ByteArrayInputStream is = null;
        DataInputStream dis = null;

        try {
            rs = PersistentStore.open(favoritesStoreName, true);
            re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                data = rs.getRecord(recordId);
                is = new ByteArrayInputStream(data);
                dis = new DataInputStream(is);
                String str = dis.readUTF();
                // The comparison is exact and the name is not trimmed, so names that differ only
                // in surrounding spaces form separate families.
                if (name.equals(str)) {
                    is = new ByteArrayInputStream(data);
                    dis = new DataInputStream(is);
                    PlaceRecord rec = new PlaceRecord(dis, String.valueOf(recordId), PlaceRecord.KIND_FAVORITES);
                    v.addElement(rec);
                }
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (re != null) {
                    re.destroy();
                }
            } catch (Exception ex) {}
        }

        return v;
    }

}
