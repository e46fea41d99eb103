/*
 * Holds the shared region-selection logic for the find screens. It picks the region menu for the
 * installed map set, searches menu rows by region code, and reads the address format of a row. It
 * also keeps the last chosen region in one record of a persistent store. loadLastState and
 * saveLastState share a static cache, so the store is read at most once after a value is found,
 * and each save updates the cache.
 */
package com.garmin.obn.client.findui;

import com.garmin.obn.client.locationui.CurrentLocation;
import com.garmin.obn.client.sys.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

import unnamed.MenuDataBuilder;
import unnamed.PersistentStore;
import unnamed.SettingKeys;

public final class RegionUtil {

    /**
     * The map-set setting decides the base key and the suffix is added to its end; for example,
     * setting 3 with a null suffix builds the australianStateSelection menu unchanged.
     */
    public static final Vector searchRegions(String suffix) {
        String menuName;

        // Choose the region selection menu that matches the installed map set
        switch (Settings.getInteger(SettingKeys.mapSetKey)) {
            case 1:
                menuName = MenuKeys.euroCountrySelection;
                break;

            case 0:
                menuName = MenuKeys.stateSelection;
                break;

            case 2:
                menuName = MenuKeys.middleEastCountrySelection;
                break;

            case 3:
                menuName = MenuKeys.australianStateSelection;
                break;

            case 4:
                menuName = MenuKeys.southAfricanStateSelection;
                break;

            case 8:
                menuName = MenuKeys.argentinaStateSelection;
                break;

            case 10:
                menuName = MenuKeys.croatiaStateSelection;
                break;

            case 11:
                menuName = MenuKeys.southEastAsiaHongKongCountrySelection;
                break;

            case 12:
                menuName = MenuKeys.taiwanStateSelection;
                break;

            case 9:
                menuName = MenuKeys.indonesiaProvinceSelection;
                break;

            default:
                menuName = null;
                break;
        }

        // A null suffix is treated as empty so that the string "null" is not appended to the key.
        if (suffix == null) {
            suffix = "";
        }

        return MenuDataBuilder.buildMenu(menuName + suffix);
    }

    /**
     * Chooses the region to preselect. It tries the saved choice first, then the current
     * location's result name. If neither is a code found in states, it falls back to the first
     * row, so states must not be empty.
     */
    public static String resolveStateArgument(Vector states) {
        String result = null;

        try {
            result = loadLastState();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        if (result == null) {
            result = CurrentLocation.getResultName();
        }
        if (result == null
                || findArgumentsByValue(result, states) == null) {
            result = getRegionCode((Hashtable) ((Hashtable) states.
                    elementAt(0)).get("commandArguments"));
        }
        return result;
    }

    /**
     * Returns the arguments table of the first row whose region code equals search, or null when
     * nothing matches or search is null. Each row must hold a commandArguments table.
     */
    public static Hashtable findArgumentsByValue(String search, Vector states) {
        if (search == null) {
            return null;
        }
        Hashtable result;
        Hashtable rong;
        int count = states.size();
        for (int counter = 0; counter < count; counter++) {
            result = (Hashtable) states.elementAt(counter);
            rong = (Hashtable) result.get("commandArguments");
            if (search.equals(getRegionCode(rong))) {
                return rong;
            }
        }

        return null;
    }

    /**
     * Uses the same matching as findArgumentsByValue but gives the row position, which is -1 when
     * there is no match or search is null.
     */
    public static int indexOfArgumentValue(String search, Vector states) {
        if (search == null) {
            return -1;
        }

        Hashtable result;
        Hashtable rong;
        int count = states.size();
        for (int counter = 0; counter < count; counter++) {
            result = (Hashtable) states.elementAt(counter);
            rong = (Hashtable) result.get("commandArguments");
            if (search.equals(getRegionCode(rong))) {
                return counter;
            }
        }

        return -1;
    }

    /**
     * The code defaults to 1 when it is missing, empty or not a number; for example "3" gives 3,
     * while "" and "x" both give 1.
     */
    public static int getAddrFormatCode(Hashtable rong) {
        String strAddrFmt = (String)rong.get("addrFormatCode");
        if (strAddrFmt == null || strAddrFmt.length() == 0) {
            return 1;
        }

        try {
            return Integer.parseInt(strAddrFmt);
        } catch (NumberFormatException ignore) {
            return 1;
        }
    }

    /**
     * The order decides which key wins: with both country and state present the country is
     * returned, and regionCode is read only when the other two are absent.
     */
    public static final String getRegionCode(Hashtable rong) {
        String result = null;
        result = (String)rong.get("country");
        if (result != null) {
            return result;
        }

        result = (String)rong.get("state");
        if (result != null) {
            return result;
        }

        result =  (String)rong.get("regionCode");
        if (result != null) {
            return result;
        }

        return null;
    }

    /**
     * Only the first record is read. When the store does not exist or holds no record, the result
     * is null, and the cache stays empty so a later call tries the store again.
     */
    public static String loadLastState() throws IOException {
        if (lastSelectedState == null) {
            PersistentStore recordStore = null;
            RecordEnumeration items = null;
            try {
                // The false argument opens the store without creating it, so a missing store ends
                // up in the RecordStoreException branch.
                recordStore = PersistentStore.open("LastSelectedStateIndex", false);
                if (recordStore != null) {
                    DataInputStream dis = null;
                    items = recordStore.enumerateRecords(null, null, false);
                    if (items.numRecords() > 0) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(items.nextRecord());
                        dis = new DataInputStream(bais);
                        lastSelectedState = dis.readUTF();
                    }
                }
            } catch (RecordStoreException e) {
                // No saved state available
            } finally {
                try {
                    if (recordStore != null) recordStore.close();
                    if (items != null) items.destroy();
                } catch (Exception ignore) {
                }
            }
        }
        return lastSelectedState;
    }

    /**
     * Writes the code as UTF and replaces the first record if there is one, otherwise adds a
     * record, so the store holds at most one value written here. Errors are printed and not
     * thrown, and the cache changes only after a successful write.
     */
    public static void saveLastState(String code) {
        PersistentStore recordStore = null;
        RecordEnumeration items = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(code);
            dos.flush();
            baos.flush();
            byte[] b = baos.toByteArray();
            // True creates the store on the first save.
            recordStore = PersistentStore.open("LastSelectedStateIndex", true);
            items = recordStore.enumerateRecords(null, null, false);
            if (items.numRecords() > 0) {
                int recordId = items.nextRecordId();
                recordStore.setRecord(recordId, b, 0, b.length);
                lastSelectedState = code;
            } else {
                recordStore.addRecord(b, 0, b.length);
                lastSelectedState = code;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (recordStore != null) recordStore.close();
                if (items != null) items.destroy();
            } catch (Exception ignore) {
            }
        }
    }

    private RegionUtil() {}

    /**
     * In-memory copy of the saved region code, shared by loadLastState and saveLastState.
     */
    private static String lastSelectedState = null;
}
